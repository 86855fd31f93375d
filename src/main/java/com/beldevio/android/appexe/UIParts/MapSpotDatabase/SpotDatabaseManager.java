/*
 * Keeps the spot database state shared by all maps in one instance. initialize reads the
 * spotdetail table definition into fieldMap and fieldList and sets localReady. When ready, it
 * reads the spotgroup table into name lists that link map names to location names and location
 * names to group ids, plus a list of groups tied to no map. MapSpotController then calls
 * isUsingSpotDatabase, getSpotsByType and loadSpotDetails, so initialize must come before those
 * that read the name lists. RemoteSpotDetailsCallback chains a server count request into a row
 * request for spotdetail.
 */
package com.beldevio.android.appexe.UIParts.MapSpotDatabase;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.UIParts.listeners.RemoteDBCallBackListener;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgrUtil;
import com.beldevio.android.appexe.core.CommServerProtocol.CommServerHandler;
import com.beldevio.android.appexe.core.DbManager;
import com.beldevio.android.appexe.utils.LogUtil;

import java.util.ArrayList;

import data.DataMap;

import org.json.JSONArray;
import org.json.JSONObject;

import model.ActionList;
import model.JsonObject;
import model.Value;

public class SpotDatabaseManager 
{	 
	private static final SpotDatabaseManager INSTANCE = new SpotDatabaseManager();
	/**
	 * Comma-separated spotdetail field names from loadDefinitions, sent as the field list of
	 * remote row queries.
	 */
	private String fieldList;
	/**
	 * Location name to group id, from spotgroup rows.
	 */
	private DataMap groupAndLocNameList;
	/**
	 * Map name to location name, for spotgroup rows that name a map.
	 */
	private DataMap uiMapNameList;
	private DataMap remoteNameList;
	/**
	 * Local group rows that name no map; any entry makes isUsingSpotDatabase true for every map.
	 */
	private ArrayList<DataMap> localGroupMapAll ;
	private ArrayList<DataMap> remoteGroupMapAll;
	private DataMap groupDetails;
	private DataMap remoteGroups;
	DataMap groupedByName;
	DataMap groupMap;
	/**
	 * spotdetail field name to dbType, used when reading cursor rows.
	 */
	private DataMap fieldMap;
	public static int MODE_LOCAL = 0;
	public static int MODE_REMOTE = 1;
	boolean localReady = true;
	boolean remoteReady = true;
	
	public static SpotDatabaseManager getInstance()
	{
		return INSTANCE;
	}
	
	public SpotDatabaseManager() {
		localGroupMapAll = new ArrayList<DataMap>();
		remoteGroupMapAll = new ArrayList<DataMap> ();
		
		
	}
	
	/**
	 * Converts server rows into a map keyed by each row's "id" value, dropping the row_index entry
	 * first. Rows without an id are left out, and an exception stops parsing and returns the rows
	 * gathered so far.
	 */
	private DataMap parseRows(JSONArray jsonRows)
	{
		DataMap result = new DataMap();
			
			try
			{
				if (jsonRows!= null) 
				{
					int counter = jsonRows.length();
					
					for (int index = 0; index < counter; index++) 
					{
						JsonObject tmp = CommMgrUtil.toValueMap((JSONObject)jsonRows.get(index));
					
						if (tmp != null) 
						{
							if (tmp.containsKey("row_index"))
								tmp.remove("row_index");
							
							String tempKeyId = PageUtils.getFormValue(tmp, "id");
							if (tempKeyId != null) 
							{	
								result.put(tempKeyId, tmp);
							}
						}
					}
				} 
			}
			catch (Exception e) {
				LogUtil.logException(e);
			}
			return result;
		
		
	}
	
	/**
	 * Builds fieldList and fieldMap from the spotdetail table definition. A missing table, or a
	 * field list that cannot be built, leaves localReady false. With a definition present and
	 * localReady still true, the method returns at once with the list stored.
	 */
	private void loadDefinitions()
	{
		Value[] definition =null;
		
		ActionList definitionTable = DbManager.getInstance().findTable("spotdetail");
		if(definitionTable != null) definition = definitionTable.toArray();
		else{LogUtil.verbose("mapdebug", "detail and group local  definition null"); localReady= false;}
		
		if(definition != null ) {
			
			String tempFieldList = buildFieldList(definition , fieldMap);
			if(tempFieldList == null) { localReady = false; return; }
			if(tempFieldList.length() <=0 ) {localReady = false;}
			this.fieldList = tempFieldList;
			
			if(localReady) return;
			else{ 
				if(fieldList.equalsIgnoreCase(tempFieldList)){
					localReady = true;
					return;
				}	
			}
		}	
		localReady = false;
	}
	
