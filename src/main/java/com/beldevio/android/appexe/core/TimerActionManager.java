/*
 * Loads three action lists, schedules wall-clock alarms through AlarmManager that broadcast to
 * RepeatingAlarm, and runs in-process countdowns that run the CountDown action when they finish.
 * setAlarm and startCountDown both read a "time" form value, resolve date placeholders against the
 * current page, parse it and return 1 on success or -1 on rejected input. Countdowns are kept per
 * action key, so starting one again replaces the old timer, and cancelCountDowns stops them all.
 * As a Runnable it sends the stored message to a handler that dismisses the dialog.
 */
package com.beldevio.android.appexe.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import com.microsoft.intune.mam.client.app.MAMPendingIntent;
import com.beldevio.android.appexe.UIParts.RepeatingAlarm;
import com.beldevio.android.appexe.utils.LogUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import model.ActionList;
import model.JsonObject;

/**
 * Countdown and alarm actions
 */
public class TimerActionManager implements Runnable {

    /**
     * Set by loadActions; while null, the matching run method does nothing.
     */
    private ActionList countDownAction = null;
    public ActionList alarmAction = null;
    private ActionList laptimeAction = null;

    /**
     * One live countdown per action string.
     */
    private HashMap<String, CountDownTimer> countDownTimers = new HashMap<String, CountDownTimer>();
    private HashMap<String, PendingIntent> alarmIntents = new HashMap<String, PendingIntent>();

