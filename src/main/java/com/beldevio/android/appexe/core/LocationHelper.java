/*
 * Tracks the device position through the Android LocationManager and pushes each fix the listeners
 * receive into LocationState. start must run first. It stores the context, creates the callback
 * holder, checks location permission, seeds coordinates and an address from the last known fix,
 * and builds one listener: GPS when that provider is enabled, network otherwise. restoreState then
 * loads named ActionLists that the tracking and stop methods hand to ActionMgr at each transition.
 * The tracking methods register the listener, set started and return 1 or a negative code.
 */
package com.beldevio.android.appexe.core;

import androidx.core.content.ContextCompat;
import android.app.PendingIntent;
import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.beldevio.android.appexe.utils.LogUtil;

import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import model.ActionList;
import model.JsonObject;
import app.state.LocationState;

public class LocationHelper {
  /**
   * Eager singleton. The object exists before start, but its state holder, context and location
   * manager stay null until start runs.
   */
  private static final LocationHelper instance = new LocationHelper();

  /**
   * Set to true only after a tracking method finds a provider. start and stopTracking reset it to
   * false.
   */
  private boolean started;
  private LocationManager locationManager;
  /**
   * fixTime and lastTime are both set from the last known fix's epoch milliseconds when tracking
   * starts.
   */
  private Date fixTime;
  Date lastTime;
  private double latitude;
  private double longitude;
  private double altitude;
  private double speed;
  /**
   * Refreshed in start from the system GPS setting. Its value decides which of the two listeners
   * is built.
   */
  private Boolean gpsEnabled = false;
  private Location lastLocation;
  /**
   * Created in start. restoreState and the tracking methods dereference it, so they throw
   * NullPointerException if called before start.
   */
  private TrackingCallbacks state;
  SimpleDateFormat timeFormat;
  private Context context;
  /**
   * start builds at most one listener per call and never clears these fields, so a listener from
   * an earlier call can remain set alongside a new one.
   */
  private LocationListener gpsListener;
  private LocationListener networkListener;
  private HashMap<String, PendingIntent> pendingIntents = new HashMap<String, PendingIntent>();
  private String address;
  private String postalCode;
  /**
   * Public static counter. startTrackingInterval resets it to 0 and raises it to 1 once a location
   * manager is present.
   */
  public static int startAttempts = 0;
  private float accuracy;

  
  
  public static LocationHelper getInstance() {
    return instance;
  }

  /**
   * Reads the secure setting through the stored context, so start must have run. The result
   * reflects the user's GPS setting, not whether a fix exists.
   */
  public Boolean isGpsEnabled(){
	  return Settings.Secure.isLocationProviderEnabled(context.getContentResolver(), LocationManager.GPS_PROVIDER);
  }
  
  public double getAltitude() {
    return altitude;
  }

  public void setAccuracy(float accuracy) {
    this.accuracy = accuracy;
  }

