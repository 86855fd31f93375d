/*
 * Builds hour and minute wheels, plus an AM/PM wheel when the format is "12 Hour", and keeps a
 * zero-padded time string in the page value named by the field's "name" entry. The constructor
 * seeds the hour, minute and AM/PM text from the wheels' starting positions and publishes the
 * first string. After that, each wheel's change listener updates its part, rewrites the page value
 * and calls the ActionListener. The hour, minute and amPm fields are shared by the listeners, so
 * each new string joins one fresh part with the last stored others.
 */
package app.datetimepicker;

import android.content.Context;
import android.widget.LinearLayout;

import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.LogUtil;

import model.JsonObject;
import model.StringValue;
import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

public class TimePicker2 extends LinearLayout {
    private WheelPickerFactory wheelFactory;
    private PickerSettings settings;

    private  PageContext page;
    private JsonObject fieldInfo;

    /**
     * This field is static, so the last time string is shared across every TimePicker2 instance.
     */
    private static String currentTime;
    private String hour;
    private String minute;
    private String amPm;


    public TimePicker2(Context context,final PickerSettings settings, final ActionListener listener
                    , String timeFormat, PageContext page, JsonObject fieldInfo, String timeValue) {
        super(context);
        this.fieldInfo = fieldInfo;
        this.page = page;
        this.settings = settings;
        int textSize;
        // Mode 3 makes the settings label show "hour:minute".
        this.settings.setMode(3);
        int width = this.settings.getWidth();
        if (width <= 200) {
            textSize = 12;
        } else if (width <= 550) {
            textSize = 15;
        } else {
            textSize = 13;
        }



        //instantiate wheelview factory
        wheelFactory = new WheelPickerFactory(context, textSize);


        WheelView hourWheel = wheelFactory.createHourWheel(timeFormat, timeValue);
        hourWheel.setLayoutParams(new android.widget.LinearLayout.LayoutParams((int) (this.settings.getWidth() * 0.18F),
                this.settings.getHeight()));
        this.settings.setHour(hourWheel.getCurrentItem());
        // In "12 Hour" format the wheel index is shifted by one, so index 0 shows hour 1. In any
        // other format the index is the hour.
        hour = timeFormat.equalsIgnoreCase("12 Hour") ? String.valueOf(hourWheel.getCurrentItem() + 1) : String.valueOf(hourWheel.getCurrentItem());

        addView(hourWheel);

        WheelView minuteWheel = wheelFactory.createMinuteWheel(timeValue);
        minuteWheel.setLayoutParams(new android.widget.LinearLayout.LayoutParams((int) (this.settings.getWidth() * 0.18F),
                this.settings.getHeight()));
        this.settings.setMinute(minuteWheel.getCurrentItem());
        minute = String.valueOf(minuteWheel.getCurrentItem());

        addView(minuteWheel);

        // Parts are padded to two digits, so "9" becomes "09".
        if (hour.length() == 1)
            hour = "0" + hour;
        if (minute.length() == 1)
            minute = "0" + minute;

        WheelView amPmWheel = null;
        if (timeFormat.equalsIgnoreCase("12 Hour")){
            amPmWheel = wheelFactory.createAmPmWheel(timeValue);
            amPmWheel.setLayoutParams(new android.widget.LinearLayout.LayoutParams((int) (this.settings.getWidth() * 0.18F),
                    this.settings.getHeight()));
            // The AM/PM index is stored through setViewMode, and 0 is read as AM and any other
            // index as PM.
            this.settings.setViewMode(amPmWheel.getCurrentItem());
            amPm = String.valueOf(amPmWheel.getCurrentItem());
            amPm = amPm.equalsIgnoreCase("0") ? "AM" : "PM";
            addView(amPmWheel);
            currentTime = hour + ":" + minute + " " + amPm;
        } else {
            currentTime = hour + ":" + minute;
        }
        // The starting value is written before any listener is attached.
        PageUtils.setPageValue(page,
                PageUtils.getFormValue(fieldInfo, "name"), new StringValue(String.valueOf(currentTime)));

        LogUtil.verbose("picker", "dmy width : " + (int) (settings.getWidth() * 0.57F));
        LogUtil.verbose("picker","hour width : " + (int) (settings.getWidth() * 0.18F));
        LogUtil.verbose("picker","minutes width : " + (int) (settings.getWidth() * 0.18F));
        LogUtil.verbose("picker","picker width : " + settings.getWidth());

        OnWheelChangedListener hourListener = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // The same plus-one shift applies here, so index 8 gives hour "09". With minute
                // "05" and PM, the page value becomes "09:05 PM".
                if (timeFormat.equalsIgnoreCase("12 Hour"))
                    newValue = newValue + 1;

                TimePicker2.this.settings.setHour(newValue);
                hour = newValue < 10 ? "0" + String.valueOf(newValue) : String.valueOf(newValue);
                currentTime = timeFormat.equalsIgnoreCase("12 Hour") ? hour + ":" + minute + " " + amPm : hour + ":" + minute;
                PageUtils.setPageValue(page,
                        PageUtils.getFormValue(fieldInfo, "name"), new StringValue(String.valueOf(currentTime)));

                listener.onValueChanged();
            }
        };

        OnWheelChangedListener minuteListener = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                TimePicker2.this.settings.setMinute(newValue);
                // The minute index is the minute itself, and 5 becomes "05".
                minute = newValue < 10 ? "0" + String.valueOf(newValue) : String.valueOf(newValue);
                currentTime = timeFormat.equalsIgnoreCase("12 Hour") ? hour + ":" + minute + " " + amPm : hour + ":" + minute;
                PageUtils.setPageValue(page,
                        PageUtils.getFormValue(fieldInfo, "name"), new StringValue(String.valueOf(currentTime)));
                listener.onValueChanged();
            }
        };

        OnWheelChangedListener amPmListener = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                TimePicker2.this.settings.setViewMode(newValue);
                amPm = newValue == 0 ? "AM" : "PM";
                // This listener is only attached in 12-hour format, so the suffix is always added
                // here.
                currentTime = hour + ":" + minute + " " + amPm;
                PageUtils.setPageValue(page,
                        PageUtils.getFormValue(fieldInfo, "name"), new StringValue(String.valueOf(currentTime)));
                listener.onValueChanged();
            }
        };

        hourWheel.addChangingListener(hourListener);
        minuteWheel.addChangingListener(minuteListener);
        // The AM/PM wheel exists only in 12-hour format, so the same check guards its listener.
        if (timeFormat.equalsIgnoreCase("12 Hour")){
            amPmWheel.addChangingListener(amPmListener);

        }
    }
}