	/**
	 * Appends each fieldname with a comma and, when defn is given, maps the name to its dbType.
	 * The last comma is then removed, so fieldnames id and lat give "id,lat". An empty array makes
	 * that removal throw, and null is returned.
	 */
	private String buildFieldList(Value[] arr,DataMap defn)
	{
		StringBuilder fieldList = new StringBuilder();
		try {
			for (Value definition: arr) {
				
				DataMap dbDefinition = new DataMap((JsonObject)definition);
				if(defn!=null)
				defn.putString(dbDefinition.getString("fieldname"), dbDefinition.getString("dbType"));
				fieldList.append(dbDefinition.getString("fieldname")).append(",");
			}
			fieldList.deleteCharAt(fieldList.length() - 1);
		} catch (Exception e) {
			LogUtil.logException(e);
			return null;
		}
		return fieldList.toString();
	}
	
	/**
	 * Returns a one-entry map from the map UI name to its group, or an empty map when groups is
	 * null. With both name lists filled, the name is followed from map name to location name to
	 * group id, and an unknown group gives an empty map. Otherwise the first group in groups is
	 * used under the fixed key "GoogleMap_01".
	 */
	private DataMap findGroup (DataMap groups,String mapUIName)
	{
		DataMap result = new DataMap();
		if(groups == null ) return result;
		else
		{			
			String groupName = null; 
			Value finalGroup = null;
			LogUtil.verbose("mapdebug", "getGroup GroupAndLocNameListLocal : " + groupAndLocNameList.toString());
			LogUtil.verbose("mapdebug", "getGroup UiMapNameListLocal : " + uiMapNameList.toString());
			if(uiMapNameList.size()>0 && groupAndLocNameList.size()>0 )
			{
				String tempName = PageUtils.getFormValue(uiMapNameList, mapUIName);
				groupName = PageUtils.getFormValue(groupAndLocNameList, tempName );
				LogUtil.verbose("mapdebug", "getGroup GroupAndLocNameListLocal : " + groupAndLocNameList.toString());
				if(groups.containsKey(groupName))
					finalGroup = groups.get(groupName);
				else
					return result;					
			}
			
			else
			{
				mapUIName = "GoogleMap_01";
				String passGroupName = groups.keys()[0];
				finalGroup = groups.get(passGroupName);
			}
			result.put(mapUIName, finalGroup);
		}
		return result;
	}
		
	/**
	 * Copies the group list for the mode into results under each entry's list index as a string.
	 * Null entries are skipped without renumbering, so [g0, null, g2] gives keys "0" and "2".
	 */
	private DataMap collectGroups(DataMap results, int mode)
	{
		if(mode == MODE_LOCAL && localGroupMapAll.size()>0 )
		{
			for(int a=0; a<localGroupMapAll.size() ; a++ )
			if(localGroupMapAll.get(a)!=null)
			results.put(""+a, localGroupMapAll.get(a));
		}
		else if( mode == MODE_REMOTE && remoteGroupMapAll.size()>0 )
		{
			for(int a=0; a<remoteGroupMapAll.size() ; a++ )
			if(remoteGroupMapAll.get(a)!=null)
			results.put(""+a, remoteGroupMapAll.get(a));
		}
		
		return results;
	}
	
