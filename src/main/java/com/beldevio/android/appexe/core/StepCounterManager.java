/*
 * Runs a step-count session: configure stores the target table and column names in the
 * "CommSettings" preferences and flushes a session dated before today; start finds the label to
 * update, asks for permission and starts StepCounterService in the foreground; stop stops that
 * service. The sensor callback turns cumulative step counter readings into session steps, shows
 * them on the label and saves them. flushSession inserts the stored day total as a database row
 * and resets every session key. The lazy singleton's fields need AppExeMain to exist when
 * getInstance first runs.
 */
package com.beldevio.android.appexe.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventCallback;
import android.hardware.SensorManager;

import com.beldevio.android.appexe.UIParts.MobLabelView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import androidx.core.content.ContextCompat;
import model.JsonObject;
import model.StringValue;

public class StepCounterManager {

	/**
	 * True until the first sensor event, which sets the baseline for this session.
	 */
	private boolean firstReading = true;
	private float baseSteps;

	/**
	 * Resolved when the instance is built; all session and table settings live in this one file.
	 */
	private SharedPreferences prefs = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
	private SharedPreferences.Editor prefsEditor = prefs.edit();
	/**
	 * Keys in CommSettings for session progress and for the table settings that configure writes.
	 */
	public static String sessionStepsKey = "current_session_steps";
	public static String sessionDateKey = "current_session_date_new";
	public static String totalStepsKey = "current_date_total_steps";
	public static String sessionExecutingKey = "is_current_session_executing";
	public static String tableKey = "table_step";
	public static String countColumnKey = "table_column_name_count";
	public static String dateColumnKey = "table_column_name_date";
	private Intent launchIntent;
	private float savedSteps;
    /**
     * Set by start; the sensor callback updates and saves steps only while it is non-null.
     */
    public static MobLabelView stepLabel;
	
	private static StepCounterManager instance ;
    private StepCounterManager() {
		
	}
	
	
	/**
	 * Today's date as yyyy-MM-dd, compared as a string with the stored session date.
	 */
	private String getTodayDate() {
        Date currentDate = Calendar.getInstance().getTime();
		final String OLD_FORMAT = "yyyy-MM-dd";
		SimpleDateFormat sdf = new SimpleDateFormat(OLD_FORMAT, Locale.getDefault());
		return sdf.format(currentDate);

	}
	
	public static StepCounterManager getInstance()
	{
		// Created on first call and reused afterwards.
		if(instance == null) {
			instance = new StepCounterManager();
			
		}
		return instance;
	}
	private SensorManager sensorManager = (SensorManager) AppExeMain.getInstance().getSystemService(Context.SENSOR_SERVICE);
	/**
	 * getDefaultSensor returns null on devices without a step counter.
	 */
	private Sensor stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
	private SensorEventCallback sensorListener = new SensorEventCallback() {
		@Override
		public void onSensorChanged(SensorEvent sensorEvent) {
			super.onSensorChanged(sensorEvent);
			System.out.println("SecondActivity.onSensorChanged "+sensorEvent.values[0]);
			// The first reading becomes the baseline for this session
			if (firstReading) {
				baseSteps = sensorEvent.values[0];
				savedSteps = prefs.getFloat(sessionStepsKey, 0);
				firstReading = false;
			}
			// Counter values are cumulative, so steps are the delta from the baseline plus steps
			// saved earlier: first reading 5000 with 120 saved gives baseline 5000, and a later
			// 5030 gives 5030 - 5000 + 120 = 150.
			float current_steps = sensorEvent.values[0] - baseSteps + savedSteps;
            if(StepCounterManager.stepLabel != null) {
                // The float is truncated to a whole number for display, e.g. 150.7 shows as 150.
                StepCounterManager.stepLabel.applyValue(String.valueOf((int)current_steps), PageUtils.getCurrentPage());
                prefsEditor.putFloat(StepCounterManager.sessionStepsKey, current_steps);
                prefsEditor.commit();
            }
		}
	};


