package com.beldevio.android.appexe.jobs;

import static com.beldevio.android.appexe.testing.AppStart.AppScreen.label;
import static com.beldevio.android.appexe.testing.AppStart.AppScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.DbManager;
import com.beldevio.android.appexe.core.StepCounterManager;
import com.beldevio.android.appexe.core.StepCounterService;
import com.beldevio.android.appexe.testing.AppDefinitionRunner;
import com.beldevio.android.appexe.testing.AppStart.AppScreen;

import commserver.CommServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** Jobs 32, 33, 35: motion sensors and heading, the step counter, timers, alarms and countdowns. */
@RunWith(AppDefinitionRunner.class)
@AppDefinitionRunner.Definition(SensorsTimersTest.DEFINITION)
public class SensorsTimersTest {
    static final String DEFINITION = "src/test/resources/definitions/device/sensors";
    private CommServer server;
    private AppExeMain activity;

    @Before
    public void start() throws Exception {
        server = AppScreen.startServer(DEFINITION);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        activity = AppScreen.launch();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void timerCountDownAndAlarmRunTheirActions() {
        tap("btnTimer");
        assertEquals("tick", label("lblTick"));
        tap("btnCount");
        assertEquals("done", label("lblCount"));
        tap("btnAlarm");
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(0, fired.getFlags()); // the alarm's view id rides as an extra, not as intent flags
        activity.sendBroadcast(fired);
        AppScreen.settle();
        assertEquals("rang", label("lblAlarm"));
        tap("btnNoName"); // a timer action without its name takes the error branch
        assertEquals("noname", label("lblTick"));
    }

    /** A countdown started again while it runs ends once: the CountDown actions append "done" a single time. */
    @Test
    public void countDownStartedTwiceEndsOnce() {
        tap("btnCountTwice");
        assertEquals("done", label("lblCount"));
    }

    /** A "12:15 pm" alarm is set for hour 12, and it is kept beside the 7:30 pm one instead of replacing it. */
    @Test
    public void noonAlarmIsSetForHour12BesideTheEveningOne() {
        tap("btnAlarm");
        tap("btnNoon");
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        List<Integer> hours = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            hours.add(at.get(Calendar.HOUR_OF_DAY));
        }
        Collections.sort(hours);
        assertEquals(Arrays.asList(12, 19), hours);
    }

    /** A ONCE alarm is set to ring a single time and a MON one weekly; a time already past waits for its next day. */
    @Test
    public void onceAndMondayAlarmsKeepTheirRepeatAndPastTimesWait() {
        tap("btnOnce");
        tap("btnMonday");
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        List<Long> intervals = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
            intervals.add(alarm.getIntervalMs());
        }
        Collections.sort(intervals);
        assertEquals(Arrays.asList(0L, 7 * AlarmManager.INTERVAL_DAY), intervals);
    }

    /** A WeekDay alarm stays quiet on Saturday and Sunday, a WeekEnd one on Monday to Friday. */
    @Test
    public void weekDayAndWeekEndAlarmsStayQuietOnTheOtherDays() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        tap(day == Calendar.SATURDAY || day == Calendar.SUNDAY ? "btnWeekDay" : "btnWeekEnd");
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent fired = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        activity.sendBroadcast(fired);
        AppScreen.settle();
        assertEquals("", label("lblAlarm"));
    }

    private static void sense(int type, float... values) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(type)).setValues(values).setTimestamp(System.nanoTime()).build());
    }

    @Test
    public void shakeRunsTheMotionActionsAndHeadingAddsTheGyroscope() throws InterruptedException {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        tap("btnShake");
        sense(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 0f);
        Thread.sleep(150); // the detector reads the wall clock and skips samples within 100 ms
        sense(Sensor.TYPE_ACCELEROMETER, 30f, 0f, 0f);
        AppScreen.settle();
        assertEquals("shaken", label("lblMotion"));
        tap("btnHeading");
        assertEquals(2, shadowOf(sensors).getListeners().size());
        tap("btnStopHeading");
        assertEquals(0, shadowOf(sensors).getListeners().size());
    }

    /** The service shows the steps in the part; the next day it saves the day's 12 steps as 12 and counts from 0. */
    @Test
    public void stepCounterServiceShowsStepsAndSavesTheDayTotalTheNextDay() {
        tap("btnSaveSteps"); // the table for the day totals; nothing to save yet
        tap("btnSteps");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(StepCounterService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(StepCounterService.class, started).create().startCommand(0, 1);
        sense(Sensor.TYPE_STEP_COUNTER, 5000f);
        sense(Sensor.TYPE_STEP_COUNTER, 5005f);
        sense(Sensor.TYPE_STEP_COUNTER, 5012f);
        AppScreen.settle();
        assertEquals("12", label("lblSteps"));
        // midnight passes: the session's stored date becomes an earlier day
        RuntimeEnvironment.getApplication().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).edit()
                .putString(StepCounterManager.sessionDateKey, "2000-01-01").commit();
        sense(Sensor.TYPE_STEP_COUNTER, 5020f);
        AppScreen.settle();
        assertEquals("0", label("lblSteps"));
        try (Cursor row = DbManager.getInstance().query("activitydata", new String[] {"stepswalked", "activitydate"}, null, null, null, null, null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals("12.0 2000-01-01", row.getString(0) + " " + row.getString(1));
        }
        tap("btnStopSteps");
        assertEquals(StepCounterService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
