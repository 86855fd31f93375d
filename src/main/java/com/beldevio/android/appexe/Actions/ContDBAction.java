/*
 * Runs the database actions of a page. It can refilter the list views on a page, count matching
 * records, and select records from the local SQLite database or from a remote service. The
 * constructor keeps the action parameters and the page. Each entry method first copies the
 * parameters and resolves placeholders in the where and order strings against page data. It then
 * sets tableName and calls loadFieldMetadata, which fills responseParams and primaryKey, and only
 * after that queries. Local results are written into the page at once. Remote results arrive later
 * in Volley or CommMgr callbacks, which store the count, copy rows into the page and run the
 * success, error or detectRecords action lists.
 */
package com.beldevio.android.appexe.Actions;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.view.View;
import android.widget.RelativeLayout;

import com.beldevio.android.appexe.UIParts.ListFactory.DBListView;
import com.beldevio.android.appexe.UIParts.ListFactory.GroupedListView;
import com.beldevio.android.appexe.UIParts.ListFactory.MobRemoteDBTableViewV2;
import com.beldevio.android.appexe.UIParts.MobAlertDialog;
import com.beldevio.android.appexe.UIParts.MobComboBox;
import com.beldevio.android.appexe.UIParts.MobEditableComboBox;
import com.beldevio.android.appexe.UIParts.MobTileList;
import com.beldevio.android.appexe.UIParts.RecyclerView.MObDBRecyclerView;
import com.beldevio.android.appexe.UIParts.RecyclerView.MobRecycleView;
import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.UIParts.listeners.RemoteActionsCallback;
import com.beldevio.android.appexe.UIParts.listeners.RemoteDBCallBackListener;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgrUtil;
import com.beldevio.android.appexe.core.CommServerProtocol.CommServerHandler;
import com.beldevio.android.appexe.core.DbManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;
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
import http.HttpClient;
import app.state.PlaceholderResolver;
import org.apache.commons.lang3.ArrayUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//action handler for database related commands


public class ContDBAction {
    /**
     * Chooses where loadFieldMetadata reads column definitions: the value 0 reads local table
     * definitions and the value 1 reads remote view definitions.
     */
    private static int localMode = 0;
    private static int remoteMode = 1;
    /**
     * loadRecords compares its mode argument against this value, and a match sends the call to
     * loadRemoteView. The field is public, static and non-final, so assigning it changes routing
     * for every instance.
     */
    public static  int remoteListType = 1;
    /**
     * The action parameters, wrapped once in the constructor. The entry methods read them either
     * directly or through a fresh DataMap copy named cp.
     */
    DataMap params;
    String tableName;
    String order;
    /**
     * Maps each field name to its dbType, plus "rowid". It is filled by loadFieldMetadata and
     * handed to MobListUtils.readCursorRecord to read cursor columns. It is never cleared, so
     * repeated calls on one instance add to the same map.
     */
    DataMap responseParams = new DataMap();
    /**
     * Name of the field flagged primary in the metadata. It stays an empty string when no field
     * carries the flag.
     */
    String primaryKey = new String();
    /**
     * Built by sendLegacyRemoteSelect from the query string and read straight afterwards to create
     * the GET request.
     */
    private URL requestUrl;
     PageContext page;
     /**
      * Row offset sent as "offset" in remote selects. It changes only when the params carry
      * "index", so otherwise it keeps 0 or the value set by an earlier call on this instance.
      */
     int startIndex = 0;
    public static int rowCount;


    /**
     * selectRemote stores its action dictionary here (the success, error and detectRecords lists)
     * before it builds the request. Because the field is static, it holds the most recent request
     * across all instances.
     */
    public static JsonObject lastRequest;


    /**
     * The page may be null here. countRecords, selectLocal and selectRemote check for that and
     * return -1.
     */
    public ContDBAction(JsonObject p, PageContext pageObj){
        params = new DataMap(p);
        page = pageObj;
    }


   /**
    * Refilters a remote list view according to the page type. "RemoteTableViewList" pages resolve
    * where and order strings and pass them to MobRecycleView.setFilter. "RemoteTableView" pages
    * pass the raw params to MobRemoteDBTableViewV2.applyFilter. The view's own return value is
    * passed back. The method returns -1 when the page type matches neither case, the page has no
    * layout, or the view is missing.
    */
   private int loadRemoteView(JsonObject fm, PageContext pageObj){
       if(pageObj.getPageType().equalsIgnoreCase("RemoteTableViewList")){
           RelativeLayout layout = pageObj.getPageView();
           if(layout != null){


                // The list is found by the fixed id 255, and the cast requires that view to be a
                // MobRecycleView. Any other view type at that id throws ClassCastException.
                MobRecycleView view = (MobRecycleView)layout.findViewById(255);
               if((params.containsKey("remotewhere")) && (view != null)){
                   // Resolution runs in three steps: date placeholders against the current page's
                   // data, then against pageObj's data for any still left, then
                   // PlaceholderResolver. When the current page is not pageObj, placeholders the
                   // current page cannot fill survive the first step and are filled by the second.
                   String value = params.get("remotewhere").toString();
                   if(PageUtils.containsDatePlaceholder(value)) {
                       value = PageUtils.resolveValue( PageUtils.getCurrentPage().getPageData(), value, null);
                   }

                   //This is for the Pages
                   if(PageUtils.containsDatePlaceholder(value)) {
                       value = PageUtils.resolveValue(pageObj.getPageData(), value, null);
                   }

                   if(PlaceholderResolver.isSubstitutable(value)){
                       value = PlaceholderResolver.resolve(value, null);
                   }

                   // Stays null when there is no "order" key, so setFilter then receives a null
                   // order.
                   String orderString=null;
                   if(params.containsKey("order")){
                       String s = params.get("order").toString();
                       if(PageUtils.containsDatePlaceholder(s)) {
                           s = PageUtils.resolveValue( PageUtils.getCurrentPage().getPageData(), s, null);
                       }

                       //This is for the Pages
                       if(PageUtils.containsDatePlaceholder(s)) {
                           s = PageUtils.resolveValue(pageObj.getPageData(), s, null);
                       }

                       // Unlike the where value, an order string with nothing to substitute is
                       // passed on unchanged.
                       if(PlaceholderResolver.isSubstitutable(s)){
                           orderString = PlaceholderResolver.resolve(s, null);
                       }
                       else
                           orderString = s;
                   }
                   return view.setFilter(value, orderString, pageObj);
               }else if(params.containsKey("order")&& (view != null)){
                   String s = params.get("order").toString();
                   if(PageUtils.containsDatePlaceholder(s)) {
                       s = PageUtils.resolveValue( PageUtils.getCurrentPage().getPageData(), s, null);
                   }

                   //This is for the Pages
                   if(PageUtils.containsDatePlaceholder(s)) {
                       s = PageUtils.resolveValue(pageObj.getPageData(), s, null);
                   }

                   if(PlaceholderResolver.isSubstitutable(s)){
                       String orderString = PlaceholderResolver.resolve(s, null);
                       return view.setFilter("", orderString , pageObj);
                   }
                   else
                       return view.setFilter("", s , pageObj);
               }else if(view != null)
                   return view.setFilter("", null , pageObj);

           }
       }else if(pageObj.getPageType().equalsIgnoreCase("RemoteTableView")){
           RelativeLayout layout = pageObj.getPageView();
           if(layout != null){
               // This view receives the unresolved params, so any placeholder handling is done
               // inside applyFilter.
               MobRemoteDBTableViewV2 view = (MobRemoteDBTableViewV2) layout.findViewById(255);
                if(view != null){
                    return view.applyFilter(params);
                }
           }
       }
       // -1 is returned when the page type is unknown, the layout is missing or no view sits at id
       // 255.
       return -1;
    }
    /**
     * Reads the column list for tableName, which the caller must set first. Each field's dbType is
     * recorded under its name in responseParams, and primaryKey is set from the field flagged
     * "primary". It returns false when remote mode needs an auth key and nobody is logged in, when
     * DbManager has no definition for the name, or when toArray yields null.
     */
    private boolean loadFieldMetadata(int mode) {
        Value[] fields=null;
        ActionList columns;
        if(mode == remoteMode){
            // The login check applies only in remote mode, and only when CommMgr reports that an
            // auth key is needed.
            if(CommMgr.getInstance().isNeedAuthKey()) {
                AppMgr app = AppMgr.getInstance();
                if (!app.isLoggedIn()) {
                    return false;
                }
            }

            // Remote selects use view definitions rather than table definitions, so a name known
            // only as a local table fails here.
            if(DbManager.getInstance().findView(tableName)!=null){
                columns = DbManager.getInstance().findView(tableName);
            }else return false;

        }else{
            if(DbManager.getInstance().findTable(tableName)!=null){
                columns = DbManager.getInstance().findTable(tableName);
            }else return false;
        }


        fields = columns.toArray();
        if(fields==null) return false;
        for(Value v: fields){
            // Each entry must be a JsonObject carrying "fieldname", "dbType" and a NumberValue
            // under "primary". The cast and the call to boolValue rely on that.
            JsonObject fieldAction = (JsonObject) v;
            DataMap fieldMap = new DataMap(fieldAction);
            String fieldName = fieldMap.getString("fieldname");
            String db_type = fieldMap.getString("dbType");
            responseParams.putString(fieldName, db_type);
            NumberValue b = (NumberValue)fieldMap.get("primary");
            // When several fields are flagged primary, the last one wins. With id(primary)
            // followed by code(primary), primaryKey ends as "code".
            if(b.boolValue()){
                primaryKey = fieldMap.getString("fieldname");
            }
        }
        // Registers the implicit SQLite rowid column so readCursorRecord can read it like any
        // declared field.
        responseParams.putString("rowid", "rowid");
        return true;
    }


