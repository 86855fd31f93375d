package com.beldevio.android.appexe.UIParts.MapSpotDatabase;

import com.beldevio.android.appexe.UIParts.listeners.RemoteDBCallBackListener;
import com.beldevio.android.appexe.core.CommServerProtocol.CommServerHandler;

import data.DataMap;

import org.json.JSONArray;

/**
 * A count reply triggers a row request on "spotdetail" sized by that count. The rows that come
 * back are parsed into a map keyed by id.
 */
class SpotDatabaseManager$1 implements RemoteDBCallBackListener {

	String where;
	SpotDatabaseManager manager;
	SpotDetailsCallback listener;
	
	@Override
	public void onDataResult(JSONArray rowData)
	{
		
		DataMap result = new DataMap();
		result = SpotDatabaseManager.parseRowsFor(manager, rowData);
		if(result.size()<=0)
			listener.onFailure();
		
		listener.onSuccess(result);
		 
	}
	@Override
	public void onCountResult(int count)
	{
		
		if(count<=0)
		{listener.onFailure();}
		
		SpotDatabaseManager.requestRemoteSpotsFor(manager, "spotdetail", where, this, SpotDatabaseManager.getFieldList(manager),count);
	}
	@Override
	public void OnErrorCallback(CommServerHandler.ResponseData respData){
		listener.onFailure();
	}
}
