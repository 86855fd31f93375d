/*
 * Places spot markers on a map from the spot database held by SpotDatabaseManager. The constructor
 * asks the manager whether this map uses the local spot database. If it does, the constructor
 * splits the manager's groups into the entry named after the map and the rest. The manager's
 * initialize must have run first, because the name lists it reads are created there. initMapSpots
 * then loads spot rows for the map through a callback, and addMarkers turns each row that has a
 * position and a marker id into a MobMap2 marker, also recording its zoom limit and grouping.
 */
package com.beldevio.android.appexe.UIParts.MapSpotDatabase;

import com.google.android.gms.maps.MapView;
import com.beldevio.android.appexe.UIParts.MobMap2;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.utils.LogUtil;

import data.DataMap;

import properties.PropertyReader;

import model.JsonObject;

public class MapSpotController {

	/**
	 * Cleared when the map has no local spot mode or the manager returns no groups.
	 */
	boolean usingSpotDb;
	private MapView mapView;
	MobMap2 mapUI;
	private DataMap localSpotDetails;
	private DataMap remoteSpotDetails;
	/**
	 * Spot rows keyed by spot key; the first row stored for a key is kept.
	 */
	private DataMap markerGroups;
	/**
	 * Spot rows keyed by their markerid value.
	 */
	private DataMap markersById;
	/**
	 * limitzoom per spot key; the first value seen for a key is kept.
	 */
	private DataMap zoomLimits;
	/**
	 * Stands for no spot database mode in spotDbMode.
	 */
	private final int noIndex = -1;
	private DataMap spotDetails; 
	private int spotDbMode;


	/**
	 * spotDetails and mapView are set only on success, and markers are added only when at least
	 * one row came back; a failure changes nothing.
	 */
	private void fetchMapDetails(final MapView view) {
		LogUtil.trace("mapdebug", "getMapDetailsFromDefinition start : " );
		
		SpotDatabaseManager.getInstance().loadSpotDetails(mapUI.getName(), new SpotDetailsCallback() {
			
			@Override
			public void onSuccess(DataMap rows) {
				
				spotDetails = rows;
				mapView = view;
				
				 
				if(spotDetails.size()>0)
					addMarkers(spotDetails);
			}
			
			@Override
			public void onFailure() {
				
				
			}
		});
	}
	/**
	 * Records the zoom limit for every row first, then skips any row whose latitude, longitude or
	 * markerid is missing or empty.
	 */
	private void addMarkers(DataMap spotDetails)
	{
		for (String tempKey:spotDetails.keys()){

			DataMap tempItem = new DataMap( (JsonObject)spotDetails.get(tempKey));
			
			 int limZom = PropertyReader.getInt(tempItem,"limitzoom");
			 if(!zoomLimits.containsKey(tempKey))
				 zoomLimits.putInt(tempKey, limZom);
			
			String lat = PageUtils.getFormValue(tempItem, "latitude");
			if(lat != null && lat.length()> 0 ){
				String lon = PageUtils.getFormValue(tempItem, "longitude");
				if(lon != null && lon.length() > 0 ) {
					String mapAttribId = PageUtils.getFormValue(tempItem, "markerid");
					if(mapAttribId != null && mapAttribId.length() > 0 ) {
						boolean bCallOut = PropertyReader.getBoolean(tempItem, "callout");
						
						LogUtil.debug("mapdebug" ,"updateOwnerView_addMarker ALL passed ");
						if(!markerGroups.containsKey(tempKey))
						{
							markerGroups.put(tempKey, tempItem);
						}
						if(!markersById.containsKey(tempKey))
						{
							markersById.put(mapAttribId, tempItem);
						}
						
						String title = tempItem.getString("title");
						String subtitle = tempItem.getString("subtitle");
						String leftView = tempItem.getString("leftview");
						String rightView = tempItem.getString("rightview");
						String leftAction = tempItem.getString("leftaction");
						String rightAction = tempItem.getString("rightaction");
					

						// Missing text falls back to fixed defaults: "title", "subtitle", and
						// "none" for both views and both actions.
						if(title == null || title.length() <= 0 ) {
							title = "title";
						}
						
						if(subtitle == null || subtitle.length() <= 0 ) {
							subtitle = "subtitle";
						}
						
						if(leftView == null || leftView.length() <= 0 ) {
							leftView = "none";
						}
						
						if(rightView == null || rightView.length() <= 0 ) {
							rightView = "none";
						}
						
						if(leftAction == null || leftAction.length() <= 0 ) {
							leftAction = "none";
						}
						
						if(rightAction == null || rightAction.length() <= 0 ) {
							rightAction = "none";
						}

						// This quoted argument string is only written to the verbose log; the
						// marker itself is added from the separate values below.
						String responseJS="'"+ lat +"','"+ lon +"','"+ title +"','"+ subtitle + "','"+ mapAttribId + "','" + leftView + "','" +leftAction + "','"+ rightView +"','"+ rightAction + "','"+ bCallOut + "'";
						
						LogUtil.verbose("mapdebug", "javascript:spotDatabaseMarker("+ responseJS +")");
						
						if(mapUI!=null)
							mapUI.addMarker(lat, lon, title, subtitle, mapAttribId, leftView, rightView, bCallOut , null);
						
					}
				}
			}
		}
	}
	
	/**
	 * Only local mode is checked. Without it, spotDbMode becomes noIndex and construction stops
	 * with usingSpotDb false and the spot maps left empty.
	 */
	public MapSpotController(MobMap2 mapUIAndroid) {
		
		usingSpotDb= true;
		
		this.mapUI = mapUIAndroid;
		localSpotDetails = new DataMap();
		remoteSpotDetails = new DataMap();
		markerGroups = new DataMap();
		markersById = new DataMap();
		zoomLimits = new DataMap();
		SpotDatabaseManager spMgr = SpotDatabaseManager.getInstance();
		
		boolean usingSpotTB = spMgr.isUsingSpotDatabase(this.mapUI.getName(), SpotDatabaseManager.MODE_LOCAL);
		
		LogUtil.verbose("mapdebug", "MapSpotController isMapUsingSpotDatabase SPOTDBLOCAL : "+usingSpotTB);
		
		this.spotDbMode = usingSpotTB?SpotDatabaseManager.MODE_LOCAL:noIndex;
		
		
		if(this.spotDbMode< 0 ){
			usingSpotDb = false;
			return;
		}
		
		DataMap results = spMgr.getSpotsByType(mapUI.getName(), spotDbMode);
		if(results.size() <= 0 ){
			usingSpotDb = false;
		}
		else{
			// The group stored under this map's name becomes localSpotDetails and is removed, so
			// remoteSpotDetails gets only the other groups.
			if(results.containsKey(mapUI.getName()) ){
				localSpotDetails = (DataMap) results.get(mapUI.getName());
				results.remove(mapUI.getName());
			}
			
			if(results.size() > 0 )
				remoteSpotDetails = results;
		}	
	}
	
	/**
	 * Spot rows are looked up by the MobMap2's name, and markers are added to it once they load.
	 */
	public void initMapSpots(MapView map) {
		fetchMapDetails(map);		
	}
	
}