    /**
     * Refreshes the list on a page. When mode equals remoteListType the call goes to
     * loadRemoteView. Otherwise the page type picks one of two local list views, or the picker
     * named in a ScrollView. The result is the view's return value, 1 when a ScrollView picker was
     * handled or no "name" was given, and -1 when nothing matched.
     */
    public int loadRecords(JsonObject fm, PageContext pageObj, int mode){
        if(mode == remoteListType){
            return loadRemoteView(fm, pageObj);
        }
        else if(pageObj.getPageType().equalsIgnoreCase("DbTableViewList")){
            RelativeLayout layout = pageObj.getPageView();
            if(layout != null){
                // Same fixed id 255 as the remote views, so each page type expects its own view
                // class there.
                MObDBRecyclerView view = (MObDBRecyclerView)layout.findViewById(255);
                if(view != null){
                    return view.applyLocalFilters(params,pageObj);
                }
            }
        }else if(pageObj.getPageType().equalsIgnoreCase("DbTableView")){
            RelativeLayout layout = pageObj.getPageView();
            if(layout != null) {
                GroupedListView view = (GroupedListView) layout.findViewById(255);
                if (view != null) {
                    return view.applyLocalFilter(params);
                }
            }
        }else if(pageObj.getPageType().equalsIgnoreCase("ScrollView")){
            RelativeLayout layout = pageObj.getPageView();
            if(layout != null){
                // Both strings stay null unless the params supply them.
                String localWhereStatement = null,sortBy=null;
                try{
                    if(params.containsKey("localwhere"))
                        localWhereStatement = params.get("localwhere").toString();
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Date placeholders in the local where clause are resolved against pageObj's data,
                // then any remaining placeholders go through PlaceholderResolver.
                if(PageUtils.containsDatePlaceholder(localWhereStatement))
                    localWhereStatement = PageUtils.resolveValue(pageObj.getPageData(), localWhereStatement, null);
                if(PlaceholderResolver.isSubstitutable(localWhereStatement))
                    localWhereStatement = PlaceholderResolver.resolve(localWhereStatement, null);

                if(this.params.containsKey("order")){
                    sortBy = PageUtils.getFormValue(this.params, "order");
                }
                // The sort order is resolved only against the current page's data, not pageObj's,
                // and never goes through PlaceholderResolver.
                if(PageUtils.containsDatePlaceholder(sortBy))
                    sortBy = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), sortBy, null);
                if(this.params.containsKey("name")){
                    // The picker's view id is derived from the "name" parameter through
                    // PageUtils.getViewId.
                    View pickerView = layout.findViewById(PageUtils.getViewId(PageUtils.getFormValue(this.params, "name")));
                    // Matching uses getClass().equals, so only these exact classes match. A
                    // subclass, or any other view type, returns -1.
                    if(pickerView != null && pickerView.getClass().equals(MobComboBox.class)){
                        return ((MobComboBox)pickerView).requestItems(localWhereStatement, sortBy, null, false);
                    }else if(pickerView != null && pickerView.getClass().equals(MobEditableComboBox.class)){
                        // Passing false to requestItems is the only difference from a plain
                        // refresh; the editable combo box is called without that flag.
                        return ((MobEditableComboBox)pickerView).refreshItems(localWhereStatement, sortBy);
                    }
                    else if(pickerView != null && pickerView.getClass().equals(MobTileList.class)){
                        ((MobTileList) pickerView).reloadLocal(localWhereStatement);
                    }else{
                        return -1;
                    }
                }
                // Also reached when there is no "name" key, in which case nothing is refreshed but
                // 1 is still returned.
                return 1;
            }
        }
        return -1;
    }

    /**
     * Counts the rows matching the where clause. For the "DataBase" service it runs a synchronous
     * local query, stores the count and returns 1. For any other service it registers callbacks,
     * sends a count request through CommMgr and returns 3 at once; the result later reaches
     * ActionMgr through sendResult. It returns -1 when the page, table name, page data, database
     * or metadata is missing.
     */
    public int countRecords(JsonObject errorParams){
        // A copy of params, so these reads leave the stored action parameters unchanged.
        DataMap cp = new DataMap(params);


        if(page==null) return -1;

        String service;
        // The service defaults to "DataBase", which selects the local branch. The comparison below
        // ignores case.
        if(cp.containsKey("servicename")) service = cp.getString("servicename");
        else service = "DataBase";

        String whereString;
        try{
            whereString = cp.getString("localwhere");
            // A where clause of a single space means no filter. Any exception while reading the
            // where clause also leaves it null, which queries every row.
            if(whereString.equalsIgnoreCase(" ")){
                whereString  = null;
            }
        }catch (Exception e){
            whereString = null;
        }
        this.tableName = cp.getString("tablename");
        if(tableName==null) return -1;
        if(cp.containsKey("order")){
            this.order = cp.getString("order");
        }

        // The local count replaces placeholders with DBListView.replacePlaceholders over the page
        // data, not with PageUtils.resolveValue, and returns -1 if the page has no data.
        if(whereString != null && PageUtils.containsDatePlaceholder(whereString)) {

            JsonObject currentData = page.getPageData();
            if(currentData == null){
                return -1;
            }

            whereString = DBListView.replacePlaceholders(whereString,currentData);
        }

        if(service.equalsIgnoreCase("DataBase")){

            if(!DbManager.getInstance().databaseExists())
            {
                return -1;
            }

            // Only the success of this call matters here, because the count query selects all
            // columns. It also fills responseParams and primaryKey as a side effect.
            if (!loadFieldMetadata(localMode)) return -1;


            Cursor cursor = null;
            try {
                // The column list is null because only getCount is read from the cursor.
                cursor = DbManager.getInstance().query(tableName, null, whereString, null, null, null, order);
            } catch (IllegalStateException e) {
                // reopen the database once and retry
                try {
                    DbManager.getInstance().init(AppMgr.getInstance().getContext());
                    cursor = DbManager.getInstance().query(tableName, null, whereString, null, null, null, order);
                } catch (Exception e1) {
                    return -1;
                }
            }
            if (cursor == null) {
                return -1;
            }
            // The count goes to three places: the page's record count, the "__NUMREC__" page data
            // entry, and the "numrecord" key in the "CommSettings" preferences. The remote
            // callback and sendRemoteSelect use the same three places. commit writes the
            // preferences synchronously.
            int numRec = cursor.getCount(); //number of records
            cursor.close();
            page.setNumRec(numRec);
            page.putPageData("__NUMREC__", new NumberValue(numRec));

            SharedPreferences mPrefsMain = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = mPrefsMain.edit();
            editor.putInt("numrecord", numRec);
            editor.commit();
            LogUtil.verbose("dbtrace", "dbmgr.java numrec record tablename: " + tableName);
            LogUtil.verbose("dbtrace", "dbmgr.java numrec record where: " + whereString);
            if(numRec < 0) return -1;
            return 1;
        }else{
            //RemoteDB count rows command
            String remoteWhere = cp.getString("remotewhere");
            if(PageUtils.containsDatePlaceholder(remoteWhere)){

                String data = null;
                if(page.getPageData() == null){
                    return -1;
                }else{
                    // Date placeholders here are resolved with resolveFormula over the page data,
                    // and -1 is returned if the page has no data.
                    data = PageUtils.resolveFormula(page.getPageData(), remoteWhere, null, false);
                    remoteWhere = data;
                    LogUtil.debug("dbtrace","remote select where condition data2 : "+data);
                }
            }
            String finalWhere;

            if(PlaceholderResolver.isSubstitutable(remoteWhere)){
                // The page data is passed to PlaceholderResolver here, whereas the local paths
                // pass null.
                finalWhere = PlaceholderResolver.resolve(remoteWhere, page.getPageData());
            }else finalWhere = remoteWhere;

            // Remote mode also applies the login check, so a logged-out session returns -1 before
            // any request is built.
            if (!loadFieldMetadata(remoteMode)) return -1;

            // Two ids are used. comReqId identifies this action to ActionMgr, together with its
            // callback and error params. serviceId identifies the count listener in the response
            // handler. The count reply arrives on the listener, which then reports to ActionMgr
            // under comReqId through sendResult.
            String comReqId = CommMgr.getInstance().getResponseHandler().generateRequestId(1);
            // Forwards any response registered under comReqId directly to
            // ActionMgr.onServerResponse.
            RemoteActionsCallback m_callback = new RemoteActionsCallback() {

                @Override
                public void commMgrCallback(CommServerHandler.ResponseData data) {
                    ActionMgr.getInstance().onServerResponse(data);
                }

            };

            ActionMgr.getInstance().registerCallback(m_callback, comReqId);
            if(errorParams!= null){
                // Error params are registered only when the caller supplies them.
                ActionMgr.getInstance().registerParams(errorParams, comReqId);
            }

            RemoteDBCallBackListener callback  = new RemoteDBCallBackListener() {

                @Override
                public void onDataResult(org.json.JSONArray rows) {
                }
                @Override
                public void onCountResult(int numrec) {
                    SharedPreferences mPrefs2 = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = mPrefs2.edit();
                    editor.putInt("numrecord", numrec);
                    editor.commit();

                    page.setNumRec(numrec);
                    page.putPageData("__NUMREC__", new NumberValue(numrec));
                    if(numrec < 0) sendResult(false, comReqId);
                    else sendResult(true, comReqId);

                }
                @Override
                public void OnErrorCallback(CommServerHandler.ResponseData response) {
                    sendResult(false,comReqId);
                }
            };



            String serviceId = CommMgr.getInstance().getResponseHandler().generateRequestId(10);
            CommMgr.getInstance().getResponseHandler().addDbListener(callback, serviceId);


            // Sends the request with the resolved where clause. The reply is delivered to the
            // listener registered under serviceId.
            CommMgr.getInstance().getNumberOfRecords(service, tableName, finalWhere, serviceId, null, 3);

        }

        // Only the remote branch reaches this point, because the local branch has already
        // returned. 3 means the request has been sent and the result will come through the
        // callbacks.
        return 3;


    }








    
    /**
     * Reads matching rows from a local table and copies every column of every row into the page,
     * as system database entries and as page data. Rows are applied in cursor order, so when
     * several rows match, the page keeps the last row's values. The detectRecords actions run once
     * per row. It returns 1 when at least one row matched and -1 otherwise.
     */
    public int selectLocal(JsonObject sfMap){

        DataMap cp = new DataMap(params);

        int returnValue = 1;
        // Early problems are recorded in returnValue instead of returning at once, so the log line
        // below still runs. The value is checked just before the database is touched.
        if(this.page == null) returnValue = -1;

        String whereString = cp.getString("localwhere");
        this.tableName = cp.getString("tablename");
        if(this.tableName == null) returnValue = -1;

        LogUtil.info("localdb", "raw where " + tableName + " " + whereString);

        if(cp.containsKey("order")){
            this.order = cp.getString("order");
        }

        // When the page has no data, this only marks failure; the placeholder text stays in the
        // where clause until the returnValue check stops the call.
        if(PageUtils.containsDatePlaceholder(whereString)){
            if(this.page.getPageData() !=null) {
                whereString = PageUtils.resolveValue(this.page.getPageData(), whereString, null);
            }else returnValue = -1;
        }

        String finalLocalWhere;
        // The null check is needed here because "localwhere" is optional. A null where clause
        // selects every row.
        if(whereString !=null && PlaceholderResolver.isSubstitutable(whereString)){
            finalLocalWhere = PlaceholderResolver.resolve(whereString, null);
        }else finalLocalWhere = whereString;



        LogUtil.info("localdb", "local SELECT where " + tableName + " " + finalLocalWhere);

        if(returnValue == -1) return -1;
        if(!DbManager.getInstance().databaseExists())
        {
            return -1;
        }

        if (!loadFieldMetadata(localMode)) return -1;
        boolean appendRowId = false;
        try {
            // Whether rowid is appended to each record comes from DbManager.isFlagSet for the
            // table. If that check fails, it defaults to false.
            appendRowId = DbManager.getInstance().isFlagSet(tableName);
        }catch (Exception e){
            e.printStackTrace();
        }

        // columns stays null, which means all columns, when "selectall" is "true" or
        // "resultFields" is missing or empty. With resultFields [{fieldname:"a"},{fieldname:"b"}]
        // it becomes {"a","b"}. An entry without "fieldname" leaves a null slot in the array.
        String[] columns = null;
        try{
            ActionList columnsList = null;
            String isSelectAll=null;
            if(cp.containsKey("selectall"))
                isSelectAll=cp.getString("selectall");
            if(isSelectAll!=null && isSelectAll.equalsIgnoreCase("true")){

            }else if(cp.containsKey("resultFields")){
                columnsList = (ActionList) cp.get("resultFields");
                if(columnsList !=null && columnsList.size() > 0){
                    columns = new String[columnsList.size()];
                    for(int i = 0; i < columnsList.size(); i++){
                        try{
                            JsonObject columnAction = (JsonObject) columnsList.get(i);
                            if((columnAction != null) && columnAction.containsKey("fieldname")){
                                columns[i] = columnAction.get("fieldname").toString();
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }else columns = null;
            }else columns = null;
        }catch(Exception e){
            e.printStackTrace();
        }
        Cursor cursor = null;
        try {
            // The first query is retried once after DbManager.init if it throws
            // IllegalStateException. An SQLException from the first query returns -1 without
            // logging.
            cursor = DbManager.getInstance().query(tableName, columns, finalLocalWhere, null, null, null, order);
        } catch (IllegalStateException e) {
            // reopen the database once and retry
            try {
                DbManager.getInstance().init(AppMgr.getInstance().getContext());
                cursor = DbManager.getInstance().query(tableName, columns, finalLocalWhere, null, null, null, order);
            }catch (Exception ee){
                LogUtil.debug("localdb", "localDatabaseSelect " + "SELECT " + "* FROM " + tableName + " WHERE " + finalLocalWhere + " ' result CRASHED");

                LogUtil.logException(ee);
                return -1;
            }
        }catch (SQLException sse){
            return -1;
        }

        // A null cursor or an empty result sets returnValue to -1. Closing is still attempted
        // below, and any exception from close is caught and logged.
        if(cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();
            do{
                // responseParams, primaryKey and appendRowId decide how each cursor column is
                // turned into a value.
                JsonObject jsonRec = MobListUtils.readCursorRecord(cursor,responseParams,primaryKey,appendRowId);
                String[] keys = jsonRec.keys();
                for(String key : keys){
                    page.addSystemDatabaseEntry(key, jsonRec.get(key));
                    page.putPageData(key, jsonRec.get(key));
                }
                if(sfMap.containsKey("detectRecords")){
                    // The detectRecords object is copied for every row, so resolving placeholders
                    // never changes the stored definition. Resolution reads page data that already
                    // holds this row's columns, so each row's actions can pick up that row's
                    // values.
                    JsonObject recordsAction = ((JsonObject) sfMap.get("detectRecords")).copy();
                    // resolve placeholders in the params of each detectRecords action
                    try{
                        // Expected layout: sfMap's "detectRecords" entry is an object whose own
                        // "detectRecords" key holds the action list. Each action may carry a
                        // "params" object.
                        ActionList innerActions = (ActionList) recordsAction.get("detectRecords");
                        for(int i=0;i<innerActions.size();i++){
                            JsonObject actionObject = (JsonObject) innerActions.get(i);
                            if(actionObject.containsKey("params")){
                                JsonObject subActionObject = (JsonObject) actionObject.get("params");
                                DataMap actionData = new DataMap(subActionObject);
                                String[] keys2 = subActionObject.keys();
                                for(String key : keys2){
                                    String keyName=key;

                                    // Each value inside a "record" sub-object is resolved in turn
                                    // and put back as a new object under "record". After that the
                                    // generic string step below also runs for the same key.
                                    if(key.equalsIgnoreCase("record")){
                                        JsonObject recordObject = (JsonObject) subActionObject.get("record");
                                        DataMap recordMap = new DataMap(recordObject);
                                        String[] recordKeys = recordObject.keys();
                                        for(String recKey : recordKeys){
                                            String recordValue = recordMap.getString(recKey);
                                            if(recordValue != null){
                                                if(PageUtils.containsDatePlaceholder(recordValue)){
                                                    recordValue = PageUtils.resolveValue(this.page.getPageData(), recordValue, null);
                                                }
                                                if(PlaceholderResolver.isSubstitutable(recordValue)){
                                                    recordValue = PlaceholderResolver.resolve(recordValue, null);
                                                }
                                            }
                                            recordMap.putString(recKey, recordValue);
                                        }
                                        actionData.put("record", new JsonObject(recordMap));
                                    }
                                    String value = actionData.getString(keyName);
                                    if(value != null){
                                        if(PageUtils.containsDatePlaceholder(value)){
                                            value = PageUtils.resolveValue(this.page.getPageData(), value, null);
                                        }
                                        if(PlaceholderResolver.isSubstitutable(value)){
                                            value = PlaceholderResolver.resolve(value, null);
                                        }
                                    }
                                    // The resolved value is written back even when it is null.
                                    actionData.putString(keyName, value);
                                }
                                // The resolved params replace the action's params in the copied
                                // list only.
                                actionObject.put("params", new JsonObject(actionData));

                            }
                            if(!AppMgr.getInstance().getProjectName().contains("sampleone")
                                    && !AppMgr.getInstance().getProjectName().contains("SAMPLETWO")
                                    && !AppMgr.getInstance().getProjectName().toLowerCase().contains("samplethree")
                                    && !AppMgr.getInstance().getProjectName().contains("localdbtest28")){
                                AppMgr.getInstance().getProjectName().contains("SMP");
                            }
                        }
                    }catch(Exception e){
                        LogUtil.logException(e);
                    }

                    // The actions run once for each row, after that row's columns are in the page
                    // and before the cursor moves on.
                    ActionList actionList = (ActionList) recordsAction.get("detectRecords");
                    if(actionList != null){
                        ActionExecutor ae = new ActionExecutor(actionList);
                        ae.execute();
                    }
                }
            }while (cursor.moveToNext());
        }else {
            LogUtil.debug("localdb", "localDatabaseSelect " + "SELECT " + "* FROM " + tableName + " WHERE " + finalLocalWhere + " cursor is null");
            returnValue = -1;
        }
        try {
            // cursor may be null here. In that case the exception is caught and logged rather than
            // thrown.
            cursor.close();
        }catch (Exception e){
            LogUtil.debug("Error in catch block",""+e);
        }
        LogUtil.info("localdb", "localDatabaseSelect : table name " + tableName + " data ");
        return returnValue;
    }

    /**
     * Sends a remote select or record count. It needs a logged-in user, a page, "servicename",
     * "tablename" and a numeric "index" if one is given. It resolves the where and order strings,
     * loads the remote metadata and builds the field list. It then uses the POST path when
     * releaseVersion is 4.0 or later, and the legacy GET path otherwise. It returns 3 once the
     * request is queued; the results are handled in the Volley listeners.
     */
    public int selectRemote(JsonObject errorActionsDic,StringValue cmd,boolean isFromPage){
        if (!AppMgr.getInstance().isLoggedIn()) {
            return -1;
        }
        lastRequest = errorActionsDic;
        DataMap cp = new DataMap(params);

        if(this.page == null) return -1;

        // RemoteNumRecords reads "remotewhere" and every other command reads "where". A null value
        // becomes "", which the send methods treat as no where clause.
        String whereString = cp.getString("where");
        if (cmd.toString().equalsIgnoreCase("RemoteNumRecords")) {
            whereString = cp.getString("remotewhere");
        }
        LogUtil.debug("dbtrace","remote select where condition raw : "+whereString);
        if (whereString == null) {
            whereString = "";
        }

        String service = cp.getString("servicename");
        if(service == null) return -1;

        // A non-numeric "index" returns -1 before any request is built. A numeric one replaces
        // startIndex and is sent as the offset.
        String index = cp.getString("index");
        if(index != null){
            try{
                startIndex = Integer.parseInt(index);
            }catch (NumberFormatException e){
                return -1;
            }
        }
        this.tableName = cp.getString("tablename");
        if(tableName == null) return -1;

        if(PageUtils.containsDatePlaceholder(whereString)){


            String data = null;
            if(page.getPageData() == null){
                return -1;
            }else{
                String rowClick;
                // While ActionMgr is loading and the page has non-empty row-click data,
                // placeholders are filled from that data first. Any date placeholders still left
                // are then filled from the page data.
                if(ActionMgr.getInstance().isLoading()) {
                    if(page.getRowClickPageData() != null &&  page.getRowClickPageData().size()>0)
                    {   rowClick = PageUtils.resolveValue(page.getRowClickPageData(),whereString,null);}
                    else rowClick = whereString;
                }
                else {
                    rowClick = whereString;
                }
                // row-click data left empty values, resolve from the page data instead
                if( rowClick.contains("''")){
                    rowClick = PageUtils.resolveValue(page.getPageData(),whereString,null);
                }
                if(PageUtils.containsDatePlaceholder(rowClick))
                    data = PageUtils.resolveValue(this.page.getPageData(), rowClick, null);
                else
                    data=rowClick;
                whereString = data;
                LogUtil.debug("dbtrace","remote select where condition data2 : "+data);
            }

        }

        String finalWhere;

        if(PlaceholderResolver.isSubstitutable(whereString)){
            // Any remaining placeholders are resolved with the page data passed in.
            finalWhere = PlaceholderResolver.resolve(whereString, page.getPageData());
        }else finalWhere = whereString;




        String order = cp.getString("order");
        // Order resolution follows the same steps as the where clause, but the row-click step
        // checks only that the row-click data is non-null, not its size.
        if(PageUtils.containsDatePlaceholder(order)){

            String data = null;
            if(page.getPageData() == null){
                return -1;
            }else{
                if(ActionMgr.getInstance().isLoading() && page.getRowClickPageData() != null) {
                    data = PageUtils.resolveValue(page.getRowClickPageData(),order,null);
                }
                else {
                    data = order;
                }
                // row-click data left empty values, resolve from the page data instead
                if( data.contains("''")){
                    order = PageUtils.resolveValue(page.getPageData(),order,null);
                }else{
                    order = data;
                }
                if(PageUtils.containsDatePlaceholder(order)){
                    order = PageUtils.resolveValue(this.page.getPageData(), order, null);
                }


            }

        }
        if(PlaceholderResolver.isSubstitutable(order)){
            order = PlaceholderResolver.resolve(order, page.getPageData());
        }
        // The metadata must load before any request is sent. In remote mode this also applies the
        // login check.
        if(!loadFieldMetadata(remoteMode)) return -1;

        // fields becomes a JSON-array string of quoted column names. resultFields with fieldnames
        // a and b gives ["a","b"]. It stays null when "selectall" is "true" or there are no usable
        // entries, and is then left out of the dataset.
        String fields = null,encodeResponse=null;
        try{
            ActionList resultArray;
            String isSelectAll=null;
            if(cp.containsKey("selectall"))
                isSelectAll=cp.getString("selectall");
            if(isSelectAll!=null && isSelectAll.equalsIgnoreCase("true")){

            }else if(cp.containsKey("resultFields")){
                resultArray = (ActionList) cp.get("resultFields");
                if(resultArray !=null && resultArray.size() > 0){
                    for(int i = 0; i < resultArray.size(); i++){
                        try {
                            JsonObject columnAction = (JsonObject) resultArray.get(i);
                            if((columnAction != null) && columnAction.containsKey("fieldname")){
                                String column = columnAction.get("fieldname").toString();
                                if(fields != null){
                                    fields = fields+",\""+column+"\"";
                                }else{
                                    fields = "\""+column+"\"";
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    if(fields != null){
                        fields = "["+fields+"]";
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        if(cp.containsKey("encoderesponse")){
            // encodeResponse is only passed on. When it is "true", sendRemoteSelect asks for
            // encrypted rows and decrypts them.
            encodeResponse=cp.getString("encoderesponse");
            if(encodeResponse!=null&& encodeResponse.equalsIgnoreCase("true")) {

            }

        }

        // A JWT is fetched only when AppExeMain.hasExternalStorage is true. Otherwise it stays
        // null and no token goes into the URL.
        if (CommMgr.compareVersions(CommMgr.releaseVersion, "4.0") >= 0) {
            String jwtToken = null;
            if(AppExeMain.hasExternalStorage)
                jwtToken = TokenFetcher.getToken();
            sendRemoteSelect(service, tableName, finalWhere, order, fields, startIndex, cmd.toString(), errorActionsDic, isFromPage, encodeResponse, jwtToken);
        } else {
            sendLegacyRemoteSelect(service, tableName, finalWhere, order, fields, startIndex, cmd.toString(), errorActionsDic);
        }
        return 3;

    }
    /**
     * Builds the command and dataset and POSTs them as an encrypted form to llcommUrl plus "post".
     * A new Volley queue is used, with an SSL socket factory from a TLS 1.2 context that uses
     * PinnedTrustManager. The response listener stores any count, copies rows into the page, runs
     * detectRecords per row, and then runs the success or error list according to "ret".
     */
    private void sendRemoteSelect(String serviceName, String tableName, String where, String order, String fields, int offset, String command, final JsonObject dic,boolean isFromPage,final String encodeResponse,String jwtToken){
        JsonObject commandJson = new JsonObject();

        // RemoteNumRecords is sent as "numrec". Every other command is sent as "remoteselect".
        if(command.equalsIgnoreCase("RemoteNumRecords")) {
            commandJson.put("command", new StringValue("numrec"));
        }else {
            commandJson.put("command", new StringValue("remoteselect"));
        }
        final CommMgrUtil commMgrInstance = CommMgrUtil.getInstance();
        commMgrInstance.setContext(AppExeMain.getInstance());

        JsonObject datasetJson = new JsonObject();
        datasetJson.put("servicename", new StringValue(serviceName));
        datasetJson.put("database", new StringValue(commMgrInstance.getDbName()));
        // The offset is sent as a string, and "order" and "fields" are added only when they are
        // set.
        datasetJson.put("offset", new StringValue(Integer.toString(offset)));
        datasetJson.put("table", new StringValue(tableName));

        if (order != null) {
            datasetJson.put("order", new StringValue(order));
        }

        if (fields != null) {
            datasetJson.put("fields", new StringValue(fields));
        }

        // The where clause is left out when it is null, blank or the literal "NOT_USED".
        if (where != null && !where.equalsIgnoreCase("NOT_USED") && !where.trim().equalsIgnoreCase("")) {
            datasetJson.put("where", new StringValue(where));
        }
        SSLSocketFactory socketFactory=null;


        try {
            // If the TLS context cannot be created, the exception is logged and socketFactory
            // stays null when the HurlStack is built.
            TrustManager[] tm = new TrustManager[]{new PinnedTrustManager(EncodedTables.keyChunks)};
            SSLContext sc = null;
            try {
                sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, tm, null);
                socketFactory=sc.getSocketFactory();
            }catch (NoSuchAlgorithmException | KeyManagementException e){
                LogUtil.logException(e);
            }
            String url = CommMgr.getInstance().llcommUrl+"post";
            // Each call creates its own RequestQueue. Both listeners stop it first thing, so its
            // threads do not outlive this single request.
            final RequestQueue queue = Volley.newRequestQueue(AppExeMain.getInstance().getApplicationContext(),new HurlStack(null,socketFactory));

            final Request<String> stringRequest;

            final String finalJwtToken = jwtToken;
            // The JWT, when present, is added to the URL as the query parameter "jwt-token"
            // without URL-encoding.
            stringRequest = new StringRequest(Request.Method.POST, url+((finalJwtToken !=null) ? "?jwt-token="+finalJwtToken:""), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    queue.stop();

                    LogUtil.debug("Answer Of RemoteSelect", response);
                    try{
                        JSONObject rootJSON = new JSONObject(response);
                        // "ret" and "retdic" must both be present. If either is missing, a
                        // JSONException is thrown and the outer catch runs the error list.
                        String ACK = rootJSON.getString("ret");
                        JSONObject retdic = rootJSON.getJSONObject("retdic");

                        if (retdic != null) {
                            // A server-supplied "count" is stored in the preferences, the page's
                            // record count and "__NUMREC__", the same places the local count uses.
                            if (retdic.has("count")) {
                                int numrec = retdic.getInt("count");

                                SharedPreferences mPrefs2 = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = mPrefs2.edit();
                                editor.putInt("numrecord", numrec);
                                editor.commit();
                                page.setNumRec(numrec);
                                page.putPageData("__NUMREC__", new NumberValue(numrec));

                            }
                        }
                        int numRow =0;
                        // The test looks for the text "rows" anywhere in the raw response, not for
                        // a key in retdic.
                        if (response.contains("rows")) {
                            JSONArray rowArray=null;

                            String dataResponse=null;
                            String rowData=null;
                            // Encrypted rows are used only when the request asked for them and
                            // retdic carries "enrows". The decrypted text is parsed as JSON with a
                            // "rows" array, and a parse failure is only logged.
                            if(encodeResponse!=null && encodeResponse.equalsIgnoreCase("true")&&retdic.has("enrows")) {
                                dataResponse = retdic.getString("enrows");
                                if (dataResponse != null && !dataResponse.equalsIgnoreCase("")) {
                                    // encrypted rows are keyed by table (and database unless "enservice" is set)
                                    String properTable;
                                    if(retdic.has("enservice")){
                                        properTable= HttpClient.getInstance().decrypt(dataResponse,datasetJson.get("table")+"@");
                                    }
                                    else {
                                         properTable= HttpClient.getInstance().decrypt(dataResponse,datasetJson.get("table")+"@"+datasetJson.get("database"));
                                    }
                                    rowData = properTable;
                                }
                            }

                            if(rowData!=null) {
                                try {
                                    JSONObject recJSON = new JSONObject(rowData);
                                    rowArray =recJSON.getJSONArray("rows");
                                }
                                catch (Exception e){
                                    LogUtil.debug("ERROR",e.getMessage());
                                }
                            }else{
                                // Without encryption, the rows come straight from retdic's "rows"
                                // array.
                                rowArray = retdic.getJSONArray("rows");
                            }
                            numRow = rowArray.length(); //number of records

                            int startRecord = 0;
                            int stopRecord = numRow;


                            // Rows are copied only for RemoteSelect, compared ignoring case. A
                            // RemoteNumRecords reply updates the count but no page fields.
                            if(command.equalsIgnoreCase("RemoteSelect")){
                                for(int jj = startRecord; jj < stopRecord; jj++){
                                    JSONObject jsonObj = (JSONObject) rowArray.get(jj);
                                    JsonObject jsonRec = CommMgrUtil.toValueMap(jsonObj);

                                    String[] keys = jsonRec.keys();
                                    for(String key : keys){
                                        try {
                                            page.addSystemDatabaseEntry(key, jsonRec.get(key));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // System entries are always written. Page data is written only
                                    // when isFromPage is false.
                                    if (!isFromPage) {
                                        for(String key : keys){
                                            page.putPageData(key, jsonRec.get(key));
                                        }
                                        // During loading, the first row also refreshes the page's
                                        // row-click data, provided that data is non-empty.
                                        if (jj == 0 && ActionMgr.getInstance().isLoading() && page.getRowClickPageData() != null && page.getRowClickPageData().size()>0) {
                                            page.updateRowClickData(jsonRec);
                                        }
                                    }
                                    if (dic.containsKey("detectRecords")) {
                                        // Same per-row resolution as selectLocal: the definition
                                        // is copied for each row and resolved against page data
                                        // that now holds this row.
                                        JsonObject recordsAction = ((JsonObject) dic.get("detectRecords")).copy();
                                        // resolve placeholders in the params of each detectRecords action
                                        try {
                                            ActionList innerActions = (ActionList) recordsAction.get("detectRecords");
                                            for (int i = 0; i < innerActions.size(); i++) {
                                                JsonObject actionObject = (JsonObject) innerActions.get(i);
                                                if (actionObject.containsKey("params")) {
                                                    JsonObject subActionObject = (JsonObject) actionObject.get("params");
                                                    DataMap actionData = new DataMap(subActionObject);
                                                    String[] keys3 = subActionObject.keys();
                                                    for (String key : keys3) {
                                                        String keyName = key;

                                                        if (key.equalsIgnoreCase("record")) {
                                                            JsonObject recordObject = (JsonObject) subActionObject.get("record");
                                                            DataMap recordMap = new DataMap(recordObject);
                                                            String[] recordKeys = recordObject.keys();
                                                            for (String recKey : recordKeys) {
                                                                String recordValue = recordMap.getString(recKey);
                                                                if (recordValue != null) {
                                                                    if (PageUtils.containsDatePlaceholder(recordValue)) {
                                                                        recordValue = PageUtils.resolveValue(page.getPageData(), recordValue, null);
                                                                    }
                                                                    if (PlaceholderResolver.isSubstitutable(recordValue)) {
                                                                        recordValue = PlaceholderResolver.resolve(recordValue, null);
                                                                    }
                                                                }
                                                                recordMap.putString(recKey, recordValue);
                                                            }
                                                            actionData.put("record", new JsonObject(recordMap));
                                                        }
                                                        String value = actionData.getString(keyName);
                                                        if (value != null) {
                                                            if (PageUtils.containsDatePlaceholder(value)) {
                                                                value = PageUtils.resolveValue(page.getPageData(), value, null);
                                                            }
                                                            if (PlaceholderResolver.isSubstitutable(value)) {
                                                                value = PlaceholderResolver.resolve(value, null);
                                                            }
                                                        }
                                                        actionData.putString(keyName, value);
                                                    }
                                                    actionObject.put("params", new JsonObject(actionData));

                                                }
                                            }
                                        } catch (Exception e) {
                                            LogUtil.logException(e);
                                        }

                                        ActionList actionList = (ActionList) recordsAction.get("detectRecords");
                                        if (actionList != null) {
                                            ActionExecutor ae = new ActionExecutor(actionList);
                                            ae.execute();
                                        }
                                    }
                                }
                            }
                        }
                        try{
                            if(ACK.equalsIgnoreCase("ACK")){
                                //invoke success action list
                                ActionList successActions;
                                // An ACK with no rows on RemoteSelect runs the error list, not the
                                // success list. For example ret "ACK" with "rows": [] runs the
                                // error actions. RemoteNumRecords runs the success list even when
                                // numRow is 0.
                                if(command.equalsIgnoreCase("RemoteSelect") && numRow <=0){
                                    successActions = (ActionList) dic.get("error");
                                    ActionExecutor e = new ActionExecutor(successActions);
                                    e.execute();
                                }else{
                                    successActions = (ActionList) dic.get("success");
                                    // When the dictionary has "detectRecordsRow", the success list
                                    // runs through executeWithRecordsRow(true, ...) with that
                                    // object.
                                    if(dic.containsKey("detectRecordsRow")){
                                        ActionExecutor e = new ActionExecutor(successActions);
                                        e.executeWithRecordsRow(true,(JsonObject) dic.get("detectRecordsRow"));
                                    }else{
                                        ActionExecutor e = new ActionExecutor(successActions);
                                        e.execute();
                                    }


                                }

                            }else if (ACK.equalsIgnoreCase("NACK")) {
                                //invoke error action list
                                if(retdic.has("code")) {
                                    String code = retdic.getString("code");
                                    if (code.equalsIgnoreCase("DOWNTIME_ERROR")) {
                                        String msg = retdic.getString("msg");
                                        new MobAlertDialog(AppMgr.getInstance().getContext(), "Error!!", msg).show();
                                    } else if (code.equalsIgnoreCase("AK_Error")) {
                                        PageUtils.sendSessionExpire();
                                    } else {
                                        if (retdic.has("error_message")) {
                                            PlaceholderResolver.lastValue = retdic.getString("error_message");
                                        }
                                        ActionList errorActions = (ActionList) dic.get("error");
                                        ActionExecutor e = new ActionExecutor(errorActions);
                                        e.execute();
                                    }
                                }else{
                                    if (retdic.has("error_message")) {
                                        PlaceholderResolver.lastValue = retdic.getString("error_message");
                                    }
                                    ActionList errorActions = (ActionList) dic.get("error");
                                    ActionExecutor e = new ActionExecutor(errorActions);
                                    e.execute();
                                }
                            }
                        }catch (Exception e){
                            // An exception while choosing the outcome runs the error list. A "ret"
                            // that is neither ACK nor NACK runs no action list.
                            LogUtil.logException(e);
                            ActionList errorActions = (ActionList) dic.get("error");
                            ActionExecutor e1 = new ActionExecutor(errorActions);
                            e1.execute();
                        }
                    }catch (Exception e){
                        LogUtil.logException(e);
                        ActionList errorActions = (ActionList) dic.get("error");
                        ActionExecutor e1 = new ActionExecutor(errorActions);
                        e1.execute();
                    }




                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    queue.stop();
                    String errorMessage;
                    NetworkResponse networkResponse = error.networkResponse;

                    if (networkResponse != null) {
                        if (networkResponse.statusCode == 404) {
                            errorMessage = "Resource not found";
                        } else if (networkResponse.statusCode == 401) {
                            errorMessage = error+" Please login again";
                        } else if (networkResponse.statusCode == 400) {
                            errorMessage = error+" Check your inputs";
                        } else if (networkResponse.statusCode == 500) {
                            errorMessage = error+" Something is getting wrong";
                        } else {
                            errorMessage = "Unknown error";
                        }
                    } else if (error.getClass().equals(TimeoutError.class)) {
                        errorMessage = "Request timeout";
                    } else if (error.getClass().equals(NoConnectionError.class)) {
                        errorMessage = "Failed to connect server";
                    } else {
                        errorMessage = "Unknown error";
                    }
                    LogUtil.info("Volley Error", errorMessage);
                    ActionList errorActions = (ActionList) dic.get("error");
                    ActionExecutor e1 = new ActionExecutor(errorActions);
                    e1.execute();
                }
            }) {

                @Override
                public String getBodyContentType() {
                    // Tells Volley to send the map returned by getParams as a form-urlencoded
                    // body.
                    return "application/x-www-form-urlencoded";
                }

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {

                    Map<String,String> encryptedParams;
                    Map<String,String> params = new HashMap<String,String>();
                    params.put("llcommand", "sndmsg");
                    params.put("ak", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", ""));
                    params.put("command", ((StringValue)commandJson.get("command")).toString());
                    params.put("version", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("versionApp", ""));
                    params.put("os", "android");
                    if(encodeResponse!=null && encodeResponse.equalsIgnoreCase("true")) {
                        params.put("eresp", encodeResponse);
                    }

                    try {
                        params.put("dataset",commMgrInstance.toJson(datasetJson).toString());
                    } catch (JSONException e) {
                        LogUtil.logException(e);
                    }
                    params.put("project_id", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectid", ""));
                    encryptedParams = HttpClient.getInstance().encryptParams(params);
                    LogUtil.debug("Remote select payload",""+encryptedParams);
                    return encryptedParams;
                }
            };
            stringRequest.setShouldCache(false);
            // A 55-second timeout with 0 retries, so a slow reply fails once into the error
            // listener and the POST is never resent.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(55000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(stringRequest);

        } catch (Exception e) {
            // An exception while building or queuing the request is only logged; no error actions
            // run in that case.
            LogUtil.logException(e);
        }




    }

    /**
     * Sends the request as a GET with the parameters in the query string, through a default Volley
     * queue and without encrypting the parameters. It always sends "remoteselect", even for
     * RemoteNumRecords. The count it stores is the number of rows returned, and it copies every
     * row into page data with no isFromPage check.
     */
    private void sendLegacyRemoteSelect(String serviceName, String tableName, String where, String order, String fields, int offset, String command, final JsonObject dic){
            JsonObject commandJson = new JsonObject();

            commandJson.put("command", new StringValue("remoteselect"));
            final CommMgrUtil commMgrInstance = CommMgrUtil.getInstance();
            commMgrInstance.setContext(AppExeMain.getInstance());

             JsonObject datasetJson = new JsonObject();
            datasetJson.put("servicename", new StringValue(serviceName));
            datasetJson.put("database", new StringValue(commMgrInstance.getDbName()));
            datasetJson.put("offset", new StringValue(Integer.toString(offset)));
            datasetJson.put("table", new StringValue(tableName));

            if (order != null) {
                datasetJson.put("order", new StringValue(order));
            }

            if (fields != null) {
                datasetJson.put("fields", new StringValue(fields));
            }

            if (where != null && !where.equalsIgnoreCase("NOT_USED") && !where.trim().equalsIgnoreCase("")) {
                datasetJson.put("where", new StringValue(where));
            }
            // The dataset and its checks match sendRemoteSelect, except that there is no "eresp"
            // and no JWT.
            ContentValues params = new ContentValues();
            String body = "";
            params.put("llcommand", "sndmsg");
            params.put("ak", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", ""));
            params.put("command", ((StringValue)commandJson.get("command")).toString());
            params.put("version", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("versionApp", ""));
            params.put("os", "android");

            try {
                params.put("dataset",commMgrInstance.toJson(datasetJson).toString());
            } catch (JSONException e) {
                LogUtil.logException(e);
            }
            params.put("project_id", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectid", ""));

            // build the GET query string
            for (Object s : params.keySet()) {
                try {
                    body = body + "&" + URLEncoder.encode(s.toString(), "UTF-8")+"=" + URLEncoder.encode(params.get(s.toString()).toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
            }

            try{

                requestUrl = new URL(CommMgr.getInstance().llcommUrl + "?" + body.substring(1, body.length()));

            }catch (MalformedURLException e) {
                LogUtil.logException(e);
            }


           final RequestQueue mRequestQueue = Volley.newRequestQueue(AppExeMain.getInstance().getApplicationContext());

            StringRequest stringRequest = new StringRequest(Request.Method.GET, requestUrl.toString(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    mRequestQueue.stop();

                    LogUtil.debug("Answer Of RemoteSelect", response);
                    try{
                        JSONObject rootJSON = new JSONObject(response);
                        String ACK = rootJSON.getString("ret");
                        JSONObject retdic = rootJSON.getJSONObject("retdic");


                        int numRow =0;

                        // Here the count is the length of the rows array, and it is stored before
                        // the rows are copied.
                        if (response.contains("rows")) {
                            JSONArray rowArray = retdic.getJSONArray("rows");
                            numRow = rowArray.length(); //number of records

                            SharedPreferences mPrefs2 = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = mPrefs2.edit();
                            editor.putInt("numrecord", numRow);
                            editor.commit();
                            page.setNumRec(numRow);
                            page.putPageData("__NUMREC__", new NumberValue(numRow));


                            int startRecord = 0;
                            int stopRecord = numRow;


                            if(command.equalsIgnoreCase("RemoteSelect")){
                                for(int jj = startRecord; jj < stopRecord; jj++){
                                    JSONObject jsonObj = (JSONObject) rowArray.get(jj);
                                    JsonObject jsonRec = CommMgrUtil.toValueMap(jsonObj);

                                    String[] keys = jsonRec.keys();
                                    for(String key : keys){
                                        // Every row writes both system entries and page data, so
                                        // with several rows the page keeps the last row's values.
                                        page.addSystemDatabaseEntry(key, jsonRec.get(key));
                                            page.putPageData(key, jsonRec.get(key));
                                    }

                                    if (dic.containsKey("detectRecords")) {
                                        JsonObject recordsAction = ((JsonObject) dic.get("detectRecords")).copy();
                                        // resolve placeholders in the params of each detectRecords action
                                        try{
                                            ActionList innerActions = (ActionList) recordsAction.get("detectRecords");
                                            for(int i=0;i<innerActions.size();i++){
                                                JsonObject actionObject = (JsonObject) innerActions.get(i);
                                                if(actionObject.containsKey("params")){
                                                    JsonObject subActionObject = (JsonObject) actionObject.get("params");
                                                    DataMap actionData = new DataMap(subActionObject);
                                                    String[] keys2 = subActionObject.keys();
                                                    for(String key : keys2){
                                                        String keyName=key;

                                                        if(key.equalsIgnoreCase("record")){
                                                            JsonObject recordObject = (JsonObject) subActionObject.get("record");
                                                            DataMap recordMap = new DataMap(recordObject);
                                                            String[] recordKeys = recordObject.keys();
                                                            for(String recKey : recordKeys){
                                                                String recordValue = recordMap.getString(recKey);
                                                                if(recordValue != null){
                                                                    if(PageUtils.containsDatePlaceholder(recordValue)){
                                                                        recordValue = PageUtils.resolveValue(page.getPageData(), recordValue, null);
                                                                    }
                                                                    if(PlaceholderResolver.isSubstitutable(recordValue)){
                                                                        recordValue = PlaceholderResolver.resolve(recordValue, null);
                                                                    }
                                                                }
                                                                recordMap.putString(recKey, recordValue);
                                                            }
                                                            actionData.put("record", new JsonObject(recordMap));
                                                        }
                                                        String value = actionData.getString(keyName);
                                                        if(value != null){
                                                            if(PageUtils.containsDatePlaceholder(value)){
                                                                value = PageUtils.resolveValue(page.getPageData(), value, null);
                                                            }
                                                            if(PlaceholderResolver.isSubstitutable(value)){
                                                                value = PlaceholderResolver.resolve(value, null);
                                                            }
                                                            // a name/value pair also updates the current page's data
                                                            if(ArrayUtils.contains(keys2,"name")&&ArrayUtils.contains(keys2,"value")&&keyName.equalsIgnoreCase("value")) {
                                                                PageUtils.getCurrentPage().addSystemDatabaseEntry(actionData.getString("name"), new StringValue(value));
                                                                PageUtils.getCurrentPage().putPageData(actionData.getString("name"), new StringValue(value));
                                                                PageUtils.getCurrentPage().putUpdatedData(actionData.getString("name"), new StringValue(value));
                                                            }
                                                        }
                                                        actionData.putString(keyName, value);
                                                    }
                                                    actionObject.put("params", new JsonObject(actionData));

                                                }
                                            }
                                        }catch(Exception e){
                                            LogUtil.logException(e);
                                        }

                                        ActionList actionList = (ActionList) recordsAction.get("detectRecords");
                                        if(actionList != null){
                                            ActionExecutor ae = new ActionExecutor(actionList);
                                            ae.execute();
                                        }



                                    }
                                }
                            }
                        }
                        try{
                            if(ACK.equalsIgnoreCase("ACK")){
                                //Invoke success action list
                                ActionList successActions;
                                // Same ACK rule as the POST path: RemoteSelect with no rows runs
                                // the error list. There is no "detectRecordsRow" handling here.
                                if(command.equalsIgnoreCase("RemoteSelect") && numRow <=0){
                                    successActions = (ActionList) dic.get("error");
                                    ActionExecutor e = new ActionExecutor(successActions);
                                    e.execute();
                                }else{
                                    successActions = (ActionList) dic.get("success");
                                    ActionExecutor e = new ActionExecutor(successActions);
                                    e.execute();
                                }

                            }else if (ACK.equalsIgnoreCase("NACK")) {
                                //Invoke Error Action list
                                if(retdic.has("code")) {
                                    String code = retdic.getString("code");
                                    if (code.equalsIgnoreCase("DOWNTIME_ERROR")) {
                                        String msg = retdic.getString("msg");
                                        new MobAlertDialog(AppMgr.getInstance().getContext(), "Error!!", msg).show();
                                    } else if (code.equalsIgnoreCase("AK_Error")) {
                                        PageUtils.sendSessionExpire();
                                    } else {
                                        if (retdic.has("error_message")) {
                                            PlaceholderResolver.lastValue = retdic.getString("error_message");
                                        }
                                        ActionList errorActions = (ActionList) dic.get("error");
                                        ActionExecutor e = new ActionExecutor(errorActions);
                                        e.execute();
                                    }
                                }else{
                                    if (retdic.has("error_message")) {
                                        PlaceholderResolver.lastValue = retdic.getString("error_message");
                                    }
                                    ActionList errorActions = (ActionList) dic.get("error");
                                    ActionExecutor e = new ActionExecutor(errorActions);
                                    e.execute();
                                }
                            }
                        }catch (Exception e){
                            LogUtil.logException(e);
                            ActionList errorActions = (ActionList) dic.get("error");
                            ActionExecutor e1 = new ActionExecutor(errorActions);
                            e1.execute();
                        }
                    }catch (Exception e){
                        LogUtil.logException(e);
                        ActionList errorActions = (ActionList) dic.get("error");
                        ActionExecutor e1 = new ActionExecutor(errorActions);
                        e1.execute();
                    }




                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            mRequestQueue.stop();
                            // The server body is parsed as JSON for "status" and "message", and
                            // the message is joined with a hint for 404, 401, 400 or 500. A body
                            // that is not JSON, or any other status, leaves "Unknown error". The
                            // error list always runs.
                            String errorMessage = "Unknown error";
                            NetworkResponse networkResponse = error.networkResponse;

                            if (networkResponse == null) {
                                if (error.getClass().equals(TimeoutError.class)) {
                                    errorMessage = "Request timeout";
                                } else if (error.getClass().equals(NoConnectionError.class)) {
                                    errorMessage = "Failed to connect server";
                                }
                            } else {
                                // The response bytes are decoded with the platform's default
                                // charset.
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
                                        errorMessage = message+" Please login again";
                                    } else if (networkResponse.statusCode == 400) {
                                        errorMessage = message+" Check your inputs";
                                    } else if (networkResponse.statusCode == 500) {
                                        errorMessage = message+" Something is getting wrong";
                                    }
                                } catch (JSONException e) {
                                    LogUtil.logException(e);
                                }
                            }
                            LogUtil.info("Volley Error", errorMessage);
                            error.printStackTrace();
                            ActionList errorActions = (ActionList) dic.get("error");
                            ActionExecutor e1 = new ActionExecutor(errorActions);
                            e1.execute();
                        }
                    });
            stringRequest.setShouldCache(false);
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(55000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            mRequestQueue.add(stringRequest);

    }
    /**
     * Reports a finished remote count to ActionMgr as if it were a server response. comReqId must
     * parse as an int; it is the id produced by generateRequestId and registered in countRecords.
     * errorText "MissingParameter" and statusCode 202 are set whether or not the result was
     * accepted.
     */
    public void sendResult(boolean result,String comReqId){
        LogUtil.debug("dbtrace","send Result is called");
        CommServerHandler communication = new CommServerHandler();
        CommServerHandler.ResponseData data = communication.createResult();
        data.requestId = Integer.parseInt(comReqId);
        data.accepted = result;
        data.errorText = "MissingParameter";
        data.statusCode = 202;

        ActionMgr.getInstance().onServerResponse(data);
    }



}
