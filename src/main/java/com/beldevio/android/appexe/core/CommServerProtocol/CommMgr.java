/*
 * Singleton that builds request commands for the communication server, as JSON objects or
 * DataMaps, and hands them to CommMgrUtil, which posts them to URLs derived in init. init must run
 * first: it sets the context, util, the llcomm/init/initPNS URLs, the newApi flag and the
 * CommServerHandler that every other method uses to generate request ids and register callbacks.
 * Requests for services other than beldevio take an auth step: attachAuth adds stored auth to the
 * dataset, and if none is held the command is queued and authenticate is called instead. Results
 * come back through listeners keyed by request id, which copy the caller's numeric id into the
 * ResponseData before notifying the handler.
 */
package com.beldevio.android.appexe.core.CommServerProtocol;

import android.content.Context;
import android.provider.Settings;

import com.beldevio.android.appexe.UIParts.listeners.RemoteActionsCallback;
import com.beldevio.android.appexe.UIParts.listeners.RemoteDBCallBackListener;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.ConfigUtils;
import com.beldevio.android.appexe.utils.LogUtil;

import org.json.JSONArray;

import data.DataMap;
import model.JsonObject;
import model.StringValue;

/*CommMgr class will contain :
functions for communication between application and server

Various functions related to callbacks in this class can be called on the basis on 
various ways of communications between server and client */
public class CommMgr {
    /**
     * Created eagerly; its fields stay null until init(Context) is called.
     */
    private static final CommMgr instance = new CommMgr();
    /**
     * Built in init around responseHandler and exposed only through getResultStore.
     */
    private HandlerFactory resultStore;
    /**
     * Generates request ids, holds callbacks and listeners keyed by them, and delivers results; it
     * is created in init, so methods that use it throw NullPointerException before init.
     */
    private CommServerHandler responseHandler;
    private CommMgrUtil util;
    /**
     * Endpoint for most commands, built in init from the stored BaseURL, optional port and
     * directory name.
     */
    public String llcommUrl;
    private String initPnsUrl;
    /**
     * Read from CommSettings in init and compared with 3.1.0 to set newApi.
     */
    public static String releaseVersion;
    private Context context;
    /**
     * True when releaseVersion is at least 3.1.0; passed to every execute call and chooses the URL
     * layout in init.
     */
    private boolean newApi;
    /**
     * This class only ever sets it to true, in init, when no ak value is stored.
     */
    public boolean needAuthKey = false;
    private String initUrl;

    /**
     * Package-level access to the private handler, used by AuthRetryCallback, which holds a
     * CommMgr reference.
     */
    static CommServerHandler responseHandlerOf(CommMgr mgr) {
        return mgr.responseHandler;
    }

    /**
     * Compares dotted versions part by part as integers and returns negative, zero or positive
     * like compareTo. Non-digits are stripped from each part first, so 1b reads as 1; a part with
     * no digits, such as beta, becomes an empty string and Integer.parseInt throws
     * NumberFormatException. Example: 3.0.10 vs 3.1.0 gives 3 = 3, then 0 < 1, so -1; 3.1 vs 3.1.0
     * gives 0.
     */
    public static int compareVersions(String verOne, String verTwo) {
        String[] verOneSplits = verOne.split("\\.");
        String[] verTwoSplits = verTwo.split("\\.");

        int max;
        if (verOneSplits.length >= verTwoSplits.length) {
            max = verOneSplits.length;
        } else {
            max = verTwoSplits.length;
        }

        // missing parts of the shorter version count as 0
        for (int i = 0; i < max; ++i) {
            // An empty part, as between the two dots in 3..1, becomes 0; String.split already
            // drops trailing empty parts, so 3.1. has two parts.
            if (i < verOneSplits.length && verOneSplits[i].equalsIgnoreCase(""))
                verOneSplits[i] = "0";
            if (i < verTwoSplits.length && verTwoSplits[i].equalsIgnoreCase(""))
                verTwoSplits[i] = "0";
            Integer verOneVal = i < verOneSplits.length ? Integer.parseInt(verOneSplits[i].replaceAll("[^0-9]", "")) : 0;
            Integer verTwoVal = i < verTwoSplits.length ? Integer.parseInt(verTwoSplits[i].replaceAll("[^0-9]", "")) : 0;
            // The first unequal part decides, so 4.0 is greater than 3.99.9.
            int ret = verOneVal.compareTo(verTwoVal);
            if (ret != 0)
                return ret;
        }
        return 0;
    }

