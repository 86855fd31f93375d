/*
 * Shows a month grid with year and month spinners and previous/next buttons; tapping a selectable
 * day stores it and closes the given Dialog. configure stores the start date and fills the year
 * spinner, which fills the month spinner, which redraws the 42-cell grid; a year change repeats
 * the month and grid steps. In Japanese mode years come from era lists, and positions become
 * Gregorian years and 0-based months through resolveYear and resolveMonth; English mode lists
 * minYear to maxYear. Listeners and buttons share selectedYear, selectedMonth, yearIndex and
 * monthIndex, and the mode, era and bound setters should run before configure, which builds the
 * lists from them.
 */
package com.beldevio.android.appexe.UIParts;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.resources.AttrIdTable;

import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class CustomCalendarView extends LinearLayout {
    private Context context;
    private ImageView nextButton;
    private ImageView prevButton;
    private GridView calendarGrid;
    private TextView dateDisplay;
    /**
     * Captured once at construction as the current moment. refreshCalendar clones it rather than
     * moving it, and the Reiwa month list, the Reiwa grey-out rule and the date display read
     * today's date from it.
     */
    private Calendar calendar;
    /**
     * Set only by a tap on a black or blue grid cell or by the setter; null until then.
     */
    private Date selectedDate;
    /**
     * Given by configure before it builds the first grid, and dismissed once a day is picked.
     */
    private Dialog dialog;
    /**
     * Today's date taken from calendar at construction, with the month 0-based; setMinDate and
     * setMaxDate use it as "today", and the Reiwa year list ends at currentYear.
     */
    private int currentYear;
    private int currentMonth;
    private int currentDay;
    /**
     * The year and 0-based month to show. configure sets them, the year listener overwrites
     * selectedYear with the Gregorian year of the chosen position, and the buttons overwrite
     * selectedMonth before switching years.
     */
    private int selectedYear;
    private int selectedMonth;
    /**
     * Copies of configure's month and year that nothing else writes, so the blue highlight in
     * getView stays on the configured day.
     */
    private int initialMonth;
    private int initialYear;
    /**
     * 1-based day of the configured date, compared only in getView.
     */
    private int selectedDay;
    /**
     * Bounds for English mode and the custom era: years inclusive, months 0-based like
     * Calendar.MONTH, days 1-based. The defaults span 1 January 1919 to 31 December 2019, and
     * setMinDate and setMaxDate replace them.
     */
    int minYear = 1919;
    int minDay = 1;
    int minMonth = 0;
    int maxYear = 2019;
    int maxDay = 31;
    int maxMonth = 11;
    /**
     * Each era is matched by either spelling through equalsIgnoreCase, so letter case does not
     * matter; an era value that matches none of these pairs takes the Reiwa branch everywhere.
     */
    String meijiEn = "Meiji";
    String meijiJp = "明治";
    String taishoEn = "TAISHO";
    String taishoJp = "大正";
    String showaEn = "SHOWA";
    String showaJp = "昭和";
    String heiseiEn = "HEISEI";
    String heiseiJp = "平成";
    String reiwaEn = "Reiwa";
    String reiwaJp = "令和";
    String customEn = "Custom";
    String customJp = "西暦";

    /**
     * Indexed by 0-based month; the English month spinner shows these labels and monthIndexOf maps
     * them back.
     */
    private String[] monthAbbreviations = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul" , "Aug", "Sep", "Oct", "Nov", "Dec"};
    private LinearLayout headerLayout;
    private TextView sunLabel, monLabel, tueLabel, wedLabel, thuLabel, friLabel, satLabel;
    private Spinner monthSpinner, yearSpinner;
    /**
     * setJapaneseEra replaces this default.
     */
    private String japaneseEra = "TAISHO";
    /**
     * Appended to month numbers in Japanese mode, giving labels such as 7月.
     */
    private String monthSuffix = "月";
    private boolean japaneseMode = true;
    /**
     * Positions to select in the year and month spinners, derived from selectedYear and
     * selectedMonth by updateYearIndex and updateMonthIndex; each keeps its old value when no
     * match is found.
     */
    private int yearIndex, monthIndex;
    /**
     * Built by initMonthNames with keys 1 to 12.
     */
    HashMap<Integer, String> monthNames;
    /**
     * SimpleDateFormat pattern taken from the view's attributes and used for the date display.
     */
    private String dateFormat;

    /**
     * Used when the view is inflated from XML; attrs supplies the date format. The spinners stay
     * empty until configure runs.
     */
    public CustomCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initCalendar(attrs);
    }

    /**
     * Fills the year spinner for the current mode and era, hooks its listener, selects the
     * position of selectedYear and builds the month list for it. Its result is always null, so
     * callers rely on its effects on the spinners.
     */
    private String[] getYearSpinnerData() {
        // A one-element array lets the anonymous listener change the flag. The first selection
        // callback is skipped so that the initial selection does not overwrite selectedYear.
        final boolean isFirst[] = new boolean[1];
        isFirst[0] = true;
        String[] array = null;
        if (japaneseMode) {
            if (japaneseEra.equalsIgnoreCase(heiseiEn) || japaneseEra.equalsIgnoreCase(heiseiJp)) {
                // Era year labels come from string array resources. Their positions must line up
                // with resolveYear, which treats position 0 as the era's first Gregorian year.
                array = context.getResources().getStringArray(R.array.heisei_years);
            } else if (japaneseEra.equalsIgnoreCase(meijiEn) || japaneseEra.equalsIgnoreCase(meijiJp)) {
                array = context.getResources().getStringArray(R.array.meiji_years);
            } else if (japaneseEra.equalsIgnoreCase(showaEn) || japaneseEra.equalsIgnoreCase(showaJp)) {
                array = context.getResources().getStringArray(R.array.showa_years);
            } else if (japaneseEra.equalsIgnoreCase(taishoEn) || japaneseEra.equalsIgnoreCase(taishoJp)) {
                array = context.getResources().getStringArray(R.array.taisho_years);
            } else if (japaneseEra.equalsIgnoreCase(customEn) || japaneseEra.equalsIgnoreCase(customJp)) {
                // The custom era lists plain Gregorian years, so the default bounds 1919 to 2019
                // give 101 entries and position p stands for minYear + p.
                ArrayList<String> years = new ArrayList<String>();
                for (int index = minYear; index <= maxYear; index++) {
                    years.add(String.valueOf(index));
                }
                array = years.toArray(new String[years.size()]);
            } else {
                // Reiwa years run from 2019 to the current year, labelled with the era year index
                // − 2018; for example 2021 gives 3 and the label 令和3年.
                ArrayList<String> years = new ArrayList<String>();
                for (int index = 2019; index <= currentYear; index++) {
                    years.add(reiwaJp + String.valueOf(index - 2018) + "年");
                }
                array = years.toArray(new String[years.size()]);
            }
        } else {
            // English mode lists the same minYear to maxYear range as the custom era.
            ArrayList<String> years = new ArrayList<String>();
            for (int index = minYear; index <= maxYear; index++) {
                years.add(String.valueOf(index));
            }
            array = years.toArray(new String[years.size()]);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, array);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearSpinner.setAdapter(adapter);
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected (AdapterView<?> parent, View view, int position, long id){
                if (!isFirst[0]) {
                    // Japanese labels can't be parsed as numbers, so the position is converted
                    // with resolveYear; English labels are the years themselves.
                    selectedYear = japaneseMode ? resolveYear(position) : Integer.parseInt(yearSpinner.getSelectedItem().toString());
                    updateYearIndex();
                    populateMonths(true); //refresh month spinner based on the upper spinner year selection
                } else {
                    isFirst[0] = false;
                }
            }
            @Override
            public void onNothingSelected (AdapterView < ? > parent){
            }
        });
        // setSelection changes the selected position before populateMonths reads
        // yearSpinner.getSelectedItem, so the month list matches the year being shown.
        updateYearIndex();
        yearSpinner.setSelection(yearIndex);
        populateMonths(false);
        return null;
    }

    private void initMonthNames() {
        // Maps 1 to "Jan" through 12 to "Dec".
        monthNames = new HashMap<Integer, String>();
        for (int i = 0; i < 12; i++) {
            monthNames.put(i + 1, monthAbbreviations[i]);
        }
    }

    /**
     * Turns a month spinner position into a 0-based Calendar month for the selected year. Lists
     * that start in January need no shift. In the first year of an era that begins mid-year, the
     * position is offset by that year's first month, so Taisho 1 position 0 gives 6 (July) and
     * Reiwa 1 position 0 gives 4 (May).
     */
    private int resolveMonth(int selectedMonth) {
        int resolvedMonth = selectedMonth;
        if (japaneseEra.equalsIgnoreCase(heiseiEn) || japaneseEra.equalsIgnoreCase(heiseiJp)) {
            resolvedMonth = selectedMonth; // 0-11
        } else if (japaneseEra.equalsIgnoreCase(meijiEn) || japaneseEra.equalsIgnoreCase(meijiJp)) {
            resolvedMonth = selectedMonth; // 0-11
        } else if (japaneseEra.equalsIgnoreCase(showaEn) || japaneseEra.equalsIgnoreCase(showaJp)) {
            resolvedMonth = selectedMonth; // 0-11
            // Showa 1 lists only December, so every position maps to month 11.
            if (yearSpinner.getSelectedItem() != null && yearSpinner.getSelectedItem().toString().equalsIgnoreCase("昭和1年")) {
                resolvedMonth = 11; //Dec  12
            }
        } else if (japaneseEra.equalsIgnoreCase(taishoEn) || japaneseEra.equalsIgnoreCase(taishoJp)) {
            resolvedMonth = selectedMonth; // 0-11
            if (yearSpinner.getSelectedItem().toString().equalsIgnoreCase("大正1年")) {
                resolvedMonth = selectedMonth + 6; //7-12;
            }
        } else if (japaneseEra.equalsIgnoreCase(customEn) || japaneseEra.equalsIgnoreCase(customJp)) {
            resolvedMonth = selectedMonth; // 0-11
            if (yearSpinner.getSelectedItemPosition() == 0) {
                // The first custom year lists months from minMonth.
                resolvedMonth = selectedMonth + minMonth;
            }
        } else {
            resolvedMonth = selectedMonth; // 0-11
            if (yearSpinner.getSelectedItem().toString().equalsIgnoreCase(reiwaJp + "1年")) {
                resolvedMonth = selectedMonth + 4; //5-12
            }
        }
        return resolvedMonth;
    }

    /**
     * Turns a year spinner position into a Gregorian year by adding the year that position 0
     * stands for. For example, Heisei position 30 gives 1989 + 30 = 2019, and the custom era adds
     * minYear. This must agree with the lists built in getYearSpinnerData and the ranges walked in
     * updateYearIndex.
     */
    private int resolveYear(int selectedYear) {
        // The starting value is the Reiwa offset, and every branch below assigns the result again.
        int resolvedYear = selectedYear + 2019;
        if (japaneseEra.equalsIgnoreCase(heiseiEn) || japaneseEra.equalsIgnoreCase(heiseiJp)) {
            resolvedYear = selectedYear + 1989;
        } else if (japaneseEra.equalsIgnoreCase(meijiEn) || japaneseEra.equalsIgnoreCase(meijiJp)) {
            resolvedYear = selectedYear + 1868;
        } else if (japaneseEra.equalsIgnoreCase(showaEn) || japaneseEra.equalsIgnoreCase(showaJp)) {
            resolvedYear = selectedYear + 1926;
        } else if (japaneseEra.equalsIgnoreCase(taishoEn) || japaneseEra.equalsIgnoreCase(taishoJp)) {
            resolvedYear = selectedYear + 1912;
        } else if (japaneseEra.equalsIgnoreCase(customEn) || japaneseEra.equalsIgnoreCase(customJp)) {
            resolvedYear = minYear + selectedYear;
        } else {
            resolvedYear = selectedYear + 2019;
        }
        return resolvedYear;
    }

    /**
     * Builds labels from start to end inclusive with monthSuffix, so (7, 12) gives six labels, 7月
     * to 12月; a start above end gives an empty array.
     */
    private String[] buildMonthLabels(int start, int end) {
        ArrayList<String> months = new ArrayList<String>();
        for (int index = start; index <= end; index++) {
            months.add(index + monthSuffix);
        }
        return months.toArray(new String[months.size()]);
    }

    /**
     * Rebuilds the month spinner for the selected year, then selects monthIndex and redraws the
     * grid. Month ranges follow each era's first and last year, or minMonth and maxMonth for the
     * custom era and English mode. If Japanese mode finds no selected year, the old adapter stays
     * but the selection and redraw still run. Its result is always null.
     */
    private String[] populateMonths(boolean isJapaneseSwitch) {
        String[] array = null;
        // The same first-callback skip as the year spinner, except that updateMonthIndex runs
        // before the check.
        final boolean isFirst[] = new boolean[1];
        isFirst[0] = true;
        if (japaneseMode == true) {
            if (yearSpinner != null && yearSpinner.getSelectedItem() != null) {
                String year = yearSpinner.getSelectedItem().toString();
                int spinnerPos = yearSpinner.getSelectedItemPosition();
                if (japaneseEra.equalsIgnoreCase(heiseiEn) || japaneseEra.equalsIgnoreCase(heiseiJp)) {
                    // The label 平成31年 gets only January to April; other Heisei years get all
                    // twelve months.
                    if (year.equalsIgnoreCase("平成31年")) {
                        array = buildMonthLabels(1, 4);
                    } else {
                        array = buildMonthLabels(1, 12);
                    }
                } else if (japaneseEra.equalsIgnoreCase(meijiEn) || japaneseEra.equalsIgnoreCase(meijiJp)) {
                    // The label 明治45年 stops at July.
                    if (year.equalsIgnoreCase("明治45年")) {
                        array = buildMonthLabels(1, 7);
                    } else {
                        array = buildMonthLabels(1, 12);
                    }
                } else if (japaneseEra.equalsIgnoreCase(showaEn) || japaneseEra.equalsIgnoreCase(showaJp)) {
                    // Showa 1 has only December and Showa 64 only January, which matches the
                    // first-year handling in resolveMonth and updateMonthIndex.
                    if (year.equalsIgnoreCase("昭和1年")) {
                        array = buildMonthLabels(12, 12);
                    } else if (year.equalsIgnoreCase("昭和64年")) {
                        array = buildMonthLabels(1, 1);
                    } else {
                        array = buildMonthLabels(1, 12);
                    }
                } else if (japaneseEra.equalsIgnoreCase(taishoEn) || japaneseEra.equalsIgnoreCase(taishoJp)) {
                    // Taisho 1 starts in July, matching the offset of 6 in resolveMonth.
                    if (year.equalsIgnoreCase("大正1年")) {
                        array = buildMonthLabels(7, 12);
                    } else {
                        array = buildMonthLabels(1, 12);
                    }
                } else if (japaneseEra.equalsIgnoreCase(customEn) || japaneseEra.equalsIgnoreCase(customJp)) {
                    ArrayList<String> months = new ArrayList<String>();
                    int startIndex = 0;
                    int endIndex = 11;
                    // Position 0 starts at minMonth and the last position ends at maxMonth, so a
                    // one-year list gets both limits. Labels are 1-based: minMonth 3 makes the
                    // first label 4月.
                    if (yearSpinner != null && yearSpinner.getSelectedItem() != null) {
                        int pos = yearSpinner.getSelectedItemPosition();
                        if (pos == 0) {
                            startIndex = minMonth;
                            if (pos == yearSpinner.getAdapter().getCount() - 1) {
                                endIndex = maxMonth;
                            }
                        } else if (pos == yearSpinner.getAdapter().getCount() - 1) {
                            endIndex = maxMonth;
                        }
                    }
                    for (int index = startIndex; index <= endIndex; index++) {
                        months.add(index + 1 + monthSuffix);
                    }
                    array = months.toArray(new String[months.size()]);
                } else { //for reiwa
                    // Reiwa 1 starts in May, and the last entry, which getYearSpinnerData makes
                    // the current year, ends at the current month. Date.getMonth is 0-based, so in
                    // August it returns 7 and the list ends at 8月.
                    int yearArrayCount = yearSpinner.getAdapter().getCount();
                    if (year.equalsIgnoreCase(reiwaJp + "1年")) {
                        if (spinnerPos != yearArrayCount - 1) {
                            array = buildMonthLabels(5, 12);
                        } else {
                            array = buildMonthLabels(5, calendar.getTime().getMonth() + 1);
                        }
                    } else {
                        if (spinnerPos != yearArrayCount - 1) {
                            array = buildMonthLabels(1, 12);
                        } else {
                            array = buildMonthLabels(1, calendar.getTime().getMonth() + 1);
                        }
                    }//end of reiwa
                } //end of reiwa else
            }//end of if year not null

        } else { //for english
            // English months use the same minMonth and maxMonth limits as the custom era, shown as
            // abbreviations; with minMonth 3 the first year starts at Apr.
            ArrayList<String> months = new ArrayList<String>();
            int startIndex = 0;
            int endIndex = 11;

            if (yearSpinner != null && yearSpinner.getSelectedItem() != null) {
                String year = yearSpinner.getSelectedItem().toString();
                int pos = yearSpinner.getSelectedItemPosition();
                if (pos == 0) {
                    startIndex = minMonth;
                    if (yearSpinner.getAdapter().getCount() - 1 == pos) {
                        endIndex = maxMonth;
                    }
                } else if (pos == yearSpinner.getAdapter().getCount() - 1) {
                    endIndex = maxMonth;
                }
            }
            for (int index = startIndex; index <= endIndex; index++) {
                months.add(monthAbbreviations[index]);
            }
            array = months.toArray(new String[months.size()]);
        } //end of english
        // A fresh adapter and listener replace the old ones, so positions from the previous year's
        // list no longer apply.
        if (array != null) {
            ArrayAdapter<String> monthAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, array);
            monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            monthSpinner.setAdapter(monthAdapter);
            monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected (AdapterView<?> parent, View view, int position, long id){
                    // monthIndex is recomputed from selectedMonth and the year position, not from
                    // the picked position; refreshCalendar reads the month spinner position
                    // itself.
                    updateMonthIndex();
                    if (!isFirst[0]) {
                        refreshCalendar();
                    } else {
                        isFirst[0] = false;
                    }
                }

                @Override
                public void onNothingSelected (AdapterView < ? > parent){

                }
            });
        }
        // This runs even though the listener skips its first callback, so the grid is redrawn for
        // the list just built.
        updateMonthIndex();
        monthSpinner.setSelection(monthIndex);
        refreshCalendar();
        return null;
    }

    /**
     * Maps an English abbreviation to a 0-based month by case-insensitive match; "Dec" and any
     * unmatched text give 11.
     */
    private int monthIndexOf(String orignal) {
        if (orignal.equalsIgnoreCase("Jan")) return 0;
        else if (orignal.equalsIgnoreCase("Feb")) return 1;
        else if (orignal.equalsIgnoreCase("Mar")) return 2;
        else if (orignal.equalsIgnoreCase("Apr")) return 3;
        else if (orignal.equalsIgnoreCase("May")) return 4;
        else if (orignal.equalsIgnoreCase("Jun")) return 5;
        else if (orignal.equalsIgnoreCase("Jul")) return 6;
        else if (orignal.equalsIgnoreCase("Aug")) return 7;
        else if (orignal.equalsIgnoreCase("Sep")) return 8;
        else if (orignal.equalsIgnoreCase("Oct")) return 9;
        else if (orignal.equalsIgnoreCase("Nov")) return 10;
        return 11;
    }

    /**
     * Records today's date, reads the date format, inflates the layout and wires the buttons. The
     * spinners are left empty until configure fills them.
     */
    private void initCalendar(AttributeSet attrs) {
        this.calendar = Calendar.getInstance(Locale.JAPAN);

        Calendar currentCalendar = (Calendar) calendar.clone();
        currentYear = currentCalendar.get(Calendar.YEAR);
        currentMonth = currentCalendar.get(Calendar.MONTH);
        currentDay = currentCalendar.get(Calendar.DAY_OF_MONTH);
        readDateFormat(attrs);
        initMonthNames();

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates into this LinearLayout, so the findViewById calls below search the
        // calendar_view layout.
        layoutInflater.inflate(R.layout.calendar_view, this);
        headerLayout = (LinearLayout) findViewById(R.id.calendar_header);
        calendarGrid = (GridView) findViewById(R.id.calendar_grid);
        dateDisplay = (TextView) findViewById(R.id.calendar_date_display);

        /*Header Label*/
        sunLabel = (TextView) findViewById(R.id.sun);
        monLabel = (TextView) findViewById(R.id.mon);
        tueLabel = (TextView) findViewById(R.id.tue);
        wedLabel = (TextView) findViewById(R.id.wed);
        thuLabel = (TextView) findViewById(R.id.thu);
        friLabel = (TextView) findViewById(R.id.fri);
        satLabel = (TextView) findViewById(R.id.sat);

        /* Spinners*/
        yearSpinner = (Spinner) findViewById(R.id.yearSpinner);
        monthSpinner = (Spinner) findViewById(R.id.monthSpinner);
        nextButton = (ImageView) findViewById(R.id.calendar_next_button);
        prevButton = (ImageView) findViewById(R.id.calendar_prev_button);
        // Steps one month forward. At the last month in the list it moves to the next year, if
        // there is one, after setting selectedMonth to 0 so updateMonthIndex selects that year's
        // first month; the year listener then rebuilds the months. At the last month of the last
        // year it does nothing.
        nextButton.setOnClickListener(new OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              // With no selected year the spinners are empty, so
                                              // nothing is stepped.
                                              if (yearSpinner.getSelectedItem() != null) {
                                                  int selectedMonthPost = monthSpinner.getSelectedItemPosition();
                                                  int monthArrayCount = monthSpinner.getAdapter().getCount();

                                                  int selectedYearPost = yearSpinner.getSelectedItemPosition();
                                                  int yearArrayCount = yearSpinner.getAdapter().getCount();
                                                  if (selectedMonthPost == monthArrayCount - 1) {
                                                      if (selectedYearPost != (yearArrayCount - 1)) {
                                                          CustomCalendarView.this.selectedMonth = 0;
                                                          yearSpinner.setSelection(selectedYearPost + 1);
                                                      }
                                                  } else {
                                                      monthSpinner.setSelection(selectedMonthPost + 1);
                                                  }
                                              }
                                          }
                                      }

        );

        // Steps one month back. At the first month in the list it moves to the previous year, if
        // there is one, after setting selectedMonth so that updateMonthIndex lands on that year's
        // December. At the first month of the first year it does nothing.
        prevButton.setOnClickListener(new OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              if (yearSpinner.getSelectedItem() != null) {
                                                  int selectedMonthPost = monthSpinner.getSelectedItemPosition();
                                                  int monthArrayCount = monthSpinner.getAdapter().getCount();

                                                  int selectedYearPost = yearSpinner.getSelectedItemPosition();
                                                  int yearArrayCount = yearSpinner.getAdapter().getCount();
                                                  if (selectedMonthPost == 0) {
                                                      if (selectedYearPost != 0) {
                                                          // selectedMonth is a 0-11 month that updateMonthIndex maps onto the year's list, so
                                                          // December is 11 in every era, except Showa 1, which has only December, at index 0.
                                                          boolean showaFirst = japaneseMode && selectedYearPost == 1
                                                                  && (japaneseEra.equalsIgnoreCase(showaEn) || japaneseEra.equalsIgnoreCase(showaJp));
                                                          CustomCalendarView.this.selectedMonth = showaFirst ? 0 : 11;
                                                          yearSpinner.setSelection(selectedYearPost - 1);
                                                      }
                                                  } else {
                                                      monthSpinner.setSelection(selectedMonthPost - 1);
                                                  }
                                              }
                                          }
                                      }

        );
    }

    /**
     * Reads the pattern from the first attribute of AttrIdTable.calendarViewAttrs, or keeps the
     * text date_format when that attribute is absent. recycle runs in finally, so the TypedArray
     * is returned even if reading throws.
     */
    private void readDateFormat(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, AttrIdTable.calendarViewAttrs);
        try {

            dateFormat = (ta.getString(0) != null) ? ta.getString(0) : "date_format";
        } finally {
            ta.recycle();
        }
    }

    /**
     * Fills the grid with 42 dates, six rows of seven, starting on the Sunday on or before the 1st
     * of the shown month, then sets the date display. While the year spinner has no selection it
     * returns early and leaves the grid as it was.
     */
    private void refreshCalendar() {
        SimpleDateFormat sdf;
        if (japaneseMode == true) {
            ArrayList<Date> cells = new ArrayList<Date>();
            Calendar selectedCalendar = (Calendar) calendar.clone();

            if (yearSpinner.getSelectedItem() == null) {
                return;
            }

            String year = yearSpinner.getSelectedItem().toString();
            int yearSelPos = yearSpinner.getSelectedItemPosition();
            int monthSelPost = monthSpinner.getSelectedItemPosition();
            // The year and month come from spinner positions, so resolveYear and resolveMonth must
            // agree with the lists built in getYearSpinnerData and populateMonths.
            selectedCalendar.set(resolveYear(yearSelPos), resolveMonth(monthSelPost), 1);
            selectedCalendar.set(Calendar.DATE, 1);
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so this counts the leading
            // days from the previous month: a month starting on Wednesday gives 3, and the grid
            // starts three days earlier.
            int firstDayOfTheMonth = selectedCalendar.get(Calendar.DAY_OF_WEEK) - 1;

            // add these datess to the arraylist
            Calendar previousCalendar = (Calendar) selectedCalendar.clone();
            // The clone above keeps the 1st of the shown month for the adapter, which greys cells
            // from other months; only selectedCalendar is moved back.
            selectedCalendar.add(Calendar.DATE, -firstDayOfTheMonth);
            // 42 cells fit any month, since at most six leading days plus 31 days make 37.
            while (cells.size() < 42) {
                cells.add(selectedCalendar.getTime());
                selectedCalendar.add(Calendar.DAY_OF_MONTH, 1);
            }

            calendarGrid.setAdapter(new CalendarAdapter(getContext(), cells, null, previousCalendar, japaneseMode, japaneseEra));
            calendarGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    TextView textView = (TextView) view;
                    // These equal Color.BLUE and Color.BLACK, the colours getView gives selectable
                    // cells, so taps on grey cells are ignored.
                    int blue = -16776961;
                    int black = -16777216;
                    if (textView.getCurrentTextColor() == black || textView.getCurrentTextColor() == blue) {
                        // Stores the tapped date and closes the dialog passed to configure.
                        setSelectedDate((Date) parent.getItemAtPosition(position));
                        dialog.dismiss();
                    }
                }
            });
            sdf = new SimpleDateFormat(dateFormat);

        } else {

            ArrayList<Date> cells = new ArrayList<Date>();
            Calendar selectedCalendar = (Calendar) calendar.clone();

            if (yearSpinner.getSelectedItem() == null) {
                return;
            }

            String year = yearSpinner.getSelectedItem().toString();
            int yearSelPos = yearSpinner.getSelectedItemPosition();
            int monthSelectedPost = monthSpinner.getSelectedItemPosition();
            String spinnerMonth = monthSpinner.getSelectedItem().toString();
            // English labels are the year itself and a month abbreviation, so no era conversion is
            // needed.
            selectedCalendar.set(Integer.parseInt(year), monthIndexOf(spinnerMonth), 1);
            selectedCalendar.set(Calendar.DATE, 1);
            int firstDayOfTheMonth = selectedCalendar.get(Calendar.DAY_OF_WEEK) - 1;

            // add these datess to the arraylist
            Calendar previousCalendar = (Calendar) selectedCalendar.clone();
            selectedCalendar.add(Calendar.DATE, -firstDayOfTheMonth);
            while (cells.size() < 42) {
                cells.add(selectedCalendar.getTime());
                selectedCalendar.add(Calendar.DAY_OF_MONTH, 1);
            }

            calendarGrid.setAdapter(new CalendarAdapter(getContext(), cells, null, previousCalendar, japaneseMode, japaneseEra));
            calendarGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    TextView textView = (TextView) view;
                    int blue = -16776961;
                    int black = -16777216;
                    if (textView.getCurrentTextColor() == black || textView.getCurrentTextColor() == blue) {
                        setSelectedDate((Date) parent.getItemAtPosition(position));
                        dialog.dismiss();
                    }
                }
            });
            sdf = new SimpleDateFormat(dateFormat);
        }
        // Formats calendar, the moment captured at construction, not the month shown in the grid.
        dateDisplay.setText(sdf.format(calendar.getTime()));
    }

    public Date getSelectedDate() {
        return selectedDate;
    }

    /**
     * Returns the stored index, not the live spinner position.
     */
    public int getSelectedMonthPosition() {
        return monthIndex;
    }

    /**
     * updateMonthIndex treats this as the year position, so updateYearIndex has to run before it.
     */
    public int getSelectedYearPosition() {
        return yearIndex;
    }

    /**
     * The lists are built in configure, so call this before it; a value that matches no known era
     * is handled as Reiwa.
     */
    public void setJapaneseEra(String japaneseEra) {
        this.japaneseEra = japaneseEra;
    }

    public void setSelectedDate(Date selectedDate) {
        this.selectedDate = selectedDate;
    }

    /**
     * configure chooses the header labels and the lists by this flag, so call this before it.
     */
    public void setJapaneseMode(boolean japaneseMode) {
        this.japaneseMode = japaneseMode;
    }

    /**
     * Colours each day cell: grey for days outside the shown month or outside the era or min/max
     * bounds, black for selectable days and blue for the configured day. The grid's tap handler
     * treats only black and blue cells as selectable.
     */
    private class CalendarAdapter extends ArrayAdapter<Date> {
        private LayoutInflater inflater;
        private Calendar calendar;
        private boolean japaneseMode;
        private String era;

        public CalendarAdapter(Context context, ArrayList<Date> days, HashSet<Date> eventDays, Calendar calendar, boolean japaneseMode, String era) {
            super(context, R.layout.control_calendar_day, days);
            this.inflater = LayoutInflater.from(context);
            // This calendar is the 1st of the shown month, not the outer field; the mode and era
            // are copied when the adapter is created.
            this.calendar = calendar;
            this.japaneseMode = japaneseMode;
            this.era = era;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Date date = getItem(position);
            // Each cell date is split into fields with a fresh Calendar in the default zone; month
            // is 0-based.
            Calendar dateCal = Calendar.getInstance();
            dateCal.setTime(date);
            int day = dateCal.get(Calendar.DAY_OF_MONTH);
            int month = dateCal.get(Calendar.MONTH);
            int year = dateCal.get(Calendar.YEAR);
            int thisMonth = calendar.get(Calendar.MONTH);
            View ret = view;
            // The grid may pass back a recycled cell, so every style below is set fresh, starting
            // with a cleared background.
            if (ret == null)
                ret = inflater.inflate(R.layout.control_calendar_day, parent, false);

            // Clear styling
            ret.setBackgroundResource(0);
            TextView tv = (TextView) ret;
            tv.setTypeface(null, Typeface.NORMAL);
            if (japaneseMode == true) {
                if (era.equalsIgnoreCase(heiseiEn) || era.equalsIgnoreCase(heiseiJp)) {
                    // Days 1 to 7 of January 1989 fall outside the Heisei range here and stay
                    // grey.
                    if (month == 0 && day < 8 && year == 1989) {
                        tv.setTextColor(getResources().getColor(R.color.greyed_out));
                    } else if (month == 3 && day > 30 && year == 2019) {
                        tv.setTextColor(getResources().getColor(R.color.greyed_out));
                    } else if (month != thisMonth) {
                        tv.setTextColor(getResources().getColor(R.color.greyed_out));
                    } else {
                        tv.setTextColor(Color.BLACK);
                    }
                } else if (era.equalsIgnoreCase(meijiEn) || era.equalsIgnoreCase(meijiJp)) {
                    // 30 and 31 July 1912 fall outside the Meiji range here and are grey.
                    if (month == 6 && day > 29 && year == 1912) {
                        tv.setTextColor(getResources().getColor(R.color.greyed_out));
                    } else if (month != thisMonth) {
                        tv.setTextColor(getResources().getColor(R.color.greyed_out));
                    } else {
                        tv.setTextColor(Color.BLACK);
                    }
                } else if (era.equalsIgnoreCase(showaEn) || era.equalsIgnoreCase(showaJp)) {
                    // Showa runs here from 25 December 1926 to 7 January 1989, so earlier December
                    // 1926 days and later January 1989 days are grey.
                    if (month == 11 && day < 25 && year == 1926) {
                        tv.setTextColor(getResources().getColor(R.color.greyed_out));
                    } else if (month == 0 && day > 7 && year == 1989) {
                        tv.setTextColor(getResources().getColor(R.color.greyed_out));
                    } else if (month != thisMonth) {
                        tv.setTextColor(getResources().getColor(R.color.greyed_out));
                    } else {
                        tv.setTextColor(Color.BLACK);
                    }
                } else if (era.equalsIgnoreCase(taishoEn) || era.equalsIgnoreCase(taishoJp)) {
                    // Taisho runs here from 30 July 1912 to 24 December 1926, so days beyond those
                    // limits in those two months are grey.
                    if (month == 11 && day > 24 && year == 1926) {
                        tv.setTextColor(getResources().getColor(R.color.greyed_out));
                    } else if (month == 6 && day < 30 && year == 1912) {
                        tv.setTextColor(getResources().getColor(R.color.greyed_out));
                    } else if (month != thisMonth) {
                        tv.setTextColor(getResources().getColor(R.color.greyed_out));
                    } else {
                        tv.setTextColor(Color.BLACK);
                    }
                } else if (era.equalsIgnoreCase(customEn) || era.equalsIgnoreCase(customJp)) {
                    // Out-of-month days are checked first. After that only the day limit inside
                    // the min and max months is tested, since the month lists already start at
                    // minMonth and end at maxMonth; with minDay 15, days 1 to 14 of the minimum
                    // month are grey.
                    if (month != thisMonth) {
                        tv.setTextColor(getResources().getColor(R.color.greyed_out));
                    } else if (((minYear == year && minMonth == month && day < minDay) || (maxYear == year && maxMonth == month && day > maxDay))) {
                        tv.setTextColor(getResources().getColor(R.color.greyed_out));
                    } else {
                        tv.setTextColor(Color.BLACK);
                    }
                } else { //for reiwa
                    // Days after today in the current month are grey, with today read from the
                    // outer calendar.
                    Calendar today = CustomCalendarView.this.calendar;
                    if (month == today.get(Calendar.MONTH) && (day > today.get(Calendar.DAY_OF_MONTH)) && year == today.get(Calendar.YEAR)) {
                        tv.setTextColor(getResources().getColor(R.color.greyed_out));
                    } else if (month != thisMonth) {
                        tv.setTextColor(getResources().getColor(R.color.greyed_out));
                    } else {
                        tv.setTextColor(Color.BLACK);
                    }
                }
            } else { //for English Mode
                if (month != thisMonth) {
                    tv.setTextColor(getResources().getColor(R.color.greyed_out));
                } else if (((minYear == year && minMonth == month && day < minDay) || (maxYear == year && maxMonth == month && day > maxDay))) {
                    tv.setTextColor(getResources().getColor(R.color.greyed_out));
                } else {
                    tv.setTextColor(Color.BLACK);
                }
            }
            // Set text
            tv.setText(String.valueOf(date.getDate()));
            // Blue overrides any grey for the configured day. initialMonth is compared against the
            // 0-based Calendar.MONTH, because the buttons overwrite selectedMonth; initialYear is
            // used because the year listener overwrites selectedYear.
            if (initialYear == year && initialMonth == month && selectedDay == day && initialYear >= minYear &&
                    initialMonth >= minMonth && selectedDay >= minDay) {
                tv.setTextColor(Color.BLUE);
            }
            return ret;
        }
    }

    /**
     * Sets up the view for a dialog: header labels for the current mode, the starting date, then
     * the year list, month list and grid through getYearSpinnerData, and finally a delayed
     * reselect of the year. selectedMonth is 0-based and selectedDay 1-based, because getView
     * compares them with Calendar fields.
     */
    public void configure(HashSet<Date> eventDays, Dialog dialog, int selectedYear, int selectedMonth, int selectedDay) {
        this.dialog = dialog;
        if (japaneseMode == true) {
            sunLabel.setText(context.getResources().getString(R.string.sundayInJapnese));
            monLabel.setText(context.getResources().getString(R.string.mondayInJapnese));
            tueLabel.setText(context.getResources().getString(R.string.tuesdayInJapnese));
            wedLabel.setText(context.getResources().getString(R.string.wednesdayInJapnese));
            thuLabel.setText(context.getResources().getString(R.string.thursdayInJapnese));
            friLabel.setText(context.getResources().getString(R.string.fridayInJapnese));
            satLabel.setText(context.getResources().getString(R.string.saturdayInJapnese));
        } else {
            sunLabel.setText("SUN");
            monLabel.setText("MON");
            tueLabel.setText("TUE");
            wedLabel.setText("WED");
            thuLabel.setText("THU");
            friLabel.setText("FRI");
            satLabel.setText("SAT");
        }

        // The initial copies keep the blue highlight fixed while the listeners and buttons
        // overwrite selectedYear and selectedMonth.
        this.selectedYear = selectedYear;
        this.selectedMonth = selectedMonth;
        this.initialMonth = selectedMonth;
        this.initialYear = selectedYear;
        this.selectedDay = selectedDay;
        headerLayout.setBackgroundColor(getResources().getColor(R.color.winter));
        // The year and month lists are built now from the mode, era and min/max bounds, so those
        // must already be set.
        getYearSpinnerData();
        selectYearDelayed();
    }

    /**
     * Posts a reselect of yearIndex to run 200 ms later on the calling thread's Looper; Handler()
     * needs that thread to have one, as the UI thread does. If the position differs from the
     * spinner's current one, the year listener runs and rebuilds the months.
     */
    void selectYearDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                yearSpinner.setSelection(getSelectedYearPosition());
            }
        }, 200);
    }

    /**
     * Finds the year spinner position for selectedYear by walking the same ranges the year lists
     * use: minYear to maxYear for English and custom, 31 years from 1989 for Heisei, 45 from 1868
     * for Meiji, 64 from 1926 for Showa, 15 from 1912 for Taisho, and 2019 to the current year for
     * Reiwa. For example, Showa 1950 gives 24. A year outside the range leaves yearIndex
     * unchanged, which is 0 at first.
     */
    void updateYearIndex() {
        if (japaneseMode == false) {
            ArrayList<String> years = new ArrayList<String>();
            int index = 0;
            for (int i = minYear; i <= maxYear; i++) {
                years.add(String.valueOf(i));
                if (selectedYear == i) {
                    yearIndex = index;
                    return;
                }
                index++;
            }
            return;
        }
        if (japaneseEra.equalsIgnoreCase(heiseiEn) || japaneseEra.equalsIgnoreCase(heiseiJp)) {
            for (int i = 0; i < 31; i++) {//1989-2019
                if (selectedYear == (i + 1989)) {
                    yearIndex = i;
                    return;
                }
            }
        } else if (japaneseEra.equalsIgnoreCase(meijiEn) || japaneseEra.equalsIgnoreCase(meijiJp)) {
            for (int i = 0; i < 45; i++) {//1868 - 1912
                if (selectedYear == (i + 1868)) {
                    yearIndex = i;
                    return;
                }
            }
        } else if (japaneseEra.equalsIgnoreCase(showaEn) || japaneseEra.equalsIgnoreCase(showaJp)) {
            for (int i = 0; i < 64; i++) {//1926-1989
                if (selectedYear == (i + 1926)) {
                    yearIndex = i;
                    return;
                }
            }
        } else if (japaneseEra.equalsIgnoreCase(taishoEn) || japaneseEra.equalsIgnoreCase(taishoJp)) {
            for (int i = 0; i < 15; i++) {//1912-1926
                if (selectedYear == (i + 1912)) {
                    yearIndex = i;
                    return;
                }
            }
        } else if (japaneseEra.equalsIgnoreCase(customEn) || japaneseEra.equalsIgnoreCase(customJp)) {
            ArrayList<String> years = new ArrayList<String>();
            int index = 0;
            for (int i = minYear; i <= maxYear; i++) {
                years.add(String.valueOf(i));
                if (selectedYear == i) {
                    yearIndex = index;
                    return;
                }
                index++;
            }
        } else { //reiwa
            int index = 0;
            for (int i = 2019; i <= currentYear; i++) {
                if (selectedYear == i) {
                    yearIndex = index;
                    return;
                }
                index++;
            }
        }
    }

    /**
     * Maps the 0-based selectedMonth to a position in the month list of the year at yearIndex.
     * Lists that start in January use the month as is, while first-year lists that start later
     * shift by their first month. A month before that start gives 0, or in English and custom
     * leaves monthIndex unchanged.
     */
    void updateMonthIndex() {
        if (japaneseMode == false) {
            // With minMonth 3 and selectedMonth 5, the first year's position is 2, the label Jun;
            // a month before minMonth keeps the previous index.
            if (getSelectedYearPosition() == 0 && minMonth != 0) {//shift index
                if (selectedMonth < minMonth) {
                    return;
                } else {
                    monthIndex = selectedMonth - minMonth;
                }
            } else {
                monthIndex = selectedMonth;
            }
            return;
        }
        int spinnerpos = getSelectedYearPosition();
        if (japaneseEra.equalsIgnoreCase(heiseiEn) || japaneseEra.equalsIgnoreCase(heiseiJp)) {
            monthIndex = selectedMonth;
        } else if (japaneseEra.equalsIgnoreCase(meijiEn) || japaneseEra.equalsIgnoreCase(meijiJp)) {
            monthIndex = selectedMonth;
        } else if (japaneseEra.equalsIgnoreCase(showaEn) || japaneseEra.equalsIgnoreCase(showaJp)) {
            // Showa 1 lists only December, so every month maps to position 0.
            if (spinnerpos == 0) {
                if (selectedMonth < 11) {
                    monthIndex = 0;
                } else {
                    monthIndex = selectedMonth - 11;
                }
            } else {
                monthIndex = selectedMonth;
            }
        } else if (japaneseEra.equalsIgnoreCase(taishoEn) || japaneseEra.equalsIgnoreCase(taishoJp)) {
            // Taisho 1 starts in July: October (9) gives 9 − 6 = 3, the label 10月, and earlier
            // months fall back to 0.
            if (spinnerpos == 0) {
                if (selectedMonth < 6) {
                    monthIndex = 0;
                } else {
                    monthIndex = selectedMonth - 6;
                }
            } else {
                monthIndex = selectedMonth;
            }
        } else if (japaneseEra.equalsIgnoreCase(customEn) || japaneseEra.equalsIgnoreCase(customJp)) {
            // The first custom year starts at minMonth, so positions shift down by minMonth.
            if (spinnerpos == 0 && minMonth != 0) {
                if (selectedMonth >= minMonth) {
                    monthIndex = selectedMonth - minMonth;
                }
            } else {
                monthIndex = selectedMonth;
            }
        } else {// reiwa
            // The first Reiwa year lists from May, so positions shift down by 4. Earlier months,
            // and months after the current month while that year is the current one, fall back to 0.
            if (spinnerpos == 0) {
                int calendarMonth = calendar.getTime().getMonth();
                if (selectedMonth < 4 || (currentYear == 2019 && selectedMonth > calendarMonth)) {
                    monthIndex = 0;
                } else {
                    monthIndex = selectedMonth - 4;
                }
            } else {
                monthIndex = selectedMonth;
            }
        }
    }

    /**
     * Sets minYear, minMonth (0-based) and minDay from the code in minDateDefine. A value of −3
     * with fileDateFormat parses that date string, −2 uses today, 0 or more is either a fixed year
     * or a count of months or days from mycalendar, and any other value copies mycalendar. A
     * non-numeric code throws NumberFormatException, which is not caught here.
     */
    public void setMinDate(String minDateDefine, boolean setFixYear, boolean setFixMonth, Calendar mycalendar, String fileDateFormat, String fileDateDiff) {
        if (Integer.parseInt(minDateDefine) == -3 && fileDateFormat != null) {
            //yyyy/MM/dd
            //dd/MM/yyyy
            Calendar fileDateCal = Calendar.getInstance();
            // Slash is tried before dash. A first part longer than two characters means year
            // first, and otherwise day first with the year third: 2020/04/15 and 15-04-2020 both
            // give year 2020, month 3, day 15.
            String separator = "";
            if (fileDateFormat.contains("/")) {
                separator = "/";
            } else if (fileDateFormat.contains("-")) {
                separator = "-";
            }
            if (separator.length() > 0) {
                String[] separateValue = fileDateFormat.trim().split(separator);
                if (separateValue.length > 1) {
                    int year;
                    int month;
                    int day;
                    if (separateValue[0].length() > 2) {
                        year = Integer.parseInt(separateValue[0]);
                        month = Integer.parseInt(separateValue[1]) - 1;
                        day = Integer.parseInt(separateValue[2]);
                    } else {
                        year = Integer.parseInt(separateValue[2]);
                        month = Integer.parseInt(separateValue[1]) - 1;
                        day = Integer.parseInt(separateValue[0]);
                    }
                    fileDateCal.set(Calendar.YEAR, year);
                    fileDateCal.set(Calendar.MONTH, month);
                    fileDateCal.set(Calendar.DATE, day);
                }
            }
            // With no separator or a single part, fileDateCal still holds the current time, so the
            // minimum becomes today.
            minYear = fileDateCal.get(Calendar.YEAR);
            minMonth = fileDateCal.get(Calendar.MONTH);
            minDay = fileDateCal.get(Calendar.DATE);
        } else if (Integer.parseInt(minDateDefine) == -2) {//Today
            minYear = currentYear;
            minMonth = currentMonth;
            minDay = currentDay;
        } else if (Integer.parseInt(minDateDefine) > -1) {
            // A fixed year means 1 January of that year.
            if (setFixYear) {
                minYear = Integer.parseInt(minDateDefine);
                minMonth = 0;
                minDay = 1;
            } else {
                // These add calls change the caller's Calendar, and its new date becomes the
                // minimum. Without setFixMonth, the day count applies only when fileDateDiff is
                // before or after; any other value leaves mycalendar as given.
                if (setFixMonth) {
                    mycalendar.add(Calendar.MONTH, -Integer.parseInt(minDateDefine));
                } else {
                    if (fileDateDiff != null && fileDateDiff.equalsIgnoreCase("before")) {
                        mycalendar.add(Calendar.DATE, -Integer.parseInt(minDateDefine));
                    } else if (fileDateDiff != null && fileDateDiff.equalsIgnoreCase("after")) {
                        mycalendar.add(Calendar.DATE, Integer.parseInt(minDateDefine));
                    }
                }
                minYear = mycalendar.get(Calendar.YEAR);
                minMonth = mycalendar.get(Calendar.MONTH);
                minDay = mycalendar.get(Calendar.DATE);
            }
        } else {
            minYear = mycalendar.get(Calendar.YEAR);
            minMonth = mycalendar.get(Calendar.MONTH);
            minDay = mycalendar.get(Calendar.DATE);
        }
    }

    /**
     * Sets maxYear, maxMonth (0-based) and maxDay from maxDateDefinePeriod with the same codes as
     * setMinDate, except that counts are added forward from mycalendar and a null period means 50
     * years from today. Negative codes other than −2 and −3 leave the bounds as they were. Any
     * exception, such as a non-numeric code, is logged through LogUtil.debug, and the bounds keep
     * their earlier values.
     */
    public void setMaxDate(String maxDateDefine, String maxDateDefinePeriod, boolean setFixYear, boolean setFixMonth, Calendar mycalendar, String fileDateFormat) {
        try {
            if (maxDateDefinePeriod == null) {//default 50 years from the current date
                // maxYear becomes currentYear + 50, keeping today's month and day.
                maxYear = currentYear + 50;
                maxMonth = currentMonth;
                maxDay = currentDay;
            } else if (Integer.parseInt(maxDateDefinePeriod) == -3 && fileDateFormat != null) {
                //yyyy/MM/dd
                //dd/MM/yyyy
                Calendar fileDateCal = Calendar.getInstance();
                String separator = "";
                if (fileDateFormat.contains("/")) {
                    separator = "/";
                } else if (fileDateFormat.contains("-")) {
                    separator = "-";
                }
                if (separator.length() > 0) {
                    String[] separateVallue = fileDateFormat.trim().split(separator);
                    if (separateVallue.length > 1) {
                        int year;
                        int month;
                        int day;
                        // The same year-first or day-first rule as setMinDate.
                        if (separateVallue[0].length() > 2) {
                            year = Integer.parseInt(separateVallue[0]);
                            month = Integer.parseInt(separateVallue[1]) - 1;
                            day = Integer.parseInt(separateVallue[2]);
                        } else {
                            year = Integer.parseInt(separateVallue[2]);
                            month = Integer.parseInt(separateVallue[1]) - 1;
                            day = Integer.parseInt(separateVallue[0]);
                        }
                        fileDateCal.set(Calendar.YEAR, year);
                        fileDateCal.set(Calendar.MONTH, month);
                        fileDateCal.set(Calendar.DATE, day);
                    }
                }
                maxYear = fileDateCal.get(Calendar.YEAR);
                maxMonth = fileDateCal.get(Calendar.MONTH);
                maxDay = fileDateCal.get(Calendar.DATE);
            } else if (Integer.parseInt(maxDateDefinePeriod) == -2) {//Today
                maxYear = currentYear;
                maxMonth = currentMonth;
                maxDay = currentDay;
            } else if (Integer.parseInt(maxDateDefinePeriod) > -1) {
                // A fixed year keeps today's month and day, unlike setMinDate, which uses 1
                // January.
                if (setFixYear) {
                    maxYear = Integer.parseInt(maxDateDefinePeriod);
                    maxMonth = currentMonth;
                    maxDay = currentDay;
                } else {
                    // These add forward and change the caller's Calendar; if the same Calendar was
                    // passed to setMinDate, it already carries that shift.
                    if (setFixMonth) {
                        mycalendar.add(Calendar.MONTH, Integer.parseInt(maxDateDefinePeriod));
                    } else {
                        mycalendar.add(Calendar.DATE, Integer.parseInt(maxDateDefinePeriod));
                    }
                    maxYear = mycalendar.get(Calendar.YEAR);
                    maxMonth = mycalendar.get(Calendar.MONTH);
                    maxDay = mycalendar.get(Calendar.DATE);
                }
            }
        } catch (Exception e) {
            LogUtil.debug("setMaxRange", e.getMessage());
        }
    }
}