	/**
	 * Reads every row of the table matching where into results, keyed by the row's fieldPrefix
	 * value. If the database reports an illegal state, it is re-initialized and the query retried
	 * once. Returns false when the cursor is null or empty, closing it in the empty case.
	 */
	private boolean queryLocalSpots( String tableName, DataMap fieldDefn, String where, String fieldPrefix, DataMap results )
	{
		LogUtil.verbose("mapdebug", "queryLocalDB : start tablename "+tableName+" where ");
		Cursor c=null;
		try{
			c = DbManager.getInstance().query(tableName, null, where, null, null,null,null);
		}
		catch(java.lang.IllegalStateException e)
		{
			DbManager.getInstance().init(AppMgr.getInstance().getContext());
			c = DbManager.getInstance().query(tableName, null, where, null, null,null,null);
		}
		if(c!=null)
		{
			int test = c.getCount();
			
			LogUtil.verbose("mapdebug", "localDBNumberOfResult : "+test);
			if(test <= 0 ) 
			{
				c.close();
				return false;
				
			}
			
			for(int i=0;i<test;i++)
			{
				c.moveToPosition(i);
				JsonObject  rowData = MobListUtils.readCursorRow(c, fieldDefn,fieldPrefix);
				if(rowData != null )
				{
					String keyId = PageUtils.getFormValue(rowData, fieldPrefix);
					results.put(keyId, rowData);
				}
				
			}	
			
		}
		else
		{
			return false;
		}
		c.close();
		return true;
	}
	
	/**
	 * Reads spotgroup rows like queryLocalSpots but also fills the name lists. A row with a
	 * mapname column records locname to group id when locname is set. It then joins
	 * localGroupMapAll when mapname is empty, or records mapname to locname otherwise. A row
	 * without that column always joins localGroupMapAll and records locname to id. Every row also
	 * goes into results by its id.
	 */
	private boolean queryLocalGroups(String tableName, DataMap fieldDefn, String where, String fieldPrefix, DataMap results)
	{
		LogUtil.verbose("mapdebug", "queryLocalDBGroup start");
		Cursor c=null;
		try{
			c = DbManager.getInstance().query(tableName, null, where, null, null,null,null);
		}
		catch(java.lang.IllegalStateException e)
		{
			DbManager.getInstance().init(AppMgr.getInstance().getContext());
			c = DbManager.getInstance().query(tableName, null, where, null, null,null,null);
		}
		if(c!=null)
		{
			int test = c.getCount();
			
			LogUtil.verbose("mapdebug", "queryLocalDBGroup localDBNumberOfResult : "+test);
			if(test <= 0 ) 
			{
				c.close();
				return false;
				
			}
			
			for(int i=0;i<test;i++)
			{
				c.moveToPosition(i);
				JsonObject  rowData = MobListUtils.readCursorRow(c, fieldDefn,fieldPrefix);
				
				if(rowData != null )
				{
					String locName;
					String mapName;
					String locId;
					
					if(rowData.containsKey("mapname"))
					{
						mapName = PageUtils.getFormValue(rowData, "mapname");
						locName = PageUtils.getFormValue(rowData, "locname");
						locId = PageUtils.getFormValue(rowData, fieldPrefix);
						if(locName != null ) 
							groupAndLocNameList.putString(locName, locId);
						
					
						if(mapName == null || mapName.length()<=0) 
						{ 
						this.localGroupMapAll.add( new DataMap(rowData));
						}
						else this.uiMapNameList.putString(mapName, locName);
					}
					else
					{
						this.localGroupMapAll.add( new DataMap(rowData));
						mapName = PageUtils.getFormValue(rowData, "locname");
						locId = PageUtils.getFormValue(rowData, fieldPrefix);
						groupAndLocNameList.putString(mapName, locId); 
					}
					String keyId = PageUtils.getFormValue(rowData, fieldPrefix);
					results.put(keyId, rowData);
				}
				
			}	
			
		}
		else
		{
			return false;
		}
		c.close();
		return true;
	}
	
	/**
	 * Registers the listener under a fresh request id and asks the server for the first totalCount
	 * rows of the table, from offset 0 with no order, limited to the given fields.
	 */
	private void requestRemoteSpots (String tableName, String where, RemoteDBCallBackListener mListener, String fieldList, int totalCount)
	{
			
		String requestId = CommMgr.getInstance().getResponseHandler().generateRequestId(10);
		CommMgr.getInstance().getResponseHandler().addDbListener(mListener, requestId);
		
		CommMgr.getInstance().queryRecords("beldevio", tableName, where, null, fieldList, requestId,10, totalCount,0); 
		 
		   
	}
	
	public boolean isRemoteReady()
	{
		return this.remoteReady;
	}
	
	public boolean isLocalReady()
	{
		return this.localReady;
	}
		
