/*
 * Dispatches named remote actions from the app's action engine and talks to the communication
 * server on their behalf. Logout, Register, Login, generalLogin and ChangeRemoteCondition each get
 * a request id from CommMgr's response handler, with a callback registered in ActionMgr and the
 * handler so the eventual result reaches ActionMgr.onServerResponse. RemoteInsert, RemoteUpdate
 * and RemoteDelete resolve placeholders against the current page, build a dataset of table,
 * service, database and record or where condition, and send it through sendPostRequest or
 * sendGetRequest depending on the server release. Those senders run the caller's "success" or
 * "error" action list according to the reply. DownloadFile resolves a file URL from page data and
 * hands it to the Android DownloadManager.
 */
package com.beldevio.android.appexe.Actions;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.microsoft.intune.mam.client.app.MAMDownloadManagement;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.beldevio.android.appexe.UIParts.MobAlertDialog;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.listeners.RemoteActionsCallback;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.ConditionEvaluator;
import com.beldevio.android.appexe.core.DbManager;
import com.beldevio.android.appexe.core.RequestValidator;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgrUtil;
import com.beldevio.android.appexe.core.CommServerProtocol.CommServerHandler;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.ConfigUtils;
import com.beldevio.android.appexe.utils.EncodedTables;
import com.beldevio.android.appexe.utils.LogUtil;
import com.beldevio.android.appexe.utils.PinnedTrustManager;
import com.beldevio.android.appexe.utils.TokenFetcher;

import app.state.PlaceholderResolver;

import http.HttpClient;
import settings.AppSettings;
import data.DataMap;
import org.apache.commons.lang3.ArrayUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

import model.ActionList;
import model.JsonObject;
import model.StringValue;

import static com.beldevio.android.appexe.core.PageUtils.containsDatePlaceholder;
import static com.beldevio.android.appexe.core.PageUtils.findViewOnPage;
import static com.beldevio.android.appexe.core.PageUtils.findPageView;
import static com.beldevio.android.appexe.core.PageUtils.getCurrentPage;
import static com.beldevio.android.appexe.core.PageUtils.getFormValue;
import static com.beldevio.android.appexe.core.PageUtils.getLastSegment;
import static com.beldevio.android.appexe.core.PageUtils.getViewId;
import static com.beldevio.android.appexe.core.PageUtils.resolveValue;

/**
 * Instances can come from the public constructor as well as the static instance field, so the
 * per-instance url is not shared between them while pendingParams is shared by all.
 */
public class ContRemoteServer {

    /**
     * Captured once at construction; every callback made by createCallback and every synthetic
     * response in this class is delivered through it.
     */
    private ActionMgr actionMgr = null;
    /**
     * Set to the reject parameters by remoteUpdate and remoteInsert (remoteDelete uses
     * ContDBAction.lastRequest instead), and reset to null in this class only when a POST reply
     * carries ret "ACK"; the GET path never clears it.
     */
    public static JsonObject pendingParams = null;

