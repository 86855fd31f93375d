/*
 * Routes scripted app actions to the Android and app services that carry them out, and returns an
 * integer result code to the caller. Each action is a JSON entry with a category and an action
 * name. The six-argument dispatchAction reads the "category" parameter and hands the action to one
 * handler per family: view, control, communication, database, media, map, alert, sensor, motion,
 * email, contact, calendar, system and push. Many handlers first resolve bracket and variable
 * placeholders in string parameters against the current page's data, and several prefer row-click
 * data while the manager is marked loading. When a target page or part is not loaded yet, the
 * action is stored in EntryCache under the page name and 2 is returned; steps that finish later
 * through a picker, permission request, network callback or timer park their data in static fields
 * such as paramsOne, targetView and successActions. initialize() must run once before the handler
 * queue, the dialogs and analytics are used.
 */
package com.beldevio.android.appexe.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.beldevio.android.appexe.Actions.ActionExecutor;
import com.beldevio.android.appexe.UIParts.MobCamera2;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.UIParts.listeners.RemoteActionsCallback;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgrUtil;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.ConfigUtils;
import com.beldevio.android.appexe.utils.LogUtil;
import com.beldevio.android.appexe.utils.TokenFetcher;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import bootstrap.Bootstrap;
import http.HttpClient;
import model.ActionList;
import model.JsonObject;
import model.StringValue;
import com.microsoft.intune.mam.client.content.pm.MAMPackageManagement;
import com.beldevio.android.appexe.utils.QrScanner;
import app.sync.DatabaseSynchronizer;
import app.state.PlaceholderResolver;
import android.Manifest;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaActionSound;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import androidx.recyclerview.widget.RecyclerView;
import app.sound.SoundManager;
import com.google.zxing.common.BitMatrix;
import com.beldevio.android.appexe.Actions.ContDBAction;
import com.beldevio.android.appexe.Actions.ContRemoteServer;
import com.beldevio.android.appexe.Actions.ContactAction;
import com.beldevio.android.appexe.Actions.MapMarkerAction;
import com.beldevio.android.appexe.Actions.TransitionAction;
import com.beldevio.android.appexe.Actions.ViewAction;
import com.beldevio.android.appexe.Actions.ViewActionRunner;
import com.beldevio.android.appexe.Actions.ViewFocuser;
import com.beldevio.android.appexe.UIParts.ClearAK;
import com.beldevio.android.appexe.UIParts.DeleteMedia;
import com.beldevio.android.appexe.UIParts.ListFactory.DBListView;
import com.beldevio.android.appexe.UIParts.MobActionSheet;
import com.beldevio.android.appexe.UIParts.MobAlertDialog;
import com.beldevio.android.appexe.UIParts.MobAlertDialogV2;
import com.beldevio.android.appexe.UIParts.MobAudioBox;
import com.beldevio.android.appexe.UIParts.MobCamera;
import com.beldevio.android.appexe.UIParts.MobComboBox;
import com.beldevio.android.appexe.UIParts.MobEditableComboBox;
import com.beldevio.android.appexe.UIParts.MobEmailView;
import com.beldevio.android.appexe.UIParts.MobGadget;
import com.beldevio.android.appexe.UIParts.MobImageButton;
import com.beldevio.android.appexe.UIParts.MobImageView;
import com.beldevio.android.appexe.UIParts.MobNudge;
import com.beldevio.android.appexe.UIParts.MobPageOverlay;
import com.beldevio.android.appexe.UIParts.MobPageScrollView;
import com.beldevio.android.appexe.UIParts.MobProgressBar;
import com.beldevio.android.appexe.UIParts.MobTileList;
import com.beldevio.android.appexe.UIParts.MobUIProperty;
import com.beldevio.android.appexe.UIParts.MobVideoBox;
import com.beldevio.android.appexe.UIParts.MobVideoView;
import com.beldevio.android.appexe.UIParts.RecyclerView.MObDBRecyclerView;
import com.beldevio.android.appexe.UIParts.RecyclerView.MobRecycleView;
import com.beldevio.android.appexe.UIParts.RecyclerView.MyRecyclerViewAdapter;
import com.beldevio.android.appexe.UIParts.UIAttributes;
import com.beldevio.android.appexe.UIParts.UpdateAK;
import com.beldevio.android.appexe.UIParts.VideoUpload;
import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommServerHandler;
import com.beldevio.android.appexe.core.CommServerProtocol.CommServerHandler.ResponseData;
import com.beldevio.android.appexe.core.pages.PageFileResolver;
import com.beldevio.android.appexe.core.pages.SplitPageLayout;
import com.beldevio.android.appexe.utils.ViewTransitions;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import androidx.core.content.ContextCompat;
import data.DataMap;
import format.DateFormatter;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import mediapicker.ImagePickerBuilder;
import model.NumberValue;
import properties.PropertyReader;
import org.apache.commons.lang3.StringUtils;
import timer.RepeatingTimer;

/**
 * Only the private INSTANCE exists, and it is reached through getInstance(). Besides the instance
 * fields, many public static fields hold the data of whichever action ran last: target view, page,
 * success and error lists, upload parameters. Later actions overwrite them, so an asynchronous
 * step that reads one of them sees the value current when it finishes, not the one current when it
 * started.
 */
public final class ActionMgr {
    // Shared static instance
    private static final ActionMgr INSTANCE = new ActionMgr();

    /**
     * Taken from AppMgr in initialize(). Only SetAlarm and SetCountDown in handleTimerAction use
     * it, and it is null until initialize() has run.
     */
    private TimerActionManager timerManager;
    /**
     * Set to false by the SelectTab view action and to true by popToRootViewController. It is
     * public so other classes can read it.
     */
    public boolean busy = false;

    /**
     * Callbacks for remote requests keyed by request id, created on the first registerCallback.
     * onServerResponse removes an id's entry once the response for that id has been handled.
     */
    private HashMap<String, RemoteActionsCallback> remoteCallbacks;
    /**
     * Action data keyed by the same request ids as remoteCallbacks. onServerResponse reads the
     * entry's success or error list for the response's id and then removes the entry.
     */
    private HashMap<String, JsonObject> actionDataMap;
    public static ActionList currentActions;
    /**
     * Handler created in initialize() and returned by getActionHandler(). runActions and
     * runActionsForRow post action lists to it as Message objects, so those lists run when the
     * handler processes the message rather than inside the caller's own call.
     */
    private ActionHandler actionQueue;
    /**
     * Created in initialize() on AppExeMain. The StartWaitIndicator scope shows it with a custom
     * layout, and StopWaitIndicator or the optional timeout runnable dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Frame animation of the default wait indicator. It is read from the indicator image's
     * background and started only after the layout and background have been set.
     */
    private AnimationDrawable animation;
    /**
     * Untitled, transparent, non-cancelable dialog with the alertdialog layout, built once in
     * initialize(). statusLabel and infoLabel are its title and message views.
     */
    private Dialog activeDialog;
    private TextView statusLabel;
    private TextView infoLabel;
    /**
     * Handler() binds to the Looper of the thread that creates the singleton, which happens when
     * the class is first loaded. The wait-indicator timeout and the delayed dismiss are posted
     * here, and StopWaitIndicator clears everything pending on it at once.
     */
    final Handler mainHandler = new Handler();
    /**
     * Created in initialize(). getDataCount() reads its size, so calling it before initialize()
     * throws NullPointerException.
     */
    public ActionList dataList;
    public static ActionList pendingAction;
    /**
     * Created in initialize() and replaced with an empty list by resetBackAction().
     */
    public ActionList backAction;
    /**
     * Written only by setPaused() and returned by isLoading(). While true, insert, update,
     * DownloadMedia, setViewData and setImage resolve placeholders against the current page's
     * row-click data first; insert and update fall back to page data when that gives an empty
     * quoted value.
     */
    private boolean loading = false;
    /* The data of the running action, kept for the activity result that finishes it */
    public static JsonObject paramsOne;
    public static QrScanner currentSession;
    /**
     * Default "image". OpenGallery overwrites it only when its params contain "mediatype", so a
     * later gallery call without that key reuses the value left by the previous one.
     */
    public String mediaType = "image";
    /**
     * Read together with mediaType in OpenGallery to choose the document, spreadsheet, pdf,
     * presentation or zip picker. It is set only when "mediatype" is present in the params.
     */
    public String fileType = "";
    public static String currentPageKey;
    /**
     * Static view shared by several media and QR actions: executeExternalApp, QRScanner,
     * QRGenerate, OpenGallery and UploadFile all set it. The Volley listener in executeExternalApp
     * and the video branch of UploadMedia read it later, so a newer action that sets it first
     * changes which view they use.
     */
    public static View targetView;
    public JsonObject extraData;
    public static JsonObject cameraCallback;
    public static JsonObject pendingData;
    public static View footerView;
    public static View currentView;
    public static View currentContentView;
    /**
     * Timeout runnable of the last StartWaitIndicator with a non-zero timeout. It is posted on
     * mainHandler and is removed, together with everything else pending there, by
     * StopWaitIndicator.
     */
    Runnable pendingRunnable = null;
    /**
     * Entry of the last View, SelectTab, popViewController or popToRootViewController action, set
     * through saveLastActionData. UploadRecordsToRemoteDB also stores its action value here
     * directly.
     */
    public static JsonObject lastActionData;
    /**
     * Target page name of the last resetViewData. The runnable that resetViewData posts reads it
     * through getLastResponse after the method has already returned.
     */
    private String lastResponse;
    /**
     * Page found by the last resetViewData. It is an instance field rather than a local so the
     * posted refresh runnable can read it later; a newer resetViewData changes it before that
     * runnable runs.
     */
    PageContext currentPage = null;

    /* Running timers by name */
    private HashMap<String, RepeatingTimer> resultCache = new HashMap<>();
    public static MobCamera2 activeCamera;
    /**
     * File name from UploadRecordsToRemoteDB's "file" object, with placeholders resolved against
     * the current page data.
     */
    public static String cameraTag;
    /**
     * Camera side for SwitchCamera: the action's "side" value, or "rear" when the key is absent.
     */
    private String cameraSide;
    /* Recording the evaluator */
    public static DatabaseSynchronizer currentEvaluator = null;
    /**
     * True after SelectTab and false after View or TransitToSiblingView; no other code here writes
     * it.
     */
    public static boolean selectTabActive = false;
    /**
     * JPEG quality in percent. OpenGallery replaces it with its "imgquality" fraction times 100,
     * so "0.75" gives 75; a value that fails to parse is logged and leaves the previous quality in
     * place.
     */
    public static int imageQuality = 60;
    /**
     * Created in initialize(). logPageView needs it, so page-view logging before initialize()
     * throws.
     */
    private FirebaseAnalytics analytics;
    public static JsonObject cachedPageData;
    /**
     * Static page used by QR, gallery, sharing and progress-bar updates. OpenGallery replaces it
     * only when "targetPage" is given, so without that key it uses whatever page a previous action
     * stored here.
     */
    public static PageContext activePage = null;

    /**
     * Success and error lists of the last QRScanner or OpenGallery action, taken from the data's
     * "actions" object before the scanner or picker opens.
     */
    public static ActionList successActions;
    public static ActionList errorActions;
    // QR Scanner
    public static QrScanner qrScanner;
    /**
     * Reset to "" at each QRScanner start. The string "true", in any case, selects the custom
     * multi-scan layout instead of the single QR prompt.
     */
    public static String multiScan;
    /**
     * Part whose image SaveMedia is saving; it is found by resolved name on the target page.
     */
    public static View currentPageView;
    /**
     * Views named by OpenGallery's fileNameUI and fileSizeUI after their brackets are stripped; a
     * name that is not found leaves null.
     */
    public static View fileNameView;
    public static View fileSizeView;
    /**
     * File name from OpenGallery's "name" or UploadFile's file object. DownloadPdfTask sends it as
     * the upload name when its download finishes.
     */
    public static String mediaName;
    /**
     * UploadFile's params, read by DownloadPdfTask's upload. The video branch sets it to null and
     * keeps the params in videoUploadParams instead.
     */
    public static JsonObject paramsTwo;
    /**
     * Params kept by UploadFile's video branch and passed to VideoUpload for bundled videos.
     */
    public static JsonObject videoUploadParams;
    /**
     * Params of the last UploadRecordsToDB action, kept with paramsOne while the CSV picker is
     * open.
     */
    public static JsonObject uploadParams;
    /**
     * Views named in OpenGallery's refMediaList, in list order, for a multiple image selection; a
     * name that is not found adds null at its position.
     */
    public ArrayList<View> mediaViews;
    /**
     * Action data of the last StartGPS or StopGPS action, stored before either returns.
     */
    public JsonObject locationData;
    public static View activeView;
    public static JsonObject savedActionData;
    public static JsonObject savedActionValue;
    public static JsonObject savedUiItem;
    public ActionList pendingActions;
    public JsonObject actionParams;
    public static JsonObject previousActionData;
    public ActionList queuedActions;
    private String pageKeyPath;
    public static JsonObject sharedParams = null;

    /**
     * Private, so the eagerly created INSTANCE is the only object; initialize() does the setup a
     * constructor would otherwise do.
     */
    private ActionMgr() {
    }

    /**
     * Runs only when the "ssoEnable" preference in CommSettings equals "true" ignoring case;
     * otherwise the result stays -1. With it on, the result is 1 when ensureAccessToken returns
     * false and 3 when it returns true, and any exception is logged and keeps -1. The entry
     * argument is not read.
     */
    private int generateAccessToken(JsonObject entry, JsonObject actionConfig) {
        int actionResult = -1;
        try {
            SharedPreferences preferences = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
            String ssoEnabled = preferences.getString("ssoEnable", "");
            if (ssoEnabled != null && ssoEnabled.equalsIgnoreCase("true")) {
                if (!AppExeMain.getInstance().ensureAccessToken(actionConfig)) {
                    actionResult = 1;
                } else {
                    actionResult = 3;
                }
            }
        } catch (Exception e) {
            LogUtil.error("INSIDE-generateAccessToken", e.getMessage());
        }
        return actionResult;
    }

    public static ActionMgr getInstance() {
        return INSTANCE;
    }

