/*
 * Holds the picked date and time parts, and each setter call rebuilds a text value in the format
 * chosen by mode and writes it as the label of the wrapped BaseProperties. Mode 1 gives
 * "year-month-day", mode 2 adds hour and minute, and mode 3 gives "hour:minute". Any other mode
 * relabels with the current value unchanged. Wheel sizes are also derived here from the
 * properties' frame.
 */
package app.datetimepicker;

import com.beldevio.android.appexe.UIParts.BaseProperties;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class PickerSettings {

	public ArrayList<String> items = new ArrayList<String>();
	private int hour;
	private int minute;
	private int day;
	private int year;
	private int month;
	private String order[];
	private int columnIndex;
	private String value;
	private String dateText;
	private BaseProperties properties;
	private String label;
	int mode;

	public PickerSettings(BaseProperties properties) {
		this.properties = properties;
	}

	private void updateValue() {
		if (mode == 1) {
			value = "";
			value = year + "-" + month + "-" + day;
		} else if (mode == 2) {
			// Mode 2 first reads year, month and day from dateText split on '/', and if that fails
			// the earlier numbers are kept.
			try {
				StringTokenizer stringTokenizer = new StringTokenizer(dateText,
						"/");
				String yearText = stringTokenizer.nextToken();
				String monthText = stringTokenizer.nextToken();
				String dayText = stringTokenizer.nextToken();
				year = Integer.parseInt(yearText);
				month = Integer.parseInt(monthText);
				day = Integer.parseInt(dayText);

			} catch (Exception ex) {

			}
			value = year + "-" + month + "-" + day + " " + hour + ":" + minute;
		} else if (mode == 3) {
			value = hour + ":" + minute;
		} else {
			properties.setLabel(value);
			return;
		}

		properties.setLabel(value);
	}

	public int getHeight() {
		// Height is 80% and width 90% of the frame, so a frame 600 wide gives a width of 540.
		return (int) (properties.getFrame().height - (properties.getFrame().height * .20));

	}

	public int getWidth() {
		return (int) (properties.getFrame().width - (properties.getFrame().width * .10));

	}

	public void setViewMode(int i) {
		columnIndex = i;
		updateValue();
	}

	public void setValueText(String date) {
		dateText = date;
		updateValue();
	}

	public void setLabel(String string) {
		label = string;
	}

	public void setOrder(String order[]) {
		this.order = order;
	}

	public void setHour(int currentItem) {
		hour = currentItem;
		updateValue();
	}

	public void setMinute(int currentItem) {
		minute = currentItem;
		updateValue();
	}

	/**
	 * Mode should be set before the other setters, since each of them rebuilds the value in the
	 * current mode.
	 */
	public void setMode(int i) {
		mode = i;
	}

	public void setDay(int currentItem) {
		// Wheel indexes are zero-based, so one is added, and index 0 stores day 1.
		day = currentItem + 1;
		updateValue();
	}

	public void setMonth(int currentItem) {
		month = currentItem + 1;
		updateValue();
	}

	public void setYear(int currentItem) {
		year = currentItem + 1;
		updateValue();
	}

}
