/*
 * Builds a row of year, month and day wheels arranged in the device's date-pattern order, and
 * keeps a "year-month-day" string in the page value named by the field's "name" entry. The
 * constructor reads the wheels' starting positions to seed the text parts, the PickerSettings and
 * the first page value. When scrolling ends, each wheel's listener rewrites its own part and calls
 * the ActionListener. The year, month and day fields are shared by all three listeners, so each
 * new string joins one fresh part with the last stored others.
 */
package app.datetimepicker;

import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.LogUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import model.JsonObject;
import model.StringValue;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class DatePicker extends LinearLayout {
    private WheelPickerFactory wheelFactory;
    private PickerSettings settings;
    private PageContext page;
    private JsonObject fieldInfo;

    private WheelView yearWheel;
    private NumericWheelAdapter yearAdapter;
    private WheelPickerFactory.StringAdapter monthAdapter;
    /**
     * These hold the current date parts as text, and month and day are kept two digits wide after
     * each update.
     */
    private String year, month, day;
    /**
     * This field is static, so the last built string is shared across every DatePicker instance.
     */
    private static String currentDate;
    private NumericWheelAdapter dayAdapter;
    private WheelView monthWheel;
    private Calendar calendar;
    private int monthIndex;
    private WheelView dayWheel;
    private String[] order;

    public DatePicker(Context context, final PickerSettings settings, final ActionListener listener
            , PageContext page, JsonObject fieldInfo, String dateFormat) {
        super(context);

        int textSize;
        this.page = page;
        this.fieldInfo = fieldInfo;
        this.settings = settings;

        this.settings.setMode(1);
        int width = this.settings.getWidth();
        // Text size depends on usable width: 200 or less gives 12, up to 550 gives 15, and wider
        // gives 13. A width of 400 gets 15.
        if (width <= 200) {
            textSize = 12;
        } else if (width <= 550) {
            textSize = 15;
        } else {
            textSize = 13;
        }

        //wheelview settings
        // localize the order
        String dateOrder = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
        // The system date-format setting is used when present. Otherwise the default
        // SimpleDateFormat's localized pattern supplies the order.
        if (dateOrder == null || dateOrder.length() <= 0)
          dateOrder =  ((SimpleDateFormat)SimpleDateFormat.getInstance()).toLocalizedPattern();
        // the parser expects lower-case pattern letters
        if (dateOrder != null && dateOrder.length() > 0) {
            // Lower-casing turns the pattern's 'M' month letters into the 'm' the parser looks
            // for. For "M/d/yy h:mm a" it gives "m/d/yy h:mm a", which parses as [m,d,y].
            String lowerCase = dateOrder.toLowerCase(Locale.getDefault());
            order = DateOrderParser.parseOrder(lowerCase);
        } else {
            order = DateOrderParser.parseOrder(dateOrder);
        }
        this.settings.setOrder(order);

        wheelFactory = new WheelPickerFactory(context, textSize);
        calendar = Calendar.getInstance();

        yearWheel = wheelFactory.createYearWheel(dateFormat, calendar);
        yearAdapter = wheelFactory.getYearAdapter();
        // The year, month and day wheels get 30%, 50% and 18% of the settings width. A width of
        // 500 gives 150, 250 and 90 pixels.
        yearWheel.setLayoutParams(new android.widget.LinearLayout.LayoutParams((int) (this.settings.getWidth() * 0.3F),
                this.settings.getHeight()));
        // The year is taken as the wheel index plus one, the same offset PickerSettings.setYear
        // applies to the index it receives.
        this.settings.setYear(yearWheel.getCurrentItem());
        year = String.valueOf(yearWheel.getCurrentItem() + 1);
        calendar.set(Calendar.YEAR, yearWheel.getCurrentItem() + 1);

        monthWheel = wheelFactory.createMonthWheel(dateFormat, calendar);
        monthAdapter = wheelFactory.getMonthAdapter();
        monthWheel.setLayoutParams(new android.widget.LinearLayout.LayoutParams((int) (this.settings.getWidth() * 0.5F),
                this.settings.getHeight()));
        this.settings.setMonth(monthWheel.getCurrentItem());
        month = String.valueOf(monthWheel.getCurrentItem() + 1);
        // Single digits are padded, so index 2 becomes "3" and then "03".
        if(Integer.parseInt(month) < 10){
            month = "0" + month;
        }

        // The calendar is set to the chosen year and month before createDayWheel receives it.
        calendar.set(Calendar.MONTH, monthWheel.getCurrentItem());
        dayWheel = wheelFactory.createDayWheel(dateFormat, calendar);
        dayAdapter = wheelFactory.getDayAdapter();
        dayWheel.setLayoutParams(new android.widget.LinearLayout.LayoutParams((int) (this.settings.getWidth() * 0.18F),
                this.settings.getHeight()));
        this.settings.setDay(dayWheel.getCurrentItem());
        day = String.valueOf(dayWheel.getCurrentItem() + 1);
        if(Integer.parseInt(day) < 10){
            day = "0" + day;
        }

        currentDate = year.concat("-").concat(month).concat("-").concat(day);
        // The starting value is published before any scroll, so the page field holds a date even
        // if the wheels are never touched.
        PageUtils.setPageValue(page,
                PageUtils.getFormValue(fieldInfo, "name"), new StringValue(currentDate));


        OnWheelScrollListener dayScrollListener = new OnWheelScrollListener() {
            @Override
            public void onScrollingFinished(WheelView wheel) {
                View v ;
                // This reads the shown label of the current item back from the adapter, and day
                // changes only when that view is a TextView.
                v=dayAdapter.getItem(wheel.getCurrentItem(), null, null);
                if (v instanceof TextView) {
                    TextView tv = (TextView) v;
                    day = (String) tv.getText();
                }
                if (Integer.parseInt(day) < 10){
                    day = "0" + day;
                }

                currentDate = year.concat("-").concat(month).concat("-").concat(day);
                PageUtils.setPageValue(page,
                        PageUtils.getFormValue(fieldInfo, "name"), new StringValue(currentDate));

                // Listeners are notified only after the page value has been written.
                listener.onValueChanged();
            }

            @Override
            public void onScrollingStarted(WheelView wheel) {

            }
        };

        OnWheelScrollListener monthScrollListener = new OnWheelScrollListener() {
            @Override
            public void onScrollingFinished(WheelView wheel) {
                View v ;
                v=monthAdapter.getItem(wheel.getCurrentItem(), null, null);
                if (v instanceof TextView) {
                    TextView tv = (TextView) v;
                    month = (String) tv.getText();
                }
                SimpleDateFormat sdf;
                try {
                    sdf = new SimpleDateFormat("MMM");
                    // The label is parsed as an abbreviated month name in the default locale, and
                    // setTime replaces the whole calendar with the parsed date. On ParseException
                    // the calendar keeps its earlier time, and the month is read from that.
                    Date date = sdf.parse(month);
                    calendar.setTime(date);
                } catch (ParseException e) {
                   LogUtil.logException(e);
                }
                // Calendar.MONTH is zero-based, so one is added: "Mar" parses to 2, becomes 3, and
                // is stored as "03".
                monthIndex = calendar.get(calendar.MONTH);
                //checks if JANUARY then index starts at 0 = 0 + 1 => 1
                if (monthIndex == 0)
                    monthIndex = monthIndex +1;
                else // +1 since MONTH starts with zero
                    monthIndex = monthIndex +1;

                if(monthIndex < 10)
                    month = "0"+ String.valueOf(monthIndex);
                else
                    month = String.valueOf(monthIndex);

                currentDate = year.concat("-").concat(month).concat("-").concat(day);
               PageUtils.setPageValue(page,
                        PageUtils.getFormValue(fieldInfo, "name"), new StringValue(currentDate));

                listener.onValueChanged();
            }

            @Override
            public void onScrollingStarted(WheelView wheel) {

            }
        };


        yearWheel.addScrollingListener(new OnWheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                View v ;
                v=yearAdapter.getItem(wheel.getCurrentItem(), null, null);
                if (v instanceof TextView) {
                    TextView tv = (TextView) v;
                    // The year text is used as shown without padding, while month and day come
                    // from the last values the other listeners stored.
                    year = (String) tv.getText();
                }
                currentDate = year.concat("-").concat(month).concat("-").concat(day);
                PageUtils.setPageValue(page,
                        PageUtils.getFormValue(fieldInfo, "name"), new StringValue(currentDate));

                listener.onValueChanged();
            }
        });

        monthWheel.addScrollingListener(monthScrollListener);
        dayWheel.addScrollingListener(dayScrollListener);

        // Wheels are added in the parsed locale order. The == checks match because parseOrder
        // stores these same string literals, which Java interns.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == "d") {
                addView(this.dayWheel);
            } else if (order[i] == "m") {
                addView(monthWheel);
            } else if (order[i] == "y") {
                addView(yearWheel);
            }
        }
    }
    public void setupMainValueListener(String value)
    {
    }

}