	/**
	 * True only when a count column is configured and a query on the stored table returns at least
	 * one row.
	 */
	private boolean hasSessionTable() {
		String countField = prefs.getString(countColumnKey,"");
		String dateField = prefs.getString(dateColumnKey,"");
		String table = prefs.getString(tableKey,"");
		if (countField != null && !countField.trim().equalsIgnoreCase("")) {
			
			try {
                Cursor cursor = DbManager.getInstance().query(table, null, null, null, null, null, null);
                if (cursor != null && cursor.getCount() > 0)
                    return true;
            } catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	
	
	/**
	 * Inserts one row of the stored day total and session date when a count column is set and the
	 * total is above zero, then resets the session keys; returns whether the insert succeeded.
	 */
	public boolean flushSession() {
		String countField = prefs.getString(countColumnKey,"");
		String dateField = prefs.getString(dateColumnKey,"");
		String table = prefs.getString(tableKey,"");
		boolean success = false;
		if (countField != null && !countField.trim().equalsIgnoreCase("")) {
			JsonObject keyValues = new JsonObject();
			float totalSteps = prefs.getFloat(totalStepsKey,0);
			// Falls back to today when no session date has been stored.
			String date = prefs.getString(sessionDateKey,getTodayDate());
			if(totalSteps > 0) {
				// Stored as a float string, e.g. 150 becomes "150.0".
				keyValues.put(countField, new StringValue(String.valueOf(totalSteps)));
				keyValues.put(dateField, new StringValue(date));
                success = DbManager.getInstance().insertRecord(table, keyValues);	
			}

		}
		
		// The reset always runs, even when the insert was skipped or failed, and dates the new
		// session today.
		prefsEditor.putBoolean(sessionExecutingKey, false);
		prefsEditor.putFloat(sessionStepsKey, 0);
		prefsEditor.putString(sessionDateKey,getTodayDate());
		prefsEditor.putFloat(totalStepsKey, 0);
		prefsEditor.commit();
		return success;
	}

	/**
	 * Returns 1 when the configured table already has rows and -1 otherwise.
	 */
	public int configure(JsonObject params) {
		
		
		if(params.get("countField") != null)  {
			prefsEditor.putString(countColumnKey, params.get("countField").toString());
		}
		if(params.get("dateField") != null) {
			prefsEditor.putString(dateColumnKey, params.get("dateField").toString());
		}
		if(params.get("table") != null) {
			prefsEditor.putString(tableKey, params.get("table").toString());
		}
		// Committed before the checks below, because flushSession and hasSessionTable read these
		// names back from prefs.
		prefsEditor.commit();
		
		String currentSessionDate = prefs.getString(sessionDateKey,getTodayDate());
		// A session dated before today is flushed into the table before the new day starts.
		if(!currentSessionDate.equalsIgnoreCase(getTodayDate())) {
			flushSession();
		} 
		
		if (hasSessionTable()) {
			return 1;
		} 
		return -1;

	}

	/**
	 * Always returns 1, even when the label lookup fails or the service is not started.
	 */
	public int start(JsonObject params) {
		
		if(params != null ) {
			try {
                // On an exception the label keeps its previous value; a null lookup result clears
                // it.
                StepCounterManager.stepLabel = (MobLabelView)PageUtils.findViewOnPage(params.get("targetUIPart").toString(), PageUtils.getCurrentPage());

            } catch(Exception e) {
				e.printStackTrace();;
			}
		}
		
		boolean success = AppExeMain.getInstance().requestPermissionsFor(7);
		// The foreground service starts only when the permission request reports success.
		if(success) {
			launchIntent = new Intent(AppExeMain.getInstance(), StepCounterService.class);
			ContextCompat.startForegroundService(AppExeMain.getInstance(), launchIntent);
		}
		
		return 1;
	}

	public int stop(JsonObject params) {

		
		// Builds the intent when start never did, so stop can run on its own.
		if(launchIntent == null) {
			launchIntent = new Intent(AppExeMain.getInstance(), StepCounterService.class);
		}
		
		AppExeMain.getInstance().stopService(launchIntent);
		
		return 1;
	}

	
	
}