    /**
     * Created eagerly when the class loads, which calls ActionMgr.getInstance() at that moment.
     */
    private static final ContRemoteServer instance = new ContRemoteServer();
    /**
     * Written by each remote record method with the full GET URL (llcommUrl plus the encoded
     * parameters) and read back for the pre-4.0 GET path, so a later call on the same instance
     * replaces it.
     */
    private URL url;
    /**
     * Registered for ACTION_DOWNLOAD_COMPLETE each time DownloadFile enqueues a download; on
     * receipt it posts its work to the UI thread through AppExeMain.runOnUiThread.
     */
    BroadcastReceiver downloadReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            AppExeMain.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    };

    /**
     * Only fetches the ActionMgr singleton; no network or page state is touched until an action
     * arrives.
     */
    public ContRemoteServer() {
        this.actionMgr = ActionMgr.getInstance();
    }

    /**
     * Action names are compared case-insensitively, and a name that matches none of the branches
     * does nothing. params carries the action's inputs, rejectParams carries the "success" and
     * "error" action lists that the remote record methods run, and disabledParams is only
     * forwarded to ActionMgr for ChangeRemoteCondition.
     */
    public void handleAction(StringValue actionName, JsonObject params, JsonObject rejectParams, JsonObject disabledParams) {
        if (actionName.toString().equalsIgnoreCase("RemoteInsert")) {
            remoteInsert(params, rejectParams);
            return;
        } else if (actionName.toString().equalsIgnoreCase("RemoteUpdate")) {
            remoteUpdate(params, rejectParams);
            return;
        } else if (actionName.toString().equalsIgnoreCase("RemoteDelete")) {
            remoteDelete(params, rejectParams);
            return;
        }

        // Logout does no validation: it only registers the request and asks CommMgr for info under
        // the new id.
        if (actionName.toString().equalsIgnoreCase("Logout")) {

                // The id is a decimal string; sendMissingParameterError and ChangeRemoteCondition
                // parse it with Integer.parseInt, so any other format would throw there.
                String strRequestId = CommMgr.getInstance().getResponseHandler().generateRequestId(1);
                RemoteActionsCallback remoteActionsCallback = this.createCallback();

                if (rejectParams != null) {
                    this.actionMgr.registerParams(rejectParams, strRequestId);
                }

                // Both registrations happen before requestInfo is sent, so a reply cannot arrive
                // before the handler and ActionMgr know the id.
                this.actionMgr.registerCallback(remoteActionsCallback, strRequestId);
                CommMgr.getInstance().getResponseHandler().addCallback(remoteActionsCallback, strRequestId);
                CommMgr.getInstance().requestInfo(strRequestId);
                return;

        } else if (actionName.toString().equalsIgnoreCase("Register")) {
            String strRequestId = null;
            // A negative result means the request failed validation; the callback is still
            // registered first so sendMissingParameterError can remove it from the response
            // handler and report through ActionMgr under the same id.
            int iBaseStatusCode = RequestValidator.validateRequest(actionName.toString(),
                    params);
            strRequestId = CommMgr.getInstance().getResponseHandler().generateRequestId(1);
            RemoteActionsCallback remoteActionsCallback = this.createCallback();
            if (rejectParams != null) {
                this.actionMgr.registerParams(rejectParams, strRequestId);
            }
            this.actionMgr.registerCallback(remoteActionsCallback, strRequestId);

            CommMgr.getInstance().getResponseHandler().addCallback(remoteActionsCallback, strRequestId);
            if (iBaseStatusCode < 0) {
                sendMissingParameterError(strRequestId, 202, params);
                return;
            } else {
                // The form values are resolved against the current page's data only when they
                // contain a placeholder and a page is open; otherwise the raw parameter text is
                // used.
                String password = getFormValue(params, "userpassword");
                String mail = getFormValue(params, "useremail");
                if (mail != null && containsDatePlaceholder(mail)) {
                    if (getCurrentPage() != null) {
                        mail = resolveValue(getCurrentPage().getPageData(), mail, null);
                    }
                }
                if (password != null && containsDatePlaceholder(password)) {
                    if (getCurrentPage() != null) {
                        password = resolveValue(getCurrentPage().getPageData(), password, null);
                    }
                }
                // Only null blocks registration here, so empty strings reach saveCredentials,
                // unlike Login, which also rejects empty values.
                if (mail != null && password != null) {
                    // The server reply for this request arrives later through the callback
                    // registered under strRequestId.
                    CommMgr.getInstance().saveCredentials(mail, password, strRequestId);
                } else {
                    sendMissingParameterError(strRequestId, 202, params);

                    return;
                }

                return;

            }
        } else if (actionName.toString().equalsIgnoreCase("Login")) {

            int iBaseStatusCode = RequestValidator.validateRequest(actionName.toString(),
                    params);

            String strRequestId = CommMgr.getInstance().getResponseHandler().generateRequestId(1);

            RemoteActionsCallback remoteActionsCallback = this.createCallback();

            if (rejectParams != null) {
                this.actionMgr.registerParams(rejectParams, strRequestId);
            }

            this.actionMgr.registerCallback(remoteActionsCallback, strRequestId);

            CommMgr.getInstance().getResponseHandler().addCallback(remoteActionsCallback, strRequestId);

            if (iBaseStatusCode < 0) {
                sendMissingParameterError(strRequestId, 202, params);

                return;
            } else {
                String servicename = getFormValue(params, "servicename");
                String password = getFormValue(params, "userpassword");
                String mail = getFormValue(params, "useremail");

                if (mail != null && containsDatePlaceholder(mail)) {
                    if (getCurrentPage() != null) {
                        mail = resolveValue(getCurrentPage().getPageData(), mail, null);
                    }
                }
                if (password != null && containsDatePlaceholder(password)) {
                    if (getCurrentPage() != null) {
                        password = resolveValue(getCurrentPage().getPageData(), password, null);
                    }
                }
                // A missing service name falls back to a fixed default, the same name
                // buildWhereClause matches for row_index conditions.
                if (servicename == null) {
                    servicename = "Beldevio";
                }
                // Both values must be non-null and non-empty after placeholder resolution;
                // otherwise the request ends with a MissingParameter result of status 202.
                if (mail != null && password != null && mail.length() > 0 &&
                        password.length() > 0) {
                    CommMgr.getInstance().login(strRequestId, servicename, mail, password);

                } else {

                    sendMissingParameterError(strRequestId, 202, params);

                    return;
                }

                return;

            }
        }
        // generalLogin checks credentials by selecting a matching row from a remote table named in
        // the parameters, instead of calling a dedicated login command.
        if (actionName.toString().equalsIgnoreCase("generalLogin")) {
            // The reject parameters are stored on ContDBAction so its handling of the select
            // result can find the success and error lists.
            ContDBAction.lastRequest = rejectParams;
            int iBaseStatusCode = 0;
            String strusername = "";
            String strpassword = "";
            PageContext page = getCurrentPage();
            if (page != null) {
                try {
                    // When the page itself has views with the ids "username" and "password", both
                    // values stay empty so the raw parameters are used below. Otherwise the
                    // parameters are taken as bracketed view references, such as "[txtUser]"
                    // becoming "txtUser", and the typed text is read from those MobEditText views.
                    if (page.getPageView().findViewById(getViewId("username")) != null && page.getPageView().findViewById(getViewId("password")) != null) {
                        strusername = "";
                        strpassword = "";
                    } else {

                        // If either parameter is absent or names a view of another type, the call
                        // throws; the catch below only logs it, leaving both values empty so the
                        // fallback below applies.
                        MobEditText mobUsername = (MobEditText) findViewOnPage(getFormValue(params, "username").replace("[", "").replace("]", ""), page);
                        MobEditText mobpassword = (MobEditText) findViewOnPage(getFormValue(params, "password").replace("[", "").replace("]", ""), page);
                        if (mobUsername != null) {
                            strusername = mobUsername.getText().toString();
                        }
                        if (mobpassword != null) {
                            strpassword = mobpassword.getText().toString();
                        }
                    }
                } catch (Exception ex) {
                    LogUtil.logException(ex);
                }
            }
            // Blank text from a view falls back to the parameter value itself, which may be null
            // and is caught by the checks below.
            if (strusername.trim().equalsIgnoreCase("")) {
                strusername = getFormValue(params, "username");
            }
            if (strpassword.trim().equalsIgnoreCase("")) {
                strpassword = getFormValue(params, "password");
            }
            String usernamefiled = getFormValue(params, "usernameField");
            String passwordField = getFormValue(params, "passwordField");
            String tablename = getFormValue(params, "table");
            String serviceName = getFormValue(params, "servicename");
            // Acts as a flag: it stays 1 only when username, password, both field names, table and
            // service name are all non-null. For example, a missing "table" makes it 0 and the
            // action ends with MissingParameter, status 202.
            iBaseStatusCode = strusername == null ? 0 : 1;
            if (strpassword == null) {
                iBaseStatusCode = 0;
            }
            if (usernamefiled == null) {
                iBaseStatusCode = 0;
            }
            if (passwordField == null) {
                iBaseStatusCode = 0;
            }
            if (tablename == null) {
                iBaseStatusCode = 0;
            }
            if (serviceName == null) {
                iBaseStatusCode = 0;
            }

            // Placeholders are resolved only for a request that is still valid, and resolution can
            // yield null, so the null check after it can still cancel the request.
            if (iBaseStatusCode != 0) {
                if (strusername != null && containsDatePlaceholder(strusername)) {
                    if (getCurrentPage() != null) {
                        strusername = resolveValue(getCurrentPage().getPageData(), strusername, null);
                    }
                }
                if (strpassword != null && containsDatePlaceholder(strpassword)) {
                    if (getCurrentPage() != null) {
                        strpassword = resolveValue(getCurrentPage().getPageData(), strpassword, null);
                    }
                }
                if (strusername == null || strpassword == null) {
                    iBaseStatusCode = 0;
                }
            }

            // The id is generated even for an invalid request so the MissingParameter result is
            // reported under an id that ActionMgr has registered.
            String strRequestId = CommMgr.getInstance().getResponseHandler().generateRequestId(1);
            RemoteActionsCallback remoteActionsCallback = this.createCallback();

            if (rejectParams != null) {
                this.actionMgr.registerParams(rejectParams, strRequestId);
            }
            this.actionMgr.registerCallback(remoteActionsCallback, strRequestId);

            CommMgr.getInstance().getResponseHandler().addCallback(remoteActionsCallback, strRequestId);
            if (iBaseStatusCode == 0) {
                sendMissingParameterError(strRequestId, 202, params);
                return;
            }
            // Quotes in the entered values are doubled so they stay inside the string literals
            String query = usernamefiled + " = '" + strusername.replace("'", "''") + "' AND "
                    + passwordField + " ='" + strpassword.replace("'", "''") + "'";
            // With usernameField "email", passwordField "pwd", username "ann" and password "x",
            // the condition sent is "email = 'ann' AND pwd ='x'", selected from the given table of
            // the given service under this request id.
            CommMgr.getInstance().remoteSelectByAction(query, serviceName, tablename, strRequestId);
            return;

        } else if (actionName.toString().equalsIgnoreCase("ChangeRemoteCondition")) {

            // ChangeRemoteCondition does not contact the server; the request id and callback exist
            // so the outcome can be reported through the same ActionMgr path as a server reply.
            String strRequestId = CommMgr.getInstance().getResponseHandler().generateRequestId(1);

            RemoteActionsCallback remoteActionsCallback = this.createCallback();

            if (rejectParams != null) {
                this.actionMgr.registerParams(rejectParams, strRequestId);
            }

            this.actionMgr.registerCallback(remoteActionsCallback, strRequestId);

            CommMgr.getInstance().getResponseHandler().addCallback(remoteActionsCallback, strRequestId);

            // A result of -1 is the only value treated as missing parameters; any other result is
            // reported as accepted.
            int iBaseStatusCode = ActionMgr.getInstance().handleConditionChange(actionName,
                    params, rejectParams, disabledParams);
            if (iBaseStatusCode == -1) {
                sendMissingParameterError(strRequestId, 202, params);

                return;
            } else {
                // The handler callback is removed because no server reply will come; the result
                // built below goes straight to ActionMgr with status 202 and the action parameters
                // as page data.
                CommMgr.getInstance().getResponseHandler().removeCallback(strRequestId);
                CommServerHandler.ResponseData responseData = new CommServerHandler().createResult();
                responseData.requestId = Integer.parseInt(strRequestId);

                responseData.accepted = true;
                responseData.errorText = "error in parameter";
                responseData.statusCode = 202;

                responseData.pageData = params;
                this.actionMgr.onServerResponse(responseData);

                return;

            }
        } else if (actionName.toString().equalsIgnoreCase("DownloadFile")) {
            // Waits on ActionMgr before reading page state, so the source and file type are
            // resolved from a page that has finished loading.
            ActionMgr.getInstance().waitUntilReady(3);

            PageContext currentpage = getCurrentPage();
            // A named target page is used only if findPageView finds it; otherwise the current
            // page is used.
            if (params.containsKey("targetPage")) {
                currentpage = findPageView(getFormValue(params, "targetPage"));
            }
            if (currentpage == null) {
                currentpage = getCurrentPage();
            }
            String presouce = getFormValue(params, "source");
            String sourceUIPart = getFormValue(params, "sourceUIPart");
            // The source, sourceUIPart and refFilename values are resolved against the current
            // page, while the file type and URL below are read from the chosen target page, which
            // can differ.
            if (sourceUIPart != null && containsDatePlaceholder(sourceUIPart)) {
                sourceUIPart = resolveValue(getCurrentPage().getPageData(), sourceUIPart, null);
            }
            if (presouce != null && containsDatePlaceholder(presouce)) {
                presouce = resolveValue(getCurrentPage().getPageData(), presouce, null);
            }

            String fileName = null;
            if (params.containsKey("refFilename")) {
                fileName = getFormValue(params, "refFilename");
                if (fileName != null && containsDatePlaceholder(fileName)) {
                    fileName = resolveValue(getCurrentPage().getPageData(), fileName, null);
                }
            }
            String filetype = "";
            String refFiletype = getFormValue(params, "refFiletype");
            if (refFiletype != null) {
                // refFiletype names a page field, not a type: "docType" becomes "[docType]" and
                // the file type is that field's value, such as "pdf".
                filetype = resolveValue(currentpage.getPageData(), "[" + refFiletype + "]", null);
            }
            String pstrUrl = "";
            // A URL is built only when both source and sourceUIPart are given; sourceUIPart names
            // the page field holding the URL or file name.
            if (presouce != null) {
                if (sourceUIPart != null) {
                    pstrUrl = resolveValue(currentpage.getPageData(), "[" + sourceUIPart + "]", null);
                    if (!presouce.equalsIgnoreCase("url") && !filetype.equalsIgnoreCase("video")) {
                        if (presouce.equalsIgnoreCase("remote")) {
                            pstrUrl =  AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("BaseURL", "") +  (AppExeMain.hasExternalStorage ? ("/" + (ConfigUtils.getValue("MobServer","apiURL"))) : "") + "/images/" + pstrUrl;
                        } else {
                            pstrUrl = "";
                        }
                    }
                    // Only a leading "http:" scheme is rewritten to "https:".
                    if (pstrUrl.startsWith("http:")) pstrUrl = pstrUrl.replaceFirst("http:","https:");

                    // A token is fetched only when hasExternalStorage is set; a failed fetch is
                    // printed and leaves the token null, so the URL is sent without one.
                    String token = null;
                    try {
                        if(AppExeMain.hasExternalStorage) {
                            token = TokenFetcher.getToken();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The token goes in as a jwt-token query parameter, and only for source
                    // "remote".
                    pstrUrl += (token != null && presouce.equalsIgnoreCase("remote") ? "?jwt-token=" + token : "");
                }
            }
            // A download starts only for a non-blank URL containing "http"; otherwise the action
            // ends here without a result.
            if (!pstrUrl.trim().equalsIgnoreCase("") && pstrUrl.contains("http")) {

                DownloadManager downloadManager = (DownloadManager) AppExeMain.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
                Uri uri = Uri.parse(pstrUrl);
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.allowScanningByMediaScanner();
                String extension = "";
                if (filetype.equalsIgnoreCase("video")) {
                    extension = "";
                    // The video MIME type is the text after the last dot, so ".../clip.mp4" gives
                    // "video/mp4".
                    String[] videosUrl = pstrUrl.split("\\.");
                    request.setMimeType("video/" + videosUrl[videosUrl.length - 1]);
                } else if (filetype.equalsIgnoreCase("presentation")) {
                    // The extension is appended only to a default file name taken from the URL; an
                    // explicit refFilename is used exactly as given.
                    extension = ".ppt";
                    request.setMimeType("application/vnd.ms-powerpoint");
                } else if (filetype.equalsIgnoreCase("excel")) {
                    extension = ".xls";
                    request.setMimeType("application/vnd.ms-excel");
                } else if (filetype.equalsIgnoreCase("pdf")) {
                    extension = ".pdf";
                    request.setMimeType("application/pdf");
                } else if (filetype.equalsIgnoreCase("document")) {
                    extension = ".doc";
                    request.setMimeType("application/msword");
                } else if (filetype.equalsIgnoreCase("image")) {

                }
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                request.setAllowedOverRoaming(true);
                // The title and the file in the public Downloads directory use refFilename when it
                // is non-empty, otherwise the URL's last segment. For example, ".../report" with
                // type "pdf" is saved as "report.pdf".
                request.setTitle(fileName != null && !fileName.equalsIgnoreCase("") ? fileName : getLastSegment(pstrUrl));
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName != null && !fileName.equalsIgnoreCase("") ? fileName : (getLastSegment(pstrUrl) + extension));
                // Enqueued through the MAM wrapper instead of calling DownloadManager.enqueue
                // directly.
                MAMDownloadManagement.enqueue(downloadManager, request);

                AppExeMain.getInstance().registerReceiver(downloadReceiver,
                        new IntentFilter(
                                DownloadManager.ACTION_DOWNLOAD_COMPLETE));

                // The media-scan broadcast is sent immediately after enqueueing and carries the
                // download's source URI.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                AppExeMain.getInstance().sendBroadcast(mediaScanIntent);


            }
        }
    }

    /**
     * Deletes remote rows matching a where condition, either taken from the "where" parameter or
     * derived from the current page's row. rejectParams must be non-null, because every failure
     * path reads its "error" list. Any missing table or service name runs that list at once.
     */
    private void remoteDelete(JsonObject params, JsonObject rejectParams) {
        DataMap paramMap = new DataMap(params);
        ContDBAction.lastRequest = rejectParams;
        String table = paramMap.getString("table");
        String serviceName = paramMap.getString("servicename");
        String where = paramMap.getString("where");
        if (table == null || table.length() <= 0 || serviceName == null || serviceName.length() <= 0) {
            // Running the error list through ActionExecutor is how every early failure in the
            // remote record methods is reported; no request id or ActionMgr callback is involved.
            ActionList failList = (ActionList) rejectParams.get("error");
            new ActionExecutor(failList).execute();
            return;
        }
        PageContext currentPage = getCurrentPage();
        DataMap pageData = null;
        if (currentPage != null) {
            pageData = new DataMap(currentPage.getPageData());
        }
        // An explicit where makes buildWhereClause resolve it; otherwise it derives the condition
        // from the row index or primary key of the page data.
        boolean bisCondictionApply = false;
        if (where != null && where.length() > 0) {
            bisCondictionApply = true;
        }
        String strWhere = buildWhereClause(where, pageData, serviceName, table, bisCondictionApply);
        if (strWhere == null) {
            ActionList failList = (ActionList) rejectParams.get("error");
            new ActionExecutor(failList).execute();
            return;
        }
        // A second pass lets PlaceholderResolver replace any tokens the page-based resolution left
        // in the condition.
        if (PlaceholderResolver.isSubstitutable(strWhere)) {
            strWhere = PlaceholderResolver.resolve(strWhere, null);
        }

        // requestObject only supplies the command name; the dataset is serialised on its own into
        // the "dataset" parameter.
        JsonObject requestObject = new JsonObject();
        requestObject.put("command", new StringValue("remotedelete"));
        JsonObject dataset = new JsonObject();
        dataset.put("servicename", new StringValue(serviceName));
        dataset.put("database", new StringValue(CommMgrUtil.getInstance().getDbName()));
        dataset.put("table", new StringValue(table));
        dataset.put("where", new StringValue(strWhere));
        requestObject.put("dataset", dataset);

        // These form parameters are the whole request: the command name, the dataset JSON, and the
        // ak, versionApp and projectid values stored in the CommSettings preferences, each
        // defaulting to an empty string.
        Map<String, String> postParams = new HashMap<>();
        postParams.put("llcommand",
                "sndmsg");
        postParams.put("ak",
                AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE)
                        .getString("ak", ""));
        postParams.put("command",
                requestObject.get("command").toString());
        postParams.put("version",
                AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE)
                        .getString("versionApp", ""));
        postParams.put("os", "android");
        try {
            // If the dataset cannot be converted to JSON, the failure is logged and the request
            // goes out without a "dataset" parameter.
            postParams.put("dataset",
                    CommMgrUtil.getInstance().toJson(dataset).toString());
        } catch (JSONException e) {
            LogUtil.logException(e);
        }
        postParams.put("project_id", AppExeMain.getInstance()
                .getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectid", ""));

        // Each pair is added as "&key=value" in HashMap order, and substring(1) drops the first
        // "&", giving "a=1&b=2". UTF-8 is always supported, so the ignored exception does not
        // occur.
        String postData = "";
        URL url;
        for (Object key : postParams.keySet()) {
            try {
                postData += "&" + URLEncoder.encode(key.toString(), "UTF-8") + "="
                        + URLEncoder.encode(postParams.get(key.toString()).toString(), "UTF-8");
            } catch (UnsupportedEncodingException ignored) {
            }
        }
        // This URL carries every parameter in its query string; only the pre-4.0 GET path uses it.
        try {
            this.url = new URL(CommMgr.getInstance().llcommUrl + "?"
                    + postData.substring(1, postData.length()));
        } catch (MalformedURLException e) {
            LogUtil.info("MalformedURLException", "" + e);
            ActionList failList = (ActionList) rejectParams.get("error");
            new ActionExecutor(failList).execute();
        }
        url = this.url;
        // The placeholder pass below edits this copy, which is then handed to the senders as the
        // source of the success and error lists.
        JsonObject callbackParams = rejectParams.copy();

        // Resolve placeholders in the parameters of the success actions
        try {
            // Before sending, every string parameter of each success action is resolved against
            // the page, including each entry of a nested "record" object. An action whose params
            // hold both "name" and "value" also writes the resolved value to the current page's
            // system database, page data and updated data under that name, so the page changes
            // before the server replies. Any exception, including a missing success list, is only
            // logged and the request is still sent.
            ActionList actionList = (ActionList) callbackParams.get("success");
            for (int i = 0; i < actionList.size(); ++i) {
                JsonObject actionNode = (JsonObject) actionList.get(i);
                if (actionNode.containsKey("params")) {
                    JsonObject actionParams = (JsonObject) actionNode.get("params");
                    DataMap paramsMap = new DataMap(actionParams);
                    String[] keys = actionParams.keys();
                    int keyCount = keys.length;
                    int keyIndex = 0;
                    while (keyIndex < keyCount) {
                            String paramKey = keys[keyIndex];
                            if (paramKey.equalsIgnoreCase("record")) {
                                JsonObject recordObject = (JsonObject) actionParams.get("record");
                                DataMap recordData = new DataMap(recordObject);
                                String[] recordKeys = recordObject.keys();
                                int recordKeyCount = recordKeys.length;
                                int recordKeyIndex = 0;
                                while (recordKeyIndex < recordKeyCount) {
                                    String recordKey = recordKeys[recordKeyIndex];
                                    String paramValue = recordData.getString(recordKey);
                                    if (paramValue != null) {
                                        if (containsDatePlaceholder(paramValue)) {
                                            paramValue = resolveValue(pageData, paramValue, null);
                                        }
                                        if (PlaceholderResolver.isSubstitutable(paramValue)) {
                                            paramValue = PlaceholderResolver.resolve(paramValue, null);
                                        }
                                    }
                                    recordData.putString(recordKey, paramValue);
                                    ++recordKeyIndex;
                                }
                                paramsMap.put("record", new JsonObject(recordData));
                            }
                            String paramValue2 = paramsMap.getString(paramKey);
                            if (paramValue2 != null) {
                                if (containsDatePlaceholder(paramValue2)) {
                                    paramValue2 = resolveValue(pageData, paramValue2, null);
                                }
                                if (PlaceholderResolver.isSubstitutable(paramValue2)) {
                                    paramValue2 = PlaceholderResolver.resolve(paramValue2, null);
                                }
                             if (ArrayUtils.contains(keys, "name") && ArrayUtils.contains(keys, "value") && paramKey.equalsIgnoreCase("value")) {
                              getCurrentPage().addSystemDatabaseEntry(paramsMap.getString("name"), new StringValue(paramValue2));
                              getCurrentPage().putPageData(paramsMap.getString("name"), new StringValue(paramValue2));
                              getCurrentPage().putUpdatedData(paramsMap.getString("name"), new StringValue(paramValue2));
                              }
                            }
                            paramsMap.putString(paramKey, paramValue2);
                        ++keyIndex;
                    }
                    actionNode.put("params", new JsonObject(paramsMap));
                }
            }
        } catch (Exception ex) {
            LogUtil.logException(ex);
        }
        // Server releases from "4.0" up get the pinned-TLS POST with an optional token; earlier
        // ones, such as "3.9", get the GET URL built above.
        if (CommMgr.compareVersions(CommMgr.releaseVersion, "4.0") >= 0) {
            String comToken = null;
            if(AppExeMain.hasExternalStorage) {
                comToken = TokenFetcher.getToken();
            }
            sendPostRequest(postParams, callbackParams, comToken);
        } else {
            sendGetRequest(url.toString(), callbackParams);
        }
        return;

    }

    /**
     * Updates remote rows: only columns known to the local schema are sent, the primary key is
     * never part of the updated record, and the where condition comes from the parameter or the
     * page row as in remoteDelete.
     */
    private void remoteUpdate(JsonObject params, JsonObject rejectParams) {

        DataMap paramMap = new DataMap(params);
        // Recorded so the pending update's reject parameters stay reachable until a POST reply
        // with ret "ACK" clears them.
        pendingParams = rejectParams;

        String table = paramMap.getString("table");
        JsonObject rec = paramMap.getJsonObject("rec");
        String serviceName = paramMap.getString("servicename");
        String where = paramMap.getString("where");

        /**
         * Get schema from local database
         */
        JsonObject schema = DbManager.getInstance().getFullSchema(table);

        // The table must exist in the local database schema; a table unknown locally is rejected
        // before anything is sent.
        if (table == null || table.length() <= 0 || rec == null || rec.size() <= 0 || serviceName == null || serviceName.length() <= 0 || schema == null) {
            ActionList failList = (ActionList) rejectParams.get("error");
            new ActionExecutor(failList).execute();
            return;
        }
        // Initialize page and data
        PageContext currentPage = getCurrentPage();
        DataMap pageData = null;
        if (currentPage != null) {
            pageData = new DataMap(currentPage.getPageData());
        }

        boolean bisCondictionApply = false;
        if (where != null && where.length() > 0) {
            bisCondictionApply = true;
        }
        // Build where condition
        String strWhere = buildWhereClause(where, pageData, serviceName, table, bisCondictionApply);
        if (strWhere == null) {
            ActionList failList = (ActionList) rejectParams.get("error");
            new ActionExecutor(failList).execute();
            return;
        } else {
            if (PlaceholderResolver.isSubstitutable(strWhere)) {
                strWhere = PlaceholderResolver.resolve(strWhere, null);
            }
        }

        DataMap insMap = null;

        // The record is read from "rec" again as a DataMap so its keys can be rewritten without
        // touching the schema check above.
        if (params.containsKey("rec")) {
            JsonObject record = (JsonObject) params.get("rec");
            insMap = new DataMap(record);
        }
        if (insMap == null || insMap.size() <= 0) {
            ActionList failList = (ActionList) rejectParams.get("error");
            new ActionExecutor(failList).execute();
            return;
        }
        // With variable mapping on, record keys that contain placeholders are resolved into real
        // column names first, such as "[colField]" becoming "price".
        if (AppSettings.variableMapping) {
            insMap = replaceVariableKeys(insMap, pageData);
        }
        String[] insarr = insMap.keys();

        DataMap recordMap = new DataMap();

        // The schema maps each column name to its type, with "autoinc" and "primary" naming
        // columns, which is why containsKey doubles as a column check. Keys outside the schema are
        // dropped from the update.
        for (String key : insarr) {
            /**
             * Check for columns of given table exist at local or not.
             */
            if (schema.containsKey(key)) {
                String value = insMap.getString(key);
                // Single quotes are stripped from the value, so "O'Neil" is sent as "ONeil".
                if (value != null && value.contains("'"))
                    value = value.replace("'", "");
                if (value != null) {
                    // A column that is both the auto-increment and the primary key is left out of
                    // the update record.
                    if (schema.containsKey("autoinc") && getFormValue(schema, "autoinc").equalsIgnoreCase(key) && getFormValue(schema, "primary").equalsIgnoreCase(key)) {
                        recordMap.remove(key);
                        continue;
                    }
                    // An empty value is skipped entirely unless the column type is TEXT, so a
                    // blank INTEGER field leaves that column unchanged on the server.
                    if (!value.equalsIgnoreCase("") || getFormValue(schema, key).equalsIgnoreCase("TEXT")) {
                        if (containsDatePlaceholder(value)) {
                            String rowClickValue = value;
                            // While ActionMgr is loading, the value is first resolved against the
                            // row-click data; if that result contains two single quotes in a row,
                            // the page data is used instead. Any placeholder still left is then
                            // resolved from page data.
                            if (ActionMgr.getInstance().isLoading()) {
                                rowClickValue = resolveValue(currentPage.getRowClickPageData(), value, null);
                            }
                            if (rowClickValue.contains("''")) {
                                value = resolveValue(pageData, value, null);
                            } else {
                                value = rowClickValue;
                            }
                            if (containsDatePlaceholder(value)) {
                                value = resolveValue(pageData, value, null);

                            }
                        }
                        if (PlaceholderResolver.isSubstitutable(value)) {
                            value = PlaceholderResolver.resolve(value, null);
                        }

                        // TEXT columns keep the value even when empty; other columns whose value
                        // became empty through resolution are sent as the string "Null". Every
                        // other value is also written into the page's system database through
                        // insertAtSystem.
                        if (getFormValue(schema, key).equalsIgnoreCase("TEXT")) {
                            recordMap.put(key, new StringValue(value));
                            insertAtSystem(currentPage, key, new StringValue(value));
                        } else if (value.equalsIgnoreCase("")) {
                            recordMap.put(key, new StringValue("Null"));
                        } else {
                            recordMap.put(key, new StringValue(value));
                            insertAtSystem(currentPage, key, new StringValue(value));
                        }
                    }
                }
            }
        }
        // If no column survived the filters, the update is abandoned and the error list runs.
        if (recordMap.size() <= 0) {
            ActionList failList = (ActionList) rejectParams.get("error");

            new ActionExecutor(failList).execute();
            return;
        }
        JsonObject requestObject = new JsonObject();
        requestObject.put("command", new StringValue("remoteupdate"));
        JsonObject dataset = new JsonObject();
        dataset.put("table", new StringValue(table));
        dataset.put("servicename", new StringValue(serviceName));
        dataset.put("database", new StringValue(CommMgrUtil.getInstance().getDbName()));
        LogUtil.debug("joven", "where : " + strWhere);


        // The primary key is removed from the record so the update never changes the key column;
        // its value only appears in the where condition.
        String PK = DbManager.getInstance().getPrimaryKey(table);
        if (PK != null) {
            recordMap.remove(PK);
        }
        dataset.put("where", new StringValue(strWhere));
        dataset.put("rec", recordMap);
        requestObject.put("dataset", dataset);


        Map<String, String> postParams = new HashMap<>();
        postParams.put("llcommand",
                "sndmsg");
        postParams.put("ak",
                AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE)
                        .getString("ak", ""));
        postParams.put("command",
                requestObject.get("command").toString());
        postParams.put("version",
                AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE)
                        .getString("versionApp", ""));
        postParams.put("os", "android");
        try {
            postParams.put("dataset",
                    CommMgrUtil.getInstance().toJson(dataset).toString());
        } catch (JSONException e) {
            LogUtil.logException(e);
        }
        postParams.put("project_id", AppExeMain.getInstance()
                .getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectid", ""));

        // The query string is built exactly as in remoteDelete and is only used by the GET path.
        String postData = "";
        URL url;
        for (Object key : postParams.keySet()) {
            try {
                postData += "&" + URLEncoder.encode(key.toString(), "UTF-8") + "="
                        + URLEncoder.encode(postParams.get(key.toString()).toString(), "UTF-8");
            } catch (UnsupportedEncodingException ignored) {
            }
        }
        try {
            this.url = new URL(CommMgr.getInstance().llcommUrl + "?"
                    + postData.substring(1, postData.length()));
        } catch (MalformedURLException e) {
            LogUtil.info("MalformedURLException", "" + e);
            ActionList failList = (ActionList) rejectParams.get("error");
            new ActionExecutor(failList).execute();
        }
        url = this.url;
        JsonObject callbackParams = rejectParams.copy();

        // Resolve placeholders in the parameters of the success actions
        try {
            // Same success-action pass as remoteDelete, except that while ActionMgr is loading,
            // values are resolved against the row-click data first and whatever remains is then
            // resolved against the page data.
            ActionList actionList = (ActionList) callbackParams.get("success");
            for (int i = 0; i < actionList.size(); ++i) {
                JsonObject actionNode = (JsonObject) actionList.get(i);
                if (actionNode.containsKey("params")) {
                    JsonObject actionParams = (JsonObject) actionNode.get("params");
                    DataMap paramsMap = new DataMap(actionParams);
                    String[] keys = actionParams.keys();
                    int keyCount = keys.length;
                    int keyIndex = 0;
                    while (keyIndex < keyCount) {
                        String paramKey = keys[keyIndex];
                        if (paramKey.equalsIgnoreCase("record")) {
                            JsonObject recordObject = (JsonObject) actionParams.get("record");
                            DataMap recordData = new DataMap(recordObject);
                            String[] recordKeys = recordObject.keys();
                            int recordKeyCount = recordKeys.length;
                            int recordKeyIndex = 0;
                            while (recordKeyIndex < recordKeyCount) {
                                String recordKey = recordKeys[recordKeyIndex];
                                String paramValue = recordData.getString(recordKey);
                                if (paramValue != null) {
                                    if (containsDatePlaceholder(paramValue)) {
                                        if (ActionMgr.getInstance().isLoading()) {
                                            paramValue = resolveValue(getCurrentPage().getRowClickPageData(), paramValue, null);
                                        }
                                        paramValue = resolveValue(pageData, paramValue, null);
                                    }
                                    if (PlaceholderResolver.isSubstitutable(paramValue)) {
                                        paramValue = PlaceholderResolver.resolve(paramValue, null);
                                    }
                                }
                                recordData.putString(recordKey, paramValue);
                                ++recordKeyIndex;
                            }
                            paramsMap.put("record", new JsonObject(recordData));
                        }
                        String paramValue2 = paramsMap.getString(paramKey);
                        if (paramValue2 != null) {
                            if (containsDatePlaceholder(paramValue2)) {
                                if (ActionMgr.getInstance().isLoading()) {
                                    paramValue2 = resolveValue(getCurrentPage().getRowClickPageData(), paramValue2, null);
                                }
                                paramValue2 = resolveValue(pageData, paramValue2, null);
                            }
                            if (PlaceholderResolver.isSubstitutable(paramValue2)) {
                                paramValue2 = PlaceholderResolver.resolve(paramValue2, null);
                            }
                            if (ArrayUtils.contains(keys, "name") && ArrayUtils.contains(keys, "value") && paramKey.equalsIgnoreCase("value")) {
                                getCurrentPage().addSystemDatabaseEntry(paramsMap.getString("name"), new StringValue(paramValue2));
                                getCurrentPage().putPageData(paramsMap.getString("name"), new StringValue(paramValue2));
                                getCurrentPage().putUpdatedData(paramsMap.getString("name"), new StringValue(paramValue2));
                            }
                        }
                        paramsMap.putString(paramKey, paramValue2);
                        ++keyIndex;
                    }
                    actionNode.put("params", new JsonObject(paramsMap));
                }
            }
        } catch (Exception ex) {
            LogUtil.logException(ex);
        }
        // The choice between POST and GET is the same release check as in remoteDelete.
        if (CommMgr.compareVersions(CommMgr.releaseVersion, "4.0") >= 0) {
            String comToken = null;
            if(AppExeMain.hasExternalStorage) {
                comToken = TokenFetcher.getToken();
            }
            sendPostRequest(postParams, callbackParams, comToken);
        } else {
            sendGetRequest(url.toString(), callbackParams);
        }
        return;

    }
    /**
     * Returns the condition to send, or null when it cannot be formed, which makes callers run the
     * error list. An explicit where containing both "[" and "]" needs non-empty row data and a
     * value that containsDatePlaceholder flags and resolveFormula turns into a non-null result;
     * one without brackets is returned unchanged.
     */
    private String buildWhereClause(String where, DataMap row, String serviceName, String table, boolean bisCondictionApply) {
        String str1 = null;
        if (bisCondictionApply) {
            if (where.contains("[") && where.contains("]")) {
                if (row != null && row.size() > 0) {
                    if (containsDatePlaceholder(where)) {
                        str1 = PageUtils.resolveFormula(row, where, null, true);
                    }
                    if (str1 != null) {
                        where = str1;
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }
        } else if (!bisCondictionApply) {
            // Without an explicit where, the default service uses the row's row_index, such as
            // "row_index = 12"; any other service uses the local primary key, such as "id = 5".
            // The value is inserted without quotes.
            if (serviceName.equalsIgnoreCase("beldevio")) {
                str1 = row.getString("row_index");
                if (str1 != null && str1.length() > 0) {
                    where = "row_index = " + str1;
                } else {
                    return null;
                }
            } else {
                String PK = DbManager.getInstance().getPrimaryKey(table);
                str1 = row.getString(PK);
                if (PK != null && PK.length() > 0 && str1 != null && str1.length() > 0) {
                    where = PK + " = " + str1;
                } else {
                    return null;
                }

            }
        }
        return where;
    }
    /**
     * Each call creates its own Volley queue and stops it in whichever listener fires, so the
     * queue lasts for a single request.
     */
    private void sendGetRequest(String urlLocal, JsonObject rejectParams) {

        RequestQueue requestQueue = Volley.newRequestQueue(AppExeMain.getInstance().getApplicationContext());
        StringRequest stringRequest = new StringRequest(Request.Method.GET, urlLocal, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                requestQueue.stop();

                LogUtil.info("Answer Of RemoteCall", response);

                try {
                    // The reply must be JSON with "ret" and "retdic" even on success; a missing
                    // field throws, and the catch runs the error list.
                    JSONObject rest = new JSONObject(response.toString());
                    String ret = rest.getString("ret");
                    JSONObject returnObj = rest.getJSONObject("retdic");
                    ActionList actionList = null;
                    // For NACK, the code DOWNTIME_ERROR shows the server's msg in a dialog and
                    // AK_Error triggers the session-expiry flow; neither runs an action list. Any
                    // other NACK stores error_message in PlaceholderResolver.lastValue and runs
                    // the error list.
                    if (ret.equalsIgnoreCase("NACK")) {
                        if (returnObj.has("code")) {
                            String code = returnObj.getString("code");
                            if (code.equalsIgnoreCase("DOWNTIME_ERROR")) {
                                String msg = returnObj.getString("msg");
                                MobAlertDialog dialog = new MobAlertDialog(AppMgr.getInstance().getContext(), "Error!!", msg);
                                dialog.show();
                                return;
                            } else if (code.equalsIgnoreCase("AK_Error")) {
                                PageUtils.sendSessionExpire();
                                return;
                            }
                        }
                        if (returnObj.has("error_message")) {
                            PlaceholderResolver.lastValue = returnObj.getString("error_message");
                        }
                        actionList = (ActionList) rejectParams.get("error");
                    } else if (ret.equalsIgnoreCase("ACK")) {
                        actionList = (ActionList) rejectParams.get("success");
                    }
                    new ActionExecutor(actionList).execute();

                } catch (Exception exception) {

                    ActionList actionList = (ActionList) rejectParams.get("error");
                    new ActionExecutor(actionList).execute();

                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                requestQueue.stop();

                // The message is only logged: a timeout or no connection without a response,
                // otherwise status 404, 401, 400 or 500 with the server's "message". If the body
                // is not JSON with "status" and "message", it stays "Unknown error" even for those
                // codes.
                String errorMessage = "Unknown error";
                NetworkResponse networkResponse = error.networkResponse;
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
                        LogUtil.info("Error Status", status);
                        LogUtil.info("Error Message", message);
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
                LogUtil.error("Volley Error", errorMessage);
                error.printStackTrace();

                // Every transport or HTTP failure ends in the error list, whatever message was
                // logged.
                ActionList actionList = (ActionList) rejectParams.get("error");
                new ActionExecutor(actionList).execute();
            }
        }

        );
        // Caching is off and the retry policy has zero initial timeout, zero retries and zero
        // backoff multiplier, so each request is attempted once.
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));

        requestQueue.add(stringRequest);
    }

    /**
     * Sends the same form parameters as a POST to llcommUrl plus "post", with the token added as a
     * jwt-token query parameter when present. TLS 1.2 uses PinnedTrustManager built from
     * EncodedTables.keyChunks; if the context cannot be set up, the failure is logged and a null
     * factory is passed to pinnedQueue.
     */
    private void sendPostRequest(Map<String, String> postParams, JsonObject rejectParams, String token) {
        TrustManager[] trustManagers = new TrustManager[]{new PinnedTrustManager(EncodedTables.keyChunks)};
        SSLSocketFactory sslSocketFactory = null;
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, trustManagers, null);
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            LogUtil.logException(e);
        }
        RequestQueue rq = CommMgrUtil.getInstance().pinnedQueue(sslSocketFactory);
        StringRequest stringRequest = null;
        try {
            stringRequest = new StringRequest(Request.Method.POST, CommMgr.getInstance().llcommUrl + "post" + (token != null ? "?jwt-token=" + token : ""), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    LogUtil.info("Answer Of RemoteCall", response);

                    try {
                        JSONObject rest = new JSONObject(response.toString());
                        String ret = rest.getString("ret");
                        JSONObject returnObj = rest.getJSONObject("retdic");
                        ActionList actionList = null;
                        // NACK is handled as in sendGetRequest. In addition, an ACK here clears
                        // pendingParams before the success list runs.
                        if (ret.equalsIgnoreCase("NACK")) {
                            if (returnObj.has("code")) {
                                String code = returnObj.getString("code");
                                if (code.equalsIgnoreCase("DOWNTIME_ERROR")) {
                                    String msg = returnObj.getString("msg");
                                    MobAlertDialog dialog = new MobAlertDialog(AppMgr.getInstance().getContext(), "Error!!", msg);
                                    dialog.show();
                                    return;
                                } else if (code.equalsIgnoreCase("AK_Error")) {
                                    PageUtils.sendSessionExpire();
                                    return;
                                }
                            }
                            if (returnObj.has("error_message")) {
                                PlaceholderResolver.lastValue = returnObj.getString("error_message");
                            }
                            actionList = (ActionList) rejectParams.get("error");
                            new ActionExecutor(actionList).execute();
                        } else {
                            if (ret.equalsIgnoreCase("ACK")) {
                                pendingParams = null;
                                actionList = (ActionList) rejectParams.get("success");
                            } else if (ret.equalsIgnoreCase("NACK")) {
                                actionList = (ActionList) rejectParams.get("error");
                            }
                            new ActionExecutor(actionList).execute();
                        }

                    } catch (Exception exception) {

                        ActionList actionList = (ActionList) rejectParams.get("error");
                        new ActionExecutor(actionList).execute();

                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    String errorMessage = "Unknown error";
                    NetworkResponse networkResponse = error.networkResponse;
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
                            LogUtil.info("Error Status", status);
                            LogUtil.info("Error Message", message);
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
                    LogUtil.error("Volley Error", errorMessage);
                    error.printStackTrace();

                    ActionList actionList = (ActionList) rejectParams.get("error");
                    new ActionExecutor(actionList).execute();
                }
            }

            ) {
                @Override
                public String getBodyContentType() {
                    // The body is form-encoded, matching the Map that getParams returns.
                    return "application/x-www-form-urlencoded";
                }

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // The parameters are passed through HttpClient.encryptParams when Volley
                    // builds the body, so the request body differs from postParams.
                    return HttpClient.getInstance().encryptParams(postParams);
                }
            };
            stringRequest.setShouldCache(false);
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));

            rq.add(stringRequest);
        } catch (Exception err) {
            // An exception while building or queueing the request is only logged; no action list
            // runs.
            LogUtil.info("post log", err.getMessage());
        }
        }


    /**
     * Inserts a record into a remote table. Unlike remoteUpdate, it edits the given record in
     * place, so keys outside the local schema and values that were empty to begin with are sent
     * unchanged.
     */
    public void remoteInsert(JsonObject params, JsonObject rejectParams) {
        DataMap paramMap = new DataMap(params);
        pendingParams = rejectParams;

        String table = paramMap.getString("table");
        // The record is wrapped in a DataMap, and the edits below are made through it; all later
        // reads and the dataset use this map.
        DataMap rec = paramMap.containsKey("rec") ? new DataMap(paramMap.getJsonObject("rec")) : null;
        String serviceName = paramMap.getString("servicename");
        JsonObject schema = DbManager.getInstance().getFullSchema(table);
        if (table == null || table.length() <= 0 ||
                rec == null || rec.size() <= 0 ||
                serviceName == null || serviceName.length() <= 0 ||
                schema == null) {

            ActionList failList = (ActionList) rejectParams.get("error");
            new ActionExecutor(failList).execute();

            return;
        }
        JsonObject requestObject = null;
        Map<String, String> postParams = new HashMap<String, String>();
        try {
            DataMap pageData = null;
            if (getCurrentPage() != null) {
                pageData = new DataMap(getCurrentPage().getPageData());
            }
            JsonObject schemaFromPage = DbManager.getInstance().getFullSchema(table);
            String[] arrKeysForInsrecord = rec.keys();

            for (String key : arrKeysForInsrecord) {
                if (schema.containsKey(key)) {
                    String value = rec.getString(key);
                    if (value != null) {

                        // The auto-increment primary key column is removed so the server assigns
                        // it.
                        if (schemaFromPage.containsKey("autoinc") && getFormValue(schemaFromPage, "autoinc").equalsIgnoreCase(key) &&
                                getFormValue(schemaFromPage, "primary").equalsIgnoreCase(key)) {
                            rec.remove(key);
                            continue;
                        }
                        try {
                            PageUtils appUtils = new PageUtils();
                            // Values containing @@DATEDIFF are replaced by PageUtils.dateDiff
                            // computed against the page data; any failure is ignored and the
                            // original text is kept.
                            if (value.contains("@@DATEDIFF")) {
                                value = appUtils.dateDiff(value, pageData) + "";

                            }
                        } catch (Exception ignored) {
                        }
                        // Non-TEXT values that only become empty after resolution are removed from
                        // the record; TEXT columns keep empty strings.
                        if (!value.equalsIgnoreCase("") || getFormValue(schemaFromPage, key).equalsIgnoreCase("TEXT")) {
                            if (containsDatePlaceholder(value)) {
                                value = resolveValue(pageData, value, null);
                            }
                            if (PlaceholderResolver.isSubstitutable(value)) {
                                value = PlaceholderResolver.resolve(value, null);
                            }
                            if (getFormValue(schemaFromPage, key).equalsIgnoreCase("TEXT")) {
                                rec.put(key, new StringValue(value));
                            } else if (value.equalsIgnoreCase("")) {
                                rec.remove(key);
                            } else {
                                rec.put(key, new StringValue(value));
                            }
                        }

                    }
                }
            }
            // The communication utility gets its context before getDbName is read for the dataset.
            CommMgrUtil.getInstance().setContext(AppExeMain.getInstance());
            requestObject = new JsonObject();
            requestObject.put("command", new StringValue("remoteinsert"));
            JsonObject dataset = new JsonObject();
            dataset.put("table", new StringValue(table));
            dataset.put("rec", rec);
            dataset.put("database", new StringValue(CommMgrUtil.getInstance().getDbName()));
            dataset.put("servicename", new StringValue(serviceName));
            requestObject.put("dataset", dataset);
            postParams.put("llcommand", "sndmsg");
            postParams.put("ak", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", ""));
            postParams.put("command", requestObject.get("command").toString());
            postParams.put("version", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("versionApp", ""));
            postParams.put("os", "android");
            try {
                postParams.put("dataset", CommMgrUtil.getInstance().toJson(dataset).toString());
            } catch (JSONException ex) {
                LogUtil.logException(ex);
            }
            postParams.put("project_id", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectid", ""));
            String postData = "";
            // The encoding loop and URL are built as in remoteDelete and are used only by the
            // pre-4.0 GET path.
            for (Object key : postParams.keySet()) {
                try {
                    postData += "&" + URLEncoder.encode(key.toString(), "UTF-8") + "=" + URLEncoder.encode(postParams.get(key.toString()).toString(), "UTF-8");
                } catch (UnsupportedEncodingException ignored) {
                }
            }
            try {
                this.url = new URL(CommMgr.getInstance().llcommUrl + "?" + postData.substring(1, postData.length()));
            } catch (MalformedURLException ex) {
                LogUtil.info("MalformedURLException", "" + ex);
                ActionList failList = (ActionList) rejectParams.get("error");
                new ActionExecutor(failList).execute();
            }
            JsonObject callbackParams = rejectParams.copy();
            // Resolve placeholders in the parameters of the success actions whose condition holds
            try {
                // Unlike remoteUpdate and remoteDelete, only success actions whose params pass
                // ConditionEvaluator.checkCondition are resolved and can write name/value pairs
                // into the current page.
                ActionList actionList = (ActionList) callbackParams.get("success");
                for (int i = 0; i < actionList.size(); i++) {
                    JsonObject inNode = (JsonObject) actionList.get(i);
                    if (inNode.containsKey("params")) {
                        if (new ConditionEvaluator().checkCondition((JsonObject) inNode.get("params"))) {
                            JsonObject inParams = (JsonObject) inNode.get("params");
                            DataMap dataMap = new DataMap(inParams);
                            for (String name : inParams.keys()) {
                                if (name.equalsIgnoreCase("record")) {
                                    JsonObject sR = (JsonObject) inParams.get("record");
                                    DataMap dataMapRec = new DataMap(sR);
                                    for (String nameRec : sR.keys()) {
                                        String valueRec = dataMapRec.getString(nameRec);
                                        if (valueRec != null) {
                                            if (containsDatePlaceholder(valueRec)) {
                                                valueRec = resolveValue(pageData, valueRec, null);
                                            }
                                            if (PlaceholderResolver.isSubstitutable(valueRec))
                                                valueRec = PlaceholderResolver.resolve(valueRec, null);
                                        }
                                        dataMapRec.putString(nameRec, valueRec);
                                    }
                                    dataMap.put("record", new JsonObject(dataMapRec));
                                }
                                String value = dataMap.getString(name);
                                if (value != null) {
                                    if (containsDatePlaceholder(value)) {
                                        value = resolveValue(pageData, value, null);
                                    }
                                    if (PlaceholderResolver.isSubstitutable(value))
                                        value = PlaceholderResolver.resolve(value, null);
                                    if (ArrayUtils.contains(inParams.keys(), "name") && ArrayUtils.contains(inParams.keys(), "value") && name.equalsIgnoreCase("value")) {
                                        getCurrentPage().addSystemDatabaseEntry(dataMap.getString("name"), new StringValue(value));
                                        getCurrentPage().putPageData(dataMap.getString("name"), new StringValue(value));
                                        getCurrentPage().putUpdatedData(dataMap.getString("name"), new StringValue(value));
                                    }
                                }
                                dataMap.putString(name, value);
                            }
                            inNode.put("params", new JsonObject(dataMap));
                        }
                    }
                }
            } catch (Exception ex) {
                LogUtil.logException(ex);
            }
            // The release check picks the pinned POST or the legacy GET as in the other remote
            // record methods.
            if (CommMgr.compareVersions(CommMgr.releaseVersion, "4.0") >= 0) {
                String comToken = null;
                if(AppExeMain.hasExternalStorage) {
                    comToken = TokenFetcher.getToken();
                }
                sendPostRequest(postParams, callbackParams, comToken);
            } else {
                sendGetRequest(this.url.toString(), callbackParams);
            }

            // Returning here means the error list below runs only when an exception escapes the
            // outer try before the request is sent.
            return;
        } catch (Exception ex) {
            LogUtil.logException(ex);
        }
        ActionList failList = (ActionList) rejectParams.get("error");
        new ActionExecutor(failList).execute();
    }

    /**
     * Removes the handler callback so no later server reply is routed for this id, then hands
     * ActionMgr a rejected result with errorText "MissingParameter", the given status and the
     * action parameters as page data. ActionMgr already holds the reject parameters and callback
     * registered under the same id.
     */
    private void sendMissingParameterError(String strRequestId, int statusCode, JsonObject params) {
        CommMgr.getInstance().getResponseHandler().removeCallback(strRequestId);

        CommServerHandler.ResponseData responseData = new CommServerHandler().createResult();
        responseData.requestId = Integer.parseInt(strRequestId);

        responseData.accepted = false;
        responseData.errorText = "MissingParameter";
        responseData.statusCode = statusCode;

        responseData.pageData = params;
        this.actionMgr.onServerResponse(responseData);
    }

    /**
     * Writes into the system database entries of the page passed in, which must be non-null.
     */
    private void insertAtSystem(PageContext currentPage, String name, StringValue val) {

        currentPage.addSystemDatabaseEntry(name, val);

    }

    /**
     * Renames placeholder keys in place and returns the same map. Iterating a snapshot of the keys
     * allows put and remove inside the loop. A key whose resolution is null or matches the
     * original text, ignoring case, is kept; a resolved name that already exists is overwritten.
     */
    private DataMap replaceVariableKeys(DataMap paramDataMap, DataMap currentData) {

        String[] keys = paramDataMap.keys();

        for (String key : keys) {
            if (containsDatePlaceholder(key)) {
                String resolvedKey = resolveValue(currentData, key, null);

                if (resolvedKey != null && !resolvedKey.equalsIgnoreCase(key)) {
                    paramDataMap.put(resolvedKey, paramDataMap.get(key));
                    paramDataMap.remove(key);
                }
            }

        }

        return paramDataMap;

    }

    /**
     * The callback forwards the server's response to ActionMgr.onServerResponse, the same entry
     * point sendMissingParameterError uses for locally built results.
     */
    public RemoteActionsCallback createCallback() {
        return new RemoteActionsCallback() {
            @Override
            public void commMgrCallback(CommServerHandler.ResponseData responseData) {
                actionMgr.onServerResponse(responseData);

            }
        };
    }
}
