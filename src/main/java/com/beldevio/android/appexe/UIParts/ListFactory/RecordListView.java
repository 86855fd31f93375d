/*
 * Shows database records as a scrolling list whose rows come from the server in pages. loadData
 * first builds the column list from the local table definition through setupFields. reloadData
 * then sends a query, and the reply reaches dbCallback under a fresh request id and flows into
 * onRowsLoaded. onRowsLoaded stores the rows in rowDataStore and either renders the list or
 * appends to it. shownCount doubles as the offset of the next page, and showMoreRows sets
 * reloadRequested so the next reply is appended rather than re-rendered. In accordion mode rows
 * are also grouped by a key field and handed to populateTable.
 */
package com.beldevio.android.appexe.UIParts.ListFactory;

import com.google.common.collect.ListMultimap;
import model.JsonObject;
import model.NumberValue;
import model.Value;

import android.content.Context;
import android.os.SystemClock;
import android.widget.LinearLayout;

import com.beldevio.android.appexe.Actions.ContDBAction;
import com.beldevio.android.appexe.UIParts.MobAlertDialog;
import com.beldevio.android.appexe.UIParts.MobButton;
import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.UIParts.listeners.RemoteDBCallBackListener;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.DbManager;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgrUtil;
import com.beldevio.android.appexe.core.CommServerProtocol.CommServerHandler;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.LogUtil;

