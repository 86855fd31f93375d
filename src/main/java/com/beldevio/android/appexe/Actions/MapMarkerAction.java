/*
 * Carries out map actions described by a JSON action object against a MobMap2 view, which the
 * constructor looks up on the page by the action's "name" value. Each public method checks
 * enabled, performs one map operation and usually passes the map's return code through release,
 * which nulls the held references, so an instance serves a single call. addMarker gets coordinates
 * from page data or by geocoding an address over HTTP, saves the marker as a row in the
 * "spotdetail" table, then draws it; removeMarker deletes that row and hides the marker. Early
 * exits return -1.
 */
package com.beldevio.android.appexe.Actions;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.google.android.gms.maps.model.LatLng;
import com.beldevio.android.appexe.UIParts.MobMap2;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.DbManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.SharedCounter;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.LogUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import settings.AppSettings;
import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;
import properties.PropertyReader;

public class MapMarkerAction {

	private JsonObject actionData;
	private ActionList actionContext;
	private PageContext page;
	private MobMap2 mapView;
	/**
	 * Cleared by the constructor when the view lookup throws, finds no view or actionData is null;
	 * the public methods check it before touching mapView.
	 */
	private boolean enabled = true;
	
	/**
	 * Any exception while resolving the view is logged and disables the action instead of
	 * propagating, so callers always get an instance back.
	 */
	public MapMarkerAction (JsonObject actionData, ActionList actionContext, PageContext page){
		this.actionData = actionData;
		this.actionContext = actionContext;
		this.page = page;
		
		try{
			this.mapView = ((MobMap2)page.findViewById(PageUtils.getViewId(PageUtils.getFormValue(actionData, "name"))));
		}catch(Exception e){
			LogUtil.logException(e);
			this.enabled = false;
		}
		
		if(enabled){
			if(mapView == null){
				enabled = false;
			}
			
			if(actionData == null){
				enabled = false;
			}
		}
	}
	
	// Escapes single quotes so the value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		// For example it's becomes it''s, which keeps the quote inside the markerid='...' clauses
		// built below.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Returns the first geocoding result's lat/lng, or null when the request fails, the reply is
	 * not HTTP 200, the JSON can't be parsed or the service reports an error.
	 */
	private LatLng geocodeAddress(String locationName) {
		try {
			LatLng result = null;

			SharedPreferences settings = AppExeMain.getInstance()
					.getSharedPreferences("CommSettings", Context.MODE_PRIVATE);

			// The address is URL encoded, with spaces as %20, so it can sit in the query string.
			locationName = URLEncoder.encode(locationName, "UTF-8").replace("+", "%20");

			// The base URL and API key come from the CommSettings preferences, with the public
			// Maps host as the base default; the encoded address is placed between single quotes.
			URL url = new URL(settings.getString("googleMapsURL", "https://maps.google.com") + "/maps/api/geocode/json?address='" + locationName.trim()+ "'"+ "&sensor=false&key="+ settings.getString("googleAppKey", ""));
			final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(15 * 1000);
			conn.setConnectTimeout(15 * 1000);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			conn.setDoOutput(true);
			String resultS = "";
			int responceCode = -1;
			String responceString = "";
			responceCode = conn.getResponseCode();
			// On any other status resultS stays empty, the parse block is skipped and result stays
			// null.
			if (responceCode == HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				while ((responceString = br.readLine()) != null) {
					resultS += responceString;
				}
			}
			try {
				if (!resultS.equalsIgnoreCase("")) {
					JSONObject jsonResult = new JSONObject(resultS);
					// An error reply stores its status and message under __ERR_CODE__ and
					// __ERR_MSG__ in CommSettings so other code can read why the lookup failed.
					if (resultS.contains("error_message")) {
						String errorMsg = "", errorCode = "";
						errorMsg = jsonResult.getString("error_message");
						errorCode = jsonResult.getString("status");
						AppMgr.getInstance().getContext()
								.getSharedPreferences("CommSettings",
										Context.MODE_PRIVATE).edit()
								.putString("__ERR_CODE__", errorCode)
								.commit();
						AppMgr.getInstance().getContext()
								.getSharedPreferences("CommSettings",
										Context.MODE_PRIVATE).edit()
								.putString("__ERR_MSG__", errorMsg)
								.commit();
						return null;
					}
					// Only index 0 of results is read; an empty array throws JSONException, which
					// is logged and leaves result null.
					JSONArray resultMap = ((JSONArray) jsonResult.get("results"));
					double dLongitude = resultMap.getJSONObject(0)
							.getJSONObject("geometry")
							.getJSONObject("location")
							.getDouble("lng");
					double dLatitude = resultMap.getJSONObject(0)
							.getJSONObject("geometry")
							.getJSONObject("location")
							.getDouble("lat");
					LogUtil.verbose("latitude", "" + dLatitude);
					LogUtil.verbose("longitude", "" + dLongitude);

					result = new LatLng(dLatitude, dLongitude);
				}
			} catch (JSONException e) {
				LogUtil.logException(e);
			}

			return result;
		} catch (Exception e) {
			LogUtil.logException(e);
		}
		return null;
	}
	