  public boolean isStarted() {
    return started;
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public void start(final Context context) {
    this.context = context;
    List<Address> addresses = null;
    
    state = new TrackingCallbacks();
    started = false;

    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    
    // Permission is requested and then checked at once. checkSelfPermission returns 0 when
    // granted. The method stops only when neither fine nor coarse location is granted, and in that
    // case builds no listener.
    AppExeMain.getInstance().requestPermissionsFor(2);
    
    if (ContextCompat.checkSelfPermission(AppExeMain.getInstance(), android.Manifest.permission.ACCESS_FINE_LOCATION) != 0
			&& ContextCompat.checkSelfPermission(AppExeMain.getInstance(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != 0) {
    	return;
    }
       
    // Uses the GPS provider's cached fix if there is one, otherwise the network provider's. Both
    // may be null, and then only the log line below runs.
    Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    if(location == null)
    	location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    
    if (location != null) {
    	LogUtil.verbose("locdebug", "Location manager location is not null");
    	LogUtil.verbose("locdebug", "Location manager location lat : " + location.getLatitude());
    	LogUtil.verbose("locdebug", "Location manager location long : " + location.getLongitude());
      latitude = location.getLatitude();
      longitude = location.getLongitude();
      speed = location.getSpeed();
      // Reverse geocoding runs only with a network connection. Otherwise the address becomes a
      // fixed not-available text.
      if(AppMgr.getInstance().isNetworkConnected()){
      Geocoder geocoder = new Geocoder(AppMgr.getInstance().getContext(),AppMgr.getInstance().getLocale());
	  try {
		// On IOException, addresses stays null, so addresses.size() below throws
		// NullPointerException. That exception is caught and leaves address and postalCode at
		// their previous values.
		addresses = geocoder.getFromLocation(latitude, longitude, 1);
	  } catch (IOException e) {
	   LogUtil.logException(e);
	  }
	  try{
	  if (addresses.size() > 0) {
		  // Joins the first address line and the sub-admin area with a comma, so parts A and B
		  // give "A,B". A null area yields the text null after the comma.
		  address = addresses.get(0).getAddressLine(0) + "," + addresses.get(0).getSubAdminArea();
		  postalCode = addresses.get(0).getPostalCode();
	  }}catch (IndexOutOfBoundsException e){
		  LogUtil.logException(e);
	  }
	  catch (NullPointerException e){
		  LogUtil.logException(e);
	  }
      } else
    	  address = " Not Available, Not Connected to internet ";
      // Seeds LocationState from the cached fix with an empty address string. postalCode holds
      // whatever this or an earlier lookup set.
      LocationState.getInstance().setValues(location.getLatitude(), location.getLongitude(), location.getSpeed(), new Date(location.getTime()), location.getAltitude(), "", postalCode);
    }else 
    	LogUtil.verbose("locdebug", "Location manager location is null");
    
    // This is an assignment, not a comparison. It stores the setting in gpsEnabled and branches on
    // it, so one of the two listeners is created here.
    if(gpsEnabled = isGpsEnabled()){
    	
    	gpsListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				speed = location.getSpeed();
				altitude = location.getAltitude();
				if(AppMgr.getInstance().isNetworkConnected()){
					Geocoder geocoder = new Geocoder(AppMgr.getInstance().getContext(),AppMgr.getInstance().getLocale());
					List<Address> addresses = null;
					try {
						// Same null handling as in start: a failed lookup leaves addresses null,
						// and the caught NullPointerException keeps the old address.
						addresses = geocoder.getFromLocation(getLatitude(), getLongitude(), 1);
					} catch (IOException e) {
						LogUtil.logException(e);
					}
					    try{
					    if (addresses.size() > 0) {
					    	address = addresses.get(0).getAddressLine(0) + "," + addresses.get(0).getSubAdminArea();
						postalCode = addresses.get(0).getPostalCode();
					    }
					    }catch (IndexOutOfBoundsException e){
					    	LogUtil.logException(e);
					    }
					    catch (NullPointerException e){
					    	LogUtil.logException(e);
					    }
					  } else
					    	address = " Not Available, Not Connected to internet ";
					LocationState.getInstance().setValues(location.getLatitude(), location.getLongitude(), location.getSpeed(), new Date(location.getTime()),
				         		location.getAltitude(), address, postalCode);
			}
			@Override
			public void onProviderDisabled(String provider) {
			}
			@Override
			public void onProviderEnabled(String provider) {            
			}
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {          
			}
    	};
    }
    
    else {
    	
    	networkListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				speed = location.getSpeed();
				altitude = location.getAltitude();
				if(AppMgr.getInstance().isNetworkConnected()){
					try {
						Geocoder geocoder = new Geocoder(getContext(LocationHelper.this), Locale.getDefault());
						List<Address> addresses = geocoder.getFromLocation(getLatitude(), getLongitude(),
						1);
						// An empty result list leaves address and postalCode unchanged.
						if (addresses.size() > 0) {
							address = addresses.get(0).getAddressLine(0) + "," + addresses.get(0).getSubAdminArea();
							postalCode = addresses.get(0).getPostalCode();
						}
					}
					catch(IndexOutOfBoundsException e){
						LogUtil.logException(e);
					}
					catch (NullPointerException e){
						LogUtil.logException(e);
					}
					catch (IOException e) {
						LogUtil.logException(e);
					}
				}
				else
					address = "Not Available, Not connected to internet.";
				LocationState.getInstance().setValues(location.getLatitude(), location.getLongitude(), location.getSpeed(), new Date(location.getTime()),
		         		location.getAltitude(), address, postalCode);
			}
			@Override
			public void onProviderDisabled(String provider) {
			}
			@Override
			public void onProviderEnabled(String provider) {          
			}
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {         
			}
    	};
    	
    }
        
  }

  /**
   * Ignores null input. Otherwise it passes data to the callback holder, which only exists after
   * start.
   */
  public void restoreState(JsonObject data) {
    if (data != null) {
      state.loadState(data);
    }
  }

  public int startTracking() {
    // Runs the alreadyStarted actions before any other check whenever tracking is not yet marked
    // started.
    if (!started && state.hasState("alreadyStarted")) {
    	ActionMgr.getInstance().runActions(state.getState("alreadyStarted"), 1);
    }

    Criteria criteria = new Criteria();
    // With no location manager, or with no listener because start returned early on missing
    // permission, the result is -1. No actions run beyond the one above.
    if (locationManager != null) {
      if(gpsListener == null && networkListener == null){
    	 return -1;
    }
      
      // getBestProvider with an empty Criteria and enabledOnly false considers disabled providers
      // too. So this checks that some provider exists, not that one is enabled.
      if (locationManager.getBestProvider(criteria, false) != null) {
      if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
      {
            // Minimum interval 1 ms and minimum distance 1 m ask for near-continuous updates. The
            // GPS listener is used, with the network listener as fallback when only that one was
            // built.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 1, (gpsListener != null) ? gpsListener : networkListener);
      }
      else if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
      {
    	  locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1, 1, (networkListener != null) ? networkListener : gpsListener);
      }
        // Set even when neither provider is enabled and no request was made.
        started = true;
        // Runs independently of the earlier check, so on a first successful start the
        // alreadyStarted actions run twice.
        if (state.hasState("alreadyStarted")) {
        	ActionMgr.getInstance().runActions(state.getState("alreadyStarted"), 1);
        }

        // Seeds the fields from the cached fix, GPS first and then network, so the getters have
        // values before the first callback.
        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if(lastLocation == null){
        	lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (lastLocation != null) {
          latitude = lastLocation.getLatitude();
          longitude = lastLocation.getLongitude();
          altitude = lastLocation.getAltitude();
          timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
          fixTime = new Date(lastLocation.getTime());
          lastTime = fixTime;
          speed = lastLocation.getSpeed();
          // Unlike start and the listeners, an empty result sets a not-available text here, and
          // postalCode is not updated.
          if(AppMgr.getInstance().isNetworkConnected()){
      	  try {
      			Geocoder geocoder = new Geocoder(AppMgr.getInstance().getContext(), Locale.getDefault());
      			 List<Address> addresses = geocoder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(),
       			 1);
      			 if (addresses.size() > 0) {
      				 address = addresses.get(0).getAddressLine(0) + "," + addresses.get(0).getSubAdminArea();
      			 }
      			 else
      				 address = "Address: Not Available";
      		}
      		catch(IndexOutOfBoundsException e){
      			LogUtil.logException(e);
      		}
      		catch (NullPointerException e){
      			LogUtil.logException(e);
      		}
      		catch (IOException e) {
      			LogUtil.logException(e);
      		}
          }
          else
    			address = "Not Available, Not connected to internet.";
        }
        // ChangeLocation actions run once per successful start, after the fields are seeded.
        if (state.hasState("ChangeLocation")) {
          ActionMgr.getInstance().runActions(state.getState("ChangeLocation"), 1);
        }

        return 1;
      }
      else if (state.hasState("notStarted")) {
      	ActionMgr.getInstance().runActions(state.getState("notStarted"), 1);
      }
    }

    return -1;
  }
  
  // Returns -2 when start() did not create the GPS listener.
  public int startTrackingInterval(float distance)
  {
	  
	  // Reset before any return, so the counter reads 0 after a -2 result and 1 once a location
	  // manager is present.
	  startAttempts = 0;

	    if (!started && state.hasState("alreadyStarted")) {
	    	ActionMgr.getInstance().runActions(state.getState("alreadyStarted"), 1);
	    }

	    Criteria criteria = new Criteria();
	    // These criteria ask for fine accuracy at low power and allow cost. They only feed the
	    // getBestProvider null check below.
	    criteria.setAccuracy(Criteria.ACCURACY_FINE);
	    criteria.setAltitudeRequired(false);
	    criteria.setBearingRequired(false);
	    criteria.setCostAllowed(true);
	    criteria.setPowerRequirement(Criteria.POWER_LOW);

	    // This check comes before the location manager check. A helper whose start built only the
	    // network listener therefore always gets -2 here, even when network updates would work.
	    if(gpsListener == null){
	        return -2;
	      }
	    
	    if (locationManager != null) {
	    	startAttempts = startAttempts + 1;
	    	
	    	try{
	    		    
	    		if(gpsListener == null && networkListener == null)
	    			return -1;
	      if (locationManager.getBestProvider(criteria, false) != null) {
	        
	    	  if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
	          {
	    		  // Asks for updates at most every 1000 ms and only after moving at least distance
	    		  // meters; for example, 25.0f means fixes at least 25 m apart.
	    		  locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, distance, gpsListener);
	          }
	          else if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
	          {
	        	  locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, distance, (networkListener != null) ? networkListener : gpsListener);
	          }	  
	        // As in startTracking, tracking is marked started even if neither provider is enabled.
	        started = true;
	        if (state.hasState("alreadyStarted")) {
	        	ActionMgr.getInstance().runActions(state.getState("alreadyStarted"), 1);
	        }

	        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	        if (lastLocation == null)
	        {
	        	lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); 
	        }
	        
	        // Only the numeric fields and times are refreshed here. address and postalCode keep
	        // their earlier values.
	        if (lastLocation != null) {
	          latitude = lastLocation.getLatitude();
	          longitude = lastLocation.getLongitude();
	          altitude = lastLocation.getAltitude();
	          timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
	          fixTime = new Date(lastLocation.getTime());
	          lastTime = fixTime;
	          speed = lastLocation.getSpeed();
	        }
	        if (state.hasState("ChangeLocation")) {
	          ActionMgr.getInstance().runActions(state.getState("ChangeLocation"), 1);
	        }

	        return 1;
	      }
	      else if (state.hasState("notStarted")) {
	      	ActionMgr.getInstance().runActions(state.getState("notStarted"), 1);
	      }
	      }
	    	
	    	catch(Exception e){
	    		// Any exception in the request path, such as a SecurityException when permission
	    		// is missing, shows this toast and still returns 1.
	    		Toast.makeText(AppExeMain.getInstance(), "Your location is not available, please try again.", Toast.LENGTH_SHORT).show();
	    		return 1;
	    		
	    	}
	    }
	    else{
	    	locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, false), 400, 1.0f, gpsListener);
	    	return 1;
	    }

	    return -1;
  }
 

  public int stopTracking() {
    // Unregisters only when started is true.
    if (started == true) {
      if (gpsListener != null || networkListener != null) {
        // Removes the GPS listener when one exists, otherwise the network listener. Only one
        // listener is passed to removeUpdates.
        locationManager.removeUpdates((gpsListener != null) ? gpsListener: networkListener);
      }
      started = false;
      // notStarted actions run on both branches, after a real stop and after a redundant one. The
      // return value, 1 or -1, tells the two apart.
      if (state.hasState("notStarted")) {
    	  ActionMgr.getInstance().runActions(state.getState("notStarted"), 1);
      }

      return 1;
    } else if (state.hasState("notStarted")) {
    	ActionMgr.getInstance().runActions(state.getState("notStarted"), 1);
    }

    return -1;
  }

  

  /**
   * Holds the six named ActionLists loaded by restoreState. Names are matched case-insensitively,
   * and each slot stays null until a matching key is loaded.
   */
  private class TrackingCallbacks {
    private ActionList notStartedState;
    private ActionList alreadyStartedState;
    private ActionList stopSignificantState;
    private ActionList startSignificantState;
    private ActionList detectChangeState;
    private ActionList changeLocationState;

    /**
     * Unknown names return null, the same as a known name with no loaded list.
     */
    public ActionList getState(String name) {
      ActionList ret = null;
      if (name.equalsIgnoreCase("notStarted")) {
        ret = notStartedState;
      } else if (name.equalsIgnoreCase("alreadyStarted")) {
        ret = alreadyStartedState;
      } else if (name.equalsIgnoreCase("stopSignificantLocation")) {
        ret = stopSignificantState;
      } else if (name.equalsIgnoreCase("startSignificantLocation")) {
        ret = startSignificantState;
      } else if (name.equalsIgnoreCase("detectChangeSignificantLocation")) {
        ret = detectChangeState;
      } else if (name.equalsIgnoreCase("ChangeLocation")) {
        ret = changeLocationState;
      }

      return ret;
    }

    /**
     * Gives the same answer as getState(name) != null for every name, known or unknown.
     */
    public boolean hasState(String name) {
      boolean ret = false;
      if (name.equalsIgnoreCase("notStarted")) {
        ret = (notStartedState == null) ? false: true;
      } else if (name.equalsIgnoreCase("alreadyStarted")) {
        ret = (alreadyStartedState == null) ? false: true;
      } else if (name.equalsIgnoreCase("stopSignificantLocation")) {
        ret = (stopSignificantState == null) ? false: true;
      } else if (name.equalsIgnoreCase("startSignificantLocation")) {
        ret = (startSignificantState == null) ? false: true;
      } else if (name.equalsIgnoreCase("detectChangeSignificantLocation")) {
        ret = (detectChangeState == null) ? false: true;
      } else if (name.equalsIgnoreCase("ChangeLocation")) {
        ret = (changeLocationState == null) ? false: true;
      }

      return ret;
    }

    /**
     * Each matching key overwrites its slot, so with keys that differ only in case, such as
     * notStarted and NOTSTARTED, the one iterated last wins. Slots absent from data keep earlier
     * values, and unmatched keys are ignored. A value that is not an ActionList throws
     * ClassCastException.
     */
    public void loadState(JsonObject data) {
      Iterable<String> keys = data.keySet();
      Iterator<String> it = keys.iterator();

      String key;
      while (it.hasNext()) {
        key = it.next();
        if (key.equalsIgnoreCase("notStarted")) {
          notStartedState = (ActionList) data.get(key);
        } else if (key.equalsIgnoreCase("alreadyStarted")) {
          alreadyStartedState = (ActionList) data.get(key);
        } else if (key.equalsIgnoreCase("stopSignificantLocation")) {
          stopSignificantState = (ActionList) data.get(key);
        } else if (key.equalsIgnoreCase("startSignificantLocation")) {
          startSignificantState = (ActionList) data.get(key);
        } else if (key.equalsIgnoreCase("detectChangeSignificantLocation")) {
          detectChangeState = (ActionList) data.get(key);
        } else if (key.equalsIgnoreCase("ChangeLocation")) {
          changeLocationState = (ActionList) data.get(key);
        }
      }
    }
  }

  /**
   * Static accessors that read or write fields of the given instance. The network listener uses
   * getContext to reach the stored context.
   */
  static Context getContext(LocationHelper locationHelper) {
	return locationHelper.context;
}

static double getLatitude(LocationHelper locationHelper) {
	return locationHelper.latitude;
}

static double getLongitude(LocationHelper locationHelper) {
	return locationHelper.longitude;
}

static void setAddress(LocationHelper locationHelper, String address) {
	locationHelper.address = address;
}

static void setPostalCode(LocationHelper locationHelper, String postalCode) {
	locationHelper.postalCode = postalCode;
}
static String getAddress(LocationHelper locationHelper)
{
	return locationHelper.address;
}
static String getPostalCode(LocationHelper locationHelper)
{
	return locationHelper.postalCode;
}
static void setLatitude(LocationHelper locationHelper, double latitude)
{
	locationHelper.latitude = latitude;
	
}
static void setLongitude(LocationHelper locationHelper, double longitude)
{
	locationHelper.longitude = longitude;
	
}
static void setSpeed(LocationHelper locationHelper, double speed)
{
	locationHelper.speed = speed;
}
static void setAltitude(LocationHelper locationHelper, double altitude)
{
	locationHelper.altitude = altitude;
}
}