    public static CommMgr getInstance() {
        return instance;
    }

    /**
     * Registers a listener under a new id from generateRequestId(1001), then either sends the
     * command or queues it and starts authentication when no auth is held. The listener maps every
     * result back to the caller's requestId, which must parse as an int, and forwards rows or
     * errors to the handler.
     */
    private void remoteSelectWithAuth(final String servicename, final String requestId, JsonObject jsonCmd, final JsonObject fields, final int reqType) {
        String remoteSelectReqId = getInstance().getResponseHandler().generateRequestId(1001);
        RemoteDBCallBackListener callBackListener = new RemoteDBCallBackListener() {

            @Override
            public void onCountResult(int result) {

            }

            @Override
            public void OnErrorCallback(CommServerHandler.ResponseData responseData) {
                // Putting the caller's id in place of the internal one makes notifyDataCallback
                // reach the caller's callback.
                responseData.requestId = Integer.parseInt(requestId);
                PageContext pageContext = PageUtils.getCurrentPage();
                // The error message and code go into the current page's data for the page to show;
                // each is skipped when there is no current page or the value is null.
                if (pageContext != null) {
                    String errMsg = responseData.responseMessage;
                    if (errMsg != null) {
                        pageContext.putPageData("__ERR_MSG__", new StringValue(errMsg));
                    }
                    String errCode = responseData.responseCode;
                    if (errCode != null) {
                        pageContext.putPageData("__ERR_CODE__", new StringValue(errCode));
                    }
                }
                CommMgr.this.responseHandler.notifyDataCallback(responseData);/*send result to the respective callback function*/
                LogUtil.verbose("devlog", "remoteSelectwithAuth callbackRemoteSelect");
            }

            @Override
            public void onDataResult(JSONArray jsonArray) {

                // The listener receives only the rows, so a new ResponseData is filled with them,
                // marked accepted and delivered under the caller's id.
                CommServerHandler.ResponseData result = responseHandler.createResult();
                result.accepted = true;
                result.rows = jsonArray;
                result.requestId = Integer.parseInt(requestId);
                CommMgr.this.responseHandler.notifyDataCallback(result);/*send result to the respective callback function*/
                LogUtil.verbose("devlog", "remoteSelectwithAuth callbackRemoteSelect");
            }

        };
        // Registered before anything is sent, so a response or error for remoteSelectReqId can
        // find it.
        CommMgr.this.getInstance().getResponseHandler().addDbListener(callBackListener, remoteSelectReqId);

        // As in remoteSelectLimit: the service's auth is attached; without it the request is queued for the
        // authenticate exchange and re-sent under remoteSelectReqId once a code arrives.
        if (!util.attachAuth(fields, servicename)) {
            JsonObject dataObj = new JsonObject();
            dataObj.put("servicename", new StringValue(servicename));
            authenticate(util.queueRequest(servicename, jsonCmd, fields, remoteSelectReqId), dataObj, servicename);
            return;
        }
        // The dataset is attached only after attachAuth has added the service's auth to fields.
        jsonCmd.put("dataset", fields);

        sendRequest(jsonCmd, reqType, remoteSelectReqId, servicename);
    }

    /**
     * Posts to llcommUrl through execute, with no service name and no auth step; this is the route
     * used for the beldevio service.
     */
    private void sendCommand(JsonObject cmd, int requestType, String requestId) {
        util.execute(llcommUrl, cmd, requestType, requestId, newApi, null, null);
    }

    //sends service name, email and password of the user to the server
    public void login(String requestId, String serviceName, String emailId, String pwd) {


        JsonObject dataObj = new JsonObject();
        dataObj.put("servicename", new StringValue(serviceName));
        dataObj.put("useremail", new StringValue(emailId));
        dataObj.put("userpassword", new StringValue(pwd));


        util.execute(llcommUrl, dataObj, 1, requestId, newApi, null, null);
    }


