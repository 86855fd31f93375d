/*
 * Builds WheelView pickers for parts of a date or time (AM/PM, a day list around today, day of
 * month, 12- or 24-hour hour, minute, month, year) and a wheel of labels taken from Value items.
 * The date and time create methods each make a wheel on the stored context and attach an adapter
 * using the factory's textSize. Each then selects a start item from defaultValue, falling back to
 * the current time when defaultValue is null, empty or "__NOW__". Date defaults are read as year,
 * month, day, split on "/" when present and on "-" otherwise; time defaults are read as
 * hour:minute. The day, month and year creators also keep their adapters in fields that the
 * getters return.
 */
package app.datetimepicker;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.microsoft.intune.mam.client.widget.MAMTextView;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import model.JsonObject;
import model.Value;
import pages.ScreenAdapter;
import app.state.PlaceholderResolver;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class WheelPickerFactory {
	/**
	 * Set by createYearWheel; null until it runs.
	 */
	public NumericWheelAdapter yearAdapter;
	/**
	 * Set by createDayWheel; spans the calendar's minimum day through 31, whatever the month.
	 */
	public NumericWheelAdapter dayOfMonthAdapter;
	/**
	 * Set by createMonthWheel; null until it runs.
	 */
	public StringAdapter monthAdapter;

	/**
	 * Made with the no-argument constructor, so its context stays null and its textSize stays 13.
	 */
	private static final WheelPickerFactory defaultFactory = new WheelPickerFactory();
	private Context context = null;
	/**
	 * The value 13 is kept only by the private constructor; the public one replaces it with its
	 * argument, minus 5 on small screens.
	 */
	private int textSize = 13;
	
	/**
	 * Estimates the screen diagonal in inches as the hypotenuse of width and height, each divided
	 * by densityDpi, which is read from the app-wide context rather than the argument. Example:
	 * 1080 by 1920 pixels at 480 dpi gives 2.25 by 4 inches, about 4.59 diagonal, so a textSize of
	 * 18 becomes 13.
	 */
	public WheelPickerFactory(Context context, int textSize) {
		this.textSize = textSize;
		int width = ScreenAdapter.getInstance().getScreenWidth();
		int height = ScreenAdapter.getInstance().getScreenHeight();

		double density = AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi;
		double x = width / density;
		double y = height / density;
		double screenInches = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
		// intValue truncates, so 5.9 inches counts as 5 and shrinks the text, while 6.0 and above
		// keep it.
		Double value = Double.valueOf(screenInches);

		// smaller text on screens under six inches
		if (value.intValue() < 6) {
			this.textSize -= 5;
		}

		// Every wheel and adapter created later is built on this context.
		this.context = context;
	}

	private WheelPickerFactory(){};

	public WheelView createAmPmWheel(String defaultValue) {
		
		WheelView wheel;
		wheel = new WheelView(context);
		
		Calendar cal = Calendar.getInstance();
		// Item 0 is AM and item 1 is PM; a current hour of 12 or later picks PM before any default
		// is applied.
		int ampmIndex = 0;
		if (cal.get(Calendar.HOUR_OF_DAY) >= 12){
			ampmIndex = 1;
		}
		
		AbstractWheelTextAdapter adapter = new ArrayWheelAdapter<String>(context, new String[]{"AM", "PM"});
		adapter.setTextSize(textSize);
		wheel.setViewAdapter(adapter);
		
		
		// Defaults are compared ignoring case, and any other text, such as "noon", keeps the
		// current-time index.
		if (defaultValue == null || defaultValue.equalsIgnoreCase("") || defaultValue.equalsIgnoreCase("__NOW__")){
			// no preset: keep the index of the current time
		} else if (defaultValue.equalsIgnoreCase("PM")){
			ampmIndex = 1;
		} else if (defaultValue.equalsIgnoreCase("AM")){
			ampmIndex = 0;
		}
		wheel.setCurrentItem(ampmIndex);
	
		return wheel;
	}

	public WheelView createDateWheel(String dayFormat, String weekDayFormat, String todayLocale, String defaultValue) {
		
		WheelView wheel;
		wheel = new WheelView(context);

		Calendar cal = Calendar.getInstance();
		// The adapter centers on cal, which holds the current time, so item 183 of its 367 items
		// is today.
		wheel.setViewAdapter(new DayOfYearAdapter(context, cal, dayFormat, textSize, weekDayFormat, todayLocale, defaultValue));
		
		// 367 / 2 is 183, the same middle item the adapter shows as today.
		int maxIndex = 367;
		int midIndex = maxIndex / 2;
		int dayOfYearIndex;
		
		if (defaultValue == null || defaultValue.equalsIgnoreCase("") || defaultValue.equalsIgnoreCase("__NOW__")){
			dayOfYearIndex = midIndex;
			
		} else {
			String delimiter = "-";
			if (defaultValue.contains("/")){
				delimiter = "/";
			} 
			String[] dateValues = defaultValue.split(delimiter);
			
			Calendar currentYearCal = new GregorianCalendar(TimeZone
					.getDefault());
			// defaultValue must have at least three numeric parts with the year first; a missing
			// part, or extra text after the day, makes parsing throw.
			int currentYear = Integer.parseInt(dateValues[0]);
			int currentMonth = Integer.parseInt(dateValues[1]);
			int currentDay = Integer.parseInt(dateValues[2]);
			// Calendar months are zero-based, hence the minus one.
			currentYearCal.set(currentYear, currentMonth - 1, currentDay);
			int currentMax = currentYearCal.getActualMaximum(Calendar.DAY_OF_YEAR);

			int defaultDayOfYear = currentYearCal.get(Calendar.DAY_OF_YEAR);
			
			// the middle item is today; shift the chosen day relative to it
			int todayIndex = cal.get(Calendar.DAY_OF_YEAR);
			// Turns the day of year into an item index relative to today at item 183. For a
			// 365-day year the offset is 182, so the plus one restores 183: with today at day 100
			// and a default of day 105, 105 - (100 - 182) + 1 = 188, which the adapter shows as
			// today plus 5. A 366-day year already has offset 183.
			int offset = currentMax / 2;
			if (currentMax == 365){
				defaultDayOfYear = defaultDayOfYear - (todayIndex - offset) + 1;
			} else{
				defaultDayOfYear = defaultDayOfYear - (todayIndex - offset);
			}

			dayOfYearIndex = defaultDayOfYear;
		}

		wheel.setCurrentItem(dayOfYearIndex);
		
		// Cyclic, so scrolling past today plus 183 days wraps to today minus 183.
		wheel.setCyclic(true);

		return wheel;
	}

	public WheelView createDayWheel(String defaultValue, Calendar cal) {

		WheelView wheel;
		wheel = new WheelView(context);

		NumericWheelAdapter adapter = new NumericWheelAdapter(context, cal
				.getMinimum(Calendar.DAY_OF_MONTH), 31);
		adapter.setTextSize(textSize);
		wheel.setViewAdapter(adapter);

		this.dayOfMonthAdapter = adapter;

		int dayIndex;

		if (defaultValue == null || defaultValue.equalsIgnoreCase("") || defaultValue.equalsIgnoreCase("__NOW__")){
			dayIndex = cal.get(Calendar.DAY_OF_MONTH);

		} else {
			String delimiter = "-";
			if (defaultValue.contains("/")){
				delimiter = "/";
			} 
			String[] dateValues = defaultValue.split(delimiter);
			// Takes the third part up to the first space, so "2024-03-09 08:15" gives day 9.
			dateValues = dateValues[2].split(" ");
			dayIndex = Integer.parseInt(dateValues[0]);
		}
		// Values start at 1, so day 9 is item 8.
		wheel.setCurrentItem(dayIndex - 1);

		wheel.setCyclic(true);
		return wheel;
	}



	public WheelView createHourWheel(String hourFormat, String defaultValue) {

		WheelView wheel;
		wheel = new WheelView(context);
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		int hourIndex;
		
		// hourFormat must not be null; any value other than "12 Hour", ignoring case, gives the
		// 24-hour wheel.
		if (hourFormat.equalsIgnoreCase("12 Hour")){
			AbstractWheelTextAdapter adapter = new ArrayWheelAdapter<String>(context, new String[]{"01","02","03","04","05","06","07","08","09","10","11","12"});
			adapter.setTextSize(textSize);
			
			// Maps the 24-hour clock onto 1..12: 0 becomes 12, 13..23 drop by 12, and 12 stays 12.
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			if (hour > 12){
				hour = hour - 12;
			} else if (hour == 0){
				hour = 12;
			}
			hourIndex = hour;
			
			wheel.setViewAdapter(adapter);

			
			if (defaultValue == null || defaultValue.equalsIgnoreCase("") || defaultValue.equalsIgnoreCase("__NOW__")){
				// no preset: keep the current hour
				
			} else {
				// Only the part before the first colon is read, mapped the same way, so "00:45"
				// gives 12 and "15:00" gives 3.
				String[] hourValues = defaultValue.split(":");
				int defaultHour;
				if (Integer.parseInt(hourValues[0]) > 12){
					defaultHour = Integer.parseInt(hourValues[0]) - 12;
				} else if (Integer.parseInt(hourValues[0]) == 0){
					defaultHour = 12;
				} else {
					defaultHour = Integer.parseInt(hourValues[0]);
				}
				hourIndex = defaultHour;
			}
			// Labels start at "01", so hour 12 is item 11 and hour 3 is item 2.
			wheel.setCurrentItem(hourIndex - 1);
			
		} else {
			// Values run from the calendar's minimum to maximum hour of day, 0 to 23, so the item
			// index equals the hour, e.g. "07:30" selects item 7.
			AbstractWheelTextAdapter adapter = new NumericWheelAdapter(context, cal
					.getMinimum(Calendar.HOUR_OF_DAY), cal
					.getMaximum(Calendar.HOUR_OF_DAY));
			adapter.setTextSize(textSize);
			wheel.setViewAdapter(adapter);

			hourIndex = cal.get(Calendar.HOUR_OF_DAY);

			if (defaultValue == null || defaultValue.equalsIgnoreCase("") || defaultValue.equalsIgnoreCase("__NOW__")){
				// no preset: keep the current hour
				
			} else {
				String[] hourValues = defaultValue.split(":");
				hourIndex = Integer.parseInt(hourValues[0]);
			}

			wheel.setCurrentItem(hourIndex);
		}
		
		wheel.setCyclic(true);

		return wheel;
	}

	/**
	 * Values run from 0 to 59, so the item index equals the minute.
	 */
	public WheelView createMinuteWheel(String defaultValue) {

		WheelView wheel;
		wheel = new WheelView(context);

		Calendar cal = Calendar.getInstance();
		AbstractWheelTextAdapter adapter = new NumericWheelAdapter(context, cal
				.getMinimum(Calendar.MINUTE), cal.getMaximum(Calendar.MINUTE));
		adapter.setTextSize(textSize);
		wheel.setViewAdapter(adapter);

		int minuteIndex;

		if (defaultValue == null || defaultValue.equalsIgnoreCase("") || defaultValue.equalsIgnoreCase("__NOW__")){
			minuteIndex = cal.get(Calendar.MINUTE);

		} else {
			// Reads the part after the first colon, so defaultValue needs one: "07:30" and
			// "07:30:15" both give 30.
			String[] minuteValues = defaultValue.split(":");
			minuteIndex = Integer.parseInt(minuteValues[1]);
		}

		wheel.setCurrentItem(minuteIndex);

		wheel.setCyclic(true);
		
		return wheel;
	}

	public WheelView createMonthWheel(String defaultValue, Calendar cal) {
		WheelView monthWheel;

		monthWheel = new WheelView(context);

		DateFormatSymbols symbols = new DateFormatSymbols();
		// Month names come from the default locale; getMonths can also return an empty thirteenth
		// entry, which the loop removes.
		ArrayList<String> arrMonths = new ArrayList<String>(Arrays.asList(symbols.getMonths()));
		for (int i = 0; i < arrMonths.size(); i++) {
			String sMonth = arrMonths.get(i);
			
			if (sMonth.length() <= 0){
				arrMonths.remove(i);
			}
		}
	
		// toArray allocates a new array of the list's size when the given one is shorter, so every
		// remaining name reaches the adapter.
		StringAdapter adapter = new StringAdapter(context, arrMonths.toArray(new String[arrMonths.size() - 1]), cal.get(Calendar.MONTH));
		adapter.setTextSize(textSize);
		monthWheel.setViewAdapter(adapter);

		this.monthAdapter = adapter;
		
		int monthIndex;
		if (defaultValue == null || defaultValue.equalsIgnoreCase("") || defaultValue.equalsIgnoreCase("__NOW__")){
			monthIndex = cal.get(Calendar.MONTH);
			
		} else {
			String delimiter = "-";
			if (defaultValue.contains("/")){
				delimiter = "/";
			} 
			String[] dateValues = defaultValue.split(delimiter);
			// The second part is the one-based month, so "2024/07/01" selects item 6.
			monthIndex = Integer.parseInt(dateValues[1]) - 1;
		}
		monthWheel.setCurrentItem(monthIndex);

		monthWheel.setCyclic(true);
		return monthWheel;
	}
	
	/**
	 * The wheel does not wrap, so the first and last labels are hard ends; no start item is set
	 * here.
	 */
	public WheelView createLabelWheel(String type, int format, Value[] items) {
		WheelView wheel;
		wheel = new WheelView(context);

		AbstractWheelTextAdapter adapter = new LabelAdapter(context, type, format, items, textSize);
		wheel.setViewAdapter(adapter);

		wheel.setCyclic(false);
		
		return wheel;
	}
	
	public WheelView createYearWheel(String defaultValue, Calendar cal) {
		WheelView yearWheel;

		yearWheel = new WheelView(context);

		// Values run from 1 to the calendar's maximum year, so the item index is the year minus
		// one: 2024 is item 2023. This wheel never calls setCyclic.
		NumericWheelAdapter adapter = new NumericWheelAdapter(context, 1, cal
				.getMaximum(Calendar.YEAR));
		adapter.setTextSize(textSize);
		yearWheel.setViewAdapter(adapter);

		this.yearAdapter = adapter;
		
		int yearIndex;
		if (defaultValue == null || defaultValue.equalsIgnoreCase("") || defaultValue.equalsIgnoreCase("__NOW__")){
			yearIndex = cal.get(Calendar.YEAR);
			
		} else {
			String delimiter = "-";
			if (defaultValue.contains("/")){
				delimiter = "/";
			} 
			String[] dateValues = defaultValue.split(delimiter);
			yearIndex = Integer.parseInt(dateValues[0]);
		}

		yearWheel.setCurrentItem(yearIndex - 1);

		return yearWheel;
	}

	/**
	 * The three getters return the adapters kept by the latest createYearWheel, createDayWheel and
	 * createMonthWheel calls, or null before those calls.
	 */
	public NumericWheelAdapter getYearAdapter() {
		return this.yearAdapter;
	}

	public NumericWheelAdapter getDayAdapter() {
		return this.dayOfMonthAdapter;
	}

	public StringAdapter getMonthAdapter() {
		return this.monthAdapter;
	}
	
	/**
	 * Both overrides only delegate to ArrayWheelAdapter, so items render as that adapter renders
	 * them.
	 */
	public class StringAdapter extends ArrayWheelAdapter<String> {
		
		// Constructor
		public StringAdapter(Context context, String[] items, int defaultIndex){
			super(context, items);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			return super.getItem(index, cachedView, parent);
			
		}
		
		@Override
		protected void configureTextView(TextView view){
			super.configureTextView(view);
		}
	}
	
	/**
	 * When type is "label", ignoring case, the constructor fills labels, fieldNames and textColors
	 * in item order, so position i in each list describes items[i]; for other types the lists stay
	 * empty.
	 */
	public class LabelAdapter extends ArrayWheelAdapter<Value> {
		private String type;
		private int textSize;
		private Value[] items;
		private PageContext pageDataSource;
		
		public ArrayList<String> labels = new ArrayList<String>();
		public ArrayList<String> fieldNames = new ArrayList<String>();
		public ArrayList<Integer> textColors = new ArrayList<Integer>();
		
		// Constructor
		public LabelAdapter(Context context, String type, int format, Value[] items, int textSize){
			super(context, items);
			
			this.type = type;
			this.textSize = textSize;
			this.items = items;

			pageDataSource = new PageContext(context);
			if (this.type.equalsIgnoreCase("label")){
				
				for (int i = 0; i < items.length; i++){
					// Each item must be a JsonObject that has a "font" object.
					JsonObject jsonObj = (JsonObject) items[i];
					String text = PageUtils.getFormValue(jsonObj, "text");
					// Placeholder substitution against the item comes first; only text without
					// such placeholders is checked for date placeholders, which are resolved
					// against the page data. Translation runs on whichever result remains.
					if (text != null && PlaceholderResolver.isSubstitutable(text)){
			    		text = PlaceholderResolver.resolve(text, jsonObj);		
					} else if (text != null && PageUtils.containsDatePlaceholder(text)){
						text = PageUtils.resolveValue(this.pageDataSource.getPageData(), text, null);
			        } 
					text = AppMgr.getInstance().translate(text);
					
					// A null after translation is stored as the literal text "null", so each list
					// keeps one entry per item.
					if (text == null){
						text = "null";
					}
					labels.add(text);
					
					String fieldName = PageUtils.getFormValue(jsonObj, "fieldname");
					if (fieldName == null){
						fieldName = "null";
					}
					fieldNames.add(fieldName);
					
					JsonObject jsonFont = (JsonObject) jsonObj.get("font");
					JsonObject tColor = (JsonObject) jsonFont.get("textColor");
					int textColor = PageUtils.parseColor(tColor, Color.MAGENTA);
					textColors.add(textColor);
				}
			}
		}

		/**
		 * Builds a new text view on each call, styled from the lists at index, rather than using
		 * cachedView or the view from super.getItem; when type is not "label" it returns null.
		 */
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			TextView textView = null;
			
			super.getItem(index, cachedView, parent);
			
			if (this.type.equalsIgnoreCase("label")){
				textView = new MAMTextView(context);
				 
				// Only i equal to index matches; an index outside 0..length-1 leaves the view
				// empty.
				for (int i = 0; i < this.items.length; i++){
					if (index == i){
						textView.setTextSize(textSize);
						textView.setTextColor(textColors.get(i));
						textView.setMaxLines(1);
						
						textView.setText(labels.get(i));
						textView.setEllipsize(TextUtils.TruncateAt.END);
						textView.setGravity(Gravity.CENTER);
					} 
				}
			}
			return textView;
			
		}

		/**
		 * Counts items directly, which matches the lists' size only for the "label" type.
		 */
		@Override
		public int getItemsCount() {
			return items.length;
		}
		
	}
	
	/**
	 * Shows 367 rows (maxDays plus one) centered on baseCalendar: row 183 is that day, and row i
	 * is that day plus i - 183.
	 */
	private class DayOfYearAdapter extends AbstractWheelTextAdapter {
		private final int maxDays = 366;
		private Calendar baseCalendar;
		private String dayFormat, weekDayFormat, todayLocale, defaultValue;
		private int textSize;

		protected DayOfYearAdapter(Context context, Calendar cal, String dayFormat, int textSize, String weekDayFormat, String todayLocale, String defaultValue) {
			super(context);
			this.baseCalendar = cal;
			this.dayFormat = dayFormat;
			this.weekDayFormat = weekDayFormat;
			this.textSize = textSize;
			this.todayLocale = todayLocale;
			this.defaultValue = defaultValue;
			// The layout must contain TextViews with ids weekday and monthday, or the lookups in
			// getItem(...) return null.
			setItemResource(R.layout.datetimepicker_optimized);
		}

		@Override
		protected CharSequence getItemText(int index) {
			// Empty because getItem fills the layout's text views itself.
			return "";
		}

		@Override
		public int getItemsCount() { return maxDays + 1; }
		
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			// Index 0 gives -183 and index 366 gives +183.
			final int targetDay = index - maxDays / 2;
			
			// Cloned so that add never moves the shared base and shifts the rows drawn after it.
			final Calendar calendar = (Calendar) baseCalendar.clone();
			// add carries offsets past the year's end into the adjacent year, like the stored date.
			calendar.add(Calendar.DAY_OF_YEAR, targetDay);
			
			// super.getItem supplies the view built from the item layout.
			View view = super.getItem(index, cachedView, parent);
			TextView weekDay = (TextView) view.findViewById(R.id.weekday);
			weekDay.setTextSize(this.textSize);
			// Row 0 (today) leaves the weekday blank and shows todayLocale in its own color. Both
			// branches set text and color, so a view shown for one kind of row carries nothing
			// stale into the other.
			if (targetDay == 0) {
				weekDay.setText("");
			}
			else {
				SimpleDateFormat sdf = new SimpleDateFormat(weekDayFormat, Locale.getDefault());
				weekDay.setText(sdf.format(calendar.getTime()));
			}
			TextView monthDay = (TextView) view.findViewById(R.id.monthday);
			monthDay.setTextSize(this.textSize);

			if (targetDay == 0) {
				monthDay.setText(this.todayLocale);
				monthDay.setTextColor(0xFF0000F0);
			}
			else {
				SimpleDateFormat sdf = new SimpleDateFormat(dayFormat, Locale.getDefault());
				monthDay.setText(sdf.format(calendar.getTime()));
				monthDay.setTextColor(0xFF111111);
			}
			return view;
		}
	}
}