    /**
     * A null view is skipped; otherwise the soft keyboard is hidden for the window holding that
     * view. TransitSidebar passes the activity's current focus, which is null when nothing has
     * focus, and any exception is only logged.
     */
    private void closeKeyboard(Context context, View view) {
        try {
            if (view != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception exception) {
            LogUtil.error("KeyBoard close", exception.getMessage());
        }
    }

    /**
     * The tracked name is "_ANALYTICS_##" plus the entry's pageTitle, passed through
     * PlaceholderResolver with no page data; a null entry or one without pageTitle gives the
     * prefix alone. The name is sent as a "page_view" event with a "page_title" parameter.
     */
    private void logPageView(JsonObject entry) {
        String analyticsTag = entry != null && entry.containsKey("pageTitle") ? entry.get("pageTitle").toString() : "";
        String trackingName = PlaceholderResolver.resolve("_ANALYTICS_##" + analyticsTag, null);
        Bundle trackingData = new Bundle();
        trackingData.putString("page_title", trackingName);
        analytics.logEvent("page_view", trackingData);
    }

    /**
     * Builds a remote-select request for a table export, encrypts its dataset, and opens the
     * download link in the browser package; the file is fetched by that app, not here. Returns 1
     * once the browser intent starts, and -1 after showing an alert when that package is missing.
     * The entry must carry servicename, table and resultFields, or a NullPointerException or
     * ClassCastException ends the call.
     */
    private int downloadCsv(JsonObject entry) {
        JsonObject payload = new JsonObject();
        // where, type and filename all go through the same two passes: bracket placeholders
        // against the current page's data first, then PlaceholderResolver with that same data.
        if (entry.get("where") != null) {
            String csvCondition = entry.get("where").toString();
            if (PageUtils.containsDatePlaceholder(csvCondition)) {
                csvCondition = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), csvCondition, null);
            }
            if (PlaceholderResolver.isSubstitutable(csvCondition)) {
                csvCondition = PlaceholderResolver.resolve(csvCondition, PageUtils.getCurrentPage().getPageData());
            }
            payload.put("where", new StringValue(csvCondition));
        }
        if (entry.get("type") != null) {
            String csvType = entry.get("type").toString();
            if (PageUtils.containsDatePlaceholder(csvType)) {
                csvType = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), csvType, null);
            }
            if (PlaceholderResolver.isSubstitutable(csvType)) {
                csvType = PlaceholderResolver.resolve(csvType, PageUtils.getCurrentPage().getPageData());
            }
            payload.put("type", new StringValue(csvType));
        } else {
            // Without a "type" entry the export type is "CSV".
            payload.put("type", new StringValue("CSV"));
        }
        payload.put("servicename", new StringValue(entry.get("servicename").toString()));
        // A missing or blank filename falls back to the table name, so table "orders" with no
        // filename gives "orders".
        if (entry.get("filename") == null || entry.get("filename").toString().trim().equalsIgnoreCase("")) {
            payload.put("filename", new StringValue(entry.get("table").toString()));
        } else {
            String fileName = entry.get("filename").toString();
            if (PageUtils.containsDatePlaceholder(fileName)) {
                fileName = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), fileName, null);
            }
            if (PlaceholderResolver.isSubstitutable(fileName)) {
                fileName = PlaceholderResolver.resolve(fileName, PageUtils.getCurrentPage().getPageData());
            }
            payload.put("filename", new StringValue(fileName));
        }
        payload.put("table", new StringValue(entry.get("table").toString()));
        SharedPreferences preferences = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
        String workspaceId = preferences.getString("projectid", "");
        String state = preferences.getString("projectstate", "");
        // With projectid "42", a state of "release" in any case gives "db_42_release", and any
        // other state, including an empty one, gives "db_42".
        String databaseName = state.equalsIgnoreCase("release")
                ? "db_" + workspaceId + "_release"
                : "db_" + workspaceId;
        payload.put("database", new StringValue(databaseName));

        ActionList fields = (ActionList) entry.get("resultFields");
        String fieldList = "";
        // Field names are joined with commas and no trailing comma: fields a, b and c give
        // "a,b,c", and an empty resultFields gives "".
        for (int index = 0; index < fields.size(); index++) {
            JsonObject field = (JsonObject) fields.get(index);
            fieldList = (index != fields.size() - 1)
                    ? fieldList + field.get("fieldname") + ","
                    : fieldList + field.get("fieldname");
        }
        payload.put("fields", new StringValue(fieldList));
        // These parameters are encrypted as a set by HttpClient.encryptParams, and only the
        // encrypted "dataset" value is kept; the other query values are appended from preferences
        // again when the URL is built below.
        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("llcommand", "sndmsg");
        requestParams.put("ak", AppExeMain.getInstance().getSharedPreferences(
                "CommSettings", Context.MODE_PRIVATE).getString("ak", ""));
        requestParams.put("command", "remoteselect");
        requestParams.put("version", AppExeMain.getInstance().getSharedPreferences(
                "CommSettings", Context.MODE_PRIVATE).getString("versionApp", ""));
        requestParams.put("os", "android");
        try {
            // If serializing the payload throws, the exception is logged and "dataset" is left out
            // of the map passed for encryption.
            requestParams.put("dataset", CommMgrUtil.getInstance().toJson(payload).toString());
        } catch (Exception exception) {
            LogUtil.logException(exception);
        }
        requestParams.put("project_id", workspaceId);
        String response = HttpClient.getInstance().encryptParams(requestParams).get("dataset");
        String dataset = "";
        try {
            // The encrypted dataset is URL-encoded as UTF-8 so it can sit in the query string; if
            // encoding throws, dataset stays empty.
            dataset = URLEncoder.encode(response, "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            LogUtil.logException(exception);
        }
        // An "http:" prefix in BaseURL becomes "https:", and a port is added with a colon only
        // when set, so port "8080" adds ":8080" before the trailing slash; an empty port adds
        // nothing.
        String baseUrl = AppExeMain.getInstance().getSharedPreferences(
                "CommSettings", Context.MODE_PRIVATE).getString("BaseURL", "").replace("http:", "https:");
        String port = AppExeMain.getInstance().getSharedPreferences(
                "CommSettings", Context.MODE_PRIVATE).getString("BaseURLPort", "");
        String portValue = port.equalsIgnoreCase("") ? "" : ":" + port;
        String resolvedUrl = baseUrl + portValue + "/";
        // When AppExeMain.hasExternalStorage is set, the base comes from ConfigUtils
        // "Comm"/"apiURL" and a jwt-token parameter carries the fetched token; otherwise the base
        // is the resolved URL plus "commapi".
        String token = AppExeMain.hasExternalStorage ? TokenFetcher.getToken() : null;
        StringBuffer url = new StringBuffer(
                (AppExeMain.hasExternalStorage ? ConfigUtils.getValue("Comm", "apiURL") : resolvedUrl + "commapi")
                        + "/comaction/downloadCSVFile?");

        url.append("llcommand=sndmsg")
                .append("&command=").append("remoteselect")
                .append("&ak=" + AppExeMain.getInstance().getSharedPreferences(
                        "CommSettings", Context.MODE_PRIVATE).getString("ak", ""))
                .append("&dataset=" + dataset)
                .append("&project_id=" + workspaceId)
                .append("&version=" + AppExeMain.getInstance().getSharedPreferences(
                        "CommSettings", Context.MODE_PRIVATE).getString("versionApp", ""))
                .append("&os=android")
                .append(AppExeMain.hasExternalStorage ? "&jwt-token=" + token : "");
        // getPackageInfo throws NameNotFoundException when the browser package is not installed,
        // which leaves chromeAvailable false and leads to the alert below.
        boolean chromeAvailable = false;
        Intent externalIntent = new Intent(Intent.ACTION_VIEW);
        externalIntent.setData(Uri.parse(url.toString()));
        // setPackage limits the intent to that one browser package, so only that app can handle
        // the link.
        externalIntent.setPackage("com.android.chrome");
        try {
            MAMPackageManagement.getPackageInfo(
                    AppExeMain.getInstance().getPackageManager(), "com.android.chrome", 0);
            chromeAvailable = true;
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
        }
        if (chromeAvailable) {
            AppExeMain.getInstance().startActivity(externalIntent);
            return 1;
        }
        // Without the browser the action fails with -1; the alert's OK button opens the store
        // listing for it instead of the download.
        AlertDialog alert = new com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder(AppExeMain.getInstance()).create();
        alert.setTitle("Info");
        alert.setMessage("Please download chrome to download the file");
        alert.setButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppExeMain.getInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.android.chrome")));
            }
        });
        alert.show();
        return -1;
    }

    /**
     * Result 1 when startSignIn returns false, 3 when it returns true, and -1 on any exception.
     * The entry argument is not read.
     */
    private int removeAccessToken(JsonObject entry, JsonObject actionConfig) {
        int actionResult = -1;
        try {
            if (!AppExeMain.getInstance().startSignIn(actionConfig)) {
                actionResult = 1;
            } else {
                actionResult = 3;
            }
        } catch (Exception e) {
            LogUtil.error("INSIDE-removeAccessToken", e.getMessage());
            actionResult = -1;
        }
        return actionResult;
    }

    /**
     * Any earlier entry held under "PHYSICAL_ACTIVITY_ACTION_HOLD" is replaced with this action
     * data before permissions are requested, so the hold keeps only the latest action. Returns 3
     * after a connect starts, and -2 when permission code 777 is not granted yet or no device is
     * named.
     */
    private int handleActivityAction(JsonObject entry, JsonObject actionConfig, JsonObject actionData) {
        EntryCache.getInstance().removeQueued("PHYSICAL_ACTIVITY_ACTION_HOLD");
        EntryCache.getInstance().addQueued("PHYSICAL_ACTIVITY_ACTION_HOLD", actionData);
        if (AppExeMain.getInstance().requestPermissionsFor(777)) {
            // The hold is drained as soon as permission is granted, before the device check, so a
            // blank device also leaves nothing held.
            EntryCache.getInstance().drainQueued("PHYSICAL_ACTIVITY_ACTION_HOLD");
            if (entry.containsKey("device") && !entry.get("device").toString().trim().equalsIgnoreCase("")) {
                String deviceName = entry.get("device").toString();
                // Resolving a device placeholder also sets the static activePage to the current
                // page as a side effect.
                if (PageUtils.containsDatePlaceholder(deviceName)) {
                    activePage = PageUtils.getCurrentPage();
                    deviceName = PageUtils.resolveValue(activePage.getPageData(), deviceName, null);
                }
                // A device name equal to the tested literal, in any case, selects
                // GarminApiIntegration; every other name selects GoogleFitIntegration. Both
                // branches clear the "activitydata" table first, and a SQLException there is
                // logged without stopping the connect.
                if (!deviceName.equalsIgnoreCase("Garmin")) {
                    try {
                        DbManager.getInstance().clearTable("activitydata");
                    } catch (SQLException sQLException) {
                        LogUtil.logException(sQLException);
                    }
                    new GoogleFitIntegration(entry, actionConfig).connect();
                    return 3;
                }
                try {
                    DbManager.getInstance().clearTable("activitydata");
                } catch (SQLException sQLException) {
                    LogUtil.logException(sQLException);
                }
                new GarminApiIntegration(entry, actionConfig).connect();
                return 3;
            }
        }
        return -2;
    }

    /**
     * Runs actionData's "error" list through a new ActionExecutor. Speech recognition calls it
     * when the target field cannot be found or is not a text field.
     */
    private void runErrorAction(JsonObject actionData) {
        ActionList errorActions = (ActionList) actionData.get("error");
        ActionExecutor executor = new ActionExecutor(errorActions);
        executor.execute();
    }

    /**
     * Package-level static accessors that take the manager explicitly; the anonymous runnables and
     * listeners below read the dialog and the saved response through them.
     */
    static Dialog getActiveDialog(ActionMgr mgr) {
        return mgr.activeDialog;
    }

    static ProgressDialog getProgressDialog(ActionMgr mgr) {
        return mgr.progressDialog;
    }

    static String getLastResponse(ActionMgr mgr) {
        return mgr.lastResponse;
    }

    /**
     * Reads "locale" from actionConfig, not from entry. A value with a placeholder is resolved
     * once and then resolved again as it stands; a plain value is wrapped in brackets first, so
     * "langField" is looked up as "[langField]" in the current page data. A non-empty result goes
     * to AppMgr.setLocale, whose result is returned; otherwise -1.
     */
    private int updateAppLocale(JsonObject entry, JsonObject actionConfig, JsonObject actionData) {
        int actionResult = -1;
        try {
            if (actionConfig.containsKey("locale") && !actionConfig.get("locale").toString().equalsIgnoreCase("")) {
                String localeValue = PageUtils.getFormValue(actionConfig, "locale");
                String resolvedLocale = null;
                boolean alreadyResolved = false;
                if (localeValue != null && PageUtils.containsDatePlaceholder(localeValue)) {
                    localeValue = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), localeValue, null);
                    alreadyResolved = true;
                }
                if (localeValue != null) {
                    String lookupKey = alreadyResolved ? localeValue : "[" + localeValue + "]";
                    resolvedLocale = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), lookupKey, null);
                }
                if (resolvedLocale != null && !resolvedLocale.equalsIgnoreCase("")) {
                    actionResult = AppMgr.getInstance().setLocale(resolvedLocale);
                }
            }
        } catch (Exception e) {
            LogUtil.error("INSIDE-updateAppLocale", e.getMessage());
        }
        return actionResult;
    }

    /**
     * Needs "key" and "value" with a non-empty key, else -1. The value is resolved for page
     * placeholders, then by PlaceholderResolver without page data, and
     * PlaceholderResolver.setVariable's result is returned; an empty value is stored as empty.
     */
    private int updateAppVariables(JsonObject entry) {
        int actionResult = -1;
        try {
            if (entry.containsKey("key") && entry.containsKey("value") && !entry.get("key").toString().equalsIgnoreCase("")) {
                String variableKey = entry.get("key").toString();
                String variableValue = entry.get("value").toString();
                if (PageUtils.containsDatePlaceholder(variableValue)) {
                    variableValue = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), variableValue, null);
                }
                if (PlaceholderResolver.isSubstitutable(variableValue)) {
                    variableValue = PlaceholderResolver.resolve(variableValue, null);
                }
                actionResult = PlaceholderResolver.setVariable(variableKey, variableValue);
            }
        } catch (Exception e) {
            LogUtil.error("INSIDE-updateAppVariables", e.getMessage());
        }
        return actionResult;
    }

    /**
     * The file is named after pdfFileName, with ".pdf" appended when it has none: "report" gives
     * "report.pdf" in the app files directory.
     */
    private File saveStreamAsPdf(InputStream fromStream, String pdfFileName) {
        return saveStreamToFile(fromStream, pdfFileName.contains(".pdf") ? pdfFileName : pdfFileName + ".pdf");
    }

    /**
     * Copies the stream into the app files directory under fileName as given. An IOException at
     * any step returns null instead of a file.
     */
    private File saveStreamToFile(InputStream fromStream, String fileName) {
        try {
            // FileOutputStream truncates an existing file of the same name, so copying the same
            // asset again replaces the earlier copy.
            File outputFile = new File(AppExeMain.getInstance().getFilesDir(), fileName);
            OutputStream out = new FileOutputStream(outputFile);
            byte[] buffer = new byte[1024];
            int readLength;
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            while ((readLength = fromStream.read(buffer)) > 0) {
                out.write(buffer, 0, readLength);
            }
            out.close();
            fromStream.close();
            return outputFile;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Only result 1 runs the list with the flag true; every other value runs it with false.
     * msgType is not read, and the call is synchronized on the singleton.
     */
    public synchronized void executeAsync(ActionList actions, int msgType, int result) {
        if (result == 1) {
            executeActionsWithFlag(actions, true);
        } else {
            executeActionsWithFlag(actions, false);
        }
    }

    /**
     * Null or empty lists post nothing. The list goes in obj and msgType in arg1; msgType 2 first
     * clears the paused state, which also clears the current page's row-click data. actionQueue
     * must exist, so initialize() has to have run first.
     */
    public void runActions(ActionList actions, int msgType) {
        if (actions != null && actions.size() > 0) {
            Message sessionMessage = new Message();
            sessionMessage.obj = actions;
            sessionMessage.arg1 = msgType;

            //setting pause
            if (msgType == 2) {
                setPaused(false);
            }
            ActionMgr.getInstance().getActionHandler().sendMessage(sessionMessage);
        }
    }

    /**
     * Like runActions but also passes result in arg2. Result 1 marks the manager paused, so
     * isLoading() is true before posting and the row's actions resolve placeholders from row-click
     * data.
     */
    public void runActionsForRow(ActionList actions, int msgType, int result) {
        if (actions != null && actions.size() > 0) {
            Message sessionMessage = new Message();
            sessionMessage.obj = actions;
            sessionMessage.arg1 = msgType;
            sessionMessage.arg2 = result;

            //setting pause
            if (result == 1) {
                setPaused(true);
            }
            ActionMgr.getInstance().getActionHandler().sendMessage(sessionMessage);
        }
    }

    /**
     * Runs the list at once on the calling thread through a new ActionExecutor, unless
     * AppMgr.executionBlocked or ExecutionGuard is set; in that case the list is dropped without
     * running or being queued.
     */
    public synchronized void executeActions(ActionList actions) {
        if (!AppMgr.getInstance().executionBlocked && !ExecutionGuard.getInstance().isBlocked()) {
            new ActionExecutor(actions).execute();
        }
    }

    /**
     * Same guard as executeActions, passing the flag through to executeWithFlag.
     */
    public synchronized void executeActionsWithFlag(ActionList actions, boolean flag) {
        if (!AppMgr.getInstance().executionBlocked && !ExecutionGuard.getInstance().isBlocked()) {
            new ActionExecutor(actions).executeWithFlag(flag);
        }
    }

    /**
     * Stores AppExeMain.pendingToken under "androidid" in CommSettings with a synchronous commit
     * when it is non-null. Returns 1 whether or not a token was stored, and -1 only when an
     * exception is thrown.
     */
    int generateAppDeviceId() {
        try {
            SharedPreferences.Editor editor = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).edit();
            if (AppExeMain.getInstance().pendingToken != null) {
                editor.putString("androidid", AppExeMain.getInstance().pendingToken);
                editor.commit();
            }
            return 1;
        } catch (Exception e) {
            LogUtil.error("INSIDE-generateAppDeviceId", e.getMessage());
            return -1;
        }
    }

    public ActionHandler getActionHandler() {
        return actionQueue;
    }

    public ActionList getDataList() {
        return dataList;
    }

    /**
     * Throws NullPointerException before initialize() creates dataList.
     */
    public int getDataCount() {
        return dataList.size();
    }

    public ActionList getBackAction() {
        return backAction;
    }

    /**
     * Reads AppMgr's timer manager and context and AppExeMain's instance, so both must exist
     * first. A second call replaces dataList, backAction, the handler and both dialogs, dropping
     * whatever they held.
     */
    public void initialize() {
        timerManager = AppMgr.getInstance().getTimerManager();
        ContextHolder.getInstance().setContext(AppMgr.getInstance().getContext());
        Bootstrap.init();
        dataList = new ActionList();
        backAction = new ActionList();
        actionQueue = new ActionHandler();
        progressDialog = new ProgressDialog(AppExeMain.getInstance());
        activeDialog = new Dialog(AppExeMain.getInstance(), com.beldevio.android.appexe.copperpayroll.R.style.DialogStyle);
        // Window.FEATURE_NO_TITLE must be requested before setContentView, or the
        // call throws.
        activeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background leaves only the layout's own drawing visible.
        activeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        activeDialog.setContentView(com.beldevio.android.appexe.copperpayroll.R.layout.alertdialog);
        // Not cancelable, so back presses and touches outside do not close it.
        activeDialog.setCancelable(false);
        // The title and message views are looked up after setContentView, since they belong to the
        // inflated alertdialog layout.
        statusLabel = (TextView) activeDialog.findViewById(com.beldevio.android.appexe.copperpayroll.R.id.txt_tit);
        infoLabel = (TextView) activeDialog.findViewById(com.beldevio.android.appexe.copperpayroll.R.id.txt_msg);
        analytics = FirebaseAnalytics.getInstance(AppExeMain.getInstance());
    }

    public boolean isLoading() {
        return loading;
    }

    private void saveLastActionData(JsonObject actionData) {
        lastActionData = actionData;
    }

    /**
     * Two paths. With a "name", the raw "command" is fetched by HTTP GET and the response is
     * written into that part, and 3 is returned before the response arrives. Without a name,
     * command is resolved and handed to AppMgr.openExternalApp, whose result is returned. Only the
     * second path resolves placeholders in command.
     */
    public int executeExternalApp(JsonObject entry, final JsonObject actionConfig) {
        String command = PageUtils.getFormValue(entry, "command");
        LogUtil.debug("tester", "external app : " + command);
        if (entry.containsKey("name")) {
            String viewName = PageUtils.getFormValue(entry, "name");
            // The part name is resolved against the current page data when it has placeholders,
            // and the found view is kept in the static targetView that the response listener
            // reads.
            targetView = PageUtils.findViewOnPage(PageUtils.containsDatePlaceholder(viewName)
                    ? PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), viewName, null)
                    : viewName, PageUtils.getCurrentPage());
            // A new RequestQueue is created per call. A response runs actionConfig's "success"
            // list after filling the part, and a failure runs its "error" list; both only log the
            // body or error otherwise.
            Volley.newRequestQueue(AppExeMain.getInstance().getApplicationContext()).add(new StringRequest(Request.Method.GET, command,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Show the response in the target view when it is a text field or label
                            if (ActionMgr.targetView.getClass().getSimpleName().equalsIgnoreCase("MobEditText")) {
                                ((MobEditText) ActionMgr.targetView).setTextFromData(response, PageUtils.getCurrentPage());
                            } else if (ActionMgr.targetView.getClass().getSimpleName().equalsIgnoreCase("MobLabelView")) {
                                ((MobLabelView) ActionMgr.targetView).applyValue(response, PageUtils.getCurrentPage());
                            }
                            ActionList successActions = (ActionList) actionConfig.get("success");
                            new ActionExecutor(successActions).execute();
                            LogUtil.debug("Response", response);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ActionList errorActions = (ActionList) actionConfig.get("error");
                            new ActionExecutor(errorActions).execute();
                            LogUtil.debug("Error.Response", "" + error);
                        }
                    }));
            return 3;
        }
        // A missing command fails with -1.
        if (command == null) {
            return -1;
        }
        // Page placeholders are resolved only when there is a current page, and a null result
        // fails with -1.
        if (PageUtils.containsDatePlaceholder(command) && PageUtils.getCurrentPage() != null) {
            command = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), command, null);
            if (command == null) {
                return -1;
            }
        }
        if (PlaceholderResolver.isSubstitutable(command)) {
            command = PlaceholderResolver.resolve(command, null);
        }
        try {
            // Boolean.parseBoolean gives true only for "true" in any case, so "yes" or "1" opens
            // the app without encrypted parameters.
            if (entry.containsKey("encryptparam")) {
                boolean encryptParams = Boolean.parseBoolean(PageUtils.getFormValue(entry, "encryptparam"));
                return AppMgr.getInstance().openExternalApp(command, encryptParams);
            }
            PageUtils.getFormValue(entry, "name");
            return AppMgr.getInstance().openExternalApp(command, false);
        } catch (Exception e) {
            LogUtil.logException(e);
            return -1;
        }
    }

	public void resetBackAction() {
		backAction = new ActionList();
	}

	/**
	 * Asks AppExeMain to request the permission group for the code. The returned flag is ignored
	 * and exceptions are swallowed, so callers learn nothing about the outcome.
	 */
	public void notifyAppMain(int actionCode) {
		try {
			AppExeMain renderer = AppExeMain.getInstance();
			renderer.requestPermissionsFor(actionCode);
		} catch (Exception ex) {
		}
	}
	/* Set the triggering actions callback */
	public void registerCallback(RemoteActionsCallback callback, String name) {
		// Created on first use; registering the same name twice replaces the first callback.
		if (remoteCallbacks == null) {
			remoteCallbacks = new HashMap<String, RemoteActionsCallback>();
		}
		remoteCallbacks.put(name, callback);
	}
	/* Maps a particular set of data with the action name provided */
	public void registerParams(JsonObject actionData, String name) {
		// Created on first use; a second registration under the same name replaces the earlier
		// data.
		if (actionDataMap == null) {
			actionDataMap = new HashMap<String, JsonObject>();
		}
		actionDataMap.put(name, actionData);
	}

	/**
	 * Sets the loading flag that isLoading() returns. Unpausing also clears the current page's
	 * row-click data, so later resolution falls back to plain page data.
	 */
	public void setPaused(boolean isPaused) {
		loading = isPaused;
		if (!isPaused) {
			PageContext currentPage = PageUtils.getCurrentPage();
			if (currentPage != null) {
				currentPage.clearRowClickData();
			}
		}
	}

	public void startSpeechRecognition(JsonObject actionEntry, JsonObject actionVal,
									   final JsonObject actionData) {
		// Called by runSystemAction as (whole action, params, action lists). Without permission
		// group 4 the whole action is queued under "1142" and the permission is awaited for up to
		// three seconds; the recognizer is not started on that call. With permission the
		// "targetUI" part must be a MobEditText, or the error list runs.
		if (!AppExeMain.getInstance().hasPermissionsFor(4)) {
			/* Keep the action so it can be run again once the permission is granted */
			EntryCache.getInstance().addQueued(String.valueOf(1142), actionEntry);
			getInstance().waitUntilReady(4);
		} else {
			final MobEditText editText;
			try {
				editText = (MobEditText) PageUtils.findViewOnPage(
						actionVal.get("targetUI").toString(), PageUtils.getCurrentPage());
			} catch (Exception ex) {
				LogUtil.logException(ex);
				runErrorAction(actionData);
				return;
			}
			if (editText == null) {
				runErrorAction(actionData);
				return;
			}
			// A recognizer is created on each call. onEndOfSpeech stops listening, and onResults
			// writes the first match into the field and runs the success list. onError is empty,
			// so a recognition failure runs neither list.
			final SpeechRecognizer recognizer = SpeechRecognizer
					.createSpeechRecognizer(AppExeMain.getInstance());
			// Free-form language model with the device's default locale.
			Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
			intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
			intent.putExtra("android.speech.extra.LANGUAGE", Locale.getDefault());
			recognizer.setRecognitionListener(new RecognitionListener() {
				@Override
				public void onBeginningOfSpeech() {
				}

				@Override
				public void onBufferReceived(byte[] buffer) {
				}

				@Override
				public void onEndOfSpeech() {
					recognizer.stopListening();
				}

				@Override
				public void onError(int error) {
				}

				@Override
				public void onEvent(int eventType, Bundle params) {
				}

				@Override
				public void onPartialResults(Bundle partialResults) {
				}

				@Override
				public void onReadyForSpeech(Bundle params) {
				}

				@Override
				public void onResults(Bundle results) {
					// "results_recognition" is the SpeechRecognizer.RESULTS_RECOGNITION bundle
					// key; its list holds the recognized phrases.
					ArrayList<String> matches = results
							.getStringArrayList("results_recognition");
					/* Put the best match into the target text field */
					editText.setTextFromData(matches.get(0), PageUtils.getCurrentPage());
					ActionList successActions = (ActionList) actionData.get("success");
					new ActionExecutor(successActions).execute();
				}

				@Override
				public void onRmsChanged(float rmsdB) {
				}
			});
			recognizer.startListening(intent);
		}
	}

	/**
	 * Resolves targetURL with PlaceholderResolver before page placeholders, the reverse of
	 * downloadCsv and executeExternalApp, then issues a GET on a new RequestQueue. Returns 3 at
	 * once; the success list runs on a response and the error list on a failure, and the response
	 * body is only logged.
	 */
	public int executeHttpRequest(final JsonObject actionValue,
								  final JsonObject actionData) {
		String urlStr = PageUtils.getFormValue(actionValue, "targetURL");
		if (PlaceholderResolver.isSubstitutable(urlStr)) {
			urlStr = PlaceholderResolver.resolve(urlStr, null);
		}
		if (PageUtils.containsDatePlaceholder(urlStr) && PageUtils.getCurrentPage() != null) {
			urlStr = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), urlStr, null);
		}
		/* Do the request */
		com.android.volley.RequestQueue queue = com.android.volley.toolbox.Volley
				.newRequestQueue(AppExeMain.getInstance().getApplicationContext());
		// Request a string response from the provided URL.
		com.android.volley.toolbox.StringRequest stringRequest = new com.android.volley.toolbox.StringRequest(
				com.android.volley.Request.Method.GET, urlStr,
				new com.android.volley.Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						LogUtil.verbose("Response", response.toString());
						ActionList successActions = (ActionList) actionData
								.get("success");
						ActionExecutor ae = new ActionExecutor(successActions);
						ae.execute();
					}
				}, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				LogUtil.verbose("Error.Response", error + "");
				ActionList errorActions = (ActionList) actionData
						.get("error");
				ActionExecutor ae = new ActionExecutor(errorActions);
				ae.execute();
			}
		});
		// Add the request to the RequestQueue.
		queue.add(stringRequest);

		return 3;
	}

	/**
	 * Dispatches alert-category scopes by exact, case-sensitive name. result starts at 1; a "name"
	 * key whose value is null sets -1, which branches that do not assign result keep. The master
	 * page is the "targetPage" page when that key is given, else the current page.
	 */
	public int executeDialogAction(StringValue actionScopeValue,
									JsonObject actionData) {
		int result = 1;
		String name = "";
		PageContext masterPage;
		if (actionData.containsKey("name")){
			name = PageUtils.getFormValue(actionData, "name");
			if (name == null)
				result = -1;
		}
		if (actionData.containsKey("targetPage"))
			masterPage = PageUtils.findPageView(PageUtils
					.getFormValue(actionData, "targetPage"));
		else
			masterPage = PageUtils.getCurrentPage();

		// While AppExeMain.isBusy is set the sheet is refused with -2. Its destructive and close
		// buttons cancel the sheet and clear isBusy; markBusyBriefly runs right after show().
		if (actionScopeValue.toString().compareTo("ActionSheet") == 0) {
			if (AppExeMain.getInstance().isBusy) {
				return -2;
			}
			final MobActionSheet actionSheet = new MobActionSheet(
					AppMgr.getInstance().getContext(), actionData, masterPage);
			if (actionData.containsKey("destructiveButtonTitle")) {
				actionSheet.getHeaderButton().setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								actionSheet.cancel();
								AppExeMain.getInstance().isBusy = false;

							}
						});
			}
			Button closeButton = (Button) actionSheet.findViewById(Integer
					.parseInt("10"));
			if (closeButton != null) {
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						actionSheet.cancel();
						AppExeMain.getInstance().isBusy = false;
					}
				});
			}
			actionSheet.show();
			AppExeMain.getInstance().markBusyBriefly();

		} else if (actionScopeValue.toString().compareTo("StartWaitIndicator") == 0) {
			String timeOut;
			timeOut = PageUtils.getFormValue(actionData, "timeout");
			// timeout is in seconds: "5" posts a dismiss after 5000 ms, and "0" posts nothing. The
			// parse sits outside the try below, so a non-numeric timeout throws out of the method.
			if (timeOut != null) {
				if (Integer.parseInt(timeOut) != 0) {
					int time = Integer.parseInt(timeOut) * 1000;
					pendingRunnable = new Runnable() {
						@Override
						public void run() {
							try {
								if (getProgressDialog(ActionMgr.this).isShowing()) {
									getProgressDialog(ActionMgr.this).dismiss();
								}
							} catch (Exception ex) {

							}
						}
					};
					mainHandler.postDelayed(
							pendingRunnable,
							time);
				}
			}
			try {
				String messageType = PageUtils.getFormValue(actionData, "type");
				String message = PageUtils.getFormValue(actionData, "message");
				// Type "Custom" loads the image named by the indicator's filename and fileext, as
				// "spinner" and "png" give "spinner.png", and spins it a full turn every 2000 ms
				// without end; any other type uses the indicator_gray frame animation.
				if(messageType != null && messageType.equalsIgnoreCase("Custom")){
					JsonObject indocatorType = (JsonObject) actionData.get("indicator");
					String filename=PageUtils.getFormValue(indocatorType, "filename");
					String fileExt=PageUtils.getFormValue(indocatorType,"fileext");

					// setContentView follows show() because the dialog installs its own content
					// when first shown, which would replace a layout set before that.
					progressDialog.setCancelable(false);
					progressDialog.show();
					progressDialog.setContentView(R.layout.customizeprogressdialog);
					ImageView imageLoader = (ImageView) progressDialog.findViewById(R.id.main_progress);
					Drawable resourceImage = Drawable.createFromStream(PageUtils.openCachedFile(AppMgr.getInstance().getContext(), actionData, false, filename+"."+fileExt), "src");
					imageLoader.setBackground(resourceImage);
					TextView t = (TextView) progressDialog.findViewById(R.id.textView111);
					t.setText(message);

					RotateAnimation rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					rotate.setDuration(2000);
					rotate.setRepeatCount(Animation.INFINITE);
					imageLoader.startAnimation(rotate);

				}else {
					progressDialog.setTitle("wait..");
					progressDialog.setCancelable(false);
					progressDialog.show();
					progressDialog.setContentView(R.layout.customizeprogressdialog);
					ImageView imageLoader = (ImageView) progressDialog.findViewById(R.id.main_progress);
					imageLoader.setBackgroundResource(R.drawable.indicator_gray);
					TextView t = (TextView) progressDialog.findViewById(R.id.textView111);
					t.setText(message);
					animation = (AnimationDrawable) imageLoader.getBackground();
					animation.start();
				}
			} catch (Exception e) {
				// Any failure while building the indicator returns result as it stands, 1 or -1
				// for a null name, without reporting the error.
				return result;
			}
			result = 1;
		} else if (actionScopeValue.toString()
				.compareTo("StopWaitIndicator") == 0) {

			// Clears every pending callback on mainHandler, including a wait-indicator timeout,
			// then dismisses the progress dialog 200 ms later if it is still showing.
			mainHandler.removeCallbacksAndMessages(null);
			try {
				mainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (getProgressDialog(ActionMgr.this).isShowing()) {
							getProgressDialog(ActionMgr.this).dismiss();
						}
					}
				}, 200);
				result = 1;
			} catch (Exception e) {
				result = -1;
			}
		} else if (actionScopeValue.toString().compareTo("Alert") == 0) {
			final MobAlertDialogV2 am = new MobAlertDialogV2(AppMgr.getInstance().getContext(),
					actionData, masterPage);
			am.show();
			result = 1;
		} else if (actionScopeValue.toString().compareTo("ShowDialog") == 0) {
			// Shows the overlay with that name only when it exists and is hidden, refreshing its
			// content first; a missing or already visible overlay leaves result at its starting
			// value.
			if (masterPage.pageOverlays != null
					&& masterPage.pageOverlays.containsKey(name)) {
				MobPageOverlay theDialog = masterPage.pageOverlays.get(name);
				if (theDialog != null && !theDialog.isShowing()) {
					theDialog.refreshContent();
					theDialog.show();
					result = 1;
				}
			}
		} else if (actionScopeValue.toString().compareTo("HideDialog") == 0) {
			// A missing overlay map or name fails with -1; an overlay that is not showing leaves
			// result unchanged.
			if (masterPage.pageOverlays == null
					|| !masterPage.pageOverlays.containsKey(name)) {
				result = -1;
				return result;
			}
			MobPageOverlay theDialog = masterPage.pageOverlays.get(name);
			if (theDialog != null) {
				if (theDialog.isShowing()) {
					theDialog.dismiss();
					result = 1;
				}
			}
		} else if (actionScopeValue.toString().compareTo("Nudge") == 0) {
			// Constructing the MobNudge is the whole action; the object is not kept.
			new MobNudge(AppExeMain.getInstance(),
					actionData, masterPage);
			result = 1;
		}
		return result;
	}

	public int executeEventAction(StringValue actionScopeValue,
								   JsonObject actionData) {
		// The manager is built from actionData before the scope is checked. Scopes match ignoring
		// case, FindEvent also receives actionData, and an unknown scope returns -1.
		CalendarEventManager cem = new CalendarEventManager(actionData);
		if (actionScopeValue.toString().equalsIgnoreCase("FindEvent")) {
			return cem.queryEvents(actionData);
		} else if (actionScopeValue.toString()
				.equalsIgnoreCase("InsertEvent")) {
			return cem.insertEvent();
		} else if (actionScopeValue.toString()
				.equalsIgnoreCase("RemoveEvent")) {
			return cem.deleteEvent();
		} else if (actionScopeValue.toString()
				.equalsIgnoreCase("UpdateEvent")) {
			return cem.updateEvent();
		} else {
			return -1;
		}
	}

	public int executeAccountAction(StringValue actionScopeVal,
									 JsonObject actionVal, JsonObject actionData, JsonObject uiItem) {
		// Nothing runs until AppMgr reports ready.
		if (!AppMgr.getInstance().isReady()) {
			return -1;
		}
		if (actionScopeVal.toString().equalsIgnoreCase("ClearAk")) {
			// ClearAk resolves "userid" against the current page data, or null page data when
			// there is no page, then through PlaceholderResolver. A token is passed only when
			// hasExternalStorage, and 3 is returned before any reply; a missing userid passes
			// null.
			String userId = null;
			/* Extract the userid from the action data */
			if (actionVal.containsKey("userid")) {
				if (actionVal.get("userid") != null) {
					userId = actionVal.get("userid").toString();
					if (PageUtils.containsDatePlaceholder(userId)) {
						PageContext currentPage = PageUtils.getCurrentPage();
						JsonObject pageData = null;
						if (currentPage != null) {
							pageData = currentPage.getPageData();
						}
						userId = PageUtils.resolveValue(pageData, userId, null);
					}
					if (PlaceholderResolver.isSubstitutable(userId)) {
						userId = PlaceholderResolver.resolve(userId, null);
					}
				}
			}
			ClearAK.clearAk(actionData, userId, AppExeMain.hasExternalStorage
					? TokenFetcher.getToken() : null);
			return 3;
		} else if (actionScopeVal.toString().equalsIgnoreCase("UpdateAK")) {
			// UpdateAK sends only when "userid" is present and non-null, but returns 3 either way.
			String user = null;
			if (actionVal.containsKey("userid")) {
				if (actionVal.get("userid") != null) {
					user = actionVal.get("userid").toString();
					if (PageUtils.containsDatePlaceholder(user)) {
						PageContext currentPage = PageUtils.getCurrentPage();
						JsonObject pageData = null;
						if (currentPage != null) {
							pageData = currentPage.getPageData();
						}
						user = PageUtils.resolveValue(pageData, user, null);
					}
					if (PlaceholderResolver.isSubstitutable(user)) {
						user = PlaceholderResolver.resolve(user, null);
					}
					UpdateAK.sendAk(actionData, user, AppExeMain.hasExternalStorage
							? TokenFetcher.getToken() : null);
				}
			}
			return 3;
		} else if (actionScopeVal.toString().equalsIgnoreCase("GenerateAK")) {
			try {
				// Retry lists left by an earlier GenerateAK are cleared first; an exception there
				// is only logged.
				EntryCache.getInstance().removeRetry("GenerateAK-Success");
				EntryCache.getInstance().removeRetry("GenerateAK-Error");
			} catch (Exception ex) {
				LogUtil.debug("SMV-Clear", ex.getMessage());
			}
			/*
			 * We should queue the actions here, and run them after the
			 * result is given.
			 */
			final boolean eventsResult = CommMgr.getInstance().checkInitStatus(
					new RemoteActionsCallback() {
						@Override
						public void commMgrCallback(
								CommServerHandler.ResponseData responseData) {
							LogUtil.debug("GenerateAK", "SUCCESS  :: "
									+ (responseData.accessKey != null ? "[redacted]" : null));
							try {
								String theKey = responseData.accessKey;
								if (theKey != null && !theKey.equalsIgnoreCase("")) {
									/* A key was returned: run the success actions. */
									ActionList lal = EntryCache
											.getInstance()
											.takeRetry("GenerateAK-Success");
									if (lal != null && lal.size() > 0) {
										ActionExecutor ae = new ActionExecutor(
												lal);
										ae.execute();
									}
								} else {
									/* No key was returned: run the error actions. */
									ActionList lal = EntryCache
											.getInstance().takeRetry(
													"GenerateAK-Error");
									if (lal != null && lal.size() > 0) {
										ActionExecutor ae = new ActionExecutor(
												lal);
										ae.execute();
									}
								}
							} catch (Exception ex) {
								LogUtil.debug("Excep-executeGenerateAKaction",
										ex.getMessage());
							} catch (Error er) {
								LogUtil.debug("Error-executeGenerateAKaction",
										er.getMessage());
							}
						}
					});
			// The retry lists are filled only after checkInitStatus returns true, so the callback
			// finds them only when it runs after that return. A false result fails the action with
			// -1 without caching anything.
			if (eventsResult) {
				JsonObject dup = actionData.copy();
				try {
					/*
					 * We should attempt to add the events listed in this field
					 * to the cache.
					 */
					ActionList sList = (ActionList) dup.get("success");
					// Each success and error action is added one at a time under the fixed keys
					// "GenerateAK-Success" and "GenerateAK-Error" that the callback reads.
					if (sList != null && sList.size() > 0) {
						/*
						 * For each of the actions listed in this action list,
						 * we should add them to the EntryCache.
						 */
						for (int i = 0; i < sList.size(); i++) {
							EntryCache.getInstance().addRetry("GenerateAK-Success",
									(JsonObject) sList.get(i));
						}
					}
					/*
					 * We should attempt to add the events listed in this field
					 * to the cache.
					 */
					ActionList eList = (ActionList) dup.get("error");
					if (eList != null && eList.size() > 0) {
						/*
						 * For each of the actions listed in this action list,
						 * we should add them to the EntryCache.
						 */
						for (int i = 0; i < eList.size(); i++) {
							EntryCache.getInstance().addRetry("GenerateAK-Error",
									(JsonObject) eList.get(i));
						}
					}
				} catch (Exception ex) {
					LogUtil.logException(ex);
				}
				return 3;
			} else {
				/*
				 * We should stop here and fail.
				 */
				return -1;
			}
		} else if (actionScopeVal.toString().equalsIgnoreCase("SynchronizeDB")) {
			return runEvaluator(actionVal, actionData);
		} else if (actionScopeVal.toString().equalsIgnoreCase("RemoteSelect")
				|| actionScopeVal.toString().equalsIgnoreCase(
						"RemoteNumRecords")) {
			// Remote select and record count need a current page. detectRecordsRow is copied from
			// the action value into the action data before ContDBAction.selectRemote runs with
			// false as its last argument.
			PageContext currentPage = PageUtils.getCurrentPage();
			if (currentPage == null)
				return -1;
			if (actionVal.containsKey("detectRecordsRow")) {
				actionData
						.put("detectRecordsRow", actionVal.get("detectRecordsRow"));
			}
			ContDBAction remoteActionHandler = new ContDBAction(actionVal,
					currentPage);
			return remoteActionHandler.selectRemote(actionData, actionScopeVal,
					false);
		} else if (actionScopeVal.toString().equalsIgnoreCase(
				"RemotedownloadRecords")) {
			return downloadCsv(actionVal);
		} else if (actionScopeVal.toString().equalsIgnoreCase("UploadRecordsToRemoteDB")) {
			// Only type "excel", in any case, does anything here. The file name goes into the
			// static cameraTag after placeholder resolution, and the data is kept in paramsOne and
			// lastActionData.
			JsonObject fileAction = (JsonObject) actionVal.get("file");
			String fileLocation = "";
			if (fileAction.containsKey("filename")) {
				cameraTag = PageUtils.getFormValue(fileAction, "filename");
				//Process this with placeholder resolver now.
				if (PageUtils.containsDatePlaceholder(cameraTag)) {
					PageContext currentPage = PageUtils.getCurrentPage();
					JsonObject pageData = currentPage.getPageData();
					cameraTag = PageUtils.resolveValue(pageData, cameraTag, null);
				}
			}
			if (fileAction.containsKey("srcLocation")) {
				fileLocation = PageUtils.getFormValue(fileAction, "srcLocation");
			}
			if (PageUtils.getFormValue(actionVal, "type").equalsIgnoreCase(
					"excel")) {
				paramsOne = actionData;
				lastActionData = actionVal;
				// The "bundle" and "url" locations do nothing and "device" opens a picker; every
				// path except the permission request returns -2.
				if (fileLocation.equalsIgnoreCase("bundle")) {

				} else if (fileLocation.equalsIgnoreCase("device")) {
					/*
					 * Let the user pick an Excel file from the device.
					 */
					if (!getInstance().isReady(6)) {
						getInstance().notifyAppMain(6);
						return 3;
					}
					// A fresh progress dialog on AppExeMain is shown before the picker opens.
					AppExeMain.getInstance().progressDialog = new ProgressDialog(
							AppExeMain.getInstance());
					AppExeMain.getInstance().progressDialog.show();
					final String[] mimetypes = {"application/vnd.ms-excel",
							"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"};
					Intent intent = new Intent();
					intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
					intent.setAction(Intent.ACTION_GET_CONTENT);

					intent.setType("*/*");
					intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
					AppExeMain.getInstance().startActivityForResult(
							Intent.createChooser(intent, "Select Excel"),
							41000);

				} else if (fileLocation.equalsIgnoreCase("url")) {
				}
			}
			return -2;
		} else {
			// Any other scope clears DatabaseSynchronizer.synchRunning and is handed to
			// ContRemoteServer.handleAction with the UI item; its result is not used and 3 is
			// returned.
			DatabaseSynchronizer.synchRunning = false;
			ContRemoteServer crs = new ContRemoteServer();
			crs.handleAction(actionScopeVal, actionVal, actionData, uiItem);
		}
		return 3;
	}

	public int dispatchAction(StringValue actionName, JsonObject parameters, JsonObject recordMap)
    {
        // Contact actions, matched case-sensitively. Names other than the six listed keep the
        // default result 1, and RemovePerson calls checkContactExists as written.
        int actionRes = 1;

        if(actionName.toString().compareTo("FindPerson") == 0)
            actionRes = ContactAction.getInstance().loadContactsByKeyword(parameters, 1, AppMgr.getInstance().getContext());
        else if(actionName.toString().compareTo("InsertPerson") == 0)
            actionRes = ContactAction.getInstance().insertContact(parameters, 1, AppMgr.getInstance().getContext());
        else if(actionName.toString().compareTo("RemovePerson") == 0)
            actionRes = ContactAction.getInstance().checkContactExists(parameters, 1, AppMgr.getInstance().getContext());
        else if(actionName.toString().compareTo("UpdatePerson") == 0)
            actionRes = ContactAction.getInstance().updateContact(parameters, 1, AppMgr.getInstance().getContext());
        else if(actionName.toString().compareTo("CallContact") == 0)
            actionRes = ContactAction.getInstance().dialPhone(parameters, AppMgr.getInstance().getContext());
        else if(actionName.toString().compareTo("SelectPerson") == 0)
        {
            // SelectPerson stores the params and record map on AppExeMain, opens a picker for
            // phone entries under request code 42000, and returns 1 at once.
            int PICK_CONTACT = 42000;
            AppExeMain.getInstance().dataFileMap = parameters;
            AppExeMain.getInstance().detectRecordsMap = recordMap;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            AppExeMain.getInstance().startActivityForResult(intent, PICK_CONTACT);
       }

        return actionRes;
    }
	
	
	/**
	 * Either reloads one named list part or loads the records of a whole page. With a "name", the
	 * part is looked up on the "pageName" page or the current page, then in that page's "Dialog_0"
	 * overlay; combo boxes, editable combo boxes and tile lists reload with the resolved
	 * condition, and other part types fail with -1. With no part found, ChangeCondition and
	 * ChangeRemoteCondition load or queue at page level, and other names return -1.
	 */
	public int handleConditionChange(StringValue actionName, JsonObject mergedProps, JsonObject dataFileMap, final JsonObject actionJsonObject) {
        View maView = null;
        String pageName = "";
        PageContext newPageView = null;

        String actionname = actionName.toString();
        if (mergedProps.containsKey(
                "pageName")) {

            pageName = PageUtils.getFormValue(mergedProps,
                    "pageName");
            newPageView = PageUtils.findPageView(pageName);
        }
        // The part lookup runs only when no page is named or the named page exists.
        if ((pageName == null || pageName.equalsIgnoreCase("")) || (newPageView != null)) {
            if(mergedProps.containsKey("name")) {
                PageContext currPageView = PageUtils.getCurrentPage();
                // The named page is not the current one: look the component up on that page
                if (!pageName.equalsIgnoreCase("")
                        && newPageView != null
                        && newPageView.getPageID() != null
                        && !currPageView.getPageID().equalsIgnoreCase(pageName)) {
                    maView = newPageView
                            .findViewById(PageUtils
                                    .getViewId(PageUtils
                                            .getFormValue(
                                                    mergedProps,
                                                    "name")));
                    if (maView == null) {
                        if (newPageView.pageOverlays != null && newPageView.pageOverlays.size() > 0) {
                            // Only the overlay stored under "Dialog_0" is searched, and only when
                            // the page has overlays at all.
                            maView = newPageView.pageOverlays.get("Dialog_0").findViewById(PageUtils.getViewId(PageUtils.getFormValue(mergedProps, "name")));
                        }
                    }

                    // A third attempt repeats the page lookup; newPageView was found by pageName,
                    // so it runs only when that page's id differs from the name.
                    if(maView == null){
                        if (!pageName.equalsIgnoreCase("")) {
                            if (!newPageView.getPageID().equalsIgnoreCase(pageName)) {
                                maView = newPageView
                                        .findViewById(PageUtils
                                                .getViewId(PageUtils
                                                        .getFormValue(
                                                                mergedProps,
                                                                "name")));
                            }
                        }
                    }

                    if (maView != null) {
                        // Maybe the view is combo box
                        if (maView.getClass().equals(MobComboBox.class)) {
                            MobComboBox fairComboBox = (MobComboBox) maView;
                            String localWhereCond = null;
                            // The condition is the first present of localwhere, where and
                            // remotewhere, so with both where and remotewhere, where is used; with
                            // none of them it stays null.
                            if (mergedProps
                                    .containsKey("localwhere")) {
                                localWhereCond = PageUtils
                                        .getFormValue(
                                                mergedProps,
                                                "localwhere");
                            } else if (mergedProps
                                    .containsKey("where")) {
                                localWhereCond = PageUtils
                                        .getFormValue(
                                                mergedProps,
                                                "where");
                            } else if (mergedProps
                                    .containsKey("remotewhere")) {
                                localWhereCond = PageUtils
                                        .getFormValue(
                                                mergedProps,
                                                "remotewhere");
                            }

                            // PlaceholderResolver uses the current page's data, while bracket
                            // placeholders use the named page's data.
                            if (PlaceholderResolver.isSubstitutable(localWhereCond)) {
                                localWhereCond = PlaceholderResolver.resolve(localWhereCond, PageUtils.getCurrentPage().getPageData());
                            }

                            if (PageUtils.containsDatePlaceholder(localWhereCond)) {
                                localWhereCond = PageUtils.resolveValue(newPageView.getPageData(), localWhereCond, null);
                            }

                            String orderData = null;
                            if (mergedProps.containsKey("order")) {
                                orderData = PageUtils
                                        .getFormValue(
                                                mergedProps,
                                                "order");
                            }

                            if (PageUtils.containsDatePlaceholder(orderData)) {
                                orderData = PageUtils.resolveValue(newPageView.getPageData(), orderData, null);
                            }

                            // loadOnly is false only for ChangeCondition in any case; every other
                            // action name passes true.
                            boolean loadOnly = actionname.equalsIgnoreCase("ChangeCondition") ? false : true;
                            return fairComboBox.requestItems(
                                    localWhereCond, orderData,
                                    actionJsonObject, loadOnly);
                        } // maybe the view is Editable combo box
                        else if (maView.getClass().equals(MobEditableComboBox.class)) {
                            MobEditableComboBox autoComBox = (MobEditableComboBox) maView;

                            String localWhereCondition = null;
                            if (mergedProps.containsKey("localwhere")) {
                                localWhereCondition = PageUtils.getFormValue(mergedProps, "localwhere");
                            } else if (mergedProps.containsKey("where")) {
                                localWhereCondition = PageUtils.getFormValue(mergedProps, "where");
                            } else if (mergedProps.containsKey("remotewhere")) {
                                localWhereCondition = PageUtils.getFormValue(mergedProps, "remotewhere");
                            }

                            if (PlaceholderResolver.isSubstitutable(localWhereCondition)) {
                                localWhereCondition = PlaceholderResolver.resolve(localWhereCondition, PageUtils.getCurrentPage().getPageData());
                            }

                            if (PageUtils.containsDatePlaceholder(localWhereCondition)) {
                                localWhereCondition = PageUtils.resolveValue(newPageView.getPageData(), localWhereCondition, null);
                            }

                            String orderData = null;
                            if (mergedProps.containsKey("order")) {
                                orderData = PageUtils.getFormValue(mergedProps, "order");
                            }

                            if (PageUtils.containsDatePlaceholder(orderData)) {
                                orderData = PageUtils.resolveValue(newPageView.getPageData(), orderData, null);
                            }

                            return autoComBox.refreshItems(localWhereCondition, orderData);
                        } // maybe the view is tile list
                        else if (maView.getClass().equals(MobTileList.class)) {
                            if (maView.getClass().equals(MobTileList.class)) {
                                MobTileList tileList = (MobTileList) maView;
                                String localWhereCondition = null;
                                if (mergedProps.containsKey("localwhere")) {
                                    localWhereCondition = PageUtils.getFormValue(mergedProps, "localwhere");
                                } else if (mergedProps.containsKey("where")) {
                                    localWhereCondition = PageUtils.getFormValue(mergedProps, "where");
                                } else if (mergedProps.containsKey("remotewhere")) {
                                    localWhereCondition = PageUtils.getFormValue(mergedProps, "remotewhere");
                                }

                                if (PlaceholderResolver.isSubstitutable(localWhereCondition)) {
                                    localWhereCondition = PlaceholderResolver.resolve(localWhereCondition, PageUtils.getCurrentPage().getPageData());
                                }

                                if (PageUtils.containsDatePlaceholder(localWhereCondition)) {
                                    localWhereCondition = PageUtils.resolveValue(newPageView.getPageData(), localWhereCondition, null);
                                }

                                String orderData = null;
                                if (mergedProps.containsKey("order")) {
                                    orderData = PageUtils.getFormValue(mergedProps, "order");
                                }

                                if (PageUtils.containsDatePlaceholder(orderData)) {
                                    orderData = PageUtils.resolveValue(newPageView.getPageData(), orderData, null);
                                }

                                // Key presence, not the action name, decides first: localwhere
                                // reloads locally, and remotewhere reloads remotely with a token
                                // when hasExternalStorage. With only where, changeRemoteCondition
                                // reloads remotely and every other name locally.
                                if (mergedProps.containsKey("localwhere"))
                                    return tileList.reloadLocal(localWhereCondition);
                                else if (mergedProps.containsKey("remotewhere"))
                                    return tileList.reloadRemote(localWhereCondition, AppExeMain.hasExternalStorage ? TokenFetcher.getToken() : null);
                                else {
                                    if (actionName.toString().equalsIgnoreCase("changeRemoteCondition")) {
                                        return tileList.reloadRemote(localWhereCondition, AppExeMain.hasExternalStorage ? TokenFetcher.getToken() : null);
                                    } else if (mergedProps.containsKey("where")) {
                                        return tileList.reloadLocal(localWhereCondition);
                                    } else
                                        return tileList.reloadLocal(localWhereCondition);
                                }
                            }
                        } else if (maView != null) {
                            return -1;
                        }
                    }
                } else if (!pageName.equalsIgnoreCase("") && currPageView != null && currPageView.getPageID() != null && currPageView.getPageID().equalsIgnoreCase(pageName)) {
                    // The named page is the current one
                    maView = currPageView
                            .findViewById(PageUtils
                                    .getViewId(PageUtils
                                            .getFormValue(
                                                    mergedProps,
                                                    "name")));
                    // When the named page is the current page, the same search runs against the
                    // current page and its "Dialog_0" overlay.
                    if (maView == null) {
                        if (currPageView.pageOverlays != null && currPageView.pageOverlays.size() > 0) {
                            maView = PageUtils.getCurrentPage().pageOverlays.get("Dialog_0").findViewById(PageUtils.getViewId(PageUtils.getFormValue(mergedProps, "name")));
                        }
                    }
                    if(maView == null){
                        if (!pageName.equalsIgnoreCase("") && newPageView != null) {
                            if (!currPageView.getPageID().equalsIgnoreCase(pageName)) {
                                maView = newPageView
                                        .findViewById(PageUtils
                                                .getViewId(PageUtils
                                                        .getFormValue(
                                                                mergedProps,
                                                                "name")));
                            }
                        }
                    }
                    if (maView != null) {
                        // Maybe the view is combo box
                        if (maView.getClass().equals(MobComboBox.class)) {
                            MobComboBox fairComboBox = (MobComboBox) maView;
                            String localWhereCond = null;
                            if (mergedProps.containsKey("localwhere")) {
                                localWhereCond = PageUtils.getFormValue(mergedProps, "localwhere");
                            } else if (mergedProps.containsKey("where")) {
                                localWhereCond = PageUtils.getFormValue(mergedProps, "where");
                            } else if (mergedProps.containsKey("remotewhere")) {
                                localWhereCond = PageUtils.getFormValue(mergedProps, "remotewhere");
                            }


                            if (PlaceholderResolver.isSubstitutable(localWhereCond)) {
                                localWhereCond = PlaceholderResolver.resolve(localWhereCond, PageUtils.getCurrentPage().getPageData());
                            }

                            if (PageUtils.containsDatePlaceholder(localWhereCond)) {
                                localWhereCond = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), localWhereCond, null);
                            }

                            String orderData = null;
                            if (mergedProps.containsKey("order")) {
                                orderData = PageUtils.getFormValue(mergedProps, "order");
                            }

                            // This branch also passes the order through PlaceholderResolver, which
                            // the named-page branch does not.
                            if (PlaceholderResolver.isSubstitutable(orderData)) {
                                orderData = PlaceholderResolver.resolve(orderData, PageUtils.getCurrentPage().getPageData());
                            }

                            if (PageUtils.containsDatePlaceholder(orderData)) {
                                orderData = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), orderData, null);
                            }

                            boolean loadOnly = actionname.equalsIgnoreCase("ChangeCondition") ? false : true;

                            return fairComboBox.requestItems(localWhereCond, orderData, actionJsonObject, loadOnly);
                        } // maybe the view is Editable combo box
                        else if (maView.getClass().equals(MobEditableComboBox.class)) {
                            MobEditableComboBox autoComBox = (MobEditableComboBox) maView;

                            String localWhereCondition = null;
                            if (mergedProps.containsKey("localwhere")) {
                                localWhereCondition = PageUtils.getFormValue(mergedProps, "localwhere");
                            } else if (mergedProps.containsKey("where")) {
                                localWhereCondition = PageUtils.getFormValue(mergedProps, "where");
                            } else if (mergedProps.containsKey("remotewhere")) {
                                localWhereCondition = PageUtils.getFormValue(mergedProps, "remotewhere");
                            }

                            if (PlaceholderResolver.isSubstitutable(localWhereCondition)) {
                                localWhereCondition = PlaceholderResolver.resolve(localWhereCondition, PageUtils.getCurrentPage().getPageData());
                            }

                            if (PageUtils.containsDatePlaceholder(localWhereCondition)) {
                                localWhereCondition = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), localWhereCondition, null);
                            }

                            String orderData = null;
                            if (mergedProps.containsKey("order")) {
                                orderData = PageUtils.getFormValue(mergedProps, "order");
                            }

                            if (PageUtils.containsDatePlaceholder(orderData)) {
                                orderData = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), orderData, null);
                            }

                            return autoComBox.refreshItems(localWhereCondition, orderData);
                        } // maybe the view is tile list
                        else if (maView.getClass().equals(MobTileList.class)) {
                            if (maView.getClass().equals(MobTileList.class)) {
                                MobTileList tileList = (MobTileList) maView;
                                String localWhereCondition = null;
                                if (mergedProps.containsKey("localwhere")) {
                                    localWhereCondition = PageUtils.getFormValue(mergedProps, "localwhere");
                                } else if (mergedProps.containsKey("where")) {
                                    localWhereCondition = PageUtils.getFormValue(mergedProps, "where");
                                } else if (mergedProps.containsKey("remotewhere")) {
                                    localWhereCondition = PageUtils.getFormValue(mergedProps, "remotewhere");
                                }

                                if (PlaceholderResolver.isSubstitutable(localWhereCondition)) {
                                    localWhereCondition = PlaceholderResolver.resolve(localWhereCondition, PageUtils.getCurrentPage().getPageData());
                                }

                                if (PageUtils.containsDatePlaceholder(localWhereCondition)) {
                                    localWhereCondition = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), localWhereCondition, null);
                                }

                                String orderData = null;
                                if (mergedProps.containsKey("order")) {
                                    orderData = PageUtils.getFormValue(mergedProps, "order");
                                }

                                if (PageUtils.containsDatePlaceholder(orderData)) {
                                    orderData = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), orderData, null);
                                }
                                if (mergedProps.containsKey("localwhere"))
                                    return tileList.reloadLocal(localWhereCondition);
                                else if (mergedProps.containsKey("remotewhere"))
                                    return tileList.reloadRemote(localWhereCondition, AppExeMain.hasExternalStorage ? TokenFetcher.getToken() : null);
                                else {
                                    if (actionName.toString().equalsIgnoreCase("changeremotecondition")) {
                                        return tileList.reloadRemote(localWhereCondition, AppExeMain.hasExternalStorage ? TokenFetcher.getToken() : null);
                                    } else
                                        return tileList.reloadLocal(localWhereCondition);
                                }
                            }
                        } else if (maView != null) {
                            return -1;
                        }
                    }
                }

            }
        }
        // Page-level fallback. With the named page loaded, a non-zero builder mode loads records
        // with the merged properties, and builder mode 0 with the action's params after resolving
        // localwhere against the current page. Without the page, a copy with localwhere resolved
        // is queued under pageName and 2 is returned.
        if (actionname.equalsIgnoreCase("changeCondition")) {
            if (newPageView != null && newPageView.getPageID() != null && AppMgr.getInstance().getBuilderMode() != 0)
                return new ContDBAction(mergedProps,null).loadRecords(dataFileMap, newPageView, ContDBAction.rowCount);
            else if (newPageView != null && newPageView.getPageID() != null && AppMgr.getInstance().getBuilderMode() == 0) {
                JsonObject paramPropertiesObject = (JsonObject) actionJsonObject.copy().get("params");
                String localWhereCond = PageUtils.getFormValue(paramPropertiesObject, "localwhere");
                if (localWhereCond != null) {
                    if (PageUtils.containsDatePlaceholder(localWhereCond)) {
                        localWhereCond = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), PageUtils.getFormValue(paramPropertiesObject, "localwhere"), null);
                    }

                    paramPropertiesObject.put("localwhere", new StringValue(localWhereCond));
                }
                return new ContDBAction(paramPropertiesObject,null).loadRecords(dataFileMap, newPageView, ContDBAction.rowCount);
            } else {
                // Queue the action for the page so it runs when that page is shown
                final JsonObject actionObject = actionJsonObject.copy();
                JsonObject paramPropertiesObject = (JsonObject) actionObject.get("params");
                String localWhereCond = PageUtils.getFormValue(paramPropertiesObject, "localwhere");
                if (localWhereCond != null) {
                    if (PageUtils.containsDatePlaceholder(localWhereCond)) {
                        // For the queued copy, row-click data is preferred whenever the current
                        // page has any.
                        if (PageUtils.getCurrentPage().getRowClickPageData() != null)
                            localWhereCond = PageUtils.resolveValue(PageUtils.getCurrentPage().getRowClickPageData(), localWhereCond, null);
                        else
                            localWhereCond = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), PageUtils.getFormValue(paramPropertiesObject, "localwhere"), null);
                    }

                    paramPropertiesObject.put("localwhere", new StringValue(localWhereCond));
                }
                actionObject.put("params", paramPropertiesObject);
                // The queued copy keeps params but drops "actions".
                actionObject.remove("actions");
                EntryCache entryCache = EntryCache.getInstance();
                entryCache.addQueued(pageName, actionObject);
                return 2;
            }
        } else if (actionname.equalsIgnoreCase("ChangeRemoteCondition")) {
            // Only a loaded page whose type contains "Table" loads directly, as a remote list.
            // Otherwise the copy is queued with remotewhere resolved and 2 is returned;
            // remotewhere is written back only when the key was present.
            if (newPageView != null && newPageView.getPageID() != null && newPageView.getPageType().contains("Table"))
                return new ContDBAction(mergedProps,null).loadRecords(dataFileMap, newPageView, ContDBAction.remoteListType);
            else {
                final JsonObject actionObject = actionJsonObject.copy();
                JsonObject paramPropertiesObject = (JsonObject) actionObject.get("params");
                String remoteWhereCond = PageUtils.getFormValue(paramPropertiesObject, "remotewhere");
                try {
                    if (remoteWhereCond != null) {
                        if (PageUtils.containsDatePlaceholder(remoteWhereCond)) {
                            remoteWhereCond = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), PageUtils.getFormValue(paramPropertiesObject, "remotewhere"), null);
                        }
                    }
                } catch (Exception ex) {
                    LogUtil.logException(ex);
                }

                if (paramPropertiesObject.containsKey("remotewhere")) {
                    paramPropertiesObject.put("remotewhere", new StringValue(remoteWhereCond));
                }

                actionObject.put("params", paramPropertiesObject);
                actionObject.remove("actions");
                EntryCache entryCache = EntryCache.getInstance();
                entryCache.addQueued(pageName, actionObject);
                return 2;
            }
        }
        return -1;
	}

    /**
     * Opens the database when closed and fails with -1 if it still is not open. Select and record
     * counts run through ContDBAction on the current page. Other actions need a "table" matching a
     * known table ignoring case, except ChangeCondition without a table, which goes to
     * handleConditionChange; any exception in that part returns -1.
     */
    public int runDbAction(final StringValue action, final JsonObject params, final JsonObject callbackParams, JsonObject whole_action)
    {
        if(!DbManager.getInstance().isOpen())
        {
            DbManager.getInstance().init(AppMgr.getInstance().getContext());
            if(!DbManager.getInstance().isOpen())
            {
                return -1;
            }
        }

        if (action.toString().equalsIgnoreCase("Select"))
        {
            final PageContext pageLayout = PageUtils.getCurrentPage();
            if (pageLayout == null) {
                return -1;
            }

            ContDBAction contDBAction = new ContDBAction(params, pageLayout);
            return contDBAction.selectLocal(callbackParams);

        } else if (action.toString().equalsIgnoreCase("NumRecords") || (action.toString().equalsIgnoreCase("RemoteNumRecords"))) {

            final PageContext pageLayout = PageUtils.getCurrentPage();
            if (pageLayout == null)
            {
                return -1;
            }
            ContDBAction contDBAction = new ContDBAction(params, pageLayout);
            return contDBAction.countRecords(callbackParams);
        }
        else
        {
            try {
                if (!params.containsKey("table"))
                {
                    if(action.toString().equalsIgnoreCase("ChangeCondition")) {
                        return handleConditionChange(action, params, callbackParams, whole_action);
                    }
                    // Without a table, any action other than ChangeCondition succeeds with 1 and
                    // does nothing.
                    return 1;
                }
                String tableName = PageUtils.getFormValue(params, "table");
                // columnMap is fetched with the table name as given, before the case-insensitive
                // match below replaces the name with its stored spelling.
                JsonObject columnMap = DbManager.getInstance().getColumnMap(tableName);

                if (tableName == null)
                {
                    return -1;
                }

                // match the table name case-insensitively against the known tables
                boolean isvalid = true;
                final String[] tables = DbManager.getInstance().getTableSchemas().keys();
                for (String currentTable : tables) {
                    if (currentTable.equalsIgnoreCase(tableName)) {
                        tableName = currentTable;
                        isvalid = false;
                        break;
                    }
                }
                if (isvalid)
                {
                    return -1;
                }

                // Insert builds newRecord from the record's keys that name columns, checking each
                // value by column type. One invalid value fails the insert with -1 and no row is
                // inserted, though page data mirrored for earlier keys stays.
                if(action.toString().equalsIgnoreCase("insert"))
                {
                    if(!params.containsKey("record"))
                    {
                        return -1;
                    }
                    JsonObject record = (JsonObject) params.get("record");
                    JsonObject pageData = null;
                    final PageContext pageLayout = PageUtils.getCurrentPage();
                    if (pageLayout != null) {
                        pageData = pageLayout.getPageData();
                    }
                    if (record.size() <= 0)
                    {
                        return -1;
                    }

                    // on a split page layout the values also go to the last of the split pages
                    PageContext lastSplitPage = null;
                    // Layout type 4 pages mirror inserted values into a split page; after the loop
                    // the page kept is whichever one the key set yields last.
                    if (pageLayout.getPageLayoutType() == 4) {
                        try {
                            Iterator<String> map2It = SplitPageLayout.splitPages.keySet().iterator();
                            while (map2It.hasNext()) {
                                String key = map2It.next();
                                lastSplitPage = SplitPageLayout.splitPages.get(key);
                            }
                        } catch (Exception e) {

                        }
                    }
                    JsonObject newRecord = new JsonObject();
                    String[] keyArray = record.keys();
                    for (int i = 0, len = keyArray.length; i < len; i++) {
                        final String key = keyArray[i];
                        String actualKey = key;
                        // A bracketed key is resolved against the page data to find the column
                        // name; the value is still read with the raw key.
                        if (PageUtils.containsDatePlaceholder(key)) {
                            actualKey = PageUtils.resolveValue(pageData, key, null);
                        }

                        if (columnMap.containsKey(actualKey)) {
                            String rawValue;
                            if ((rawValue = PageUtils.getFormValue(record, key)) != null) {
                                String text = rawValue;
                                // A column that is both the autoinc and the primary column is left
                                // out of the insert.
                                if (columnMap.containsKey("autoinc")) {
                                    if (PageUtils.getFormValue(columnMap, "autoinc").equalsIgnoreCase(actualKey)) {
                                        if (PageUtils.getFormValue(columnMap, "primary").equalsIgnoreCase(actualKey)) {
                                            newRecord.remove(actualKey);
                                            continue;
                                        }
                                    }
                                }
                                // An empty value is processed only for TEXT columns; for any other
                                // type it is skipped and the column is left out.
                                if ((!text.equalsIgnoreCase("")) || (PageUtils.getFormValue(columnMap, actualKey).equalsIgnoreCase("TEXT"))) {
                                    // While loading, row-click data is tried first. A result still
                                    // containing "''" is redone against page data, and any
                                    // placeholder left after that gets one more page-data pass.
                                    if (PageUtils.containsDatePlaceholder(text)) {
                                        String resolvedValue = text;
                                        if (isLoading()) {
                                            if (pageLayout.getRowClickPageData() != null) {
                                                resolvedValue = PageUtils.resolveValue(pageLayout.getRowClickPageData(), text, null);
                                            }
                                        }
                                        if (resolvedValue.contains("''")) {
                                            text = PageUtils.resolveValue(pageData, text, null);
                                        } else {
                                            text = resolvedValue;
                                        }
                                        if (PageUtils.containsDatePlaceholder(text)) {
                                            text = PageUtils.resolveValue(pageData, text, null);
                                        }
                                    }
                                    if (PlaceholderResolver.isSubstitutable(text)) {
                                        text = PlaceholderResolver.resolve(text, null);
                                    }
                                    LogUtil.debug("msg", rawValue + "          " + tableName + "          -->key    " + actualKey + " " + PageUtils.getFormValue(columnMap, actualKey) + "    " + text);
                                    if (!text.equalsIgnoreCase("")) {
                                        if (PageUtils.getFormValue(columnMap, actualKey).equalsIgnoreCase("BOOLEAN")) {
                                            // Accepted boolean spellings, in any case: yes, no,
                                            // on, off, 0, 1, true, false.
                                            if (!((text.equalsIgnoreCase("yes")) || (text.equalsIgnoreCase("no")) || (text.equalsIgnoreCase("on")) || (text.equalsIgnoreCase("off")) || (text.equalsIgnoreCase("0")) || (text.equalsIgnoreCase("1")) || (text.equalsIgnoreCase("true")) || (text.equalsIgnoreCase("TRUE")) || (text.equalsIgnoreCase("FALSE")) || (text.equalsIgnoreCase("false")))) {
                                                return -1;
                                            }
                                        } else if (PageUtils.getFormValue(columnMap, actualKey).equalsIgnoreCase("DATE")) {
                                            // Slashes become dashes, so yyyy/MM/dd input becomes
                                            // yyyy-MM-dd; a value containing date('now') is stored
                                            // unchecked. Anything else must parse as yyyy-MM-dd.
                                            if (text.contains("/")) {
                                                text = text.replaceAll("/", "-");
                                            } else if (text.contains("date('now')")) {
                                                newRecord.put(actualKey, new StringValue(text));
                                                continue;
                                            }
                                            if (!DateFormatter.isValid("yyyy-MM-dd", text)) {
                                                return -1;
                                            }
                                        } else if (PageUtils.getFormValue(columnMap, actualKey).equalsIgnoreCase("TIMESTAMP WITH TIME ZONE")) {
                                            // When the raw value contained __NOW__ the resolved
                                            // text must be yyyy-MM-dd HH:mm; a datetime('now')
                                            // expression is stored unchecked; otherwise the text
                                            // may be with or without seconds.
                                            if (text.contains("/")) {
                                                text = text.replaceAll("/", "-");
                                            }
                                            if (rawValue.contains("__NOW__")) {
                                                if (!DateFormatter.isValid("yyyy-MM-dd HH:mm", text)) {
                                                    return -1;
                                                }
                                            } else if (text.contains("datetime('now')")) {
                                                newRecord.put(actualKey, new StringValue(text));
                                                continue;
                                            } else if ((!DateFormatter.isValid("yyyy-MM-dd HH:mm:ss", text)) && (!DateFormatter.isValid("yyyy-MM-dd HH:mm", text))) {
                                                return -1;
                                            }
                                        } else if (PageUtils.getFormValue(columnMap, actualKey).equalsIgnoreCase("REAL")) {
                                            // REAL values are only checked; the text is stored as
                                            // given, so "5" stays "5".
                                            try {
                                                Double.parseDouble(text);
                                            } catch (NumberFormatException ex) {
                                                return -1;
                                            }
                                        } else if (PageUtils.getFormValue(columnMap, actualKey).equalsIgnoreCase("TIME")) {
                                            if ((!DateFormatter.isValid("HH:mm:ss", text)) && (!DateFormatter.isValid("HH:mm", text))) {
                                                return -1;
                                            }
                                        } else if (PageUtils.getFormValue(columnMap, actualKey).equalsIgnoreCase("INTEGER")) {
                                            try {
                                                // "12" is kept, "abc" is dropped from the record,
                                                // and "true" fails the insert.
                                                Integer.parseInt(text);
                                            } catch (NumberFormatException ex) {
                                                // a non-integer value is stored empty, unless it reads as true
                                                if (Boolean.parseBoolean(text)) {
                                                    return -1;
                                                }
                                                text = "";
                                            }
                                        }
                                    }
                                    // TEXT columns are stored even when empty; other types drop an
                                    // empty value. Each stored value is also written to page data,
                                    // on the last split page when there is one, else on the
                                    // current page.
                                    if (PageUtils.getFormValue(columnMap, actualKey).equalsIgnoreCase("TEXT")) {
                                        newRecord.put(actualKey, new StringValue(text));
                                        if (lastSplitPage != null){
                                            lastSplitPage.putPageData(actualKey, new StringValue(text));
                                        }else {
                                            pageLayout.putPageData(actualKey, new StringValue(text));
                                        }
                                    } else {
                                        if (text.equalsIgnoreCase("")) {
                                            newRecord.remove(actualKey);
                                            continue;
                                        }

                                        newRecord.put(actualKey, new StringValue(text));
                                        if (lastSplitPage != null){
                                            lastSplitPage.putPageData(actualKey, new StringValue(text));
                                        }else {
                                            pageLayout.putPageData(actualKey, new StringValue(text));
                                        }
                                    }
                                }
                            }
                        }
                    }
                    LogUtil.debug("msg", tableName + "          -->" + newRecord.toString());
                    // A false return from insertRecord fails the action with -1; success returns
                    // 1.
                    boolean column = DbManager.getInstance().insertRecord(tableName, newRecord);
                    if (!column)
                    {
                        return -1;
                    }
                    return 1;
                }
                else if(action.toString().equalsIgnoreCase("update"))
                {
                    // Update needs page data, a where condition matching at least one row, and at
                    // least one valid column value; missing any of these gives -1.
                    LogUtil.verbose("joven", "update start : ");
                    JsonObject data = null;
                    final PageContext pageLayout = PageUtils.getCurrentPage();
                    if(pageLayout != null) {
                        data = pageLayout.getPageData();
                    }
                    if(data == null) {
                        return -1;
                    }
                    String where = PageUtils.getFormValue(params, "where");

                    LogUtil.verbose("joven", "raw where :  " + where);
                    // The where clause goes through PlaceholderResolver first and then bracket
                    // placeholders, using row-click data first while loading.
                    if (PlaceholderResolver.isSubstitutable(where)) {
                        where = PlaceholderResolver.resolve(where, PageUtils.getCurrentPage().getPageData());
                    }
                    if(PageUtils.containsDatePlaceholder(where)) {
                        String rowClickWhere = where;
                        if(isLoading()){
                            rowClickWhere = PageUtils.resolveValue(pageLayout.getRowClickPageData(), where, null);
                        }
                        if(rowClickWhere.contains("''")){
                            where = PageUtils.resolveValue(data, where, null);
                        }else{
                            where = rowClickWhere;
                        }
                        if (PageUtils.containsDatePlaceholder(where)) {
                            where = PageUtils.resolveValue(data, where, null);
                        }
                    }
                    LogUtil.verbose("joven", "resolved where :  " + where);
                    // an odd quote count means quotes inside the quoted value; escape them
                    if(where != null && where.contains("''")) {
                        // Only when more than two quotes are present and their count is odd is
                        // everything between the first and last quote re-escaped, with every quote
                        // inside doubled; an even count is left as it is.
                        int singleQuoteCnt = StringUtils.countMatches(where,"'");
                        if(singleQuoteCnt > 2) {
                            if(!(singleQuoteCnt%2 == 0)) {
                                String tempWhere = where.substring(where.indexOf("'")+1,where.lastIndexOf("'"));
                                where = where.replace(tempWhere, tempWhere.replaceAll("'", "''"));
                            }
                        }
                    }

                    JsonObject record = null;
                    if( params.containsKey("record") )
                    {
                        record = (JsonObject)params.get("record");
                    }
                    if(record != null)
                    {
                        int totalrecords = record.size();
                        if(totalrecords > 0)
                        {
                            String actualKey=null;

                            String[] keyArray = record.keys();
                            JsonObject newRecord = new JsonObject();
                            DataMap map = new DataMap(record);
                            for (final String key : keyArray) {
                                actualKey = key;
                                if(PageUtils.containsDatePlaceholder(key)){
                                    actualKey = PageUtils.resolveValue(data, key, null);
                                }

                                if( columnMap.containsKey(actualKey) ) {

                                    String fieldValue = map.getString(key);
                                    if(fieldValue != null) {
                                        // Update values lose every single quote, so "it's" is
                                        // stored as "its"; insert does not do this.
                                        if(fieldValue.contains("'")) {
                                            fieldValue = fieldValue.replace("'", "");
                                        }
                                        if (columnMap.containsKey("autoinc")) {
                                            if (PageUtils.getFormValue(columnMap, "autoinc").equalsIgnoreCase(actualKey)) {
                                                if (PageUtils.getFormValue(columnMap, "primary").equalsIgnoreCase(actualKey)) {
                                                    newRecord.remove(actualKey);
                                                    continue;
                                                }
                                            }
                                        }
                                        if ((!fieldValue.equalsIgnoreCase("")) || (PageUtils.getFormValue(columnMap, actualKey).equalsIgnoreCase("TEXT"))) {

                                            if (PageUtils.containsDatePlaceholder(fieldValue)) {
                                                String rowClickFieldValue = fieldValue;
                                                if (isLoading()) {
                                                    if (pageLayout.getRowClickPageData() != null) {
                                                        rowClickFieldValue = PageUtils.resolveValue(pageLayout.getRowClickPageData(), fieldValue, null);
                                                    }
                                                }
                                                // A row-click result that still has "''" or is blank
                                                // is redone against page data.
                                                if (rowClickFieldValue.contains("''") || rowClickFieldValue.trim().equalsIgnoreCase("")) {
                                                    fieldValue = PageUtils.resolveValue(data, fieldValue, null);
                                                } else {
                                                    fieldValue = rowClickFieldValue;
                                                }
                                                if (PageUtils.containsDatePlaceholder(fieldValue)) {
                                                    fieldValue = PageUtils.resolveValue(data, fieldValue, null);
                                                }
                                            }

                                            if (PlaceholderResolver.isSubstitutable(fieldValue)) {
                                                fieldValue = PlaceholderResolver.resolve(fieldValue, null);
                                            }
                                            if (!fieldValue.equalsIgnoreCase("")) {
                                                if (PageUtils.getFormValue(columnMap, actualKey).equalsIgnoreCase("BOOLEAN")) {
                                                    if (!((fieldValue.equalsIgnoreCase("yes")) || (fieldValue.equalsIgnoreCase("no")) || (fieldValue.equalsIgnoreCase("on")) || (fieldValue.equalsIgnoreCase("off")) || (fieldValue.equalsIgnoreCase("0")) || (fieldValue.equalsIgnoreCase("1")) || (fieldValue.equalsIgnoreCase("true")) || (fieldValue.equalsIgnoreCase("TRUE")) || (fieldValue.equalsIgnoreCase("FALSE")) || (fieldValue.equalsIgnoreCase("false")))) {
                                                        return -1;
                                                    }
                                                } else if (PageUtils.getFormValue(columnMap, actualKey).equalsIgnoreCase("DATE")) {
                                                    if (fieldValue.contains("/")) {
                                                        fieldValue = fieldValue.replaceAll("/", "-");
                                                    }
                                                    if (!DateFormatter.isValid("yyyy-MM-dd", fieldValue)) {
                                                        return -1;
                                                    }
                                                } else if (PageUtils.getFormValue(columnMap, actualKey).equalsIgnoreCase("TIMESTAMP WITH TIME ZONE")) {
                                                    if (fieldValue.contains("/")) {
                                                        fieldValue = fieldValue.replaceAll("/", "-");
                                                    }
                                                    if ((!DateFormatter.isValid("yyyy-MM-dd HH:mm:ss", fieldValue)) && (!DateFormatter.isValid("yyyy-MM-dd HH:mm", fieldValue))) {
                                                        return -1;
                                                    }
                                                } else if (PageUtils.getFormValue(columnMap, actualKey).equalsIgnoreCase("REAL")) {
                                                    try {
                                                        // REAL values are normalized through NumberValue, so
                                                        // "5" is stored as "5.0".
                                                        double value = new NumberValue(fieldValue).doubleValue();
                                                        fieldValue = "" + value;
                                                    } catch (NumberFormatException ex) {
                                                        return -1;
                                                    }
                                                } else if (PageUtils.getFormValue(columnMap, actualKey).equalsIgnoreCase("TIME")) {
                                                    if ((!DateFormatter.isValid("HH:mm:ss", fieldValue)) && (!DateFormatter.isValid("HH:mm", fieldValue))) {
                                                        return -1;
                                                    }
                                                } else if (PageUtils.getFormValue(columnMap, actualKey).equalsIgnoreCase("INTEGER")) {
                                                    try {
                                                        // INTEGER values are truncated, not rounded: "7.9"
                                                        // becomes "7".
                                                        fieldValue = "" + (int) new NumberValue(fieldValue).doubleValue();
                                                    } catch (NumberFormatException ex) {
                                                        return -1;
                                                    }
                                                }
                                            }
                                            if (PageUtils.getFormValue(columnMap, actualKey).equalsIgnoreCase("TEXT")) {
                                                newRecord.put(actualKey, new StringValue(fieldValue));
                                                // Update mirrors values with addSystemDatabaseEntry
                                                // on the current page, where insert uses
                                                // putPageData.
                                                pageLayout.addSystemDatabaseEntry(actualKey, new StringValue(fieldValue));
                                            } else {
                                                if (fieldValue.equalsIgnoreCase("")) {
                                                    newRecord.remove(actualKey);
                                                    continue;
                                                }
                                                newRecord.put(actualKey, new StringValue(fieldValue));
                                                pageLayout.addSystemDatabaseEntry(actualKey, new StringValue(fieldValue));
                                            }
                                        }
                                    }

                                }
                            }
                            if(newRecord.size() > 0) {
                                // code to check rows in the table based on the where condition
                                Cursor cursor = null;
                                int count = -1;
                                try {
                                    // Before updating, the table is queried with the same where
                                    // clause. If the database was closed (IllegalStateException)
                                    // it is reopened and queried once more; any other failure
                                    // leaves no cursor, and no matching row fails the update
                                    // without calling updateRecord.
                                    cursor = DbManager.getInstance().query(tableName, null, where, null, null, null, null);

                                } catch(IllegalStateException e) {
                                    // DbManager has been closed
                                    try {
                                        DbManager.getInstance().init(AppMgr.getInstance().getContext());
                                        cursor = DbManager.getInstance().query(tableName, null, where, null, null, null, null);
                                    } catch (Exception ex) {
                                        cursor = null;
                                    }

                                } catch (SQLException e) {
                                    cursor = null;
                                }
                                if(cursor != null && cursor.getCount() > 0) {
                                    count = 1;
                                }

                                try {
                                    cursor.close();
                                } catch (Exception e) {
                                    LogUtil.debug("Error in catch block", "" + e);
                                }

                                // if count is -1 means no record is present with the where condition
                                if(count == -1) {
                                    return -1;
                                }

                                boolean result = false;
                                try {
                                    // updateRecord also receives the page data; a false result or
                                    // a SQLException fails with -1.
                                    result = DbManager.getInstance().updateRecord(data, tableName, newRecord, where);
                                    if(!result) {
                                        return -1;
                                    }
                                } catch(SQLException e) {
                                    LogUtil.logException(e);
                                    return -1;
                                }
                                return 1;
                            }
                            else
                            {
                                return -1;
                            }
                        }
                        else
                        {
                            return -1;
                        }
                    }
                    else
                    {
                        return -1;
                    }
                }
                else if(action.toString().equalsIgnoreCase("delete"))
                {
                    // Delete builds its where clause by builder mode and page type; a blank clause
                    // deletes nothing and returns 1.
                    JsonObject _params = new JsonObject();
                    String where = PageUtils.getFormValue(params,"where");

                    LogUtil.verbose("joven", "local db delete raw : "+where);

                    // In builder mode 1 bracket placeholders are resolved against the current page
                    // data, and an empty result keeps the unresolved clause.
                    if(AppMgr.getInstance().getBuilderMode() == 1)
                    {
                        if (PageUtils.containsDatePlaceholder(where)) {
                            final PageContext pageLayout = PageUtils.getCurrentPage();
                            if( pageLayout != null )
                            {
                                String resolvedWhere = PageUtils.resolveValue(pageLayout.getPageData(), where, null);
                                if( resolvedWhere != null && resolvedWhere.length() > 0 )
                                {
                                    where = resolvedWhere;
                                }
                            }
                        }
                    }
                    else
                    {
                        final PageContext pageLayout = PageUtils.getCurrentPage();
                        // On a DbTableViewList page a non-empty clause has its bracket fields
                        // replaced from the first top-level value when that value is a JsonObject,
                        // else from the page data itself.
                        if(pageLayout.getPageType().equalsIgnoreCase("DbTableViewList"))
                        {
                            JsonObject data = null;
                            if(PageNavigator.getInstance().shouldTransferData(PageNavigator.getInstance().getCurrentNode().getName()))
                            {
                                data = PageUtils.getCurrentPage().getPageData();
                            }

                            if(data == null) data = pageLayout.getPageData();

                            if(data != null)
                            {
                                if( where.length() > 0 )
                                {
                                    String[] levelZeroKeys = data.keys();
                                    Object rowData = data.get(levelZeroKeys[0]);
                                    if ( rowData.getClass().equals(JsonObject.class) )
                                    {
                                        _params = (JsonObject)data.get(levelZeroKeys[0]);
                                    }
                                    else
                                    {
                                        _params = data;
                                    }
                                    where = MobListUtils.replaceBracketPlaceholders(where, _params);
                                }
                            }
                        }
                        else
                        {
                            // On other pages the configured clause is replaced. A single page-data
                            // entry is unwrapped, then a rowid value gives "rowid=" plus it, such
                            // as "rowid=12", and otherwise PageUtils.buildWhereClause builds the
                            // clause from all page data.
                            _params = new JsonObject();

                            JsonObject innerData = PageUtils.getCurrentPage().getPageData();
                            int size = innerData.size();
                            if( size == 1 )
                            {
                                String[] levelZeroKeys = innerData.keys();
                                _params = new JsonObject((JsonObject) innerData.get(levelZeroKeys[0]));
                            }
                            else
                            {
                                _params = new JsonObject(innerData);
                            }
                            if ( _params.containsKey("rowid") )
                            {
                                String rowid = PageUtils.getFormValue(_params, "rowid");
                                where = "rowid="+rowid;
                            }
                            else
                                where = PageUtils.buildWhereClause(innerData);
                        }
                    }
                    // A null clause at this point falls back to the page's own rowid when present.
                    if(where == null) {
                        _params = new JsonObject();

                        JsonObject innerData = PageUtils.getCurrentPage().getPageData();
                        if ( innerData.containsKey("rowid") )
                        {
                            String rowid = PageUtils.getFormValue(innerData, "rowid");
                            where = "rowid="+rowid;
                        }
                    }
                    if(where != null && where.length() > 0)
                    {
                        try {

                            // The value from deleteRecords is returned as the action result; a
                            // SQLException gives -1.
                            return DbManager.getInstance().deleteRecords(tableName, where);

                        } catch( SQLException e) {
                            LogUtil.logException(e);
                            return -1;
                        }
                    }
                    return 1;
                }
                else if(action.toString().equalsIgnoreCase("deleteAllRecords"))
                {
                    try{
                        DbManager.getInstance().clearTable(tableName);
                        return 1;
                    }catch( SQLException e) {
                        LogUtil.logException(e);
                        return -1;
                    }
                }
                else if(action.toString().equalsIgnoreCase("saveCSV") || action.toString().equalsIgnoreCase("loadCSV"))
                {
                    // saveCSV and loadCSV succeed with 1 and do nothing.
                    return 1;
                }

                else if(action.toString().equalsIgnoreCase("DownloadRecordsFromDB"))
                {
                    try{
                        // A missing where exports the whole table, and the exporter's return value
                        // is the action result.
                        String where = (params.get("where") != null ? params.get("where").toString() : "");
                        return DbManager.getInstance().exportToCsv(params.get("table").toString(), where, params.get("filename").toString(), null );
                    }catch (Exception e) { LogUtil.logException(e); return -1;}
                }
                else if(action.toString().equalsIgnoreCase("UploadRecordsToDB")) {
                    // The callback data and params are kept in the static paramsOne and
                    // uploadParams. Only a "device" source opens a picker; any other location
                    // returns 1.
                    paramsOne = callbackParams;
                    uploadParams = params;
                    JsonObject file = (JsonObject) params.get("file");
                    String srcLocation = (file.containsKey("srcLocation")) ? PageUtils.getFormValue(file, "srcLocation") : "";

                    if (srcLocation.equalsIgnoreCase("device")) {
                        // Without permission group 3 the whole action is queued under "112" and
                        // the permission is requested; 3 is returned.
                        if (ActionMgr.getInstance().isReady(3) == false) {
                            // not ready yet: queue the action and run it later
                            String str = String.valueOf(112);
                            EntryCache.getInstance().addQueued(str, whole_action);
                            ActionMgr.getInstance().notifyAppMain(3);
                            return 3;
                        } else {
                            // Opens a chooser for openable comma-separated-value files under
                            // request code 1001.
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("text/comma-separated-values");
                            AppExeMain.getInstance().startActivityForResult(Intent.createChooser(intent, "Open CSV"), 1001);
                            // the chosen file arrives through the activity result
                            return -2;
                        }
                    }
                    return 1;
                }
                else if(action.toString().equalsIgnoreCase("SetDeviceDatatoDB"))
                {
                    // The device-data path uses params as the entry, the callback data as the
                    // config and the whole action as the held data.
                    return handleActivityAction(params, callbackParams, whole_action);
                }
                return -1;
            }
            catch (Exception ex)
            {
                LogUtil.logException(ex);
                return -1;
            }
        }
    }

    /**
     * openMessageEditor builds and sends the email view at once and returns 1. canSendEmail
     * returns 1 when AppMgr says email can be sent; everything else, including a false
     * canSendEmail, returns -1.
     */
    public int executeEmailAction(StringValue sAction, JsonObject jActd) {
        if(sAction.toString().compareTo("openMessageEditor") == 0) {
            MobEmailView emailView = new MobEmailView(AppMgr.getInstance().getContext(), jActd);
            emailView.send();
            return 1;
        } else if(sAction.toString().compareTo("canSendEmail") == 0) {
            if (AppMgr.getInstance().canSendEmail()) {
                return 1;
            }
        }
        return -1;
    }
    
    
    /**
     * Called with the action lists as _this. A "name" key must hold a non-empty string. Supported
     * actions whose "targetPage" page is loaded return the MapMarkerAction result; when that page
     * is not loaded they fall through to the pending queue and return 2, while unsupported names
     * return -1 at once.
     */
    public int executeMapAction(StringValue sAction, JsonObject jActd, JsonObject jMsg, ActionList actionList, JsonObject _this) {
        if (jActd.containsKey("name")) {
            String name = PageUtils.getFormValue(jActd, "name");
            if (name == null || !(name.length() > 0)) {
                return -1;
            }
        }
        
        PageContext pageLayout  = null;
        String targetPage = "";
        if(jActd.containsKey("targetPage")) {
            targetPage = PageUtils.getFormValue(jActd, "targetPage");
            pageLayout = PageUtils.findPageView(targetPage);
        }
        
        ////Show particular location / region
        if( sAction.toString().equalsIgnoreCase("ShowLocationInfo") || sAction.toString().equalsIgnoreCase("ShowRegionInfo") || sAction.toString().equalsIgnoreCase("ShowAreaInfo")) {
            if(  pageLayout != null) {
                return new MapMarkerAction( jActd,  actionList,  pageLayout).showLocation();
            }
        }
        
        ////Opens bigger region
        else if( sAction.toString().equalsIgnoreCase("OpenTargetScope")) {
            if(  pageLayout != null) {
                return new MapMarkerAction( jActd,  actionList,  pageLayout).getMapRegion();
            }
        }
        
        ////Closes bigger region
        else if(sAction.toString().equalsIgnoreCase("CloseTargetScope")) {
            if(  pageLayout != null) {
                return new MapMarkerAction( jActd,  actionList,  pageLayout).getMapMode();
            }
        }
        
        ////open current position
        else if( sAction.toString().equalsIgnoreCase("OpenCurrentPosition")) {
            if(  pageLayout != null) {
                return new MapMarkerAction( jActd,  actionList,  pageLayout).updateLocation();
            }
        }
        
        ////close current position
        else if( sAction.toString().equalsIgnoreCase("CloseCurrentPosition")) {
            if(  pageLayout != null) {
                return new MapMarkerAction( jActd,  actionList,  pageLayout).getMapCenter();
            }
        }
        
        else if( sAction.toString().equalsIgnoreCase("AddPinMarker") || sAction.toString().equalsIgnoreCase("AddMarker")) {
            if(pageLayout != null) {
                return new MapMarkerAction( jActd,  actionList,  pageLayout).addMarker();
            }
        }
        
        ////Add multiple markers
        else if( sAction.toString().equalsIgnoreCase("AddMarkers")) {
            return -1;
        }
        
        ////Remove an existing marker
        else if( sAction.toString().equalsIgnoreCase("removeMarker")) {
            // removeMarker also runs when the current navigation node has a page view, even if no
            // target page was found; the marker action then gets a null page.
            if(PageNavigator.getInstance().getPageViews().containsKey(PageNavigator.getInstance().getCurrentNode().getName()) || (pageLayout != null)) {
                return new MapMarkerAction( jActd,  actionList,  pageLayout).removeMarker();
            }
        }
        
        ////Remove an existing markers
        else if( sAction.toString().equalsIgnoreCase("removeMarkers")) {
            if(pageLayout != null) {
                return new MapMarkerAction( jActd,  actionList,  pageLayout).getMapBounds();
            }
        }
        
        //// SHow all default markers
        else if( sAction.toString().equalsIgnoreCase("ShowDefaultMarkers")) {
            return -1;
        }
        
        
        ////show route from current position to the marker
        else if( sAction.toString().equalsIgnoreCase("ShowRoute")) {
            if(pageLayout != null) {
                return new MapMarkerAction( jActd,  actionList,  pageLayout).showRoute(jMsg);
            }
        }
        
        ////Clear route on map
        else if( sAction.toString().equalsIgnoreCase("ClearRoute")) {
            if(pageLayout != null) {
                return new MapMarkerAction( jActd,  actionList,  pageLayout).getMapState();
            }
        }
        
        ////Start Static Navigation Mode
        else if( sAction.toString().equalsIgnoreCase("startNavigation")) {
            return -1;
        }
        
        else if( sAction.toString().equalsIgnoreCase("stopNavigation")) {
            return -1;
        }
        
        else {
            return -1;
        }
        
        // No target page to act on yet: hand the action to the queue
        EntryCache.getInstance().addPending(targetPage, _this);
        return 2;
    }

    public int performAction(StringValue actionType, JsonObject actionParam, int actionid, JsonObject data) {
        // Media actions matched ignoring case. Each branch returns its own code; names not listed,
        // and branches that fall out of their block such as ShareVia, reach the final return 1.
        if (actionType.toString().equalsIgnoreCase("SaveMedia")) {

            // waitUntilReady gives no result, so SaveMedia goes on whether or not permission group
            // 3 was granted within three seconds.
            ActionMgr.getInstance().waitUntilReady(3);

            if (actionParam.containsKey("sourceUIPart")) {
                String name = PageUtils.getFormValue(actionParam, "sourceUIPart");
                String targetpage = PageUtils.getFormValue(actionParam, "targetPage");
                PageContext page = PageUtils.findPageView(targetpage);

                if (page == null)
                    return -1;
                if (PageUtils.containsDatePlaceholder(name))
                    name = PageUtils.resolveValue(page.getPageData(), name, null);
                currentPageView = PageUtils.findViewOnPage(name, page);
                if (currentPageView == null)
                    return -1;
                Bitmap bm = null;
                // For a MobImageView the bitmap comes from the image's background first and then
                // its drawable, each only when it is a BitmapDrawable.
                if (currentPageView.getClass().equals(MobImageView.class)) {
                    if (((MobImageView) currentPageView).imageView.getBackground() != null && ((MobImageView) currentPageView).imageView.getBackground() instanceof BitmapDrawable) {
                        bm = ((BitmapDrawable) ((MobImageView) currentPageView).imageView.getBackground()).getBitmap();
                    } else if (((MobImageView) currentPageView).imageView.getDrawable() != null && ((MobImageView) currentPageView).imageView.getDrawable() instanceof BitmapDrawable) {
                        bm = ((BitmapDrawable) ((MobImageView) currentPageView).imageView.getDrawable()).getBitmap();
                    }
                } else if (currentPageView.getClass().equals(MobImageButton.class)) {
                    // For a MobImageButton with a StateListDrawable, the last BitmapDrawable among
                    // the state children is used; a background of any other type is cast directly.
                    if (((MobImageButton) currentPageView).getBackground() instanceof StateListDrawable) {
                        StateListDrawable drawable = (StateListDrawable) ((MobImageButton) currentPageView).getBackground();
                        drawable.mutate();
                        Drawable.ConstantState constantState = drawable.getConstantState();
                        if (!(constantState instanceof DrawableContainer.DrawableContainerState))
                            return -1;
                        Drawable[] children = ((DrawableContainer.DrawableContainerState) constantState).getChildren();
                        bm = null;
                        for (Drawable child : children) {
                            if (child instanceof BitmapDrawable) {
                                bm = ((BitmapDrawable) child).getBitmap();
                            }
                        }
                    } else {
                        Drawable drawable = ((MobImageButton) currentPageView).getBackground();
                        bm = ((BitmapDrawable) drawable).getBitmap();
                    }
                }
                if (bm != null) {

                    // API 29 and later save through the gallery helper; older versions save to the
                    // pictures folder under the part name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        PageUtils.saveBitmapToGallery(AppMgr.getInstance().getContext(), bm);
                    else
                        PageUtils.saveBitmapToPictures(AppMgr.getInstance().getContext(), bm, name);
                    return 1;
                } else
                    return -1;
            }
        }
        if (actionType.toString().equalsIgnoreCase("Record")) {
            // actionid must be 2; dispatchAction always passes 2 for media actions.
            if (actionid != 2)
                return -1;
            // The part must exist on some page and on the current page, and its simple class name
            // picks the recorder.
            String cameraName = PageUtils.getFormValue(actionParam, "name");
            if (cameraName == null) {
                return -1;
            } else {
                if (PageUtils.findViewOnPage(cameraName, null) == null)
                    return -1;
            }
            MobCamera mobCamera = null;
            String currentView = null;
            try {
                currentView = PageUtils.getCurrentPage().findViewById(PageUtils.getViewId(cameraName)).getClass().getSimpleName();
            } catch (NullPointerException e) {
                return -1;
            }

            if (currentView.equalsIgnoreCase("MobCamera")) {
                if (actionid != 2)
                    return -1;
                mobCamera = (MobCamera) PageUtils.getCurrentPage().findViewById(PageUtils.getViewId(cameraName));
                if (mobCamera == null)
                    return -1;
                if (mobCamera.resumeCapture())
                    return 1;
                else
                    return -1;
            } else if (currentView.equalsIgnoreCase("MobAudioBox")) {
                MobAudioBox audioBox = (MobAudioBox) PageUtils.getCurrentPage().findViewById(PageUtils.getViewId(cameraName));
                if (audioBox == null)
                    return -1;
                if (audioBox.performRecordClick())
                    return 1;
            }
            return -1;
        }
        if (actionType.toString().equalsIgnoreCase("TakePhoto")) {
            ActionMgr.getInstance().waitUntilReady(3);
            // The camera permission must already be granted; TakePhoto does not request it and
            // fails with -1.
            if (ContextCompat.checkSelfPermission(AppExeMain.getInstance(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return -1;
            }
            String cameraName = PageUtils.getFormValue(actionParam, "name");

            View partView = null;
            if (cameraName == null) {
                return -1;
            } else {
                partView = PageUtils.findViewOnPage(cameraName, null);
                if (partView == null)
                    return -1;
            }
            String libray = PageUtils.getFormValue(actionParam, "library");
            if (libray == null)
                return -1;
            PageContext page = PageUtils.getCurrentPage();
            if (page == null)
                return -1;
            // The part is looked up in the page's view first and then on the page itself. When
            // that view is not a MobCamera, the part found by name is used if it is one.
            View view = page.getPageView().findViewById(PageUtils.getViewId(cameraName));
            if (view == null) {
                try {
                    view = page.findViewById(PageUtils.getViewId(cameraName));
                } catch (Exception e) {
                }
            }
            if (view == null)
                return -1;
            MobCamera mobCamera = null;

            if (view.getClass().equals(MobCamera.class))
                mobCamera = ((MobCamera) view);
            else if (partView.getClass().equals(MobCamera.class))
                mobCamera = ((MobCamera) partView);

            if (mobCamera != null) {
                if (libray.equalsIgnoreCase("RemoteDB")) {

                    // For RemoteDB a new request id gets a callback and, when data is present, the
                    // action data, so onServerResponse can match the reply to this photo. The
                    // shutter sound plays after the capture call.
                    RemoteActionsCallback cbm = new ContRemoteServer().createCallback();
                    String rid = CommMgr.getInstance().getResponseHandler().generateRequestId(1);
                    registerCallback(cbm, rid);
                    if (data != null)
                        registerParams(data, rid);

                    mobCamera.takePictureRemote(rid, data);
                    MediaActionSound sound = new MediaActionSound();
                    sound.play(MediaActionSound.SHUTTER_CLICK);

                    return -2;
                } else {
                    // Any other library value takes a local picture; the shutter sound plays only
                    // for "Local".
                    boolean isLocal = libray.equalsIgnoreCase("Local");
                    mobCamera.takePictureLocal(data);

                    if (isLocal) {
                        MediaActionSound sound = new MediaActionSound();
                        sound.play(MediaActionSound.SHUTTER_CLICK);
                    }

                    return -2;
                }

            } else {
                LogUtil.debug("TakePhoto", "camera is NULL");
                return -1;
            }

        }
        if (actionType.toString().equalsIgnoreCase("SwitchCamera")) {
            String targetPartUI = PageUtils.getFormValue(actionParam, "targetUIPart");
            PageContext targetPage = PageUtils.findPageView(PageUtils.getFormValue(actionParam, "targetPage"));
            if (targetPage == null)
                return -1;
            MobCamera mCamera = null;
            try {
                // Devices without a front camera get an error alert and -1. A found part that is
                // not a MobCamera leaves mCamera null; the resulting exception is caught and
                // logged, and the method continues to the later checks and ends at return 1.
                boolean hasFrontCamera = AppMgr.getInstance().getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
                if (hasFrontCamera) {
                    View view = PageUtils.findViewOnPage(targetPartUI, targetPage);

                    if (view == null)
                        return -1;

                    if (view.getClass().equals(MobCamera.class))
                        mCamera = ((MobCamera) view);
                    if (actionParam.containsKey("side"))
                        this.cameraSide = ((StringValue) actionParam.get("side")).toString();
                    else
                        this.cameraSide = "rear";

                    return mCamera.setCameraOption(this.cameraSide);
                } else {
                    new MobAlertDialog(AppMgr.getInstance().getContext(), "Error!!", "This device doesn't support front camera.").show();
                    return -1;
                }

            } catch (Exception e) {
                LogUtil.log("error", e.getMessage());
            }
        }// end of SWITCH CAM
        else if (actionType.toString().equalsIgnoreCase("QRScanner")) {
            try {
                // Any earlier held QR action is removed first. Without camera permission the data
                // is held under "QR_SCANNER_HOLD", permission group 1 is requested and -2 is
                // returned.
                EntryCache.getInstance().removeQueued("QR_SCANNER_HOLD");
                if (ContextCompat.checkSelfPermission(AppExeMain.getInstance(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                    EntryCache.getInstance().addQueued("QR_SCANNER_HOLD", data);

                    AppExeMain.getInstance().requestPermissionsFor(1);

                    return -2;
                }
                multiScan = "";

                successActions = (ActionList) ((JsonObject) data.get("actions")).get("success");
                errorActions = (ActionList) ((JsonObject) data.get("actions")).get("error");

                if (actionParam.containsKey("multiScan"))
                    multiScan = PageUtils.getFormValue(actionParam, "multiScan");

                // A "targetPage" that is not found falls back to the current page.
                if (actionParam.containsKey("targetPage"))
                    activePage = PageUtils.findPageView(PageUtils.getFormValue(actionParam, "targetPage"));
                else
                    activePage = PageUtils.getCurrentPage();

                if (activePage == null)
                    activePage = PageUtils.getCurrentPage();

                // The field that receives the scan is named by "variablename" and looked up on
                // that page.
                String varname = PageUtils.getFormValue(actionParam, "variablename");
                int variablename = PageUtils.getViewId(varname);

                targetView = activePage.findViewById(variablename);

                qrScanner = new QrScanner(AppExeMain.getInstance());

                // Multi-scan uses the custom layout; the single-scan setup limits formats to QR
                // codes and sets a 200 ms timeout, a prompt and a 600 by 600 frame.
                if (multiScan.equalsIgnoreCase("true"))
                    qrScanner.setCustomLayout(com.beldevio.android.appexe.copperpayroll.R.layout.qrcustomlayout);
                else {
                    qrScanner.setDesiredFormats(QrScanner.QR_CODE_TYPES);
                    qrScanner.setTimeout(200L);
                    qrScanner.setPrompt("Scan QR Code");
                    qrScanner.setFrameSize(600, 600);
                }
                qrScanner.initiateScan();
                return -2;
            } catch (Exception e) {
                return -1;
            }
        }// end of QRScanner
        else if (actionType.toString().equalsIgnoreCase("QRGenerate")) {

            if (actionParam.containsKey("targetPage")) {
                String page = PageUtils.getFormValue(actionParam, "targetPage");
                activePage = PageUtils.findPageView(page);

            } else
                activePage = PageUtils.getCurrentPage();
            // When the page or the part is missing, the data is queued under the target page name
            // and 2 is returned; the part is also searched in the "Dialog_0" overlay before giving
            // up.
            if (activePage == null) {
                String targetPage = PageUtils.getFormValue(actionParam, "targetPage");
                EntryCache.getInstance().addQueued(targetPage, data);
                return 2;
            }
            targetView = activePage.findViewById(PageUtils.getViewId((PageUtils.getFormValue(actionParam, "name"))));
            if (targetView == null) {

                if (activePage.pageOverlays != null && activePage.pageOverlays.size() > 0) {
                    String str = "Dialog_0";
                    targetView = activePage.pageOverlays.get(str).findViewById(PageUtils.getViewId((PageUtils.getFormValue(actionParam, "name"))));
                }
            }
            if (targetView == null) {
                String targetPage = PageUtils.getFormValue(actionParam, "targetPage");
                EntryCache.getInstance().addQueued(targetPage, data);
                return 2;
            }
            // The "value" is resolved against the page and encoded at the part's frame size. An
            // empty value fails with -1, as does a WriterException.
            String code = actionParam.get("value").toString();
            if (PageUtils.containsDatePlaceholder(code))
                code = PageUtils.resolveValue(activePage.getPageData(), code, null);
            if (!code.equalsIgnoreCase("")) {
                if (targetView != null)
                    try {
                        Bitmap bmp = generateQrBitmap(code, (MobImageView) targetView);
                        ((MobImageView) targetView).setImageBitmap(bmp);
                        return 1;
                    } catch (WriterException e) {
                        LogUtil.log("QR Generator", e.getMessage());
                        return -1;
                    }
                else
                    return -1;
            } else
                return -1;
        }
        if (actionType.toString().equalsIgnoreCase("OpenGallery")) {
            // Without permission group 3 the data is queued under "112", the permission is
            // requested and 3 is returned.
            if (ActionMgr.getInstance().isReady(3)) {

                try {
                    if (actionParam.containsKey("imgquality"))
                        imageQuality = (int) (Float.parseFloat(PageUtils.getFormValue(actionParam,
                                "imgquality")) * 100);
                } catch (Exception e2) {
                    LogUtil.printStackTrace(e2);
                }

                successActions = (ActionList) ((JsonObject) data.get("actions")).get("success");
                errorActions = (ActionList) ((JsonObject) data.get("actions"))
                        .get("error");

                if (actionParam.containsKey("targetPage"))
                    activePage = PageUtils.findPageView(PageUtils.getFormValue(actionParam, "targetPage"));
                if (activePage == null)
                    return -1;
                mediaName = (PageUtils.getFormValue(actionParam, "name"));
                if (PageUtils.containsDatePlaceholder(mediaName))
                    mediaName = PageUtils.resolveValue(activePage.getPageData(), mediaName, null);
                targetView = (PageUtils.findViewOnPage(mediaName, activePage));

                // A bracketed part name loses its first and last characters, so "[lblName]"
                // becomes "lblName".
                String fileNameUI = PageUtils.getFormValue(actionParam, "fileNameUI");
                if (fileNameUI != null && fileNameUI.contains("["))
                    fileNameUI = fileNameUI.substring(1, fileNameUI.length() - 1);

                String fileSizeUI = PageUtils.getFormValue(actionParam, "fileSizeUI");
                if (fileSizeUI != null && fileSizeUI.contains("["))
                    fileSizeUI = fileSizeUI.substring(1, fileSizeUI.length() - 1);

                fileNameView = PageUtils.findViewOnPage(fileNameUI, activePage);
                fileSizeView = PageUtils.findViewOnPage(fileSizeUI, activePage);
                if (actionParam.containsKey("mediatype"))
                    mediaType = PageUtils.getFormValue(actionParam, "mediatype");
                // filetype is read only when "mediatype" is also present.
                if (actionParam.containsKey("mediatype"))
                    fileType = PageUtils.getFormValue(actionParam, "filetype");

                // Each picker has its own request code: video 11198, document 1202, spreadsheet
                // 1200, pdf 1201, presentation 1203, zip 1204, images 11199 or 100. The activity
                // result for that code receives the chosen file.
                if (mediaType.equalsIgnoreCase("video")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_GET_CONTENT);

                    String[] mimetypes = {"video/mp4"};

                    intent.setType("video/*");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);

                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    AppExeMain.getInstance().startActivityForResult(Intent.createChooser(intent, "Select Video"), 11198);
                } else if (mediaType.equalsIgnoreCase("file") && fileType.equalsIgnoreCase("document")) {
                    String[] mimeTypes = {"application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/msword"};

                    Intent intent = new Intent();
                    intent.setType("application/vnd.openxmlformats-officedocument.wordprocessingml.document|application/msword");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                    AppExeMain.getInstance().startActivityForResult(Intent.createChooser(intent, "Select Document"), 1202);

                } else if (mediaType.equalsIgnoreCase("file") && fileType.equalsIgnoreCase("excel")) {
                    String[] mimeTypes = {"application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"};

                    Intent intent = new Intent();
                    intent.setType("application/vnd.ms-excel|application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                    AppExeMain.getInstance().startActivityForResult(Intent.createChooser(intent, "Select Excel"), 1200);
                } else if (mediaType.equalsIgnoreCase("file") && fileType.equalsIgnoreCase("pdf")) {
                    Intent intent = new Intent();
                    intent.setType("application/pdf");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    AppExeMain.getInstance().startActivityForResult(Intent.createChooser(intent, "Select pdf"), 1201);

                } else if (mediaType.equalsIgnoreCase("file") && fileType.equalsIgnoreCase("presentation")) {
                    String[] mimeTypes = {"application/vnd.openxmlformats-officedocument.presentationml.presentation", "application/vnd.ms-powerpoint"};

                    Intent intent = new Intent();
                    intent.setType("application/vnd.openxmlformats-officedocument.presentationml.presentation|application/vnd.ms-powerpoint");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                    AppExeMain.getInstance().startActivityForResult(Intent.createChooser(intent, "Select Presentation"), 1203);
                } else if (mediaType.equalsIgnoreCase("file") && fileType.equalsIgnoreCase("zipped")) {
                    String[] mimeTypes = {"application/zip"};

                    Intent intent = new Intent();
                    intent.setType("application/zip");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                    AppExeMain.getInstance().startActivityForResult(Intent.createChooser(intent, "Select ZIp File"), 1204);
                } else {
                    // The image path needs a "multiple" key; without it nothing opens and -2 is
                    // returned.
                    if (!actionParam.containsKey("multiple"))
                        return -2;
                    // For "true", each refMediaList entry's "value" names a part on activePage,
                    // and the picker allows up to "limit" JPEG or PNG images with capture enabled;
                    // a non-numeric limit throws.
                    if (PageUtils.getFormValue(actionParam, "multiple")
                            .equalsIgnoreCase("true")) {
                        String limit = PageUtils.getFormValue(actionParam, "limit");
                        ActionList refMediaList = (ActionList) actionParam
                                .get("refMediaList");
                        mediaViews = new ArrayList<View>();

                        for (int i = 0; i < refMediaList.size(); i++) {
                            JsonObject obj = (JsonObject) refMediaList.get(i);
                            String name = PageUtils.getFormValue(obj, "value");
                            int viewId = PageUtils.getViewId(name);
                            View v = activePage.findViewById(viewId);
                            mediaViews.add(v);
                        }
                        ImagePickerBuilder.forActivity(AppExeMain.getInstance())
                                .chooseTypes(MimeType.of(MimeType.JPEG, MimeType.PNG))
                                .setCountable(true)
                                .setCapture(true)
                                .setMaxSelectable(Integer.parseInt(limit))
                                .setOrientation(-1)
                                .setImageEngine(new GlideEngine())
                                .startForResult(11199);
                        return -2;

                    }
                    // Otherwise a single image is picked through the system content picker for
                    // three image types.
                    Intent intent = new Intent();

                    String[] mimetypes = {"image/jpeg", "image/png", "image/jpg"};

                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/jpeg | image/png | image/jpg");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
                    AppExeMain.getInstance().startActivityForResult(intent, 100);
                }
                return -2;
            } else {
                EntryCache.getInstance().addQueued(String.valueOf(112), data);
                ActionMgr.getInstance().notifyAppMain(3);
                return 3;
            }
        }// end of OpenGallery
        else if (actionType.toString().equalsIgnoreCase("UploadMedia")) {
            ActionMgr.getInstance().waitUntilReady(3);

            // isThumbnail is stored in CommSettings, with "true" saved as "1" and any other value
            // as given.
            if (actionParam.containsKey("isThumbnail")) {
                String isThumbnail = actionParam.get("isThumbnail")
                        .toString();
                if (isThumbnail.equalsIgnoreCase("true"))
                    isThumbnail = "1";
                SharedPreferences settings = AppExeMain.getInstance()
                        .getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
                settings.edit().putString("isThumbnail", isThumbnail).apply();
            }

            // MobCamera.eventDict is set to this action's data before any upload starts.
            MobCamera.eventDict = data;
            PageContext targetPage = PageUtils.findPageView(PageUtils.getFormValue(actionParam, "targetPage"));
            if (PageUtils.getFormValue(actionParam, "mediatype")
                    .equalsIgnoreCase("sound")) {
                // Sound: the progress bar, when shown, moves to .2 and then .4. The file is the
                // page-data value of sourceUIPart under external storage, and a callback is
                // registered for a new request id before uploadAudio starts.
                String percents = PageUtils.getFormValue(actionParam, "showprogress");
                if (percents != null && percents.equalsIgnoreCase("true"))
                    ((MobProgressBar) PageUtils.getCurrentPage().findViewById(
                            PageUtils.getViewId(PageUtils.getFormValue(actionParam, "refProgressUI"))))
                            .setProgressValue(".2", activePage);
                String refname = PageUtils.getFormValue(PageUtils.getCurrentPage().getPageData(), PageUtils.getFormValue(actionParam, "sourceUIPart"));
                String filename = Environment.getExternalStorageDirectory()
                        .getPath() + "/" + refname;
                RemoteActionsCallback callback = new ContRemoteServer()
                        .createCallback();
                String rid = CommMgr.getInstance().getResponseHandler().generateRequestId(1);
                registerCallback(callback, rid);
                if (percents != null && percents.equalsIgnoreCase("true"))
                    ((MobProgressBar) PageUtils.getCurrentPage().findViewById(
                            PageUtils.getViewId(PageUtils.getFormValue(actionParam, "refProgressUI"))))
                            .setProgressValue(".4", activePage);
                MobAudioBox.uploadAudio(filename, MobCamera.buildMediaUrl(), data,
                        refname, actionParam);

            } else if (PageUtils.getFormValue(actionParam, "mediatype").equalsIgnoreCase("video")) {
                String sourceUIPart = PageUtils.getFormValue(actionParam, "sourceUIPart");
                // Video: the source part is looked up on the target page, and the static
                // targetView is used when it is absent. The file name comes from a video view,
                // label or text field, and the upload name is the part after the last slash.
                View findViewById = targetPage.findViewById(PageUtils.getViewId(PageUtils.containsDatePlaceholder(sourceUIPart) ? PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), sourceUIPart, null) : sourceUIPart));
                String fileName = "";
                View mobView = null;
                if (targetView != null && findViewById == null)
                    mobView = targetView;
                else
                    mobView = findViewById;
                if (mobView != null) {
                    if (mobView.getClass().equals(
                            MobVideoView.class)) {
                        try {
                            String percents = PageUtils.getFormValue(actionParam, "showprogress");
                            if (percents.equalsIgnoreCase("true"))
                                ((MobProgressBar) PageUtils.getCurrentPage().findViewById(PageUtils.getViewId(PageUtils.getFormValue(actionParam, "refProgressUI")))).setProgressValue(".3", activePage);

                            fileName = ((MobVideoView) mobView).getFileName();
                        } catch (Exception e) {
                            fileName = "";
                        }
                    } else if (mobView.getClass().equals(MobLabelView.class)) {
                        try {
                            fileName = ((MobLabelView) mobView).textView.getText().toString().trim();
                        } catch (Exception e) {
                            fileName = "";
                            LogUtil.printStackTrace(e);
                        }
                    } else if (mobView.getClass().equals(MobEditText.class)) {
                        try {
                            fileName = ((MobEditText) mobView).getText();
                        } catch (Exception e) {
                            fileName = "";
                            LogUtil.printStackTrace(e);
                        }
                    }
                }
                URL url = null;
                try {
                    String baseURL = AppExeMain.getInstance().getSharedPreferences(
                            "CommSettings", Context.MODE_PRIVATE).getString("BaseURL", "");
                    baseURL = baseURL.replace("http:", "https:");
                    String baseurlport = AppExeMain.getInstance().getSharedPreferences(
                            "CommSettings", Context.MODE_PRIVATE).getString("BaseURLPort", "");
                    // A port, when set, is added with a colon, and the JWT goes into the query
                    // only when a token was fetched.
                    baseurlport = (!baseurlport.equalsIgnoreCase("") ? ":" : "") + baseurlport;
                    baseURL = baseURL + baseurlport + "/";
                    String jwtToken = null;
                    if (AppExeMain.hasExternalStorage) jwtToken = TokenFetcher.getToken();
                    url = new URL(
                            (AppExeMain.hasExternalStorage ?
                                    ConfigUtils.getValue("Comm", "apiURL") :
                                    baseURL + "commapi")
                                    + "/comaction/uploadVideoToAzure"
                                    + (jwtToken != null ? "?jwt-token=" + jwtToken : ""));
                } catch (MalformedURLException e) {
                    LogUtil.log("Video Error", e.getMessage());
                }


                PageUtils.uploadVideo(fileName, url.toString(), data, fileName.substring(fileName.lastIndexOf("/") + 1), actionParam);
                return -2;
            } else if (!PageUtils.getFormValue(actionParam, "mediatype")
                    .equalsIgnoreCase("file")) {
                View v = null;
                String fileName = "";
                String sourceUIPart = PageUtils.getFormValue(actionParam, "sourceUIPart");
                if (PageUtils.containsDatePlaceholder(sourceUIPart))
                    sourceUIPart = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), sourceUIPart, null);

                if (targetPage == null) {
                    LogUtil.log("upload image ERROR: -->", "targetpage==null");
                    return -1;
                }
                // Image: the part must be a MobImageView or MobImageButton on the target page, and
                // permission group 3 must be granted, else -1.
                v = PageUtils.findViewOnPage(sourceUIPart, targetPage);

                if (v == null)
                    return -1;
                boolean isMOBImageView = false;
                if (v.getClass().equals(MobImageView.class)) {
                    isMOBImageView = true;
                } else if (v.getClass().equals(MobImageButton.class)) {
                    isMOBImageView = false;
                } else {
                    return -1;
                }
                File file = MobCamera.createMediaFile(1);

                if (!AppExeMain.getInstance().requestPermissionsFor(3))
                    return -1;
                try {
                    String percents = PageUtils.getFormValue(actionParam, "showprogress");
                    if (percents.equalsIgnoreCase("true"))
                        ((MobProgressBar) PageUtils.getCurrentPage().findViewById(
                                PageUtils.getViewId(PageUtils.getFormValue(actionParam, "refProgressUI"))))
                                .setProgressValue("0", activePage);
                } catch (Exception e) {
                }
                try {
                    Bitmap bm = null;
                    boolean isImageName = false;
                    if (isMOBImageView) {
                        MobImageView mobView = ((MobImageView) v);
                        String filename = mobView.getImageName();
                        try {
                            // The compressed copy's path is preferred; when that file does not
                            // exist the image's own name is used.
                            fileName = PageUtils.compressedPictureFile(PageUtils.getFileNameFromPath(filename))
                                    .getAbsolutePath();
                        } catch (Exception e) {
                            LogUtil.printStackTrace(e);
                            fileName = "";
                        }
                        File checkifExist = new File(fileName);
                        if (!checkifExist.exists())
                            fileName = mobView.getImageName();
                        // A name that contains neither a backslash nor "COMPR" is replaced by the
                        // page-data value stored under the view's element id, resolved when it
                        // names another part (setImage stores a camera photo as "[camera]").
                        if (fileName != null && !fileName.contains("\\")
                                && !fileName.contains("COMPR")) {
                            fileName = PageUtils.resolveValue(targetPage.getPageData(), ((StringValue) targetPage
                                    .getPageData().get(
                                            mobView.elementId))
                                    .toString(), null);
                        }

                        // For a bundled image, or any image without a usable file name, the
                        // drawable's bitmap is uploaded; otherwise the named file itself is
                        // uploaded.
                        if (mobView.elementProperties.containsKey("image")
                                && ((JsonObject) mobView.elementProperties.get("image")).containsKey("srcLocation")
                                && ((JsonObject) mobView.elementProperties.get("image")).get("srcLocation").toString()
                                .equalsIgnoreCase("bundle")) {
                            if (fileName == null
                                    || fileName.trim()
                                    .equalsIgnoreCase("")) {
                                BitmapDrawable drawable = (BitmapDrawable) mobView.imageView
                                        .getDrawable();
                                if (drawable != null) {
                                    bm = drawable
                                            .getBitmap();
                                }
                                if (bm == null) {
                                    drawable = (BitmapDrawable) mobView
                                            .getDrawable();
                                    if (drawable != null) {
                                        bm = drawable
                                                .getBitmap();
                                    }
                                }
                            } else {
                                isImageName = true;
                            }
                        } else {
                            if (fileName == null
                                    || fileName.trim()
                                    .equalsIgnoreCase("")) {
                                bm = ((BitmapDrawable) mobView.imageView
                                        .getDrawable())
                                        .getBitmap();
                                if (bm == null)
                                    bm = ((BitmapDrawable) mobView
                                            .getDrawable())
                                            .getBitmap();

                            } else {
                                isImageName = true;
                            }
                        }
                    } else {
                        Drawable drawable = ((MobImageButton) v)
                                .getBackground().getCurrent();
                        bm = ((BitmapDrawable) drawable).getBitmap();
                    }

                    if (bm != null) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // PNG output is lossless, so the quality argument 25 does not change it;
                        // the bytes are written to the new media file and uploaded from there.
                        bm.compress(Bitmap.CompressFormat.PNG, 25, bos);
                        byte[] bitmapdata = bos.toByteArray();
                        FileOutputStream fos = new FileOutputStream(file);
                        fos.write(bitmapdata);
                        fos.flush();
                        fos.close();
                        LogUtil.log("path of upload image: -->",
                                file.getPath());

                        String mJwtToken = null;
                        if (AppExeMain.hasExternalStorage)
                            mJwtToken = TokenFetcher.getToken();
                        MobCamera2.uploadImageMultipart(file.getPath(), MobCamera.buildImageUrl(), data,
                                file.getName(), actionParam, mJwtToken);
                    } else if (isImageName) {
                        String mJwtToken = null;
                        if (AppExeMain.hasExternalStorage)
                            mJwtToken = TokenFetcher.getToken();
                        MobCamera2.uploadImageMultipart(fileName, MobCamera.buildImageUrl(), data, PageUtils.getFileNameFromPath(fileName), actionParam, mJwtToken);
                    } else {
                        LogUtil.log("upload image ERROR: -->", "bitmap null");
                        return -1;
                    }

                } catch (Exception ex) {
                    LogUtil.log("upload image ERROR: -->",
                            ex.getMessage());
                    return -1;
                }
            } else {

                // File: the path is the text of the source text field or label and is uploaded
                // under the part after the last slash, with a JWT query when hasExternalStorage.
                String sourceUIPart = PageUtils.getFormValue(actionParam, "sourceUIPart");
                String refname = "";
                if (PageUtils.containsDatePlaceholder(sourceUIPart)) {
                    sourceUIPart = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), sourceUIPart, null);
                }
                refname = PageUtils.getFormValue(actionParam, "name");

                if (PageUtils.containsDatePlaceholder(refname))
                    refname = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), refname, null);
                View sourceView = PageUtils.findViewOnPage(sourceUIPart, targetPage);
                PageUtils.findViewOnPage(refname, targetPage);
                String textVal = "";
                if (sourceView != null
                        && sourceView instanceof MobEditText) {
                    textVal = ((MobEditText) sourceView).getText();
                } else {
                    if (sourceView != null
                            && sourceView instanceof MobLabelView) {
                        textVal = ((MobLabelView) sourceView).textView
                                .getText().toString();
                    }
                }
                URL url = null;
                try {
                    String baseURL = AppExeMain.getInstance().getSharedPreferences(
                            "CommSettings", Context.MODE_PRIVATE).getString("BaseURL", "");

                    baseURL = baseURL.replace("http:", "https:");
                    String baseurlport = AppExeMain.getInstance().getSharedPreferences(
                            "CommSettings", Context.MODE_PRIVATE).getString("BaseURLPort", "");

                    baseurlport = (!baseurlport.equalsIgnoreCase("") ? ":"
                            : "") + baseurlport;
                    baseURL = baseURL + baseurlport + "/";
                    url = new URL(
                            (AppExeMain.hasExternalStorage ?
                                    ConfigUtils.getValue("Comm", "apiURL") :
                                    baseURL + "commapi")
                                    + "/commaction/llcommmedia");
                } catch (MalformedURLException e) {
                    LogUtil.log("Video Error", e.getMessage());
                }

                String mJwtToken = null;
                if (AppExeMain.hasExternalStorage) mJwtToken = TokenFetcher.getToken();
                PageUtils.uploadImage(textVal, url.toString() + (mJwtToken != null ? "?jwt-token=" + mJwtToken : ""), data, textVal.substring(textVal.lastIndexOf("/") + 1), actionParam);
                return -2;

            }
            return -2;

        } else if (actionType.toString().equalsIgnoreCase("DownloadMedia")) {
            ActionMgr.getInstance().waitUntilReady(3);

            // DownloadMedia: when "name" is given, the target page and the part on it must both
            // exist, else -1.
            View targetUIPartToFill = null;
            if (actionParam.containsKey("name")) {
                String name = PageUtils.getFormValue(actionParam, "name");
                PageContext targetPage = PageUtils.findPageView(PageUtils.getFormValue(actionParam, "targetPage"));
                if (targetPage == null)
                    return -1;
                targetUIPartToFill =
                        targetPage.getPageView().findViewById(PageUtils.getViewId(name));

                if (targetUIPartToFill == null) {
                    return -1;
                }
            }
            String filePath = PageUtils.getFormValue(actionParam, "source"); // filename
            String sourceUIPart = PageUtils.getFormValue(actionParam, "sourceUIPart");

            // While loading, sourceUIPart resolves from row-click data first; a blank result, or
            // not loading at all, resolves the configured value from page data.
            if (PageUtils.containsDatePlaceholder(sourceUIPart)) {
                boolean isRefreshPage = false;
                if (ActionMgr.getInstance().isLoading()
                        && PageUtils.getCurrentPage().getRowClickPageData() != null) {
                    sourceUIPart = PageUtils.resolveValue(PageUtils.getCurrentPage().getRowClickPageData(), sourceUIPart, null);
                    isRefreshPage = true;
                }
                if ((isRefreshPage && sourceUIPart.trim().equalsIgnoreCase(""))
                        || !isRefreshPage) {
                    sourceUIPart = PageUtils.getFormValue(actionParam, "sourceUIPart");
                    sourceUIPart = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), sourceUIPart, null);
                }
            }
            if (PageUtils.containsDatePlaceholder(filePath)) {
                boolean isRefreshPage = false;
                if (ActionMgr.getInstance().isLoading()
                        && PageUtils.getCurrentPage().getRowClickPageData() != null) {
                    filePath = PageUtils.resolveValue(PageUtils.getCurrentPage().getRowClickPageData(), filePath, null);
                    isRefreshPage = true;
                }

                if ((isRefreshPage && filePath.trim().equalsIgnoreCase(""))
                        || !isRefreshPage) {
                    filePath = PageUtils.getFormValue(actionParam, "source");
                    filePath = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), filePath, null);
                }
            }

            // A source without "http" is taken as an image name: base URL, the MobServer apiURL
            // segment when hasExternalStorage, then "/images/", so "photo.png" becomes that base
            // plus "/images/photo.png". An http: scheme is then raised to https:.
            if (!sourceUIPart.contains("http")) {
                String baseURL = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("BaseURL", "");
                baseURL = baseURL + (AppExeMain.hasExternalStorage ? "/" + ConfigUtils.getValue("MobServer", "apiURL") : "") + "/images/";
                sourceUIPart = baseURL + sourceUIPart;
            }
            if (sourceUIPart.startsWith("http:"))
                sourceUIPart = sourceUIPart.replace("http:", "https:");
            if (AppExeMain.hasExternalStorage) {
                String mJwtToken = TokenFetcher.getToken();
                sourceUIPart += mJwtToken != null ? "?jwt-token=" + mJwtToken : "";
            }
            PageUtils pageUtils = new PageUtils();
            return pageUtils.downloadImage(sourceUIPart, targetUIPartToFill);

        } else if (actionType.toString().equalsIgnoreCase("StopRecord")) {
            // StopRecord mirrors Record: a MobCamera pauses capture, and a MobAudioBox gets the
            // same record click that started it.
            if (actionid != 2)
                return -1;
            String cameraName = PageUtils.getFormValue(actionParam, "name");

            if (cameraName == null) {
                return -1;
            } else {
                if (PageUtils.findViewOnPage(cameraName, null) == null)
                    return -1;
            }
            MobCamera mobCamera = null;
            String currentView = null;
            try {
                currentView = PageUtils.getCurrentPage().findViewById(PageUtils.getViewId(cameraName)).getClass().getSimpleName();
            } catch (NullPointerException e) {
                return -1;
            }

            if (currentView.equalsIgnoreCase("MobCamera")) {

                mobCamera = (MobCamera) PageUtils.getCurrentPage().findViewById(PageUtils.getViewId(cameraName));
                if (mobCamera == null)
                    return -1;
                if (mobCamera.pauseCapture())
                    return 1;
                else
                    return -1;
            } else if (currentView.equalsIgnoreCase("MobAudioBox")) {
                MobAudioBox audioBox = (MobAudioBox) PageUtils.getCurrentPage().findViewById(PageUtils.getViewId(cameraName));

                if (audioBox == null)
                    return -1;
                if (audioBox.performRecordClick())
                    return 1;
            }
            return -1;

        } else if (actionType.toString().equalsIgnoreCase("Play")) {
            // paramsOne is set before the action id check, so even a rejected Play replaces the
            // stored data.
            paramsOne = data;
            // Play: a MobVideoView resumes only if paused, a MobVideoBox tries to play, and a
            // MobAudioBox toggles playback; other types or false results give -1.
            if (actionid != 2)
                return -1;
            String mediaPlayerName = PageUtils.getFormValue(actionParam, "name");

            if (mediaPlayerName == null) {
                return -1;
            } else {
                if (PageUtils.findViewOnPage(mediaPlayerName, null) == null)
                    return -1;
            }
            String currentView = null;
            try {
                currentView = PageUtils.getCurrentPage().findViewById(PageUtils.getViewId(mediaPlayerName)).getClass().getSimpleName();
            } catch (NullPointerException e) {
                return -1;
            }

            if (currentView.equalsIgnoreCase("MobVideoView")) {
                if (actionid != 2)
                    return -1;

                MobVideoView videPlayer = (MobVideoView) PageUtils.getCurrentPage().findViewById(PageUtils.getViewId(mediaPlayerName));
                if (videPlayer == null)
                    return -1;

                if (videPlayer.resumeIfPaused())
                    return 1;
                else
                    return -1;

            } else if (currentView.equalsIgnoreCase("MobVideoBox")) {
                if (actionid != 2)
                    return -1;
                MobVideoBox mobVideoBox = (MobVideoBox) PageUtils.getCurrentPage().findViewById(PageUtils.getViewId(mediaPlayerName));

                if (mobVideoBox == null)
                    return -1;
                if (mobVideoBox.tryPlay()) {
                    return 1;
                } else {
                    return -1;
                }

            } else if (currentView.equalsIgnoreCase("MobAudioBox")) {
                MobAudioBox audioBox = (MobAudioBox) PageUtils.getCurrentPage().findViewById(PageUtils.getViewId(mediaPlayerName));

                if (audioBox == null)
                    return -1;
                if (audioBox.togglePlayback())
                    return 1;
            }
            return -1;

        } else if (actionType.toString().equalsIgnoreCase("StopPlay")) {
            if (actionid != 2)
                return -1;
            String mediaPlayerName = PageUtils.getFormValue(actionParam, "name");

            if (mediaPlayerName == null) {
                return -1;
            } else {
                if (PageUtils.findViewOnPage(mediaPlayerName, null) == null)
                    return -1;
            }
            String currentView = null;
            try {
                currentView = PageUtils.getCurrentPage().findViewById(PageUtils.getViewId(mediaPlayerName)).getClass().getSimpleName();
            } catch (NullPointerException e) {
                return -1;
            }

            // StopPlay stops a video box, audio box or video view; anything else gives -1.
            if (currentView.equalsIgnoreCase("MobVideoBox")) {
                MobVideoBox mobVideoBox = (MobVideoBox) PageUtils.getCurrentPage().findViewById(PageUtils.getViewId(mediaPlayerName));

                if (mobVideoBox == null)
                    return -1;
                if (mobVideoBox.stop()) {

                    return 1;
                } else {
                    return -1;
                }

            } else if (currentView.equalsIgnoreCase("MobAudioBox")) {
                MobAudioBox audioBox = (MobAudioBox) PageUtils.getCurrentPage().findViewById(PageUtils.getViewId(mediaPlayerName));

                if (audioBox == null)
                    return -1;
                if (audioBox.stopPlayback())
                    return 1;
            } else if (currentView.equalsIgnoreCase("MobVideoView")) {
                MobVideoView mobView = (MobVideoView) PageUtils.getCurrentPage().findViewById(PageUtils.getViewId(mediaPlayerName));
                if (mobView == null)
                    return -1;
                else if (mobView.stopPlayback())
                    return 1;
            }
            return -1;

        } else if (actionType.toString().equalsIgnoreCase("Pause")) {
            if (actionid != 2)
                return -1;

            String mediaPlayerName = PageUtils.getFormValue(actionParam, "name");

            if (mediaPlayerName == null) {
                return -1;
            } else {
                if (PageUtils.findViewOnPage(mediaPlayerName, null) == null)
                    return -1;
            }
            int type = 0;
            View currentView = null;

            // Pause picks the part type once: 1 for an audio box, 2 for a video box, 3 for a video
            // view; a paused audio box also updates its play button with false.
            if (PageUtils.findViewOnPage(mediaPlayerName, PageUtils.getCurrentPage()) != null) {
                if (PageUtils.findViewOnPage(mediaPlayerName, PageUtils.getCurrentPage()).getClass().equals(MobVideoBox.class)) {
                    currentView = PageUtils.findViewOnPage(mediaPlayerName, PageUtils.getCurrentPage());
                    type = 2;
                } else if (PageUtils.findViewOnPage(mediaPlayerName, PageUtils.getCurrentPage()).getClass().equals(MobAudioBox.class)) {
                    currentView = PageUtils.findViewOnPage(mediaPlayerName, PageUtils.getCurrentPage());
                    type = 1;
                } else if (PageUtils.findViewOnPage(mediaPlayerName, PageUtils.getCurrentPage()).getClass().equals(MobVideoView.class)) {

                    currentView = PageUtils.findViewOnPage(mediaPlayerName, PageUtils.getCurrentPage());
                    type = 3;
                }

                if (type == 3) {
                    MobVideoView mobVideoBox = ((MobVideoView) currentView);
                    if (mobVideoBox == null)
                        return -1;
                    if (mobVideoBox.pauseIfPlaying()) {
                        return 1;
                    } else {
                        return -1;
                    }

                } else if (type == 2) {
                    MobVideoBox mobVideoBox = ((MobVideoBox) currentView);
                    if (mobVideoBox == null)
                        return -1;
                    if (mobVideoBox.pause()) {
                        return 1;
                    } else {
                        return -1;
                    }

                } else if (type == 1) {
                    MobAudioBox audioBox = ((MobAudioBox) currentView);
                    if (audioBox == null)
                        return -1;
                    if (audioBox.pausePlayback()) {
                        audioBox.setPlayBackButton(false);
                        return 1;
                    }
                }
            }
            return -1;
        } else if (actionType.toString().equalsIgnoreCase("ShareVia")) {
            if (actionParam.containsKey("name") && actionParam.containsKey("contenttype")) {
                String laveVal = PageUtils.getFormValue(actionParam, "name");
                String contentType = PageUtils.getFormValue(actionParam, "contenttype");
                String targetPage = PageUtils.getFormValue(actionParam, "targetPage");
                // Only "text" content is shared: the static activePage is set to the target page,
                // and its page-data value under "name" goes out as ACTION_SEND plain text; the
                // branch then falls through to the final return 1.
                if (contentType.equalsIgnoreCase("text")) {
                    activePage = PageUtils.findPageView(targetPage);
                    String text = PageUtils.getFormValue(activePage.getPageData(), laveVal);
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    sendIntent.setType("text/plain");
                    AppMgr.getInstance().getContext().startActivity(sendIntent);
                }
            }
        }
        if (actionType.toString().equalsIgnoreCase("PlaySE")) {

            // PlaySE keeps data in paramsOne and plays the "filename" object; no filename fails
            // with -1.
            paramsOne = data;
            JsonObject actionObj = (JsonObject) actionParam.get("filename");
            if (actionObj != null) {
                return SoundManager.getInstance().playSound(actionObj);
            }
            return -1;
        }

        if (actionType.toString().equalsIgnoreCase("UploadFile")) {
            // UploadFile keeps the event data, target part, file name and params in statics before
            // any picker or upload starts, and returns -2 unless the video permission check queues
            // it.
            MobCamera.eventDict = data;
            JsonObject fileDataObject = (JsonObject) actionParam.get("file");
            targetView = PageUtils.getCurrentPage().findViewById(PageUtils.getViewId(PageUtils.getFormValue(actionParam, "name")));
            paramsOne = data;
            String fileLocation = "";
            if (fileDataObject.containsKey("filename")) {
                mediaName = PageUtils.getFormValue(fileDataObject, "filename");
                if (PageUtils.containsDatePlaceholder(mediaName))
                    mediaName = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), mediaName, null);
            }

            if (fileDataObject.containsKey("srcLocation"))
                fileLocation = PageUtils.getFormValue(fileDataObject, "srcLocation");
            paramsTwo = actionParam;
            if (actionParam.containsKey("type")) {
                if (PageUtils.getFormValue(actionParam, "type").equalsIgnoreCase("video")) {
                    // Without permission group 3 the data is queued under "112" and 3 is returned.
                    if (!ActionMgr.getInstance().isReady(3)) {
                        EntryCache.getInstance().addQueued(String.valueOf(112), data);
                        ActionMgr.getInstance().notifyAppMain(3);
                        return 3;
                    }
                    paramsTwo = null;
                    videoUploadParams = actionParam;
                    targetView = PageUtils.getCurrentPage().findViewById(PageUtils.getViewId((PageUtils.getFormValue(actionParam, "name"))));
                    paramsOne = data;
                    // A bundled video is copied from assets into the app files directory and
                    // uploaded from there; if the asset cannot be opened nothing is uploaded.
                    if (fileLocation.equalsIgnoreCase("bundle")) {
                        String file = null;
                        File videoFile = null;
                        AssetManager assets;
                        try {
                            assets = AppExeMain.getInstance().getResources().getAssets();
                            InputStream input = assets.open(mediaName);
                            file = mediaName;
                            //get the path of the video from asset folder
                            videoFile = saveStreamToFile(input, file);
                        } catch (IOException e) {
                            //ignore
                        }

                        if (videoFile != null) {
                            String mJwtToken = null;
                            if (AppExeMain.hasExternalStorage)
                                mJwtToken = TokenFetcher.getToken();
                            VideoUpload.uploadVideo(videoFile.getAbsolutePath(), paramsOne, videoUploadParams, mJwtToken);
                        }

                    } else if (fileLocation.equalsIgnoreCase("device")) {

                        Intent videoUploadIntent = new Intent();
                        videoUploadIntent.setType("video/*");
                        videoUploadIntent.setAction(Intent.ACTION_GET_CONTENT);
                        AppExeMain.getInstance().startActivityForResult(Intent.createChooser(videoUploadIntent, "Select Video"), 11198);
                    }
                    return -2;
                } else if (PageUtils.getFormValue(actionParam, "type").equalsIgnoreCase("pdf")) {
                    ActionMgr.getInstance().waitUntilReady(3);
                    paramsTwo = actionParam;
                    targetView = PageUtils.getCurrentPage().findViewById(PageUtils.getViewId((PageUtils.getFormValue(actionParam, "name"))));
                    paramsOne = data;
                    // A bundled PDF is copied from assets with ".pdf" ensured and uploaded as
                    // multipart under mediaName.
                    if (fileLocation.equalsIgnoreCase("bundle")) {
                        String file = null;
                        File uploadpdfFile = null;

                        try {
                            AssetManager assetManager = AppExeMain.getInstance().getResources().getAssets();
                            InputStream inputStream = assetManager.open(mediaName);
                            file = mediaName;
                            uploadpdfFile = saveStreamAsPdf(inputStream, file);
                        } catch (IOException e) {
                            //ignore
                        }
                        if (uploadpdfFile != null) {
                            String mJwtToken = null;
                            if (AppExeMain.hasExternalStorage) mJwtToken = TokenFetcher.getToken();
                            MobCamera2.uploadImageMultipart(uploadpdfFile.getAbsolutePath(), MobCamera.buildImageUrl(), data, mediaName, actionParam, mJwtToken);
                        }
                    } else if (fileLocation.equalsIgnoreCase("device")) {
                        Intent intent = null;
                        // Device PDFs: on devices whose manufacturer matches the tested name a
                        // vendor file-picker action is used, elsewhere ACTION_OPEN_DOCUMENT
                        // limited to openable PDFs; both return under request code 41005.
                        if (Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
                            intent = new Intent("com.sec.android.app.myfiles.PIC" +
                                    "K_DATA");
                            intent.putExtra("CONTENT_TYPE", "application/pdf");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                        } else {
                            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("application/pdf");
                        }
                        AppExeMain.getInstance().startActivityForResult(intent, 41005);
                    } else if (fileLocation.equalsIgnoreCase("url")) {
                        // A "url" source is downloaded on the thread-pool executor by
                        // DownloadPdfTask, which uploads the file when done; an empty URL still
                        // starts the task.
                        String pdfURL = "";
                        if (fileDataObject.containsKey("url")) {
                            pdfURL = PageUtils.getFormValue(fileDataObject, "url");
                            if (PageUtils.containsDatePlaceholder(pdfURL))
                                pdfURL = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), pdfURL, null);
                        }
                        new DownloadPdfTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pdfURL);
                    }
                    return -2;
                } else if (PageUtils.getFormValue(actionParam, "type").equalsIgnoreCase("document")) {
                    String[] mimeTypes = {"application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/msword"};
                    Intent intent = new Intent();
                    intent.setType("application/vnd.openxmlformats-officedocument.wordprocessingml.document|application/msword");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                    AppExeMain.getInstance().startActivityForResult(Intent.createChooser(intent, "Select Document"), 41003);

                } else if (PageUtils.getFormValue(actionParam, "type").equalsIgnoreCase("excel") || PageUtils.getFormValue(actionParam, "type").equalsIgnoreCase("others")) {
                    // Spreadsheet and "others" types open a picker only for the device location,
                    // under request code 41001.
                    if (fileLocation.equalsIgnoreCase("device")) {
                        String[] mimeTypes = {"application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"};
                        Intent intent = new Intent();
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        intent.setType("*/*");
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                        AppExeMain.getInstance().startActivityForResult(Intent.createChooser(intent, "Select Excel"), 41001);
                    }
                } else if (PageUtils.getFormValue(actionParam, "type").equalsIgnoreCase("presentation")) {
                    String[] mimeTypes = {"application/vnd.openxmlformats-officedocument.presentationml.presentation", "application/vnd.ms-powerpoint"};

                    Intent intent = new Intent();
                    intent.setType("application/vnd.openxmlformats-officedocument.presentationml.presentation|application/vnd.ms-powerpoint");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                    AppExeMain.getInstance().startActivityForResult(Intent.createChooser(intent, "Select Presentation"), 41002);
                }
            }
            return -2;
        }
        if (actionType.toString().equalsIgnoreCase("DeleteMedia")) {
            // DeleteMedia needs a target page and a type. A source or type containing a
            // placeholder is resolved against the current page and sets isProcess.
            PageContext targetPage = null;
            boolean isProcess = false;
            if (actionParam.containsKey("targetPage")) {
                targetPage = PageUtils.findPageView(PageUtils.getFormValue(actionParam, "targetPage"));
            }
            String type = PageUtils.getFormValue(actionParam, "mediatype");
            String source = PageUtils.getFormValue(actionParam, "sourceUIPart");

            if (source != null && PageUtils.containsDatePlaceholder(source)) {
                source = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), source, null);
                isProcess = true;
            }
            if (type != null && PageUtils.containsDatePlaceholder(type)) {
                type = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), type, null);
                isProcess = true;
            }
            if (targetPage == null)
                return -1;
            else {
                if (type != null && !type.equalsIgnoreCase("")) {
                    if (type.equalsIgnoreCase("video")) {
                        if (source != null) {
                            // An unresolved source is wrapped in brackets, so "imgPhoto" is looked
                            // up as "[imgPhoto]" in the target page data, giving the stored file
                            // reference.
                            String sourceUIPart = PageUtils.resolveValue(targetPage.getPageData(), !isProcess ? "[" + source + "]"
                                    : source, null);
                            String mJwtToken = null;
                            if (AppExeMain.hasExternalStorage)
                                mJwtToken = TokenFetcher.getToken();
                            // For videos a value containing "http" is cut to its last path
                            // segment, so a reference ending in "/clip.mp4" becomes "clip.mp4".
                            if (sourceUIPart.contains("http")) {
                                String[] arr = sourceUIPart.split("/");//if source is url than it has / else it is just a file name
                                sourceUIPart = arr[arr.length - 1];

                            }

                            DeleteMedia.deleteMedia(type, data,
                                    sourceUIPart, actionParam, mJwtToken);
                        }
                    } else {
                        // Non-video types other than image and others fail with -1; a deletion
                        // that starts returns -2, and an empty type gives -1.
                        if (!type.equalsIgnoreCase("image") && !type.equalsIgnoreCase("others"))
                            return -1;
                        if (source != null) {
                            String sourceUIPart = PageUtils.resolveValue(targetPage.getPageData(), !isProcess ? "[" + source + "]"
                                    : source, null);
                            String mJwtToken = null;
                            if (AppExeMain.hasExternalStorage)
                                mJwtToken = TokenFetcher.getToken();
                            DeleteMedia.deleteMedia(type, data,
                                    sourceUIPart, actionParam, mJwtToken);
                        }
                    }
                    return -2;
                }
            }
            return -1;
        }
        return 1;
    }

    public int handleLocationAction(StringValue actionType, JsonObject actionParam, JsonObject data) {

        // Motion and location actions matched case-sensitively; unknown names keep -1.
        int result = -1;
        if (actionType.toString().compareTo("StartGPS") == 0) {
            // the accuracy value is read but not applied
            if (actionParam.containsKey("accuracy")) {
                String acc = ((StringValue) actionParam.get("accuracy")).toString();
                if (!acc.equalsIgnoreCase("Best") && !acc.equalsIgnoreCase("10m") && !acc.equalsIgnoreCase("100m")
                        && !acc.equalsIgnoreCase("1km")) {
                    acc.equalsIgnoreCase("3km");
                }
            }
            // The helper is started and its state restored from the action's actions before the GPS check, so both
            // paths below run on a prepared helper.
            LocationHelper.getInstance().start(AppExeMain.getInstance());
            LocationHelper.getInstance().restoreState((JsonObject) data.get("actions"));
            boolean gpsEnabled = LocationHelper.getInstance().isGpsEnabled();
            locationData = data;
            // Both GPS paths return -2: with GPS on, location updates start directly, otherwise
            // initGoogleApi runs.
            if (gpsEnabled) {
                AppExeMain.getInstance().startLocationUpdates();
                return -2;
            } else {
                AppExeMain.getInstance().initGoogleApi();
                return -2;
            }
        }
        if (actionType.toString().compareTo("StopGPS") == 0) {
            locationData = data;
            // StopGPS opens the location settings screen under request code 116 when GPS is on and
            // returns -2; with GPS off it succeeds at once with 1.
            if (LocationHelper.getInstance().isGpsEnabled()) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                AppExeMain.getInstance().startActivityForResult(intent, 116);
                return -2;
            } else
                return 1;
        }
        if (actionType.toString().compareTo("StartRegionService") == 0) {
            result = LocationHelper.getInstance().startTracking();
        } else if (actionType.toString().compareTo("StopRegionService") == 0) {
            result = LocationHelper.getInstance().stopTracking();
        } else if (actionType.toString().compareTo("StartMotionService") == 0) {

            // StartMotionService needs action data; the same "actions" object configures the
            // manager and starts the sensors, and startSensor's result is returned.
            if (data == null) {
                return -1;
            }
            // The sensor lists are the action's own "actions" keyed by sensor name (Shake, …).
            MotionSensorManager.getInstance().params = (JsonObject) data.get("actions");
            MotionSensorManager.getInstance().loadConfig(MotionSensorManager.getInstance().params);
            result = MotionSensorManager.getInstance().startSensor(MotionSensorManager.getInstance().params);
        } else if (actionType.toString().compareTo("StopMotionService") == 0) {
            result = MotionSensorManager.getInstance().stopSensor();
        } else if (actionType.toString().compareTo("StartHeading") == 0) {
            // Heading start and stop always report 1.
            MotionSensorManager.getInstance().startGyroscope();
            result = 1;
        } else if (actionType.toString().compareTo("StopHeading") == 0) {
            MotionSensorManager.getInstance().stopGyroscope();
            result = 1;
        } else if (actionType.toString().compareTo("StartGeoFencing") == 0) {
            // Geofencing starts with the params and data and returns -2; stopping returns the
            // manager's own result.
            GeoFenceManager.getInstance().start(actionParam, data);
            result = -2;
        } else if (actionType.toString().compareTo("StopGeoFencing") == 0) {
            result = GeoFenceManager.getInstance().stop();
        }
        return result;
    }

  /**
   * View-category actions: page transitions, setting values on parts, sidebar toggles and table
   * refreshes. header is the action params and restParams the whole action, which is what gets
   * queued in EntryCache when the target page is not loaded.
   */
  public int handleAction(String actionName, JsonObject header, JsonObject restParams) {
    PageContext targetPageView;
    String targetPage;
    JsonObject actionData = header;
    // The target page is resolved first from the by-name map and then by findPageView. Pages from
    // MobGadget are used only when both give null and the name contains "gadget". Without a
    // targetPage entry, targetPage is "" and targetPageView is null.
    if (header.containsKey("targetPage")) {
      targetPage = PageUtils.getFormValue(header, "targetPage");
      try {
        if (PageNavigator.getInstance().getPageViewsByName().containsKey(targetPage)) {
          targetPageView = (PageContext) PageNavigator.getInstance().getPageViewsByName().get(targetPage);
        } else {
          targetPageView = PageUtils.findPageView(targetPage);
        }
      } catch (Exception e) {
        targetPageView = PageUtils.findPageView(targetPage);
      }
      if (targetPageView == null && targetPage.contains("gadget")) {
        targetPageView = (PageContext) MobGadget.getPages().get(targetPage);
      }
    } else {
      targetPage = "";
      targetPageView = null;
    }
    // View and TransitToSiblingView reset selectTabActive, hide the keyboard and close the
    // sidebars before the transition; animationType falls back to "none" when the action has none.
    if (actionName.equalsIgnoreCase("View") || actionName.equalsIgnoreCase("TransitToSiblingView")) {
      selectTabActive = false;
      AppMgr.getInstance().hideKeyboard();

      // Close the sidebar before transitioning to a new view.
      try {
        if (PageUtils.getCurrentPage().drawerLayout.isDrawerOpen(PageUtils.getCurrentPage().drawerList)) {
          PageUtils.getCurrentPage().drawerLayout.closeDrawer(PageUtils.getCurrentPage().drawerList);
        }
      } catch (Exception ignored) {}

      // targetPageView may be null here, and the resulting exception is caught so that the transition still
      // proceeds.
      try {
        // lastPageFile receives the action name itself, "View" or "TransitToSiblingView".
        SplitPageLayout.lastPageFile = actionName;
        if (actionName.equalsIgnoreCase("TransitToSiblingView")) {
          String siblingKey = PageUtils.getFormValue(header, "pageName");
          PageContext p = (PageContext) PageNavigator.getInstance().getPageViews().get(siblingKey);
          for (String key : SplitPageLayout.splitPages.keySet()) {
            // Split pages are matched by identity, and the last matching key becomes lastPageId.
            if (SplitPageLayout.splitPages.get(key) == p) {
              SplitPageLayout.lastPageId = key;
            }
          }
        }
        // Close the sidebars of the current and the target page.
        PageUtils.getCurrentPage().drawerLayout.closeDrawers();
        targetPageView.drawerLayout.closeDrawers();
      } catch (Exception ex) {/**/}

      try {
        ViewTransitions.animationType = header.get("animationType").toString();
      } catch (Exception e) {
        ViewTransitions.animationType = "none";
        LogUtil.logException(e);
      }
      // The page view is logged and the action saved before TransitionAction runs, so both happen
      // even when the transition fails.
      logPageView(header);
      saveLastActionData(header);
      return new TransitionAction(header).transitionTo(actionName);
    } else if (actionName.equalsIgnoreCase("SelectTab")) {
      // SelectTab clears busy, closes the sidebars and dismisses every showing overlay of the
      // current page before switching tabs.
      selectTabActive = true;
      busy = false;
      AppMgr.getInstance().hideKeyboard();
      // Close the sidebar before transitioning to a new view.
      try {
        if (PageUtils.getCurrentPage().drawerLayout.isDrawerOpen(PageUtils.getCurrentPage().drawerList)) {
          PageUtils.getCurrentPage().drawerLayout.closeDrawer(PageUtils.getCurrentPage().drawerList);
        }
      } catch (Exception e) {
      }

      // Close the sidebars of the current and the target page.
      try {
        PageUtils.getCurrentPage().drawerLayout.closeDrawers();
        targetPageView.drawerLayout.closeDrawers();
      } catch (Exception ex) {
      }
      // Dismiss any overlay still showing on the current page.
      try {
        if (PageUtils.getCurrentPage().pageOverlays != null) {
          for (Map.Entry<String, MobPageOverlay> pageOverlay : PageUtils.getCurrentPage().pageOverlays.entrySet()) {
            if (pageOverlay.getValue().isShowing())
              pageOverlay.getValue().dismiss();
          }
        }
      } catch (Exception e) {
        LogUtil.logException(e);
      }
      logPageView(header);
      saveLastActionData(header);
      return new TransitionAction(header).switchTab();
    } else if (actionName.equalsIgnoreCase("setParentData")) {

      if (PageUtils.getCurrentPage() != null) {
        // setParentData needs a current page, else -1.
        return new ViewActionRunner(header, PageUtils.getCurrentPage()).setParentData();
      } else
        return -1;

    } else if (actionName.equalsIgnoreCase("setViewData")) {
      // Check to see if passed SendTo Page name is an arithmetic evaluation
      if (header.containsKey("targetPage") && targetPage.contains("[") && targetPage.contains("]")) {
        JsonObject pageMapData = PageUtils.getCurrentPage().getPageData();
        // Bracket fields in the page name are filled from the current page: "page[num]" with num
        // "2" gives "page2". A field missing from page data drops both its value and the text
        // after its closing bracket.
        String tokens[] = targetPage.split("\\[");
        targetPage = "";
        for (int i = 0; i < tokens.length; i++) {
          if (tokens[i].indexOf("]") > -1) {
            String fieldName = tokens[i].substring(0, tokens[i].indexOf("]"));
            if (pageMapData.containsKey(fieldName)) {
              targetPage += pageMapData.get(fieldName).toString() + tokens[i].substring(tokens[i].indexOf("]") + 1);
            }
          } else {
            targetPage += tokens[i];
          }
        }
        // Resolve a page title to its page id.
        HashMap<String, ViewGroup> map = PageNavigator.getInstance().getPageViews();
        // count bounds the loop to the map's size; the first page whose title matches, ignoring
        // case, supplies its id.
        int count = map.size();
        Iterator<Map.Entry<String, ViewGroup>> iter = map.entrySet().iterator();
        while (iter.hasNext() && count > 0) {
          Map.Entry<String, ViewGroup> entry = iter.next();
          Class<? extends ViewGroup> c = entry.getValue().getClass();
          if (c.equals(PageContext.class)) {
            PageContext p = (PageContext) entry.getValue();
            if (p != null && p.getPageTitle() != null) {
              if (p.getPageTitle().equalsIgnoreCase(targetPage)) {
                LogUtil.debug("SetVIEWData", p.getPageID());
                targetPage = p.getPageID();
                break;
              }
            }
          }
          count--;
        }
        try {
          if (PageNavigator.getInstance().getPageViewsByName().containsKey(targetPage)) {
            targetPageView = (PageContext) PageNavigator.getInstance().getPageViewsByName().get(targetPage);
          } else {
            targetPageView = PageUtils.findPageView(targetPage);
          }
        } catch (Exception e) {
          targetPageView = PageUtils.findPageView(targetPage);
        }
        if (targetPageView == null && targetPage.contains("gadget")) {
          targetPageView = (PageContext) MobGadget.getPages().get(targetPage);
        }
      }
      // A found page receives a copy of the action data; whether the value is resolved first
      // depends on whether it is the current page.
      if (targetPageView != null && targetPageView.getPageID() != null) {
        JsonObject data = actionData.copy();
        if (PageUtils.getCurrentPage() != null) {
          if (!targetPageView.getPageID().equalsIgnoreCase(PageUtils.getCurrentPage().getPageID()) && !targetPage.contains("gadget")) {
            JsonObject currentdata = PageUtils.getCurrentPage().getPageData();
            String value = PageUtils.getFormValue(data, "value");
            String targetView = PageUtils.getFormValue(data, "name");
            String returnData;
            // For another page the value comes from row-click data while loading and otherwise
            // from the current page's formula resolution; a bracketed part name is resolved the
            // same way.
            if (value != null && isLoading() && PageUtils.getCurrentPage().getRowClickPageData() != null) {
              returnData = PageUtils.resolveValue(PageUtils.getCurrentPage().getRowClickPageData(), value, null);
            } else {
              returnData = PageUtils.resolveFormula(currentdata, value, new JsonObject(), false);
            }
            String saveToFields = targetView;
            if (saveToFields.contains("[") && saveToFields.contains("]")) {
              saveToFields = PageUtils.resolveFormula(currentdata, saveToFields, new JsonObject(), false);
              data.put("name", new StringValue(saveToFields));
            }
            // An empty value is taken from the page shown in the scroll view.
            PageContext pagelayout=(PageContext) PageNavigator.getInstance().getPageViews().get(PageUtils.getCurrentPage().getPageName());
            if(returnData.equalsIgnoreCase("") && pagelayout.getPageType().equalsIgnoreCase("PageScrollView")){
              MobPageScrollView pageSV=(MobPageScrollView) pagelayout.getPageView().getChildAt(0);
              int position=pageSV.viewPager.getCurrentItem();
              String viewPagerPageName=pageSV.getPageName(position);
              PageContext pageLayout=MobPageScrollView.pageMap.get(viewPagerPageName);
              if(pageLayout!=null){
                returnData = PageUtils.resolveFormula(pageLayout.getPageData(), value, new JsonObject(), false);
              }
            }
            // The form kept for a 444 result holds the raw value in params when that value is
            // non-blank.
            JsonObject reST = restParams.copy();
            JsonObject qdt = (JsonObject) reST.get("params");
            if (value != null && !value.trim().equalsIgnoreCase("")) {
              qdt.put("value", new StringValue(value));
            }
            reST.put("params", qdt);
            // A resolved value that differs from the raw one replaces "value" before setMainValue;
            // the two branches differ only in that step.
            if (returnData != null && !returnData.equalsIgnoreCase(value)) {
              data.put("value", new StringValue(returnData));
              int result = new ViewActionRunner(data, targetPageView).setMainValue();
              // A result of 444 parks the request with EntryCache.addWaiting under the key page
              // id + "-" + field name, for example "page3-txtName". Any other result is returned
              // as it is.
              if (result == 444) {
                String name = PageUtils.getFormValue(data, "name");
                EntryCache.getInstance().addWaiting(targetPageView.getPageID() + "-" + name, reST);
              }
              return result;
            } else {
              int result = new ViewActionRunner(data, targetPageView).setMainValue();
              if (result == 444) {
                String name = PageUtils.getFormValue(data, "name");
                EntryCache.getInstance().addWaiting(targetPageView.getPageID() + "-" + name, reST);
              }
              return result;
            }
          } else {
            // On the current page or a gadget page, setMainValue resolves the value itself.
            int result = new ViewActionRunner(data, targetPageView).setMainValue();
            if (result == 444) {
              String name = PageUtils.getFormValue(data, "name");
              LogUtil.debug("ACTION_COMBO", name);
              JsonObject sentData = restParams.copy();
              sentData.put("params", (JsonObject) sentData.get("params"));
              EntryCache.getInstance().addWaiting(targetPageView.getPageID() + "-" + name, sentData);
            }
            return result;
          }
        } else {
          // Without a current page the value is set directly on the target page.
          return new ViewActionRunner(data, targetPageView).setMainValue();
        }
      } else {
        // If no target view is found, the value is resolved now against the current page and the
        // request is queued by target page name, to be applied later by EntryCache.
        JsonObject restData = restParams.copy();
        JsonObject params = (JsonObject) restData.get("params");
        // While a page's own beforeViewPage runs, that page is not registered yet and there is no
        // current page: the raw value is queued and resolved against the page when it opens.
        PageContext current = PageUtils.getCurrentPage();
        String v = current == null ? null : new ViewActionRunner(header, current).resolveValue(isLoading());
        PageContext pagelayout= current == null ? null : (PageContext) PageNavigator.getInstance().getPageViews().get(current.getPageName());
        if(pagelayout != null && v.equalsIgnoreCase("") && pagelayout.getPageType().equalsIgnoreCase("PageScrollView")){
          MobPageScrollView pageSV=(MobPageScrollView) pagelayout.getPageView().getChildAt(0);
          int position=pageSV.viewPager.getCurrentItem();
          String viewPagerPageName=pageSV.getPageName(position);
          PageContext pageLayout=MobPageScrollView.pageMap.get(viewPagerPageName);
          if(pageLayout!=null){
            v = new ViewActionRunner(header, pageLayout).resolveValue(loading);
          }
        }
        // A blank resolved value keeps whatever value the queued params already carry.
        if (v != null && !v.trim().equalsIgnoreCase("")) {
          params.put("value", new StringValue(v));
        }
        restData.put("params", params);
        // After queuing, the method falls through to the final return 1.
        EntryCache.getInstance().addQueued(targetPage, restData);
      }
    } else if (actionName.equalsIgnoreCase("appendString")) {
      if (targetPageView != null && targetPageView.getPageID() != null) {
        JsonObject data = header.copy();
        // appendString on a loaded page returns its own result; the queued form resolves the value
        // without row-click data and returns 1, unlike the 2 of the actions below.
        return new ViewActionRunner(data, targetPageView).appendString();
      } else {
        JsonObject restData = restParams.copy();
        JsonObject params = (JsonObject) restData.get("params");
        String v = new ViewActionRunner(header, PageUtils.getCurrentPage()).resolveValue(false);
        if (v != null) {
          params.put("value", new StringValue(v));
        }
        restData.put("params", params);
        EntryCache.getInstance().addQueued(targetPage, restData);
      }
      return 1;
    } else if (actionName.equalsIgnoreCase("deleteLastOneCharacter")) {
      if (targetPageView != null && targetPageView.getPageID() != null) {
        // deleteLastOneCharacter and clearString queue the whole action unchanged when the page is
        // not loaded and return 2.
        return new ViewActionRunner(header, targetPageView).removeCharacter();
      } else {
        EntryCache.getInstance().addQueued(targetPage, restParams);
        return 2;
      }
    } else if (actionName.equalsIgnoreCase("clearString")) {
      if (targetPageView != null && targetPageView.getPageID() != null) {
        return new ViewActionRunner(header, targetPageView).clearString();
      } else {
        EntryCache.getInstance().addQueued(targetPage, restParams);
        return 2;
      }
    } else if (actionName.equalsIgnoreCase("calculate")) {
      if (targetPageView != null && targetPageView.getPageID() != null) {
        if (PageUtils.getCurrentPage() != null) {
          // For another page the formula is resolved against the current page's data, except when
          // the name equals the page id and the app name contains "sampleapp", when the target
          // page's own data is used.
          if (!targetPageView.getPageID().equalsIgnoreCase(PageUtils.getCurrentPage().getPageID()) && !targetPage.contains("gadget")) {
            String value = PageUtils.getFormValue(actionData, "value");
            String returnData;
            JsonObject currentdata;
            if (targetPage.equalsIgnoreCase(targetPageView.getPageID()) && AppMgr.getInstance().getAppName().toLowerCase().contains("sampleapp"))
              currentdata = targetPageView.getPageData();
            else
              currentdata = PageUtils.getCurrentPage().getPageData();
            returnData = PageUtils.resolveFormula(currentdata, value, new JsonObject(), false);
            if (returnData != null && !returnData.equalsIgnoreCase(value)) {
              actionData.put("value", new StringValue(returnData));
              return new ViewActionRunner(actionData, targetPageView).calculate();
            } else {
              return new ViewActionRunner(actionData, targetPageView).calculate();
            }
          } else {
            return new ViewActionRunner(actionData, targetPageView).calculate();
          }
        } else {
          return new ViewActionRunner(actionData, targetPageView).calculate();
        }
      } else {
        // The queued form writes the value into restParams itself rather than into the copy, and
        // the method then returns 1.
        JsonObject restData = restParams.copy();
        JsonObject params = (JsonObject) restData.get("params");
        String v = new ViewActionRunner(header, PageUtils.getCurrentPage()).getValue();
        if (v != null) {
          params.put("value", new StringValue(v));
        }
        restParams.put("params", params);
        EntryCache.getInstance().addQueued(targetPage, restParams);
      }
    } else if (actionName.equalsIgnoreCase("TransitSidebar")) {
      try {
        // With transitSidebarHide "true", a SplitView page opens its drawer when closed and
        // otherwise closes the target page's drawer list; other pages only close it.
        // targetPageView may be null here, and any exception is logged.
        String hideSidebarOnTransition = PageUtils.getFormValue(PageUtils.getCurrentPage().getPageData(), "transitSidebarHide");
        if (hideSidebarOnTransition != null && hideSidebarOnTransition.equalsIgnoreCase("true")) {
          if (PageUtils.getCurrentPage().pageType.equalsIgnoreCase("SplitView")) {
            if (!PageUtils.getCurrentPage().drawerLayout.isDrawerOpen(PageUtils.getCurrentPage().drawerList)) {
              PageUtils.getCurrentPage().drawerLayout.openDrawer(PageUtils.getCurrentPage().drawerList);
            } else {
              // Close the target page's sidebar.
              PageUtils.getCurrentPage().drawerLayout.closeDrawer(targetPageView.drawerList);
            }
          } else {
            if (PageUtils.getCurrentPage().drawerLayout.isDrawerOpen(PageUtils.getCurrentPage().drawerList)) {
              PageUtils.getCurrentPage().drawerLayout.closeDrawer(targetPageView.drawerList);
            }
          }
        } else {
          // Opening rebuilds the sidebar: scrollLayout leaves its parent, is refilled from
          // pageItems and added to footerLayout, the keyboard closes, and the drawer opens 20 ms
          // later.
          if (!PageUtils.getCurrentPage().drawerLayout.isDrawerOpen(PageUtils.getCurrentPage().drawerList)) {
            // Rebuild the sidebar content before opening the drawer.
            if (PageUtils.getCurrentPage().scrollLayout.getParent() != null) {
              ((RelativeLayout) PageUtils.getCurrentPage().scrollLayout.getParent())
                      .removeView(PageUtils.getCurrentPage().scrollLayout);
            }
            PageUtils.getCurrentPage().scrollLayout.removeAllViews();
            if (PageUtils.getCurrentPage().pageItems != null) {
              PageUtils.addViewsToLayout(PageUtils.getCurrentPage().pageItems,
                      PageUtils.getCurrentPage().scrollLayout);
            }
            PageUtils.getCurrentPage().footerLayout.addView(PageUtils.getCurrentPage().scrollLayout);
            closeKeyboard(AppMgr.getInstance().getContext(), AppExeMain.getInstance().getCurrentFocus());
            // Open the drawer shortly after the layout has been rebuilt.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                PageUtils.getCurrentPage().drawerLayout.openDrawer(PageUtils.getCurrentPage().drawerList);
              }
            }, 20);
          } else {
            PageUtils.getCurrentPage().drawerLayout.closeDrawer(PageUtils.getCurrentPage().drawerList); // Close the drawer
          }
        }
      } catch (Exception e) {
        LogUtil.logException(e);
      }
      return 1;
    } else if (actionName.equalsIgnoreCase("StrToHex")) {
      if (PageUtils.getCurrentPage() != null) {
        // StrToHex and HexToStr act on targetPageView, which is null without a "targetPage"; only
        // the current page is checked.
        return new ViewActionRunner(header, targetPageView).setEncodedText();
      } else
        return -1;
    } else if (actionName.equalsIgnoreCase("HexToStr")) {
      if (PageUtils.getCurrentPage() != null) {
        return new ViewActionRunner(header, targetPageView).setDecodedText();
      } else
        return -1;
    } else if (actionName.compareTo("resetViewData") == 0) {
      try {
        // lastResponse holds the target page name passed to refreshPageData; it is null when the
        // action has no targetPage.
        lastResponse = null;
        if (actionData.containsKey("targetPage")) {
          lastResponse = PageUtils.getFormValue(actionData, "targetPage");
        }
        try {
          if (PageNavigator.getInstance().getPageViewsByName().containsKey(targetPage)) {
            currentPage = (PageContext) PageNavigator.getInstance().getPageViewsByName().get(targetPage);
          } else {
            currentPage = PageUtils.findPageView(targetPage);
          }
        } catch (Exception e) {
        }
        if (currentPage != null && currentPage.getPageID() != null) {
          // A height saved by setToolbarFrame for this page name is applied before refreshing.
          if (PageNavigator.getInstance().scrollPositions != null) {
            if (PageNavigator.getInstance().scrollPositions.containsKey(currentPage.getPageName())) {
              int newHeight = PageNavigator.getInstance().scrollPositions.get(currentPage.getPageName());
              LogUtil.debug("NEWHEIGNT-DISPLAYED", currentPage.getPageName() + " :: " + newHeight);
              currentPage.resizeToHeight(newHeight);
            }
          }
          if (currentPage.getPageType() != null
                  && currentPage.getPageType().contains("Table"))
          {
            // Local table pages refresh in a posted runnable; DbTableViewList and
            // RemoteTableViewList refresh now, and the remote list also receives the action's
            // "actions" object on its pending list.
            if (!currentPage.getPageType().equalsIgnoreCase("DbTableViewList")
                    && !currentPage.getPageType().equalsIgnoreCase("RemoteTableViewList")) {
              new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                  if (currentPage != null) {
                    PageNavigator.getInstance().refreshTableData(currentPage);
                    ActionMgr mgr = ActionMgr.this;
                    mgr.currentPage.refreshPageData(getLastResponse(mgr), true);
                  }
                }
              }, 0);
            } else {
              if (currentPage.getPageType().equalsIgnoreCase("RemoteTableViewList")) {
                // The recycler part is fetched by the fixed view id 255.
                MobRecycleView recyclebview = (MobRecycleView) currentPage.findViewById(255);
                recyclebview.pendingActions.add((JsonObject) restParams.get("actions"));
              }
              currentPage.refreshPageData(lastResponse, true);
              PageNavigator.getInstance().refreshTableData(currentPage);
              new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                  PageContext page = currentPage;
                }
              }, 0);
            }
            // A remote table answers through a service call, so -2 is returned for it.
            if (currentPage.getPageType().equalsIgnoreCase("RemoteTableViewList")) {
              return -2;
            } else {
              return 1;
            }
          } else if (currentPage.getHasTitleData()) {
            // Pages with title data enable data transfer, refresh, and rebuild every tile list
            // named in the page's title list; vertical lists are also emptied and allowed to load
            // more.
            PageNavigator.dataTransferEnabled = true;
            currentPage.refreshPageData(lastResponse, false);
            for (JsonObject d : currentPage.getTitleList().get(currentPage.getPageName())) {
              String titleName = PageUtils.getFormValue(d, "name");
              MobTileList ttl = (MobTileList) currentPage.findViewById(PageUtils.getViewId(titleName));
              RecyclerView titleListRecyclerView;
              if (ttl.getDirection().equalsIgnoreCase("Vertical")) {
                ttl.canLoadMore = true;
                ttl.items.clear();
                titleListRecyclerView = ttl.getRecyclerView();
                ttl.bindRecyclerView(titleListRecyclerView, d, currentPage, AppExeMain.getInstance());
              } else {
                titleListRecyclerView = ttl.getRecyclerView();
                ttl.bindRecyclerView(titleListRecyclerView, d, currentPage, AppExeMain.getInstance());
              }
            }
          }
          // Sounds are released before the final refresh, whose result is returned.
          SoundManager.getInstance().releaseAll();
          return currentPage.refreshPageData(lastResponse, false);
        } else {
          // A page that is not loaded gets the whole action queued under its name, and 1 is
          // returned.
          restParams.put("params", (JsonObject) restParams.get("params"));
          EntryCache.getInstance().addQueued(targetPage, restParams);
          return 1;
        }
      } catch (Exception e) {
        LogUtil.debug("Error in catch block", e.getMessage());
      }
      return 1;
    } else if (actionName.equalsIgnoreCase("ReturnToParentView")) {
      // ReturnToParentView and popViewController clear DBListView.isLoading, hide the keyboard and
      // close the sidebars before navigating.
      DBListView.isLoading = false;
      AppMgr.getInstance().hideKeyboard();

      // Close the sidebar before transitioning to a new view.
      if (PageUtils.getCurrentPage().drawerLayout.isDrawerOpen(PageUtils.getCurrentPage().drawerList)) {
        PageUtils.getCurrentPage().drawerLayout.closeDrawer(PageUtils.getCurrentPage().drawerList);
      }

      // Close the sidebars of the current and the target page.
      try {
        PageUtils.getCurrentPage().drawerLayout.closeDrawers();
        targetPageView.drawerLayout.closeDrawers();
      } catch (Exception ex) {
      }
      try {
        ViewTransitions.animationType = header.get("animationType").toString();
      } catch (Exception e) {
        ViewTransitions.animationType = "none";
        LogUtil.logException(e);
      }
      // popToPage gets the action params, and its result is returned.
      return PageNavigator.getInstance().popToPage(actionData);
    } else if (actionName.compareTo("popViewController") == 0) {
      DBListView.isLoading = false;
      AppMgr.getInstance().hideKeyboard();

      // Close the sidebar before transitioning to a new view.
      if (PageUtils.getCurrentPage().drawerLayout.isDrawerOpen(PageUtils.getCurrentPage().drawerList)) {
        PageUtils.getCurrentPage().drawerLayout.closeDrawer(PageUtils.getCurrentPage().drawerList);
      }

      // Close the sidebars of the current and the target page.
      try {
        PageUtils.getCurrentPage().drawerLayout.closeDrawers();
        targetPageView.drawerLayout.closeDrawers();
      } catch (Exception ex) {
      }
      try {
        ViewTransitions.animationType = header.get("animationType").toString();
      } catch (Exception e) {
        ViewTransitions.animationType = "none";
        LogUtil.logException(e);
      }
      // goBack's result is returned after the action is saved as the last action data.
      int result = PageNavigator.getInstance().goBack();
      saveLastActionData(header);
      return result;

      // go to root view
    } else if (actionName.compareTo("popToRootViewController") == 0) {
      // popToRootViewController sets busy to true before returning to the root page.
      busy = true;
      AppMgr.getInstance().hideKeyboard();

      // Close the sidebar before transitioning to a new view.
      if (PageUtils.getCurrentPage().drawerLayout.isDrawerOpen(PageUtils.getCurrentPage().drawerList)) {
        PageUtils.getCurrentPage().drawerLayout.closeDrawer(PageUtils.getCurrentPage().drawerList);
      }

      // Close the sidebars of the current and the target page.
      try {
        PageUtils.getCurrentPage().drawerLayout.closeDrawers();
        targetPageView.drawerLayout.closeDrawers();
      } catch (Exception ex) {
      }
      try {
        ViewTransitions.animationType = header.get("animationType").toString();
      } catch (Exception e) {
        ViewTransitions.animationType = "none";
        LogUtil.logException(e);
      }
      int result = PageNavigator.getInstance().popToRootPage(true);
      saveLastActionData(header);
      return result;

      // go to previous page (modal window)
    } else if (actionName.compareTo("finishModalWindow") == 0) {
      // finishModalWindow only sets the animation and goes back; it does not hide the keyboard or
      // close sidebars.
      try {
        ViewTransitions.animationType = header.get("animationType").toString();
      } catch (Exception e) {
        ViewTransitions.animationType = "none";
        LogUtil.logException(e);
      }
      return PageNavigator.getInstance().goBack();
    } else if (actionName.equalsIgnoreCase("setCurrentData")) {
      // setCurrentData is accepted and does nothing.
      return 1;
    } else if (actionName.equalsIgnoreCase("combineToCsv")) {
      // combineToCsv and splitCsv are handled by PageUtils on the action params.
      return PageUtils.collectPrefixedFields(actionData);
    } else if (actionName.equalsIgnoreCase("splitCsv")) {
      return PageUtils.splitCsvIntoFields(actionData);
    } else {
      return -1;
    }
    return 1;
  }

    // The actions that run page, push, timer and step-counter operations.
