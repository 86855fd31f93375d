/*
 * Runs a foreground service that counts steps from the device step-counter sensor, shows the
 * running count in its notification and saves it in the CommSettings preferences. onCreate loads
 * the stored session count as an offset, posts the first notification and registers for sensor
 * events. Each event measures the sensor value from the first reading and refreshes the
 * notification. While StepCounterManager.stepLabel is set, each event also updates that label,
 * restarts the count on a new day, and saves the session and total counts. onDestroy unregisters
 * the listener and zeroes the saved session count.
 */
package com.beldevio.android.appexe.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.microsoft.intune.mam.client.app.MAMPendingIntent;
import com.microsoft.intune.mam.client.app.MAMService;
import com.beldevio.android.appexe.copperpayroll.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.state.LocationState;

public class StepCounterService extends MAMService implements SensorEventListener {

    private SensorManager sensorManager;
    private Sensor stepSensor;
    /**
     * Steps shown for this session: the sensor delta since baseSteps plus stepOffset.
     */
    private float steps = 0;
    /**
     * Session steps saved before this instance started, added on top of the sensor delta.
     */
    private float stepOffset;
    private boolean serviceStarted;
    private PendingIntent pendingIntent;
    private String serviceDestroyedKey = "isServiceDestroyed";
    private String serviceCreatedKey = "isServiceCreated";
    private String firstTimeKey = "firstTimeVariable";
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Sensor reading treated as zero. The step-counter value is cumulative, so counts are
     * differences from this reading.
     */
    private float baseSteps;
    private boolean needsBaseline = true;

    private void createNotificationChannel() {
        notificationChannel = new android.app.NotificationChannel(
                "ForegroundServiceChannelForStepCounter",
                "Foreground Service Channel",
                android.app.NotificationManager.IMPORTANCE_DEFAULT
        );
        android.app.NotificationManager manager = getSystemService(android.app.NotificationManager.class);
        manager.createNotificationChannel(notificationChannel);
    }

    NotificationChannel notificationChannel;

    private void resetStoredSteps() {
         StepCounterManager.getInstance().flushSession();
    }

    private String getTodayDate() {
        Date todayDate = Calendar.getInstance().getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return formatter.format(todayDate);
    }

    private boolean isNewDay() {
        boolean isNewDay = false;
        try {
            // A missing session date defaults to today, so a first run never counts as a new day.
            // Any exception also yields false.
            String sessDate = prefs.getString(
                    StepCounterManager.sessionDateKey,
                    getTodayDate());
            isNewDay = !sessDate.equalsIgnoreCase(getTodayDate());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isNewDay;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getApplicationContext().getSharedPreferences("CommSettings", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        stepOffset = prefs.getFloat(StepCounterManager.sessionStepsKey,0);
        String firstTimeVariable = prefs.getString("FIRST_TIME_VARIABLE","NA");
        if(firstTimeVariable.equalsIgnoreCase("NA")||firstTimeVariable.equalsIgnoreCase("false")){
            needsBaseline = true;
        }
        System.out.println("StepCounterService.onCreate");
        try {

            sensorManager = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);

            stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("StepCounterService.onCreate exception " + e);
        }
        createNotificationChannel();
        Intent notificationIntent = new Intent(this, AppExeMain.class);
        pendingIntent = MAMPendingIntent.getActivity(this,
                0, notificationIntent, 0);
        Notification notification = new NotificationCompat.Builder(this, "ForegroundServiceChannelForStepCounter")
                .setContentTitle("Your current steps are " + (int)stepOffset)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent)
                .build();

        // updateNotification reuses notification id 1, so each update replaces this notification
        // instead of adding another.
        startForeground(1, notification);

        startStepCounter();
    }

    @Override
    public IBinder onMAMBind(Intent intent) {
        return null;
    }

    @Override
    public int onMAMStartCommand(Intent intent, int flags, int startId) {
        System.out.println("StepCounterService.onStartCommand");
        serviceStarted = true;
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    private void startStepCounter() {
        System.out.println("StepCounterService.startStepCounter");
        // SENSOR_DELAY_FASTEST requests events as fast as the sensor delivers them. Each event
        // reposts the notification and may commit preferences.
        sensorManager.registerListener(this, stepSensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    private void updateNotification(String stepsStrg) {
        System.out.println("StepCounterService.updateNotification "+stepsStrg);
        // Before each post the channel is registered again with sound, vibration and lights
        // disabled and with low importance.
        notificationChannel.setSound(null,null);
        notificationChannel.setVibrationPattern(new long[]{0});
        notificationChannel.enableVibration(false);
        notificationChannel.enableLights(false);
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
        android.app.NotificationManager manager = getSystemService(android.app.NotificationManager.class);
        manager.createNotificationChannel(notificationChannel);
        Notification notification = new Notification.Builder(this,"ForegroundServiceChannelForStepCounter")
                .setContentTitle("Your current steps are " + stepsStrg)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent)
                .getNotification();

        startForeground(1, notification);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        System.out.println("StepCounterService.onSensorChanged");
        System.out.println("StepCounterService.onSensorChanged "+needsBaseline);
        // For example, a first event of 10000 with stepOffset 30 sets baseSteps to 10000 and shows
        // 30. A later event of 10012 shows 42.
        if (needsBaseline) {
            baseSteps = event.values[0];
            needsBaseline = false;
        }
        steps = event.values[0] - baseSteps;
        steps = steps + stepOffset;
        updateNotification(String.valueOf((int) steps));
        // The label update, the day rollover and saving happen only while a step label is
        // registered. Otherwise only the notification changes.
        if (StepCounterManager.stepLabel != null) {
            System.out.println("StepCounterService.onSensorChanged "+prefsEditor);
            // On a date change the session restarts from the current reading with no offset, so
            // today's count begins at 0.
            if (isNewDay()) {
                resetStoredSteps();
                baseSteps = event.values[0];
                stepOffset = 0;
                steps = 0;
            }

            StepCounterManager.stepLabel.applyValue(String.valueOf((int) steps),
                    PageUtils.getCurrentPage());
            prefsEditor.putFloat(StepCounterManager.sessionStepsKey,steps);
            prefsEditor.putString(StepCounterManager.sessionDateKey,getTodayDate());

            // These reads see the last committed values, because the puts above are not visible
            // until commit. Only the steps added since that session value go to the total. For
            // example, a committed session of 50, steps of 55 and a total of 200 store 205.
            float stepsInSession = prefs.getFloat(StepCounterManager.sessionStepsKey,0);
            float totalStoredSteps = prefs.getFloat(StepCounterManager.totalStepsKey,0);
            float total = totalStoredSteps+(steps-stepsInSession);

            prefsEditor.putFloat(StepCounterManager.totalStepsKey,total);

            // commit writes synchronously, so the session, date and total are all saved before the
            // step count is passed to LocationState.
            prefsEditor.commit();

            LocationState.getInstance().setStepCount(steps);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("StepCounterService.onDestroy");
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }

        try {
            // A failure while resetting the label is caught and logged, so the saved session reset
            // below still runs.
            if (StepCounterManager.stepLabel != null)
                StepCounterManager.stepLabel.applyValue("0", PageUtils.getCurrentPage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Zeroing the saved session count makes the next onCreate start with stepOffset 0.
        prefsEditor.putFloat(StepCounterManager.sessionStepsKey, 0);
        prefsEditor.commit();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

}
