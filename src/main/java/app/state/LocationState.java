/*
 * Holds the last known location readings (coordinates, speed, GPS time, altitude, pincode, address
 * and step count) in static fields. Every LocationState object, including the one returned by
 * getInstance, therefore reads and writes the same values.
 */
package app.state;

import java.util.Date;

/**
 *
 * Stores location data
 *
 */
public class LocationState {
  private static double latitude;
  private static double longitude;
  private static double speed;
  private static Date gpsDate;
  private static double altitude;
  private static String pincode;
  public static float stepCount;
  private static String address;

  private final static LocationState instance = new LocationState();

  public static LocationState getInstance()
  {
    return instance;
  }

  /**
   * Zeroes the numbers, empties the two strings and stamps the current time into gpsDate;
   * stepCount keeps its value.
   */
  public void reset(){
    latitude  = 0;
    longitude  = 0;
    speed  = 0.0;
    gpsDate  = new Date();
    altitude  = 0.0;
    pincode  = new String();
    address  = new String();
  }

  /**
   * Overwrites all seven location fields in one call; stepCount changes only through setStepCount.
   */
  public void setValues(double latitude, double longitude, double speed, Date gpsDate, double altitude, String pincode, String address ){
    LocationState.latitude = latitude;
    LocationState.longitude = longitude;
    LocationState.speed = speed;
    LocationState.gpsDate = gpsDate;
    LocationState.altitude = altitude;
    LocationState.pincode = pincode;
    LocationState.address = address;
  }
  public void setStepCount(float stepcount)
  {
    LocationState.stepCount = stepcount;
  }
}