public int runPageAction(StringValue fname, JsonObject params, JsonObject tmp) {
		// Control actions on parts of a page. The target page comes from "targetPage", then the
		// gadget pages; a "name" without "targetPage" targets the current page, and a placeholder
		// in the name is resolved against that page. actionResCode stays -1 for unknown names.
		int actionResCode = -1;

		PageContext actionTarget = null;

		JsonObject originalTmp = tmp;
		String actionName = fname.toString();
		String targetPageId = "";

		if (params.containsKey("targetPage")) {
			targetPageId = PageUtils.getFormValue(params, "targetPage");
			actionTarget = PageUtils.findPageView(targetPageId);
			if(actionTarget == null && targetPageId.contains("gadget")) {
				actionTarget = (PageContext) MobGadget.getPages().get(targetPageId);
			}
		}

		String uiPartName = "";
		if (params.containsKey("name")) {
			uiPartName = PageUtils.getFormValue(params, "name");

			if(actionTarget == null
					&& !params.containsKey("targetPage")) {
				actionTarget = PageUtils.getCurrentPage();
			}

			if(PageUtils.containsDatePlaceholder(uiPartName)) {
				uiPartName = PageUtils.resolveValue(actionTarget.getPageData(),
						uiPartName, null);
			}
		}

		// Actions that cannot run now are queued for their target page
		boolean actionWasComplete = true;
		// When an action cannot run because its page or part is missing, actionWasComplete becomes
		// false and the action is queued under targetPageId at the end, returning 2.
		if (actionName.equalsIgnoreCase("moveObject")) {
			if (actionTarget != null) {
				ViewAction viewAction = new ViewAction(actionTarget,params,uiPartName);
				return viewAction.moveView();
			} else {
				actionWasComplete = false;
			}
		} else if (actionName.equalsIgnoreCase("rotateObject")) {
			if (actionTarget != null) {
				ViewAction viewAction = new ViewAction(actionTarget,params,uiPartName);
				return viewAction.rotateView();
			} else {
				actionWasComplete = false;
			}
		} else if (actionName.equalsIgnoreCase("setValue")) {
			if (actionTarget != null && actionTarget.getPageID() != null) {
				ViewAction viewAction = new ViewAction(actionTarget,params,uiPartName);
				return viewAction.setValue();
			} else {
				// setValue resolves the value now against the current page, without row-click
				// data, queues a copy carrying it and returns 1.
				tmp = originalTmp.copy();
				JsonObject tmpParams = (JsonObject) tmp.get("params");
				ViewActionRunner viewAction = new ViewActionRunner(params, PageUtils.getCurrentPage());
				String value = viewAction.resolveValue(false);
				if(value!=null){
					tmpParams.put("value", new StringValue(value));
				}
				tmp.put("params", tmpParams);
				EntryCache.getInstance().addQueued(targetPageId, tmp);
				return 1;
			}
		} else if (actionName.equalsIgnoreCase("setFrame")) {
			// setFrame builds the ViewAction twice: once to test that the part exists and once to
			// run.
			if (actionTarget != null && new ViewAction(actionTarget,params,uiPartName).view != null) {
				ViewAction viewAction = new ViewAction(actionTarget,params,uiPartName);
				return viewAction.setFrame();
			} else {
				actionWasComplete = false;
			}
		} else if (actionName.equalsIgnoreCase("setColor")) {
			if (actionTarget != null) {
				ViewAction viewAction = new ViewAction(actionTarget,params,uiPartName);
				if (viewAction.view != null) {
					return viewAction.setColors();
				} else {
					actionWasComplete = false;
				}
			} else {
				actionWasComplete = false;
			}
		} else if (actionName.equalsIgnoreCase("setImage")) {
			if (actionTarget != null && actionTarget.getPageID() != null) {
				ViewAction viewAction = new ViewAction(actionTarget,params,uiPartName);
				return viewAction.setImage();
			} else {
				// setImage queues a copy whose params carry the image data prepared now, honouring
				// the loading flag.
				tmp = originalTmp.copy();
				JsonObject tmpParams = (JsonObject) tmp.get("params");
				ViewAction viewAction = new ViewAction(actionTarget,params,uiPartName);
				JsonObject dicImage = viewAction.prepareImageData(isLoading());
				if(dicImage!=null){
					tmpParams.put("image", dicImage);
				}

				tmp.put("params", tmpParams);

				actionWasComplete = false;
			}
		} else if (actionName.equalsIgnoreCase("setNumberFormat")) {
			if (actionTarget != null) {
				ViewAction viewAction = new ViewAction(actionTarget,params,uiPartName);
				return viewAction.setNumberFormat();
			} else {
				actionWasComplete = false;
			}
		} else if(fname.toString().equalsIgnoreCase("movingFocus")) {
			// movingFocus and setFocusOff ignore the target page and act through ViewFocuser.
			ViewFocuser viewObj = new ViewFocuser(AppMgr.getInstance().getContext(), params);
			return viewObj.focusObject();
		}
		else if(fname.toString().equalsIgnoreCase("setFocusOff")) {
			ViewFocuser viewObj = new ViewFocuser(AppMgr.getInstance().getContext(), params);
			return viewObj.validateEditText();
		}
			else if (actionName.equalsIgnoreCase("setDateFormat")) {
			if (actionTarget != null) {
				ViewAction viewAction = new ViewAction(actionTarget,params,uiPartName);
				return viewAction.setDateFormat();
			} else {

				actionWasComplete = false;
			}
		} else if (actionName.equalsIgnoreCase("setVisible")) {

			// "hidden" must be a number value; each name in "uiparts" is searched on the page and
			// its overlays, and a missing part is logged and skipped.
			boolean hidden = ((NumberValue) params.get("hidden")).boolValue();
			ActionList uiParts = (ActionList) params.get("uiparts");

			if (actionTarget != null && actionTarget.getPageID() != null) {

				for (int i = 0; i < uiParts.size(); i++) {

					View v;
					v = PageUtils.findViewIncludingOverlays(
							((StringValue) uiParts.get(i)).toString(), actionTarget);

					if (v != null) {

						// Recycler parts hide or show a row field by name instead of changing
						// their own visibility.
						if(v instanceof MObDBRecyclerView){
							((MyRecyclerViewAdapter)((MObDBRecyclerView) v).recyclerView.getAdapter()).setRowFieldHidden(hidden,uiParts.get(i).toString());
						}else if(v instanceof MobRecycleView){
							((MobRecycleView) v).setVisibilityOfField(hidden,uiParts.get(i).toString());
						}else{
							// A tile list is handled as a field toggle only once after a query
							// completes, clearing PageUtils.isQueryDone; otherwise it falls to the
							// visibility rules below.
							if (v instanceof MobTileList && PageUtils.isQueryDone) {
								PageUtils.isQueryDone = false;
								((MobTileList) v).setUiPartHidden(hidden,uiParts.get(i).toString());
							} else if(v.getVisibility() == View.INVISIBLE && hidden) {
								// Already hidden: nothing to do
							} else if((v.getVisibility() == View.VISIBLE && !hidden)) {
								// Hiding uses INVISIBLE, which keeps the part's space. A text
								// field is shown with descendant focus blocked and then restored
								// to FOCUS_AFTER_DESCENDANTS.
								if(v instanceof MobEditText) {
									((ViewGroup) v).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
									v.setVisibility(View.VISIBLE);
									((ViewGroup) v).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
								}else{
									v.setVisibility(View.VISIBLE);
								}
							} else if(hidden) {
								v.setVisibility(View.INVISIBLE);

							} else {
								if(v instanceof MobEditText) {
									((ViewGroup) v).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
									v.setVisibility(View.VISIBLE);
									((ViewGroup) v).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
								}else{
									v.setVisibility(View.VISIBLE);
								}
							}
						}
					} else {
						LogUtil.debug("SetVisible-Action", "UI-Not-found " + ((StringValue) uiParts.get(i)).toString());
					}

				}
				return 1;
			} else {
				// A page that is not loaded gets the whole action queued, returning 2.
				EntryCache.getInstance().addQueued(targetPageId, tmp);
				return 2;
			}
		} else if (actionName.equalsIgnoreCase("setPosition")) {
			if (actionTarget != null) {

				ActionList objUiPartList = (ActionList) params.get("uipartList");

				for(int i=0;i<objUiPartList.size();i++) {

					try {
						JsonObject uiPartListObj = (JsonObject) objUiPartList.get(i);

						View view = PageUtils.findViewOnPage(uiPartListObj.get("name").toString(),actionTarget);

						//set new frame

						UIAttributes.Frame frm = MobUIProperty.getViewProperties(view).getFrame();

						// frameX and frameY must be integer strings. Each part's frame is updated
						// and its layout replaced by RelativeLayout params of the frame size with
						// those margins; a failing item is logged and the rest still move.
						frm.posX = Integer.parseInt(uiPartListObj.get("frameX").toString());
						frm.posY = Integer.parseInt(uiPartListObj.get("frameY").toString());

						MobUIProperty.getViewProperties(view).updateFrame();

						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(frm.width, frm.height);
						layoutParams.leftMargin = frm.posX;
						layoutParams.topMargin = frm.posY;
						view.setLayoutParams(layoutParams);

					} catch(Exception e) {
						LogUtil.logException(e);
					}
				}

				return 1;


			} else {
				EntryCache.getInstance().addQueued(targetPageId, tmp);
				return 2;
			}
		} else if (actionName.equalsIgnoreCase("setToolbarFrame")) {

			// setToolbarFrame needs barPosition and frameHeight. A height given as number or
			// string is resolved; "top" stores it in scrollPositions and resizes the loaded page,
			// "bottom" stores it in scrollOffsets. A non-integer height gives -1, and missing keys
			// reach the final -1.
			if(params.containsKey("barPosition") && params.containsKey("frameHeight"))
			{
				String objBarPosition = ((StringValue) params.get("barPosition")).toString();
				String objFrameHeight = null;
				if(params.get("frameHeight") instanceof NumberValue) {
					objFrameHeight = ((NumberValue) params.get("frameHeight")).toString();
				} else if(params.get("frameHeight") instanceof StringValue) {
					objFrameHeight = ((StringValue) params.get("frameHeight")).toString();
				}

				if(objFrameHeight != null
						&& !objFrameHeight.equalsIgnoreCase("")) {

					if(PageUtils.containsDatePlaceholder(objFrameHeight)) {
						objFrameHeight = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(),
								objFrameHeight, null);
					}

					if(PlaceholderResolver.isSubstitutable(objFrameHeight)) {
						objFrameHeight = PlaceholderResolver.resolve(objFrameHeight, null);
					}
				}

				if(targetPageId != null
						&& objFrameHeight != null
						&& !objFrameHeight.equalsIgnoreCase("")) {

					LogUtil.debug("NEWHEIGNT-CHANGED", targetPageId + " :: " + objFrameHeight);

					try {

						if(objBarPosition.equalsIgnoreCase("top")) {

							PageNavigator.getInstance().scrollPositions.put(targetPageId, Integer.parseInt(objFrameHeight));

							if(PageUtils.findPageView(targetPageId) != null) {
								PageUtils.findPageView(targetPageId).resizeToHeight(Integer.parseInt(objFrameHeight));
							}

						} else if(objBarPosition.equalsIgnoreCase("bottom")) {

							PageNavigator.getInstance().scrollOffsets.put(targetPageId,Integer.parseInt(objFrameHeight));

						}

						return 1;

					} catch(Exception erroFrameChange) {
						return -1;
					}


				}

			}

		} else if(actionName.equalsIgnoreCase("setTableCellFrame")) {
			// setTableCellFrame needs a page with a type, otherwise the action is queued.
			if(actionTarget != null &&
					actionTarget.getPageType() != null){
				ViewAction viewAction = new ViewAction(actionTarget,params,uiPartName);
				return viewAction.setTableRowHeight();
			}
			else{
				actionWasComplete = false;
			}
		}

		if (!actionWasComplete) {
			EntryCache.getInstance().addQueued(targetPageId, tmp);
			return 2;
		}

		return actionResCode;

}

	/**
	 * Push actions send their ids through CommMgr with callbacks that only log the reply, and
	 * return 3 before any reply; an unknown name returns -1.
	 */
	public int handlePushAction(StringValue fname, JsonObject params,
			JsonObject tmp) {

		/* Keeping the action chain data for the remote server */
		ContRemoteServer.pendingParams = tmp;

		if (fname.toString().equalsIgnoreCase("RegisterUsersForPushNotification")) {
			// userid, group and clientid default to empty and are resolved against the current
			// page's brackets, then by PlaceholderResolver with the params as data.
			String userId = "";
			String group = "";
			String clientid = "";

			if(params.containsKey("userid"))
				userId = params.get("userid").toString();

			if (params.containsKey("group"))
				group = params.get("group").toString();

			if (params.containsKey("clientid"))
				clientid = params.get("clientid").toString();

			if(PageUtils.containsDatePlaceholder(userId)) {
				userId = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(),
						userId, null);
			}

			if(PageUtils.containsDatePlaceholder(group)) {
				group = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(),
						group, null);
			}

			if(PageUtils.containsDatePlaceholder(clientid)) {
				clientid = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(),
						clientid, null);
			}

			//Update final parameters here after all checks
			if(PlaceholderResolver.isSubstitutable(userId))
				userId = PlaceholderResolver.resolve(userId, params);

			if(PlaceholderResolver.isSubstitutable(group))
				group = PlaceholderResolver.resolve(group, params);

			if(PlaceholderResolver.isSubstitutable(clientid))
				clientid = PlaceholderResolver.resolve(clientid, params);

			RemoteActionsCallback callback;
			callback = new RemoteActionsCallback() {
				@Override
				public void commMgrCallback(
						com.beldevio.android.appexe.core.CommServerProtocol.CommServerHandler.ResponseData objresponse) {
					LogUtil.debug("Server Response + reg", "" + objresponse);
				}
			};

			CommMgr.getInstance().queryUserGroup(callback, userId , clientid, group);

		} else if (fname.toString().equalsIgnoreCase("SendPushMessage")) {

			// SendPushMessage resolves messageText only for page placeholders and sends
			// messageType unresolved.
			String userId = "";
			String group = "";
			String messageText = "";
			String messageType = "";

			if(params.containsKey("userid"))
				userId = params.get("userid").toString();

			if(params.containsKey("group"))
				group = params.get("group").toString();

			if(params.containsKey("messageText"))
				messageText = params.get("messageText").toString();

			if(params.containsKey("messageType"))
				messageType = params.get("messageType").toString();

			if(PageUtils.containsDatePlaceholder(userId)) {
				userId = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(),
						userId, null);
			}

			if(PageUtils.containsDatePlaceholder(group)) {
				group = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(),
						group, null);
			}

			if(PageUtils.containsDatePlaceholder(messageText)) {
				messageText = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(),
						messageText, null);
			}

			//Update final parameters here after all checks
			if(PlaceholderResolver.isSubstitutable(userId))
				userId = PlaceholderResolver.resolve(userId, params);

			if(PlaceholderResolver.isSubstitutable(group))
				group = PlaceholderResolver.resolve(group, params);

			RemoteActionsCallback callback = new RemoteActionsCallback() {
				@Override
				public void commMgrCallback(
						com.beldevio.android.appexe.core.CommServerProtocol.CommServerHandler.ResponseData objresponse) {
					LogUtil.debug("Server Response", "" + objresponse);
				}
			};
			CommMgr.getInstance().sendPushMessage(callback, userId,
					messageText, messageType, group);

		} else if (fname.toString().equalsIgnoreCase("UnregisterFromPushNotification")) {

			String userId = "";
			String group = "";
			String clientid = "";

			if(params.containsKey("userid"))
				userId = params.get("userid").toString();

			if(params.containsKey("group"))
				group = params.get("group").toString();

			if(params.containsKey("clientid"))
				clientid = params.get("clientid").toString();

			if(PageUtils.containsDatePlaceholder(userId)) {
				userId = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(),
						userId, null);
			}

			if(PageUtils.containsDatePlaceholder(group)) {
				group = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(),
						group, null);
			}

			if(PageUtils.containsDatePlaceholder(clientid)) {
				clientid = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(),
						clientid, null);
			}

			//Update final parameters here after all checks
			if(PlaceholderResolver.isSubstitutable(userId))
				userId = PlaceholderResolver.resolve(userId, params);

			if(PlaceholderResolver.isSubstitutable(group))
				group = PlaceholderResolver.resolve(group, params);

			if(PlaceholderResolver.isSubstitutable(clientid))
				clientid = PlaceholderResolver.resolve(clientid, params);

			RemoteActionsCallback callback;
			callback = new RemoteActionsCallback() {
				@Override
				public void commMgrCallback(
						com.beldevio.android.appexe.core.CommServerProtocol.CommServerHandler.ResponseData objresponse) {
					LogUtil.debug("Server Response + reg", "" + objresponse);
				}
			};

			// Unregistering uses queryClientGroup with the same resolved values.
			CommMgr.getInstance().queryClientGroup(callback, userId , clientid, group);

		} else {
			return -1;
		}

		return 3;
	}

	/**
	 * Timer and step-counter actions keyed by a resolved "name"; a null name fails with -1, as do
	 * unknown actions.
	 */
	public int handleTimerAction(StringValue fname, JsonObject params,
			JsonObject tmp) {

		String timerName = PageUtils.getFormValue(params, "name");
		if(PageUtils.containsDatePlaceholder(timerName)) {
			timerName = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(),
					timerName, null);
		}

		long interval = 0;
		// The interval is seconds as a decimal: "1.5" gives 1500 ms. Without "interval" it is 0,
		// and a non-numeric value throws.
		if (params.containsKey("interval")) {
			String tempInterval = PageUtils.getFormValue(params, "interval");
			if(PageUtils.containsDatePlaceholder(tempInterval)) {
				tempInterval = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(),
						tempInterval, null);
			}

			// interval is given in seconds
			interval = (long) (1000 * (Double.parseDouble(
					tempInterval)));
		}

		if (timerName == null) {
			return -1;

		} else {
			if (fname.toString().equalsIgnoreCase("startTimer")) {
				// startTimer gives the timer the success list of tmp's "actions" and the "repeat"
				// flag, keeps it by name and returns -2.
				ActionList action = (ActionList)((JsonObject)tmp.get("actions")).get("success");

				final RepeatingTimer timer = new RepeatingTimer(interval,
						PropertyReader.getBoolean(params, "repeat"),action);

				timer.start();
				resultCache.put(timerName, timer);
				return -2;
			} else if (fname.toString().equalsIgnoreCase("stopTimer")) {
				// stopTimer cancels and forgets the named timer and returns 1; an unknown name
				// gives -1.
				if(resultCache.get(timerName) != null){
					resultCache.get(timerName).cancel();
					resultCache.remove(timerName);
					return 1;
				}
				return -1;
			} else if (fname.toString().equalsIgnoreCase("SetAlarm")) {
				return timerManager.setAlarm(params, timerName);
			} else if(fname.toString().equalsIgnoreCase("SetCountDown")) {
				return timerManager.startCountDown(params, timerName);
			}
			else if(fname.toString().equalsIgnoreCase("StartStepCounter")){

				String objTargetPage = "";

				if(params.containsKey("targetPage")) {
					objTargetPage = params.get("targetPage").toString();
				}

				// A step counter aimed at another page is queued for that page and returns 2.
				if(objTargetPage != null
						&& !objTargetPage.trim().equalsIgnoreCase("")
						&& !objTargetPage.equalsIgnoreCase(PageUtils.getCurrentPage().getPageID())) {
					EntryCache.getInstance().addQueued(objTargetPage, tmp);
					return 2;
				}

				return StepCounterManager.getInstance().start(params);
			}
			else if(fname.toString().equalsIgnoreCase("StopStepCounter")){
				return StepCounterManager.getInstance().stop(params);
			}
			else if(fname.toString().equalsIgnoreCase("SaveStepCounter")){
				return StepCounterManager.getInstance().configure(params);
			}
		}

		return -1;
	}

	// Creates the evaluator, keeps it in currentEvaluator and runs it
	public int runEvaluator(JsonObject params, JsonObject actionChainData) {
		// The new synchronizer replaces the previous one in currentEvaluator, and the result of
		// execute is the action result.
		currentEvaluator = new DatabaseSynchronizer(params, actionChainData);
		return currentEvaluator.execute(params);
	}

    /**
     * Downloads a PDF URL off the main thread and then, in onPostExecute on the main thread,
     * uploads the file with the static paramsOne, mediaName and paramsTwo as they are at that
     * moment; a failed download returns null and uploads nothing.
     */
    private class DownloadPdfTask extends AsyncTask<String, Void, File> {

        File outputFile = null;

        @Override
        protected File doInBackground(String... params) {
            try {
                // The file goes under the public Pictures directory in a folder named after the
                // app, created when missing.
                File dir = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        AppMgr.getInstance().getAppName());
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // The name is "file_" plus the local time as yyyyMMdd_HHmmss and ".pdf".
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
                Date today = new Date();
                String reportDate = df.format(today);

                outputFile = new File(dir.getPath() + File.separator + "file_"
                        + reportDate + ".pdf");

                URL url = new URL(params[0]);
                // Read the downloaded data
                InputStream input = url.openStream();
                // Write output to the created file
                FileOutputStream output = new FileOutputStream(outputFile);
                byte[] buffer = new byte[1024];
                int bytesRead = 0;
                // read returns -1 at the end of the stream, so every chunk read is written.
                while ((bytesRead = input.read(buffer)) > -1) {
                    output.write(buffer, 0, bytesRead);
                }
                // Close resources
                output.close();
                input.close();
                return outputFile;
            } catch (Exception e) {
                LogUtil.debug("download file", e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(File result) {
            super.onPostExecute(result);
            if (result != null) {
                String token = null;
                if (AppExeMain.hasExternalStorage)
                    token = TokenFetcher.getToken();
                MobCamera2.uploadImageMultipart(result.getAbsolutePath(),
                        MobCamera.buildImageUrl(), paramsOne, mediaName, paramsTwo, token);
            }
        }

    }


    /**
     * Called from dispatchAction as (action, params, z, actions), so y here is the caller's z and
     * z is its actions. Returns -2 for SpeechRecognition and loop, -1 for an unknown action.
     */
    public int runSystemAction(StringValue aAction, JsonObject aParams, JsonObject y, JsonObject z) {
        // CallExternalApp receives the action lists as its config.
        if (aAction.toString().equalsIgnoreCase("CallExternalApp")) {
            return executeExternalApp(aParams, z);
        } else if (aAction.toString().equalsIgnoreCase("loop")) {
            // Runs the success actions repeatedly, driven by the initial value, the "where" bound and the "next" step
            ActionList innerActions = (ActionList) ((JsonObject) y.get("actions")).get("success");
            // The start value is read from initial "i", and "j" replaces it when both exist; the
            // step is read the same way. The counter is not passed to the body.
            JsonObject initial = (JsonObject) aParams.get("initial");
            String where = PageUtils.getFormValue(aParams, "where");
            JsonObject next = (JsonObject) aParams.get("next");
            String iValue = null;
            if (initial.containsKey("i"))
                iValue = PageUtils.getFormValue(initial, "i");
            if (initial.containsKey("j"))
                iValue = PageUtils.getFormValue(initial, "j");
            String increPlus = null;
            if (next.containsKey("i"))
                increPlus = PageUtils.getFormValue(next, "i");
            if (next.containsKey("j"))
                increPlus = PageUtils.getFormValue(next, "j");
            PageContext p = PageUtils.getCurrentPage();
            try {
                // Two-character operators are tested first, since "i>=3" also contains ">"; only
                // "+" steps are handled. For "<=": initial 1, where "i<=3", next "i+1" give bound
                // 3 and step 1, so the success list runs three times, for 1, 2 and 3.
                if (where.contains(">=") && increPlus.contains("+")) {
                    String[] nextArray = increPlus.split("\\+");
                    String[] hereArray = where.split(">=");
                    int iIntValue = Integer.parseInt(iValue.trim());
                    for (int i = iIntValue; i >= Integer.parseInt(hereArray[1].trim()); i += Integer.parseInt(nextArray[1].trim())) {
                        new ActionExecutor(innerActions).execute();
                    }
                } else if (where.contains("<=") && increPlus.contains("+")) {
                    String[] nextArray = increPlus.split("\\+");
                    // Only the "<=" form resolves a placeholder in the start value.
                    if (PageUtils.containsDatePlaceholder(iValue)) {
                        iValue = PageUtils.resolveValue(p.getPageData(), iValue,
                                null);
                    }
                    String[] hereArray = where.split("<=");
                    int iIntValue = Integer.parseInt(iValue.trim());
                    for (int i = iIntValue; i <= Integer.parseInt(hereArray[1].trim()); i += Integer.parseInt(nextArray[1].trim())) {
                        new ActionExecutor(innerActions).execute();
                    }
                } else if (where.contains("==") && increPlus.contains("+")) {
                    String[] nextArray = increPlus.split("\\+");
                    String[] hereArray = where.split("==");
                    int iIntValue = Integer.parseInt(iValue.trim());
                    for (int i = iIntValue; i == Integer.parseInt(hereArray[1].trim()); i += Integer.parseInt(nextArray[1].trim())) {
                        new ActionExecutor(innerActions).execute();
                    }
                } else if (where.contains(">") && increPlus.contains("+")) {
                    String[] nextArray = increPlus.split("\\+");
                    String[] hereArray = where.split(">");
                    int iIntValue = Integer.parseInt(iValue.trim());
                    for (int i = iIntValue; i > Integer.parseInt(hereArray[1].trim()); i += Integer.parseInt(nextArray[1].trim())) {
                        new ActionExecutor(innerActions).execute();
                    }
                } else if (where.contains("<") && increPlus.contains("+")) {
                    String[] nextArray = increPlus.split("\\+");
                    String[] hereArray = where.split("<");
                    int ii = Integer.parseInt(iValue.trim());
                    for (int i = ii; i < Integer.parseInt(hereArray[1].trim()); i += Integer.parseInt(nextArray[1].trim())) {
                        new ActionExecutor(innerActions).execute();
                    }
                }
            } catch (Exception e) {
                LogUtil.logException(e);
            }

            // The body is the success list, already run above: -2 (as startTimer) follows nothing.
            return -2;
        } else if (aAction.toString().equalsIgnoreCase("NetworkAvailable")) {
            // NetworkAvailable runs the HTTP request action with the action lists.
            return executeHttpRequest(aParams, z);
        } else if (aAction.toString().equalsIgnoreCase("GenerateDeviceId")) {
            return generateAppDeviceId();
        } else if (aAction.toString().equalsIgnoreCase("UpdateAppVariables")) {
            return updateAppVariables(aParams);
        } else if (aAction.toString().equalsIgnoreCase("GenerateAccessToken")) {
            return generateAccessToken(aParams, z);
        } else if (aAction.toString().equalsIgnoreCase("RemoveAccessToken")) {
            return removeAccessToken(aParams, z);
        } else if (aAction.toString().equalsIgnoreCase("SpeechRecognition")) {
            // SpeechRecognition returns -2 whatever startSpeechRecognition did.
            startSpeechRecognition(y, aParams, z);
            return -2;
        } else if (aAction.toString().equalsIgnoreCase("SetAppLocale")) {
            return updateAppLocale(y, aParams, z);
        } else {
            return -1;
        }

    }

    /**
     * Encodes the text as a QR matrix at the part's frame width and height, then paints set
     * modules with the black colour resource and the rest with toolbar_fg. An
     * IllegalArgumentException returns null. A 300 by 300 frame gives 90,000 pixels, each fetching
     * its colour from resources.
     */
    public Bitmap generateQrBitmap(String contents, MobImageView imgView)
            throws WriterException {
        BitMatrix result;
        try {
            result = new MultiFormatWriter().encode(contents,
                    BarcodeFormat.QR_CODE, imgView.baseProperties.getFrame().width, imgView.baseProperties.getFrame().height, null);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? AppExeMain
                        .getInstance().getResources()
                        .getColor(R.color.black)
                        : AppExeMain
                        .getInstance()
                        .getResources()
                        .getColor(R.color.toolbar_fg);
            }
        }
        // ARGB_4444 stores each pixel in 16 bits.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Matches a reply to the action data registered under its request id string. Accepted replies
     * post the success list; other replies post the error list, and ids with no data are ignored.
     */
    public void onServerResponse(ResponseData er) {
        if (this.actionDataMap != null && !this.actionDataMap.isEmpty()) {
            if (this.actionDataMap.containsKey(Integer
                    .toString(er.requestId))) {
                JsonObject data = this.actionDataMap.get(Integer
                        .toString(er.requestId));
                if (er.accepted) {
                    LogUtil.verbose("dev",
                            "actionManagerCallBack performing action");

                    ActionList tmpActions;
                    if ((ActionList) data.get("success") != null) {
                        tmpActions = (ActionList) data.get(
                                "success");
                        this.runActions(tmpActions, 1);
                    }

                } else {
                    LogUtil.verbose("dev",
                            "actionManagerCallBack performing error action");
                    if (data
                            .containsKey("error")) {
                        ActionList tmpActions = (ActionList) data
                                .get("error");
                        if (tmpActions != null && tmpActions.size() > 0) {
                            // Statuses 100, 101, 102, 300 and any unlisted code all post the error
                            // list; only 201 posts nothing.
                            switch (er.statusCode) {
                                case 100:
                                case 101:
                                case 102:
                                    this.runActions(tmpActions, 1);
                                    break;
                                case 201:
                                    break;
                                case 300:
                                    this.runActions(tmpActions, 1);
                                    break;
                                default:
                                    this.runActions(tmpActions, 1);
                                    break;
                            }
                        }
                    }
                }
                // Both maps drop the id once the reply has been handled, so a second reply with
                // the same id finds no data.
                this.actionDataMap.remove(Integer.toString(er.requestId));
                this.remoteCallbacks.remove(Integer.toString(er.requestId));
            }
        }

    }

    /**
     * Main entry for one action. Argument order changes per handler: ComAction and DbAction take
     * actions then z, media actions take z as data with actionid 2, maps take z as the message and
     * actions as the queued object, and system actions take z then actions. Returns -1 for a null
     * or empty name or unknown category, 1 when "category" is missing.
     */
    public int dispatchAction(StringValue aAction, JsonObject aParams, JsonObject actions, JsonObject z, ActionList list, boolean multiThreaded) {
        // In builder mode 1 the target page name is replaced by PageFileResolver's resolved name.
        if (AppMgr.getInstance().getBuilderMode() == 1) {
            String targetPage = PageUtils.getFormValue(aParams,
                    "targetPage");
            if (targetPage != null && targetPage.length() > 0) {
                String resolvedName = PageFileResolver
                        .getInstance().resolvePageName(targetPage);
                aParams.put("targetPage", new StringValue(
                        resolvedName));
            }

        }
        try {
            // A part named like the current gadget is redirected to the gadget's main object on
            // the page "gadget_" plus the gadget name, so gadget "chart" gives page
            // "gadget_chart".
            if (MobGadget.gadgetName != null && PageUtils.getFormValue(aParams, "name") != null
                    && !PageUtils.getFormValue(aParams, "name").equalsIgnoreCase("")
                    && PageUtils.getFormValue(aParams, "name")
                    .equalsIgnoreCase(MobGadget.gadgetName)) {
                aParams.put("name", new StringValue(MobGadget.mainObjectName));
                aParams.put("targetPage", new StringValue("gadget_"
                                + MobGadget.gadgetName));
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }

        if (aAction == null || aAction.toString().length() <= 0)
            return -1;
        if (aParams.get("category") == null) {
            return 1;
        }

        String category = PageUtils.getFormValue(aParams, "category");
        if (category.equalsIgnoreCase("ViewAction")) {
            return handleAction(aAction.toString(), aParams, z);
        } else if (category.equalsIgnoreCase("ControlAction")) {
            return runPageAction(aAction, aParams, z);
        } else if (category.equalsIgnoreCase("ComAction")) {
            return executeAccountAction(aAction, aParams, actions, z);
        } else if (category.compareTo("DbAction") == 0) {
            return runDbAction(aAction, aParams, actions, z);
        } else if (category.equalsIgnoreCase("MediaAction")) {

            return performAction(aAction, aParams, 2, z);
        } else if (category.compareTo("GoogleMapAction") == 0) {
            return executeMapAction(aAction, aParams, z, list,
                    actions);
        } else if (category.equalsIgnoreCase("AlertAction")) {
            // Alert actions get the action lists merged into their params under "actions" when
            // non-empty.
            if (actions != null && actions.size() > 0) {
                aParams.put("actions", actions);
            }

            return executeDialogAction(aAction, aParams);
        } else if (category.equalsIgnoreCase("SensorAction")) {
            return handleTimerAction(aAction, aParams, z);
        } else if (category.compareTo("MotionAction") == 0) {
            return handleLocationAction(aAction, aParams, z);
        } else if (category.compareTo("EmailAction") == 0) {
            return executeEmailAction(aAction, aParams);
        } else if (category.compareTo("ContactAction") == 0) {
            return dispatchAction(aAction, aParams, actions);
        } else if (category.compareTo("CalendarAction") == 0) {
            return executeEventAction(aAction, aParams);
        } else if (category.compareTo("MotionAction") == 0) {
            return 1;
        } else if (category.equalsIgnoreCase("SystemControlAction")) {
            return runSystemAction(aAction, aParams, z, actions);
        } else if (category
                .equalsIgnoreCase("SendPushNotificationAction")) {
            return handlePushAction(aAction, aParams, actions);

        } else if (category.equalsIgnoreCase("GadgetAction")) {
            return MobGadget.handleVisibilityAction(aAction);
        } else if (category.equalsIgnoreCase("LogsAnalyticsAction")) {
            return MobGadget.dispatchAnalyticsAction(aAction, aParams, actions);
        } else {
            return -1;
        }
    }

    public void waitUntilReady(int permissionCode) {
        // Polls for up to three seconds until the permissions are granted
        try {
            // Returns at once when the request reports the permission granted; otherwise it
            // re-checks hasPermissionsFor in a loop on the caller's thread without sleeping, and
            // reports nothing either way.
            boolean areReady = AppExeMain.getInstance().requestPermissionsFor(
                    permissionCode);
            long maxWait = System.currentTimeMillis() + 3000;
            do {
                if (areReady)
                    return;
                areReady = AppExeMain.getInstance().hasPermissionsFor(
                        permissionCode);
            } while (System.currentTimeMillis() <= maxWait
                    && !areReady);
        } catch (Exception e) {
        }
    }

    /**
     * An exception counts as not ready.
     */
    public boolean isReady(int permissionCode) {
        try {
            return AppExeMain.getInstance().hasPermissionsFor(permissionCode);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * i is not used. Both this method and executeActions are synchronized on the singleton; Java
     * monitors are reentrant, so the nested call does not block.
     */
    public synchronized void runAction(final ActionList actionList,
                                       final int i) {
        this.executeActions(actionList);

    }
}
