/*
 * Wraps an inflated TimePicker as a page element configured from JSON properties. The constructor
 * resolves the initial time string against page data, collects the "valueChanged" action, inflates
 * the picker and loads it through setUpTimePicker. Later values arrive through the title-variable
 * callback or the base-properties value listener; both resolve placeholders, translate the value,
 * store it under elementId and call setUpTimePicker again. setUpTimePicker parses "H:MM" with an
 * optional AM/PM suffix, writes a formatted time to the page under the element's name, and
 * installs a listener that rewrites that value and runs "valueChanged" on each user change.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.utils.LogUtil;

import app.state.PlaceholderResolver;
import app.state.ValueCallback;
import app.datetimepicker.ActionListener;
import app.datetimepicker.PickerSettings;

import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;
import properties.PropertyReader;

import java.util.Calendar;
import java.util.HashMap;

public class MobTimePicker extends LinearLayout {

	private PageContext page;
	private JsonObject properties;
	private PlaceholderResolver variable;
	private String elementId;
	private String currentDate;
	private Context context;
	private String mode, timeFormat;
	public PickerSettings propertyBinder;
	private ActionListener valueChangedListener;
	private TimePicker timePicker;
	private View layoutView;
	private BaseProperties baseProperties;
	private HashMap<String, ActionList> actions = new HashMap<String, ActionList>();

	public MobTimePicker(Context context, JsonObject properties, PageContext page) {
		
		super(context);
		
		layoutView=null;
		timePicker=null;
		this.properties=null;
		this.context = context;
		
		try {
			// When the frame has a height, that height is replaced with 400 whatever its given
			// value; any exception here, such as a frame that is not a JsonObject, is swallowed.
			if (properties.containsKey("frame")) {
				JsonObject frame = (JsonObject) properties.get("frame");
				if (frame.containsKey("height")) {
					frame.put("height", new NumberValue("400"));
					properties.put("frame", frame);
				}
			}
		} catch (Exception mue) {

		}
		
		baseProperties = new BaseProperties(page);
		this.properties = properties;
		this.page = page;
		this.elementId = PropertyReader.getName(properties);
		this.setId(PageUtils.getViewId(this.elementId));

		MobUIProperty.loadBaseProperties(this.baseProperties, properties, 1);

		MobUIProperty.applyViewProperties(this, properties, page);

		this.mode = PageUtils.getFormValue(properties, "mode");
		this.timeFormat = PageUtils.getFormValue(properties, "timeFormat");
		this.currentDate = PageUtils.getFormValue(properties, "currentDate");

		// Plain placeholders are substituted first and date placeholders second, so a substituted
		// value can itself contain a date placeholder that still gets resolved.
		if ((this.currentDate != null) && !(this.currentDate.equalsIgnoreCase(""))) {
			if ((this.currentDate != null) && PlaceholderResolver.isSubstitutable(this.currentDate))
				this.currentDate = PlaceholderResolver.resolve(this.currentDate, page.getPageData());
			if (PageUtils.containsDatePlaceholder(this.currentDate))
				this.currentDate = PageUtils.resolveValue(page.getPageData(), this.currentDate, null);
		}

		if (this.mode == null) {
			this.mode = "Date";
		}

		// Runs after the "Date" default so a matching MobGadget entry can still replace mode, and
		// fills the actions map that both value-change paths read.
		setProperties(properties);

		initTitleVariable(properties, this.page);

		this.propertyBinder = new PickerSettings(this.baseProperties);

		// Runs the stored "valueChanged" action with argument 2, the same call the picker's time
		// listener makes.
		this.valueChangedListener = new ActionListener() {

			@Override
			public void onValueChanged() {
				if (actions != null) {
					if (actions.containsKey("valueChanged")) {
						ActionMgr.getInstance().runAction(actions.get("valueChanged"), 2);
					}
				}
			}

		};
		this.setGravity(Gravity.CENTER);

		try {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The layout is inflated without a parent and added as a child below; setUpTimePicker
			// needs timePicker set, so an inflation failure leaves the element empty with the
			// trace printed.
			this.layoutView = inflater.inflate(R.layout.timepicker_layout, null);
			timePicker = (TimePicker) layoutView.findViewById(R.id.timePicker1);

			setUpTimePicker(currentDate);

			if (layoutView != null)
				addView(layoutView);

		} catch (Exception ie) {
			ie.printStackTrace();
		}

		this.baseProperties.applyHiddenState(this, properties);
		bindValueListener();
	}

	/**
	 * Only a title containing placeholders gets a variable; otherwise variable stays null, and
	 * getVariable returns null.
	 */
	private void initTitleVariable(JsonObject properties, final PageContext page) {

		String title = PageUtils.getFormValue(properties, "title");

		if (title != null
				&& (PageUtils.containsDatePlaceholder(title) || PlaceholderResolver.isSubstitutable(title))) {
			page.addVariableMapping(PageUtils.getFormValue(properties, "name"), title);

			ValueCallback callback = new ValueCallback() {
				@Override
				public void onValue(String value) {
					if (PlaceholderResolver.isSubstitutable(value))
						value = PlaceholderResolver.resolve(value, page.getPageData());
					if (PageUtils.containsDatePlaceholder(value))
						value = PageUtils.resolveFormula(page.getPageData(), value, null, false);
					String val = AppMgr.getInstance().translate(value);

					page.putUpdatedData(elementId, new StringValue(val));

					try {
						setUpTimePicker(val);
					} catch (Exception e) {
						LogUtil.logException(e);
					}
				}

			};

			this.variable = new PlaceholderResolver(title, callback);
		}
	}

	/**
	 * The listener returns -1 for a null or non-String value, or when translation yields null, and
	 * 1 after the value is stored and the picker reloaded.
	 */
	private void bindValueListener() {
		baseProperties.setValueListener(new BaseProperties.mainValueListener() {

			@Override
			public int resolve(PageContext pageCtx, Object value) {

				if (value == null)
					return -1;

				String val = null;
				try {
					val = (String) value;
				} catch (Exception e) {
					return -1;
				}

				if (PlaceholderResolver.isSubstitutable(val))
					val = PlaceholderResolver.resolve(val, pageCtx.getPageData());
				if (PageUtils.containsDatePlaceholder(val))
					val = PageUtils.resolveFormula(pageCtx.getPageData(), val, null, false);
				val = AppMgr.getInstance().translate(val);
				if (val == null)
					return -1;

				pageCtx.putUpdatedData(elementId, new StringValue(val));

				try {
					setUpTimePicker(val);
				} catch (Exception e) {
					LogUtil.logException(e);
				}

				return 1;
			}
		});
	}

	/**
	 * Only the "valueChanged" entry is kept, and it is cast to ActionList as stored.
	 */
	private void setActionProperties(JsonObject actionObj) {

		if (actionObj.containsKey("valueChanged")) {
			this.actions.put("valueChanged", (ActionList) actionObj.get("valueChanged"));
		}
	}

	private void setProperties(JsonObject props) {

		// Every key is mapped to a UIProperty, but only ACTIONS has an effect here.
		for (String propName : props.keys()) {
			MobUIProperty.UIProperty prop = MobUIProperty.UIProperty.fromKey(propName);
			switch (prop) {
			case ACTIONS:
				setActionProperties((JsonObject) props.get(propName));
				break;
			default:
				break;
			}
		}

		// objectNames, objectProperties and objectValues are read at the same index, so they must
		// be equally long; when several entries match this element's name, the last one sets mode.
		if (MobGadget.objectNames != null) {
			for (int i = 0; i < MobGadget.objectNames.size(); i++) {
				String s = MobGadget.objectNames.get(i);

				if (PageUtils.containsDatePlaceholder(s))
					s = PageUtils.resolveValue(page.getPageData(), s, null);
				if ((((StringValue) props.get("name")).toString().equalsIgnoreCase(s))
						&& "mode".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
					this.mode = MobGadget.objectValues.get(i);
				}
			}
		}
	}

	void highlightButton() {
		final Handler handler = new Handler();
		// The 200 ms delay lets the picker build its children first; the child path below depends
		// on the picker's internal layout, and any mismatch is swallowed.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					// Greys the first button of the picker's fifth inner layout
					LinearLayout p1 = (LinearLayout) timePicker.getChildAt(0);
					LinearLayout p2 = (LinearLayout) p1.getChildAt(4);
					ImageButton b = (ImageButton) p2.getChildAt(0);
					b.setBackgroundColor(Color.GRAY);
				} catch (Exception e) {

				}
			}
		}, 200);
	}

	public BaseProperties getBaseProperties() {

		return baseProperties;
	}

	/**
	 * Null unless the title held a placeholder when the element was built.
	 */
	public PlaceholderResolver getVariable() {
		return variable;
	}

	/**
	 * Without a usable string the picker shows the current time, and the page value is left
	 * unchanged.
	 */
	void setUpTimePicker(String currentDate) {

		int hour = 0, min = 0;
		Calendar now = Calendar.getInstance();
		hour = now.get(Calendar.HOUR_OF_DAY);
		min = now.get(Calendar.MINUTE);
		String ampm = "";

		if ((currentDate != null) && !(currentDate.equalsIgnoreCase(""))) {

			try {
				// A leading word before the hour is dropped, so "Mon 9:05" reads hour 9; a missing
				// colon or non-numeric part is printed and skips the page write, leaving hour and
				// minute at whatever was assigned before the failure.
				String timeParts[] = currentDate.split(":");
				hour = Integer
						.parseInt(timeParts[0].trim().contains(" ") ? timeParts[0].trim().split(" ")[1] : timeParts[0].trim());
				// The minute part may carry an AM/PM suffix, which moves the hour into 0-23.
				String[] minPart = timeParts[1].trim().split("\\s+");
				min = Integer.parseInt(minPart[0]);
				if (minPart.length > 1) {
					if ("PM".equalsIgnoreCase(minPart[1]) && hour < 12) {
						hour += 12;
					} else if ("AM".equalsIgnoreCase(minPart[1]) && hour == 12) {
						hour = 0;
					}
				}

				// shownHour affects only the stored text; the picker itself receives the 0-23
				// hour.
				int shownHour = hour;
				if (hour == 0) {
					ampm = "AM";
				} else if (hour == 12) {
					ampm = "PM";
				} else if (hour > 12) {
					ampm = "PM";
					// Any format other than "24 Hour", null included, folds afternoon hours into
					// 1-11.
					if (!"24 Hour".equalsIgnoreCase(timeFormat)) {
						shownHour -= 12;
					} else {
						ampm = "";
					}
				} else {
					ampm = "AM";
				}

				// Example: "9:05 PM" gives hour 21 and min 5; with "12 Hour" the stored text is
				// "9:5 PM", with a null format "9:5", with "24 Hour" "21:5". Minutes are not
				// zero-padded here, unlike the change listener.
				String time = shownHour + ":" + min
						+ ((timeFormat != null && timeFormat.equalsIgnoreCase("12 Hour")) ? (" " + ampm) : "");
				PageUtils.setPageValue(page, PageUtils.getFormValue(properties, "name"), new StringValue(time));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The picker always uses a 12-hour view whatever timeFormat says; setHour still takes the
		// 0-23 value.
		timePicker.setIs24HourView(false);
		timePicker.setHour(hour);
		timePicker.setMinute(min);

		// Each call replaces the previous listener, so only one is active at a time.
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker tp, int hr, int minutes) {

				String ampm = "";

				if (hr == 0) {
					ampm = "AM";
				} else if (hr == 12) {
					ampm = "PM";
				} else if (hr > 12) {
					ampm = "PM";
					if (!"24 Hour".equalsIgnoreCase(timeFormat)) {
						hr -= 12;
					} else {
						ampm = "";
					}
				} else {
					ampm = "AM";
				}

				String hour, mins;
				// Example: hr 21 and minutes 5 give "09:05 PM" under "12 Hour" and "21:05" under
				// "24 Hour".
				hour = hr < 10 ? "0" + hr : String.valueOf(hr);
				mins = minutes < 10 ? "0" + minutes : String.valueOf(minutes);

				String time = hour + ":" + mins
						+ ((timeFormat != null && timeFormat.equalsIgnoreCase("12 Hour")) ? (" " + ampm) : "");

				PageUtils.setPageValue(page, PageUtils.getFormValue(properties, "name"), new StringValue(time));
				if (actions != null) {
					if (actions.containsKey("valueChanged")) {
						ActionMgr.getInstance().runAction(actions.get("valueChanged"), 2);
					}
				}
			}
		});

		// Re-applied on every call, because each reload may rebuild the picker's buttons.
		highlightButton();
	}

}