	/**
	 * Drops the action, context, page and view references and hands back retVal unchanged; enabled
	 * is not reset, so the instance should not be reused afterwards.
	 */
	private int release(int retVal){
		actionData = null;
		actionContext = null;
		page = null;
		mapView = null;
		return retVal;
	}
	
	public int addMarker() {
		
		if(!enabled)
			return release(-1);

		// The callout stays off unless the action sets canShowCallout.
		boolean showCallOut = false;
		if(actionData.containsKey("canShowCallout"))
			showCallOut = PropertyReader.getBoolean(actionData, "canShowCallout");

		// A marker without markerid is rejected because the id keys both the database row and the
		// marker on the map.
		String aID = PageUtils.getFormValue(actionData, "markerid");
		if(aID == null)
			return release(-1);

		String mType = PageUtils.getFormValue(actionData, "markerType");

		String nMarkerImage = PageUtils.getFormValue(actionData, "anchorX");
		String nMardkeImage = PageUtils.getFormValue(actionData, "anchorY");

		String nImage2 = "";
		// Image names are built as filename plus extension, for example filename pin and fileext
		// png give pin.png.
		if(actionData.containsKey("markerfile")) {
			JsonObject fileDef = (JsonObject)actionData.get("markerfile");
			nImage2 = PageUtils.getFormValue(fileDef, "filename") + "." + PageUtils.getFormValue(fileDef, "fileext");
		}

		String nImageOne = "";
		if(actionData.containsKey("leftViewImage")) {
			JsonObject fileDef = (JsonObject)actionData.get("leftViewImage");
			nImageOne = PageUtils.getFormValue(fileDef, "filename") + "." + PageUtils.getFormValue(fileDef, "fileext");
		}

		String nImageTwo = "";
		if(actionData.containsKey("rightViewImage")) {
			JsonObject fileDef = (JsonObject)actionData.get("rightViewImage");
			nImageTwo = PageUtils.getFormValue(fileDef, "filename") + "." + PageUtils.getFormValue(fileDef, "fileext");
		}

		String nLattitude = "";
		String nLongitude = "";
		// Both keys must be present; if the page's own data resolves the latitude to an empty
		// string, both values are resolved again against the current page's data.
		if(actionData.containsKey("lattitude") && actionData.containsKey("longitude")) {
			nLattitude = PageUtils.resolveValue(page.getPageData(), PageUtils.getFormValue(actionData, "lattitude"), null);
			nLongitude = PageUtils.resolveValue(page.getPageData(), PageUtils.getFormValue(actionData, "longitude"), null);
			if(nLattitude.equalsIgnoreCase("")){
				nLattitude =  PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), PageUtils.getFormValue(actionData, "lattitude"), null);
				nLongitude = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), PageUtils.getFormValue(actionData, "longitude"), null);
			}
		}

		// A non-empty address overrides any latitude and longitude resolved above; if geocoding
		// returns null the method returns -1.
		if(actionData.containsKey("address")) {
			String addr = PageUtils.resolveValue(page.getPageData(), PageUtils.getFormValue(actionData, "address"), null);
			if(!addr.equalsIgnoreCase("")) {

				LatLng crd = geocodeAddress(addr);

				if (crd == null)
					return -1;

				nLattitude = "" + crd.latitude;
				nLongitude = "" + crd.longitude;
			}
		}

		// Reject coordinates given as a "lat, lng" pair in a single field
		Pattern decimalPattern = Pattern.compile("([+-]?\\d+\\.?\\d+)\\s*,\\s*([+-]?\\d+\\.?\\d+)");
		// For example 12.5, 77.6 matches and nulls the field; each number needs at least two
		// digits, so 5,6 does not match.
		if(decimalPattern.matcher(nLattitude).find())
			nLattitude = null;
		if(decimalPattern.matcher(nLongitude).find())
			nLongitude = null;


		if(nLattitude == null || nLongitude == null)
			return release(-1);

		String aTitle;
		if(actionData.containsKey("title")) {
			aTitle = PageUtils.getFormValue(actionData, "title");
		}else
			aTitle = "";

		String aSubTitle;
		if(actionData.containsKey("subtitle")) {
			aSubTitle = PageUtils.getFormValue(actionData, "subtitle");
		}else
			aSubTitle = "";


		String theID = aID;

		// Only values containing a placeholder are resolved against page data; plain values are
		// used as written, and the same applies to title and subtitle below.
		if(PageUtils.containsDatePlaceholder(aID))
			theID = PageUtils.resolveValue(page.getPageData(), aID, null);

		String aTitleStr = aTitle;

		if(PageUtils.containsDatePlaceholder(aTitle))
			aTitleStr = PageUtils.resolveValue(page.getPageData(), PageUtils.getFormValue(actionData, "title"), null);

		String aSTitleStr = aSubTitle;

		if(PageUtils.containsDatePlaceholder(aSubTitle))
			aSTitleStr = PageUtils.resolveValue(page.getPageData(), PageUtils.getFormValue(actionData, "subtitle"), null);

		// leftView and rightView, when present, replace the image names taken from leftViewImage
		// and rightViewImage.
		if(actionData.containsKey("leftView")){
			nImageOne = PageUtils.resolveValue(page.getPageData(), PageUtils.getFormValue(actionData, "leftView"), null);
		}
		if(actionData.containsKey("rightView")){
			nImageTwo = PageUtils.resolveValue(page.getPageData(), PageUtils.getFormValue(actionData, "rightView"), null);
		}

		// An unresolved title becomes the coordinates when the callout is shown, for example 12.5
		// 77.6, and an empty string otherwise.
		if(aTitleStr == null)
			aTitleStr = (showCallOut ? nLattitude + " " + nLongitude : "");

		if(aSTitleStr == null)
			aSTitleStr = "";

		String aLocName = "";
		// The location name is the address text if one was given, otherwise a reverse geocode of
		// the coordinates; an empty result or any exception falls back to the subtitle.
		try {
			if (actionData.containsKey("address"))
				aLocName = PageUtils.resolveValue(page.getPageData(), PageUtils.getFormValue(actionData, "address"), null);
			else aLocName = MobMap2.reverseGeocode(Double.parseDouble(nLattitude), Double.parseDouble(nLongitude));

			if(aLocName.equalsIgnoreCase(""))
				aLocName = aSTitleStr;
		} catch(Exception ex) {
			aLocName = aSTitleStr;
		}


		// The static counter is shared across instances and gives each stored record a new id
		// value.
		SharedCounter.value ++;
		// Collect Data to Be Stored
		final JsonObject allData = new JsonObject();
		allData.put("id", new StringValue("" + SharedCounter.value));
		allData.put("markerid", new StringValue(theID));
		allData.put("locname", new StringValue(aLocName));
		allData.put("title", new StringValue(aTitleStr));
		allData.put("subtitle", new StringValue(aSTitleStr));
		allData.put("latitude", new StringValue(nLattitude));
		allData.put("longitude", new StringValue(nLongitude));
		// The stored row always has callout and visible set and limitzoom 5, whatever showCallOut
		// is.
		allData.put("callout", new NumberValue(true));
		allData.put("limitzoom", new StringValue("5"));
		allData.put("visible", new NumberValue(true));

		// Custom markers also store their marker file, anchors and side images and are drawn with
		// addMarkerWithIcons; other types use addMarker.
		if (mType != null && mType.equalsIgnoreCase("Custom")) {
			allData.put("markertype", new StringValue("Custom"));
			allData.put("markerfile", new StringValue(nImage2));
			allData.put("anchorx", new StringValue(nMarkerImage));
			allData.put("anchory", new StringValue(nMardkeImage));

			allData.put("leftviewimage", new StringValue(nImageOne));
			allData.put("rightviewimage", new StringValue(nImageTwo));

			// Store or update the marker in the "spotdetail" table
			try {
				// An existing row with this markerid is updated, otherwise a new row is inserted,
				// so one row is kept per marker id.
				Cursor c = DbManager.getInstance().query("spotdetail", null, "markerid='"+escapeSql(theID)+"'", null, null, null, null);
				if (c.moveToFirst() && c.getCount() != 0)
					DbManager.getInstance().updateRecord(page.getPageData(), "spotdetail", allData, "markerid='"+escapeSql(theID)+"'");
				else
					DbManager.getInstance().insertRecord("spotdetail", allData);
			} catch(IllegalStateException e) {
				// Only IllegalStateException is caught here; the marker is still drawn after it is
				// logged.
				LogUtil.verbose(e + "", e.getMessage());
			}

			return release(mapView.addMarkerWithIcons(nLattitude, nLongitude, aTitleStr, aSTitleStr, theID, nImageOne, nImageTwo, showCallOut, actionContext, nImage2, nMarkerImage, nMarkerImage));
		}

		// Store or update the marker in the "spotdetail" table
		try {
			Cursor c = DbManager.getInstance().query("spotdetail", null, "markerid='"+escapeSql(theID)+"'", null, null, null, null);
			if (c.moveToFirst() && c.getCount() != 0)
				DbManager.getInstance().updateRecord(page.getPageData(), "spotdetail", allData, "markerid='"+escapeSql(theID)+"'");
			else
				DbManager.getInstance().insertRecord("spotdetail", allData);
		} catch(IllegalStateException e) {
			LogUtil.verbose(e + "", e.getMessage());
		}

		return release(mapView.addMarker(nLattitude, nLongitude, aTitleStr, aSTitleStr, theID, nImageOne, nImageTwo, showCallOut, actionContext));
	}
	
	/**
	 * Clears the route drawn on the map and returns its result code.
	 */
	public int getMapState(){
		
		if(!enabled)
			return release(-1);
		
		return release(mapView.clearRoute());
	}
	
	/**
	 * Hides the currently shown marker.
	 */
	public int getMapCenter(){
		
		if(!enabled)
			return release(-1);
		
		return release(mapView.hideCurrentMarker());
	}
	
	/**
	 * Removes the scope view from the map.
	 */
	public int getMapMode(){
		if(!enabled)
			return release(-1);
		
		boolean bShowScopeValue = AppSettings.scopeViewEnabled;
        return release(mapView.removeScopeView());
	}
	
	
	// Moves the map to the last location stored in the settings.
	public int updateLocation() {
		if(!enabled)
			return release(-1);
		
		// Reads the last latitude and longitude saved as strings under __LAT__ and __LONG__; an
		// empty latitude returns -1 without moving the map.
		String lat = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("__LAT__", "");
		if(lat.equalsIgnoreCase(""))
			return -1;
		else {
			return release(mapView.moveToCoordinates(Double.parseDouble(AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("__LAT__", "")), Double.parseDouble(AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("__LONG__", ""))));
		}
	}
	
	public int getMapRegion() {
		
		if(!enabled)
			return release(-1);
		
		boolean bShowScopeValue = AppSettings.scopeViewEnabled;
		// Both branches show the scope view; references are dropped only when scopeViewEnabled is
		// set.
		if (bShowScopeValue) 
			return release(mapView.showScopeView());
        else 
        	return mapView.showScopeView();
	}
	
	public int removeMarker(){
		
		if(!enabled)
			return release(-1);
		
		String aID = PageUtils.getFormValue(actionData, "markerid");
		if(aID == null)
			return release(-1);
		
		String theID = aID;
		
		if(PageUtils.containsDatePlaceholder(aID))
			theID = PageUtils.resolveValue(page.getPageData(), aID, null);
		// The database row is deleted before the marker is hidden, using the same resolved id that
		// addMarker stored.
		DbManager.getInstance().deleteRecords("spotdetail", "markerid='"+escapeSql(theID)+"'");
		
		return release(mapView.hideMarker(theID));
	}
	
	public int getMapBounds(){
		if(!enabled)
			return release(-1);
		
		return release(mapView.clearMap());
	}
	
	public int showLocation() {
		
		if(!enabled)
			return release(-1);
		
		// The location name, after placeholder resolution, is passed to the map as an address to
		// move to.
		String aName = PageUtils.getFormValue(actionData, "locationName");
		if(aName == null)
			return release(-1);
		
		String rsltName = aName;
		
		if(PageUtils.containsDatePlaceholder(aName))
			rsltName = PageUtils.resolveValue(page.getPageData(), aName, null);
		
		return release(mapView.goToAddress(rsltName));
	}
	
	public int showRoute(JsonObject action) {
		
		if(!enabled)
			return release(-1);
		
		// Both endpoints are required; either missing returns -1.
		String aSource = PageUtils.getFormValue(actionData, "fromLocation");
		if(aSource == null)
			return -1;
		
		String aDest = PageUtils.getFormValue(actionData, "toLocation");
		if(aDest == null)
			return -1;
		
		// With no trafic value the route mode defaults to walk.
		String traf = PageUtils.getFormValue(actionData, "trafic");
		if(traf == null)
			traf = "walk";
		
		String rsltSource = aSource;
		String rsltDest = aDest;
		
		if(PageUtils.containsDatePlaceholder(aSource))
			rsltSource = PageUtils.resolveValue(page.getPageData(), aSource, null);
		if(PageUtils.containsDatePlaceholder(aDest))
			rsltDest = PageUtils.resolveValue(page.getPageData(), aDest, null);
		
		boolean highways = PropertyReader.getBoolean(actionData, "highway");
		
		// The nested actions object of the passed action, not of actionData, is handed to the map
		// along with the route settings.
		return release(mapView.showRoute(rsltSource, rsltDest, traf, highways, (JsonObject) action.get("actions")));
	}
}
