/*
 * Provides the static toolkit the page runtime relies on. It finds controls on the current page by
 * hashing their names into view ids, and resolves bracketed [name] references and @@ functions in
 * formulas against page data. It also turns content URIs and control descriptors into local files,
 * streams or bitmaps, places controls in a RelativeLayout, and uploads media through Volley before
 * running success or error action lists. Most lookups start from getCurrentPage, which asks
 * PageNavigator for the current node's view, and from getViewId, so names that are stored and
 * names that are searched must hash the same way. Formula work runs from resolveValue through
 * resolveFormula, or resolveBracketValues, into instance evaluators called on a throwaway
 * PageUtils object. Shared state is static: cachedValue holds the capitalization mode, buffer
 * holds the last template output and isQueryDone records a tile-list hit; the instance fields
 * serve only downloadImage and its receiver.
 */
package com.beldevio.android.appexe.core;

import com.google.common.base.CharMatcher;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.beldevio.android.appexe.Actions.ActionExecutor;
import com.beldevio.android.appexe.Actions.TransitionAction;
import com.beldevio.android.appexe.Actions.ViewAction;
import com.beldevio.android.appexe.MyApplication;
import com.beldevio.android.appexe.UIParts.BaseProperties;
import com.beldevio.android.appexe.UIParts.ListFactory.GroupedListView;
import com.beldevio.android.appexe.UIParts.ListFactory.ListBaseView;
import com.beldevio.android.appexe.UIParts.ListFactory.ListSectionView;
import com.beldevio.android.appexe.UIParts.ListFactory.MobRemoteDBTableViewV2;
import com.beldevio.android.appexe.UIParts.MobAudioBox;
import com.beldevio.android.appexe.UIParts.MobButton;
import com.beldevio.android.appexe.UIParts.MobCalendarPicker;
import com.beldevio.android.appexe.UIParts.MobCamera;
import com.beldevio.android.appexe.UIParts.MobCamera2;
import com.beldevio.android.appexe.UIParts.MobChartView;
import com.beldevio.android.appexe.UIParts.MobCheckboxButton;
import com.beldevio.android.appexe.UIParts.MobComboBox;
import com.beldevio.android.appexe.UIParts.MobDateTimePicker;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobEditableComboBox;
import com.beldevio.android.appexe.UIParts.MobGadget;
import com.beldevio.android.appexe.UIParts.MobImageButton;
import com.beldevio.android.appexe.UIParts.MobImageView;
import com.beldevio.android.appexe.UIParts.MobIndicator;
import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.UIParts.MobMap2;
import com.beldevio.android.appexe.UIParts.MobPageOverlay;
import com.beldevio.android.appexe.UIParts.MobPageScrollView;
import com.beldevio.android.appexe.UIParts.MobPicker;
import com.beldevio.android.appexe.UIParts.MobProgressBar;
import com.beldevio.android.appexe.UIParts.MobRadioButton;
import com.beldevio.android.appexe.UIParts.MobRadioButtonGroup;
import com.beldevio.android.appexe.UIParts.MobScrollView;
import com.beldevio.android.appexe.UIParts.MobSearchBar;
import com.beldevio.android.appexe.UIParts.MobSeekBar;
import com.beldevio.android.appexe.UIParts.MobSegment;
import com.beldevio.android.appexe.UIParts.MobSwitchView;
import com.beldevio.android.appexe.UIParts.MobSystemButton;
import com.beldevio.android.appexe.UIParts.MobTabs;
import com.beldevio.android.appexe.UIParts.MobTileList;
import com.beldevio.android.appexe.UIParts.MobTimePicker;
import com.beldevio.android.appexe.UIParts.MobToggleButton;
import com.beldevio.android.appexe.UIParts.MobVideoBox;
import com.beldevio.android.appexe.UIParts.MobVideoView;
import com.beldevio.android.appexe.UIParts.MobWebView;
import com.beldevio.android.appexe.UIParts.RecyclerView.MObDBRecyclerView;
import com.beldevio.android.appexe.UIParts.RecyclerView.MobRecycleView;
import com.beldevio.android.appexe.UIParts.RecyclerView.MyRecyclerViewAdapter;
import com.beldevio.android.appexe.UIParts.UIAttributes;
import com.beldevio.android.appexe.UIParts.VolleyMultipartRequest;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgrUtil;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.core.pages.ToolBarLayout;
import com.beldevio.android.appexe.utils.ConfigUtils;
import com.beldevio.android.appexe.utils.LogUtil;
import com.beldevio.android.appexe.utils.TokenFetcher;
import com.microsoft.intune.mam.client.app.MAMDownloadManagement;
import app.state.PlaceholderResolver;
import com.google.common.io.Closeables;
import settings.AppSettings;
import datetime.DateHelper;
import datetimeinit.DateSetup;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;
import model.Value;
import org.json.JSONException;
import org.json.JSONObject;
import pages.ScreenAdapter;
import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Utility class related to UI pages.
 */
public class PageUtils {
    /**
     * Holds whatever string setCurrentPage last stored. resolveTextForView reads it back through
     * getCachedValue and passes it to applyCapitalization as the mode name ("Sentences", "Words"
     * or "AllCharacters"). Because it is static, one value is shared by every page.
     */
    private static String cachedValue;
    /**
     * formatTemplate and expandTokens each replace this with a new buffer and return it. A buffer
     * returned earlier keeps its content, but the field itself only reflects the latest call, on
     * any instance.
     */
    public static StringBuffer buffer;
    public static int pendingCount = 0;
    public static int bufferOffset = 0;
    /**
     * formatDate indexes this array by position: 0 longDayTime, 1 longDay, 2 shortDayTime, 3
     * shortDay, 4 Time. Reordering the entries changes which pattern each name gets.
     */
    static String[] dateFormats = {"dd MMM yyyy HH:mm", "dd MMM yyyy", "dd MMM HH:mm", "dd MMM", "HH:mm"};
    /**
     * Uses the same slot order as dateFormats. formatDate picks this array only when
     * Locale.getDefault() is the very Locale.JAPANESE instance, compared with ==.
     */
    static String[] dateFormatsUS = {"MM/dd/yy hh:mm a", "MM/dd/yyyy", "MM-dd HH:mm", "MM-dd", "HH:mm"};
    /**
     * Set to true by findViewIncludingOverlays when a match comes from a MobTileList in the
     * "Dialog_0" overlay. Nothing in this class clears it afterwards.
     */
    public static boolean isQueryDone = false;
    /**
     * downloadImage sets this to the timestamped file name of the download, and valueReceiver
     * later pushes that name, not a path, into targetView.
     */
    String fieldValue = "";
    /**
     * The view that downloadImage was given. Another downloadImage call on the same instance
     * replaces it before earlier downloads finish.
     */
    private View targetView = null;

