/*
 * Shows rows of a remote database table as a list, either flat and paged or grouped into accordion
 * sections, and rebuilds that list on reload. A reload clears the grouping map, reads the column
 * list from the local table definition and sends a query tagged with a request id. Query results
 * come back through the callback field into loadRows. loadRows then fills rowDataStore and either
 * renders the list or builds grouped sections. The page context holds the where clause, order and
 * field list that applyFilter and buildFieldsFromTable change and queryRemote reads.
 */
package com.beldevio.android.appexe.UIParts.ListFactory;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import data.DataMap;
import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.Value;

import android.content.Context;
import android.widget.LinearLayout;

import com.beldevio.android.appexe.Actions.ContDBAction;
import com.beldevio.android.appexe.UIParts.MobAlertDialog;
import com.beldevio.android.appexe.UIParts.MobButton;
import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.UIParts.listeners.RemoteDBCallBackListener;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgrUtil;
import com.beldevio.android.appexe.core.CommServerProtocol.CommServerHandler;
import com.beldevio.android.appexe.core.DbManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.EncodedTables;
import com.beldevio.android.appexe.utils.LogUtil;

import app.state.PlaceholderResolver;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobRemoteDBTableViewV2 extends DBListView {

    /**
     * Registered with the response handler under a fresh request id in every queryRemote call; it
     * routes query results to loadRows and errors to showQueryError.
     */
    private RemoteDBCallBackListener callback = null;
    /**
     * Column used to group rows in accordion mode; it stays null when the params have no usable
     * Group entry.
     */
    private String groupByField = null ;
    /**
     * Compared against shownCount in showMoreRows to decide whether another page exists.
     */
    int totalRows = 0;
    /**
     * Grouped rows keyed by the value of groupByField, in arrival order within each key;
     * reloadList empties it before each fresh query.
     */
    private ListMultimap<String, Object> rowMap = ArrayListMultimap.create();

    public MobRemoteDBTableViewV2(Context context, JsonObject params, PageContext page) {
        super(context, params, page, 5);

        // The first entry of the Group list supplies the grouping column with its brackets
        // removed, so "[dept]" becomes "dept".
        if(params.containsKey("Group")) {
            ActionList groupBy = (ActionList) params.get("Group");
            JsonObject groupEntry = (JsonObject) groupBy.get(0);
            if (groupEntry.containsKey("Groupby")) {
                groupByField = groupEntry.get("Groupby").toString();
                groupByField = groupByField.replace("[", "");
                groupByField = groupByField.replace("]", "");
            }
        }

        callback = new RemoteDBCallBackListener() {
            @Override
            public void onDataResult(JSONArray rows) {
                loadRows(context, params, page, rows);
            }

            @Override
            public void onCountResult(int count) {

            }

            @Override
            public void OnErrorCallback(CommServerHandler.ResponseData response) {

                MobRemoteDBTableViewV2.this.page.getServiceName().equalsIgnoreCase("beldevio");

                // Any server error reported for this request replaces the list with the blank
                // layout after the alert.
                showQueryError();
            }
        };
    }

    private void showAlert(String title, String message) {
        // Uses the context held by AppMgr rather than this view's context.
        MobAlertDialog mobAlertDialog = new MobAlertDialog(AppMgr.getInstance().getContext(), title, message);
        mobAlertDialog.show();
    }

    @Override
    public boolean isPaginated() {
        // Paging is offered only while the app reports itself online.
        if (!AppMgr.getInstance().isOnline()){
            return  false;
        }

        return true;
    }

    @Override
    protected boolean loadData() {
        // The rows are not available when this returns; they arrive later through the callback.
        reloadList();

        return false;
    }

    @Override
    public void showMoreRows() {
        if (isPaginated()) {
            // Removes the existing more-rows button before the next page is requested.
            MobButton moreRowsBtn = (MobButton) getListView().findViewById(65535);
            if (moreRowsBtn != null) {
                getListView().removeView(moreRowsBtn);
            }

            // For example, with shownCount 25 and totalRows 60 the check is 50 < 60, so
            // hasMoreRows becomes true.
            hasMoreRows = (shownCount + 25 < totalRows);

            queryRemote(buildSelectQuery());
        }
    }

    public void loadRows(Context context, JsonObject params, PageContext page, JSONArray rows) {

        if (rows != null && rows.length() > 0) {
            totalCount = rows.length();
            // Accordion mode keeps every row returned and does not drop a final row.
            if(isAccordian) {
                try {
                    for (int i = 0; i < totalCount; i++) {
                        // Each row is stored under the key nextRowIndex + i, and it is also
                        // converted a second time for the grouping map.
                        rowDataStore.put(Integer.toString(nextRowIndex + i), CommMgrUtil.toValueMap((JSONObject) rows.get(i)));

                        JsonObject objectMap = CommMgrUtil.toValueMap((JSONObject) rows.get(i));
                        // Rows with the same group value collect under one key. If groupByField is
                        // null or missing from the row, the lookup throws and the catch below
                        // handles it.
                        rowMap.put(objectMap.get(groupByField).toString(), objectMap);

                        shownCount++;
                    }
                } catch (Exception e) {
                    LogUtil.logException(e);
                    showQueryError();
                }
                // Runs even after a conversion failure, using whatever rows were grouped before
                // the failure.
                populateTable(context, params, page, rowMap, 0);

            }
            else {
                // the last row only signals that more rows are available
                if (totalCount > 25) {
                    // For example, 26 rows arrive: 25 are stored under nextRowIndex through
                    // nextRowIndex + 24, and shownCount grows by 25.
                    totalCount = totalCount - 1;
                }
                try {
                    for (int i = 0; i < totalCount; i++)
                        rowDataStore.put(Integer.toString(nextRowIndex + i), CommMgrUtil.toValueMap((JSONObject) rows.get(i)));
                    shownCount += totalCount;
                } catch (Exception e) {
                    LogUtil.logException(e);
                    // The detailed alert appears only when EncodedTables.keysLoaded is set; either
                    // way, nothing is rendered.
                    if (EncodedTables.keysLoaded) {
                        StringBuilder s = new StringBuilder();
                        s.append("Select from ");
                        s.append(this.page.getTablename());
                        s.append("(table) where ");
                        s.append(this.page.getWhere());
                        s.append(" returns invalid results. This auto message is for testing instance");
                        s.append("and is not available on production instance.");
                        MobAlertDialog malert = new MobAlertDialog(AppMgr.getInstance().getContext(), "Query Error on " + this.page.getServiceName(), s.toString());
                        malert.show();
                    }
                    // Leaves the current list untouched, and rows already stored before the
                    // failure stay in rowDataStore.
                    return;
                }
                renderList();
            }

        } else {
            // An empty or null result gets the detailed alert only when keys are loaded, but it
            // always gets the generic error and the blank list.
            if (EncodedTables.keysLoaded) {
                StringBuilder s = new StringBuilder();
                s.append("Select from ");
                s.append(this.page.getTablename());
                s.append("(table) where ");
                s.append(this.page.getWhere());
                s.append(" returns zero result. This auto message is for testing instance");
                s.append("and is not available on production instance.");
                MobAlertDialog malert = new MobAlertDialog(AppMgr.getInstance().getContext(), "Query Error on " + this.page.getServiceName(), s.toString());
                malert.show();
            }
            showQueryError();
        }
    }

    /**
     * Returns false, after showing an alert, when the table is unknown locally or has no field
     * definitions; reloadList then shows the blank list instead of querying.
     */
    public boolean buildFieldsFromTable() {
        //if local table is not present disable list view
        if (DbManager.getInstance().findView(page.getTablename()) == null) {
            StringBuilder s = new StringBuilder();
            s.append("Re-check the tablename : ");
            s.append(page.getTablename());
            s.append(" and compare it with page editor. ");
            showAlert("Table Name " + page.getTablename() + " Error", s.toString());
            return false;
        }

        Value[] fields = DbManager.getInstance().findView(page.getTablename()).toArray();
        if (fields == null || fields.length == 0) {
            StringBuilder s = new StringBuilder();
            s.append("Re-check the tablename : ");
            s.append(page.getTablename());
            s.append(" table definitions might be empty ");
            showAlert("Internal Error", s.toString());
            return false;
        }

        StringBuilder fieldnames = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            DataMap dataMap = new DataMap((JsonObject) fields[i]);

            // Each definition entry adds its fieldname to columnNames and maps the name to its
            // dbType in variableScope.
            columnNames.add(dataMap.getString("fieldname"));
            fieldnames.append(dataMap.getString("fieldname"));
            fieldnames.append(",");
            variableScope.putString(dataMap.getString("fieldname"), dataMap.getString("dbType"));

            // A primary field becomes keyPrefix and is left out of headerNames. Only the last
            // primary field seen is kept.
            if(((NumberValue)dataMap.get("primary")).boolValue()){
                keyPrefix = dataMap.getString("fieldname");
            } else {
                headerNames.add(dataMap.getString("dbType"));
            }
        }
        // Drops the trailing comma, turning "a,b," into "a,b". The length check above guarantees
        // at least one name.
        fieldnames.deleteCharAt(fieldnames.length() - 1);
        page.setFields(fieldnames.toString());
        return true;
    }

    public void showQueryError() {
        StringBuilder s = new StringBuilder();
        s.append("Error on ");
        s.append(page.getServiceName());
        s.append(" Select from ");
        s.append(page.getTablename());
        s.append("(table) where ");
        s.append(page.getWhere());
        s.append(" returns invalid results.");
        showAlert("Query Error", s.toString());
        getListView().removeAllViews();
        // Replaces everything in the list with the blank layout, including any rows that were
        // shown.
        getListView().addView(MobListUtils.createRowsLayout(R.layout.blanklist), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public void reloadList() {
        rowMap.clear();
        // The query is built before the field list, but queryRemote reads page.getFields() only
        // after buildFieldsFromTable has set it.
        String select = buildSelectQuery();
        if (buildFieldsFromTable() == true) {
            queryRemote(select);
        } else {
            getListView().removeAllViews();
            getListView().addView(MobListUtils.createRowsLayout(R.layout.blanklist), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Returns the page where clause, resolved against the page data only when it contains a date
     * placeholder.
     */
    public String buildSelectQuery() {
        // Page variables are resolved here; queryRemote resolves the remaining placeholders.
        if (PageUtils.containsDatePlaceholder(page.getWhere())) {
            return PageUtils.resolveValue(page.getPageData(), page.getWhere(), null);
        }
        return page.getWhere();
    }

    public void queryRemote(String select) {

        // Clears the last request recorded by ContDBAction before this query is sent.
        ContDBAction.lastRequest = null;

        if (PlaceholderResolver.isSubstitutable(select)) {
            select = PlaceholderResolver.resolve(select, null);
        }

        String reqstID = CommMgr.getInstance().getResponseHandler().generateRequestId(10);
        // The listener is registered before the query goes out, so a response matched by reqstID
        // can find the callback.
        CommMgr.getInstance().getResponseHandler().addDbListener(callback, reqstID);

        // Accordion mode sorts by the grouping column ascending so rows of a group arrive
        // together. Otherwise the page order is used.
        if(isAccordian)
            CommMgr.getInstance().queryRecords(page.getServiceName(), page.getTablename(), select, groupByField+" ASC", page.getFields(), reqstID, 10, 26, shownCount);
        else {
            CommMgr.getInstance().queryRecords(page.getServiceName(), page.getTablename(), select, page.getOrder(), page.getFields(), reqstID, 10, 26, shownCount);
        }
    }

    /**
     * Returns -1 when the filter has neither remotewhere nor order, and 1 otherwise. The new where
     * clause or order applies to the next query built.
     */
    public int applyFilter(JsonObject filter) {
        DataMap dataMap = new DataMap(filter);
        String remoteWhere = dataMap.getString("remotewhere") ;
        String order = dataMap.getString("order") ;

        if (remoteWhere == null && order == null)
        {
            return -1;
        }

        if (remoteWhere != null)
            page.setWhere(remoteWhere);
        if (order != null)
            page.setOrder(order);
        buildSelectQuery();

        return 1;
    }


}