    /**
     * Request type 5 with no payload.
     */
    public void requestInfo(String requestId) {
        util.execute(llcommUrl, null, 5, requestId, newApi, null, null);
    }

    /**
     * Posts dataObj, which callers fill with servicename, to the stored BaseURL on the fixed port
     * 8080, whatever newApi or BaseURLPort say, through executeTest with request type 8. Callers
     * pass the id returned by queueRequest, or authRequestId in AuthRetryCallback.
     */
    public void authenticate(String requestId, JsonObject dataObj, String serviceName) {


        String authUrl = context.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("BaseURL", "") + ":8080/commapi/extsvc/authenticate";

        util.executeTest(authUrl, dataObj, 8, requestId, newApi, serviceName);
    }

    //require where condition, service name and table name to perform remote select ( select query performed on the server )
    //this feature is same as direct database interaction 
    public void remoteSelectByAction(String whereCondition, String serviceName, String table, String requestId) {

        LogUtil.verbose("devlog", "called called from action");
        // Only the beldevio service is handled; any other service is ignored, and a null
        // serviceName throws NullPointerException.
        if (serviceName.equalsIgnoreCase("beldevio")) {
            //json command object 
            JsonObject jsonCmd = new JsonObject();
            jsonCmd.put("command", new StringValue("remoteselect")); /* Add remote select cmd */

            //json dataset object to be sent to server filled with parameters specifying data features
            JsonObject fields = new JsonObject();
            fields.put("servicename", new StringValue(serviceName)); /* Add servicename */
            fields.put("database", new StringValue(util.getDbName()));
            fields.put("table", new StringValue(table));
            fields.put("where", new StringValue(whereCondition));
            jsonCmd.put("dataset", fields);

            sendCommand(jsonCmd, 9, requestId);
        }

    }

    public String getLlcommUrl() {
        return llcommUrl;
    }

    public CommServerHandler getResponseHandler() {
        return responseHandler;
    }

    //sends request to server to get number of records pertaining to a table
    public void getNumberOfRecords(String servicename, String tablename, String whereCondition, String requestId, String orderCondition, int whichParser) {

        //json command object consisting cmd and dataset objects to be sent to server
        JsonObject cmd = new JsonObject();
        cmd.put("command", new StringValue("numrec")); /* Add number of records cmd */

        //json dataset object to be sent to server filled with parameters specifying data features
        JsonObject dataObj = new JsonObject();
        dataObj.put("servicename", new StringValue(servicename)); /* Add servicename */
        dataObj.put("database", new StringValue(util.getDbName()));
        /*order of parent object and how to sort ( ASC or DESC ) ex. On what criteria result set needs to be sorted*/
        if (orderCondition != null)
            dataObj.put("order", new StringValue(orderCondition));

        dataObj.put("table", new StringValue(tablename));

        if (whereCondition != null)
            dataObj.put("where", new StringValue(whereCondition));


        cmd.put("dataset", dataObj);

        sendCommand(cmd, whichParser, requestId);

    }