	/**
	 * Local mode returns the local groups keyed by index. Remote mode starts from findGroup's
	 * entry for this map and adds the remote groups into the same map. Any other mode gives an
	 * empty map.
	 */
	public DataMap getSpotsByType(String mapUIName, int mode)
	{
		DataMap result = new DataMap();
		
		if(mode == MODE_LOCAL)
			result = collectGroups(result, MODE_LOCAL);	
			
		else if(mode == MODE_REMOTE){
			result = findGroup(groupedByName, mapUIName);
			result = collectGroups(result, MODE_REMOTE);
		}
		return result;
	}
	
	/**
	 * Looks up the map's location name and filters spotdetail by it, quoted with sqlEscapeString;
	 * an unknown map queries all rows. The listener is called before this returns, either with the
	 * id-keyed rows or with a failure when no rows match.
	 */
	public void loadSpotDetails(String locName, final SpotDetailsCallback listener)
	{
		String where = uiMapNameList.containsKey(locName) ? "locname = " + DatabaseUtils.sqlEscapeString(uiMapNameList.getString(locName)) : null;
		
		DataMap rows = new DataMap();	   
		if(!queryLocalSpots("spotdetail", fieldMap, where, "id", rows))
		{
			listener.onFailure();
			return;
		}
		
		listener.onSuccess(rows);
	}
	
	
	/**
	 * Starts the name lists and definitions empty, then loads definitions. Only if they are ready
	 * are the spotgroup rows read, keyed by groupid.
	 */
	public void initialize()
	{
		this.fieldList = new String();
		groupDetails = new DataMap();
		fieldMap = new DataMap();
		
		uiMapNameList = new DataMap();
		remoteNameList = new DataMap();
		groupAndLocNameList = new DataMap();
		remoteGroups = new DataMap();
		
		groupMap = new DataMap();
		
		
		loadDefinitions();
		LogUtil.verbose("mapdebug", "isLocalSpotDBReady "+ localReady);
		LogUtil.verbose("mapdebug", "isRemoteSpotDBReady "+ remoteReady);
		
		if(localReady)	queryLocalGroups("spotgroup",groupDetails, null, "groupid", groupMap);
		
	}
	
	/**
	 * A non-empty list of map-less local groups makes every map use the spot database, whatever
	 * its name or the mode. Otherwise local mode depends on the map name appearing in a spotgroup
	 * row's mapname, and remote mode returns false.
	 */
	public boolean isUsingSpotDatabase(String mapUINames, int mode)
	{
		if(!localGroupMapAll.isEmpty()) return true;
		LogUtil.verbose("mapdebug", "namelist mapUIName : "+ mapUINames);
		LogUtil.verbose("mapdebug", "namelist local : "+ uiMapNameList.toString());
		LogUtil.verbose("mapdebug", "namelist remote : "+ remoteNameList.toString());
		LogUtil.verbose("mapdebug", "isMapUsingSpotDatabase localGroupMapAll.isEmpty() : "+localGroupMapAll.isEmpty());
		if(mode == MODE_LOCAL)
		{
			return uiMapNameList.containsKey(mapUINames);
		}
		
		return false;
	}

	/**
	 * Drives a two-step server lookup: a count reply requests that many spotdetail rows and
	 * re-registers this same callback. The row reply is then parsed into an id-keyed map for the
	 * listener. where, manager and listener must be set before the first request, since each
	 * callback reads them.
	 */
	static class RemoteSpotDetailsCallback implements RemoteDBCallBackListener {

		String where;
		SpotDatabaseManager manager;
		SpotDetailsCallback listener;
	
		@Override
		public void onDataResult(JSONArray rowData)
		{
		
			DataMap result = manager.parseRows(rowData);
			if(result.size()<=0)
				listener.onFailure();
		
			listener.onSuccess(result);
		 
		}
		@Override
		public void onCountResult(int count)
		{
		
			if(count<=0)
			{listener.onFailure();}
		
			manager.requestRemoteSpots("spotdetail", where, this, manager.fieldList,count);
		}
		@Override
		public void OnErrorCallback(CommServerHandler.ResponseData respData){
			// Any server error reports failure to the listener.
			listener.onFailure();
		}
	}
}
