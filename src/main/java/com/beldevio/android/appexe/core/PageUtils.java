package com.beldevio.android.appexe.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.beldevio.android.appexe.UIParts.ListFactory.GroupedListView;
import com.beldevio.android.appexe.UIParts.ListFactory.ListBaseView;
import com.beldevio.android.appexe.UIParts.ListFactory.ListSectionView;
import com.beldevio.android.appexe.UIParts.ListFactory.MobRemoteDBTableViewV2;
import com.beldevio.android.appexe.UIParts.MobButton;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.UIParts.MobPageOverlay;
import com.beldevio.android.appexe.UIParts.MobTileList;
import com.beldevio.android.appexe.UIParts.RecyclerView.MObDBRecyclerView;
import com.beldevio.android.appexe.UIParts.RecyclerView.MobRecycleView;
import com.beldevio.android.appexe.UIParts.RecyclerView.MyRecyclerViewAdapter;
import com.beldevio.android.appexe.core.pages.PageLayout;
import com.beldevio.android.appexe.utils.ConfigUtils;
import com.beldevio.android.appexe.utils.LogUtil;
import com.beldevio.android.appexe.utils.TokenFetcher;
import ac.d_2;
import b4.l_2;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import m8.a_2;
import z1.f_2;
import z1.i_2;

public class PageUtils {

    private static String cachedValue;
    public static StringBuffer buffer;
    public static int pendingCount = 0;
    public static int bufferOffset = 0;
    static String[] dateFormats = {"dd MMM yyyy HH:mm", "dd MMM yyyy", "dd MMM HH:mm", "dd MMM", "HH:mm"};
    static String[] usDateFormats = {"MM/dd/yy hh:mm a", "MM/dd/yyyy", "MM-dd HH:mm", "MM-dd", "HH:mm"};
    public static boolean isQueryDone = false;
    String fieldValue = "";
    private View targetView = null;

    // Pushes the current value into the target view on the UI thread.
    BroadcastReceiver valueReceiver = new a_2() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            AppExeMain.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (targetView.getClass().equals(MobLabelView.class)) {
                            ((MobLabelView) targetView).updateValue(fieldValue, getCurrentPage());
                        } else if (targetView.getClass().equals(MobEditText.class)) {
                            ((MobEditText) targetView).updateValue(fieldValue, getCurrentPage());
                        } else if (targetView.getClass().equals(MobButton.class)) {
                            ((MobButton) targetView).updateValue(fieldValue, getCurrentPage());
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    };

    /**
     * Truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
     */
    @Deprecated
    public static int floatToInt(float value) {
        return (int) value;
    }

    /**
     * Only the text before the first '-' is used as the key, so "user-name" looks up "user". A
     * value with no '-' gives null. If the key check or data.g() fails, the value comes back
     * unchanged.
     */
    private static String resolveSuffixed(f_2 data, String value) {

        if(!value.contains("-")) {
            return null;
        }

        StringBuilder prefix = new StringBuilder(value);
        prefix.delete(value.indexOf("-"), value.length());

        if (data.e(prefix.toString())) {
            f_2 nodeData = (f_2) data.i(prefix.toString());
            if (data.g() > 0) {
                String s = getFormValue(nodeData, value);
                // An empty form value is treated the same as a missing one and gives null.
                if (s != null && s.length() > 0)
                    return s;
                return null;
            }
        }
        return value;
    }