import data.DataMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordListView extends DBListView {

	/**
	 * Rows grouped by the value of their key field, filled only in accordion mode and passed whole
	 * to populateTable.
	 */
	private ListMultimap<String, Object> rowsByKey;
	/**
	 * Time, in elapsedRealtime milliseconds, of the last query sent; reloadData drops calls that
	 * come less than 1000 ms after it.
	 */
	private long lastLoadTime;
	/**
	 * Set by showMoreRows so that later replies are appended to the existing list instead of
	 * replacing it.
	 */
	private boolean reloadRequested;
	/**
	 * Server-reported record count; only positive counts are stored, and showMoreRows compares it
	 * with shownCount.
	 */
	private int totalRecords;
	private String keyFieldName;
	/**
	 * One listener instance, registered again under a new request id before each count or row
	 * query.
	 */
	private RemoteDBCallBackListener dbCallback;

	protected RecordListView()
	{
		super(null,null,null,0);
		// Forwards remote DB replies to this list.
		dbCallback = new RemoteDBCallBackListener() {
			@Override
			public void onDataResult(JSONArray rows) {
				// Row replies reuse the parent's defaultPageData and page, so onRowsLoaded works
				// against the current page.
				onRowsLoaded(getContext(), defaultPageData, page, rows);
			}

			@Override
			public void onCountResult(int count) {
				// A count reply stores the total and then asks for rows.
				setTotalRecords(count);
			}

			@Override
			public void OnErrorCallback(CommServerHandler.ResponseData response) {

				// An error from the "beldevio" service sets the record limit to -1.
				if(page.getServiceName().equalsIgnoreCase("beldevio")){
					setRecordLimit(-1);
				}
			}
		};
	}
	private void showAlert(String title,String msgStr)
	{
		new MobAlertDialog(AppMgr.getInstance().getContext(),title,msgStr).show();
	}

	/**
	 * Asks the server for the number of records matching the page's where clause, and the reply
	 * arrives at dbCallback.onCountResult. The clause is resolved in two passes, the same steps
	 * reloadData uses: date placeholders through PageUtils first, then any remaining substitutable
	 * text through PlaceholderResolver.
	 */
	private void getNumberofRecords()
	{
		String requestID = CommMgr.getInstance().getResponseHandler().generateRequestId(10);
		CommMgr.getInstance().getResponseHandler().addDbListener(dbCallback, requestID);
		
		String resolvedString =null;
		if(PageUtils.containsDatePlaceholder(page.getWhere()))
		{
			resolvedString = PageUtils.resolveValue(page.getPageData(), page.getWhere(), null);
		}
		else
			resolvedString = page.getWhere();
		
		if(app.state.PlaceholderResolver.isSubstitutable(resolvedString))
		{
			resolvedString = app.state.PlaceholderResolver.resolve(resolvedString, null);
		}
		
		// A resolved clause equal to "null=0", in any letter case, sends no request, so no reply
		// reaches the listener registered above.
		if(!resolvedString.equalsIgnoreCase("null=0")){

			// Only the service name "beldevio" (any case) takes the record-count request that also
			// carries the page order.
			boolean bBeldevioTable = page.getServiceName().equalsIgnoreCase("beldevio");
			if(bBeldevioTable)
			{
				CommMgr.getInstance().getNumberOfRecords(page.getServiceName(), page.getTablename(), resolvedString, requestID,page.getOrder(),3);
			}
			else
				CommMgr.getInstance().getNumberOfRecords(page.getServiceName(),page.getTablename(),resolvedString,requestID,null,3);
		}

	}
	
	/**
	 * Paging applies only while AppMgr reports the device online; offline, showMoreRows does
	 * nothing.
	 */
	@Override
	public boolean isPaginated()
	{
		if(!AppMgr.getInstance().isOnline())
			return false;
	
		return true;
	}
	
	/**
	 * Returns false on both paths, and rows arrive later through dbCallback. When the table
	 * definition is missing, the list is cleared and shows the blank layout instead.
	 */
	@Override
	protected boolean loadData()
	{
	
		
		if(setupFields()) {
			reloadData();
		}
		else{
			getListView().removeAllViews();
			getListView().addView(MobListUtils.createRowsLayout(R.layout.blanklist), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		return false;
	}
	/**
	 * Removes the existing more button (the view with id 65535) and decides hasMoreRows from the
	 * next page of 25. With totalRecords 60, a shownCount of 25 gives 50 < 60 and sets the flag,
	 * while a shownCount of 50 gives 75 and clears it. The reload is throttled like any other, so
	 * a call within a second of the last load sends nothing.
	 */
	@Override
	public void showMoreRows(){

		if (isPaginated()){ 
			MobButton moreButton = (MobButton) getListView().findViewById(65535);
			if (moreButton != null){ 
				getListView().removeView(moreButton);
			}
			if ((shownCount + 25) < totalRecords){ /*if there are more rows*/
				hasMoreRows  = true;
			}
			else { 
				hasMoreRows = false;
			}

			this.reloadRequested = true;
			reloadData();
		}
	}
	/**
	 * Turns one reply page into stored rows, keyed in rowDataStore by index plus nextRowIndex as a
	 * string. Each stored row is counted into shownCount, which is the offset of the next query.
	 */
	public void onRowsLoaded(Context c,JsonObject msg,PageContext layout,JSONArray rowDataArray){

		if(rowDataArray!=null){
			int numberOfRows = rowDataArray.length();
			if(numberOfRows<=0) {
				this.setRecordLimit(0);
			}
			if(numberOfRows > 1000){
				this.setRecordLimit(1000);
			}
			this.totalCount = rowDataArray.length();

			// In accordion mode each row is converted twice: one copy goes to rowDataStore and one
			// is grouped in rowsByKey under its key field value. No 25-row cut is applied here.
			if(isAccordian){
				try {
					for(int index=0;index<this.totalCount;index++){
						this.rowDataStore.put(Integer.toString(index+nextRowIndex), CommMgrUtil.toValueMap((JSONObject)rowDataArray.get(index)));
						JsonObject valueMap = CommMgrUtil.toValueMap((JSONObject)rowDataArray.get(index));
						this.rowsByKey.put(valueMap.get(this.keyFieldName).toString(),valueMap);
						shownCount++;
					}

				} catch (Exception e) {
					// A row that fails conversion stops the loop; rows stored before it stay and
					// are still shown.
					LogUtil.logException(e);
					this.setRecordLimit(-1);
				}

				this.populateTable(c, msg, layout, this.rowsByKey,0);
			}
			else{
				// Queries ask for 26 rows, so a 26th row only signals that more exist. For
				// example, 26 returned rows keep 25 and set hasMoreRows, while 25 or fewer keep
				// all and clear it.
				if(rowDataArray.length()>25)
				{
					this.totalCount = this.totalCount-1;
					this.hasMoreRows = true;

				}
				else
				{this.hasMoreRows = false;}
				try {
					for(int index=0;index<this.totalCount;index++){

						this.rowDataStore.put(Integer.toString(index+nextRowIndex), CommMgrUtil.toValueMap((JSONObject)rowDataArray.get(index)));
						shownCount++;
					}
				} catch (Exception e) {
					LogUtil.logException(e);
					this.setRecordLimit(-1);
				}
				
				// Appends after a showMoreRows request; otherwise renders the list from scratch.
				if (this.reloadRequested){
					this.appendRows(this.getListView());
				}
				else{
					this.renderList();
				}
			}
		}
		else
			this.setRecordLimit(0);
	}

	/**
	 * A count of zero or below leaves the previous total in place. A count above 25 sets
	 * hasMoreRows, but a smaller one does not clear it. A row query follows in every case, subject
	 * to the one-second throttle.
	 */
	public void setTotalRecords(int totalRecords){
		if (totalRecords>0){
			this.totalRecords=  totalRecords;
			if (totalRecords > 25){
				hasMoreRows = true;
			}
		}
		this.reloadData();
	}

	/**
	 * Reads the page table's local definition. Each entry adds its fieldname to columnNames and to
	 * the query field list, and maps fieldname to dbType in variableScope. The primary field
	 * becomes keyPrefix, and every other entry adds its dbType to headerNames. Returns false after
	 * showing an alert when the table is unknown or has no definition.
	 */
	public boolean setupFields(){

		if(DbManager.getInstance().findView(page.getTablename())==null)
		{
			showAlert("Table Name "+page.getTablename()+" Error","Re-check the tablename : "+page.getTablename() + " and compare it with page editor. ");
			return false;
		}
		Value[] definition = DbManager.getInstance().findView(page.getTablename()).toArray();

		if(definition==null) {
			showAlert("Internal Error","Re-check the tablename : "+page.getTablename() + " table definitions might be empty ");
			return false;
		}
		StringBuilder fieldList = new StringBuilder();
		for (Value definition1 : definition) {

			DataMap dbDefinition = new DataMap((JsonObject)definition1);
			this.columnNames.add(dbDefinition.getString("fieldname"));
			fieldList.append(dbDefinition.getString("fieldname")).append(",");
			this.variableScope.putString(dbDefinition.getString("fieldname"),dbDefinition.getString("dbType"));
			if(((NumberValue)dbDefinition.get("primary")).boolValue()) {
				this.keyPrefix = dbDefinition.getString("fieldname");
			}
			else {
				this.headerNames.add(dbDefinition.getString("dbType"));
			}
		}
		try{
			// Drops the trailing comma, so fields id and name give "id,name". An empty definition
			// makes this throw, which is ignored and leaves an empty list.
			fieldList.deleteCharAt(fieldList.length() - 1);

		}catch(Exception e){}
		// reloadData sends this list as the fields to fetch.
		page.setFields(fieldList.toString());

		return true;
	}


	public void setRecordLimit(int limit){
		// No record limit is applied.
	}
	/**
	 * Sends the query for the next page: 26 rows starting at shownCount, with the where clause
	 * resolved as in getNumberofRecords. Accordion mode sorts by the key field ascending;
	 * otherwise the page's own order is used.
	 */
	public void reloadData(){
		// For example, a last load at 5000 ms and a call at 5600 ms give 600 < 1000, and the call
		// is dropped without being queued.
		if (SystemClock.elapsedRealtime()-this.lastLoadTime < 1000){
			return;
		}
		this.lastLoadTime = SystemClock.elapsedRealtime();
		// ContDBAction.lastRequest is cleared before every query sent.
		ContDBAction.lastRequest=null;
		String requestID = CommMgr.getInstance().getResponseHandler().generateRequestId(10);
		CommMgr.getInstance().getResponseHandler().addDbListener(dbCallback,requestID);

		String resolvedString =null;
		if(PageUtils.containsDatePlaceholder(page.getWhere()))
		{
			resolvedString = PageUtils.resolveValue(page.getPageData(), page.getWhere(), null);
		}
		else
			resolvedString = page.getWhere();
		
		if(app.state.PlaceholderResolver.isSubstitutable(resolvedString))
		{
			resolvedString = app.state.PlaceholderResolver.resolve(resolvedString, null);
		}
		
		if(!resolvedString.equalsIgnoreCase("null=0")){
			CommMgr cm = CommMgr.getInstance();
			if(this.isAccordian){
				cm.queryRecords(page.getServiceName(), page.getTablename(), resolvedString,(this.keyFieldName+" ASC"),page.getFields(),requestID,10,26,this.shownCount);
			}else{
				cm.queryRecords(page.getServiceName(), page.getTablename(), resolvedString,page.getOrder(),page.getFields(),requestID,10,26,this.shownCount);
			}
		}
	}

}
