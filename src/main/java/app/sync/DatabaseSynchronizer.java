/*
 * Copies table rows between the device database and a remote service in either direction, driven
 * by an action's JSON parameters. The constructor picks the direction from whichever of
 * fromService and toService is set, resolves table names and the where clause from current page
 * data, and marks the instance invalid when a check fails; execute must follow, and on an invalid
 * instance it only returns -1. A pull sends a remoteselect request and writes the returned rows
 * into the local table through insertRecords, which updates rows whose primary key exists and
 * batch-inserts the rest. A push reads local rows with queryLocalRecords and sends them with
 * column types and primary keys as a remotesyncdb request, synchronously before release 4.0 and
 * through a request queue from 4.0. Results reach the caller through the success and error action
 * lists in the action object and through execute's return code.
 */
package app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Handler;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.beldevio.android.appexe.Actions.ActionExecutor;
import com.beldevio.android.appexe.UIParts.MobAlertDialog;
import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgrUtil;
import com.beldevio.android.appexe.core.DbManager;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.utils.EncodedTables;
import com.beldevio.android.appexe.utils.LogUtil;
import com.beldevio.android.appexe.utils.PinnedTrustManager;
import com.beldevio.android.appexe.utils.TokenFetcher;

import data.DataMap;
import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;
import model.Value;
import properties.PropertyReader;
import app.state.PlaceholderResolver;
import http.HttpClient;
import org.apache.commons.lang3.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of one synchronisation. The constructor resolves direction, tables, where clause
 * and callbacks; buildFieldList and queryLocalRecords fill the schema and row fields; execute
 * starts the transfer. Of the collected state, only rows is cleared between runs, by runSync.
 */
public class DatabaseSynchronizer {
    /**
     * Direction codes stored in direction. fromService alone selects REMOTE_TO_LOCAL and toService
     * alone selects LOCAL_TO_REMOTE, as decided in the constructor.
     */
    private static int LOCAL_TO_REMOTE = 0;
    private static int REMOTE_TO_LOCAL = 1;
    /**
     * Static flag shared by all instances. The constructor sets it to true, and no code in this
     * class sets it back.
     */
    public static boolean synchRunning = false;

    /**
     * Keys in the action object whose values are the ActionLists run on success and on failure.
     * The select requests also use them to look up callbacks directly in params.
     */
    private final String successKey = "success";
    private final String errorKey = "error";
    private final String logTag = "DatabaseSynch";

    /**
     * While false, log and logException write nothing, and no code here sets it, so only the
     * direct LogUtil calls reach the log.
     */
    private boolean loggingEnabled = false;
    /**
     * Set by queryLocalRecords from DbManager.isFlagSet on the local table. When true, rows are
     * not indexed by primary key and runSync sends no column types; from release 4.0 it also sends
     * no primary keys.
     */
    private boolean skipSchema = false;

    private ActionList successCallback = null;
    private ActionList errorCallback = null;

    /**
     * Cleared by the constructor as soon as a check fails. While it is false, execute starts
     * nothing and returns -1.
     */
    private boolean valid = true;
    private int direction;
    private String serviceName = null;
    /**
     * Local records read by queryLocalRecords and sent by runSync, which clears the list before
     * each read.
     */
    private ArrayList<JsonObject> rows = null;
    /**
     * Local records keyed by their primary-key value. queryLocalRecords fills it only when
     * skipSchema is false.
     */
    private JsonObject rowsByKey = null;
    private URL requestUrl = null;
    /**
     * The raw action object holding the success and error ActionLists. It is handed to the select
     * requests so their listeners can pick the callback to run.
     */
    private JsonObject params = null;
    /**
     * Name of the last primary field seen by buildFieldList. queryLocalRecords passes it to
     * readCursorRecord and uses it to key records.
     */
    private String primaryKeyField = null;
    /**
     * The primary fields of the schema list processed last by buildFieldList; runSync sends them
     * as primarykeys.
     */
    private ArrayList<String> primaryKeys;
    /**
     * Raw body of the most recent response received by the postSyncDb listener.
     */
    String lastResponse;

    /**
     * Maps from column name to dbType filled by buildFieldList: the local map for schemaType 0 and
     * the remote map for 1.
     */
    private DataMap localFieldTypes = null;
    private DataMap remoteFieldTypes = null;

    /**
     * Column name to dbType for both schema lists, because buildFieldList writes it whatever the
     * schemaType. In local-to-remote order the local types are written last, so they win on shared
     * names. The map is passed to readCursorRecord.
     */
    private DataMap localSchema = new DataMap();

    /**
     * Comma-joined column names built by buildFieldList. Null marks a schema that could not be
     * read and makes loadTableSchemas fail.
     */
    private String localFieldList = null;
    private String remoteFieldList = null;

    private String localTable = null;
    private String remoteTable = null;

    /**
     * The where clause after processWhere has resolved page values, or an empty string when
     * fromWhere is absent. Empty means no filter on the local query and no where key in the select
     * request.
     */
    private String whereClause = null;

    /**
     * Columns selected from the local table. buildFieldList clears it at the start of each call,
     * so it holds the list built last.
     */
    private ArrayList<String> fieldNames = new ArrayList<String>();

    /**
     * Sent to the remote as forceflag. forceUpdateValue is sent as forceUpdate only when
     * forceUpdateSet shows the key was present in the parameters.
     */
    private boolean forceFlag = false;
    private boolean forceUpdateValue = false;
    private boolean forceUpdateSet = false;

