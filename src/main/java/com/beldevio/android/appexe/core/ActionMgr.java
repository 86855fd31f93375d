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
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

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
import com.beldevio.android.appexe.core.pages.PageLayout;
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
import cache.CacheEntry;
import http.HttpClient;
import json.ActionList;
import json.JsonObject;
import json.StringValue;
import platform.PackageUtils;
import qr.QrScanner;
import app.sync.DatabaseSynchronizer;
import app.state.PlaceholderResolver;

public final class ActionMgr {
    // Shared static instance
    private static final ActionMgr INSTANCE = new ActionMgr();

    private TimerActionManager timerManager;
    public boolean busy = false;

    private HashMap<String, RemoteActionsCallback> remoteCallbacks;
    private HashMap<String, JsonObject> actionDataMap;
    public static ActionList currentActions;
    private ActionHandler actionQueue;
    private ProgressDialog progressDialog;
    private AnimationDrawable animation;
    private Dialog activeDialog;
    private TextView statusLabel;
    private TextView infoLabel;
    final Handler mainHandler = new Handler();
    public ActionList dataList;
    public static ActionList pendingAction;
    public ActionList backAction;
    private boolean loading = false;
    public static JsonObject callbackData;
    public static QrScanner currentSession;
    public ArrayList<View> selectedMediaViews;
    public String mediaType = "image";
    public String fileType = "";
    public static String currentPageKey;
    public static View targetView;
    public JsonObject extraData;
    public static JsonObject cameraCallback;
    public static JsonObject pendingData;
    public static View footerView;
    public static View currentView;
    public static View currentContentView;
    Runnable pendingRunnable = null;
    public static JsonObject lastActionData;
    private String lastResponse;
    PageLayout currentPage = null;

    private HashMap<String, CacheEntry> resultCache = new HashMap<String, CacheEntry>();
    public static MobCamera2 activeCamera;
    public static String cameraTag;
    private String cameraSide;
    public static DatabaseSynchronizer currentEvaluator = null;
    public static boolean selectTabActive = false;
    public static int imageQuality = 60;
    private FirebaseAnalytics analytics;
    public static JsonObject cachedPageData;
    public static PageLayout activePage = null;

    /**
     * Private so that INSTANCE stays the only instance.
     */
    private ActionMgr() {
    }