    // Pushes the current value into the target view on the UI thread.
    BroadcastReceiver valueReceiver = new MAMBroadcastReceiver() {
        // Runs on every download-complete broadcast while the receiver is registered, not only for
        // the download started here. The work moves to the UI thread because the setters touch
        // widgets. Exceptions, including one from a null targetView, are swallowed.
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            AppExeMain.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The setter is chosen by exact class match, so a subclass of
                        // MobLabelView, MobEditText or MobButton falls through and is left
                        // unchanged.
                        if (targetView.getClass().equals(MobLabelView.class)) {
                            ((MobLabelView) targetView).applyValue(fieldValue, getCurrentPage());
                        } else if (targetView.getClass().equals(MobEditText.class)) {
                            ((MobEditText) targetView).setTextFromData(fieldValue, getCurrentPage());
                        } else if (targetView.getClass().equals(MobButton.class)) {
                            ((MobButton) targetView).setFormattedText(fieldValue, getCurrentPage());
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    };

    /**
     * Truncates toward zero: 12.9 becomes 12 and -0.5 becomes 0. addViewsToLayout passes every
     * frame width, height and margin through it in its explicit branches, and the special sizes -1
     * and -2 pass through unchanged.
     */
    @Deprecated
    public static int floatToInt(float value) {
        return (int) value;
    }

    /**
     * Resolves a key of the form prefix-rest through a nested object: for "addr-1" it looks up
     * data["addr"] and reads "addr-1" inside it. The result is null when the key has no hyphen or
     * the nested value is missing or empty. The prefix entry must be a JsonObject, and data must
     * be non-null once the key has a hyphen.
     */
    private static String resolveSuffixed(JsonObject data, String value) {

        if(!value.contains("-")) {
            return null;
        }

        // Keeps the text before the first hyphen, so "a-b-c" gives the prefix "a".
        StringBuilder prefix = new StringBuilder(value);
        prefix.delete(value.indexOf("-"), value.length());

        if (data.containsKey(prefix.toString())) {
            JsonObject nodeData = (JsonObject) data.get(prefix.toString());
            if (data.size() > 0) {
                String s = getFormValue(nodeData, value);
                if (s != null && s.length() > 0)
                    return s;
                return null;
            }
        }
        // When data has no entry for the prefix, the key text itself comes back instead of null.
        // Callers that stop at the first non-null value then take the bare name, such as "x-1", as
        // the result.
        return value;
    }



    /**
     * Finds a view by tag on the given page, or on the current page when the argument is null. For
     * list page types it first asks the list control at the fixed id 31 or 255 for its selected
     * row. For other types it looks up getViewId(tag) directly and returns on a hit. When no row
     * is found it retries the hashed id on the page and then in the "Dialog_0" overlay.
     * DbTableViewList pages finally fall back to the list control itself.
     */
    public static View findViewOnPage(String tag, PageContext activePage) {
        if (activePage == null) {
            // getCurrentPage can itself return null, which is why the page is checked a second
            // time.
            activePage = getCurrentPage();
        }
        if (activePage == null) return null;

        if (activePage.getPageType() != null) {
            View target = null;
            // Page types are compared ignoring case. Only the DbTableViewList and
            // RemoteTableViewList branches catch failures, which they log. The other list branches
            // pass a ClassCastException or NullPointerException up to the caller when the view at
            // the fixed id is missing or of another class.
            if (activePage.getPageType().equalsIgnoreCase("TableViewList") || activePage.getPageType().equalsIgnoreCase("TableView")) {
                ListBaseView lv = (ListSectionView) activePage.findViewById(31);
                target = lv.getCurrentSelectedRow();
            } else if (activePage.getPageType().equalsIgnoreCase("DbTableViewList")) {
                try {
                    MObDBRecyclerView listView = (MObDBRecyclerView) activePage.findViewById(255);
                    RecyclerView recyclerView = listView.recyclerView;
                    if (recyclerView != null) {
                        MyRecyclerViewAdapter adapter = (MyRecyclerViewAdapter) recyclerView.getAdapter();
                        RelativeLayout l = adapter.getSelectedRowView();
                        target = l;
                    }
                } catch (Exception e) {
                    LogUtil.logException(e);
                }
            } else if (activePage.getPageType().equalsIgnoreCase("DbTableView")) {
                GroupedListView ft = (GroupedListView) activePage.findViewById(255);
                target = null;
                target = ft.getCurrentSelectedRow();
            } else if (activePage.getPageType().equalsIgnoreCase("RemoteTableViewList")) {
                MobRecycleView mrv = (MobRecycleView) activePage.findViewById(255);
                try {
                    MyRecyclerViewAdapter adapter = (MyRecyclerViewAdapter) mrv.recyclerView.getAdapter();
                    target = adapter.getSelectedRowView();
                } catch (Exception e) {
                    LogUtil.debug("list item exception", e.getMessage());
                }
            } else if (activePage.getPageType().equalsIgnoreCase("RemoteTableView")) {
                MobRemoteDBTableViewV2 mrv = (MobRemoteDBTableViewV2) activePage.findViewById(255);
                target = null;
                target = mrv.getCurrentSelectedRow();
            } else {
                // On a page that is not a list, a direct hit returns at once. A miss falls into
                // the retry below, which repeats the same lookup and then tries the overlay.
                target = activePage.findViewById(PageUtils.getViewId(tag));
                if (target != null) return target;
            }

            // The page-type test always holds here, because the outer branch already required it,
            // so this arm runs whenever no selected row was found.
            if (target == null && activePage.getPageType() != null) {
                View rsult = activePage.findViewById(PageUtils.getViewId(tag));
                if (null == rsult && activePage.pageOverlays != null && activePage.pageOverlays.size() > 0) {
                    // Only the overlay stored under the key "Dialog_0" is searched, even when
                    // several overlays exist. If the map is not empty but lacks that key, get
                    // returns null and the lookup throws.
                    MobPageOverlay mobPageOverlay = activePage.pageOverlays.get("Dialog_0");
                    rsult = mobPageOverlay.findViewById(PageUtils.getViewId(tag));
                }
                // DbTableViewList pages fall back to the list control itself, so callers get the
                // list instead of null.
                if (null == rsult)
                    if (activePage.getPageType().equalsIgnoreCase("DbTableViewList")) {
                        rsult = (MObDBRecyclerView) activePage.findViewById(255);
                    }
                return rsult;
            } else {
                View rsult = null;
                // A selected row only permits the search; the method still returns what the hashed
                // id finds on the page or in the overlay, never the row itself.
                if (target == null) return rsult;
                rsult = activePage.findViewById(PageUtils.getViewId(tag));
                if (null == rsult && activePage.pageOverlays != null && activePage.pageOverlays.size() > 0) {
                    MobPageOverlay mobPageOverlay = activePage.pageOverlays.get("Dialog_0");
                    rsult = mobPageOverlay.findViewById(PageUtils.getViewId(tag));
                }
                return rsult;
            }
        } else {
            // A page without a type gets only the direct hashed-id lookup, with no overlay search.
            return activePage.findViewById(getViewId(tag));
        }
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * Runs the same search as findViewOnPage, with two additions on the miss path. When the
     * Dialog_0 overlay has no view under the hashed id, each MobTileList in that overlay's
     * fieldViews is asked whether it holds the tag, and the first that does is returned.
     * RemoteTableViewList pages, like DbTableViewList pages, also fall back to their list control
     * at id 255.
     */
    public static View findViewIncludingOverlays(String tag, PageContext activePage) {
        if (activePage == null) {
            activePage = getCurrentPage();
        }
        if (activePage == null) return null;

        if (activePage.getPageType() != null) {
            View target = null;
            if (activePage.getPageType().equalsIgnoreCase("TableViewList") || activePage.getPageType().equalsIgnoreCase("TableView")) {
                ListBaseView lv = (ListSectionView) activePage.findViewById(31);
                target = lv.getCurrentSelectedRow();
            } else if (activePage.getPageType().equalsIgnoreCase("DbTableViewList")) {
                try {
                    MObDBRecyclerView listView = (MObDBRecyclerView) activePage.findViewById(255);
                    RecyclerView recyclerView = listView.recyclerView;
                    if (recyclerView != null) {
                        MyRecyclerViewAdapter adapter = (MyRecyclerViewAdapter) recyclerView.getAdapter();
                        RelativeLayout l = adapter.getSelectedRowView();
                        target = l;
                    }
                } catch (Exception e) {
                    LogUtil.logException(e);
                }
            } else if (activePage.getPageType().equalsIgnoreCase("DbTableView")) {
                GroupedListView ft = (GroupedListView) activePage.findViewById(255);
                target = null;
                target = ft.getCurrentSelectedRow();
            } else if (activePage.getPageType().equalsIgnoreCase("RemoteTableViewList")) {
                MobRecycleView mrv = (MobRecycleView) activePage.findViewById(255);
                try {
                    MyRecyclerViewAdapter adapter = (MyRecyclerViewAdapter) mrv.recyclerView.getAdapter();
                    target = adapter.getSelectedRowView();
                } catch (Exception e) {
                    LogUtil.debug("list item exception", e.getMessage());
                }
            } else if (activePage.getPageType().equalsIgnoreCase("RemoteTableView")) {
                MobRemoteDBTableViewV2 mrv = (MobRemoteDBTableViewV2) activePage.findViewById(255);
                target = null;
                target = mrv.getCurrentSelectedRow();
            } else {
                target = activePage.findViewById(PageUtils.getViewId(tag));
                if (target != null) return target;
            }

            if (target == null && activePage.getPageType() != null) {
                View resultant = activePage.findViewById(PageUtils.getViewId(tag));
                if (null == resultant && activePage.pageOverlays != null && activePage.pageOverlays.size() > 0) {
                    MobPageOverlay rsult = activePage.pageOverlays.get("Dialog_0");
                    resultant = rsult.findViewById(PageUtils.getViewId(tag));
                    if (resultant == null && activePage.pageOverlays.get("Dialog_0") != null) {
                        // Look for a tile list in the dialog overlay that holds the UI part
                        MobPageOverlay mobPo = activePage.pageOverlays.get("Dialog_0");
                        ArrayList<Object> uiParts = mobPo.fieldViews;
                        if (null != uiParts && !uiParts.isEmpty()) {
                            for (int i = 0; i < mobPo.fieldViews.size(); i++) {
                                if (mobPo.fieldViews.get(i) instanceof MobTileList) {
                                    // hasUiPart is asked with the tag string itself, not the
                                    // hashed id. On a match the caller receives the tile list, not
                                    // the control inside it.
                                    boolean hasUIPart = ((MobTileList) mobPo.fieldViews.get(i)).hasUiPart(tag);
                                    if (hasUIPart) {
                                        // Set before returning so that callers can tell the match
                                        // came from a tile list inside the dialog overlay.
                                        isQueryDone = true;
                                        resultant = (MobTileList) mobPo.fieldViews.get(i);
                                        return resultant;
                                    }
                                }
                            }
                        }
                    }
                }
                // The list-control fallback applies only when neither the page nor the overlay
                // search found anything.
                if (null == resultant)
                    if (activePage.getPageType().equalsIgnoreCase("RemoteTableViewList")) {
                        resultant = (MobRecycleView) activePage.findViewById(255);
                    } else if (activePage.getPageType().equalsIgnoreCase("DbTableViewList")) {
                        resultant = (MObDBRecyclerView) activePage.findViewById(255);
                    }
                return resultant;
            } else {
                // This branch mirrors the one in findViewOnPage: a found row only permits the
                // hashed-id search and is never returned.
                View rsult = null;
                if (target == null) return rsult;
                rsult = activePage.findViewById(PageUtils.getViewId(tag));
                if (null == rsult && activePage.pageOverlays != null && activePage.pageOverlays.size() > 0) {
                    MobPageOverlay mobPageOverlay = activePage.pageOverlays.get("Dialog_0");
                    rsult = mobPageOverlay.findViewById(PageUtils.getViewId(tag));
                }
                return rsult;
            }
        } else {
            return activePage.findViewById(getViewId(tag));
        }
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is ExternalStorageProvider.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    // Creates the file in base, adding "(n)" before the extension while the name is taken.
    public static File createUniqueFile(String fileName, File base) {
        // A null name gives null before the file system is touched.
        if (fileName == null) {
            return null;
        }
        File file = new File(base, fileName);
        if (file.exists()) {
            String pureName;
            String suffix;
            // The name is split at its last dot. A dot at position 0, as in ".env", counts as no
            // extension. Example: with "a.b.txt" and "a.b(1).txt" both taken, "a.b.txt" becomes
            // "a.b(2).txt".
            int firstDotPos = fileName.lastIndexOf('.');
            if (firstDotPos > 0) {
                pureName = fileName.substring(0, firstDotPos);
                suffix = fileName.substring(firstDotPos);
            } else {
                pureName = fileName;
                suffix = "";
            }
            int index = 0;
            // Counts up from 1 until a free name is found. The check and the creation below are
            // separate steps; if the name is taken in between, createNewFile returns false and the
            // method returns null.
            while (file.exists()) {
                index++;
                fileName = pureName + "(" + index + ")" + suffix;
                file = new File(base, fileName);
            }
        }

        try {
            // Every creation failure, whether a false result or an IOException, gives null, so a
            // non-null result is a newly created empty file.
            boolean created = file.createNewFile();
            if (!created) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }

        return file;
    }

    /**
     * Returns true when the object names a file with both the filename and fileext keys. A
     * "remoteFile" source without a url is rejected first. The length tests cannot change the
     * outcome, because length() >= 0 holds once fileext reads as text, so having both keys
     * decides. A fileext that getFormValue cannot read as text makes the length call throw.
     */
    public static boolean isFileAttachment(JsonObject fileObj) {
        if (fileObj.containsKey("srcLocation")) {
            // The cast requires srcLocation to be a StringValue; any other value type throws
            // ClassCastException.
            String source = ((StringValue) fileObj.get("srcLocation")).toString();
            if (source.contentEquals("remoteFile") && !fileObj.containsKey("url")) {
                return false;
            }

            if (fileObj.containsKey("filename") && fileObj.containsKey("fileext")
                    && (PageUtils.getFormValue(fileObj, "fileext").length() >= 0
                    || PageUtils.getFormValue(fileObj, "filename").length() > 0)) {
                return true;
            }
        } else if (fileObj.containsKey("filename") && fileObj.containsKey("fileext")
                && (PageUtils.getFormValue(fileObj, "fileext").length() >= 0
                || PageUtils.getFormValue(fileObj, "filename").length() > 0)) {
            return true;
        }

        if (fileObj.containsKey("filename") && fileObj.containsKey("fileext")) {
            if (PageUtils.getFormValue(fileObj, "fileext").length() > 0) {
                PageUtils.getFormValue(fileObj, "filename").length();
            }
        }
        return false;
    }

    // Turns an Azure blob URL into a MobServer download_video URL.
    public static String resolveBlobUrl(String url) {
        // Only URLs whose host contains blob.core.windows.net are rewritten. Null, empty or other
        // URLs come back unchanged.
        if (url != null && !url.equalsIgnoreCase("") && url.contains("blob.core.windows.net")) {
            URL resultant = null;
            try {
                String baseUrl = AppExeMain.getInstance().getSharedPreferences("CommSettings", Activity.MODE_PRIVATE).getString("BaseURL", "").replace("http:", "https:");
                String portUrl = AppExeMain.getInstance().getSharedPreferences("CommSettings", Activity.MODE_PRIVATE).getString("BaseURLPort", "");
                baseUrl = baseUrl + (!portUrl.equalsIgnoreCase("") ? (":" + portUrl) : portUrl) + "/";
                String jwt = null;
                String mobServerUrl = "";
                if (AppExeMain.hasExternalStorage) {
                    jwt = TokenFetcher.getToken();
                    mobServerUrl = ConfigUtils.getValue("MobServer", "apiURL");
                } else {
                    mobServerUrl = baseUrl + "mobserver";
                }
                resultant = new URL(mobServerUrl + "/download_video" + (jwt != null ? ("?jwt-token=" + jwt + "&") : "?") + "accountname=" + PageUtils.getAccountName(url) + "&containername=" + PageUtils.getContainerName(url) + "&filename=" + PageUtils.getFileNameFromPath(url));
            } catch (MalformedURLException exe) {
                LogUtil.debug("IMAGE-Error", exe.getMessage());
            }
            url = resultant.toString();
        }
        return url;
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is Google Drive.
     */
    private static boolean isGoogleDriveDocument(Uri uri) {
        return "com.google.android.apps.docs.storage".equals(uri.getAuthority()) || "com.google.android.apps.docs.storage.legacy".equals(uri.getAuthority());
    }

    /**
     * Keeps the part before ".blob.core" of what StringUtils.substringAfter returns. Any exception is printed and gives
     * null.
     */
    public static String getAccountName(String url) {
        try {
            return StringUtils.substringAfter(url, "//").split(".blob.core")[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is Google Photos.
     */
    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /**
     * Maps an alignment name, ignoring case, to a horizontal gravity. Only "right" also centres
     * vertically, and "baseLine" maps to BOTTOM. Any other name gives NO_GRAVITY, and a null name
     * throws.
     */
    public static int alignmentToGravity(String align) {
        if (align.equalsIgnoreCase("left")) {
            return Gravity.LEFT;
        } else if (align.equalsIgnoreCase("center")) {
            return Gravity.CENTER_HORIZONTAL;
        } else if (align.equalsIgnoreCase("right")) {
            return Gravity.RIGHT|Gravity.CENTER_VERTICAL;
        } else if (align.equalsIgnoreCase("baseLine")) {
            return Gravity.BOTTOM;
        } else {
            return Gravity.NO_GRAVITY;
        }
    }

    /**
     * Compares only the language code of the default locale, so zh_TW, ja_JP and ko_KR all count
     * whatever the country.
     */
    public static boolean isCjkLocale()
    {
        String[] cjkList = new String[]{"zh", "ja", "ko"};

        for (String lang : cjkList)

            if (Locale.getDefault().getLanguage().equals(lang))
                return true;

        return false;
    }

    /**
     * Applies the mode named in capText. "Sentences" lowercases the text, then capitalises the
     * first non-space character, the one after each period and the one after each line separator.
     * "Words" lowercases the text and capitalises each space-separated token. "AllCharacters"
     * uppercases everything. Any other mode returns the text unchanged. A null capText or a null
     * text throws.
     */
    public static String applyCapitalization(String capText, String text) {
        if (capText.equalsIgnoreCase("Sentences")) {
            StringBuilder builder = new StringBuilder(text.toLowerCase());
            boolean foundNewLine = true;
            // Example: "hello. world" becomes "Hello. World". Whitespace after a period is skipped
            // until a letter or digit takes the capital.
            for (int i = 0; i < builder.length(); i++) {
                {
                    if (builder.charAt(i) == '.') {
                        foundNewLine = true;
                    } else if (foundNewLine && !Character.isWhitespace(builder.charAt(i))) {
                        builder.setCharAt(i, Character.toUpperCase(builder.charAt(i)));
                        foundNewLine = false;
                    }
                }
            }

            // This pass starts with foundNewLine as the first pass left it. It compares each
            // single character with the line separator, so it only fires when line.separator is
            // exactly one character long.
            for (int i = 0; i < builder.length(); i++) {
                if (System.getProperty("line.separator").equalsIgnoreCase(builder.charAt(i) + "")) {
                    foundNewLine = true;
                } else if (foundNewLine && !Character.isWhitespace(builder.charAt(i))) {
                    builder.setCharAt(i, Character.toUpperCase(builder.charAt(i)));
                    foundNewLine = false;
                }
            }
            text = builder.toString();
        } else if (capText.equalsIgnoreCase("Words")) {
            // Runs of spaces collapse to one and the result ends with a trailing space: "hello
            // big world" becomes "Hello Big World ".
            String desc = text.toLowerCase();
            StringTokenizer str = new StringTokenizer(desc, " ");
            StringBuffer words = new StringBuffer();
            while (str.hasMoreTokens()) {
                String token = str.nextToken();
                words.append(token.substring(0, 1).toUpperCase());
                words.append(token.substring(1).toLowerCase());
                words.append(" ");
            }
            String lines = desc.substring(0, desc.length());

            boolean foundNewLine = true;
            // StringTokenizer split only on spaces, so a token like "a\nb" kept its inner
            // lowercase letter; this pass capitalises the letter after each line separator.
            for (int i = 0; i < words.length(); i++) {
                if (System.getProperty("line.separator").equalsIgnoreCase(words.charAt(i) + "")) {
                    foundNewLine = true;
                } else if (foundNewLine && !Character.isWhitespace(words.charAt(i))) {
                    words.setCharAt(i, Character.toUpperCase(words.charAt(i)));
                    foundNewLine = false;
                }
            }

            text = words.toString();
        } else if (capText.equalsIgnoreCase("AllCharacters")) {
            text = text.toUpperCase();
        }
        return text;
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static String getCachedValue() {
        return cachedValue;
    }

    /**
     * Returns true on the first char in the Hiragana, Katakana or CJK Unified Ideographs blocks.
     * Hangul, CJK punctuation and the extension blocks are not counted. Characters outside the BMP
     * are tested one surrogate half at a time, and halves never match. Null or empty text gives
     * false.
     */
    public static boolean containsCjk(String content) {
        if (content != null && content.length() > 0) {
            Set<Character.UnicodeBlock> cjkUnicodeBlocks = new HashSet<Character.UnicodeBlock>() {
                {
                    add(Character.UnicodeBlock.HIRAGANA);
                    add(Character.UnicodeBlock.KATAKANA);
                    add(Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS);
                }
            };
            char[] chars = content.toCharArray();
            for (char c : chars) {
                Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
                if (cjkUnicodeBlocks.contains(block)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Decodes a bitmap from the root of the app's assets. Keys that hold placeholders are first
     * resolved against the current page's data. Keys containing "http" or "null" anywhere are
     * refused, so a file name like "nullable.png" also gives null. The result is null on any IO
     * failure, on out-of-memory, or when the asset is not there.
     */
    public static Bitmap loadBitmap(String key) {
        boolean isContainedPlaceHolder = PageUtils.containsDatePlaceholder(key);

        if (isContainedPlaceHolder) {
            // Resolving needs a current page; when getCurrentPage returns null this throws.
            key = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), key, null);
        }

        AssetManager assetManager = AppExeMain.getInstance().getResources().getAssets();
        if (key.contains("http") || key.contains("null")) {
            return null;
        }

        Bitmap imageSource = null;
        InputStream inputStream = null;

        try {
            // Lists only the top level of assets, so a key that contains a folder path, such as
            // "img/a.png", never matches.
            List<String> assetsList = Arrays.asList(assetManager.list(""));
            boolean isInAssetFolder=false;
            if(assetsList!=null){
                isInAssetFolder=assetsList.contains(key);
            }
            if (isInAssetFolder) {
                inputStream = assetManager.open(key);
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // ARGB_8888 uses 4 bytes per pixel, so a 1000x1000 image needs about 4 MB.
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    imageSource = BitmapFactory.decodeStream(inputStream, null, options);
                    inputStream.close();
                } catch (IOException ex) {
                    LogUtil.logException(ex);
                    return null;
                }
            }

        } catch (IOException ex) {
            LogUtil.logException(ex);
            return null;
        } catch (OutOfMemoryError e) {
            // no bitmap when there is not enough memory to decode it
        } finally {
            // The stream is closed in the try block and passed to Closeables.closeQuietly again here. This covers
            // the paths where decoding throws before the close.
            if (inputStream != null) {
                try {
                    Closeables.closeQuietly(inputStream);
                } catch (OutOfMemoryError e) {
                }
            }
        }
        return imageSource;
    }

    /**
     * Looks up the view registered under the navigator's current node name, and calls
     * shouldTransferData for that node first on every call. A TabHost yields its current tab view.
     * A paged page is replaced by the page held by its ViewPager adapter's primary item. The casts
     * require each registered view, tab content and pager item to be a PageContext. The result is
     * null when no view is registered for the node.
     */
    public static PageContext getCurrentPage() {
        PageNavigator.getInstance().shouldTransferData(PageNavigator.getInstance().getCurrentNode().getName());
        ViewGroup view = PageNavigator.getInstance().getPageViews()
                .get(PageNavigator.getInstance().getCurrentNode().getName());
        if (view == null) {
            return null;
        }
        PageContext page;
        if (view.getClass().equals(TabHost.class)) {
            TabHost host = (TabHost) view;
            page = (PageContext) host.getCurrentView();
        } else {
            page = (PageContext) view;
            if (page.getPageScrollView()) {
                // paged layouts show the page held by the pager's current item
                page = (PageContext) ((MobPageScrollView.MyPagerAdapter) ((ViewPager) page.getParent()).getAdapter()).getPrimaryItem().getView();
            }
        }

        return page;
    }


    /**
     * Counts calendar-month boundaries by comparing only the month and year fields. Day 31 of one
     * month to day 1 of the next gives 1; December to the following January gives 0 - 11 + 12 = 1;
     * day 1 to day 31 of the same month gives 0.
     */
    static long monthsBetween(Date startDate, Date endDate) {
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(startDate);
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(endDate);
        if (endCal.get(Calendar.DAY_OF_MONTH) - startCal.get(Calendar.DAY_OF_MONTH) < 0) {
            endCal.getActualMaximum(Calendar.DAY_OF_MONTH);
            endCal.get(Calendar.DAY_OF_MONTH);
            startCal.get(Calendar.DAY_OF_MONTH);
        }

        return (long) (endCal.get(Calendar.MONTH) - startCal.get(Calendar.MONTH) + (endCal.get(Calendar.YEAR) - startCal.get(Calendar.YEAR)) * 12);
    }

    /**
     * Reads the "_data" column of the first row of a content query, which holds a file-system path
     * when the provider fills it. A null or empty cursor gives null. getColumnIndexOrThrow throws
     * when the provider lacks the column. The cursor is closed on every path.
     */
    public static String getDataPath(Context context, Uri uri, String selection,
                                     String[] selectionArgs) {

        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };


        try {
            cursor = MAMContentResolverManagement.query(context.getContentResolver(), uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Returns the path segment just before the last one: "a/b/c.txt" gives "b". With only one
     * slash, as in "b/c", StringUtils.substringAfterLast finds no slash in "b" and returns "".
     * Null input gives null.
     */
    public static String getContainerName(String pathName) {
        String path = null;
        try {
            String tempName = StringUtils.substringBeforeLast(pathName, "/");
            path = StringUtils.substringAfterLast(tempName, "/");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Returns the text after the last slash. A path with no slash gives "" through
     * StringUtils.substringAfterLast, whereas baseName returns the whole input.
     */
    public static String getFileNameFromPath(String pathName) {
        String path = null;
        try {
            path = StringUtils.substringAfterLast(pathName, "/");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }


    /**
     * Builds a Font from a control description, defaulting to the "system" font and size -1. The
     * fields do not follow the key names: the textColor color goes into fontStyle, textAlignment
     * into fontFamily (default "center") and lineBreakMode into textColor. applyScaledFont later
     * reads fontStyle as the text colour. alignment is always 0.
     */
    public static UIAttributes.Font parseFont(JsonObject desc) {
        UIAttributes.Font dest = new UIAttributes.Font();
        dest.fontName = desc.containsKey("fontName") ? ((StringValue) desc.get("fontName")).toString() : "system";
        dest.fontSize = desc.containsKey("fontSize") ? ((NumberValue) desc.get("fontSize")).floatValue() : -1;
        if (desc.containsKey("textColor")) {
            dest.fontStyle = parseColor((JsonObject) desc.get("textColor"), Color.BLACK);
        } else {
            dest.fontStyle = Color.BLACK;
        }
        dest.fontFamily = desc.containsKey("textAlignment") ? ((StringValue) desc.get("textAlignment")).toString() : "center";
        dest.textColor = desc.containsKey("lineBreakMode") ? ((StringValue) desc.get("lineBreakMode")).toString() : "";
        dest.alignment = 0;
        return dest;
    }

    /**
     * Downloads the file described by filename, fileext and url through ResourceCache and returns
     * the app-private file whose name ResourceCache reports. A missing url gives null. A missing
     * filename or fileext becomes the text "null" in the name, as in "report.null". Download
     * errors are logged and give null.
     */
    public static File getDownloadFile(Context pAct, JsonObject dataObject) throws FileNotFoundException {
        AppMgr.getInstance().createDirectories();
        StringValue fileName;
        final String filName = getFormValue(dataObject, "filename");
        String ext = getFormValue(dataObject, "fileext");
        fileName = new StringValue(filName + "." + ext);
        try {
            String url = getFormValue(dataObject, "url");
            if (url == null) {
                return null;
            }

            StringValue dataUrl = new StringValue(url);
            return pAct.getFileStreamPath(
                    ResourceCache.getInstance().downloadFile(fileName, dataUrl, Boolean.TRUE).toString());
        } catch (Exception e) {
            LogUtil.logException(e);
        }
        return null;
    }

    /**
     * Returns true only when showWatermark reads "true" in any case. A boolean NumberValue reads
     * as "true" or "false" through getFormValue, so both forms work.
     */
    public static boolean isWatermarkShown(JsonObject dataObject) {
        boolean showMark = false;
        if (dataObject.containsKey("showWatermark")) {
            String operator = getFormValue(dataObject, "showWatermark");
            showMark = operator.equalsIgnoreCase("true");
        }
        return showMark;
    }

    /**
     * Tries the name as an existing app-private file first. On failure it asks ResourceCache to
     * copy the name from assets and opens the name it returns. Any failure, including a null path,
     * ends in null.
     */
    public static FileInputStream openCachedFile(Context pAct, String filepath, boolean cachescreen) {
        FileInputStream cachedFile;
        try {
            cachedFile = pAct.openFileInput(filepath.toString());
            return cachedFile;
        } catch (Exception e2) {
        }
        try {
            cachedFile = pAct.openFileInput(
                    ResourceCache.getInstance().copyAssetToFile(filepath.toString(), cachescreen).toString());
            return cachedFile;
        } catch (Exception e2) {
            return null;
        }
    }

    /**
     * With more than one screen, picks a per-screen variant of the asset. Screen 0, or a name
     * ending in "_1" other than "page_1", uses the base name; other screens append "_" and the
     * index, so "logo" on screen 2 becomes "logo_2.png". If that copy is missing it retries by the
     * index rule alone, turning "icon_1" on screen 2 into "icon_1_2.png". Multi-screen failures
     * give null; single-screen failures propagate.
     */
    public static File resolveFilePath(Context pAct, JsonObject dataObject, boolean cachescreen) throws FileNotFoundException {
        String filName = getFormValue(dataObject, "filename");
        String ext = getFormValue(dataObject, "fileext");
        StringBuilder sb = new StringBuilder();
        File file = null;
        if (ScreenAdapter.getInstance().getScreenCount() > 1) {
            if (ScreenAdapter.selectedIndex == 0
                    || (!filName.equalsIgnoreCase("page_1") && filName.endsWith("_1"))) {
                sb.append(filName);
            } else {
                sb.append(filName + "_" + ScreenAdapter.selectedIndex);
            }
            sb.append(".").append(ext);
            LogUtil.debug("AppDebug", "filename : " + sb.toString());
            try {
                File file2 = pAct.getFileStreamPath(
                        ResourceCache.getInstance().copyAssetToFile(sb.toString(), true).toString());
                if (file2 != null && file2.exists()) {
                    return file2;
                }
                sb = new StringBuilder();
                if (ScreenAdapter.selectedIndex == 0) {
                    sb.append(filName);
                } else {
                    sb.append(filName + "_" + ScreenAdapter.selectedIndex);
                }
                sb.append(".").append(ext);
                file = pAct.getFileStreamPath(
                        ResourceCache.getInstance().copyAssetToFile(sb.toString(), true).toString());
            } catch (Exception e2) {
                return null;
            }
        } else {
            file = pAct.getFileStreamPath(
                    ResourceCache.getInstance().copyAssetToFile(filName + "." + ext,
                            true).toString());
        }
        return file;
    }

    public static FileInputStream openFileStream(Context pAct, JsonObject dataObject, boolean cachescreen) throws FileNotFoundException {
        String fileName = getFormValue(dataObject, "filename");
        String ext = getFormValue(dataObject, "fileext");
        StringValue fName;
        if (fileName == null) {
            return null;
        }
        StringValue imgpath = (StringValue) dataObject.get("url");
        StringBuilder sb;
        if (containsDatePlaceholder(fileName)) {
            fileName = resolveValue(dataObject, fileName, null);
        }
        if (fileName.equalsIgnoreCase("notused")) {
            String filePath = getFormValue(dataObject, "url");
            // Only requires a dot somewhere in the url, which may be in the host rather than the
            // file name.
            if (!filePath.contains(".")) {
                return null;
            }
            sb = new StringBuilder(filePath);
            StringBuilder urlBuilder = new StringBuilder(filePath);
            String fileurl = sb.delete(0, filePath.lastIndexOf("/") + 1).toString();
            String urlPath = urlBuilder.delete(filePath.lastIndexOf("/") + 1, filePath.length()).toString();
            LogUtil.debug("AppDebug", "newUrl :" + urlPath + " file :" + fileurl);
            fName = new StringValue(fileurl);
            imgpath = new StringValue(urlPath);
        } else if (fileName.contains(".") || ext == null) {
            fName = new StringValue(fileName);
        } else {
            fName = new StringValue(new StringBuilder(fileName).append(".").append(ext).toString());
        }
        if (cachescreen) {
            try {
                return pAct.openFileInput(ResourceCache.getInstance().downloadFile(fName, imgpath, cachescreen).toString());
            } catch (Exception e2) {

                try {
                    return pAct.openFileInput(ResourceCache.getInstance().copyAsset(fName, cachescreen).toString());
                } catch (Exception e22) {
                    LogUtil.debug("setimage", "error 1");
                    LogUtil.logException(e22);
                    return null;
                }
            }
        }
        try {
            // Looks in the same shared Pictures/<app name> folder that compressedPictureFile uses.
            // When opening fails, the asset and download fallbacks follow.
            File storagePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), AppMgr.getInstance().getAppName());
            File file = new File(storagePath + File.separator + fName);
            return new FileInputStream(file);
        } catch (Exception e222) {
            try {
                return pAct.openFileInput(ResourceCache.getInstance().copyAsset(fName, cachescreen).toString());
            } catch (Exception e2222) {
                try {
                    return pAct.openFileInput(ResourceCache.getInstance().downloadFile(fName, imgpath, cachescreen).toString());
                } catch (Exception e3) {
                    LogUtil.logException(e3);
                    return null;
                }
            }
        }
    }

    /**
     * Points at <dataDir>/pages/<filename>.<fileext>. Both branches build the same name. Only the
     * multi-screen branch checks that the file exists and returns null if it is missing; the
     * single-screen branch returns the File unchecked.
     */
    public static File getPageFile(Context pAct, JsonObject dataObject, boolean cachescreen) throws FileNotFoundException {
        String filName = getFormValue(dataObject, "filename");
        String ext = getFormValue(dataObject, "fileext");
        StringBuilder sb2;
        File file = null;
        if (ScreenAdapter.getInstance().getScreenCount() > 1) {
            StringBuilder sb = new StringBuilder();
            sb.append(filName);
            sb2 = sb.append(".").append(ext);

            try {
                File pageFile = new File(pAct.getApplicationInfo().dataDir + "/pages/" + sb2.toString());
                if (!pageFile.exists()) {
                    pageFile = new File(pAct.getApplicationInfo().dataDir + "/pages/" + filName + "." + ext);
                    if (!pageFile.exists()) {
                        return null;
                    }
                }
                file = pageFile;
            } catch (Exception e2) {
                sb2 = new StringBuilder();
                sb2.append(filName.toString()).append(".").append(ext);
                try {
                    file = new File(pAct.getApplicationInfo().dataDir + "/pages/" + sb2.toString());
                } catch (Exception e3) {
                    return null;
                }
            }
        } else {
            sb2 = new StringBuilder();
            sb2.append(filName.toString())
                    .append(".")
                    .append(ext.toString());
            try {
                file = new File(pAct.getApplicationInfo().dataDir + "/pages/" + sb2.toString());
            } catch (Exception e4) {
            }
        }
        return file;
    }

    /**
     * Without a MIME type from the resolver, derives the name from a resolved path, or else from
     * the URI text after the last slash. With a type, reads DISPLAY_NAME from the first row of a
     * query. An empty cursor makes moveToFirst return false, and getString then throws.
     */
    public static String getFileName(Context context, Uri uri) {
        String fileName = null;
        if (MAMContentResolverManagement.getType(context.getContentResolver(), uri) == null) {
            String path = getPathFromUri(context, uri);
            if (path == null) {
                fileName = baseName(uri.toString());
            } else {
                File file = new File(path);
                fileName = file.getName();
            }
        } else {
            Cursor cursor = MAMContentResolverManagement.query(context.getContentResolver(), uri,
                    null, null, null, null);

            if (cursor != null) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                cursor.moveToFirst();
                fileName = cursor.getString(nameIndex);

                cursor.close();
            }
        }
        return fileName;

    }

    public static Drawable loadImageDrawable(Context pAct, JsonObject dataObject, boolean cachescreen, PageContext pPage) throws FileNotFoundException {
        String imageId;
        String imageBaseUrl;
        if (dataObject.containsKey("imageid")) {
            imageId = "imageid";
        } else {
            imageId = "filename";
        }
        String filName = getFormValue(dataObject, imageId);

        LogUtil.debug("AppDebug", "filename : " + filName);

        StringBuilder sb2 = new StringBuilder();
        SharedPreferences settings = pAct.getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
        imageBaseUrl = sb2.append(settings.getString("BaseURL", ""))
                .append(AppExeMain.hasExternalStorage ? "/" + ConfigUtils.getValue("MobServer", "apiURL") : "")
                .append("/images/")
                .toString();
        if (imageBaseUrl.startsWith("http:")) {
            imageBaseUrl = imageBaseUrl.replace("http", "https");
        }
        StringValue imageURL = new StringValue(imageBaseUrl);
        imageURL = new StringValue(imageURL + filName);
        String pToken = null;
        if (AppExeMain.hasExternalStorage) {
            pToken = TokenFetcher.getToken();
        }
        StringValue dataUrl = new StringValue(imageURL + (pToken != null ? "?jwt-token=" + pToken : ""));
        return ResourceCache.getInstance().loadImage(new StringValue(filName), dataUrl, cachescreen, pPage);
    }

    /**
     * Reads alpha, red, green and blue as fractions from 0 to 1 and scales them to 0..255 with
     * rounding, so 0.5 becomes 128 (Math.round of 127.5). All four keys are required; without
     * them, or for null or empty input, the default comes back. If a colour component is not a
     * NumberValue the RGB build throws. Hue, saturation and brightness, with hue scaled to 0..360,
     * then give an HSV colour, and without them the default is used.
     */
    public static int parseColor(JsonObject desc, int dfl) {
        if (desc != null && desc.size() > 0) {
            if (!desc.containsKey("alpha") || !desc.containsKey("red") || !desc.containsKey("green") || !desc.containsKey("blue")) {
                return dfl;
            }
            int alpha = (int) Math.round(255.0D * ((NumberValue) desc.get("alpha")).doubleValue());
            try {
                return Color.argb(alpha, (int) Math.round(255.0D * ((NumberValue) desc.get("red")).doubleValue()), (int) Math.round(255.0D * ((NumberValue) desc.get("green")).doubleValue()), (int) Math.round(255.0D * ((NumberValue) desc.get("blue")).doubleValue()));
            } catch (Exception e) {
                LogUtil.error("AppDebug", "parsecolor error");
                LogUtil.logException(e);
                if (desc.containsKey("hue") && desc.containsKey("saturation") && desc.containsKey("brightness")) {
                    float hue = (float) (360.0D * ((NumberValue) desc.get("hue")).doubleValue());
                    float sat = (float) ((NumberValue) desc.get("saturation")).doubleValue();
                    float bri = (float) ((NumberValue) desc.get("brightness")).doubleValue();
                    return Color.HSVToColor(alpha, new float[]{hue, sat, bri});
                }
            }
        }
        return dfl;
    }

    /**
     * Uses File.getName, which drops a trailing separator, so both "a/b.txt" and "a/b/" keep only
     * the last element.
     */
    public static String getBaseName(String path) {
        File file = new File(path);
        return file.getName();
    }

    /**
     * Removes the page-data entry keyed by str. A null page, or a null or empty key, does nothing.
     */
    public static void setPageName(PageContext page, String str) {
        if (page != null && str != null && str.length() > 0) {
            page.removePageData(str);
        }
    }

    /**
     * Wraps getPathFromUri with the app context. Exceptions are printed and give "", but
     * getPathFromUri can itself return null.
     */
    private static String getRealPath(Uri uri) {
        String realPath = "";
        try {
            realPath = getPathFromUri(AppExeMain.getInstance(), uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return realPath;
    }

    /**
     * Returns the size in whole KiB, rounded down, so 1500 bytes gives 1. A missing file has
     * length 0 and gives 0. Going through String and parseInt throws NumberFormatException for
     * files of 2 TiB or more, whose KiB count does not fit in an int.
     */
    public static int getFileSize(String filePath) {
        int finalfileSize = 0;
        if (filePath == null || filePath.equalsIgnoreCase(""))
            return finalfileSize;
        File ffile = new File(filePath);
        long bytesize = ffile.length();
        finalfileSize = Integer.parseInt(String.valueOf(bytesize / 1024));
        return finalfileSize;
    }

    /**
     * Finds the page's content layout in one of three shapes: a ScrollView first child, a
     * MobScrollView child on "ScrollView" pages, or a DrawerLayout first child. The container is
     * child 1's child 0. It removes every MobVideoBox from that container, and when at least one
     * was removed it re-adds the views in dataArray to the outer layout through addViewsToLayout.
     */
    public static void removeVideoBoxes(ArrayList<Object> dataArray, PageContext boundView) {
        MobScrollView scrollView = null;
        int childCount;
        RelativeLayout rLayout = null;
        RelativeLayout scrlVL = null;
        if (boundView.getChildAt(0).getClass().equals(ScrollView.class)) {
            ScrollView sv = (ScrollView) boundView.getChildAt(0);
            scrlVL = (RelativeLayout) sv.getChildAt(0);
        } else {
            if (boundView.getPageType().equalsIgnoreCase("ScrollView")) {
                for (int i = 0; i < boundView.getChildCount(); i++) {
                    if (boundView.getChildAt(i).getClass().equals(MobScrollView.class)) {
                        scrollView = (MobScrollView) boundView.getChildAt(i);
                        break;
                    }
                }
                if (scrollView != null) {
                    scrlVL = scrollView.getScrollLayout();
                }
            } else {
                DrawerLayout dl = (DrawerLayout) boundView.getChildAt(0);
                scrlVL = (RelativeLayout) dl.getChildAt(0);
            }
        }
        try {
            // Follows the fixed path scrlVL.getChildAt(1).getChildAt(0); any mismatch in the
            // hierarchy is treated as an empty container.
            childCount = ((RelativeLayout) ((RelativeLayout) scrlVL.getChildAt(1)).getChildAt(0)).getChildCount();
        } catch (Exception e) {
            // no content container: nothing to remove
            childCount = 0;
        }
        for (int currentCount = 0; currentCount < childCount; currentCount++) {
            try {
                if (((RelativeLayout) ((RelativeLayout) scrlVL.getChildAt(1)).getChildAt(0)).getChildAt(currentCount).getClass().equals(MobVideoBox.class)) {
                    rLayout = ((RelativeLayout) ((RelativeLayout) scrlVL.getChildAt(1)).getChildAt(0));
                    rLayout.removeView(((RelativeLayout) ((RelativeLayout) scrlVL.getChildAt(1)).getChildAt(0)).getChildAt(currentCount));
                    // After a removal the next child moves into this index, so the index and the
                    // count both step back to examine it.
                    currentCount--;
                    childCount--;
                }
            } catch (Exception e) {
                try {
                    LogUtil.logException(e);
                } catch (Exception ex) {
                    break;
                }
            }
        }
        // rLayout is set only when a view is removed, so pages without video boxes get no re-add.
        if (rLayout != null) {
            addViewsToLayout(dataArray, scrlVL);
        }
    }

    public static String getLastSegment(String uri) {
        String[] imgsplits;
        if (uri.contains("?")) {
            imgsplits = uri.split("\\?");
            uri = imgsplits[0];
        }
        if (uri.contains("/")) {
            String[] splits = uri.split("/");
            uri = splits[splits.length - 1];
        }
        return uri;
    }

    /**
     * Removes exactly one character from each end, so "'abc'" gives "abc". The last character is
     * deleted first so that index 0 stays valid. Strings shorter than two characters throw.
     */
    public static String stripFirstAndLastChar(String str) {
        StringBuilder sb = new StringBuilder(str);
        sb.deleteCharAt(str.length() - 1);
        sb.deleteCharAt(0);
        return sb.toString();
    }

    /**
     * Returns <cacheDir>/documents and creates it when needed; the result of mkdirs is not
     * checked.
     */
    public static File getDocumentsDir(Context pAct) {
        File mEmbeddedDocsDirectory = new File(pAct.getCacheDir(), "documents");

        if (!mEmbeddedDocsDirectory.exists()) {
            mEmbeddedDocsDirectory.mkdirs();
        }
        return mEmbeddedDocsDirectory;
    }

    /**
     * Copies a content URI into the app cache under its DISPLAY_NAME and returns the path. An
     * existing file of that name is overwritten. Copy failures are logged and the path is still
     * returned, possibly to a partial or empty file. A null cursor or an empty result throws
     * before any copy.
     */
    private static String copyToCache(Uri uri, Context context) {
        Cursor returnCursor =
                MAMContentResolverManagement.query(context.getContentResolver(), uri, null, null, null, null);
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

        returnCursor.moveToFirst();
        String name = (returnCursor.getString(nameIndex));

        // new File(name).getName() drops any directory part in the display name, so the copy stays
        // directly inside the cache directory.
        File file = new File(context.getCacheDir(), new File(name).getName());
        try {
            InputStream inputStream = MAMContentResolverManagement.openInputStream(context.getContentResolver(), uri);
            FileOutputStream outputStream = new FileOutputStream(file);
            int read = 0;
            int bufferSize = 1024 * 1024;
            int available = Math.min(inputStream.available(), bufferSize);
            // available() may report 0; a zero-length buffer would never reach end of stream
            byte[] buffers = new byte[available > 0 ? available : bufferSize];
            while ((read = inputStream.read(buffers)) != -1) {
                outputStream.write(buffers, 0, read);
            }
            inputStream.close();
            outputStream.close();
        } catch (Exception e) {
            LogUtil.error("Exception", e.getMessage());
        }
        return file.getPath();
    }

    /**
     * Returns true for text holding both '[' and ']', in any order, or one of the listed @@ date
     * function names. It therefore flags bracket references as well as dates, and callers use it
     * to decide whether to run resolveValue. Only the first six names also match in lowercase;
     * WEEK, DOW, WOM, DATEADD and ENDOFMONTH must be uppercase. Null gives false.
     */
    public static boolean containsDatePlaceholder(String str) {
        if (str == null)
            return false;

        if ((str.contains("[") && str.contains("]"))
                || str.contains("@@YEAR") || str.contains("@@year")
                || str.contains("@@MONTH") || str.contains("@@month")
                || str.contains("@@DAY") || str.contains("@@day")
                || str.contains("@@HOUR") || str.contains("@@hour")
                || str.contains("@@MINUTE") || str.contains("@@minute")
                || str.contains("@@SECOND") || str.contains("@@second")
                || str.contains("@@WEEK")
                || str.contains("@@DOW")
                || str.contains("@@WOM")
                || str.contains("@@DATEADD")
                || str.contains("@@ENDOFMONTH"))
            return true;

        return false;
    }

    /**
     * Switches to the page the navigator reports for session expiry, provided its id starts with
     * "page_". The number after "page_" becomes tabPageid, so "page_42" gives "42". The other
     * parameters, tab "6", no animation and resetEvent, are all passed as strings to
     * TransitionAction.switchTab.
     */
    public static void sendSessionExpire() {
        String strPageId = PageNavigator.getInstance().findSessionExpiredPage();
        if (strPageId != null && !strPageId.equalsIgnoreCase("") && strPageId.startsWith("page_")) {
            JsonObject params = new JsonObject();
            params.put("animationType", new StringValue("none"));
            params.put("category", new StringValue("ViewAction"));
            params.put("clearData", new StringValue("false"));
            params.put("pageTitle", new StringValue("sessionexpire"));
            params.put("resetEvent", new StringValue("true"));
            params.put("tab", new StringValue("6"));
            params.put("tabPageid", new StringValue((strPageId.split("page_"))[1]));
            TransitionAction action = new TransitionAction(params);
            action.switchTab();
        }
    }

    /**
     * Registers a combo under the id only when the id is absent, so the first combo for an id
     * wins; resetDialogCombos later walks this map. Failures such as a null page are printed and
     * ignored.
     */
    public static void addDialogCombo(PageContext page, String id, MobComboBox view) {
        try {
            if (!page.getPageDialogCombo().containsKey(id)) {
                page.getPageDialogCombo().put(id, view);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the extension without its dot: "clip.mp4" gives "mp4". A leading dot alone (".env")
     * or no dot gives "". uploadImage passes the result as the DataPart's type argument.
     */
    public static String lastDotSuffix(String path) {
        int dotPos = path.lastIndexOf('.');
        String suffix = "";
        if (dotPos > 0) {
            suffix = path.substring(dotPos + 1);
        }

        return suffix;
    }

    /**
     * Scales a BitmapDrawable to exactly size by size2 pixels, ignoring the aspect ratio; 200x100
     * scaled to 50x50 uses the factors 0.25 and 0.5, with filtering on. Drawables that are not
     * bitmaps, zero-sized bitmaps, failures and out-of-memory all give null.
     */
    public static Drawable scaleDrawable(Drawable drawable, int size, int size2) {
        Bitmap originalBitmap;
        try {
            originalBitmap = ((BitmapDrawable) drawable).getBitmap();
        } catch (Exception e) {
            return null;
        }
        //
        // now lets scale the bitmap according to our need
        //
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();

        int newWidth = size;
        int newHeight = size2;

        // calculate the scale - in case we need to do a new
        // bitmap
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bitmap
        matrix.postScale(scaleWidth, scaleHeight);
        // recreate the new Bitmap
        if (width == 0 || height == 0) {
            return null;
        }
        try {
            Bitmap resizedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0,
                    width, height, matrix, true);
            // make a Drawable from Bitmap to allow to set the Bitmap
            // to the ImageView, ImageButton or what ever
            return new BitmapDrawable(resizedBitmap);
        } catch (Exception e) {
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Adds each control to the layout by its ControlType and returns whether the page should still
     * scroll. Most controls get a fixed size and left and top margins from their frame. List, grid
     * and recycler controls fill the parent instead, and they and MobVideoView turn scrolling off.
     * Objects whose class name maps to no case are skipped without notice.
     */
    public static boolean addViewsToLayout(ArrayList<Object> arrObjects,
                                           RelativeLayout relativeLayout) {
        /** adding controls to layout **/
        boolean enableScroll = true;
        RelativeLayout.LayoutParams rlParams;
        // add views to layout
        for (int i = 0; i < arrObjects.size(); i++) {
            // Dispatch uses getSimpleName, so a subclass with a different name maps to
            // _notsupported and is not added. Renaming a control class breaks this unless its enum
            // label changes too.
            String controlName = arrObjects.get(i).getClass().getSimpleName();
            UIAttributes.Frame frame;
            switch (ControlType.fromLabel(controlName)) {
                case MOBBUTTON:
                    MobButton mobButton = (MobButton) arrObjects.get(i);
                    frame = mobButton.getBaseProperties().getFrame();
                    // createLayoutParams builds the same width, height and left and top margins
                    // that the explicit branches below set by hand.
                    relativeLayout.addView(mobButton, createLayoutParams(frame));
                    break;
                case MOBSYSTEMBUTTON:
                    MobSystemButton mobSystemButton = (MobSystemButton) arrObjects
                            .get(i);
                    frame = mobSystemButton.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobSystemButton, rlParams);
                    break;
                case MOBEDITTEXT:
                    MobEditText mobEditText = (MobEditText) arrObjects.get(i);
                    frame = mobEditText.getBaseProperties().getFrame();
                    relativeLayout.addView(mobEditText, createLayoutParams(frame));
                    break;
                case MOBPROGRESSBAR:
                    MobProgressBar mobProgressBar = (MobProgressBar) arrObjects
                            .get(i);
                    frame = mobProgressBar.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobProgressBar, rlParams);

                    break;
                case MOBLABELVIEW:
                    MobLabelView mobLabelView = (MobLabelView) arrObjects.get(i);
                    frame = mobLabelView.getBaseProperties().getFrame();
                    relativeLayout.addView(mobLabelView, createLayoutParams(frame));
                    break;
                case MOBCOMBOBOX:
                    MobComboBox mobComboBox = (MobComboBox) arrObjects.get(i);
                    frame = mobComboBox.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobComboBox, rlParams);
                    break;
                case MOBEDITABLECOMBOBOX:
                    MobEditableComboBox mobEditableComboBox = (MobEditableComboBox) arrObjects
                            .get(i);
                    frame = mobEditableComboBox.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobEditableComboBox, rlParams);
                    break;
                case MOBPICKER:
                    MobPicker mobPicker = (MobPicker) arrObjects.get(i);
                    frame = mobPicker.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobPicker, rlParams);

                    break;
                case MOBSEARCHBAR:
                    MobSearchBar mobSearchBar = (MobSearchBar) arrObjects.get(i);
                    frame = mobSearchBar.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobSearchBar, rlParams);
                    break;
                case MOBSEGMENT:
                    MobSegment mobSegment = (MobSegment) arrObjects.get(i);
                    frame = mobSegment.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobSegment, rlParams);
                    break;
                case MOBRADIOGROUP:
                    MobRadioButtonGroup mobRadioButtonGroup = (MobRadioButtonGroup) arrObjects
                            .get(i);
                    frame = mobRadioButtonGroup.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobRadioButtonGroup, rlParams);
                    break;
                case MOBSWITCHVIEW:
                    MobSwitchView mobSwitchView = (MobSwitchView) arrObjects
                            .get(i);
                    frame = mobSwitchView.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobSwitchView, rlParams);
                    break;
                case MOBTOGGLEBUTTON:
                    MobToggleButton mobToggleButton = (MobToggleButton) arrObjects.get(i);
                    frame = mobToggleButton.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobToggleButton, rlParams);
                    break;
                case MOBWEBVIEW:
                    MobWebView mobWebView = (MobWebView) arrObjects.get(i);
                    frame = mobWebView.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobWebView, rlParams);
                    break;
                case MOBLISTVIEWV2:
                case MOBTABLEVIEWV2:
                    ListSectionView lv = (ListSectionView) arrObjects.get(i);
                    // MATCH_PARENT makes the list fill the layout. The BELOW rule places it
                    // under the sibling whose id is 1 and has no effect if no sibling has that id.
                    RelativeLayout.LayoutParams lparamsv = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    lparamsv.addRule(RelativeLayout.BELOW, 1);
                    relativeLayout.addView(lv, lparamsv);
                    enableScroll = false;
                    break;
                case MOBDBTABLEVIEWV2:
                    GroupedListView accordian = (GroupedListView) arrObjects.get(i);
                    // floatToInt(-2) and floatToInt(-1) are WRAP_CONTENT for the width and
                    // MATCH_PARENT for the height, placed at the top-left corner.
                    RelativeLayout.LayoutParams locparamsv = new RelativeLayout.LayoutParams(floatToInt(-2), floatToInt(-1));
                    locparamsv.leftMargin = floatToInt(0);
                    locparamsv.topMargin = floatToInt(0);
                    relativeLayout.addView(accordian, locparamsv);
                    enableScroll = false;
                    break;
                case MOBREMOTEDBTABLEVIEWLISTV2:
                    MobRecycleView rv = (MobRecycleView) arrObjects.get(i);
                    RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    lparams.leftMargin = floatToInt(0);
                    lparams.topMargin = floatToInt(0);
                    relativeLayout.addView(rv, lparams);
                    enableScroll = false;
                    break;
                case MOBDBLISTVIEWV2:
                    MObDBRecyclerView objView = (MObDBRecyclerView) arrObjects.get(i);
                    // -1 for both sides is MATCH_PARENT, so the recycler fills the layout.
                    RelativeLayout.LayoutParams listLayOutPramss = new RelativeLayout.LayoutParams(floatToInt(-1), floatToInt(-1));
                    relativeLayout.addView(objView, listLayOutPramss);
                    enableScroll = false;
                    break;

                case MOBREMOTEDBTABLEVIEWV2:
                    MobRemoteDBTableViewV2 objRDView = (MobRemoteDBTableViewV2) arrObjects.get(i);
                    RelativeLayout.LayoutParams listLayPram = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    relativeLayout.addView(objRDView, listLayPram);
                    enableScroll = false;
                    break;
                case MOBDATETIMEPICKER:
                    MobDateTimePicker mobDateTimePicker = (MobDateTimePicker) arrObjects.get(i);
                    frame = mobDateTimePicker.getBaseProperties().getFrame();
                    relativeLayout.addView(mobDateTimePicker, createLayoutParams(frame));
                    break;
                case MOBTIMEPICKER:
                    MobTimePicker mobTimePicker = (MobTimePicker) arrObjects.get(i);
                    frame = mobTimePicker.getBaseProperties().getFrame();
                    relativeLayout.addView(mobTimePicker, createLayoutParams(frame));
                    break;
                case MOBRADIOBUTTON:
                    MobRadioButton mobRadioButton = (MobRadioButton) arrObjects
                            .get(i);
                    frame = mobRadioButton.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobRadioButton, rlParams);
                    break;
                case MOBTITLELIST:
                    MobTileList mobTileList = (MobTileList) arrObjects.get(i);
                    frame = mobTileList.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobTileList, rlParams);
                    break;
                case MOBCHART:
                    MobChartView mobChartView = (MobChartView) arrObjects.get(i);
                    frame = mobChartView.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobChartView, rlParams);
                    break;
                case MOBIMAGEBUTTON:
                    MobImageButton mobImageButton = (MobImageButton) arrObjects
                            .get(i);
                    frame = mobImageButton.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobImageButton, rlParams);
                    break;
                case MOBSEEKBAR:
                    MobSeekBar mobSeekBar = (MobSeekBar) arrObjects.get(i);
                    frame = mobSeekBar.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobSeekBar, rlParams);
                    // The stored progress is applied only after the seek bar is attached; a stored
                    // value of zero or less resets it to 0.
                    if (mobSeekBar.getSetProgress() > 0) {
                        mobSeekBar.setProgress(mobSeekBar.getSetProgress());
                    } else {
                        mobSeekBar.setProgress(0);
                    }
                    break;
                case MOBIMAGEVIEW:
                    MobImageView moImageView = (MobImageView) arrObjects.get(i);
                    frame = moImageView.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(moImageView, rlParams);
                    break;
                case MOBCHECKBOXBUTTON:
                    MobCheckboxButton mobCheckboxButton = (MobCheckboxButton) arrObjects
                            .get(i);
                    frame = mobCheckboxButton.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobCheckboxButton, rlParams);
                    break;
                case MOBVIDEOVIEW:
                    MobVideoView moVideoView = (MobVideoView) arrObjects.get(i);
                    frame = moVideoView.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(moVideoView, rlParams);
                    enableScroll = false;
                    break;
                case MOBCALENDARPICKER:
                    MobCalendarPicker mobCalendarPicker = (MobCalendarPicker) arrObjects
                            .get(i);
                    frame = mobCalendarPicker.getBaseProperties().getFrame();
                    relativeLayout.addView(mobCalendarPicker, createLayoutParams(frame));
                    break;
                case GADGET:
                    MobGadget gadget = (MobGadget) arrObjects.get(i);
                    frame = gadget.getBaseProperties().getFrame();
                    RelativeLayout.LayoutParams lparamsGV = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    lparamsGV.leftMargin = floatToInt(frame.posX);
                    lparamsGV.topMargin = floatToInt(frame.posY);
                    // Unlike the other framed controls, gadgets also sit below the sibling with id
                    // 1, so their top margin counts from that sibling's bottom when it exists.
                    lparamsGV.addRule(RelativeLayout.BELOW, 1);
                    relativeLayout.addView(gadget, lparamsGV);
                    break;

                case MOBMAPVIEW:
                    MobMap2 mobMapView = (MobMap2) arrObjects.get(i);
                    frame = mobMapView.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobMapView, rlParams);
                    break;

                case MOBTABS:
                    MobTabs mobTabs = (MobTabs) arrObjects.get(i);
                    frame = mobTabs.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobTabs, rlParams);
                    break;

                case MOBINDICATOR:
                    MobIndicator mobIndicator = (MobIndicator) arrObjects.get(i);
                    frame = mobIndicator.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobIndicator, rlParams);
                    break;
                case MOBCAMERA:
                    MobCamera mobCamera = (MobCamera) arrObjects.get(i);
                    frame = mobCamera.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobCamera, rlParams);
                    break;
                case MOBAUDIOBOX:
                    MobAudioBox mobAudioBox = (MobAudioBox) arrObjects.get(i);
                    frame = mobAudioBox.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobAudioBox, rlParams);
                    break;
                case MOBTOOLBAR:
                    ToolBarLayout mobToolBar = (ToolBarLayout) arrObjects.get(i);
                    frame = mobToolBar.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobToolBar, rlParams);
                    break;
            }
        }

        return enableScroll;
    }

    /**
     * Opens a file for a control by trying sources in order. First comes an app-private file of
     * that name, but only when isBackup is false. Then a copy of the bundled asset, then a
     * download from the control's url. Each failure moves on to the next source, and when all fail
     * the result is null. A null name is treated as "".
     */
    public static FileInputStream openCachedFile(Context context, JsonObject dataContext, boolean isBackup, String fileName) throws FileNotFoundException {
        if (fileName == null)
            fileName = "";

        FileInputStream fos;
        StringValue sFileName = new StringValue(fileName);
        if (isBackup) {
            try {
                ResourceCache fnResolver = ResourceCache.getInstance();
                /** check for local file **/
                String localFileName = fnResolver.copyAsset(sFileName, isBackup).toString();
                fos = context.openFileInput(localFileName);

                return fos;
            } catch (Exception e1) {
                try {
                    // The url is read only after the asset copy fails. A url that is not a
                    // StringValue throws here and gives null.
                    StringValue urlVal = (StringValue) dataContext.get("url");

                    /** local file is not available, lets try to file from dir structure from url **/
                    ResourceCache fnResolver = ResourceCache.getInstance();
                    fos = context.openFileInput(fnResolver.downloadFile(sFileName, urlVal, isBackup).toString());

                    return fos;
                } catch (Exception e2) {
                    return null;
                }
            }
        } else {
            try {
                fos = context.openFileInput(sFileName.toString());
                return fos;
            } catch (Exception e2) {
                try {
                    ResourceCache fnResolver = ResourceCache.getInstance();
                    /** check for local file **/
                    String localFileName = fnResolver.copyAsset(sFileName, isBackup).toString();
                    fos = context.openFileInput(localFileName);
                    return fos;
                } catch (Exception e1) {
                    try {
                        StringValue urlVal = (StringValue) dataContext.get("url");
                        ResourceCache fnResolver = ResourceCache.getInstance();
                        /** local file is not available, lets try to file from dir structure from url **/
                        fos = context.openFileInput(fnResolver.downloadFile(sFileName, urlVal, isBackup).toString());
                        return fos;
                    } catch (Exception e) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * Concatenates the current page's values for the first N bracketed names, where N is the
     * number of '[' characters, and drops all other text. "[first] [last]" with first="Ann" and
     * last="Lee" gives "AnnLee". With fewer than two '[' it returns "" without any lookup. A
     * missing field appends the text "null".
     */
    public static String expandBracketTokens(String expression) {

        /** find occurance of tokens embraced by square brackets **/
        int iSquareBracketCount = StringUtils.countMatches(expression, "[");
        String sExpandedValue = "";
        if (iSquareBracketCount > 1) {
            while ((iSquareBracketCount-- > 0)) {
                if (expression.contains("[") && expression.contains("]")) {
                    StringBuilder sb = new StringBuilder(expression);
                    int startIndex = expression.indexOf("[");
                    int endIndex = expression.indexOf("]") + 1;
                    char[] eachExpressionCharArray = new char[endIndex
                            - startIndex];
                    expression.getChars(startIndex, endIndex,
                            eachExpressionCharArray, 0);
                    sb = sb.delete(startIndex, endIndex);
                    expression = sb.toString();
                    String sFormFieldName = new String(eachExpressionCharArray)
                            .replace("[", "");
                    sFormFieldName = sFormFieldName.replace("]", "");
                    String sFormValue = getFormValue(getCurrentPage().getPageData(),
                            sFormFieldName);
                    sExpandedValue += sFormValue;
                }
            }
        }

        return sExpandedValue;
    }

    /**
     * Builds a one-entry JsonObject describing a control's state, keyed by type: "value", "title",
     * "selected", "text", "image", "initialPosition", "on" or "web". A non-null initialValue wins;
     * otherwise the live value is read from the view. Types not listed below yield an empty
     * object.
     */
    public static JsonObject extractViewValue(View control, Value initialValue) {
        ControlType type = ControlType.fromLabel(control.getClass().getSimpleName());
        JsonObject viewData = new JsonObject();

        // the cases are ordinals of ControlType
        switch (type.ordinal()) {
            // 43 is MobAudioBox, 70 MobPicker and 88 MobVideoView; they store initialValue as
            // given, even null. These numbers follow the enum's declaration order, so adding or
            // moving a constant before them remaps every case without any error.
            case 43:
            case 70:
            case 88:
                viewData.put("value", initialValue);
                break;
            // 44 MobButton, 49 MobSegment and 93 MobTabs read their text through a TextView cast.
            case 44:
            case 49:
            case 93:
                viewData.put("title", initialValue != null ? initialValue : new StringValue(((TextView) control).getText().toString()));
                break;
            // 46 MobCheckboxButton and 85 MobToggleButton read the checked state as a NumberValue.
            case 46:
            case 85:
                viewData.put("selected", initialValue != null ? initialValue : new NumberValue(((CompoundButton) control).isChecked()));
                break;
            // 58 MobEditText, 65 MobLabelView, 79 MobSearchBar, 84 MobTextView and 96
            // MobCalendarPicker all read text through a MobEditText cast, so a live read needs a
            // view of that type.
            case 58:
            case 65:
            case 79:
            case 84:
            case 96:
                viewData.put("text", initialValue != null ? initialValue : new StringValue(((MobEditText) control).getText()));
                break;
            // 62 MobIndicator defaults to false instead of reading the view.
            case 62:
                viewData.put("value", initialValue != null ? initialValue : new NumberValue(false));
                break;
            // 63 MobImageButton and 64 MobImageView store initialValue only.
            case 63:
            case 64:
                viewData.put("image", initialValue);
                break;
            // 68 MobMap2 defaults to the literal "tokyo".
            case 68:
                viewData.put("initialPosition", initialValue != null ? initialValue : new StringValue("tokyo"));
                break;
            // 71 MobProgressBar and 77 MobSeekBar read their progress through a SeekBar cast.
            case 71:
            case 77:
                viewData.put("value", initialValue != null ? initialValue : new NumberValue(((SeekBar) control).getProgress()));
                break;
            // 80 MobSwitchView stores its switch state; 89 below is MobWebView, which stores its
            // original URL.
            case 80:
                viewData.put("on", initialValue != null ? initialValue : new NumberValue(((MobSwitchView) control).getSwitchState()));
                break;
            case 89:
                viewData.put("web", initialValue != null ? initialValue : new StringValue(((MobWebView) control).getOriginalUrl()));
                break;
        }
        return viewData;
    }

    public static String evalTrimFunction(String funStr1, String funStr2) {
        String result = "";
        String workStr = funStr1;
        String value = "";
        String[] sepa = {};
        if (funStr1.contains("@@RTRIM")) {
            workStr = funStr1.replaceFirst("@@RTRIM", "");
        } else if (funStr1.contains("@@LTRIM")) {
            workStr = funStr1.replaceFirst("@@LTRIM", "");
        } else if (funStr1.contains("@@TRIM")) {
            workStr = funStr1.replaceFirst("@@TRIM", "");
        } else if (funStr1.contains("@@LEFT")) {
            workStr = funStr1.replaceFirst("@@LEFT", "");
        } else if (funStr1.contains("@@RIGHT")) {
            workStr = funStr1.replaceFirst("@@RIGHT", "");
        }
        // Drops the first "(" and the first quote, then removes the last two characters (quote and
        // ")") when quotes remain, or else only the last one. "','" then becomes a plain comma, so
        // "('xxabcxx','x')" ends as "xxabcxx,x".
        value = workStr.replaceFirst("@@RTRIM", "").replaceFirst("\\(", "").replaceFirst("\\'", "");
        value = value.substring(0, value.contains("'") ? value.length() - 2 : value.length() - 1).replace("','", ",");

        if (value.contains(",")) {
            sepa = value.split(",");
            if (funStr2.contains("@@RTRIM")) {
                // stripEnd removes trailing characters that occur anywhere in the set sepa[1]. It
                // is not a suffix match: "abcba" with "ab" gives "abc".
                return StringUtils.stripEnd(sepa[0], sepa[1]);
            } else if (funStr2.contains("@@LTRIM")) {
                return StringUtils.stripStart(sepa[0], sepa[1]);
            } else if (funStr2.contains("@@TRIM")) {
                return StringUtils.strip(sepa[0], sepa[1]);
            } else if (funStr2.contains("@@LEFT")) {
                try {
                    if (sepa[0].contains("\'")) sepa[0] = sepa[0].replace("\'", "");
                    if (sepa[1].contains("\'")) sepa[1] = sepa[1].replace("\'", "");
                    if (sepa[1].contains(" ")) sepa[1] = sepa[1].replace(" ", "");
                    // A count longer than the text gives "" instead of the whole text, so LEFT of
                    // "hi" with '5' is empty.
                    if (Integer.parseInt(sepa[1]) > sepa[0].length()
                            && Integer.parseInt(sepa[1]) > 0) return result;
                    value = sepa[0].substring(0, Math.min(sepa[0].length(), Integer.parseInt(sepa[1])));
                } catch (Exception e) {
                    return result;
                }
            } else if (funStr2.contains("@@RIGHT")) {
                try {
                    // A count of 0 or less makes this end index negative, which throws and yields
                    // "".
                    value = sepa[0].substring(0, Math.min(sepa[0].length(), Integer.parseInt(sepa[1]) - 1));
                    if (sepa[0].contains("\'")) sepa[0] = sepa[0].replace("\'", "");
                    if (sepa[1].contains("\'")) sepa[1] = sepa[1].replace("\'", "");
                    if (sepa[1].contains(" ")) sepa[1] = sepa[1].replace(" ", "");
                    if (Integer.parseInt(sepa[1]) > sepa[0].length()
                            && Integer.parseInt(sepa[1]) > 0) return result;
                    int startIndex;
                    String word = sepa[0];
                    if (word.length() == Integer.parseInt(sepa[1])) {
                        value = sepa[0];
                    } else if (word.length() > Integer.parseInt(sepa[1])) {
                        // Keeps the last n characters: "hello" with '3' starts at index 2 and
                        // gives "llo".
                        startIndex = Math.max(0, word.length() - Integer.parseInt(sepa[1]));
                        value = word.substring(startIndex);
                    } else {
                        throw new IllegalArgumentException("word has less than 3 characters!");
                    }
                } catch (Exception e) {
                    return result;
                }
            }
        }
        return value;
    }

    /**
     * For the exact classes MobEditText and MobLabelView, applies the capitalization mode held in
     * cachedValue to the text; other classes get the text back unchanged. A null mode throws
     * inside applyCapitalization, and the exception is logged and the original text returned.
     */
    public static String resolveTextForView(Class instance, String text, PageContext pageName) {
        try {
            PageContext pageLayout;
            if (instance.equals(MobEditText.class)) {
                pageLayout = pageName != null ? pageName : PageUtils.getCurrentPage();
                return applyCapitalization(getCachedValue(), text);
            }
            if (instance.equals(MobLabelView.class)) {
                pageLayout = pageName != null ? pageName : PageUtils.getCurrentPage();
                return applyCapitalization(getCachedValue(), text);
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
        return text;
    }

    /**
     * Returns the text after the last '/', or the whole string when there is none; null stays
     * null. Only forward slashes count.
     */
    public static String baseName(String fullPath) {
        if (fullPath == null) {
            return null;
        }
        int p = fullPath.lastIndexOf('/');
        return p >= 0 ? fullPath.substring(p + 1) : fullPath;
    }

    /**
     * Writes two lowercase hex digits per byte. Adding 256 forces a three-digit number whose
     * leading "1" is dropped, so 0x0A becomes "10a" and then "0a".
     */
    public static String toHex(byte[] array) {
        StringBuffer hex = new StringBuffer();
        for (byte b : array) {
            hex.append(Integer.toString((b & 0xff) + 256, 16).substring(1));
        }
        return hex.toString();
    }

    /**
     * Returns Pictures/<app name>/COMPRESSED_<image> in shared storage and creates the folder when
     * needed. It gives null only when the folder cannot be created. The file itself is not created
     * here, and saveBitmap overwrites an existing one.
     */
    public static File compressedPictureFile(String image) {
        File retVal;
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), AppMgr.getInstance().getAppName());
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        retVal = new File(mediaStorageDir.getPath() + File.separator + "COMPRESSED_" + image);
        return retVal;
    }

    /**
     * Compresses to PNG when the extension is "png" in any case, otherwise to JPEG, at
     * ActionMgr.imageQuality. It writes the bytes to the path compressedPictureFile gives and
     * returns that path. Write errors are printed and the path is still returned.
     */
    public static String saveBitmap(Bitmap bitmap, String extension, String fileName) {
        File pictureFile = PageUtils.compressedPictureFile(fileName);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(extension.equalsIgnoreCase("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, ActionMgr.imageQuality, bytes);
        byte[] byteArray = bytes.toByteArray();
        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            fos.write(byteArray);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pictureFile.getAbsolutePath();
    }

    /**
     * Resolves a page by name from ViewRegistry instead of the navigator, unwrapping a TabHost to
     * its current tab. Unlike getCurrentPage it does not unwrap paged layouts. An unknown name
     * gives null.
     */
    public static PageContext findPageView(String pageName) {
        View view = ViewRegistry.getInstance().getViewMap().get(pageName);
        if (view == null) {
            return null;
        }
        // a tab host holds the page as its current view
        return (PageContext) (view.getClass().equals(TabHost.class)
                ? ((TabHost) view).getCurrentView() : view);
    }

    /**
     * Ignores a null page, a null value, and a null or empty key, so callers can pass unresolved
     * lookups without checks; otherwise the value is stored through putPageData.
     */
    public static void setPageValue(PageContext page, String key, Value value) {
        if (page == null || key == null || key.length() == 0 || value == null) {
            return;
        }
        page.putPageData(key, value);
    }

    /**
     * Turns a URI into a local file path. Document URIs are sorted by provider authority: external
     * storage (primary volume only), Downloads, Media and cloud documents, the last copied into
     * the cache. From API 29 (Q) most branches copy the content into filesDir/user_files and
     * return the copy's path. Plain content URIs of the photos authority return their last
     * segment, file URIs return their path, and everything else, including non-primary volumes,
     * returns null.
     */
    public static String getPathFromUri(final Context context, final Uri uri) {
        final boolean isQ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

        if (DocumentsContract.isDocumentUri(context, uri)) {
            // ExternalStorageProvider
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // Document ids look like "primary:Download/a.pdf"; split[1] is the path inside the
                // volume.
                final String[] split = docId.split(":");
                final String type = split[0];

                if ("primary".equalsIgnoreCase(type)) {
                    if (isQ) { // ✅ Android 10+ restriction (External files not accessible)
                        return copyUriToFilesDir(AppExeMain.getInstance().getApplicationContext(), uri, "user_files"); // copy file to user dir
                    } else {
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                }

                // TODO handle non-primary volumes
            }

            // DownloadsProvider
            else if (isDownloadsDocument(uri)) {
                String id = DocumentsContract.getDocumentId(uri);

                // Downloads ids come in three forms: "msf:<n>", "raw:<path>" or a bare number. The
                // msf prefix is removed first, so "msf:123" is then handled as the number 123.
                if (id != null && id.startsWith("msf:")) {
                    id = id.substring(4); // strip the msf: prefix
                }

                if (id != null && id.startsWith("raw:")) {
                    if (isQ) {
                        return copyUriToFilesDir(AppExeMain.getInstance().getApplicationContext(), uri, "user_files");
                    }
                    // Below Q a raw id is already a path, so
                    // "raw:/storage/emulated/0/Download/a.pdf" returns everything after "raw:".
                    return id.substring(4);
                } else {
                    String[] contentUriPrefixesToTry = new String[]{
                            "content://downloads/public_downloads",
                            "content://downloads/my_downloads",
                    };

                    for (String contentUriPrefix : contentUriPrefixesToTry) {
                        // Long.valueOf throws for an id that is not a number; the exception is
                        // caught for each prefix and the loop moves on. When both prefixes fail,
                        // the content is copied into <cacheDir>/documents under a unique name.
                        Uri contentUri = ContentUris.withAppendedId(Uri.parse(contentUriPrefix), Long.valueOf(id));
                        try {
                            String path = getDataPath(context, contentUri, null, null);
                            if (path != null) {
                                return path;
                            }
                        } catch (Exception e) { // continue
                        }
                    }
                    // getPath if all else fails
                    File file = createUniqueFile(getFileName(context, uri), getDocumentsDir(context));
                    // createUniqueFile returns null when the name is null or the file cannot be
                    // created; then nothing is copied and the result is null.
                    if (file != null) {
                        String path = file.getAbsolutePath();
                        copyUriToFile(context, uri, path);
                        return path;
                    }
                    return null;
                }
            }

            // MediaProvider
            else if (isMediaDocument(uri)) {
                String documentId = DocumentsContract.getDocumentId(uri);
                final String[] split = documentId.split(":");
                final String type = split[0];

                Uri mediaContentUri = null;
                String selection = "_id=?";
                String[] selectionArgs = null;

                // The media type before ':' picks the collection, and the query then matches _id
                // against the number after ':', so "image:57" looks up _id 57 among images.
                if ("image".equals(type)) {
                    mediaContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    mediaContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    mediaContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    // ✅ Android 10+: Cannot use direct path, use copy approach
                    if (isQ) {
                        return copyUriToFilesDir(AppExeMain.getInstance().getApplicationContext(), uri, "user_files");
                    }
                }

                selectionArgs = new String[]{split[1]};
                // For an unknown type below Q, the document URI itself is queried for _data
                // without a selection.
                return mediaContentUri != null ? getDataPath(context, mediaContentUri, selection, selectionArgs) : getDataPath(context, uri, null, null);
            }

            // Google Drive.
            else if (isGoogleDriveDocument(uri)) {
                return copyToCache(uri, context);
            }
        }

        // content:// scheme
        else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Photos-authority URIs return their last path segment as is, without any query.
            if (isGooglePhotosUri(uri))
                return uri.getLastPathSegment();

            // From Q on, every other content URI is copied into filesDir/user_files, replacing an
            // earlier copy with the same display name.
            if (isQ) {
                return copyUriToFilesDir(AppExeMain.getInstance().getApplicationContext(), uri, "user_files");
            }
            return getDataPath(context, uri, null, null);
        }

        // file:// scheme
        else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * Applies the same guards as setPageValue but stores through putUpdatedData instead of
     * putPageData.
     */
    public static void setPageValueUpdated(PageContext page, String key, Value value) {

        if (page == null || key == null || key.length() == 0 || value == null) {
            return;
        }

        page.putUpdatedData(key, value);
    }

    /**
     * Tree URIs go through resolveTreeUriPath, which first converts the tree to the document URI
     * of its root; other URIs go to getPathFromUri through getRealPath.
     */
    public static String getPath(Uri uri, boolean isFilesUri) {
        return isFilesUri
                ? PageUtils.resolveTreeUriPath(AppExeMain.getInstance(), uri)
                : PageUtils.getRealPath(uri);
    }

    // Copies the content behind sourceUri into destinationFilePath
    private static void copyUriToFile(Context context, Uri sourceUri, String destinationFilePath) {
        InputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        try {
            inputStream = MAMContentResolverManagement
                    .openInputStream(context.getContentResolver(), sourceUri);

            // append is false, so an existing file at the path is truncated first.
            outputStream = new BufferedOutputStream(
                    new FileOutputStream(destinationFilePath, false));

            byte[] buf = new byte[1024];

            int read;
            while ((read = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }  finally {
            // Both streams are closed even after a failed copy. IO errors are printed, not thrown,
            // so the caller gets no signal that the copy was partial.
            try {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns whether the local "watcheslist" table has at least one row matching the
     * selection-status and manufacturer filter in the query. If the database reports
     * IllegalStateException, it is initialised with the app context and queried once more. A
     * SQLException or a failed retry leaves the cursor null, which counts as false.
     */
    public static boolean hasGarminWatches() {
        Cursor cursor = null;
        try {
            cursor = DbManager.getInstance().query("watcheslist", null,
                    "selection_status='1' AND manfacturer='Garmin'", null, null,
                    null, null);
        } catch (IllegalStateException ex) {
            try {
                DbManager.getInstance().init(AppMgr.getInstance().getContext());
                cursor = DbManager.getInstance().query("watcheslist", null,
                        "selection_status='1' AND manfacturer='Garmin'", null,
                        null, null, null);
            } catch (Exception e) {
                LogUtil.debug("localdb",
                        "localDatabaseSelect " + "SELECT * FROM "
                                + "watcheslist" + " WHERE " + "selection_status='1' AND manfacturer='Garmin'"
                                + " " + "' result CRASHED");
                LogUtil.logException(e);
            }
        } catch (SQLException ex) {

        }
        boolean hasWatches = false;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            hasWatches = true;
        } else {
            LogUtil.debug("localdb",
                    "localDatabaseSelect " + "SELECT * FROM " + "watcheslist"
                            + " WHERE " + "selection_status='1' AND manfacturer='Garmin'"
                            + " " + "cursor is null");
        }
        // The cursor can be null here; the NullPointerException from close is caught and logged,
        // and the result stays as computed.
        try {
            cursor.close();
        } catch (Exception ex) {
            LogUtil.debug("Error in catch block", ex + "");
        }
        return hasWatches;
    }

    public static String buildFileUrl(Context ctx, JsonObject control) {
        try {
            if (!PageUtils.isFileAttachment(control)) return "file not found!";
            StringValue ext = (StringValue) control.get("fileext");
            String name = control.get("filename").toString() + "." + ext.toString();
            StringValue source = (StringValue) control.get("srcLocation");
            if ("bundle".equalsIgnoreCase(source.toString())) {
                return name;
            } else {
                return ((StringValue) control.get("url")).toString() + name;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Inserts a pending MediaStore image named IMG_<millis>.jpg under Pictures, writes a JPEG at
     * quality 70, then sets IS_PENDING to 0 so the image becomes visible. RELATIVE_PATH and
     * IS_PENDING exist only from API 29. The result is null when the insert fails; once the insert
     * succeeds the new URI is returned even if a later step threw.
     */
    public static Uri saveBitmapToGallery(Context context, Bitmap bitmap) {
        Uri imageUri = null;
        String imageFileName = "IMG_" + System.currentTimeMillis() + ".jpg";
        OutputStream outputStream;

        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, imageFileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");

            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            values.put(MediaStore.Images.Media.IS_PENDING, 1);

            ContentResolver resolver = AppExeMain.getInstance().getContentResolver();
            imageUri = MAMContentResolverManagement.insert(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            if (imageUri != null) {
                outputStream = MAMContentResolverManagement.openOutputStream(resolver, imageUri);
                if (outputStream != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);

                    values.clear();
                    values.put(MediaStore.Images.Media.IS_PENDING, 0);
                    MAMContentResolverManagement.update(resolver, imageUri, values, null, null);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imageUri;
    }

    /**
     * Puts brackets around a bare __NOW__ token so that the formula resolvers treat it as a
     * reference: "x __NOW__ y" becomes "x [__NOW__] y". Text that already holds "[__NOW__]" is
     * left alone. The span runs from the first "__N" to the first "W__".
     */
    private static String wrapNowToken(String input) {
        if (!input.contains("[__NOW__]") && input.contains("__NOW__")) {
            int first = input.indexOf("__N");
            int second = input.indexOf("W__") + 3;

            char[] buffer = new char[second - first];
            input.getChars(first, second, buffer, 0);

            String token = "[" + new String(buffer) + "]";
            
            StringBuilder sb = new StringBuilder(input);
            sb.delete(first, second);
            sb.insert(first, token);

            input = sb.toString();
        }
        return input;
    }



    /**
     * Works like buildFileUrl without the url: it returns "name.ext", or "file not found!" for a
     * control that is not an attachment. The casts throw if filename or fileext is not a
     * StringValue.
     */
    public static String buildFileName(Context ctx, JsonObject control) {
        if (!isFileAttachment(control)) return "file not found!";

        StringValue ext = (StringValue) control.get("fileext");
        String name = ((StringValue) control.get("filename")).toString();
        String extStr = ext.toString();
        name = name + "." + extStr;
        return name;
    }

    /**
     * Writes a JPEG at quality 100 straight into the shared Pictures folder under the given name,
     * replacing any file with that name; errors are only printed.
     */
    public static void saveBitmapToPictures(Context context, Bitmap bitmap, String imageFileName) {
        try {
            File picturesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File imageFile = new File(picturesDirectory, imageFileName);
            FileOutputStream fos = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps watermarkType, ignoring case, to 0 for none, 1 for "text" or 2 for "image". Any other
     * value, or a missing key, gives 0.
     */
    public static int getWatermarkType(JsonObject control) {
        int watermarkType = 0; // none

        // Parse the watermark types
        boolean hasTextWatermark = control.containsKey("watermarkType")
                && getFormValue(control, "watermarkType").equalsIgnoreCase("text");
        boolean hasImageWatermark = control.containsKey("watermarkType")
                && getFormValue(control, "watermarkType").equalsIgnoreCase("image");

        if (hasTextWatermark) {
            watermarkType = 1; // text
        } else if (hasImageWatermark) {
            watermarkType = 2; // image
        }

        return watermarkType;
    }

	/**
	 * Downloads through ResourceCache.loadImage and opens the local name it reports; a failed open
	 * is logged and gives null. fileext is appended with no dot, so it must carry its own: "a"
	 * with ".pdf" gives "a.pdf". The url must be a StringValue with no query yet, because
	 * "?jwt-token=" is appended.
	 */
	public static FileInputStream openDownloadedFile(Context context, JsonObject formData) throws FileNotFoundException {
		//Variable declarations
		FileInputStream fin;
		StringValue filename, url;
		
		String jwtToken;

		url = ((StringValue) formData.get("url"));
		// The token is requested whatever hasExternalStorage says, unlike loadImageDrawable and
		// resolveBlobUrl.
		jwtToken = TokenFetcher.getToken();
		url = new StringValue(url.toString() + (jwtToken != null?"?jwt-token=" + jwtToken:""));
		
		filename = ((StringValue) formData.get("filename"));
		
		if(formData.containsKey("fileext") ){
			StringValue fileext = ((StringValue)formData.get("fileext"));
			if ( fileext.toString().length() > 0 ){
				filename = new StringValue(filename.toString() + fileext.toString());
			}
		}
		String destinationfile = ResourceCache.getInstance().loadImage(filename, url, true, null).toString();
		LogUtil.info("devlog", destinationfile);
		
		try {
			fin = context.openFileInput(destinationfile);
		} catch(Exception e) {
			fin = null;
			LogUtil.logException(e);
		}
		
		return fin;
	}

	/**
	 * Gathers the values of every page field named "<prefix>-..." into one string of quoted values
	 * joined by commas, and stores it under the result name. With prefix "opt" and the fields
	 * opt-0=a and opt-1=b it stores "a","b", quotes included, and returns 1. The order is that of
	 * pageData.keys(). Missing inputs or empty page data give -1; with no match it still stores ""
	 * and returns -1.
	 */
	public static int collectPrefixedFields(JsonObject formData) {
		String prefix = PageUtils.getFormValue(formData,"prefix");
		String resultFieldName = PageUtils.getFormValue(formData,"result");
		int i;
		if (prefix == null || prefix.length() <= 0 || resultFieldName == null || resultFieldName.length() <= 0)
			return -1;
		PageContext rootPage = PageUtils.getCurrentPage();
		if (rootPage == null)
			return -1;
		
		JsonObject pageData = rootPage.getPageData();
		if (pageData == null || pageData.size() <= 0)
			return -1;
		
		String names[] = pageData.keys();
		if ( names == null || names.length <= 0 )
			return -1;
		StringBuilder sb = new StringBuilder();
		for(i = 0; i < names.length; i++){
			String fname = names[i];
			// regionMatches compares the first prefix.length()+1 characters, which is the prefix
			// plus the hyphen: "opt-2" matches the prefix "opt" and "option" does not.
			if ( fname.regionMatches(0, prefix + "-", 0, prefix.length()+1) ){
				sb.append("\""+PageUtils.getFormValue(pageData, fname)+"\",");
			}
		}
		if ( sb.length() <= 0 )
			i = -1;
		else {
			sb.deleteCharAt(sb.length()-1);
			i = 1;
		}
		if ( pageData.containsKey(resultFieldName) )
			pageData.remove(resultFieldName);
		pageData.put(resultFieldName, new StringValue(sb.toString()));
		
		return i;
	}
	
	//find field in form data and return it as a string
	public static String getFormValue(JsonObject jobj, String key) {
		//Variable declarations
		String value;
		
		// Reads a key as text: strings as they are, boolean numbers as "true" or "false", integers
		// in decimal, reals through Double.toString, so 2.0 stays "2.0". A null object, a missing
		// key, or a nested object or list gives null. Exact class checks mean subclasses of
		// StringValue or NumberValue are not read. Most lookups in this class go through here.
		if(jobj == null)
			return null;

		value = null;
		
		if(jobj.containsKey(key)){
			if(jobj.get(key).getClass().equals(StringValue.class)){
				value =  jobj.get(key).toString();
			}else if(jobj.get(key).getClass().equals(NumberValue.class)){
				// number types: 2 = boolean, 0 = integer, 1 = real
				if(((NumberValue) jobj.get(key)).type() == NumberValue.BOOLEAN){
					value = ((NumberValue) jobj.get(key)).boolValue()?"true":"false";

				}else if(((NumberValue) jobj.get(key)).type() == NumberValue.INTEGER) {
					value = Integer.toString(((NumberValue) jobj.get(key)).intValue());

				}else if(((NumberValue) jobj.get(key)).type() == NumberValue.REAL) {
					value = Double.toString(((NumberValue) jobj.get(key)).doubleValue());
				}
			}
		}
		
		return value;
	}

	/**
	 * Stores the string read back by getCachedValue, which resolveTextForView uses as the
	 * capitalization mode; it does not change the navigator's current page.
	 */
	public static void setCurrentPage(String pageJC) {
		cachedValue = pageJC;
	}

	/**
	 * Converts dp to pixels with the display density and truncates: 10 dp at density 2.75 gives 27
	 * px.
	 */
	public static int dpToPx(float dp) {
		DisplayMetrics metrics = AppMgr.getInstance().getContext().getResources().getDisplayMetrics();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
	}


	/**
	 * Reads the whole response body synchronously and joins the lines with no separator, so "a\nb"
	 * comes back as "ab". Android forbids network access on the main thread, so this must run on
	 * another thread. A malformed URL or a failed open leaves the reader null, and readLine then
	 * throws a NullPointerException that is not caught here.
	 */
	public static String fetchUrlContent(String url) {

		//Variable declarations
		URL new_url;
		BufferedReader in;
		String line;
		StringBuffer resultSet;
		String result;

		in = null;
		new_url = null;

		try {
			new_url = new URL(url);
		} catch (MalformedURLException mue) {
			mue.printStackTrace(); 
		}
		try {
			in = new BufferedReader(new InputStreamReader(new_url.openStream()));
		} catch (IOException ioe) {
			ioe.printStackTrace(); 
		}
		resultSet = new StringBuffer();

		try {
			while ((line = in.readLine()) != null) {
				resultSet.append(line);
			}
		} catch (IOException e) {
			LogUtil.logException(e);
		}

		result = resultSet.toString();
		
		return result;
	}

	/**
	 * Reformats a stored date, "yyyy-MM-dd" or "yyyy-MM-dd HH:mm" when it contains ':', into the
	 * display pattern named by dateFormatString. The output pattern has no explicit locale, so
	 * month names follow the default locale. An unknown format name or an unparsable date gives
	 * "".
	 */
	public static String formatDate(String str_date, String dateFormatString) {
		//Variable declarations
		SimpleDateFormat destDf;
		String result;
		String[] curDateFormats;

		// This is a reference comparison: only the exact Locale.JAPANESE constant (language "ja",
		// no country) selects the US-style patterns, and a ja_JP default does not.
		if(Locale.getDefault() == Locale.JAPANESE){
			curDateFormats = PageUtils.dateFormatsUS;
		} else {
			curDateFormats = PageUtils.dateFormats;
		}

		destDf = null;

		try {
			if (dateFormatString.equalsIgnoreCase("longDayTime")) {
				destDf = new SimpleDateFormat(curDateFormats[0]);
			} else if (dateFormatString.equalsIgnoreCase("longDay")) {
				destDf = new SimpleDateFormat(curDateFormats[1]);
			} else if (dateFormatString.equalsIgnoreCase("shortDayTime")) {
				destDf = new SimpleDateFormat(curDateFormats[2]);
			} else if (dateFormatString.equalsIgnoreCase("shortDay")) {
				destDf = new SimpleDateFormat(curDateFormats[3]);
			} else if (dateFormatString.equalsIgnoreCase("Time")) {
				destDf = new SimpleDateFormat(curDateFormats[4]);
			}

			// An unknown format name leaves destDf null and, like any other failure, yields an
			// empty string.
			// The text is a data date ("yyyy-MM-dd", with " HH:mm" when it has a time).
			result = destDf.format(new SimpleDateFormat(str_date.contains(":") ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd", Locale.ENGLISH).parse(str_date.trim()));
		} catch (Exception e) {
			result = "";
		}
		
		return result;
	}

	/**
	 * Copies in 4 KiB chunks, replacing any existing destination; an IOException propagates to the
	 * caller.
	 */
	public static void copyFile(File sourceFile,File destFile,Context context) throws IOException {

		InputStream in = new FileInputStream(sourceFile);
		OutputStream out = new FileOutputStream(destFile);

		// Transfer bytes from in to out
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	/**
	 * Scales a font size for the screen, then applies the size, the colour from font.fontSize's
	 * companion field fontStyle and end ellipsizing to the view, chosen by its simple class name.
	 * The factor comes from a table keyed by platform (tablet, another named platform, or none)
	 * and by bands of screen width and height. The chosen size is written back into font.fontSize,
	 * so a second call with the same Font scales again.
	 */
	public static void applyScaledFont(View view, UIAttributes.Font font, int regionWidth, String textValue) {

		String viewName=view.getClass().getSimpleName();
		float fontsize=font.fontSize;
		int screenHeight = 0;
		int screenWidth = 0;
		double screenInches=0;


		screenWidth = ScreenAdapter.getInstance().getScreenWidth();
		screenHeight = ScreenAdapter.getInstance().getScreenHeight();


		float density  = AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi;
		double widthInches = screenWidth/density;
		double heightInches = screenHeight/density;
		screenInches = Math.sqrt((Math.pow(widthInches, 2) + Math.pow(heightInches, 2)));
		Double inches = new Double(screenInches);

		// Size 14 on a 240x320 screen drops to 8 here. A non-tablet platform then scales it by
		// 0.75 to 6; with a null platform no band matches and it stays 8.
		if(screenWidth==240&&screenHeight==320&&fontsize>=12){
			fontsize=fontsize-6;
		}

		if(AppMgr.platform!=null){
			// Bands are checked in order and the first match wins. A 1080x1920 tablet gets 0.75. A
			// 1200x1920 tablet misses the 1080 band and gets 0.95, or 0.93 for a MobLabelView
			// whose name contains "_bracket".
			if(AppMgr.platform.equalsIgnoreCase("Android Tab")||(AppMgr.platform.equalsIgnoreCase("iOS Tablet"))){
				if (screenWidth <= 320 && screenHeight > 400) {
					fontsize=fontsize*1f;
				} else if ( screenWidth <= 480 && screenHeight > 750 ) {
					fontsize=fontsize*0.9f;
				} else if ( screenWidth <= 540 && screenHeight > 800 ) {
					fontsize=fontsize*1f;
				} else if ( screenWidth <= 720 && screenHeight > 1100 ) {
					fontsize=fontsize*0.8f;
				} else if ( screenWidth <= 1080 && screenHeight > 1700 ) {
					fontsize=fontsize*0.75f;
				} else if ( screenWidth <= 1200 && screenHeight > 1700 ) {
					if(view instanceof  MobLabelView && ((MobLabelView) view).getName().contains("_bracket")){
						fontsize=fontsize*0.93f;
					}else{
						fontsize=fontsize*0.95f;
					}
				} else if (screenWidth <= 1440 && screenHeight > 2050) {
					fontsize=fontsize*0.65f;
				}
			}else{
				// This guard holds for every width above 240; only screens at most 240 wide and
				// taller than 300 take the flat 0.75.
				if(screenWidth > 240 || screenHeight <= 300) {
					if (screenWidth <= 320 && screenHeight > 400) {
						fontsize = fontsize * 1f;
					} else if (screenWidth <= 480 && screenHeight > 750) {
						fontsize = fontsize * 1.05f;
					} else if (screenWidth <= 540 && screenHeight > 800) {
						fontsize = fontsize * 1f;
					} else if (screenWidth <= 720 && screenHeight > 1100) {
						fontsize = fontsize * 1.05f;
					} else if (screenWidth <= 1080 && screenHeight > 1700) {
						fontsize = fontsize * 1.01f;
					} else if (screenWidth <= 1440 && screenHeight > 2050) {
						fontsize = fontsize * 1.05f;
					}
				}else{
					fontsize=fontsize*0.75f;
				}
			}

		}else {
			// Any special cases for higher resolution
			if(screenWidth > 320 || screenHeight <= 400) {
				if( screenWidth <= 480 &&  screenHeight > 750) {
					fontsize=fontsize*0.9f;
				}else if(screenWidth <= 540 && screenHeight > 800) {
					fontsize=fontsize*1.1f;
				}else if(screenWidth <= 720 && screenHeight > 1100) {
					fontsize=fontsize*0.85f;
				}else if(screenWidth <= 1080 && screenHeight > 1700) {
					fontsize=fontsize*0.95f;
				}else if( screenWidth <= 1440 && screenHeight > 2050 ) {
					fontsize=fontsize*0.85f;
				}
			}else{
				fontsize=fontsize*1f;
			}
		}

		if ( textValue != null && textValue.length() > 0 && PageUtils.containsCjk(textValue) ){
			font.fontSize = (int) (font.fontSize * 0.5f);
		}

		font.fontSize = fontsize;
		// Combo boxes get only the size. Any view not listed must be a TextView, or the cast
		// throws, and the fallback's setTextSize(float) reads the value as sp.
		if (viewName.equalsIgnoreCase("MobEditText")){
			MobEditText edit = (MobEditText) view;
			edit.setFontSize(font.fontSize);
			edit.setFontColor(font.fontStyle);
			edit.setEllipsize(TextUtils.TruncateAt.END);
		} else if (viewName.equalsIgnoreCase("MobLabelView")){
			MobLabelView label = (MobLabelView) view;
			label.setFontSize(font.fontSize);
			label.setFontColor(font.fontStyle);
			label.setEllipsize(TextUtils.TruncateAt.END);
		} else if (viewName.equalsIgnoreCase("MobSearchBar")){
			MobSearchBar search= (MobSearchBar) view;
			search.setFontSize(font.fontSize);
			search.setFontColor(font.fontStyle);
		} else if (viewName.equalsIgnoreCase("MobButton")){
			MobButton button=(MobButton) view;
			button.setFontSize(font.fontSize);
			button.setFontColor(font.fontStyle);
			button.setEllipsizeBtn(TextUtils.TruncateAt.END);
		} else if (viewName.equalsIgnoreCase("MobRadioButton")){
			MobRadioButton radioButton=(MobRadioButton) view;
			radioButton.setFontSize(font.fontSize);
			radioButton.setFontColor(font.fontStyle);
		} else if (viewName.equalsIgnoreCase("MobCalendarPicker")){
			MobCalendarPicker calendarPick=(MobCalendarPicker) view;
			calendarPick.setFontSize(font.fontSize);
			calendarPick.setFontColor(font.fontStyle);
		} else if (viewName.equalsIgnoreCase("MobComboBox")) {
			MobComboBox mobComboBox = (MobComboBox) view;
			mobComboBox.setFontSize(font.fontSize);
		} else if (viewName.equalsIgnoreCase("MobEditableComboBox")) {
			MobEditableComboBox mobEditableComboBox = (MobEditableComboBox) view;
			mobEditableComboBox.setFontSize(font.fontSize);
		} else if (viewName.equalsIgnoreCase("MobCheckboxButton")) {
			MobCheckboxButton mobButtonCheck = (MobCheckboxButton) view;
			mobButtonCheck.setFontSize(font.fontSize);
			mobButtonCheck.setFontColor(font.fontStyle);
		}
		else {
			TextView text = (TextView) view;
			text.setTextSize(font.fontSize);
			text.setTextColor(font.fontStyle);
			text.setEllipsize(TextUtils.TruncateAt.END);
		}


	}

	/**
	 * Copies a content URI into filesDir/<filename>/<display name>, or into filesDir/<display
	 * name> when filename is "", and returns the path. The display name is cut to its last path
	 * element, and an existing file of that name is overwritten. A missing display name becomes a
	 * file called "null". Copy errors are logged and the path is still returned.
	 */
	private static String copyUriToFilesDir(Context context,Uri uri, String filename){
		File outputDir = null;
		File outputFile=null;
		Cursor returnCursor =
	            MAMContentResolverManagement.query(context.getContentResolver(), uri, new String[] {
	                                    OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null, null);
	    /*
	     * Get the column indexes of the data in the Cursor,
	     * move to the first row in the Cursor and get the data.
	     */
	    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
	    int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
	    returnCursor.moveToFirst();
	    String name = (returnCursor.getString(nameIndex));
	    if (name != null) {
	    	name = new File(name).getName();
	    }
	    String size = (Long.toString(returnCursor.getLong(sizeIndex)));
	    if(!filename.equals("")){
	    	outputDir = new File(context.getFilesDir()+"/"+filename);
	    	if(!outputDir.exists()){
	    		outputDir.mkdir();
	    	}
	    	outputFile= new File(context.getFilesDir()+"/"+filename+"/" + name);

	    }
	    else{
	    	outputFile= new File(context.getFilesDir()+"/" + name);

	    }

	    InputStream input = null;
	    try {
			input = MAMContentResolverManagement.openInputStream(context.getContentResolver(), uri);

			FileOutputStream output = new FileOutputStream(outputFile);
	    	byte[] buffer = new byte[1024];
	    	int read;
	    	while ((read = input.read(buffer)) != -1) {
			  output.write(buffer, 0, read);
			}
	    	input.close();
	    	output.close();
		} catch (Exception e) {
			LogUtil.debug("Exception", e.getMessage());
		}

	    return outputFile.getPath();
	}
	
	/**
	 * 
	 * @param formData
	 * @param fieldID
	 * @param fieldType
	 * @return Value of field matching type, returns empty string when field is not found
	 */
	public static String getFieldValueByType(JsonObject formData, String fieldID, String fieldType){
		//Variable declarations
		String result;

		result = null;
		
		// Every type reads the same text through getFormValue; only BOOLEAN normalises, turning
		// "true" or "1" in any case into "true" and every other value into "false". A BOOLEAN
		// field that getFormValue cannot read as text throws on that comparison.
		if (formData.containsKey(fieldID)) {
			if (fieldType.equalsIgnoreCase("TEXT")) {
				result = PageUtils.getFormValue(formData,fieldID);
			} else if (fieldType.equalsIgnoreCase("DATE")) {
				result = PageUtils.getFormValue(formData,fieldID);
			} else if (fieldType.equalsIgnoreCase("INTEGER")){
				result = PageUtils.getFormValue(formData,fieldID);
			} else if (fieldType.equalsIgnoreCase("REAL")){
				result = PageUtils.getFormValue(formData,fieldID);
			} else if (fieldType.equalsIgnoreCase("BOOLEAN")){
				result = PageUtils.getFormValue(formData,fieldID);
				
				if (!result.equalsIgnoreCase("true") && !result.equalsIgnoreCase("1")) {
					result = "false";
				} else {
					result = "true";
				}
			} else {
				result = PageUtils.getFormValue(formData,fieldID);
			}
		}
		
		if ( result == null )
			result = "";
		return result;
	}

	/**
	 * Parses v as a decimal int, then as a hex int, then as a float, and formats the first that
	 * works. "ff" reads as 255, "10" stays decimal 10, and "1e3" is valid hex, so it gives 483,
	 * not 1000. A float with "%d" throws IllegalFormatConversionException, which is not caught.
	 * String.format uses the default locale for separators. Empty or unparsable input gives null.
	 */
	public static String formatNumber(String v, String format) {
        if (v.length() > 0)
        	try {
				int value = Integer.parseInt(v);
				return String.format(format, value);
        	}catch (NumberFormatException e){
        		try {
					int value = Integer.parseInt(v,16);
					return String.format(format, value);
        		}catch (NumberFormatException x) {
					try {
						float value = Float.parseFloat(v);
						return String.format(format, value);
					} catch (NumberFormatException ne) {

					}
				}
        	}
        return null;
    }

	/**
	 * Takes the width, height and left and top margins straight from the frame, so a frame size of
	 * -1 or -2 acts as MATCH_PARENT or WRAP_CONTENT.
	 */
	public static RelativeLayout.LayoutParams createLayoutParams(UIAttributes.Frame frame) {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(frame.width, frame.height);
    	layoutParams.leftMargin = frame.posX;
    	layoutParams.topMargin = frame.posY;
    	return layoutParams;
	}
	/**
	 * Maps a gravity name, ignoring case. Unlike alignmentToGravity, "center" centres in both
	 * directions, "top" is accepted, and unknown names give LEFT instead of NO_GRAVITY. A null
	 * name throws.
	 */
	public static int parseGravity(String gravity){

		if(gravity.equalsIgnoreCase("left")){
			return Gravity.LEFT;
		}
		else if(gravity.equalsIgnoreCase("top")) {
			return Gravity.TOP;
		}
		else if(gravity.equalsIgnoreCase("center")) {
			return Gravity.CENTER;
		}
		else if(gravity.equalsIgnoreCase("right")) {
			return Gravity.RIGHT;
		}
		else if(gravity.equalsIgnoreCase("baseLine")) {
			return Gravity.BOTTOM;
		}
		else{
			return Gravity.LEFT;
		}

	}

	/**
	 * Splits csvRowData into fields named "<prefix>-0", "<prefix>-1" and so on, and stores them as
	 * one nested object under the prefix on the current page. Each value is also pushed into a
	 * MobEditText or MobLabelView found under the hashed field name. Placeholders are resolved
	 * first, quotes and backslashes are deleted, values are trimmed, and there is no quoting, so a
	 * comma always splits. Returns -1 when prefix or csv is missing, otherwise 1.
	 */
	public static int splitCsvIntoFields(JsonObject formData) {
		String prefix = PageUtils.getFormValue(formData,"prefix");
		String csv = PageUtils.getFormValue(formData,"csvRowData");
		if ( prefix == null )
			return -1;
		if ( csv == null )
			return -1;
		if ( containsDatePlaceholder(csv)) {
			PageContext thisPage = getCurrentPage();
			if(thisPage!=null){
				csv = resolveValue(thisPage.getPageData(), csv, null);
			}
		}

		LogUtil.trace("devlog", "splitCSV csvRowData " + csv + "prefix " + prefix);
		if ( csv == null )
			return -1;
		// Without commas, every character becomes its own field
		if(!csv.contains(",")){
			// "abc" becomes "a,b,c", so a single value "42" yields p-0="4" and p-1="2".
			StringBuilder sb = new StringBuilder();
			for (char ch: csv.toCharArray()) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(ch);
			}
			csv = sb.toString();
		}

		if(csv.contains("\"")){
			csv=csv.replace("\"","");
		}
		if(csv.contains("\\")){
			csv=csv.replace("\\","");
		}

		LogUtil.trace("devlog", "splitCSV after replace csvRowData " + csv + "prefix " + prefix);

		// String.split drops trailing empty fields: "a,,b," gives "a", "" and "b".
		List<String> fields = new ArrayList<>(Arrays.asList(csv.split(",")));
		int i = 0;
		JsonObject pData = new JsonObject();

		for ( String s : fields) {
			String fname = s;
			if (fname != null) fname = fname.trim();
			pData.put(prefix + "-" + i, new StringValue(fname));
			// A missing view, or one of another class, is skipped without notice, since the
			// exception is caught; the data is stored even when no control shows it.
			try {
				int id = getViewId(prefix + "-" + i);

				View obj = getCurrentPage().findViewById(id);
				BaseProperties props;
				if ( obj.getClass().equals(MobEditText.class) ){
					props = ((MobEditText)obj).getBaseProperties();
					props.resolveValue(getCurrentPage(), fname);
				} else if ( obj.getClass().equals(MobLabelView.class) ){
					props = ((MobLabelView)obj).getBaseProperties();
					props.resolveValue(getCurrentPage(), fname);
				}
			} catch (Exception e) {

			}
			i++;
		}
		// The nested object replaces any earlier value under the prefix, so fields from a longer
		// earlier split are gone.
		getCurrentPage().putPageData(prefix, pData);
		LogUtil.verbose("devlog","split csv : "+getCurrentPage().getPageData().toString());

		return 1;
	}

	// Hashes a key into a view id
	public static int getViewId(String uniqueKey) {
		// Computes a polynomial hash with base 127 modulo 16908799, so ids fall in 0..16908798 and
		// different keys can collide; "ab" gives 97*127+98 = 12417. The largest intermediate
		// value, 16908798*127 + 65535 = 2,147,482,881, still fits in an int. A null key gives 0,
		// the same as an empty key.
		int i, sum = 0;
		if(uniqueKey != null){
			for (i = 0; i < uniqueKey.length(); i++)
				sum = (sum * 127 + uniqueKey.charAt(i)) % 16908799;
		}
		return sum;
	}

	/**
	 * Turns a tree URI into the document URI of its root folder, then resolves that through
	 * getPathFromUri like any other document.
	 */
	private static String resolveTreeUriPath(Context context, Uri uri) {
		// Get the directory URI from the tree URI
		Uri docUri = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));

		// Convert the document URI to a file path
		return getPathFromUri(context, docUri);
	}

    /**
     * Extracts a date or time component from a date expression.
     *
     * @param dataText expression holding the date in parentheses
     * @return the requested component, or null if it cannot be found
     */
    public static String parseDateFormat(String dataText) {

        String monthText = null;
        String hourText = null;
        if (dataText.contains("(") && dataText.contains(")")) {
            new StringTokenizer(dataText, "(");

            // StringTokenizer treats each character of its delimiter string as a delimiter, so
            // this splits on both the backslash and '('. The loop keeps the last piece, the text
            // after the final '('.
            StringTokenizer tokenTest = new StringTokenizer(dataText, "\\(");
            String datetime = "";
            while (tokenTest.hasMoreElements()) {
                datetime = tokenTest.nextToken();
            }
            // The argument is then cut at the first ')' and stripped of quotes. An argument shaped
            // 'Y-M-D h:m' splits on '-' into year, month and "D h:m"; that third part splits on
            // the space into day and time, and the time splits on ':' into hour and minute. '-' is
            // used whenever present, otherwise '/'.
            tokenTest = new StringTokenizer(datetime, "\\)");
            datetime = tokenTest.nextToken();
            datetime = datetime.replaceAll("'", "");
            String datetimeArr[] = null;
            String dateSepratorSingle = "/";
            String dateSeprator = "-";
            if (datetime.contains(dateSeprator) || datetime.contains(dateSepratorSingle)) {
                try {
                    if (datetime.contains(dateSeprator))
                        datetimeArr = datetime.split(dateSeprator);
                    else
                        datetimeArr = datetime.split(dateSepratorSingle);
                } catch (Exception e) {
                    datetimeArr = null;
                }

            }
            String arrTimeByAp[] = null;
            if (datetime.contains(" ")) {
                try {
                    arrTimeByAp = datetimeArr[2].split(" ");
                } catch (Exception e) {
                    arrTimeByAp = null;
                }
            }

            String arrTime[] = null;
            if (datetime.contains(":")) {
                try {
                    arrTime = arrTimeByAp[1].split(":");
                } catch (Exception e) {
                    // When no date part with a space exists, the whole text is split on ':'
                    // instead, so a bare "hh:mm" still yields hour and minute.
                    arrTime = datetime.split(":");
                }
            }

            try {
                // The component is chosen from the function name in the whole expression, tested
                // in the order YEAR, MONTH, DAY, HOUR, MINUTE, SECOND, each in all upper or all
                // lower case only.
                if (dataText.contains("YEAR") || dataText.contains("year")) {
                    return datetimeArr[0];
                } else if (dataText.contains("MONTH") || dataText.contains("month")) {
                    monthText = datetimeArr[1];
                    try {
                        // Month names are used only when the third date field contains "string".
                        // They mix short and long forms, such as "jan", "march" and "sep"; numbers
                        // that match none stay as given.
                        if (datetimeArr[2].contains("string")) {
                            if (datetimeArr[1].equalsIgnoreCase("01") || datetimeArr[1].equalsIgnoreCase("1"))
                                monthText = "jan";

                            if (datetimeArr[1].equalsIgnoreCase("02") || datetimeArr[1].equalsIgnoreCase("2"))
                                monthText = "feb";

                            if (datetimeArr[1].equalsIgnoreCase("03") || datetimeArr[1].equalsIgnoreCase("3"))
                                monthText = "march";

                            if (datetimeArr[1].equalsIgnoreCase("04") || datetimeArr[1].equalsIgnoreCase("4"))
                                monthText = "april";

                            if (datetimeArr[1].equalsIgnoreCase("05") || datetimeArr[1].equalsIgnoreCase("5"))
                                monthText = "may";

                            if (datetimeArr[1].equalsIgnoreCase("06") || datetimeArr[1].equalsIgnoreCase("6"))
                                monthText = "june";

                            if (datetimeArr[1].equalsIgnoreCase("07") || datetimeArr[1].equalsIgnoreCase("7"))
                                monthText = "july";

                            if (datetimeArr[1].equalsIgnoreCase("08") || datetimeArr[1].equalsIgnoreCase("8"))
                                monthText = "august";

                            if (datetimeArr[1].equalsIgnoreCase("09") || datetimeArr[1].equalsIgnoreCase("9"))
                                monthText = "sep";

                            if (datetimeArr[1].equalsIgnoreCase("10"))
                                monthText = "oct";

                            if (datetimeArr[1].equalsIgnoreCase("11"))
                                monthText = "nov";

                            if (datetimeArr[1].equalsIgnoreCase("12"))
                                monthText = "dec";

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return monthText;

                } else if (dataText.contains("DAY") || dataText.contains("day")) {
                    try {

                        // The day is the text before the space when the value has a time,
                        // otherwise the whole third date field.
                        return arrTimeByAp[0];

                    } catch (Exception e) {
                        return datetimeArr[2];
                    }

                } else if (dataText.contains("HOUR") || dataText.contains("hour")) {
                    hourText = arrTime[0];
                    // AM, PM or a space anywhere in the expression cuts the hour at its first
                    // space.
                    if (dataText.contains("AM") || dataText.contains("PM") || dataText.contains(" ")) {

                        hourText = arrTime[0].split(" ")[0];
                    }

                    return hourText;
                } else if (dataText.contains("MINUTE") || dataText.contains("minute")) {
                    hourText = arrTime[1];
                    if (dataText.contains("AM") || dataText.contains("PM") || dataText.contains(" ")) {

                        hourText = arrTime[1].split(" ")[0];
                    }

                    return hourText;
                } else if (dataText.contains("SECOND") || dataText.contains("second")) {
                    // Seconds default to "00" when the time has no third field.
                    String secondText = "00";
                    try {

                        if (arrTime[2].length() > 0) {
                            hourText = arrTime[2];
                            if (dataText.contains("AM") || dataText.contains("PM") || dataText.contains(" ")) {

                                hourText = arrTime[2].split(" ")[0];
                            }

                            secondText = hourText;
                        }

                    } catch (Exception e) {
                        // no seconds part, keep the default
                    }
                    return secondText;

                }

            } catch (Exception e) {
                // malformed expression
            }
            // Null means that no component name matched or the lookup failed.
            return null;


        } else
            return null;
    }


    /**
     * Resets the dialog state of all combo boxes on the page.
     */
    public static void resetDialogCombos(final PageContext pageLayout) {
        try {
            if (pageLayout.getPageDialogCombo().size() > 0) {
                for (Map.Entry<String, MobComboBox> entry : pageLayout.getPageDialogCombo().entrySet()) {
                    MobComboBox combo = entry.getValue();
                    // Only the settled flag is cleared; the combos stay registered in the page
                    // map.
                    combo.setDialogUiSettled(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Method to handle references. Marked for removal
     *
     * @param pageData
     * @param formula
     * @return
     */
    @Deprecated
    public static String resolveReference(final JsonObject pageData, final String formula) {
        // With the new-formula switch on, this delegates to replacePlaceholders, which in turn
        // delegates to resolveValue.
        if (AppSettings.isNewformula)
            return replacePlaceholders(pageData, formula);
        else if (formula != null && pageData != null) {

            // The old path treats the whole formula as one reference with every bracket removed,
            // so "[a][b]" looks up the key "ab". A found non-empty value wins; a hyphenated key
            // then tries the nested object under its prefix; anything else gives null. A formula
            // without brackets or date names comes back unchanged.
            if (containsDatePlaceholder(formula)) {
                String cleanRef = formula.replace("[", "").replace("]", "");
                String value = getFormValue(pageData, cleanRef);

                if (value != null && value.length() > 0)
                    return value;

                if (cleanRef.contains("-")) {
                    final StringBuilder builder = new StringBuilder(cleanRef);
                    builder.delete(cleanRef.indexOf("-"), cleanRef.length());
                    if (pageData.containsKey(builder.toString())) {
                        JsonObject formData = (JsonObject) pageData.get(builder.toString());

                        if (pageData.size() > 0) {
                            value = getFormValue(formData, cleanRef);

                            if (value != null && value.length() > 0)
                                return value;
                        }
                    } else
                        return null;
                }
                return null;
            } else
                return formula;

        } else
            return null;
    }

    /**
     * Parse the format expression and resolve the value. Marked for removal.
     *
     * @param pageData
     * @param formula
     * @return
     */
    @Deprecated
    public static String replacePlaceholders(final JsonObject pageData, final String formula) {
        if (AppSettings.isNewformula) {
            return resolveValue(pageData, formula, null);
        } else {
            // The old path replaces each [name] from left to right with getFormValue, then with
            // the nested prefix lookup, and leaves the bracketed text when neither finds anything.
            // For example, "[a] and [zz]" with a="1" and no zz gives "1 and [zz]".
            final StringBuilder builder = new StringBuilder(formula);
            String line = formula;
            int searchFrom = 0;

            /**
             * Continue while formula contained placeholder(s)
             */
            while (line.indexOf("[", searchFrom) >= 0) {
                int startIndex = line.indexOf("[", searchFrom);
                int endIndex = line.indexOf("]", startIndex) + 1;

                int count = endIndex - startIndex;
                char[] reference = new char[count];

                line.getChars(startIndex, endIndex, reference, 0);
                builder.delete(startIndex, endIndex);

                String cleanRef = new String(reference);
                cleanRef = cleanRef.replace("[", "").replace("]", "");

                String value = getFormValue(pageData, cleanRef);

                if (value == null)
                    value = resolveSuffixed(pageData, cleanRef);

                /**
                 * Neither lookup found a value, so keep the placeholder text
                 * as it is in the result
                 */
                if (value == null)
                    value = "[" + cleanRef + "]";

                builder.insert(startIndex, value);
                line = builder.toString();
                // Moving past the inserted value is what lets the loop end: an unresolved "[zz]"
                // would otherwise be found again forever, and a value containing '[' is not
                // expanded again.
                searchFrom = startIndex + value.length();
            }
            return line;
        }
    }


    /**
     * Posts the file at filePath as a multipart "file" part, with ak, os, version and isothers
     * fields, to versionJsonURL. On a response it fills the view named by formData's name on
     * targetPage with the first value of the first object in the JSON. It then runs successMap's
     * actions.success when ret is "ACK", otherwise actions.error. Parse failures and network
     * errors also run actions.error. Volley delivers these callbacks on the main thread by
     * default.
     */
    public static void uploadImage(String filePath, String versionJsonURL, JsonObject successMap, final String imageName,
                                   final JsonObject formData) {
        /***
         * Uploads the Image to server and perform action.
         */
        VolleyMultipartRequest multipartRequestImg = new VolleyMultipartRequest(Request.Method.POST, versionJsonURL, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                // new String(bytes) uses the platform default charset, which is UTF-8 on Android.
                String resultResponse = new String(response.data);

                boolean hasname;
                View mob_view = null;
                hasname = formData.containsKey("name");

                if (hasname) {
                    String name = getFormValue(formData, "name");

                    if (containsDatePlaceholder(name)) {
                        name = resolveValue(getCurrentPage().getPageData(), name, null);
                    }

                    String target_page_name = getFormValue(formData, "targetPage");
                    // findPageView returns null for an unknown or missing targetPage, and
                    // findViewOnPage then searches the current page instead.
                    PageContext target_page_Layout = findPageView(target_page_name);
                    mob_view = findViewOnPage(name, target_page_Layout);

                }

                try {
                    JSONObject jObject = new JSONObject(resultResponse);
                    JsonObject valueMap = CommMgrUtil.toValueMap(jObject);

                    if (valueMap != null) {
                        // Takes the first key of the top level and the first key inside that
                        // object, so the result depends on the order keys() returns.
                        JsonObject jsonObject = (JsonObject) valueMap.get(valueMap.keys()[0]);
                        String field_name = jsonObject.keys()[0];
                        String my_url = getFormValue(jsonObject, field_name);
                        if (mob_view != null) {

                            if (mob_view.getClass().equals(MobLabelView.class)) {
                                ((MobLabelView) mob_view).applyValue(my_url, getCurrentPage());
                            } else if (mob_view.getClass().equals(MobEditText.class)) {
                                ((MobEditText) mob_view).setTextFromData(my_url, getCurrentPage());
                            } else if (mob_view.getClass().equals(MobButton.class)) {
                                ((MobButton) mob_view).setFormattedText(my_url, getCurrentPage());
                            }
                        }

                    }

                    // contains("ret") tests the raw body text. A body that holds those letters
                    // without a ret key makes getString throw, which ends in the error actions.
                    if (resultResponse.contains("ret")) {
                        String statusVal = jObject.getString("ret");
                        ActionExecutor executor;
                        if (statusVal.equalsIgnoreCase("ACK")) {
                            ActionList actionList = (ActionList) ((JsonObject) successMap.get("actions")).get("success");
                            executor = new ActionExecutor(actionList);
                        } else {
                            ActionList actionList = (ActionList) ((JsonObject) successMap.get("actions")).get("error");
                            executor = new ActionExecutor(actionList);
                        }
                        executor.execute();

                        if (formData !=null){
                            String showProgress = getFormValue(formData,"showprogress");
                            // With showprogress "true", the progress control named by
                            // refProgressUI is set to "1". An exception here is caught below and
                            // also runs the error actions, after the success list has already run.
                            if (showProgress.equalsIgnoreCase("true")){

                                int id = getViewId(getFormValue(formData,"refProgressUI"));
                                MobProgressBar progressbar = (MobProgressBar) getCurrentPage().findViewById(id);
                                progressbar.setProgressValue("1",getCurrentPage());
                            }
                        }
                    } else {
                        ActionList actionList = (ActionList) ((JsonObject) successMap.get("actions")).get("error");
                        ActionExecutor executor = new ActionExecutor(actionList);
                        executor.execute();
                    }

                } catch (Exception e) {
                    ActionList actionList = (ActionList) ((JsonObject) successMap.get("actions")).get("error");
                    ActionExecutor executor = new ActionExecutor(actionList);
                    executor.execute();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Without a network response only a timeout and a failed connection get their own
                // message. With a response, the body must be JSON with status and message keys;
                // otherwise only "Unknown error" is logged. The message is only logged, and the
                // error actions run in every case.
                NetworkResponse networkResponse = error.networkResponse;
                String errorMessage = "Unknown error";
                if (networkResponse == null) {
                    if (error.getClass().equals(TimeoutError.class)) {
                        errorMessage = "Request timeout";
                    } else if (error.getClass().equals(NoConnectionError.class)) {
                        errorMessage = "Failed to connect server";
                    }
                } else {
                    String result = new String(networkResponse.data);
                    try {
                        JSONObject response = new JSONObject(result);
                        String status = response.getString("status");
                        String message = response.getString("message");

                        LogUtil.debug("Error Status", status);
                        LogUtil.debug("Error Message", message);

                        if (networkResponse.statusCode == 404) {
                            errorMessage = "Resource not found";
                        } else if (networkResponse.statusCode == 401) {
                            errorMessage = message + " Please login again";
                        } else if (networkResponse.statusCode == 400) {
                            errorMessage = message + " Check your inputs";
                        } else if (networkResponse.statusCode == 500) {
                            errorMessage = message + " Something is getting wrong";
                        }
                    } catch (JSONException e) {
                        LogUtil.logException(e);
                    }
                }
                LogUtil.info("Volley Error", errorMessage);
                error.printStackTrace();

                ActionList actionList = (ActionList) ((JsonObject) successMap.get("actions")).get("error");
                ActionExecutor executor = new ActionExecutor(actionList);
                executor.execute();
            }
        }) {

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                // The part's third argument is the bare extension from lastDotSuffix, such as
                // "jpg"; uploadVideo passes "video/<ext>" there instead.
                params.put("file", new DataPart(imageName, MobCamera2.readFileBytes(filePath), lastDotSuffix(imageName)));

                return params;
            }

            /**
             * Form fields sent with the upload.
             */
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                // The fields are read from CommSettings each time Volley asks for the parameters,
                // not when the request is built.
                params.put("ak", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", ""));
                params.put("os", "android");
                params.put("version", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("versionApp", ""));
                params.put("isothers", "1");

                return params;
            }
        };

        //adding the request to volley
        multipartRequestImg.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        MyApplication.getInstance().enqueueRequest(multipartRequestImg);
    }

    /**
     * Parse formula and resolve to UI data.
     *
     * @param pageData  current page data
     * @param formula   expression
     * @param formulaID
     * @return resolved value
     */
    public static String resolveValue(final JsonObject pageData, final String formula, final JsonObject formulaID) {
        // Always uses the default mode, firstTransferredDbData false, which tries the given data
        // before transferred database data.
        return resolveFormula(pageData, formula, formulaID, false);
    }


    /**
     * Uploads a video and runs the same success or error actions as uploadImage. The returned URL
     * is also stored in the current page's data under MobCamera.cameraName.
     */
    public static void uploadVideo(String filePath, String versionJsonURL, JsonObject successMap, final String imageName,
                                   final JsonObject formData) {

        /***
         * Uploads the video to server and perform action.
         */
        VolleyMultipartRequest multipartRequestVideo = new VolleyMultipartRequest(Request.Method.POST, versionJsonURL, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                String resultResponse = new String(response.data);
                boolean hasname;

                View mob_view = null;
                hasname = formData.containsKey("name");

                if (hasname) {
                    String name = getFormValue(formData, "name");

                    if (containsDatePlaceholder(name)) {
                        name = resolveValue(getCurrentPage().getPageData(), name, null);
                    }

                    String target_page_name = getFormValue(formData, "targetPage");
                    PageContext target_page_Layout = findPageView(target_page_name);
                    // The lookup is only by hashed id in the target page's view, without the list
                    // and overlay search that findViewOnPage performs.
                    mob_view = target_page_Layout.getPageView().findViewById(getViewId(name));

                }


                try {
                    JSONObject jObject = new JSONObject(resultResponse);
                    JsonObject valueMap = CommMgrUtil.toValueMap(jObject);

                    if (valueMap != null) {
                        // Reads the second key at both levels (index 1), where uploadImage reads
                        // the first, so the response needs at least two entries at each level;
                        // otherwise the index error runs the error actions.
                        JsonObject jsonObject = (JsonObject) valueMap.get(valueMap.keys()[1]);
                        String field_name = jsonObject.keys()[1];
                        String my_url = getFormValue(jsonObject, field_name);

                        // The URL is stored on the current page under MobCamera.cameraName before
                        // any view is updated.
                        setPageValue(getCurrentPage(), MobCamera.cameraName, new
                                StringValue(my_url));

                        // With no named view, the URL goes into MobCamera.imageDict under
                        // "imageid". Every page entry whose value contains imageKey then has its
                        // image set through ViewAction.
                        if (mob_view == null) {
                            MobCamera.imageDict.put("imageid", new StringValue(my_url));
                            for (String key : getCurrentPage().getPageData().keys()
                                    ) {
                                // Keys beginning with "__", such as "__System__Database__", are
                                // skipped; the others are scanned by their text value.
                                if (!key.startsWith("__")) {

                                    String objVal = getFormValue(getCurrentPage().getPageData(), key);
                                    // A value that getFormValue cannot read as text is null here
                                    // and throws, which lands in the error actions.
                                    if (objVal.contains(MobCamera.cameraName)) {
                                        JsonObject jAction = new JsonObject();
                                        jAction.put("image", MobCamera.imageDict);
                                        ViewAction action = new ViewAction(getCurrentPage(), jAction, key);
                                        action.setImage();
                                    }
                                }

                            }
                        } else if (mob_view.getClass().equals(MobLabelView.class)) {
                            ((MobLabelView) mob_view).applyValue(my_url, getCurrentPage());
                        } else if (mob_view.getClass().equals(MobEditText.class)) {
                            ((MobEditText) mob_view).setTextFromData(my_url, getCurrentPage());
                        } else if (mob_view.getClass().equals(MobButton.class)) {
                            ((MobButton) mob_view).setFormattedText(my_url, getCurrentPage());
                        }
                    }

                    if (resultResponse.contains("ret")) {
                        String statusVal = jObject.getString("ret");
                        ActionExecutor executor;
                        if (statusVal.equalsIgnoreCase("ACK")) {
                            ActionList actionList = (ActionList) ((JsonObject) successMap.get("actions")).get("success");
                            executor = new ActionExecutor(actionList);
                        } else {
                            ActionList actionList = (ActionList) ((JsonObject) successMap.get("actions")).get("error");
                            executor = new ActionExecutor(actionList);
                        }
                        executor.execute();

                        if (formData !=null){
                            String showProgress = getFormValue(formData,"showprogress");
                            if (showProgress.equalsIgnoreCase("true")){

                                int id = getViewId(getFormValue(formData,"refProgressUI"));
                                MobProgressBar progressbar = (MobProgressBar) getCurrentPage().findViewById(id);
                                progressbar.setProgressValue("1",getCurrentPage());
                            }
                        }
                    } else {
                        ActionList actionList = (ActionList) ((JsonObject) successMap.get("actions")).get("error");
                        ActionExecutor executor = new ActionExecutor(actionList);
                        executor.execute();
                    }

                } catch (Exception e) {

                    ActionList actionList = (ActionList) ((JsonObject) successMap.get("actions")).get("error");
                    ActionExecutor executor = new ActionExecutor(actionList);
                    executor.execute();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;
                String errorMessage = "Unknown error";
                if (networkResponse == null) {
                    if (error.getClass().equals(TimeoutError.class)) {
                        errorMessage = "Request timeout";
                    } else if (error.getClass().equals(NoConnectionError.class)) {
                        errorMessage = "Failed to connect server";
                    }
                } else {
                    String result = new String(networkResponse.data);
                    try {
                        JSONObject response = new JSONObject(result);
                        String status = response.getString("status");
                        String message = response.getString("message");

                        LogUtil.debug("Error Status", status);
                        LogUtil.debug("Error Message", message);

                        if (networkResponse.statusCode == 404) {
                            errorMessage = "Resource not found";
                        } else if (networkResponse.statusCode == 401) {
                            errorMessage = message + " Please login again";
                        } else if (networkResponse.statusCode == 400) {
                            errorMessage = message + " Check your inputs";
                        } else if (networkResponse.statusCode == 500) {
                            errorMessage = message + " Something is getting wrong";
                        }
                    } catch (JSONException e) {
                        LogUtil.logException(e);
                    }
                }
                LogUtil.info("Volley Error", errorMessage);
                error.printStackTrace();

                ActionList actionList = (ActionList) ((JsonObject) successMap.get("actions")).get("error");
                ActionExecutor executor = new ActionExecutor(actionList);
                executor.execute();
            }
        }) {

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();

                // The type is "video/" plus the text after the last dot, so "clip.mp4" gives
                // "video/mp4"; a name without a dot gives "video/" plus the whole name.
                String[] fileExt = imageName.split("\\.");

                String ext = fileExt[(fileExt.length) - 1];


                params.put("file", new DataPart(imageName, MobCamera2.readFileBytes(filePath), "video/" + ext));

                return params;
            }

            /**
             * Form fields sent with the upload.
             */
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                // Sends ak, projectid, the projectuserid setting as userid, and isvideo=1. There
                // is no os or version field, unlike the image upload.
                params.put("ak", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", ""));
                params.put("projectid", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectid", ""));
                params.put("userid", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectuserid", ""));
                params.put("isvideo", "1");

                return params;
            }

        };

        //adding the request to volley
        multipartRequestVideo.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        MyApplication.getInstance().enqueueRequest(multipartRequestVideo);
    }

    /**
     * Evaluates a formula in two stages. First each [name] is replaced by a value from a chain of
     * lookups, whose order depends on firstTransferredDbData and on whether the page data changed:
     * the given data, its "__System__Database__" and "__Transferred__DBData__" objects, the page's
     * DB data, hyphenated nested keys and PlaceholderResolver. Unresolved names become "". Then @@
     * functions are evaluated, per part when " and " or "=" splits the formula. With
     * useBracketResolution set, resolveBracketValues runs instead.
     */
    public static String resolveFormula(JsonObject jsonObject, String formula, JsonObject metadata, boolean firstTransferredDbData) {
        if (AppSettings.useBracketResolution) {
            return resolveBracketValues(jsonObject, formula, metadata);
        }
        if (formula == null)
            return null;
        // wrapNowToken runs first, so a bare __NOW__ becomes a [__NOW__] reference that goes
        // through the lookup chain below.
        formula = wrapNowToken(formula);
        try {
            // For two specific pages of apps whose name contains a given text, the exact formula
            // "[setamount]+1" is reduced to "[setamount]". Any failure in this check, such as
            // having no current page, is ignored.
            if ((AppMgr.getInstance().getAppName().contains("asdo")
                    || AppMgr.getInstance().getAppName().contains("ASDO"))
                    && (PageUtils.getCurrentPage().getPageID().equalsIgnoreCase("page_28521") || PageUtils
                    .getCurrentPage().getPageID().equalsIgnoreCase("page_29243"))
                    && formula.equalsIgnoreCase("[setamount]+1")) {
                formula = "[setamount]";
            }
        } catch (Exception e) {

        }
        // The function evaluators are instance methods, so one throwaway instance serves them all;
        // they share only the static buffer.
        PageUtils pageUtils = new PageUtils();
        StringBuffer calculatedValue = new StringBuffer();
        String[] field;
        String returnValue = "";
        StringBuilder formulaBuilder = new StringBuilder(formula);
        String dummyFormula = new String(formula);

        // Substitute each [variable] in the formula with its resolved value
        while (formula.contains("[") && formula.contains("]")) {
            // A quoted reference ("[\"") or a REGEXP_LIKE call returns the formula as it stands,
            // even if earlier references were already replaced.
            if (formula.contains("[\"")) {
                return formula;
            } else if (formula.contains("@@REGEXP_LIKE")) {
                return formula;
            }
            // Each pass takes the first '[' and the first ']'; a stray ']' before the '[' makes
            // the span negative and throws.
            int startIndexVar = formula.indexOf("[");
            int endIndexVar = formula.indexOf("]") + 1;
            char[] destination1 = new char[endIndexVar - startIndexVar];
            formula.getChars(startIndexVar, endIndexVar, destination1, 0);
            formulaBuilder.delete(startIndexVar, endIndexVar);
            String valueTofill = new String(destination1);
            String returnedVariable = new String(destination1).replace("[", "").replace("]", "");
            String value1;
            value1 = getFormValue(jsonObject, returnedVariable);
            if (value1 == null) {
                if (value1 == null && firstTransferredDbData != true) {
                    value1 = getFormValue(jsonObject, returnedVariable);
                    if (value1 != null) {
                        PageContext pageLayout = getCurrentPage();
                        if (pageLayout != null) {
                            try {
                                View vv = pageLayout.getPageView().findViewById(getViewId(returnedVariable));
                                if (vv == null) {
                                    value1 = null;
                                }
                            } catch (Exception ex) {
                                value1 = null;
                            }
                        }
                    }
                }
                // An empty value counts as missing here. In the default mode, when the current
                // page's data has changed, only the page's "__System__Database__" object is
                // consulted. Otherwise the given data, its transferred DB data, its system
                // database and the page's DB data are tried in that order.
                if (value1 == null || value1.equalsIgnoreCase("")) {
                    if (firstTransferredDbData != true) {
                        if (PageUtils.getCurrentPage() != null && PageUtils.getCurrentPage().getDataChanged()) {
                            value1 = getFormValue((JsonObject) PageUtils.getCurrentPage().getPageData().get("__System__Database__"), returnedVariable);
                        } else {
                            value1 = getFormValue(jsonObject, returnedVariable);
                            if (value1 == null) {
                                value1 = getFormValue((JsonObject) jsonObject.get("__Transferred__DBData__"), returnedVariable);
                            }
                            if (value1 == null) {
                                value1 = getFormValue((JsonObject) jsonObject.get("__System__Database__"), returnedVariable);
                            }
                            if (PageUtils.getCurrentPage() != null && value1 == null) {
                                value1 = getFormValue(PageUtils.getCurrentPage().getDBPageData(), returnedVariable);
                            }
                        }
                    } else {
                        // In transfer mode, an app whose name contains a given text reads "ename"
                        // in place of "name", and the transferred DB data is tried before the data
                        // itself.
                        if (returnedVariable.equalsIgnoreCase("name") && AppMgr.getInstance().getAppName().contains("IDC")) {
                            returnedVariable = "ename";
                        }
                        if (value1 == null) {
                            value1 = getFormValue((JsonObject) jsonObject.get("__Transferred__DBData__"), returnedVariable);
                        }
                        if (value1 == null) {
                            value1 = getFormValue(jsonObject, returnedVariable);
                        }

                        if (value1 == null) {
                            value1 = getFormValue((JsonObject) jsonObject.get("__System__Database__"), returnedVariable);
                        }
                    }
                }

                if (value1 != null && valueTofill.equals(value1)) {
                    value1 = getFormValue(jsonObject, returnedVariable);
                }
                if (value1 == null) {
                    value1 = getFormValue(jsonObject, returnedVariable);
                }
                // A hyphenated name whose prefix object is missing returns the name itself, so
                // "[x-1]" with no "x" resolves to "x-1".
                if (value1 == null) {
                    value1 = resolveSuffixed(jsonObject, returnedVariable);
                }
                if (value1 == null) {
                    value1 = resolveSuffixed(
                        (JsonObject) jsonObject.get("__System__Database__"),
                        returnedVariable);
                }
                if (value1 == null && PlaceholderResolver.isSubstitutable(returnedVariable)) {
                    value1 = PlaceholderResolver.resolve(returnedVariable, metadata);
                }
                if (value1 == null) {
                    value1 = getFormValue((JsonObject) jsonObject.get("__Transferred__DBData__"), returnedVariable);
                }
                // Anything still unresolved becomes empty, so "[missing] kg" yields " kg".
                if (value1 == null)
                    value1 = "";
                if (valueTofill.equals(value1))
                    value1 = "value for " + returnedVariable + " not found";
            }
            formulaBuilder.insert(startIndexVar,
                    value1);
            formula = formulaBuilder.toString();
            // If a substitution leaves the formula identical to the original, because a value
            // equals its own reference, the formula is blanked so the loop does not repeat
            // forever.
            if (dummyFormula.contentEquals(formula)) {
                formula = "";
            }
        }
        // After substitution, a formula with " and " and an @@ function, but no @@LEFT, is split
        // on " and ". Each part is resolved again against the current page, and the parts are
        // rejoined with " and ". Apps whose name contains a certain text skip this.
        if (formula.contains(" and ") && formula.contains("@@") && !formula.contains("@@LEFT")
                && !AppMgr.getInstance().getAppName().toLowerCase()
                .contains("nabard")) {
            field = formula.split(" and ");
            for (int i = 0; i < field.length; i++)
                calculatedValue.append(resolveValue(PageUtils.getCurrentPage()
                        .getPageData(), field[i], null) + " and ");
            return StringUtils.removeEnd(calculatedValue.toString(), " and ");
        } else {
            // Otherwise "=" splits the formula into operands when @@ functions are present, except
            // when STRINGLENGTH or LEFT appears.
            if (formula.contains("=") && formula.contains("@@")
                    && !formula.contains("@@STRINGLENGTH")
                    && !formula.contains("@@LEFT"))
                field = formula.split("\\=");
            else
                field = null;

            if (field == null)
                field = new String[]{formula};

            boolean parseWithDateFormat = false;
            // Evaluate the @@ functions in each operand
            for (int i = 0; i < field.length; i++) {
                // Each evaluator replaces the whole operand with its result, so when one operand
                // holds several functions, the one earliest in this list decides the outcome;
                // calls are not evaluated inside out.
                if (field[i].contains("@@REPLACE")) {
                    field[i] = pageUtils.evalReplace(field[i]);
                }
                if (field[i].contains("@@YEAR") || field[i].contains("@@year")
                        || field[i].contains("@@MONTH") || field[i].contains("@@month")
                        || field[i].contains("@@DAY") || field[i].contains("@@day")
                        || field[i].contains("@@HOUR") || field[i].contains("@@hour")
                        || field[i].contains("@@MINUTE") || field[i].contains("@@minute")
                        || field[i].contains("@@SECOND") || field[i].contains("@@second")) {
                    parseWithDateFormat = true;
                    field[i] = pageUtils.formatTemplate(field[i]).toString();
                }
                if (field[i].contains("@@LOWER")) {
                    field[i] = pageUtils.lowerCase(field[i]);
                }
                if (field[i].contains("@@UPPER")) {
                    // @@UPPER is handled by getParamValue, which uppercases its argument.
                    field[i] = pageUtils.getParamValue(field[i]);
                }
                if (field[i].contains("@@CHR")) {
                    field[i] = pageUtils.chr(field[i]);
                }
                if (field[i].contains("@@ASCII")) {
                    field[i] = pageUtils.charCode(field[i]);
                }
                if (field[i].contains("@@CONCAT")) {
                    field[i] = pageUtils.unwrapConcat(field[i]);
                }
                if (field[i].contains("@@RTRIM")) {
                    field[i] = evalTrimFunction(field[i], "@@RTRIM");
                }
                if (field[i].contains("@@LTRIM")) {
                    field[i] = evalTrimFunction(field[i], "@@LTRIM");
                }
                if (field[i].contains("@@TRIM")) {
                    field[i] = evalTrimFunction(field[i], "@@TRIM");
                }
                if (field[i].contains("@@LEFT")) {
                    field[i] = evalTrimFunction(field[i], "@@LEFT");
                }
                if (field[i].contains("@@RIGHT")) {
                    field[i] = evalTrimFunction(field[i], "@@RIGHT");
                }
                if (field[i].contains("@@SUBSTR")) {
                    field[i] = pageUtils.evalSubstring(field[i]);
                }
                // The evaluators from here on swallow their exceptions and leave the operand as it
                // was.
                try {
                    if (field[i].contains("@@CHARINDEX")) {
                        field[i] = pageUtils.charIndex(field[i]) + "";
                    }
                    if (field[i].contains("@@STRINGLENGTH")) {
                        field[i] = pageUtils.evalLength(field[i]);
                    }
                } catch (Exception ex) {
                }
                try {
                    if (field[i].contains("@@WEEK")) {
                        field[i] = pageUtils.weekOfDate(field[i]) + "";
                    }
                } catch (Exception ex) {
                }
                try {
                    if (field[i].contains("@@DOW")) {
                        field[i] = pageUtils.getDayOfWeekIndex(field[i]);
                    }
                } catch (Exception ex) {
                }
                try {
                    if (field[i].contains("@@WOM")) {
                        field[i] = pageUtils.getWeekOfYear(field[i]);
                    }
                } catch (Exception ex) {
                }
                try {
                    // @@DOM yields the weekday name in the default locale, while @@DOW above
                    // yields its index, 0 for Sunday to 6.
                    if (field[i].contains("@@DOM")) {
                        field[i] = pageUtils.getDayOfWeekName(field[i]);
                    }
                } catch (Exception ex) {
                }
                try {
                    if (field[i].contains("@@RANDOM")) {
                        field[i] = pageUtils.randomString(field[i]);
                    }
                } catch (Exception ex) {
                }
                try {
                    if (field[i].contains("@@HASH")) {
                        field[i] = pageUtils.computeHash(field[i]);
                    }
                } catch (Exception ex) {
                }
                try {
                    if (field[i].contains("@@ENDOFMONTH")) {
                        field[i] = pageUtils.endOfMonth(field[i]);
                    }
                } catch (Exception ex) {
                }
                try {
                    if (field[i].contains("@@DATEADD")) {
                        field[i] = pageUtils.dateAdd(field[i]);
                    }
                } catch (Exception ex) {
                }

                // Operands are joined again with '=', so ["a","b","c"] gives "a=b=c".
                if (field[i] != null) {
                    if (field.length == 1)
                        returnValue = field[i];
                    else {
                        if (i == 0) {
                            returnValue += field[i] + "=";
                        } else {
                            if (i == (field.length - 1)) {
                                returnValue += field[i];
                            } else {
                                returnValue += field[i] + "=";
                            }
                        }
                    }
                }
            }
            if (field.length == 2) {
                if (!parseWithDateFormat)
                    return field[0] + "='" + formula + "'";
                else return returnValue;
            } else
                return returnValue;
        }
    }

    /**
     * Runs the simpler substitution used when useBracketResolution is on. Each [name] is looked up
     * in "__Updated__Data__", the data itself, the system database (only after a page data
     * change), transferred page data, transferred DB data, nested prefix keys, then
     * PlaceholderResolver. Unresolved names become "0", not "", and no @@ functions are evaluated:
     * "[qty]*2" with qty missing gives "0*2".
     */
    public static String resolveBracketValues(JsonObject jsonObject, String formula, JsonObject metadata) {
        if (formula == null)
            return null;
        formula = wrapNowToken(formula);
        StringBuilder formulaBuilder = new StringBuilder(formula);
        while (formula.contains("[")) {
            int startIndexVar = formula.indexOf("[");
            int endIndexVar = formula.indexOf("]") + 1;
            char[] destination1 = new char[endIndexVar - startIndexVar];
            formula.getChars(startIndexVar, endIndexVar, destination1, 0);
            formulaBuilder.delete(startIndexVar, endIndexVar);
            String valueTofill = new String(destination1);
            String returnedVariable = new String(destination1).replace("[", "").replace("]", "");
            LogUtil.verbose("issues", "returned variable : " + returnedVariable);
            String value1 = getFormValue((JsonObject) jsonObject.get("__Updated__Data__"), returnedVariable);
            if (value1 == null) {
                value1 = getFormValue(jsonObject, returnedVariable);
            }
            if (value1 == null && PageUtils.getCurrentPage() != null && PageUtils.getCurrentPage().getDataChanged()) {
                value1 = getFormValue((JsonObject) jsonObject.get("__System__Database__"), returnedVariable);
            }
            // A value equal to its own "[name]" text counts as missing, and the next source is
            // tried.
            if (value1 == null || value1.equalsIgnoreCase(valueTofill)) {
                value1 = getFormValue((JsonObject) jsonObject.get("__Transferred__PageData__"), returnedVariable);
            }
            if (value1 == null || value1.equalsIgnoreCase(valueTofill)) {
                value1 = getFormValue((JsonObject) jsonObject.get("__Transferred__DBData__"), returnedVariable);
            }
            if (value1 == null) {
                value1 = resolveSuffixed(jsonObject, returnedVariable);
            }
            if (value1 == null) {
                value1 = resolveSuffixed(
                    (JsonObject) jsonObject.get("__System__Database__"),
                    returnedVariable);
            }
            if (value1 == null && PlaceholderResolver.isSubstitutable(returnedVariable)) {
                value1 = PlaceholderResolver.resolve(returnedVariable, metadata);
            }
            if (value1 == null)
                value1 = "0";
            if (valueTofill.equals(value1))
                value1 = "value for " + returnedVariable + " not found";
            LogUtil.verbose("issues", "result value : " + value1);
            formulaBuilder.insert(startIndexVar,
                    value1);
            formula = formulaBuilder.toString();
        }
        LogUtil.verbose("issues", "returned variable : " + formula);
        return formula;
    }

    /**
     * Maps a vertical gravity name, ignoring case. "middle", "center" and unknown names all give
     * CENTER. "left" and "right" are accepted too and give horizontal gravities.
     */
    public static int parseVerticalGravity(String grav) {
        if (grav.equalsIgnoreCase("left"))
            return android.view.Gravity.LEFT;
        else if (grav.equalsIgnoreCase("right"))
            return android.view.Gravity.RIGHT;
        else if (grav.equalsIgnoreCase("top"))
            return android.view.Gravity.TOP;
        else if (grav.equalsIgnoreCase("middle"))
            return android.view.Gravity.CENTER;
        else if (grav.equalsIgnoreCase("center"))
            return android.view.Gravity.CENTER;
        else if (grav.equalsIgnoreCase("bottom"))
            return android.view.Gravity.BOTTOM;
        else
            return android.view.Gravity.CENTER;
    }

    /**
     * Builds "k1 = v1 AND k2 = v2" from an object. When the object has a single entry, that entry
     * must itself be an object, and it supplies the conditions. String values are double-quoted
     * with inner quotes doubled, so a"b becomes "a""b", and numbers appear as their text. Keys are
     * inserted as written, in keys() order. An empty object gives null.
     */
    public static String buildWhereClause(JsonObject data) {
        String whereClause = null;
        JsonObject whereJsonObject;
        if (data.size() == 1) {
            String[] arrayKey = data.keys();
            JsonObject tempJson = (JsonObject) data.get(arrayKey[0]);
            whereJsonObject = new JsonObject(tempJson);
        } else {
            whereJsonObject = new JsonObject(data);
        }
        if (whereJsonObject.size() > 0) {
            StringBuilder expWhereClause = new StringBuilder();
            String[] expWhereClauseKey = whereJsonObject.keys();
            for (String whereKey : expWhereClauseKey) {
                expWhereClause.append(whereKey + " = ");
                expWhereClause.append(whereJsonObject.get(whereKey)
                        .getClass().equals(StringValue.class) ? "\"" + whereJsonObject.get(whereKey).toString().replace("\"", "\"\"") + "\" AND " : whereJsonObject.get(whereKey).toString() + " AND ");
            }
            String jsonStr = expWhereClause.toString();
            // Drops the final " AND ", which is five characters.
            whereClause = jsonStr.substring(0, jsonStr.length() - 5);
        }
        return whereClause;
    }

    /**
     * ORs the vertical and horizontal results, so "top" and "right" give TOP|RIGHT.
     */
    public static int parseGravityFlags(String vertical, String horizontal) {
        return parseVerticalGravity(vertical) | parseGravity(horizontal);
    }

    /**
     * Starts a system download of the URL into the public Downloads folder under a timestamped
     * .jpg name. It stores v and that name in the instance fields and registers valueReceiver for
     * download-complete broadcasts, which later shows the name in v. It always returns 1.
     */
    public int downloadImage(String url, View v) {
        LogUtil.debug("URL", url);
        targetView = v;
        File xfileimg = new File(
                Environment.getExternalStorageDirectory() + "");
        if (!xfileimg.exists()) {
            xfileimg.mkdirs();
        }

        fieldValue = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
        DownloadManager downloadManager = (DownloadManager) AppExeMain.getInstance().getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);

        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false).setMimeType("image/jpg");
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fieldValue);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setTitle(fieldValue);

        MAMDownloadManagement.enqueue(downloadManager, request);
        AppExeMain.getInstance().registerReceiver(valueReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        AppExeMain.getInstance().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        return 1;
    }

    /**
     * Takes the text after the last '(' up to ')', strips quotes and parses it as "yyyy-MM-dd", or
     * as "yyyy-MM-dd HH:mm" when the whole formula has a '-', a space and a ':'. It returns
     * DateHelper's week number as text. A parse failure returns "0".
     */
    public String weekOfDate(String formula) {

        StringTokenizer stringTokenizer = new StringTokenizer(formula, "\\(");
        String textStr = null;
        while (stringTokenizer.hasMoreElements()) {
            textStr = stringTokenizer.nextToken();
        }

        StringTokenizer stringTokenizer1 = new StringTokenizer(textStr, "\\)");
        String textStrValue = stringTokenizer1.nextToken();
        SimpleDateFormat formatter;

        int expression = 0;
        try {
            if (formula.contains("-") && formula.contains(" ") && formula.contains(":"))
                formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
            else
                formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

            Date date = formatter.parse(textStrValue.replaceAll("'", ""));
            DateSetup.init(AppExeMain.getInstance());
            Calendar calendar = new DateHelper(date).toCalendar(Locale.getDefault());
            DateHelper dateHelper = new DateHelper(calendar);
            expression = dateHelper.getWeekNumber();
        } catch (Exception ex) {

        }


        return expression + "";
    }

    /**
     * Parses "(date,months)", resolves the date through PlaceholderResolver or page references,
     * shifts it by the month count and returns the last day of that month as "yyyy-MM-dd". Parse
     * failures are logged and give "".
     */
    public String endOfMonth(String formula) {

        StringTokenizer stringTokenizer = new StringTokenizer(formula, "\\(");
        String textStr = null;
        while (stringTokenizer.hasMoreElements()) {
            textStr = stringTokenizer.nextToken();
        }

        StringTokenizer stringTokenizer1 = new StringTokenizer(textStr, "\\)");
        String textStrValue = stringTokenizer1.nextToken();
        SimpleDateFormat formatter;

        stringTokenizer1 = new StringTokenizer(textStrValue, ",");
        String dateTimeStr = stringTokenizer1.nextToken();
        String month = stringTokenizer1.nextToken();

        String dateTime = dateTimeStr;
        if (dateTime != null && PlaceholderResolver.isSubstitutable(dateTime)) {
            dateTime = PlaceholderResolver.resolve(dateTime, null);
        }
        String dateBySetUnSetValue;
        if (dateTime != null && PageUtils.containsDatePlaceholder(dateTime))
            dateBySetUnSetValue = resolveValue(PageUtils
                .getCurrentPage().getPageData(), dateTime, null);
        else
            dateBySetUnSetValue = dateTime;

        String expression = "";
        if (dateBySetUnSetValue == null && dateBySetUnSetValue.equalsIgnoreCase("")) {
            return "";
        }

        try {
            if (dateBySetUnSetValue.contains("-") && dateBySetUnSetValue.contains(" ") && dateBySetUnSetValue.contains(":"))
                formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
            else
                formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

            Date date = formatter.parse(dateBySetUnSetValue.replaceAll("'", ""));
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            // The count may be negative once its quotes are stripped, so '-1' moves back one
            // month. Calendar clamps the day when the target month is shorter.
            c.add(Calendar.MONTH, Integer.parseInt(month.replaceAll("'", "")));
            c.set(Calendar.DAY_OF_MONTH, 1);
            // From day 1, adding the month's length minus one lands on its last day: February
            // gives 1 + 27 = 28, or 29 in a leap year.
            c.add(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH) - 1);

            expression = new SimpleDateFormat("yyyy-MM-dd",
                Locale.ENGLISH).format(c.getTime());
        } catch (Exception ex) {
            LogUtil.debug("endOfMonth", "error " + ex.getMessage());
        }

        return expression;
    }

    public String computeHash(String formula) {
        try {
            String[] textStr = formula.split("','");
            String[] textStr1 = textStr[0].split("\\(");
            String[] textStr2 = textStr[2].split("\\)");

            String input = textStr1[1].replaceAll("\\'", "");
            String encoding = textStr2[0].replaceAll("\\'", "");
            String algorithm = textStr[1];

            if (encoding.equalsIgnoreCase("BASE64")) {
                MessageDigest digest = MessageDigest.getInstance(algorithm);
                digest.update(input.getBytes(StandardCharsets.UTF_8));
                return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
            } else if (encoding.equalsIgnoreCase("HEX")) {
                MessageDigest digest = MessageDigest.getInstance(algorithm);
                digest.update(input.getBytes(StandardCharsets.UTF_8));
                return toHex(digest.digest());
            } else {
                return "";
            }

        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Expects "('text','sub')" and returns the 0-based position of sub in text, or -1:
     * "('hello','ll')" gives 2. Malformed input throws, and resolveFormula then leaves the operand
     * unchanged.
     */
    public int charIndex(String formula) {
        String[] textStr = formula.split("','");
        String[] textStr1 = textStr[0].split("\\(");
        String[] textStr2 = textStr[1].split("\\)");

        String text = textStr1[1].replaceAll("\\'", "");
        return text.indexOf(textStr2[0].replaceAll("\\'", ""));
    }

    public String lowerCase(String formula) {
        String[] textStr = formula.split("\\(")[1].split("\\)");

        if (containsDatePlaceholder(textStr[0]))
            return resolveValue(PageUtils
                .getCurrentPage().getPageData(), textStr[0], null);
        else
            return textStr[0].toLowerCase().trim().replaceAll("'", "");
    }

    /**
     * Expects "('charset','length')": "alphanum" gives letters and digits, and any other charset
     * word gives digits only, at the requested length, so "('alphanum','8')" returns eight mixed
     * characters. Bad input gives "".
     */
    public String randomString(String formula) {

        try {
            String[] textStr = formula.split("','");
            String[] textStr1 = textStr[0].split("\\(");
            String[] textStr2 = textStr[1].split("\\)");

            String charSet = textStr1[1].replaceAll("\\'", "");
            String random = RandomStringUtils.random(
                Integer.parseInt(textStr2[0].replaceAll("\\'", "")), charSet.equalsIgnoreCase("alphanum"), true);
            System.out.println(random);
            return random;
        } catch (Exception ex) {
            return "";
        }

    }

    /**
     * Tests whether the first argument, after reference and placeholder resolution, matches the
     * pattern in full with Matcher.matches, not find, so "abc" does not match "b". An invalid
     * pattern gives false.
     */
    public boolean regexLike(String formula) {
        String[] textStr = formula.split("','");
        String[] textStr1 = textStr[0].split("\\(");

        // The pattern sits between the 6th character and the closing quote of the second argument
        String textStr2 = textStr[1].substring(6, textStr[1].lastIndexOf("'") - 1);

        String formFieldName = textStr1[1].replaceAll("'", "");

        if (containsDatePlaceholder(formFieldName)) {
            formFieldName = resolveValue(PageUtils
                .getCurrentPage().getPageData(), formFieldName, null);
        }

        String formFieldValue;
        if (PlaceholderResolver.isSubstitutable(formFieldName)) {
            formFieldValue = PlaceholderResolver.resolve(formFieldName, null);
        } else {
            formFieldValue = formFieldName;
        }

        boolean matched = false;
        try {
            Pattern p = Pattern.compile(textStr2.toString());
            Matcher m = p.matcher(formFieldValue.toString());
            if (m.matches()) {
                matched = true;
            }
        } catch (Exception ex) {
            matched = false;
        }
        return matched;
    }

    /**
     * Expects "(text,from,to)", split on "'," when that appears and on "," otherwise. Each part is
     * resolved, stripped of quotes and trimmed, then every match of from in text is replaced with
     * to. from is a regular expression and to a replacement string, so "." matches any character.
     * For example, ('a-b','-','+') gives "a+b".
     */
    public String evalReplace(String strVal) {
        String result = "";
        String[] valArray = strVal.split(strVal.contains("',") ? "'," : ",");
        String strVal1 = valArray[0].split("\\(")[1];
        String strVal3 = valArray[2].split("\\)")[0];
        strVal = strVal1;
        String strVal2 = valArray[1];
        if (containsDatePlaceholder(strVal)) {
            strVal = resolveValue(getCurrentPage().getPageData(), strVal, null);
        }
        if (containsDatePlaceholder(strVal2)) {
            strVal2 = resolveValue(getCurrentPage().getPageData(), strVal2, null);
        }
        boolean containsCommas_2 = strVal2.contains("'");
        if (containsCommas_2) {
            strVal2 = strVal2.replace("'", "");
        }
        if (containsDatePlaceholder(strVal3)) {
            strVal3 = resolveValue(getCurrentPage().getPageData(), strVal3, null);
        }
        boolean containsCommas = strVal3.contains("'");
        if (containsCommas) {
            strVal3 = strVal3.replaceAll("'", "");
        }
        boolean containsCommas_1 = strVal.contains("'");
        if (containsCommas_1) {
            strVal = strVal.replaceAll("'", "");
        }
        result = strVal.replaceAll(strVal2.trim(), strVal3.trim()).trim();

        return result;
    }

    public String charCode(String strVal) {
        String result = "";
        String strVal1 = strVal.split("\\(")[1];
        String[] valueArray = strVal1.split("\\)");
        strVal1 = valueArray[0];
        int i = 0;
        Character c;
        if (containsDatePlaceholder(strVal1)) {
            // the resolved value is not used; the code stays 0
            resolveValue(getCurrentPage().getPageData(), strVal1, null);
        } else {
            c = strVal1.trim().replaceAll("'", "").charAt(0);
            i = new Integer(c);
        }
        result = String.valueOf(i);
        return result;
    }

    /**
     * Pads "(text,len,fill)" on the right, repeating fill until there are at least len characters,
     * then cuts to exactly len: (7,3,0) gives "700". Longer text is cut too. Arguments are trimmed
     * but keep their quotes.
     */
    public String pad(String strVal) {
        String result = "";
        String[] values = strVal.split(",");
        String strVal1 = values[0].split("\\(")[1];
        String strVal2 = values[1];
        String strVal3 = values[2].split("\\)")[0];
        if (containsDatePlaceholder(strVal1)) {
            strVal1 = resolveValue(getCurrentPage().getPageData(), strVal1, null);
        }
        if (containsDatePlaceholder(strVal2)) {
            strVal2 = resolveValue(getCurrentPage().getPageData(), strVal2, null);
        }
        if (containsDatePlaceholder(strVal3)) {
            strVal3 = resolveValue(getCurrentPage().getPageData(), strVal3, null);
        }
        StringBuffer st = new StringBuffer(strVal1.trim());
        while (st.length() < Integer.parseInt(strVal2.trim())) {
            st.append(strVal3.trim());
        }
        if (st.length() > Integer.parseInt(strVal2.trim())) {
            st = new StringBuffer(st.substring(0, Integer.parseInt(strVal2.trim())));
        }
        result = st.toString();
        return result;
    }

    /**
     * Takes the text between the first and second single quotes and floors it, so "('3.7')" gives
     * "3" and "('-3.2')" gives "-4".
     */
    public String floor(String str) {
        String result = "";
        result = str.split("'")[1];
        result = String.valueOf((int) Math.floor(Double.parseDouble(result)));
        return result;
    }

    /**
     * Returns a modulo that is never negative for a positive divisor: (-7,3) gives 2 where Java's
     * % gives -1. Arguments are trimmed and unquoted, and a zero divisor throws
     * ArithmeticException.
     */
    public String mod(String strVal) {
        int result = -1;
        String strVal1 = strVal.split("\\(")[1];
        strVal1 = strVal1.split("\\)")[0];
        String[] valueArray = strVal1.split(",");
        String strVal2 = stripQuotes(valueArray[0]);
        String strVal3 = stripQuotes(valueArray[1]);
        result = Integer.parseInt(strVal2) % Integer.parseInt(strVal3);
        if (result < 0) {
            result += Integer.parseInt(strVal3);
        }
        return String.valueOf(result);
    }

    private static String stripQuotes(String str) {
        return str.trim().replaceAll("'", "");
    }

    public String chr(String val) {
        String result = "";
        try {
            String strVal1 = val.split("\\(")[1];
            String[] valueArray = strVal1.split("\\)");
            strVal1 = valueArray[0];
            Character c = '\0';
            int i;
            if (containsDatePlaceholder(strVal1)) {
                strVal1 = resolveValue(getCurrentPage().getPageData(), strVal1, null).replaceAll("'", "");
            } else {
                strVal1 = strVal1.trim();
                strVal1 = strVal1.replaceAll("'", "");
                i = Integer.parseInt(strVal1);
                c = (char) (i);
            }
            result = Character.toString(c);
        } catch (Exception ex) {
            result = "";
        }
        return result;
    }

    public String unwrapConcat(String str) {
        String result = str.replaceFirst("@@CONCAT", "");
        result = result.replaceFirst("\\(", "");
        result = result.replaceFirst("\\'", "");
        result = result.substring(0, result.length() - 2);
        result = result.replace("','", "");
        return result;
    }


    public String evalLength(String strVal) {
        String strVal1 = "0";
        int i = -1;
        try {
            String[] values = strVal.split("\\('");
            strVal1 = values[1];
            String[] strVal2 = strVal1.split("'\\)");
            strVal1 = strVal2[0];
            if (containsDatePlaceholder(strVal1)) {
                strVal1 = resolveValue(getCurrentPage().getPageData(), strVal1, null);
            } else {
                if (values.length == 3) {
                    strVal1 = strVal2[0] + "(";
                }
                i = strVal1.trim().replaceAll("'", "").length();
                strVal1 = String.valueOf(i);
            }

        } catch (Exception ex) {
            strVal1 = "0";

        }
        return strVal1;
    }

    /**
     * Maps a font family and a style code (1 bold, 2 italic, 3 bold italic, anything else normal)
     * to a typeface. "system" and unknown families use the default typeface in that style. Named
     * families load .ttf files from assets, and Courier and Helvetica use one file whatever the
     * style. A missing asset or a null family throws and falls back to the default typeface. Each
     * call loads the file again.
     */
    public Typeface getTypeface(String fontFamily, int fontStyle) {
        Typeface type;
        try {
            int fontMode = -1;
            switch (fontFamily) {
                case "system":
                    fontMode = 0;
                    break;
                case "Arial":
                    fontMode = 1;
                    break;
                case "Courier":
                    fontMode = 2;
                    break;
                case "Courier New":
                    fontMode = 3;
                    break;
                case "Georgia":
                    fontMode = 4;
                    break;
                case "Helvetica":
                    fontMode = 5;
                    break;
                case "Helvetica Neue":
                    fontMode = 6;
                    break;
                case "Palatino":
                    fontMode = 7;
                    break;
                case "Times New Roman":
                    fontMode = 8;
                    break;
                case "Trebuchet MS":
                    fontMode = 9;
                    break;
                case "Verdana":
                    fontMode = 10;
                    break;
            }
            switch (fontMode) {
                case 0:
                    if (fontStyle == 1) {
                        type = Typeface.defaultFromStyle(Typeface.BOLD);
                    } else if (fontStyle == 2) {
                        type = Typeface.defaultFromStyle(Typeface.ITALIC);
                    } else if (fontStyle == 3) {
                        type = Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
                    } else {
                        type = Typeface.defaultFromStyle(Typeface.NORMAL);
                    }
                    break;
                case 1:// Arial
                    if (fontStyle == 1) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "arialbd.ttf");
                    } else if (fontStyle == 2) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "ariali.ttf");
                    } else if (fontStyle == 3) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "arialbi.ttf");
                    } else {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "arial.ttf");
                    }
                    break;
                case 2:// Courier
                    type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "cr.ttf");
                    break;
                case 3:// Courier New
                    if (fontStyle == 1) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "courbd.ttf");
                    } else if (fontStyle == 2) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "couri.ttf");
                    } else if (fontStyle == 3) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "courbi.ttf");
                    } else {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "cour.ttf");
                    }
                    break;
                case 4:// Georgia
                    if (fontStyle == 1) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "georgiab.ttf");
                    } else if (fontStyle == 2) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "georgiai.ttf");
                    } else if (fontStyle == 3) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "georgiaz.ttf");
                    } else {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "georgia.ttf");
                    }
                    break;
                case 5: // Helvetica
                    type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "helvatica.ttf");
                    break;
                case 6: // Helvetica Neue
                    if (fontStyle == 1) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "helveticaneue.ttf");
                    } else if (fontStyle == 2) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "helveticaneueIt.ttf");
                    } else if (fontStyle == 3) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "helveticaneue.ttf");
                    } else {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "helveticaneue.ttf");
                    }

                    break;
                case 7: // Palatino
                    if (fontStyle == 1) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "palab.ttf");
                    } else if (fontStyle == 2) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "palai.ttf");
                    } else if (fontStyle == 3) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "palabi.ttf");
                    } else {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "pala.ttf");
                    }

                    break;
                case 8:// Times New Roman
                    if (fontStyle == 1) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "timesbd.ttf");
                    } else if (fontStyle == 2) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "timesi.ttf");
                    } else if (fontStyle == 3) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "timesbi.ttf");
                    } else {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "times.ttf");
                    }

                    break;
                case 9: // Trebuchet MS
                    if (fontStyle == 1) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "trebucbd.ttf");
                    } else if (fontStyle == 2) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "trebucit.ttf");
                    } else if (fontStyle == 3) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "trebucbi.ttf");
                    } else {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "trebuc.ttf");
                    }

                    break;
                case 10: // Verdana
                    if (fontStyle == 1) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "verdanab.ttf");
                    } else if (fontStyle == 2) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "verdanai.ttf");
                    } else if (fontStyle == 3) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "verdanaz.ttf");
                    } else {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "verdana.ttf");
                    }
                    break;
                default:
                    if (fontStyle == 1) {
                        type = Typeface.defaultFromStyle(Typeface.BOLD);
                    } else if (fontStyle == 2) {
                        type = Typeface.defaultFromStyle(Typeface.ITALIC);
                    } else if (fontStyle == 3) {
                        type = Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
                    } else {
                        type = Typeface.defaultFromStyle(Typeface.NORMAL);
                    }
            }
        } catch (Exception ex) {
            if (fontStyle == 1) {
                type = Typeface.defaultFromStyle(Typeface.BOLD);
            } else if (fontStyle == 2) {
                type = Typeface.defaultFromStyle(Typeface.ITALIC);
            } else if (fontStyle == 3) {
                type = Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
            } else {
                type = Typeface.defaultFromStyle(Typeface.NORMAL);
            }
        }
        return type;
    }

    /**
     * Splits "(text,start,length)" on every comma and resolves each argument through
     * PlaceholderResolver or page references. It strips quotes and returns the slice, so the text
     * must not contain a comma; out-of-range values are logged and give "".
     */
    public String evalSubstring(String strVal) {
        String result = "";
        String strVal1 = "";
        String strVal2 = "";
        String strVal3 = "";
        String[] valueArray = strVal.split(",");
        String[] strVarArray1 = valueArray[0].split("\\(");
        String[] strVarArray2 = valueArray[2].split("\\)");

        try {
            if (PlaceholderResolver.isSubstitutable(strVarArray1[1])) {
                strVarArray1[1] = PlaceholderResolver.resolve(strVarArray1[1], null);
            }
            if (containsDatePlaceholder(strVarArray1[1])) {
                strVal1 = resolveValue(getCurrentPage().getPageData(), strVarArray1[1], null).trim();
            } else {
                strVal1 = strVarArray1[1].trim();

            }
            strVal1 = strVal1.replaceAll("'", "");
            if (containsDatePlaceholder(valueArray[1])) {
                strVal2 = resolveValue(getCurrentPage().getPageData(), valueArray[1], null).trim().replaceAll("'", "");
            } else {
                strVal2 = valueArray[1].trim();
            }
            strVal2 = strVal2.trim().replaceAll("'", "");
            // The second argument is a 0-based start index and the third is a length, not an end
            // index. For example, evalSubstring('hello',1,3) gives "ell".
            int startIdx = Integer.parseInt(strVal2);
            if (containsDatePlaceholder(strVarArray2[0])) {
                strVal3 = resolveValue(getCurrentPage().getPageData(), strVarArray2[0], null).trim().replaceAll("'", "");
            } else {
                strVal3 = strVarArray2[0].trim();
            }
            strVal3 = strVal3.trim().replaceAll("'", "");
            int endIdx = Integer.parseInt(strVal3) + startIdx;
            result = strVal1.substring(startIdx, endIdx);
        } catch (Exception ex) {
            com.beldevio.android.appexe.utils.LogUtil.logException(ex);
            result = "";
        }

        return result;

    }

    /**
     * Expects "('unit',date,n)" with the unit 'days', 'months' or 'years' in quotes. The date may
     * be a placeholder or reference and must read as "yyyy-MM-dd" or "yyyy-MM-dd HH:mm". The
     * shifted date comes back as "yyyy-MM-dd" without its time. Month and year steps clamp the
     * day, so the 31st plus one month lands on the last day of a shorter month. An unknown unit or
     * a parse failure gives "".
     */
    public String dateAdd(String str) {
        String result = "";
        String strVal1 = null;
        String strVal2 = "";
        String strVal3 = "";
        // Only the text after the last '(' is used, so no argument may contain parentheses.
        StringTokenizer st = new StringTokenizer(str, "\\(");
        while (st.hasMoreElements()) {
            strVal1 = st.nextToken();
        }
        st = new StringTokenizer(strVal1, "\\)");
        strVal2 = st.nextToken();
        st = new StringTokenizer(strVal2, ",");
        strVal1 = st.nextToken();
        strVal2 = st.nextToken();
        strVal3 = st.nextToken();
        if (strVal2 != null && PlaceholderResolver.isSubstitutable(strVal2)) {
            strVal2 = PlaceholderResolver.resolve(strVal2, null);
        }
        if (strVal2 != null && containsDatePlaceholder(strVal2)) {
            strVal2 = resolveValue(getCurrentPage().getPageData(), strVal2, null);
        }
        if (strVal2 == null && (strVal2.equalsIgnoreCase(""))) {
            return "";
        }
        if (strVal1 != null && !strVal1.equalsIgnoreCase("")) {
            if (strVal1.equalsIgnoreCase("'days'") || strVal1.equalsIgnoreCase("'months'") || strVal1.equalsIgnoreCase("'years'")) {
                try {
                    SimpleDateFormat sdf = null;
                    if (strVal2.contains("-") && strVal2.contains(" ") && strVal2.contains(":")) {
                        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
                    } else {
                        sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                    }
                    strVal2 = strVal2.replaceAll("'", "");
                    Date date = sdf.parse(strVal2);
                    Calendar c = Calendar.getInstance();
                    c.setTime(date);
                    if (strVal1.equalsIgnoreCase("'days'")) {
                        strVal3 = strVal3.replaceAll("'", "");
                        int no = Integer.parseInt(strVal3.trim());
                        c.add(Calendar.DATE, no);
                        sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                        result = sdf.format(c.getTime());
                        com.beldevio.android.appexe.utils.LogUtil.debug("Updated date: ", "" + c.getTime());

                    } else if (strVal1.equalsIgnoreCase("'months'")) {
                        strVal3 = strVal3.replaceAll("'", "");
                        int no = Integer.parseInt(strVal3);
                        c.add(Calendar.MONTH, no);
                        sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                        result = sdf.format(c.getTime());
                        com.beldevio.android.appexe.utils.LogUtil.debug("Updated date: ", "" + c.getTime());
                    } else if (strVal1.equalsIgnoreCase("'years'")) {
                        strVal3 = strVal3.replaceAll("'", "");
                        int no = Integer.parseInt(strVal3);
                        c.add(Calendar.YEAR, no);
                        sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                        result = sdf.format(c.getTime());
                        com.beldevio.android.appexe.utils.LogUtil.debug("Updated date: ", "" + c.getTime());
                    }
                } catch (Exception ex) {
                    com.beldevio.android.appexe.utils.LogUtil.debug("dateAddFunc", "error " + ex.getMessage());

                }
            }
        }
        return result;

    }

    /**
     * Expects "(unit,start,end)"; after reference resolution, quotes are removed. Both dates share
     * one pattern chosen from the start date: "yyyy-MM-dd HH:mm" with one colon, "yyyy-MM-dd
     * HH:mm:ss" with two, "MM/dd/yyyy" with a '/', otherwise "yyyy-MM-dd". Whole units of end
     * minus start are truncated toward zero, so 36 hours gives 1 day and -36 hours gives -1.
     * "time" and unknown units return milliseconds. Failures return 0.
     */
    public long dateDiff(String str, JsonObject data) {
        long result = 0;
        String strVal1 = "";
        String strVal2 = "";
        String strVal3 = "";
        String[] valueArray = str.split(",");
        String[] strVarArray1 = valueArray[0].split("\\(");
        String[] strVarArray2 = valueArray[2].split("\\)");
        Date oldDate = null;
        Date newDate = null;
        String strVal4 = "";
        try {
            if (containsDatePlaceholder(strVarArray1[1])) {
                strVal1 = resolveValue(data != null ? data : getCurrentPage().getPageData(), strVarArray1[1], null).trim();
            } else {
                strVal1 = strVarArray1[1].trim();
            }
            strVal3 = strVal1.replaceAll("'", "");
            if (containsDatePlaceholder(valueArray[1])) {
                strVal4 = resolveValue(data != null ? data : getCurrentPage().getPageData(), valueArray[1], null).trim();
            } else {
                strVal4 = valueArray[1].trim();
            }
            strVal4 = strVal4.replaceAll("'", "");
            if (containsDatePlaceholder(strVarArray2[0])) {
                strVal2 = resolveValue(data != null ? data : getCurrentPage().getPageData(), strVarArray2[0], null).trim();
            } else {
                strVal2 = strVarArray2[0].trim();
            }
            strVal2 = strVal2.replaceAll("'", "");

            try {
                SimpleDateFormat sdf = null;
                int countChar = CharMatcher.is(':').countIn(strVal4);
                if (strVal4.contains("-") && strVal4.contains(" ") && strVal4.contains(":") && countChar == 1) {
                    sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);

                } else if (strVal4.contains("-") && strVal4.contains(" ") && strVal4.contains(":") && countChar == 2) {
                    sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

                } else if (strVal4.contains("/")) {
                    sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);

                } else {
                    sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                }
                oldDate = sdf.parse(strVal4);
                newDate = sdf.parse(strVal2);

            } catch (Exception ex) {
                // unparsed dates stay null and end in the error path below
            }

            long different = newDate.getTime() - oldDate.getTime();

            Calendar c = Calendar.getInstance();
            switch (strVal3) {
                case "weeks":
                    // 7*24*60*60*1000 = 604,800,000 fits in an int, so the int constant does not
                    // overflow before the long division.
                    result = different / (7 * 24 * 60 * 60 * 1000);
                    return result;
                case "days":
                    // Days are 24-hour blocks of milliseconds, so a 23-hour span across a
                    // daylight-saving change gives 0 days.
                    result = different / (24 * 60 * 60 * 1000);
                    return result;
                case "hours":
                    result = different / (60 * 60 * 1000);
                    return result;
                case "minutes":
                    result = different / (60 * 1000);
                    return result;
                case "seconds":
                    result = different / (1000);
                    return result;
                case "time":
                    return different;
                case "months":
                    // monthsBetween ignores the day of the month, so the last day of one month to
                    // the first of the next counts as 1.
                    result = monthsBetween(oldDate, newDate);
                    return result;
                case "years":
                    // Years are the difference of the year fields alone, so the last day of one
                    // year to the first of the next gives 1.
                    c.setTime(newDate);
                    int year1 = c.get(Calendar.YEAR);
                    c.setTime(oldDate);
                    int year2 = c.get(Calendar.YEAR);
                    result = year1 - year2;
                    return result;
            }
            return different;

        } catch (Exception ex) {
            com.beldevio.android.appexe.utils.LogUtil.logException(ex);
            return 0;
        }
    }

	/**
	 * ControlType enum, stores type of the control
	 *
	 */
	public static enum ControlType {
		/**
		 * Labels are matched ignoring case against a class's simple name (addViewsToLayout,
		 * extractViewValue) or a type name. Declaration order matters: extractViewValue switches
		 * on ordinals, and fromLabel returns the first match.
		 */
		ALERTDIALOG("AlertDialog"),
		BUTTON("Button"),
		CAMERA("Camera"),
		CONTACT("contact"),
		DATEPICKER("DatePicker"),
		DBTABLEVIEW("DBTableView"),
		DBTABLEVIEWLIST("DBTableViewList"),
		DRAW("Draw"),
		EMAIL("Email"),
	    FILESELECTORVIEW("FileSelectorView"),
		MOBGADGET("GadgetUI"),
		GOOGLEMAP("GoogleMap"),
		INDICATOR("Indicator"),
		IMAGE("Image"),
		MOBQRCODE("Mobqrcode"),
		LABEL("Label"),
		LINKLABEL("LinkLabel"),
		CALENDAR("Calendar"),
		PAGECONTROL("PageControl"),
		PROGRESSBAR("ProgressBar"),
		PICKER("Picker"),
		REMOTELISTVIEW("RemoteTableViewList"),
		REMOTETABLEVIEW("RemoteTableView"),
		RSSTABLELIST("RSSTableList"),
		SEARCHBAR("SearchBar"),
		SEGMENT("Segment"),
		SCROLLVIEW("Scrollview"),
		SOUNDBOX("SoundBox"),
		SWITCH("Switch"),
		SYSTEM("System"),
		SLIDER("Slider"),
		TABLEVIEWLIST("TableViewList"),
		TABLEVIEW("TableView"),
		TEXTFIELD("TextField"),
		TEXTVIEW("TextView"),
		NUMERICFIELD("NumericField"),
		TOOLBAR("ToolBar"),
		VIDEOBOX("VideoBox"),
		WEBVIEW("WebView"),
		CANVAS("CANVAS"),
		MOBCANVAS("MobCanvas"),
		MOBDRAWUI("MobDrawUI"),
		MOBALERTDIALOG("MobAlertDialog"),
		MOBAUDIOBOX("MobAudioBox"),
		MOBBUTTON("MobButton"),
		MOBCAMERA("MobCamera"),
		MOBCHECKBOXBUTTON("MobCheckboxButton"),
		MOBCONTACT("MobContact"),
		MOBCUSTOMSEGMENT("MobCustomSegment"),
		MOBSEGMENT("MobSegment"),
		CHART("Chart"),
		MOBCHART("MobChartView"),
		MOBTIMEPICKER("MobTimePicker"),
		MOBDATETIMEPICKER("MobDateTimePicker"),
		MOBDBLISTVIEW("MobDBListView"),
		/**
		 * Several constants carry the simple name of another class, such as MObDBRecyclerView,
		 * GroupedListView, MobRecycleView, ListSectionView and ToolBarLayout; renaming those
		 * classes requires changing these labels.
		 */
		MOBDBLISTVIEWV2("MObDBRecyclerView"),
		MOBDBTABLEVIEW("MobDBTableView"),
		MOBDBTABLEVIEWV2("GroupedListView"),
		MOBEDITTEXT("MobEditText"),
		MOBEMAILVIEW("MobEmailView"),
		MOBFILESELECTORVIEW("MobFileSelectorView"),
		GADGET("MobGadget"),
		MOBINDICATOR("MobIndicator"),
		MOBIMAGEBUTTON("MobImageButton"),
		MOBIMAGEVIEW("MobImageView"),
		MOBLABELVIEW("MobLabelView"),
		MOBLISTVIEW("MobListView"),
		MOBLISTVIEWV2("MobListViewV2"),
		MOBMAPVIEW("MobMap2"),
		MOBPAGECONTROL("MobPageControl"),
		MOBPICKER("MobPicker"),
		MOBPROGRESSBAR("MobProgressBar"),
		MOBREMOTEDBTABLEVIEWLIST("MobRemoteDBTableViewList"),
		MOBREMOTEDBTABLEVIEW("MobRemoteDBTableView"),
		MOBREMOTEDBTABLEVIEWLISTV2("MobRecycleView"),
		MOBREMOTEDBTABLEVIEWV2("MobRemoteDBTableViewV2"),
		MOBRSSTABLELIST("MobRssReader"),
		MOBSEEKBAR("MobSeekBar"),
		MOBSCROLLVIEW("MobScrollView"),
		MOBSEARCHBAR("MobSearchBar"),
		MOBSWITCHVIEW("MobSwitchView"),
		MOBSYSTEMBUTTON("MobSystemButton"),
		MOBTABLEVIEW("MobTableView"),
		MOBTABLEVIEWV2("ListSectionView"),
		MOBTEXTVIEW("MobTextView"),
		MOBTOGGLEBUTTON("MobToggleButton"),
		MOBTOOLBAR("ToolBarLayout"),
		MOBVIDEOBOX("MobVideoBox"),
		MOBVIDEOVIEW("MobVideoView"),
		MOBWEBVIEW("MobWebView"),
		COMBOBOX("ComboBox"),
		MOBCOMBOBOX("MobComboBox"),
		TABS("Tabs"),
		MOBTABS("MobTabs"),
		MOBEDITABLECOMBOBOX("MobEditableComboBox"),
		MOBRADIOBUTTON("MobRadioButton"),
		MOBCALENDARPICKER("MobCalendarPicker"),
		RADIOGROUP("RadioButtonGroup"),
		MOBRADIOGROUP("MobRadioButtonGroup"),
		TITLELIST("TileList"),
		MOBTITLELIST("MobTileList"),
		/**
		 * The fallback for null or unknown labels; its label "not supported" matches no class
		 * name.
		 */
		_notsupported("not supported");

		private String label;

		ControlType(String label) {

			this.label = label;
		}

		/**
		 * Scans values(), which returns a fresh copy of the array on each call; addViewsToLayout
		 * calls this once per control.
		 */
		public static ControlType fromLabel(String label) {
			if (label != null) {
				ControlType[] controlTypeArray = values();
				for (ControlType type : controlTypeArray) {
					if (label.equalsIgnoreCase(type.label)) {
						return type;
					}
				}
			}
			return _notsupported;
		}

	}

	
	
	/**
	 * Adds one calendar day to the date inside the parentheses and formats it with the pattern
	 * used to parse it, so a time part is kept. The pattern is chosen from the whole expression,
	 * and a date that does not parse makes the method throw.
	 */
	public String getNextDay(String expr){

		String valToBeProcessed = expr.split("\\(")[1].split("\\)")[0].replaceAll("'", "");
		Date date = null;
		SimpleDateFormat sdf=null;
		try {
			if(expr.contains("-")&&expr.contains(" ")&&expr.contains(":"))
			{
			 sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.ENGLISH);
			}else{
			 sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
			}
			 date = sdf.parse(valToBeProcessed);
		} catch (Exception e) {
			LogUtil.logException(e);
		}
	
		Calendar cal = Calendar.getInstance();
	    cal.setTime(date);
	    cal.add(Calendar.DATE, 1);
		return sdf.format(cal.getTime()); 
	}

	/**
	 * Works like getNextDay but moves back one day; Calendar rolls month and year over, so day 1
	 * of a month becomes the last day of the previous one.
	 */
	public String getPreviousDay(String expr){

		String valToBeProcessed = expr.split("\\(")[1].split("\\)")[0].replaceAll("'", "");
		Date date = null;
		SimpleDateFormat sdf=null;
		try {
			if(expr.contains("-")&&expr.contains(" ")&&expr.contains(":"))
			{
			 sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.ENGLISH);
			}else{
			 sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
			}
			 date = sdf.parse(valToBeProcessed);
		} catch (Exception e) {
			LogUtil.logException(e);
		}

		Calendar cal = Calendar.getInstance();
	    cal.setTime(date);
	    cal.add(Calendar.DATE, -1);
		return  sdf.format(cal.getTime()); 
	}

	public StringBuffer formatTemplate(String aCDataStr) {
		buffer = new StringBuffer("");
		StringTokenizer st = new StringTokenizer(aCDataStr, "@@");
		int numTokens = st.countTokens();
		String[] tokens = new String[numTokens];
		for (int i = 0; i < numTokens; i++) {// in stringtokenizer token are
											// being removed sequentially, so
											// they are collected first
			tokens[i] = st.nextToken();
		}
		boolean isSpecial = false;
		for (int i = 0; i < numTokens; i++) {
			isSpecial = false;
			if(PlaceholderResolver.isSubstitutable(tokens[i]))
			{
				tokens[i] = PlaceholderResolver.resolve(tokens[i],null);
			}
			if (containsDatePlaceholder(tokens[i]))
			tokens[i] = resolveValue(PageUtils.getCurrentPage().getPageData(), tokens[i],null);
			
			if (tokens[i].contains("YEAR")||tokens[i].contains("year")) {
				// Only the last character is checked: "YEAR('x')-" ends in '-', so the '-' is
				// removed before parsing and appended again after the year.
				int lastIndexOfComma = tokens[i].length()-1;
				boolean hasChar = tokens[i].substring(lastIndexOfComma, lastIndexOfComma+1).equalsIgnoreCase("-");
				if(hasChar){
					tokens[i] = tokens[i].substring(0, tokens[i].length()-1);
					buffer.append(parseDateFormat(tokens[i])).append("-");
					
				}else{
					hasChar = tokens[i].substring(lastIndexOfComma, lastIndexOfComma+1).equalsIgnoreCase("/");
					if(hasChar){
						tokens[i] = tokens[i].substring(0, tokens[i].length()-1);
						buffer.append(parseDateFormat(tokens[i])).append("/");
					}else
					buffer.append(parseDateFormat(tokens[i]));
			  }
					isSpecial = true;
			}

			if (tokens[i].contains("MONTH")||tokens[i].contains("month")) {

				int lastIndexOfComma = tokens[i].length()-1;
				boolean hasChar = tokens[i].substring(lastIndexOfComma, lastIndexOfComma+1).equalsIgnoreCase("-");
				if(hasChar){
					tokens[i] = tokens[i].substring(0, tokens[i].length()-1);
					buffer.append(parseDateFormat(tokens[i])).append("-");
					
				}else{
					hasChar = tokens[i].substring(lastIndexOfComma, lastIndexOfComma+1).equalsIgnoreCase("/");
					if(hasChar){
						tokens[i] = tokens[i].substring(0, tokens[i].length()-1);
						buffer.append(parseDateFormat(tokens[i])).append("/");
					}else
					buffer.append(parseDateFormat(tokens[i]));
			  }
				isSpecial = true;
			}

			if (tokens[i].contains("DAY")|| tokens[i].contains("day")) {
				int lastIndexOfComma = tokens[i].length()-1;
				
				boolean hasChar = tokens[i].substring(lastIndexOfComma, lastIndexOfComma+1).equalsIgnoreCase("-");
				if(hasChar){
					tokens[i] = tokens[i].substring(0, tokens[i].length()-1);
					buffer.append(parseDateFormat(tokens[i])).append("-");
					
				}else{
					hasChar = tokens[i].substring(lastIndexOfComma, lastIndexOfComma+1).equalsIgnoreCase("/");
					if(hasChar){
						tokens[i] = tokens[i].substring(0, tokens[i].length()-1);
						buffer.append(parseDateFormat(tokens[i])).append("/");
					}else
					buffer.append(parseDateFormat(tokens[i]));
			  }	
				isSpecial = true;
			}
			if (tokens[i].contains("HOUR")|| tokens[i].contains("hour")) {
				int lastIndexOfComma = tokens[i].length()-1;
				
				boolean hasChar = tokens[i].substring(lastIndexOfComma, lastIndexOfComma+1).equalsIgnoreCase("-");
				if(hasChar){
					tokens[i] = tokens[i].substring(0, tokens[i].length()-1);
					buffer.append(parseDateFormat(tokens[i])).append("-");
					
				}else{
					hasChar = tokens[i].substring(lastIndexOfComma, lastIndexOfComma+1).equalsIgnoreCase("/");
					if(hasChar){
						tokens[i] = tokens[i].substring(0, tokens[i].length()-1);
						buffer.append(parseDateFormat(tokens[i])).append("/");
					}else
					buffer.append(parseDateFormat(tokens[i]));
			  }	
				isSpecial = true;
			}
			if (tokens[i].contains("MINUTE")|| tokens[i].contains("minute") ) {
				int lastIndexOfComma = tokens[i].length()-1;
				
				boolean hasChar = tokens[i].substring(lastIndexOfComma, lastIndexOfComma+1).equalsIgnoreCase("-");
				if(hasChar){
					tokens[i] = tokens[i].substring(0, tokens[i].length()-1);
					buffer.append(parseDateFormat(tokens[i])).append("-");
					
				}else{
					hasChar = tokens[i].substring(lastIndexOfComma, lastIndexOfComma+1).equalsIgnoreCase("/");
					if(hasChar){
						tokens[i] = tokens[i].substring(0, tokens[i].length()-1);
						buffer.append(parseDateFormat(tokens[i])).append("/");
					}else
					buffer.append(parseDateFormat(tokens[i]));
			  	}	
				isSpecial = true;
			}
			if (tokens[i].contains("SECOND")|| tokens[i].contains("second") ) {
				int lastIndexOfComma = tokens[i].length()-1;
				
				boolean hasChar = tokens[i].substring(lastIndexOfComma, lastIndexOfComma+1).equalsIgnoreCase("-");
				if(hasChar){
					tokens[i] = tokens[i].substring(0, tokens[i].length()-1);
					buffer.append(parseDateFormat(tokens[i])).append("-");
					
				}else{
					hasChar = tokens[i].substring(lastIndexOfComma, lastIndexOfComma+1).equalsIgnoreCase("/");
					if(hasChar){
						tokens[i] = tokens[i].substring(0, tokens[i].length()-1);
						buffer.append(parseDateFormat(tokens[i])).append("/");
					}else
					buffer.append(parseDateFormat(tokens[i]));
			  }	
				isSpecial = true;
			}
			if (isSpecial == false) {
				if(tokens[i]!=null && !tokens[i].trim().equalsIgnoreCase("'"))
				buffer.append(tokens[i]);
			}
		}
		return buffer;

	}
	
	public String getParamValue(String expr)
	{
		String[] vals = expr.split("\\(")[1].split("\\)");
		if(containsDatePlaceholder(vals[0]))
		{ 
			vals[0] = resolveValue(PageUtils.getCurrentPage().getPageData(), vals[0],null);
		}
		else
		{
			vals[0] =vals[0].toUpperCase().trim();
			vals[0] = vals[0].replaceAll("'", "");
		}
		return vals[0];
	}
	

	/**
	 * Works like formatTemplate, but after each component it appends whatever follows the first
	 * ')' in the piece, so literal text after a call survives: "YEAR('d') at" gives the year, then
	 * " at". Pieces that are only a quote are copied too.
	 */
	public StringBuffer expandTokens(String aCDataStr) {
		buffer = new StringBuffer("");
		StringTokenizer st = new StringTokenizer(aCDataStr, "@@");
		int numTokens = st.countTokens();
		String[] tokens = new String[numTokens];
		for (int i = 0; i < numTokens; i++) {// in stringtokenizer token are
			// being removed sequentially, so
			// they are collected first
			tokens[i] = st.nextToken();
		}

		boolean isSpecial = false;

		for (int i = 0; i < numTokens; i++) {
			isSpecial = false;
			if(PlaceholderResolver.isSubstitutable(tokens[i]))
			{
				tokens[i] = PlaceholderResolver.resolve(tokens[i],null);
			}
			if (containsDatePlaceholder(tokens[i]))
			tokens[i] = resolveValue(PageUtils.getCurrentPage().getPageData(), tokens[i],null);
		
			if (tokens[i].contains("YEAR")||tokens[i].contains("year")) {

				buffer.append( parseDateFormat(tokens[i])+ 
						tokens[i].substring(tokens[i].indexOf(")") + 1, tokens[i].length()));
				isSpecial = true;
			}

			if (tokens[i].contains("MONTH")||tokens[i].contains("month")) {

				buffer.append( parseDateFormat(tokens[i])
						+ tokens[i].substring(tokens[i].indexOf(")") + 1, tokens[i].length()));
				isSpecial = true;
			}

			if (tokens[i].contains("DAY")|| tokens[i].contains("day")) {
				buffer.append(
						parseDateFormat(tokens[i])
						+ tokens[i].substring(tokens[i].indexOf(")") + 1, tokens[i].length()));
				isSpecial = true;
			}
			if (tokens[i].contains("HOUR")|| tokens[i].contains("hour")) {
				buffer.append(
						parseDateFormat(tokens[i])
						+ tokens[i].substring(tokens[i].indexOf(")") + 1, tokens[i].length()));
				isSpecial = true;
			}
			if (tokens[i].contains("MINUTE")|| tokens[i].contains("minute")) {
				buffer.append(
						parseDateFormat(tokens[i])
						+ tokens[i].substring(tokens[i].indexOf(")") + 1, tokens[i].length()));
				isSpecial = true;
			}
			if (tokens[i].contains("SECOND")|| tokens[i].contains("second")) {
				buffer.append(
						parseDateFormat(tokens[i])
						+ tokens[i].substring(tokens[i].indexOf(")") + 1, tokens[i].length()));
				isSpecial = true;
			}
			if (isSpecial == false) {
				buffer.append(tokens[i]);
			}
		}
		return buffer;

	}
	
	/**
	 * Returns the week within the month, Calendar.WEEK_OF_MONTH, as text. The first week is 1, and
	 * its length depends on the default locale's first day of the week. A parse failure returns a
	 * single space.
	 */
	public String getWeekOfYear(String expr){

		int week ; 
		String WeekOfMonth = " ";
		String valToBeProcessed = null;
		StringTokenizer st = new StringTokenizer(expr, "\\(");
		// keep the part after the last '('
		while(st.hasMoreElements()){
			valToBeProcessed = st.nextToken();
		}	

		StringTokenizer st2 = new StringTokenizer(valToBeProcessed, "\\)");
		 String todayStr = st2.nextToken();
		 try {
		 Date date = null;
		 SimpleDateFormat sdf=null;
			if(expr.contains("-")&&expr.contains(" ")&&expr.contains(":"))
			{
			 sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.ENGLISH);
			}else{
			 sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
			}
			 date = sdf.parse(todayStr.replaceAll("'", ""));
		
		 Calendar now = Calendar.getInstance();
		    now.setTime(date);
		    week = now.get(Calendar.WEEK_OF_MONTH);
		    WeekOfMonth=String.valueOf(week);
		 } catch ( Exception e)
		 {
			 
		 }
		
		return WeekOfMonth;
	}

	/**
	 * Returns the full weekday name in the default locale (pattern "EEEE"), such as "Monday" in
	 * English; a parse failure returns a single space.
	 */
	public String getDayOfWeekName(String expr){

		String DayOfWeekName = " ";
		String valToBeProcessed = null;
		StringTokenizer st = new StringTokenizer(expr, "\\(");
		// keep the part after the last '('
		while(st.hasMoreElements()){
			valToBeProcessed = st.nextToken();
		}	

		StringTokenizer st2 = new StringTokenizer(valToBeProcessed, "\\)");
		 String todayStr = st2.nextToken();
		 try {
		 Date date = null;
		 SimpleDateFormat sdf=null;
			if(expr.contains("-")&&expr.contains(" ")&&expr.contains(":"))
			{
			 sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.ENGLISH);
			}else{
			 sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
			}
			 date = sdf.parse(todayStr.replaceAll("'", ""));
		
		  SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE"); 
		  DayOfWeekName =  dayFormat.format(date);
		 } catch (Exception e)
		 {
			 
		 }
		
		return DayOfWeekName;
	}

	public String getDayOfWeekIndex(String expr){

		String DayOfWeekIndex = " ";
		String valToBeProcessed = null;
		StringTokenizer st = new StringTokenizer(expr, "\\(");
		// keep the part after the last '('
		while(st.hasMoreElements()){
			valToBeProcessed = st.nextToken();
		}	

		StringTokenizer st2 = new StringTokenizer(valToBeProcessed, "\\)");
		 String todayStr = st2.nextToken();
		 int dayOfTheWeekAsInteger=0;
		 try {
		 Date date = null;
		 SimpleDateFormat sdf=null;
			if(expr.contains("-")&&expr.contains(" ")&&expr.contains(":"))
			{
			 sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.ENGLISH);
			}else{
			 sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
			}
			  date = sdf.parse(todayStr.replaceAll("'", ""));
		
			 Calendar cal = Calendar.getInstance(); 
			 cal.setTime(date);
			 dayOfTheWeekAsInteger = cal.get(Calendar.DAY_OF_WEEK); // sunday 1 , monday 2 , ...
		 } catch (Exception e)
		 {
			 
		 }
		 // 0-sunday, 1-monday, 2-tuesday, 3-wednesday, 4-thursday, 5-friday, 6-saturday
		 dayOfTheWeekAsInteger=dayOfTheWeekAsInteger-1;
		// Unparsed input leaves the count at 0, so the result is "-1", not a space as in the
		// sibling functions.
		DayOfWeekIndex=""+dayOfTheWeekAsInteger;
		
		return DayOfWeekIndex;
	}

}