    /**
     * Builds a remoteselect capped at 100 rows and registers a listener that reports through
     * notifyCountCallback under the caller's requestId, which must parse as an int. With stored
     * auth the command goes out under countReqId; otherwise it is queued under countReqId and
     * authentication starts.
     */
    public void remoteSelectLimit(final String servicename, String table, String whereCondition, final String requestId, final int reqType) {

        //json command object consisting of cmd and dataset objects to be sent to server
        JsonObject jsonCmd = new JsonObject();
        jsonCmd.put("command", new StringValue("remoteselect")); /* Add remote select cmd */

        //json dataset object to be sent to server filled with parameters specifying data features
        final JsonObject fields = new JsonObject();
        fields.put("servicename", new StringValue(servicename)); /* Add servicename */
        fields.put("database", new StringValue(util.getDbName()));

        fields.put("limit", new StringValue(Integer.toString(100)));

        fields.put("table", new StringValue(table));


        // NOT_USED means no filter; in that case or when null, an empty where is still sent, so
        // the key is always present.
        if (whereCondition != null && !whereCondition.equalsIgnoreCase("NOT_USED")) {
            fields.put("where", new StringValue(whereCondition));
        } else {
            fields.put("where", new StringValue(""));
        }
        //register callback
        String countReqId = getInstance().getResponseHandler().generateRequestId(1);

        //register count callback
        RemoteDBCallBackListener callBackListener = new RemoteDBCallBackListener() {

            @Override
            public void onCountResult(int countResult) {

                // The listener receives only the count, so it is wrapped in a new result marked
                // success under the caller's id.
                CommServerHandler.ResponseData result = responseHandler.createResult();
                result.success = true;
                result.count = countResult;
                result.requestId = Integer.parseInt(requestId);
                CommMgr.this.responseHandler.notifyCountCallback(result);
            }

            @Override
            public void onDataResult(JSONArray jsonArray) {

            }

            @Override
            public void OnErrorCallback(CommServerHandler.ResponseData result) {
                LogUtil.verbose("devlog", "getNumberOfRecordsPlugin : OnErrorCallback");
                // The incoming error result is reused with count forced to 0, so the caller sees a
                // failed zero-count result that still carries the server's message and code.
                result.success = false;
                result.count = 0;
                result.requestId = Integer.parseInt(requestId);
                PageContext pageContext = PageUtils.getCurrentPage();
                if (pageContext != null) {
                    String errMsg = result.responseMessage;
                    if (errMsg != null) {
                        pageContext.putPageData("__ERR_MSG__", new StringValue(errMsg));
                    }
                    String errCode = result.responseCode;
                    if (errCode != null) {
                        pageContext.putPageData("__ERR_CODE__", new StringValue(errCode));
                    }
                }
                CommMgr.this.responseHandler.notifyCountCallback(result);
            }
        };
        CommMgr.this.getInstance().getResponseHandler().addDbListener(callBackListener, countReqId);

        if (!util.attachAuth(fields, servicename)) {
            // queueRequest keeps the command and fields tied to countReqId and returns the id that
            // authenticate runs under.
            String savedRequestId = util.queueRequest(servicename, jsonCmd, fields, countReqId);
            JsonObject dataObj = new JsonObject();
            dataObj.put("servicename", new StringValue(servicename));
            authenticate(savedRequestId, dataObj, servicename);
        } else {
            // Only the direct path adds the empty fields entry before attaching the dataset.
            fields.put("fields", new StringValue(""));
            jsonCmd.put("dataset", fields);
            sendRequest(jsonCmd, reqType, countReqId, servicename);
        }
    }


    // returns result storage class
    public HandlerFactory getResultStore() {
        return resultStore;
    }

    /**
     * Must run before any other instance method: it stores the context, wires CommMgrUtil, builds
     * the three endpoint URLs and the response handler, and records whether a device id and an
     * auth key are saved. Every setting is read from the CommSettings shared preferences, and a
     * missing one reads as an empty string.
     */
    public void init(Context ctx) {
        this.context = ctx;
        util = CommMgrUtil.getInstance();
        util.setContext(ctx);
        //getting url of the server which provides server resource 
        String strUrl = ctx.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("BaseURL", "");
        String port = ctx.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("BaseURLPort", "");

        // The port is optional: with BaseURLPort 8443 the URL gets :8443, and with none the host
        // is used as is.
        if (!port.equalsIgnoreCase("")) {
            //then added url and port address
            port = ":" + port;
        }

        releaseVersion = ctx.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("releaseversion", "");

        // An empty releaseVersion splits into one empty part, which is read as 0 and is below 3,
        // so a missing setting selects the old API.
        if (CommMgr.compareVersions(releaseVersion, "3.1.0") < 0) {
            newApi = false;
        } else {
            newApi = true;
        }


        // With external storage the directory comes from the Comm apiURL config entry; otherwise
        // it is commapi.
        String directoryName = AppExeMain.hasExternalStorage ? ConfigUtils.getValue("Comm", "apiURL") : "commapi";
        String apnsDirectoryName = AppExeMain.hasExternalStorage ? ConfigUtils.getValue("Comm", "apiURL") : "commapi";


        //if new api then change baseUrl accordingly and use that base url
        if (newApi) {
            //setting url of communication between activities to perform various functions defined in server 
            strUrl = strUrl.replaceFirst("^http://", "https://");
            llcommUrl = strUrl + port + "/" + directoryName + "/comaction/llcomm";
            initUrl = strUrl + port + "/" + directoryName + "/comaction/init";
            initPnsUrl = strUrl + port + "/" + apnsDirectoryName + "/comaction/initPNS";


        } else {
            // The old API uses the raw BaseURL with a fixed :8080 and ignores BaseURLPort.
            llcommUrl = ctx.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("BaseURL", "") + ":8080/" + directoryName + "/comaction/llcomm";
            initUrl = ctx.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("BaseURL", "") + ":8080/" + directoryName + "/comaction/init";
            initPnsUrl = ctx.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("BaseURL", "") + ":8080/" + apnsDirectoryName + "/comaction/initPNS";

        }
        // Each init call creates a new handler and a HandlerFactory around it.
        responseHandler = new CommServerHandler();
        resultStore = new HandlerFactory(responseHandler);
        // A device id is saved from ANDROID_ID only when no did is stored yet, so it is written
        // once.
        if (ctx.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("did", "").length() <= 0) {
            // device id saved using Settings.Secure.ANDROID_ID
            String did = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            util.saveSetting("did", did);
        }

        // if authKey is not available then need to auth device
        if (ctx.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", "").length() <= 0) {
            needAuthKey = true;
        }

    }