    /**
     * Resolves a tag to a view on the given page, or on the current page if none is given. List
     * pages first take the selected row from the list view, which has id 31 for TableView pages
     * and 255 for the others. The result then decides which lookup below applies.
     */
    public static View findViewOnPage(String tag, PageLayout activePage) {
        if (activePage == null) {
            activePage = getCurrentPage();
        }
        if (activePage == null) return null;

        if (activePage.getPageType() != null) {
            View target = null;
            if (activePage.getPageType().equalsIgnoreCase("TableViewList") || activePage.getPageType().equalsIgnoreCase("TableView")) {
                ListBaseView lv = null;
                lv = (ListSectionView) activePage.findViewById(31);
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
                // On pages that are not list pages, a direct hit by tag is returned at once. Only
                // a miss falls through to the overlay search.
                target = activePage.findViewById(PageUtils.getViewId(tag));
                if (target != null) return target;
            }

            // With no selected row, the tag is searched on the page and then only in the
            // "Dialog_0" overlay.
            if (target == null && activePage.getPageType() != null) {
                View rsult = activePage.findViewById(PageUtils.getViewId(tag));
                if (null == rsult && activePage.pageOverlays != null && activePage.pageOverlays.size() > 0) {
                    MobPageOverlay mobPageOverlay = activePage.pageOverlays.get("Dialog_0");
                    rsult = mobPageOverlay.findViewById(PageUtils.getViewId(tag));
                }
                if (null == rsult)
                    if (activePage.getPageType().equalsIgnoreCase("DbTableViewList")) {
                        rsult = (MObDBRecyclerView) activePage.findViewById(255);
                    }
                return rsult;
            } else {
                // This branch is reached only when a row is selected. The row only lets the search
                // go ahead: the tag is still looked up on the whole page and in "Dialog_0", not
                // inside the row.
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
     * @return Whether the Uri authority is DownloadsProvider.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * Works like findViewOnPage, but also searches tile lists in "Dialog_0". It also falls back to
     * the list view on RemoteTableViewList pages.
     */
    public static View findViewIncludingOverlays(String tag, PageLayout activePage) {
        if (activePage == null) {
            activePage = getCurrentPage();
        }
        if (activePage == null) return null;

        if (activePage.getPageType() != null) {
            View target = null;
            if (activePage.getPageType().equalsIgnoreCase("TableViewList") || activePage.getPageType().equalsIgnoreCase("TableView")) {
                ListBaseView lv = null;
                lv = (ListSectionView) activePage.findViewById(31);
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
                                    boolean hasUIPart = ((MobTileList) mobPo.fieldViews.get(i)).hasUiPart(tag);
                                    if (hasUIPart) {
                                        // This static flag is set here and never reset in this
                                        // class, so it stays true for later callers.
                                        isQueryDone = true;
                                        resultant = (MobTileList) mobPo.fieldViews.get(i);
                                        return resultant;
                                    }
                                }
                            }
                        }
                    }
                }
                // With no match, RemoteTableViewList and DbTableViewList pages return their list
                // view, which has id 255.
                if (null == resultant)
                    if (activePage.getPageType().equalsIgnoreCase("RemoteTableViewList")) {
                        resultant = (MobRecycleView) activePage.findViewById(255);
                    } else if (activePage.getPageType().equalsIgnoreCase("DbTableViewList")) {
                        resultant = (MObDBRecyclerView) activePage.findViewById(255);
                    }
                return resultant;
            } else {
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
        if (fileName == null) {
            return null;
        }
        File file = new File(base, fileName);
        if (file.exists()) {
            String pureName;
            String suffix;
            // The last dot splits name and extension, so "a.tar.gz" becomes "a.tar(1).gz". A
            // leading dot does not count, so ".env" becomes ".env(1)".
            int firstDotPos = fileName.lastIndexOf('.');
            if (firstDotPos > 0) {
                pureName = fileName.substring(0, firstDotPos);
                suffix = fileName.substring(firstDotPos);
            } else {
                pureName = fileName;
                suffix = "";
            }
            // Numbering starts at 1 and goes up until a name is free: "a.txt", then "a(1).txt",
            // "a(2).txt".
            int index = 0;
            while (file.exists()) {
                index++;
                fileName = pureName + "(" + index + ")" + suffix;
                file = new File(base, fileName);
            }
        }

        try {
            boolean created = file.createNewFile();
            if (!created) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }

        return file;
    }

    public static boolean isFileAttachment(f_2 fileObj) {
        if (fileObj.e("srcLocation")) {
            String source = ((i_2) fileObj.i("srcLocation")).toString();
            // A remote file with no "url" entry is never an attachment.
            if (source.contentEquals("remoteFile") && !fileObj.e("url")) {
                return false;
            }

            // A length is never negative, so once "filename" and "fileext" are both present this
            // returns true.
            if (fileObj.e("filename") && fileObj.e("fileext")
                    && (PageUtils.getFormValue(fileObj, "fileext").length() >= 0
                    || PageUtils.getFormValue(fileObj, "filename").length() > 0)) {
                return true;
            }
        } else if (fileObj.e("filename") && fileObj.e("fileext")
                && (PageUtils.getFormValue(fileObj, "fileext").length() >= 0
                || PageUtils.getFormValue(fileObj, "filename").length() > 0)) {
            return true;
        }

        if (fileObj.e("filename") && fileObj.e("fileext")) {
            if (PageUtils.getFormValue(fileObj, "fileext").length() > 0) {
                PageUtils.getFormValue(fileObj, "filename").length();
            }
        }
        return false;
    }