    /*
     *Build up a synchronization object, it may be local to remote or remote to local depending
     *on the characteristics of the json object, if function is invalid, it will fail.
     **/
    public DatabaseSynchronizer(JsonObject paramsJson, JsonObject actionsJSONObject) {
        // The field keeps the action object with the callbacks. The local params declared below
        // shadows it and is the one that reads the sync settings.
        this.params = actionsJSONObject;
        this.synchRunning = true;
        log(logTag, "START : -------------------------------------");

        this.primaryKeys = new ArrayList<>();
        DataMap params = new DataMap(paramsJson);
        rowsByKey = new JsonObject();
        localFieldTypes = new DataMap();
        remoteFieldTypes = new DataMap();

        rows = new ArrayList<JsonObject>();

        // Exactly one of fromService and toService must be set. fromService alone pulls from that
        // service into the local table, toService alone pushes local rows to it, and both or
        // neither leave valid false.
        String source = params.getString("fromService");
        String target = params.getString("toService");

        if ((source != null) && (target == null)) {
            this.direction = REMOTE_TO_LOCAL;
            this.serviceName = source;
        } else if ((source == null) && (target != null)) {
            this.direction = LOCAL_TO_REMOTE;
            this.serviceName = target;
        } else {
            this.valid = false;
            return;
        }

        log(logTag, ((direction == LOCAL_TO_REMOTE) ? "SYNCH : LOCALTOREMOTE" : "SYNCH : REMOTETOLOCAL"));
        String fromTable = params.getString("fromTable");
        String toTable = params.getString("toTable");

        // Table names may carry placeholders. Date placeholders are resolved first against current
        // page data, then any remaining substitutable placeholders.
        if (PageUtils.containsDatePlaceholder(fromTable)) {
            fromTable = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), fromTable, null);
        }
        if (PlaceholderResolver.isSubstitutable(fromTable)) {
            fromTable = PlaceholderResolver.resolve(fromTable, PageUtils.getCurrentPage().getPageData());

        }
        if (PageUtils.containsDatePlaceholder(toTable)) {
            toTable = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), toTable, null);
        }
        if (PlaceholderResolver.isSubstitutable(toTable)) {
            toTable = PlaceholderResolver.resolve(toTable, PageUtils.getCurrentPage().getPageData());
        }

        // A table name that is missing, or that resolves to an empty string, invalidates the sync
        // before any database or network access.
        if ((fromTable == null) || (toTable == null)) {
            this.valid = false;
            return;
        }

        if ((fromTable.length() <= 0) || (toTable.length() <= 0)) {
            this.valid = false;
            return;
        }

        // map local and remote tables
        if (this.direction == LOCAL_TO_REMOTE) {
            this.localTable = fromTable;
            this.remoteTable = toTable;
        } else {
            this.localTable = toTable;
            this.remoteTable = fromTable;
        }

        log(logTag, "localTable  " + this.localTable);
        log(logTag, "remoteTable  " + this.remoteTable);

        this.whereClause = "";

        // add where query, if any
        this.whereClause = params.getString("fromWhere");
        log(logTag, "where raw : " + this.whereClause);

        // resolve page values in the where clause, if any
        String tmpWhereClause = this.whereClause;
        // A missing fromWhere becomes an empty string; a present one goes through processWhere
        // first.
        this.whereClause = ((tmpWhereClause != null) ? this.processWhere(tmpWhereClause) : "");

        this.forceFlag = PropertyReader.getBoolean(params, "forceFlag");

        // forceUpdate is tracked apart from its value so that runSync can leave the key out
        // entirely when it was not configured, instead of sending false.
        if (params.containsKey("forceUpdate")) {
            this.forceUpdateSet = true;
            this.forceUpdateValue = PropertyReader.getBoolean(params, "forceUpdate");
        } else {
            this.forceUpdateSet = false;
        }
        log(logTag, "where processed : " + this.whereClause);
        log(logTag, "force update : " + this.forceFlag);
        log(logTag, "new force update Flag: " + forceUpdateValue);

        // Callbacks are optional and a missing key leaves null. When the key is present, the cast
        // expects an ActionList.
        this.successCallback = actionsJSONObject.containsKey(successKey) ? (ActionList) actionsJSONObject.get(successKey) : null;
        this.errorCallback = actionsJSONObject.containsKey(errorKey) ? (ActionList) actionsJSONObject.get(errorKey) : null;

        // The sync also needs the application manager to report ready; otherwise it stops here
        // with valid false.
        this.valid = AppMgr.getInstance().isReady();
        if (!this.valid) {
            return;
        }

        // A push needs both tables and their schemas up front, because queryLocalRecords selects
        // the columns that loadTableSchemas collects. A pull only needs the local table to exist.
        if (LOCAL_TO_REMOTE == this.direction) {
            // check that both tables (local and remote) exist
            this.valid = this.tablesExist();
            if (!this.valid) {
                return;
            }
            this.valid = this.loadTableSchemas();
            if ((!this.valid)) {
                this.valid = false;
            }
            log(logTag, "" + ((this.valid) ? "READY : " : "FAILED : ") + this.localTable + " and " + this.remoteTable
                    + "---------------------------");
        } else {

            //we need to do a select on the remote,
            //and prepare to insert into local,
            //so wait for send message to check that the table exists locally

            this.valid = this.localTableExists();
        }
    } // end constructor

    /**
     * A non-null column map from DbManager is taken as proof that the local table exists.
     */
    private boolean localTableExists() {
        JsonObject localSchemaFields = DbManager.getInstance().getColumnMap(this.localTable);
        return (localSchemaFields != null);
    }

    /**
     * The local table is looked up by column map and the remote table by full schema; both lookups
     * must return non-null.
     */
    private boolean tablesExist() {
        JsonObject localSchemaFields = DbManager.getInstance().getColumnMap(this.localTable);
        JsonObject remoteSchemaFields = DbManager.getInstance().getFullSchema(this.remoteTable);

        if ((localSchemaFields != null) && (remoteSchemaFields != null)) {
            return true;
        }

        return false;
    }

    /**
     * Walks schema entries, each a JSON object with fieldname, dbType and a numeric primary flag,
     * and returns the names joined by commas. For example, entries id (primary) and name give
     * "id,name" with primaryKeys [id]. Each call clears fieldNames and primaryKeys, so they
     * reflect only the last list built. Any exception, such as an entry without primary or an
     * empty list where the trailing-comma deletion fails, yields null.
     */
    private String buildFieldList(Value[] schemaFields, int schemaType) {
        String fieldList = null;
        fieldNames.clear();

        primaryKeys.clear();

        try {
            StringBuilder sb = new StringBuilder();
            for (Value value : schemaFields) {
                DataMap map = new DataMap((JsonObject) value);

                localSchema.putString(map.getString("fieldname"), map.getString("dbType"));

                fieldNames.add(map.getString("fieldname"));
                if (schemaType == 0) {
                    localFieldTypes.putString(map.getString("fieldname"), map.getString("dbType"));
                } else {
                    remoteFieldTypes.putString(map.getString("fieldname"), map.getString("dbType"));
                }
                sb.append(map.getString("fieldname"));
                sb.append(",");
                // primary is read as a NumberValue. Each field whose flag is true is added to
                // primaryKeys, and primaryKeyField ends on the last such field.
                if (((NumberValue)map.get("primary")).boolValue()) {
                    primaryKeyField = map.getString("fieldname");
                    primaryKeys.add(map.getString("fieldname"));
                }
            }
            // Drops the trailing comma left by the loop.
            sb.deleteCharAt(sb.length() - 1);
            fieldList = sb.toString();
        } catch (Exception ex) {
            this.logException(ex);
            fieldList = null;
        }

        return fieldList;
    }

    /**
     * Reads the local table definition and the remote view definition, then builds both field
     * lists. The order of the two buildFieldList calls decides which table fieldNames, primaryKeys
     * and primaryKeyField describe afterwards.
     */
    private boolean loadTableSchemas() {
        Value[] localSchemaFields = DbManager.getInstance().findTable(this.localTable).toArray();
        Value[] remoteSchemaFields = DbManager.getInstance().findView(this.remoteTable).toArray();

        if (localSchemaFields == null) {
            return false;
        }

        if (remoteSchemaFields == null) {
            return false;
        }

        //field list for local and remote tables
        if (LOCAL_TO_REMOTE == this.direction) {
            // For local-to-remote the local list is built last. fieldNames and the primary keys
            // therefore belong to the local table that queryLocalRecords reads.
            this.remoteFieldList = this.buildFieldList(remoteSchemaFields, 1);
            this.localFieldList = this.buildFieldList(localSchemaFields, 0);
        } else {
            this.localFieldList = this.buildFieldList(localSchemaFields, 0);
            this.remoteFieldList = this.buildFieldList(remoteSchemaFields, 1);
        }
        if (this.localFieldList == null) {
            return false;
        }

        return (this.remoteFieldList != null);
    }

    /**
     * Writes only when loggingEnabled is set; a null tag falls back to logTag.
     */
    private void log(String tag, String entry) {
        if (this.loggingEnabled) {
            LogUtil.verbose((tag == null) ? logTag : tag, entry);
        }
    }

    /**
     * Release 4.0 path of a pull. It posts a remoteselect request for the remote table through a
     * queue whose socket factory uses the pinned trust manager, stores the returned rows with
     * insertRecords, and runs the success or error actions found in actionsJSONObject. The method
     * returns once the request is queued. An exception during setup is only logged, and then no
     * callback runs.
     */
    private void postSelectRequest(final String serviceName, final String table, final String where, final JsonObject actionsJSONObject, final String encodeResponse, final String jwtToken) {

        final JsonObject jsonCom = new JsonObject();

        jsonCom.put("command", new StringValue("remoteselect"));
        CommMgrUtil commCompatible = CommMgrUtil.getInstance();
        commCompatible.setContext(AppExeMain.getInstance());

        final JsonObject dataSet = new JsonObject();
        dataSet.put("servicename", new StringValue(serviceName));
        String tab = commCompatible.getDbName();
        dataSet.put("database", new StringValue(tab));
        dataSet.put("table", new StringValue(table));

        // The where key is left out when the clause is null, blank, or the literal NOT_USED.
        if ((where != null) && (!where.equalsIgnoreCase("NOT_USED")) && (!where.trim().equalsIgnoreCase(""))) {
            dataSet.put("where", new StringValue(where));
        }

        try {
            StringRequest stringRequest;
            TrustManager[] trustManagers = new TrustManager[] { new PinnedTrustManager(EncodedTables.keyChunks) };

            // TLS socket factory that only trusts the pinned certificate
            SSLContext sslContext = null;
            SSLSocketFactory sslSocketFactory = null;
            try {
                // If TLSv1.2 setup fails, the error is logged and the factory stays null, and that
                // null is still handed to HurlStack.
                sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, trustManagers, null);
                sslSocketFactory = sslContext.getSocketFactory();

            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                LogUtil.logException(e);
            }

            // A new queue is created for each request, and whichever listener fires stops it.
            RequestQueue queue = Volley.newRequestQueue(AppExeMain.getInstance().getApplicationContext(), new HurlStack(null, sslSocketFactory));
            // When a token is present, it travels as the jwt-token query parameter of the post
            // URL, which is llcommUrl with post appended.
            String jwtString = "";
            if (jwtToken != null) {
                jwtString = "?jwt-token="+jwtToken;
            }

                stringRequest = new StringRequest(Request.Method.POST,CommMgr.getInstance().llcommUrl +"post"+jwtString,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                LogUtil.debug("Answer Of SynchDB",response);
                                queue.stop();
                                try {
                                    // The body must be JSON with a ret string and a retdic object.
                                    // A missing key throws and lands in the catch below, which
                                    // runs the error actions.
                                    JSONObject jsonObject = new JSONObject(response);
                                    String ret = jsonObject.getString("ret");
                                    JSONObject jObj = jsonObject.getJSONObject("retdic");
                                    JSONArray rows = null;
                                    JSONObject jsonObj = null;
                                    int rowLenth = 0;

                                    // The test is on the raw response text. If encodeResponse
                                    // equals true and retdic has an enrows value, the rows come
                                    // from decrypting enrows with the table and database names
                                    // joined by @. Otherwise they come from retdic.rows.
                                    if (response.contains("rows")) {
                                        String decryptedResponse = null;
                                        if (encodeResponse != null && encodeResponse.equalsIgnoreCase("true") && jObj.has("enrows")) {
                                            String resp = jObj.getString("enrows");
                                            if (resp != null && !resp.equalsIgnoreCase("")) {
                                                HttpClient httpClient = HttpClient.getInstance();
                                                decryptedResponse = httpClient.decrypt(resp, dataSet.get("table") + "@" + dataSet.get("database"));
                                            }
                                        }
                                        // If the decrypted text cannot be parsed, rows stays null
                                        // and rows.length() throws, so the outer catch runs the
                                        // error actions.
                                        if (decryptedResponse != null) {
                                            try {
                                                JSONObject obj = new JSONObject(decryptedResponse);
                                                rows = obj.getJSONArray("rows");
                                            } catch (Exception e) {
                                                LogUtil.debug("ERROR", e.getMessage());
                                            }
                                        } else {
                                            rows = jObj.getJSONArray("rows");
                                        }
                                        rowLenth = rows.length();
                                        // Only a non-empty array is stored, and its first row is
                                        // kept so its data field can be inspected below.
                                        // insertRecords throws when storing fails, which also ends
                                        // in the error actions.
                                        if (rowLenth > 0) {
                                            jsonObj = (JSONObject) rows.get(0);
                                            insertRecords(rows);
                                        }
                                    }
                                    // On ACK, the success actions run one second later through
                                    // callbackWithDelay. The error actions run instead only when
                                    // the first row has a data field whose text is null. An empty
                                    // result with no rows counts as success, because jsonObj stays
                                    // null.
                                    if (ret.equalsIgnoreCase("ACK")) {
                                        LogUtil.debug("DATASYNC Record size", "" + rowLenth);
                                        if (rowLenth > 0 && (jsonObj == null || !jsonObj.has("data"))) {
                                            ActionList action = (ActionList) actionsJSONObject.get(successKey);
                                            callbackWithDelay(action);
                                        } else if (jsonObj != null && jsonObj.get("data").toString().equalsIgnoreCase("null")) {
                                            ActionList action = (ActionList) actionsJSONObject.get(errorKey);
                                            new ActionExecutor(action).execute();
                                        } else {
                                            ActionList action = (ActionList) actionsJSONObject.get(successKey);
                                            callbackWithDelay(action);
                                        }
                                    } else if (ret.equalsIgnoreCase("NACK")) {
                                        if (jObj.has("code")) {
                                            String code = jObj.getString("code");
                                            if (code.equalsIgnoreCase("DOWNTIME_ERROR")) {
                                                String message = jObj.getString("msg");
                                                new MobAlertDialog(AppMgr.getInstance().getContext(), "Error!!", message).show();
                                            } else if (code.equalsIgnoreCase("AK_Error")) {
                                                PageUtils.sendSessionExpire();
                                            } else {
                                                if (jObj.has("error_message")) {
                                                    PlaceholderResolver.lastValue = jObj.getString("error_message");
                                                }
                                                ActionList action = (ActionList) actionsJSONObject.get(errorKey);
                                                new ActionExecutor(action).execute();
                                            }
                                        } else {
                                            if (jObj.has("error_message")) {
                                                PlaceholderResolver.lastValue = jObj.getString("error_message");
                                            }
                                            ActionList action = (ActionList) actionsJSONObject.get(errorKey);
                                            new ActionExecutor(action).execute();
                                        }
                                    }
                                } catch (Exception e) {
                                    LogUtil.logException(e);
                                    ActionList action = (ActionList) actionsJSONObject.get(errorKey);
                                    new ActionExecutor(action).execute();
                                }
                            }

                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                queue.stop();
                                String message = "Unknown error";
                                if (error.networkResponse == null) {
                                    if (error.getClass().equals(TimeoutError.class)) {
                                        // Show timeout error message
                                        message = "Request timeout";
                                    }
                                    else if(error.getClass().equals(NoConnectionError.class)){
                                        // Show connection error message
                                        message = "Failed to connect server";
                                    }else {
                                        message = "Unknown error";
                                    }
                                } else {
                                    String result = new String(error.networkResponse.data);
                                    try {
                                        JSONObject response = new JSONObject(result);
                                        String status = response.getString("status");
                                        String errorMessage = response.getString("message");

                                        LogUtil.debug("Error Status", status);
                                        LogUtil.debug("Error Message", errorMessage);
                                        switch (error.networkResponse.statusCode) {
                                            case 404:
                                                errorMessage = "Resource not found";
                                                break;
                                            case 401:
                                                errorMessage = errorMessage + " Please login again";
                                                break;
                                            case 400:
                                                errorMessage = errorMessage + " Check your inputs";
                                                break;
                                            case 500:
                                                errorMessage = errorMessage + " Something is getting wrong";
                                                break;
                                            default:
                                                errorMessage = "Unknown error";
                                                break;
                                        }
                                        message = errorMessage;
                                    } catch (JSONException e) {
                                        LogUtil.logException(e);
                                    }
                                }
                                LogUtil.info("Volley Error",message);
                                error.printStackTrace();
                                ActionList action = (ActionList) actionsJSONObject.get(errorKey);
                                new ActionExecutor(action).execute();
                            }
                        }
                ) {
                    // Volley sends the getParams map as a form-encoded body, which matches this
                    // content type.
                    @Override
                    public String getBodyContentType() {
                        return "application/x-www-form-urlencoded";
                    }
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        params.put("llcommand", "sndmsg");

                        SharedPreferences appInfo = AppExeMain.getInstance().getSharedPreferences("CommSettings", AppExeMain.MODE_PRIVATE);
                        String ak = appInfo.getString("ak", "");
                        params.put("ak", ak);

                        params.put("command", ((StringValue) jsonCom.get("command")).toString());
                        params.put("version", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("versionApp", ""));
                        params.put("os", "android");
                        if (encodeResponse != null && encodeResponse.equalsIgnoreCase("true")) {
                            params.put(("eresp"), encodeResponse);
                        }
                        try {
                            params.put("dataset", commCompatible.toJson(dataSet).toString());
                        } catch (JSONException e) {
                            LogUtil.logException(e);
                        }

                        params.put("project_id", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectid", ""));
                        return HttpClient.getInstance().encryptParams(params);
                    }
                };
                stringRequest.setShouldCache(false);
                // 55 seconds per attempt, 0 retries and a backoff of 1.0, so the request is tried
                // exactly once.
                int socketTimeout = 55000;
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                        0,
                        1.0f);
                stringRequest.setRetryPolicy(policy);
                queue.add(stringRequest);
        }catch(Exception e) {
            LogUtil.debug("post log", e.getMessage());
        }
    }


    /**
     * Pre-4.0 path of a pull. It sends the same remoteselect fields as postSelectRequest, but
     * URL-encoded into the query string of a GET, through a default Volley queue, and without
     * encrypted parameters or rows. The response handling mirrors postSelectRequest, except that
     * the first row is also copied into the page and the success actions run at once instead of
     * after a delay.
     */
    private void sendSelectRequest(final String serviceName, final String table, final String where, JsonObject actionsJSONObject) {

        final JsonObject jsonCom = new JsonObject();

        jsonCom.put("command", new StringValue("remoteselect"));
        CommMgrUtil commCompatible = CommMgrUtil.getInstance();
        commCompatible.setContext(AppExeMain.getInstance());

        JsonObject dataSet = new JsonObject();
        dataSet.put("servicename", new StringValue(serviceName));
        String tab = commCompatible.getDbName();
        dataSet.put("database", new StringValue(tab));
        dataSet.put("table", new StringValue(table));

        if ((where != null) && (!where.equalsIgnoreCase("NOT_USED")) && (!where.trim().equalsIgnoreCase(""))) {
            dataSet.put("where", new StringValue(where));
        }

        ContentValues values = new ContentValues();

        values.put("llcommand", "sndmsg");

        SharedPreferences appInfo = AppExeMain.getInstance().getSharedPreferences("CommSettings", AppExeMain.MODE_PRIVATE);
        String ak = appInfo.getString("ak", "");
        values.put("ak", ak);
        values.put("command", ((StringValue) jsonCom.get("command")).toString());
        values.put("version", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("versionApp", ""));
        values.put("os", "android");
        try {
            values.put("dataset", commCompatible.toJson(dataSet).toString());
        } catch (JSONException e) {
            LogUtil.logException(e);
        }
        values.put("project_id", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectid", ""));

        // Each pair is appended as &key=value with both parts URL-encoded in UTF-8, in the order
        // of the ContentValues key set; for example, os=android and ak "a b" give
        // &os=android&ak=a+b. substring(1) below drops the leading ampersand.
        String url = "";
        for (Object key : values.keySet()) {
            try {
                url += "&" + URLEncoder.encode(key.toString(), "UTF-8") + "="
                        + URLEncoder.encode(values.get(key.toString()).toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {

            }
        }


        try {
            this.requestUrl = new URL(CommMgr.getInstance().llcommUrl + "?" + url.substring(1, url.length()));
            // the query string carries the access key, so only the base url is logged
            LogUtil.debug("URL Of SynchDB", CommMgr.getInstance().llcommUrl);
        } catch (MalformedURLException e) {
            LogUtil.logException(e);
        }

        // Unlike the post path, this queue uses Volley's default stack with no pinned socket
        // factory.
        RequestQueue queue = Volley.newRequestQueue(AppExeMain.getInstance().getApplicationContext());
        StringRequest stringRequest = new StringRequest(Request.Method.GET, this.requestUrl.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtil.debug("Answer Of SynchDB",response);
                        queue.stop();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String ret = jsonObject.getString("ret");
                            JSONObject jObj = jsonObject.getJSONObject("retdic");
                            int rowLenth = 0;
                            JSONArray rows = null;
                            JSONObject jsonObj = null;

                            // rows.get(0) is read without a length check, so an empty rows array
                            // throws here and the outer catch runs the error actions.
                            if (response.contains("rows")) {
                                rows = jObj.getJSONArray("rows");
                                jsonObj = (JSONObject) rows.get(0);
                                rowLenth = rows.length();

                                try {
                                    // Each column of the first row is published to the current
                                    // page both as a system database entry and as page data. A
                                    // failure here is ignored, so insertRecords still runs.
                                    JsonObject localRecord = CommMgrUtil.toValueMap((JSONObject) rows.get(0));
                                    String[] colms = localRecord.keys();
                                    for (String col : colms) {
                                        PageUtils.getCurrentPage().addSystemDatabaseEntry(col, localRecord.get(col));
                                        PageUtils.getCurrentPage().putPageData(col, localRecord.get(col));
                                    }
                                } catch (Exception e) {

                                }

                                insertRecords(rows);
                            }
                            // The same decision as the post path: the error actions run only when
                            // the first row's data field reads null, and success actions run
                            // otherwise, but immediately.
                            if (ret.equalsIgnoreCase("ACK")) {
                                if (rowLenth > 0 && (jsonObj == null || !jsonObj.has("data"))) {
                                    ActionList action = (ActionList) actionsJSONObject.get(successKey);
                                    new ActionExecutor(action).execute();
                                } else if (jsonObj != null && jsonObj.get("data").toString().equalsIgnoreCase("null")) {
                                    ActionList action = (ActionList) actionsJSONObject.get(errorKey);
                                    new ActionExecutor(action).execute();
                                } else {
                                    ActionList action = (ActionList) actionsJSONObject.get(successKey);
                                    new ActionExecutor(action).execute();
                                }
                            } else if (ret.equalsIgnoreCase("NACK")) {
                                if (jObj.has("code")) {
                                    String code = jObj.getString("code");
                                    if (code.equalsIgnoreCase("DOWNTIME_ERROR")) {
                                        String message = jObj.getString("msg");
                                        new MobAlertDialog(AppMgr.getInstance().getContext(), "Error!!", message).show();
                                    } else if (code.equalsIgnoreCase("AK_Error")) {
                                        PageUtils.sendSessionExpire();
                                    } else {
                                        if (jObj.has("error_message")) {
                                            PlaceholderResolver.lastValue = jObj.getString("error_message");
                                        }
                                        ActionList action = (ActionList) actionsJSONObject.get(errorKey);
                                        new ActionExecutor(action).execute();
                                    }
                                } else {
                                    if (jObj.has("error_message")) {
                                        PlaceholderResolver.lastValue = jObj.getString("error_message");
                                    }
                                    ActionList action = (ActionList) actionsJSONObject.get(errorKey);
                                    new ActionExecutor(action).execute();
                                }
                            }

                        } catch (Exception e) {
                            LogUtil.logException(e);
                            ActionList action = (ActionList) actionsJSONObject.get(errorKey);
                            new ActionExecutor(action).execute();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        String message = "Unknown error";
                        if (error.networkResponse == null) {
                            if (error.getClass().equals(TimeoutError.class)) {
                                // Show timeout error message
                                message = "Request timeout";
                            }
                            else if(error.getClass().equals(NoConnectionError.class)){
                                // Show connection error message
                                message = "Failed to connect server";
                            }else {
                                message = "Unknown error";
                            }
                        } else {
                            String result = new String(error.networkResponse.data);
                            try {
                                JSONObject response = new JSONObject(result);
                                String status = response.getString("status");
                                String errorMessage = response.getString("message");

                                LogUtil.debug("Error Status", status);
                                LogUtil.debug("Error Message", errorMessage);
                                switch (error.networkResponse.statusCode) {
                                    case 404:
                                        errorMessage = "Resource not found";
                                        break;
                                    case 401:
                                        errorMessage = errorMessage + " Please login again";
                                        break;
                                    case 400:
                                        errorMessage = errorMessage + " Check your inputs";
                                        break;
                                    case 500:
                                        errorMessage = errorMessage + " Something is getting wrong";
                                        break;
                                    default:
                                        errorMessage = "Unknown error";
                                        break;
                                }
                                message = errorMessage;
                            } catch (JSONException e) {
                                LogUtil.logException(e);
                            }
                        }
                        LogUtil.info("Volley Error",message);
                        error.printStackTrace();
                        ActionList action = (ActionList) actionsJSONObject.get(errorKey);
                        new ActionExecutor(action).execute();
                    }
                }
        );
        stringRequest.setShouldCache(false);
        int socketTimeout = 55000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                1.0f);
        stringRequest.setRetryPolicy(policy);
        queue.add(stringRequest);
    }
    private void logException(Exception e) {
        if (loggingEnabled) {
            LogUtil.logException(e);
        }
    }

    /**
     * Formats a value for a numeric SQL position. A trimmed decimal or exponent literal passes
     * through, so " 12.5 " gives 12.5 and "1e3" gives 1e3. Null gives the keyword null. Anything
     * else becomes a quoted string with single quotes doubled, so "12a" gives '12a' and "O'Neil"
     * gives 'O''Neil'.
     */
    private static String sqlNumber(String value) {
        if (value == null) {
            return "null";
        }
        String trimmed = value.trim();
        if (trimmed.matches("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?")) {
            return trimmed;
        }
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * Reads the columns in fieldNames from the local table, filtered by whereClause when it is not
     * empty, and appends each record to rows. A query that throws is retried once after DbManager
     * is reinitialised, and a second failure propagates to the caller.
     */
    private boolean queryLocalRecords() {
        String [] returnFields = new String[fieldNames.size()];
        fieldNames.toArray(returnFields);
        Cursor dbCursor;
        // Read before the query, so every record below is converted and indexed according to this
        // table's flag.
        skipSchema = DbManager.getInstance().isFlagSet(this.localTable);
        try {
            if (whereClause.equalsIgnoreCase("")) {
                dbCursor = DbManager.getInstance().query(this.localTable, returnFields, null, null, null, null, null);
            }
            else {
                dbCursor = DbManager.getInstance().query(this.localTable, returnFields, whereClause, null, null, null, null);
            }
        } catch (Exception ex) {
            this.logException(ex);
            DbManager.getInstance().init(AppMgr.getInstance().getContext());
            if (whereClause.equalsIgnoreCase("")) {
                dbCursor = DbManager.getInstance().query(this.localTable, returnFields, null, null, null, null, null);
            }
            else {
                dbCursor = DbManager.getInstance().query(this.localTable, returnFields, whereClause, null, null, null, null);
            }
        }
        boolean flagIsEmpty = true;

        if (dbCursor != null) {
            int recordCount = dbCursor.getCount();
            if (recordCount > 0) {
                flagIsEmpty = false;
                for (int i = 0; i < recordCount; i++) {
                    dbCursor.moveToPosition(i);
                    // Records are converted with the localSchema types. Unless skipSchema is set,
                    // each record with a non-null primary-key value is also stored in rowsByKey
                    // with rowid removed. The same object sits in rows, so removing rowid also
                    // drops it from the record that runSync sends.
                    JsonObject localRecord = MobListUtils.readCursorRecord(dbCursor, localSchema, primaryKeyField, skipSchema);
                    rows.add(localRecord);
                    if (!skipSchema) {
                        String key = PageUtils.getFormValue(localRecord,primaryKeyField);
                        if ((key != null) && (localRecord != null)) {
                            localRecord.remove("rowid");
                            rowsByKey.put(key , localRecord);
                        }
                    }
                }
            }
            dbCursor.close();
        }
        else {
            flagIsEmpty = true;
        }

        if (flagIsEmpty && (direction == REMOTE_TO_LOCAL)) {
            return true;
        }
        // an empty local table cannot be sent to the remote
        return !flagIsEmpty || direction != LOCAL_TO_REMOTE;

    }

    /**
     * Resolves page values in a where clause in up to four passes. When actions are loading and
     * row-click data is non-empty, the clause is first resolved against that data. If the result
     * then holds more '' pairs than ' and ' separators, the original clause is resolved against
     * page data instead: for example, one ' and ' with two '' pairs triggers that pass.
     * Substitutable placeholders are then resolved, and a final pass against page data fills what
     * remains. Without a current page or page data, the clause is returned unchanged.
     */
    private String processWhere(String where) {
        PageContext actualPage = PageUtils.getCurrentPage();
        if (actualPage==null) return where;
        JsonObject object = actualPage.getPageData();
        if (object == null) return where;
        String whereSub1 = where;
        int spaceInd = 0;
        if (whereSub1.toLowerCase().contains(" and "))
            spaceInd = StringUtils.countMatches(whereSub1.toLowerCase(), " and ");
        if (ActionMgr.getInstance().isLoading() &&(actualPage.getRowClickPageData()) != null) {
            if (actualPage.getRowClickPageData().size() > 0) {
                whereSub1 = PageUtils.resolveValue(actualPage.getRowClickPageData(), where, null);
            }
        }
        if (whereSub1.contains("\'\'")){
            if (StringUtils.countMatches(whereSub1, "\'\'")> spaceInd){
                whereSub1 = PageUtils.resolveValue(object, where, null);
            }
        }
        if (PlaceholderResolver.isSubstitutable(whereSub1)) {
            whereSub1 = PlaceholderResolver.resolve(whereSub1, null);
        }
        return PageUtils.resolveValue(object, whereSub1, null);
    }

    /**
     * Chooses the pull transport by CommMgr.releaseVersion: from 4.0 the pinned-TLS post, with a
     * JWT only when AppExeMain.hasExternalStorage is set, and otherwise the plain GET. runSync
     * reads the release from the releaseversion preference instead.
     */
    private void sendSyncRequest(final String encodeResponse) {
        String releaseVersion = CommMgr.releaseVersion;
        if (CommMgr.compareVersions(releaseVersion, "4.0")>=0) {
            String jwtToken = null;
            if (AppExeMain.hasExternalStorage) {
                jwtToken = TokenFetcher.getToken();
            }
            postSelectRequest(this.serviceName, this.remoteTable, this.whereClause, this.params, encodeResponse, jwtToken);
        } else {
            sendSelectRequest(this.serviceName, this.remoteTable, this.whereClause, this.params);
        }

    }

    /**
     * Posts a remotesyncdb request carrying dataSet through the pinned TLS queue. It runs
     * successCallback on ACK, and errorCallback on NACK, on an unparsable body or on a network
     * error; any other ret runs nothing. The call is asynchronous, so the value returned is
     * whatever lastResponse held when the request was queued, which is null until some response
     * has arrived.
     */
    private String postSyncDb(final JsonObject dataSet, final String jwtToken) {

        try {

            StringRequest stringRequest;

            TrustManager[] trustManagers = new TrustManager[] { new PinnedTrustManager(EncodedTables.keyChunks) };

            // TLS socket factory that only trusts the pinned certificate
            SSLContext sslContext = null;
            SSLSocketFactory sslSocketFactory = null;
            try {
                sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, trustManagers, null);
                sslSocketFactory = sslContext.getSocketFactory();

            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                LogUtil.logException(e);
            }

            RequestQueue queue = Volley.newRequestQueue(AppExeMain.getInstance().getApplicationContext(), new HurlStack(null, sslSocketFactory));
            String jwtString = "";
            if (jwtToken!= null) {
                jwtString = "?jwt-token="+jwtToken;
            }

            stringRequest = new StringRequest(Request.Method.POST,CommMgr.getInstance().llcommUrl +"post"+jwtString,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            LogUtil.debug("Answer Of SynchDB",response);
                            queue.stop();
                            lastResponse = response;
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String value = jsonObject.getString("ret");
                                if (value.equalsIgnoreCase("ACK")) {
                                    new ActionExecutor(successCallback).execute();
                                } else if (value.equalsIgnoreCase("NACK")) {
                                    new ActionExecutor(errorCallback).execute();
                                }
                            } catch (Exception e) {
                                new ActionExecutor(errorCallback).execute();
                            }
                        }

                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            String message = "Unknown error";
                            if (error.networkResponse == null) {
                                if (error.getClass().equals(TimeoutError.class)) {
                                    // Show timeout error message
                                    message = "Request timeout";
                                }
                                else if(error.getClass().equals(NoConnectionError.class)){
                                    // Show connection error message
                                    message = "Failed to connect server";
                                }else {
                                    message = "Unknown error";
                                }
                            } else {
                                String result = new String(error.networkResponse.data);
                                try {
                                    JSONObject response = new JSONObject(result);
                                    String status = response.getString("status");
                                    String errorMessage = response.getString("message");

                                    LogUtil.debug("Error Status", status);
                                    LogUtil.debug("Error Message", errorMessage);
                                    switch (error.networkResponse.statusCode) {
                                        case 404:
                                            errorMessage = "Resource not found";
                                            break;
                                        case 401:
                                            errorMessage = errorMessage + " Please login again";
                                            break;
                                        case 400:
                                            errorMessage = errorMessage + " Check your inputs";
                                            break;
                                        case 500:
                                            errorMessage = errorMessage + " Something is getting wrong";
                                            break;
                                        default:
                                            errorMessage = "Unknown error";
                                            break;
                                    }
                                    message = errorMessage;
                                } catch (JSONException e) {
                                    LogUtil.logException(e);
                                }
                            }
                            LogUtil.info("Volley Error",message);
                            error.printStackTrace();
                            queue.stop();
                            new ActionExecutor(errorCallback).execute();
                        }
                    }
            ) {
                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded";
                }
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("llcommand", "sndmsg");

                    SharedPreferences appInfo = AppExeMain.getInstance().getSharedPreferences("CommSettings", AppExeMain.MODE_PRIVATE);
                    String ak = appInfo.getString("ak", "");
                    params.put("ak", ak);



                    params.put("command","remotesyncdb");
                    params.put("version", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("versionApp", ""));
                    params.put("os", "android");


                    try {
                        params.put("dataset", CommMgrUtil.getInstance().toJson(dataSet).toString());
                    } catch (JSONException e) {
                        LogUtil.logException(e);
                    }

                    params.put("project_id", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectid", ""));
                    return HttpClient.getInstance().encryptParams(params);
                }
            };
            stringRequest.setShouldCache(false);
            // 120 seconds, longer than the 55 of the select requests, still with a single attempt.
            int socketTimeout = 120000;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                    0,
                    1.0f);
            stringRequest.setRetryPolicy(policy);
            queue.add(stringRequest);

        }catch(Exception e) {
            LogUtil.debug("post log", e.getMessage());
        }

        return this.lastResponse;
    }

    //handles success and error callbacks resulting from success error
    private void sendResults(String type, String fun) {
        log(logTag, (type == "error" ? "" : "") + "sendResults : " + type + " function " + fun + " localtable : " + localTable + " remotetable : " + remoteTable);
        ActionList callback = null;
        // Any type other than success, compared without case, selects the error callback. A null
        // callback is skipped, and the actions run through ActionMgr rather than ActionExecutor.
        if (type.equalsIgnoreCase("success")) {
            callback = this.successCallback;
        } else {
            callback = this.errorCallback;
        }
        if (callback != null) {
            ActionMgr.getInstance().runActions(callback, 2);
        }
    }

    /**
     * Pushes the local rows and returns a status code: -1 when there are no rows or the pre-4.0
     * request fails, 1 when the pre-4.0 server reports success, and -2 from 4.0 on, where the
     * outcome arrives later through the callbacks. The pre-4.0 branch blocks on an
     * HttpURLConnection and runs no callbacks, so its caller sees only the returned code.
     */
    private int runSync() {
        rows.clear();
        this.queryLocalRecords();
        int count = rows.size();
        if (count==0) {
            return -1;
        }
        int success=-1;
        String releaseVersion =AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("releaseversion", "");
        // Both comparisons use the releaseversion preference. 3.1.0 and later switches to the
        // schema endpoint over HTTPS, and anything below 4.0 uses the synchronous connection. For
        // example, 3.5 takes the synchronous branch with the schema endpoint, 2.9 the synchronous
        // branch with the plain endpoint, and 4.1 the queued post.
        boolean hasSchema = (CommMgr.compareVersions(releaseVersion, "3.1.0")>=0);

        int compareMajor = CommMgr.compareVersions(releaseVersion, "4.0");
        String llcommUrl  = CommMgr.getInstance().getLlcommUrl();
        if (compareMajor < 0) {
            // Before 4.0 the command fields and the access key ride in the query string, and the
            // body carries only the JSON document.
            llcommUrl = llcommUrl.concat("?llcommand=sndmsg&os=android&version="+AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("versionApp", "")+"&command=remotesyncdb&ak="+AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak",""));

            HttpsURLConnection connection = null;
            HttpURLConnection connection2 = null;
            OutputStream os = null;
            BufferedReader in = null;
            String inputLine = null;
            StringBuilder response = null;
            try{
                // With schema support, the scheme becomes https and llcomm? becomes syncDB?, so a
                // URL ending in llcomm?llcommand=... ends in syncDB?llcommand=.... The connection
                // is then opened as an HttpsURLConnection.
                if (hasSchema) {
                    if (!llcommUrl.contains("https")) {
                        //in url : replace http with https
                        llcommUrl = llcommUrl.replace("http", "https");
                    }
                    //in url : modify "llcomm?" to "syncDB?"
                    llcommUrl = llcommUrl.replace("llcomm?", "syncDB?");
                }
                URL url = new URL(llcommUrl);
                JSONObject jsonSchema = new JSONObject();

                jsonSchema.put("servicename", "beldevio");
                jsonSchema.put("tablename", this.remoteTable);
                jsonSchema.put("database", CommMgrUtil.getInstance().getDbName());

                JSONArray prims = new JSONArray();
                for (int i=0; i< primaryKeys.size(); i++) {
                    prims.put(primaryKeys.get(i));
                }

                // Types come from the remote full schema and are folded, without case, into four
                // names: TEXT to text; INTEGER, DOUBLE, REAL and LONG to int; BOOLEAN to boolean;
                // DATE, TIME, TIMESTAMP WITH TIME ZONE and DATETIME to date. A missing or empty
                // type maps to an empty string, and any other type is left out of dbschema. With
                // skipSchema set, dbschema is sent empty.
                JsonObject fieldsType = DbManager.getInstance().getFullSchema(this.remoteTable);

                String [] fields = fieldsType.keys();
                JsonObject destFields = new JsonObject();
                if (!skipSchema) {
                    for(int i=0;i < fields.length;i++) {
                        if(PageUtils.getFormValue(fieldsType,fields[i]) == (null) || PageUtils.getFormValue(fieldsType,fields[i]).equalsIgnoreCase("")) {
                            destFields.put(fields[i], new StringValue(""));
                        }
                        else if(PageUtils.getFormValue(fieldsType,fields[i]).equalsIgnoreCase("TEXT")
                        ) {
                            destFields.put(fields[i], new StringValue("text"));
                        }
                        else if(PageUtils.getFormValue(fieldsType,fields[i]).equalsIgnoreCase("INTEGER")
                                || PageUtils.getFormValue(fieldsType,fields[i]).equalsIgnoreCase("DOUBLE")
                                || PageUtils.getFormValue(fieldsType,fields[i]).equalsIgnoreCase("REAL")
                                || PageUtils.getFormValue(fieldsType,fields[i]).equalsIgnoreCase("LONG")
                                ) {
                            destFields.put(fields[i], new StringValue("int"));
                        }
                        else if(PageUtils.getFormValue(fieldsType,fields[i]).equalsIgnoreCase("BOOLEAN")
                                ) {
                            destFields.put(fields[i], new StringValue("boolean"));
                        }
                        else if(PageUtils.getFormValue(fieldsType,fields[i]).equalsIgnoreCase("DATE")
                                || PageUtils.getFormValue(fieldsType,fields[i]).equalsIgnoreCase("TIME")
                                || PageUtils.getFormValue(fieldsType,fields[i]).equalsIgnoreCase("TIMESTAMP WITH TIME ZONE")
                                || PageUtils.getFormValue(fieldsType,fields[i]).equalsIgnoreCase("DATETIME")
                                ) {
                            destFields.put(fields[i], new StringValue("date"));
                        }
                    }
                }
                // In this branch primary keys are sent even when skipSchema is set, unlike the 4.0
                // branch.
                jsonSchema.put("primarykeys", prims);

                JSONArray recordArray = new JSONArray();
                for(int i=0; i < rows.size(); i++) {
                    JSONObject record = CommMgrUtil.getInstance().toJson(rows.get(i));
                    recordArray.put(record);
                }

                JSONObject fieldsSchema = CommMgrUtil.getInstance().toJson(destFields);

                jsonSchema.put("records", recordArray);
                jsonSchema.put("dbschema", fieldsSchema);
                // Both flags are sent as the strings true or false.
                jsonSchema.put("forceflag", "" + forceFlag);
                if(forceUpdateSet) {
                    jsonSchema.put("forceUpdate", "" + forceUpdateValue);
                }

                String jsonString = jsonSchema.toString();
                LogUtil.debug("SyncDb", "table:" + this.remoteTable);
                if (hasSchema) {
                    connection = (HttpsURLConnection) url.openConnection();
                } else {
                    connection2 = (HttpURLConnection) url.openConnection();
                    connection = null;
                }

                // Both branches write the JSON body as UTF-8 bytes and read the whole reply line
                // by line, with a connect timeout of 3 seconds.
                if (connection != null) {
                    connection.setConnectTimeout(3000);
                    connection.setDoOutput(true);
                    connection.addRequestProperty("Content-Type", "application/POST");
                    os =  connection.getOutputStream();
                    if (jsonString != null) {

                        os.write(jsonString.getBytes("UTF-8"));
                    }
                    os.flush();

                    in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    response = new StringBuilder();
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine + "\n");
                    }
                }
                else {
                    connection2.setConnectTimeout(3000);
                    connection2.setDoOutput(true);
                    connection2.addRequestProperty("Content-Type", "application/POST");

                    if (jsonString != null) {
                        os =  connection2.getOutputStream();
                        os.write(jsonString.getBytes("UTF8"));
                    }
                    os.flush();

                    in = new BufferedReader(new InputStreamReader(connection2.getInputStream()));

                    response = new StringBuilder();
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine + "\n");
                    }
                }
                // When the reply contains retdic, success is read from retdic.status, where 1
                // gives 1 and any other value, such as 0, gives -1. Otherwise ret NACK gives -1
                // and any other ret gives 1. An exception anywhere above leaves success at -1.
                String result = response.toString();
                JSONObject jsonObject = new JSONObject(result);

                String value = jsonObject.getString("ret");
                if (result.contains("retdic")) {
                    JSONObject jObj = jsonObject.getJSONObject("retdic");
                    String endValue = jObj.getString("status");
                    success = endValue.equalsIgnoreCase("1") ? 1 : -1;
                } else {
                    success = value.equalsIgnoreCase("NACK") ? -1 : 1;
                }

            }catch(Exception e) {
                LogUtil.logException(e);
            }

        } else {
            // release 4.0 and later: post the records through the request queue
            JsonObject jsonSchema = new JsonObject();
            try{
                jsonSchema.put("servicename", new StringValue("Beldevio"));
                CommMgrUtil commCompatible = CommMgrUtil.getInstance();
                String tab = commCompatible.getDbName();
                jsonSchema.put("database", new StringValue(tab));
                jsonSchema.put("tablename", new StringValue(this.remoteTable));
                JsonObject fieldsType;
                // From 4.0 the types come from the remote full schema for a pull and from the
                // local column map for a push. execute calls runSync only for a push, so the local
                // map is the one used.
                if(REMOTE_TO_LOCAL == direction) {
                    fieldsType = DbManager.getInstance().getFullSchema(this.remoteTable);
                }
                else {
                    fieldsType = DbManager.getInstance().getColumnMap(this.localTable);
                }

                String [] fields = fieldsType.keys();
                JsonObject destFields = new JsonObject();
                // The same type folding as the pre-4.0 branch, except that a missing or empty type
                // gets no entry.
                if (!skipSchema) {
                    for(int i=0;i < fields.length;i++) {
                        if(PageUtils.getFormValue(fieldsType,fields[i]).equalsIgnoreCase("TEXT")
                        ) {
                            destFields.put(fields[i], new StringValue("text"));
                        }
                        else if(PageUtils.getFormValue(fieldsType,fields[i]).equalsIgnoreCase("INTEGER")
                                || PageUtils.getFormValue(fieldsType,fields[i]).equalsIgnoreCase("DOUBLE")
                                || PageUtils.getFormValue(fieldsType,fields[i]).equalsIgnoreCase("REAL")
                                || PageUtils.getFormValue(fieldsType,fields[i]).equalsIgnoreCase("LONG")
                                ) {
                            destFields.put(fields[i], new StringValue("int"));
                        }
                        else if(PageUtils.getFormValue(fieldsType,fields[i]).equalsIgnoreCase("BOOLEAN")
                                ) {
                            destFields.put(fields[i], new StringValue("boolean"));
                        }
                        else if(PageUtils.getFormValue(fieldsType,fields[i]).equalsIgnoreCase("DATE")
                                || PageUtils.getFormValue(fieldsType,fields[i]).equalsIgnoreCase("TIME")
                                || PageUtils.getFormValue(fieldsType,fields[i]).equalsIgnoreCase("TIMESTAMP WITH TIME ZONE")
                                || PageUtils.getFormValue(fieldsType,fields[i]).equalsIgnoreCase("DATETIME")
                                ) {
                            destFields.put(fields[i], new StringValue("date"));
                        }
                    }
                }

                // Primary keys travel as an ActionList of StringValues and are left out when
                // skipSchema is set.
                ActionList prims = new ActionList();
                if (!skipSchema) {
                    for (int i = 0; i < primaryKeys.size(); i++) {
                        prims.add(new StringValue(primaryKeys.get(i)));
                    }
                }
                jsonSchema.put("primarykeys", prims);

                JSONArray recordArray = new JSONArray();
                for(int i=0; i < rows.size(); i++) {
                    JSONObject record = CommMgrUtil.getInstance().toJson(rows.get(i));
                    recordArray.put(record);
                }

                // Records are sent as one string holding the JSON array text, while dbschema is a
                // nested object.
                jsonSchema.put("records", new StringValue(""+recordArray));
                jsonSchema.put("dbschema", destFields);
                jsonSchema.put("forceflag", new StringValue("" + forceFlag));
                if(forceUpdateSet) {
                    jsonSchema.put("forceUpdate", new StringValue("" +forceUpdateValue));
                }
            } catch (Exception e) {
                // A failure while building the dataset runs the error callback and still returns
                // -2, so the caller treats the outcome as delivered through callbacks.
                LogUtil.logException(e);
                new ActionExecutor(errorCallback).execute();
                return -2;
            }
            // A JWT is fetched only when AppExeMain.hasExternalStorage is set. The -2 set after
            // queuing means the result will come through the callbacks.
            String jwtToken = AppExeMain.hasExternalStorage ? TokenFetcher.getToken() : null;
            postSyncDb(jsonSchema, jwtToken);
            success = -2;
        }
        return success;
    }

    /**
     * Runs the actions one second later on the Looper of the calling thread. postSelectRequest
     * uses it for success, so the actions start a second after insertRecords has issued its
     * asynchronous inserts.
     */
    void callbackWithDelay(ActionList action) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new ActionExecutor(action).execute();
            }
        }, 1000);
    }

    /**
     * Stores rows returned by a pull in the local table. Rows whose primary key already exists are
     * updated one by one; the rest are collected into multi-row INSERT statements of up to 450
     * rows each, which run asynchronously. A null or empty array runs the error callback through
     * sendResults. A failure while storing, including a failed update, is rethrown to the caller
     * as an SQLException.
     */
    public void insertRecords(JSONArray results) {
        if (results != null) {
            int size = results.length();
            if (size == 0) {
                this.sendResults("error", "callbackDBCallBack try catch error");
            } else {
                try {
                    // The column map holds each local column name with its type. It also has a
                    // primary entry naming the key columns, comma-separated when compound, and an
                    // autoinc entry naming the auto-increment column; those two entries are
                    // removed to leave the real columns.
                    JsonObject localColms = DbManager.getInstance().getColumnMap(this.localTable);
                    String[] localColms1 = localColms.keys();
                    ArrayList<String> localColms2 = new ArrayList<String>(Arrays.asList(localColms1));
                    if(localColms2.contains("primary"))
                        localColms2.remove("primary");
                    if(localColms2.contains("autoinc"))
                        localColms2.remove("autoinc");

                    String[] localString = localColms2.toArray(new String[localColms2.size() - 1]);
                    StringBuilder stringBuilder = new StringBuilder();
                    String sql_Query_local = "";
                    JSONArray jsonArray = results;
                    JSONObject jsonObject;
                    JsonObject convertedObject;

                    int maxLimit = 450;
                    StringBuilder sb;
                    ArrayList<String> manual_Columns = new ArrayList<String>();

                    // The first returned row decides which columns are written: its keys that are
                    // local columns form both the INSERT column list and the values taken from
                    // every row.
                    convertedObject = CommMgrUtil.toValueMap((JSONObject) jsonArray.get(0));

                    for(String data: convertedObject.keys()) {
                        manual_Columns.add(data);
                    }
                    // drop an auto-increment column the server did not send, list the columns that are sent
                    for (String str : localString) {
                        // An auto-increment column missing from the first row is dropped from the
                        // column set, so the database assigns it. A column the row carries is
                        // added to the INSERT column list. For example, local columns id
                        // (autoinc), name and qty with row keys name and qty give "name, qty, ".
                        if (str.equals(PageUtils.getFormValue(localColms, "autoinc"))
                                && !manual_Columns.contains(str) ) {
                            localColms2.remove(str);
                            localString = localColms2.toArray(new String[localColms2.size() - 1]);
                        }
                        else {
                            if (manual_Columns.contains(str)) {
                                stringBuilder.append(str + ", ");
                            }
                        }
                    }

                    // rows are inserted in batches of maxLimit
                    int row = 0;
                    for (int index = 0; index <= (size / maxLimit); ++index) {
                        // a row count that fills its last batch leaves no rows for this one
                        if (row == size) break;
                        sb = new StringBuilder();
                        int next = row;
                        // k walks through up to maxLimit rows starting at row and stops after the
                        // last row. For example, 1000 rows give batches 0-449, 450-899 and
                        // 900-999, while 900 rows give two batches and the third pass stops at the
                        // check above.
                        for (int k = row; k < row + maxLimit; ++k) {
                            jsonObject = (JSONObject) jsonArray.get(k);
                            convertedObject = CommMgrUtil.toValueMap(jsonObject);
                            convertedObject.remove("row_index");
                            // Keys that are not local columns are removed. i steps back after each
                            // removal so that the key moving into that place is checked too.
                            for (int i = 0; i < convertedObject.size(); ++i) {
                                String key = convertedObject.keys()[i];
                                if (!localColms2.contains(key)) {
                                    convertedObject.remove(key);
                                    --i;
                                }
                            }

                            // For a compound key, the where clause joins each key column with AND,
                            // quoting TEXT values with single quotes doubled and formatting other
                            // types with sqlNumber. For example, primary code,year with code A'1
                            // (TEXT) and year 2020 (INTEGER) gives code='A''1' AND year=2020 and
                            // primKey A'1,2020. For a single key, only its value is recorded here.
                            boolean hasPrimary =  localColms.containsKey("primary");
                            String whereCl = "";
                            String primKey = null;
                            String primKeyType = null;
                            boolean compoundPrim = false;
                            Cursor cursor = null;
                            boolean stored = true;
                            if (hasPrimary) {
                                String primaryField = PageUtils.getFormValue(localColms, "primary");
                                if (primaryField.contains(",")) {
                                    String[] primFields = primaryField.split(",");
                                    compoundPrim = true;
                                    for (String primKey1 : primFields) {
                                        primKeyType = PageUtils.getFormValue(localColms, primKey1);
                                        if (primKey != null) {
                                            String primVal = PageUtils.getFormValue(convertedObject, primKey1);
                                            primKey += "," + primVal;
                                            whereCl += " AND " + primKey1 + "=" + (primKeyType.equalsIgnoreCase("TEXT")
                                                    ? "'" + (primVal != null ? primVal.replace("'", "''") : primVal) + "'" : sqlNumber(primVal));
                                        } else {
                                            primKey = PageUtils.getFormValue(convertedObject, primKey1);
                                            whereCl = "" + primKey1 + "=" + (primKeyType.equalsIgnoreCase("TEXT")
                                                    ? "'" + (primKey != null ? primKey.replace("'", "''") : primKey) + "'" : sqlNumber(primKey));
                                        }
                                    }
                                } else {
                                    primKey = PageUtils.getFormValue(convertedObject, primaryField);
                                }
                            }
                            // values tuple of this row
                            StringBuilder sb1 = new StringBuilder();
                            for (String s : localString) {
                                String colValue = PageUtils.getFormValue(convertedObject, s);
                                if((PageUtils.getFormValue(localColms, s) != null) &&
                                        (manual_Columns.contains(s))) {
                                    // INTEGER, INT and DOUBLE columns get sqlNumber of the value,
                                    // or 0 when the value is empty or missing. Every other type is
                                    // quoted with single quotes doubled, so O'Neil gives
                                    // 'O''Neil'.
                                    if(!PageUtils.getFormValue(localColms, s).equalsIgnoreCase("INTEGER")
                                            && !PageUtils.getFormValue(localColms, s).equalsIgnoreCase("INT")
                                            && !PageUtils.getFormValue(localColms, s).equalsIgnoreCase("DOUBLE")) {
                                        if((colValue != null) && (colValue.contains("'"))) {
                                            colValue = colValue.replace("'", "''");
                                        }
                                        sb1.append(("'" + colValue + "', "));
                                    }
                                    else {
                                        if(colValue != null && colValue.length()>0) {
                                            sb1.append(sqlNumber(colValue) + ", ");
                                        }
                                        else
                                            sb1.append( "0" +", ");
                                    }
                                }
                            }

                            // an existing row is updated, a new one is queued for insert
                            if (primKey != null) {
                                if (compoundPrim) {
                                    String selectQuery = "SELECT * from " + this.localTable + " WHERE " + whereCl + ";";
                                    cursor = DbManager.getInstance().rawQuery(selectQuery);
                                } else {
                                    // A single key is always compared as a quoted string whatever
                                    // its column type, so id 7 gives id='7'.
                                    if (primKey.contains("'")) {
                                        primKey = primKey.replace("'", "''");
                                    }
                                    whereCl = (PageUtils.getFormValue(localColms, "primary")) + "=" + "'" + primKey + "'";
                                    String selectQuery = "SELECT * from " + this.localTable + " WHERE " + whereCl + ";";
                                    cursor = DbManager.getInstance().rawQuery(selectQuery);
                                }

                                // A matching local row is updated in place through
                                // DbManager.updateRecord with the same where clause; otherwise the
                                // tuple joins the batch. A row without a primary-key value is
                                // always queued for insert.
                                if (cursor.getCount() > 0) {
                                    if (compoundPrim) {
                                        stored = DbManager.getInstance().updateRecord(PageUtils.getCurrentPage().getPageData(), localTable,
                                                convertedObject, whereCl);
                                    } else {
                                        stored = DbManager.getInstance().updateRecord(PageUtils.getCurrentPage().getPageData(), localTable,
                                                convertedObject, whereCl);
                                    }
                                } else {
                                    sb.append("(" + sb1.substring(0, sb1.length() - 2) + "), ");
                                }
                            } else {
                                sb.append("(" + sb1.substring(0, sb1.length() - 2) + "), ");
                            }

                            if (cursor != null) {
                                cursor.close();
                            }
                            // A failed update stops the whole store, and the outer catch rethrows
                            // it. Batches issued earlier in this call have already been sent by
                            // then.
                            if (!stored) {
                                throw new SQLException("update of " + localTable + " failed");
                            }

                            next = k + 1;
                            if (next == size) {
                                break;
                            }
                        }

                        row = next;
                        if(sb.length() > 0) {
                            // The trailing comma and space are trimmed from both lists, so columns
                            // name, qty with tuples ('a', 2), ('b', 3) give INSERT INTO t(name,
                            // qty) VALUES('a', 2), ('b', 3);. A batch made only of updates issues
                            // no INSERT, and an SQLException caught here is only logged.
                            sql_Query_local = "INSERT INTO " + this.localTable + "(" + stringBuilder.substring(0, stringBuilder.length() - 2) + ") VALUES" + sb.substring(0, sb.length() - 2) + ";";
                            LogUtil.debug("localdb", "dbmgr.java insert record sql : " + sql_Query_local);
                            try {
                                DbManager.getInstance().executeSqlAsync(sql_Query_local);
                            } catch (SQLException ex) {
                                this.logException(ex);
                            }
                        }
                    }
                } catch (Exception ex) {
                    LogUtil.debug("Data-insert-update", ex.getMessage());
                    // the caller runs the error actions instead of the success ones
                    throw new SQLException("rows of " + localTable + " not stored", ex);
                }
            }


        } else {
            this.sendResults("error", "callbackDBCallBack query result null");
        }
    }

    /**
     * Starts the sync described at construction. It returns -1 when the instance is invalid, -2
     * for a pull, whose result comes only through the callbacks, and runSync's code for a push.
     * encoderesponse is passed on so that a pull can ask for encrypted rows.
     */
    public int execute(JsonObject actionOb) {
        int result = -1;
        DataMap syncDb = new DataMap(actionOb);
        String encodeResponse = null;
        if (syncDb.containsKey("encoderesponse")) {
            encodeResponse = syncDb.getString("encoderesponse");
            if (encodeResponse != null) {
                boolean resp = encodeResponse.equalsIgnoreCase("true");
            }
        }
        if (this.valid == true) {

            if (REMOTE_TO_LOCAL == this.direction) {
                sendSyncRequest(encodeResponse);
                result = -2;
            }
            else {
                result = runSync();
            }
        }
        return result;
    }

}