    public boolean isNeedAuthKey() {

        return needAuthKey;
    }

    /**
     * True only when an auth key was already stored when init last ran.
     */
    public boolean isConfigured() {
        return !needAuthKey;
    }

    // sends request to get information about users to be shared documents/content with
    public boolean queryUserGroup(RemoteActionsCallback callback, String groupid, String clientId, String filtertext) {
        String userGrpReqIdType = getInstance().getResponseHandler().generateRequestId(1);
        responseHandler.addCallback(callback, userGrpReqIdType);

        DataMap reqParams = new DataMap();
        reqParams.putString("userid", groupid);
        reqParams.putString("groupid", filtertext);
        reqParams.putString("clientid", clientId);

        util.execute(llcommUrl, reqParams, 12, userGrpReqIdType, newApi, null, null);

        return true;
    }

    // sends request to server to get information about clients to share content with
    public boolean queryClientGroup(RemoteActionsCallback callback, String groupid, String clientId, String filtertext) {
        // The id comes from generateRequestId(19), and the request is posted with type 14.
        String clientGrpReqIdType = getInstance().getResponseHandler().generateRequestId(19);
        responseHandler.addCallback(callback, clientGrpReqIdType);
        DataMap reqParams = new DataMap();
        reqParams.putString("userid", groupid);
        reqParams.putString("groupid", filtertext);
        reqParams.putString("clientid", clientId);

        util.execute(llcommUrl, reqParams, 14, clientGrpReqIdType, newApi, null, null);

        return true;
    }

    // sends a status request to the push notification init url
    public boolean queryStatus(RemoteActionsCallback callback) {
        // Goes to initPnsUrl rather than llcommUrl, with type 11 and no payload.
        String userGrpReqIdType = getInstance().getResponseHandler().generateRequestId(1);
        responseHandler.addCallback(callback, userGrpReqIdType);
        util.execute(initPnsUrl, null, 11, userGrpReqIdType, newApi, null, null);

        return true;
    }

    // saves the login credentials and sends a request to the server
    public void saveCredentials(String acctName, String pwd, String callbackReqId) {
        // The credentials are saved through util before the type-0 request is posted with no
        // payload.
        util.saveSetting("useremail", acctName);
        util.saveSetting("userpassword", pwd);
        util.execute(llcommUrl, null, 0, callbackReqId, newApi, null, null);
    }