    /**
     * Returns -1 when SSO is off, the setting is missing or anything throws; otherwise 1 if
     * ensureAccessToken returned false and 3 if it returned true.
     */
    private int generateAccessToken(JsonObject entry, JsonObject actionConfig) {
        int actionResult = -1;
        try {
            SharedPreferences preferences = AppExeMain.getInstance().getSharedPreferences("CommSettings", 0);
            String ssoEnabled = preferences.getString("ssoEnable", "");
            // Only the string "true" in any letter case turns SSO on; any other stored value
            // leaves the result at -1.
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
     * A null view is a no-op; any failure while hiding the keyboard is logged, not thrown.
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

    private void logPageView(JsonObject entry) {
        // Pages without a title are logged with an empty title. The title is prefixed with
        // "_ANALYTICS_##" before resolving, e.g. "Home" becomes "_ANALYTICS_##Home".
        String analyticsTag = entry != null && entry.has("pageTitle") ? entry.get("pageTitle").toString() : "";
        String trackingName = PlaceholderResolver.resolve("_ANALYTICS_##" + analyticsTag, null);
        Bundle trackingData = new Bundle();
        trackingData.putString("page_title", trackingName);
        // analytics is set only in initialize, so this must not run before it.
        analytics.logEvent("page_view", trackingData);
    }

    private int downloadCsv(JsonObject entry) {
        JsonObject payload = new JsonObject();
        if (entry.get("where") != null) {
            String csvCondition = entry.get("where").toString();
            if (AppUtils.containsDatePlaceholder(csvCondition)) {
                csvCondition = AppUtils.resolveValue(AppUtils.getCurrentPage().getPageData(), csvCondition, null);
            }
            if (PlaceholderResolver.isSubstitutable(csvCondition)) {
                csvCondition = PlaceholderResolver.resolve(csvCondition, AppUtils.getCurrentPage().getPageData());
            }
            payload.put("where", new StringValue(csvCondition));
        }
        if (entry.get("type") != null) {
            String csvType = entry.get("type").toString();
            if (AppUtils.containsDatePlaceholder(csvType)) {
                csvType = AppUtils.resolveValue(AppUtils.getCurrentPage().getPageData(), csvType, null);
            }
            if (PlaceholderResolver.isSubstitutable(csvType)) {
                csvType = PlaceholderResolver.resolve(csvType, AppUtils.getCurrentPage().getPageData());
            }
            payload.put("type", new StringValue(csvType));
        } else {
            payload.put("type", new StringValue("CSV"));
        }
        payload.put("servicename", new StringValue(entry.get("servicename").toString()));
        // A missing or blank filename falls back to the table name, so "table" must be present in
        // either case.
        if (entry.get("filename") == null || entry.get("filename").toString().trim().equalsIgnoreCase("")) {
            payload.put("filename", new StringValue(entry.get("table").toString()));
        } else {
            String fileName = entry.get("filename").toString();
            if (AppUtils.containsDatePlaceholder(fileName)) {
                fileName = AppUtils.resolveValue(AppUtils.getCurrentPage().getPageData(), fileName, null);
            }
            if (PlaceholderResolver.isSubstitutable(fileName)) {
                fileName = PlaceholderResolver.resolve(fileName, AppUtils.getCurrentPage().getPageData());
            }
            payload.put("filename", new StringValue(fileName));
        }
        payload.put("table", new StringValue(entry.get("table").toString()));
        SharedPreferences preferences = AppExeMain.getInstance().getSharedPreferences("CommSettings", 0);
        String workspaceId = preferences.getString("projectid", "");
        String state = preferences.getString("projectstate", "");
        // A release project uses a separate database, e.g. projectid "42" gives "db_42_release" in
        // release state and "db_42" otherwise.
        String databaseName = state.equalsIgnoreCase("release")
                ? "db_" + workspaceId + "_release"
                : "db_" + workspaceId;
        payload.put("database", new StringValue(databaseName));

        ActionList fields = (ActionList) entry.get("resultFields");
        String fieldList = "";
        // Joins the field names with commas and no trailing comma, e.g. a, b, c gives "a,b,c"; an
        // empty list gives "".
        for (int index = 0; index < fields.size(); index++) {
            JsonObject field = (JsonObject) fields.get(index);
            fieldList = (index != fields.size() - 1)
                    ? fieldList + field.get("fieldname") + ","
                    : fieldList + field.get("fieldname");
        }
        payload.put("fields", new StringValue(fieldList));
        Map<String, String> fields1 = new HashMap<String, String>();
        fields1.put("llcommand", "sndmsg");
        fields1.put("ak", AppExeMain.getInstance().getSharedPreferences(
                "CommSettings", Context.MODE_PRIVATE).getString("ak", ""));
        fields1.put("command", "remoteselect");
        fields1.put("version", AppExeMain.getInstance().getSharedPreferences(
                "CommSettings", Context.MODE_PRIVATE).getString("versionApp", ""));
        fields1.put("os", "android");
        try {
            fields1.put("dataset", CommMgrUtil.getInstance().toJson(payload).toString());
        } catch (Exception exception) {
            LogUtil.logException(exception);
        }
        fields1.put("project_id", workspaceId);
        String response = (String) HttpClient.getInstance().post(fields1).get("dataset");
        String dataset = "";
        try {
            // The dataset returned by the server goes into the query string, so it is URL-encoded
            // first; if encoding fails, an empty dataset is sent.
            dataset = URLEncoder.encode(response, "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            LogUtil.logException(exception);
        }
        String baseUrl = AppExeMain.getInstance().getSharedPreferences(
                "CommSettings", Context.MODE_PRIVATE).getString("BaseURL", "").replace("http", "https");
        String port = AppExeMain.getInstance().getSharedPreferences(
                "CommSettings", Context.MODE_PRIVATE).getString("BaseURLPort", "");
        // An empty port adds nothing; "8080" adds ":8080".
        String portValue = port.equalsIgnoreCase("") ? "" : ":" + port;
        String resolvedUrl = baseUrl + portValue + "/";
        // With external storage the API URL comes from config and a jwt-token parameter is
        // appended; otherwise the URL is built from the stored base URL and port.
        String token = AppExeMain.hasExternalStorage ? TokenFetcher.fetchCommToken() : null;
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
        boolean chromeAvailable = false;
        Intent externalIntent = new Intent(Intent.ACTION_VIEW);
        externalIntent.setData(Uri.parse(url.toString()));
        externalIntent.setPackage("com.android.chrome");
        try {
            // Throws NameNotFoundException when Chrome is not installed, which leaves
            // chromeAvailable false.
            PackageUtils.getPackageInfo(
                    AppExeMain.getInstance().getPackageManager(), "com.android.chrome", 0);
            chromeAvailable = true;
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
        }
        if (chromeAvailable) {
            AppExeMain.getInstance().startActivity(externalIntent);
            // Returns 1 only when the URL was handed to Chrome; otherwise the user is shown a
            // prompt to install it and -1 is returned.
            return 1;
        }
        AlertDialog alert = new com.microsoft.intune.mam.client.app.b0_2(AppExeMain.getInstance()).create();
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
     * Returns 1 if startSignIn returned false, 3 if it returned true, and -1 if it threw.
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
     * Returns 3 once a fitness integration has been started, and -2 when the permission request
     * did not return true or no non-blank "device" was given.
     */
    private int handleActivityAction(JsonObject entry, JsonObject actionConfig, JsonObject actionData) {
        // Removing before adding keeps at most one held entry under this key, so repeated calls do
        // not stack up copies of the action.
        PendingActionQueue.getInstance().removeQueued("PHYSICAL_ACTIVITY_ACTION_HOLD");
        PendingActionQueue.getInstance().addQueued("PHYSICAL_ACTIVITY_ACTION_HOLD", actionData);
        if (AppExeMain.getInstance().requestPermissionsFor(777)) {
            // The held entry is drained only on this path; when the permission call returns false
            // it stays queued under the key.
            PendingActionQueue.getInstance().drainQueued("PHYSICAL_ACTIVITY_ACTION_HOLD");
            if (entry.has("device") && !entry.get("device").toString().trim().equalsIgnoreCase("")) {
                String deviceName = entry.get("device").toString();
                if (AppUtils.containsDatePlaceholder(deviceName)) {
                    activePage = AppUtils.getCurrentPage();
                    deviceName = AppUtils.resolveValue(activePage.getPageData(), deviceName, null);
                }
                // The comparison ignores case, so "garmin" also selects Garmin; every other device
                // name goes to Google Fit.
                if (!deviceName.equalsIgnoreCase("Garmin")) {
                    try {
                        // Both branches clear "activitydata" before connecting; a failed clear is
                        // logged and the connection still goes ahead.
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

    private void runErrorAction(JsonObject actionData) {
        ActionList errorActions = (ActionList) actionData.get("error");
        ActionExecutor executor = new ActionExecutor(errorActions);
        executor.execute();
    }

    /**
     * Package-level accessors that let other classes in the package read these private fields.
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

    private int updateAppLocale(JsonObject entry, JsonObject actionConfig, JsonObject actionData) {
        int actionResult = -1;
        try {
            if (actionConfig.has("locale") && !actionConfig.get("locale").toString().equalsIgnoreCase("")) {
                String localeValue = AppUtils.getFormValue(actionConfig, "locale");
                String resolvedLocale = null;
                boolean alreadyResolved = false;
                if (localeValue != null && AppUtils.containsDatePlaceholder(localeValue)) {
                    localeValue = AppUtils.resolveValue(AppUtils.getCurrentPage().getPageData(), localeValue, null);
                    alreadyResolved = true;
                }
                if (localeValue != null) {
                    // A value already resolved from a date placeholder is used as the key
                    // directly; otherwise it is wrapped in brackets so it is looked up as a page
                    // field, e.g. "lang" becomes "[lang]".
                    String lookupKey = alreadyResolved ? localeValue : "[" + localeValue + "]";
                    resolvedLocale = AppUtils.resolveValue(AppUtils.getCurrentPage().getPageData(), lookupKey, null);
                }
                // Returns -1 unless a non-empty locale was resolved; the result of setLocale is
                // returned as is.
                if (resolvedLocale != null && !resolvedLocale.equalsIgnoreCase("")) {
                    actionResult = AppMgr.getInstance().setLocale(resolvedLocale);
                }
            }
        } catch (Exception e) {
            LogUtil.error("INSIDE-updateAppLocale", e.getMessage());
        }
        return actionResult;
    }

    private int updateAppVariables(JsonObject entry) {
        int actionResult = -1;
        try {
            // A non-empty key and a present value are both required; otherwise -1 is returned and
            // nothing is stored.
            if (entry.has("key") && entry.has("value") && !entry.get("key").toString().equalsIgnoreCase("")) {
                String variableKey = entry.get("key").toString();
                String variableValue = entry.get("value").toString();
                if (AppUtils.containsDatePlaceholder(variableValue)) {
                    variableValue = AppUtils.resolveValue(AppUtils.getCurrentPage().getPageData(), variableValue, null);
                }
                // Placeholders are resolved with no page data, after any date placeholder has been
                // resolved against the current page.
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
     * The file is named after cameraTag, not pdfFileName; pdfFileName only decides whether ".pdf"
     * is appended. With pdfFileName "report" and cameraTag "scan1" the file is "scan1.pdf" in the
     * app files directory.
     */
    private File saveStreamAsPdf(InputStream fromStream, String pdfFileName) {
        File outputFile;
        try {
            if (!pdfFileName.contains(".pdf")) {
                outputFile = new File(AppExeMain.getInstance().getFilesDir(), cameraTag + ".pdf");
            } else {
                outputFile = new File(AppExeMain.getInstance().getFilesDir(), cameraTag);
            }

            OutputStream out = new FileOutputStream(outputFile);
            byte[] buffer = new byte[1024];
            int readLength;
            // read returns -1 at end of stream, which ends the loop; each pass copies at most 1024
            // bytes.
            while ((readLength = fromStream.read(buffer)) > 0) {
                out.write(buffer, 0, readLength);
            }

            out.close();
            fromStream.close();
            return outputFile;
        } catch (IOException e) {
            // An IOException at any step returns null instead of a file.
            return null;
        }
    }

    public synchronized void executeAsync(ActionList actions, int msgType, int result) {
        if (result == 1) {
            executeActionsWithFlag(actions, true);
        } else {
            executeActionsWithFlag(actions, false);
        }
    }

    /**
     * Null or empty lists are ignored, so no message is posted.
     */
    public void postMessage(ActionList actions, int msgType) {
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

    public void postMessageWithFlag(ActionList actions, int msgType, int result) {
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
     * When either blocking flag is set, the actions are dropped silently rather than deferred.
     */
    public synchronized void executeActions(ActionList actions) {
        if (!AppMgr.getInstance().executionBlocked && !ExecutionGuard.getInstance().isBlocked()) {
            new ActionExecutor(actions).execute();
        }
    }

    public synchronized void executeActionsWithFlag(ActionList actions, boolean flag) {
        if (!AppMgr.getInstance().executionBlocked && !ExecutionGuard.getInstance().isBlocked()) {
            new ActionExecutor(actions).executeWithFlag(flag);
        }
    }

    /**
     * Returns 1 even when androidId is null, in which case nothing is stored; commit writes
     * synchronously.
     */
    int generateAppDeviceId() {
        try {
            SharedPreferences.Editor editor = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", 0).edit();
            if (AppExeMain.getInstance().androidId != null) {
                editor.putString("androidid", AppExeMain.getInstance().androidId);
                editor.commit();
            }
            return 1;
        } catch (Exception e) {
            LogUtil.error("INSIDE-generateAppDeviceId", e.getMessage());
            return -1;
        }
    }

    /**
     * Null until initialize has run.
     */
    public ActionHandler getActionHandler() {
        return actionQueue;
    }

    public ActionList getDataList() {
        return dataList;
    }

    /**
     * dataList is assigned only in initialize, so calling this earlier throws a
     * NullPointerException.
     */
    public int getDataCount() {
        return dataList.size();
    }

    public ActionList getBackAction() {
        return backAction;
    }

    /**
     * Must run before the action handler, lists, dialogs or analytics are used, since all of them
     * are created only here.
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
        // Feature 1 is Window.FEATURE_NO_TITLE; it must be requested before setContentView, or the
        // call throws.
        activeDialog.requestWindowFeature(1);
        // Colour 0 gives the dialog a fully transparent window background.
        activeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        activeDialog.setContentView(com.beldevio.android.appexe.copperpayroll.R.layout.alertdialog);
        activeDialog.setCancelable(false);
        // The labels can be found only after setContentView has inflated the layout.
        statusLabel = (TextView) activeDialog.findViewById(com.beldevio.android.appexe.copperpayroll.R.id.txt_tit);
        infoLabel = (TextView) activeDialog.findViewById(com.beldevio.android.appexe.copperpayroll.R.id.txt_msg);
        analytics = FirebaseAnalytics.getInstance(AppExeMain.getInstance());
    }

    public boolean isLoading() {
        return loading;
    }

    public int executeExternalApp(JsonObject entry, final JsonObject actionConfig) {
        String command = AppUtils.getFormValue(entry, "command");
        LogUtil.debug("tester", "external app : " + command);
        if (entry.has("name")) {
            String viewName = AppUtils.getFormValue(entry, "name");
            targetView = AppUtils.findViewByName(AppUtils.containsDatePlaceholder(viewName)
                    ? AppUtils.resolveValue(AppUtils.getCurrentPage().getPageData(), viewName, null)
                    : viewName, AppUtils.getCurrentPage());
            // Request method 0 is GET in Volley. The command URL in this branch is sent as given,
            // without the placeholder resolution done further down, and 3 is returned before any
            // response arrives.
            Volley.newRequestQueue(AppExeMain.getInstance().getApplicationContext()).add(new StringRequest(0, command,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Show the response in the target view when it is a text field or label
                            if (ActionMgr.targetView.getClass().getSimpleName().equalsIgnoreCase("MobEditText")) {
                                ((MobEditText) ActionMgr.targetView).setValue(response, AppUtils.getCurrentPage());
                            } else if (ActionMgr.targetView.getClass().getSimpleName().equalsIgnoreCase("MobLabelView")) {
                                ((MobLabelView) ActionMgr.targetView).setValue(response, AppUtils.getCurrentPage());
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
        if (command == null) {
            return -1;
        }
        // Date placeholders are resolved only when a current page exists; if resolving gives null,
        // the action fails with -1.
        if (AppUtils.containsDatePlaceholder(command) && AppUtils.getCurrentPage() != null) {
            command = AppUtils.resolveValue(AppUtils.getCurrentPage().getPageData(), command, null);
            if (command == null) {
                return -1;
            }
        }
        if (PlaceholderResolver.isSubstitutable(command)) {
            command = PlaceholderResolver.resolve(command, null);
        }
        try {
            if (entry.has("encryptparam")) {
                // Boolean.parseBoolean yields true only for "true" in any case; any other value,
                // including null, means no encryption.
                boolean encryptParams = Boolean.parseBoolean(AppUtils.getFormValue(entry, "encryptparam"));
                return AppMgr.getInstance().openExternalApp(command, encryptParams);
            }
            AppUtils.getFormValue(entry, "name");
            return AppMgr.getInstance().openExternalApp(command, false);
        } catch (Exception e) {
            LogUtil.logException(e);
            return -1;
        }
    }
}