    // Turns an Azure blob URL into a MobServer download_video URL.
    public static String resolveBlobUrl(String url) {
        if (url != null && !url.equalsIgnoreCase("") && url.contains("blob.core.windows.net")) {
            URL resultant = null;
            try {
                String baseUrl = AppExeMain.getInstance().getSharedPreferences("CommSettings", Activity.MODE_PRIVATE).getString("BaseURL", "").replace("http", "https");
                String portUrl = AppExeMain.getInstance().getSharedPreferences("CommSettings", Activity.MODE_PRIVATE).getString("BaseURLPort", "");
                // The ':' is added only when a port is set. Otherwise the empty port string adds
                // nothing.
                baseUrl = baseUrl + (!portUrl.equalsIgnoreCase("") ? (":" + portUrl) : portUrl) + "/";
                String jwt = null;
                String mobServerUrl = "";
                // With external storage, the server URL comes from config and a JWT goes first in
                // the query. Otherwise there is no token and the URL is built from the saved base.
                if (AppExeMain.hasExternalStorage) {
                    jwt = TokenFetcher.fetchMobServerToken();
                    mobServerUrl = ConfigUtils.getConfigValue("MobServer", "apiURL");
                } else {
                    mobServerUrl = baseUrl + "mobserver";
                }
                resultant = new URL(mobServerUrl + "/download_video" + (jwt != null ? ("?jwt-token=" + jwt + "&") : "?") + "accountname=" + PageUtils.getAccountName(url) + "&containername=" + PageUtils.getContainerName(url) + "&filename=" + PageUtils.getFileName(url));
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
     * Keeps the part before ".blob.core" of what d_2.f returns. Any exception is printed and gives
     * null.
     */
    public static String getAccountName(String url) {
        try {
            return d_2.f(url, "//").split(".blob.core")[0];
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
     * Matching ignores case. Only "right" also centers vertically. Unknown values give NO_GRAVITY,
     * and a null align throws.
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

    public static boolean isCjkLocale()
    {
        // Compares only the language code of the default locale, so every region of these
        // languages counts.
        String[] cjkList = new String[]{"zh", "ja", "ko"};

        for (String lang : cjkList)

            if (Locale.getDefault().getLanguage().equals(lang))
                return true;

        return false;
    }

    public static String applyCapitalization(String capText, String text) {
        // The whole text is lowercased first, so any capitals not at a sentence or line start are
        // lost.
        if (capText.equalsIgnoreCase("Sentences")) {
            StringBuilder builder = new StringBuilder(text.toLowerCase());
            boolean foundNewLine = true;
            // Capitalizes the first non-blank character of the text and the first one after each
            // '.'.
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

            // Second pass: capitalizes the first non-blank character after each line separator.
            // The check compares one character with the separator, so it can only match a
            // one-character separator such as "\n".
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
            // Uses the default locale's case rules.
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
     * Counts only Hiragana, Katakana and CJK Unified Ideographs, so Hangul is not matched. Null or
     * empty input gives false.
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
            // Checks each UTF-16 unit on its own, so characters outside the BMP never match.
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
     * Date placeholders in the key are first resolved against the current page's data.
     */
    public static Bitmap loadBitmap(String key) {
        boolean isContainedPlaceHolder = PageUtils.containsDatePlaceholder(key);

        if (isContainedPlaceHolder) {
            key = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), key, null);
        }

        AssetManager assetManager = AppExeMain.getInstance().getResources().getAssets();
        // Any key that contains "http" or "null" anywhere, such as "nullicon.png", gives null.
        if (key.contains("http") || key.contains("null")) {
            return null;
        }

        Bitmap imageSource = null;
        InputStream inputStream = null;

        try {
            // Lists only the top level of the assets folder, so keys with a subfolder path are
            // never found.
            List<String> assetsList = Arrays.asList(assetManager.list(""));
            boolean isInAssetFolder=false;
            if(assetsList!=null){
                isInAssetFolder=assetsList.contains(key);
            }
            // A key that is not an asset gives null without an error.
            if (isInAssetFolder) {
                inputStream = assetManager.open(key);
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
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
            // The stream is closed in the try block and passed to l_2.a again here. This covers
            // the paths where decoding throws before the close.
            if (inputStream != null) {
                try {
                    l_2.a(inputStream);
                } catch (OutOfMemoryError e) {
                }
            }
        }
        return imageSource;
    }

}