    /**
     * This function helps require data from the server by constructing a request command.This request command is sent using a HTTP Request which will return data
     *
     * @param servicename    name of the service hosting the required table
     * @param tablename      name of table whose data is required
     * @param whereCondition where condition to be appended to the query
     * @param orderCondition order clause of the query
     * @param selectedFields fields to be retrieved
     * @param requestId      Request id of the request called
     * @param whichParser    request type used for the HTTP Request
     * @param limit          number of records to be retrived from server
     * @param offset         number of offsets on server database
     */
    public void queryRecords(String servicename, String tablename, String whereCondition, String orderCondition, String selectedFields, String requestId, int whichParser, int limit, int offset) {


        //json command object consisting of cmd and dataset objects to be sent to server
        JsonObject jsonCmd = new JsonObject();
        // Unlike remoteSelectLimit, the caller chooses limit, offset, order and fields here.
        jsonCmd.put("command", new StringValue("remoteselect")); /* Add remote select cmd */

        //json dataset object to be sent to server filled with parameters specifying data features
        JsonObject jsonDataSet = new JsonObject();
        jsonDataSet.put("servicename", new StringValue(servicename)); /* Add servicename */
        jsonDataSet.put("database", new StringValue(util.getDbName()));

        /*If query contains LIMIT then force limit will not be added*/
        if (orderCondition != null && !orderCondition.contains("LIMIT") && limit != 0) {
            jsonDataSet.put("limit", new StringValue(Integer.toString(limit)));
        }
        // With no order clause, any non-zero limit is sent.
        if (orderCondition == null && limit != 0)
            jsonDataSet.put("limit", new StringValue(Integer.toString(limit)));

        // offset is always sent, even when it is 0.
        jsonDataSet.put("offset", new StringValue(Integer.toString(offset)));

        jsonDataSet.put("table", new StringValue(tablename));
        if (orderCondition != null)
            jsonDataSet.put("order", new StringValue(orderCondition));
        if (selectedFields != null)
            jsonDataSet.put("fields", new StringValue(selectedFields));

        // where is left out when it is null, NOT_USED in any case, or blank.
        if (whereCondition != null && !whereCondition.equalsIgnoreCase("NOT_USED") && !whereCondition.trim().equalsIgnoreCase("")) {
            jsonDataSet.put("where", new StringValue(whereCondition));
        }

        // beldevio goes straight out under the caller's id; other services go through
        // remoteSelectWithAuth, which sends under its own id and maps the result back, so there
        // requestId must be numeric.
        if (servicename.equalsIgnoreCase("beldevio")) {
            //json data filled to be sent with parameter arguments
            jsonCmd.put("dataset", jsonDataSet);
            sendCommand(jsonCmd, whichParser, requestId);
        } else {
            remoteSelectWithAuth(servicename, requestId, jsonCmd, jsonDataSet, whichParser);
        }

    }

    /**
     * Uses executeTest with the service name, the route for requests that carry auth, whereas
     * sendCommand uses execute.
     */
    public void sendRequest(JsonObject jsonCmd, int reqType, String requestId, String servicename) {


        util.executeTest(llcommUrl, jsonCmd, reqType, requestId, newApi, servicename);

    }

    /**
     * Adds the stored projectid as apns_projectid, read through AppMgr's context rather than the
     * one given to init; it always returns true.
     */
    public boolean sendPushMessage(RemoteActionsCallback callback, String groupid, String messageText, String messageType, String clientId) {
        String userGrpReqIdType = getInstance().getResponseHandler().generateRequestId(1);
        responseHandler.addCallback(callback, userGrpReqIdType);

        DataMap reqParams = new DataMap();
        reqParams.putString("userid", groupid);
        reqParams.putString("groupid", clientId);
        reqParams.putString("messagetext", messageText);
        reqParams.putString("messageType", messageType);
        reqParams.putString("apns_projectid", AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectid", ""));

        util.execute(llcommUrl, reqParams, 13, userGrpReqIdType, newApi, null, null);

        return true;
    }

    // sends request to server to check if server initialisation is complete
    public boolean checkInitStatus(RemoteActionsCallback callback) {
        // Posts to initUrl with request type -1 and no payload; the answer reaches callback under
        // the new id.
        String userGrpReqIdType = getInstance().getResponseHandler().generateRequestId(1);
        responseHandler.addCallback(callback, userGrpReqIdType);
        util.execute(initUrl, null, -1, userGrpReqIdType, newApi, null, null);

        return true;
    }
}