    private Message message;
    private ProgressDialog dialog;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this manager.
     */
    private Handler dismissHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The dialog must be set before this message is delivered.
            dialog.dismiss();
            dialogDismissed = false;
        }
    };

    private boolean dialogDismissed = false;

        /**
         *
         * @param dayOfTheWeek
         * @return  weekDay value
         */
        private int toCalendarDay(String dayOfTheWeek){
        // Day names map to the Calendar constants 1 to 7; the keywords map to 10 (ONCE), 20, 30
        // and 40, so callers can tell them apart by range.
        if(dayOfTheWeek.equalsIgnoreCase("MON")){
            return Calendar.MONDAY;
        }
        if(dayOfTheWeek.equalsIgnoreCase("TUE")){
            return Calendar.TUESDAY;
        }
        if(dayOfTheWeek.equalsIgnoreCase("WED")){
            return Calendar.WEDNESDAY;
        }
        if(dayOfTheWeek.equalsIgnoreCase("THU")){
            return Calendar.THURSDAY;
        }
        if(dayOfTheWeek.equalsIgnoreCase("FRI")){
            return Calendar.FRIDAY;
        }
        if(dayOfTheWeek.equalsIgnoreCase("SAT")){
            return Calendar.SATURDAY;
        }
        if(dayOfTheWeek.equalsIgnoreCase("SUN")){
            return Calendar.SUNDAY;
        }
        if(dayOfTheWeek.equalsIgnoreCase("WeekDay")){
            return 20;
        }
        if(dayOfTheWeek.equalsIgnoreCase("WeekEnd")){
            return 30;
        }
        if(dayOfTheWeek.equalsIgnoreCase("Daily")){
            return 40;
        }
        if(dayOfTheWeek.equalsIgnoreCase("ONCE")){
            return 10;
        }
        // Unknown values give 100, which scheduleDaily treats as a daily repeat.
        return 100;

    }

    /**
     * Schedule the alarm: once, weekly for a day name, else daily
     *  @param backup
     * @param timeInMillis
     */
    private void scheduleDaily(PendingIntent backup, long timeInMillis, int repeatValue) {
        final AlarmManager mgr = (AlarmManager) AppMgr.getInstance().getContext().getSystemService(Context.ALARM_SERVICE);
        // A day name repeats every week and ONCE rings a single time; the other keywords repeat every
        // day (RepeatingAlarm skips the days WeekDay or WeekEnd leave out). Delivery is inexact, and
        // a trigger time already past moves on to the next day, or the next week for a day name.
        long interval = repeatValue < 10 ? AlarmManager.INTERVAL_DAY * 7 : AlarmManager.INTERVAL_DAY;
        // Only one interval is added: a daily 07:00 alarm set at 09:00 first rings tomorrow at
        // 07:00.
        if(timeInMillis < System.currentTimeMillis()) {
            timeInMillis += interval;
        }
        // ONCE uses a single one-shot alarm instead of a repeating one.
        if(repeatValue == 10) {
            mgr.set(AlarmManager.RTC_WAKEUP, timeInMillis, backup);
            return;
        }
        mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, timeInMillis,
                interval, backup);
    }

    /**
     * Cancels every stored timer, then empties the map.
     */
    public void cancelCountDowns() {
        if(countDownTimers != null && countDownTimers.size() > 0) {
            Iterator<String> iter = countDownTimers.keySet().iterator();
            while(iter.hasNext()) {
                String key =iter.next();
                CountDownTimer countDownTimer = countDownTimers.get(key);
                countDownTimer.cancel();
            }
            countDownTimers.clear();
        }
    }

    public void runAlarm() {

        if (this.alarmAction != null){
            ActionMgr.getInstance().runAction(alarmAction, 1);
        }

    }

    public void runCountDown() {
        if (this.countDownAction != null){
            ActionMgr.getInstance().runAction(countDownAction, 1);
        }
    }

    /**
     * Accepts h:mm with an optional am or pm: "7:30 pm" gives 19:30, "12:15 am" gives 00:15,
     * "12:15 pm" gives 12:15, and "12:15" without a marker stays 12:15.
     */
    public int setAlarm(JsonObject params, String action) {

        Context ctx = AppMgr.getInstance().getContext();

        String time = PageUtils.getFormValue(params, "time");

        if(time == null) {
            return -1;
        }
        if(PageUtils.containsDatePlaceholder(time)) {
            if(PageUtils.getCurrentPage() != null) {
                time = PageUtils.replacePlaceholders(PageUtils.getCurrentPage().getPageData(), time);
            }
        }
        if(time == null) {
            return -1;
        }
        if(time.contains(":") == false) {
            return -1;
        }

        int hrOffset = 0;
        // Checked before the markers are stripped, since the noon and midnight handling below
        // needs it.
        boolean meridiem = time.contains("pm") || time.contains("PM") || time.contains("am") || time.contains("AM");

        // Only the first matching marker is removed and sets the offset.
        if(time.contains("pm")) {
            time = time.replace("pm", "");
            hrOffset = 12;
        } else if(time.contains("PM")) {
            time = time.replace("PM", "");
            hrOffset = 12;
        } else if(time.contains("am")) {
            time = time.replace("am", "");
        } else if(time.contains("AM")) {
            time = time.replace("AM", "");
        }

        time = time.replace(" ", "");

        String[] timeTokens;
        try {
             timeTokens = time.split(":");
        } catch (NullPointerException e) {
            return -1;
        }

        if(timeTokens == null || timeTokens.length != 2) {
            return -1;
        }

        // Non-numeric parts throw NumberFormatException out of this method.
        int hh = Integer.parseInt(timeTokens[0]);
        if(meridiem && hh == 12) {
            hh = 0;
        }
        hh += hrOffset;
        int  mm = Integer.parseInt(timeTokens[1]);

        // Checked after the offset, so "13:00 pm" becomes 25 and is rejected.
        if(hh < 0 || hh > 23 || mm < 0 || mm > 59) {
            return -1;
        }

        String repeat = PageUtils.getFormValue(params, "repeat");
        Intent intent = new Intent(ctx, RepeatingAlarm.class);
        intent.putExtra("viewId", PageUtils.getViewId(action));
        intent.putExtra("repeat", repeat);
        // The request code is the hash of the action string, so setting the same action again
        // reuses its PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras.
        PendingIntent backup = MAMPendingIntent.getBroadcast(ctx, String.valueOf(action).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Without a repeat value nothing is scheduled and -1 is returned.
        if(repeat != null && repeat.length() > 0) {

            int repeatValue= toCalendarDay(repeat);
            Calendar cal = Calendar.getInstance();

            // only real weekdays (1..7) select a day of the week
            if(repeatValue >0 && repeatValue<10)
                cal.set(Calendar.DAY_OF_WEEK, repeatValue);

            // Fires at today's date, or at the chosen weekday in the current week, at hh:mm:00;
            // milliseconds keep their current value.
            cal.set(Calendar.HOUR_OF_DAY, hh);
            cal.set(Calendar.MINUTE, mm);
            cal.set(Calendar.SECOND, 0);
            long timeInMillis = cal.getTimeInMillis();

            // Records the action under its own name in the "registeredtimers" preferences.
            SharedPrefs.putValue(ctx, "registeredtimers", action, action);
            scheduleDaily(backup, timeInMillis, repeatValue);
        } else {
            return -1;
        }

        return 1;
    }

    public void loadActions(JsonObject actions) {

        // Keys match case-insensitively, but each value is fetched with the fixed spelling, and
        // the cast throws if it is not an ActionList.
        for (String key : actions.keySet())
        {
            if (key.equalsIgnoreCase("CountDown")) {
                this.countDownAction = (ActionList) actions.get("CountDown");
            }

            if (key.equalsIgnoreCase("Alarm")) {
                this.alarmAction = (ActionList) actions.get("Alarm");
            }

            if (key.equalsIgnoreCase("Laptime")) {
                this.laptimeAction = (ActionList) actions.get("Laptime");

            }
        }
    }
    /**
     * Accepts hh:mm:ss with hours up to 99, e.g. "01:02:03" is 3723 s, a 3,723,000 ms countdown
     * ticking every second; the largest, 99:59:59, is 359,999,000 ms, which fits in an int.
     */
    public int startCountDown(JsonObject params, String action) {

        String time = PageUtils.getFormValue(params, "time");

        if(time == null) {
            return -1;
        }
        if(PageUtils.containsDatePlaceholder(time)) {
            if(PageUtils.getCurrentPage() != null) {
                time = PageUtils.replacePlaceholders(PageUtils.getCurrentPage().getPageData(), time);
            }
        }
        if(time == null) {
            return -1;
        }
        if(time.contains(":") == false) {
            return -1;
        }

        time = time.replace(" ", "");
        String[] timeTokens;
        try {
            timeTokens = time.split(":");
        } catch (Exception e) {
            LogUtil.logException(e);
            return -1;
        }

        // expects hh:mm:ss
        if(timeTokens == null || timeTokens.length != 3) {
            return -1;
        }

        int hh = Integer.parseInt(timeTokens[0]);
        int  mm = Integer.parseInt(timeTokens[1]);
        int ss = Integer.parseInt(timeTokens[2]);

        if(hh < 0 || hh > 99 || mm < 0 || mm > 59  || ss < 0 || ss > 59) {
            return -1;
        }

        CountDownTimer countDownTimer = new CountDownTimer((hh * 3600 + mm* 60 + ss) * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // Runs the CountDown action through the timer manager AppMgr holds.
                AppMgr.getInstance().timerManager.runCountDown();
            }
        }.start();
        // The replaced timer for the same action is cancelled, so only the newest countdown runs;
        // finished timers stay in the map until cancelCountDowns.
        CountDownTimer previous = countDownTimers.put(action, countDownTimer);
        if(previous != null) {
            previous.cancel();
        }

        return 1;
    }

    @Override
    public void run() {

        // Any Throwable from sending is swallowed, so the thread running this continues.
        try {
            dismissHandler.sendMessage(message);
        } catch (Throwable throwable) {

        }

    }

}
