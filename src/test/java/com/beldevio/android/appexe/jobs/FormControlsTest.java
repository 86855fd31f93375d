/*
 * Launches the controls definition, drives the widgets inside each named control and checks what
 * lands in the page data and in lblOut. part finds a control by its page name, and inside picks
 * the n-th descendant of a given type in depth-first pre-order, counting the start view. dragUp
 * and raw touch events stand in for finger drags. pageValue reads the current page's data, and
 * updatedValue reads its __Updated__Data__ object. Controls are often read after btnShow or
 * AppScreen.settle, so their listeners and actions have run.
 */
package com.beldevio.android.appexe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.beldevio.android.appexe.UIParts.MobCalendarPicker;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.testing.AppDefinitionRunner;
import com.beldevio.android.appexe.testing.AppStart.AppScreen;
import com.google.android.material.tabs.TabLayout;

import commserver.CommServer;
import kankan.wheel.widget.WheelView;
import model.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** Job 9, form controls: each control writes its value into the page data under its name, and an action reads it. */
@RunWith(AppDefinitionRunner.class)
@AppDefinitionRunner.Definition("src/test/resources/definitions/forms/controls")
public class FormControlsTest {
    private CommServer server;
    private View root;

    @Before
    public void start() throws Exception {
        server = AppScreen.startServer("src/test/resources/definitions/forms/controls");
        root = AppScreen.launch().getWindow().getDecorView();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The generic return lets a call site pick the control's type; a wrong type fails with a
     * ClassCastException where the result is used.
     */
    private <T extends View> T part(String name) {
        return root.findViewById(PageUtils.getViewId(name));
    }

    /**
     * skip counts matches to pass over, the start view included. A match with skip 0 is returned.
     * Otherwise each child is searched with the current skip, and when a child yields nothing, the
     * number of matches in that child's subtree is taken off skip. For two ToggleButton children
     * and skip 1: the first child matches with skip 1 and returns null, skip drops by 1 to 0, and
     * the second child is returned. Because skip is passed by value, the subtraction after each
     * child is what carries the count forward.
     */
    private static <T extends View> T inside(View view, Class<T> type, int skip) {
        if (type.isInstance(view) && skip-- == 0) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                T found = inside(child, type, skip);
                if (found != null) return found;
                skip -= count(child, type);
            }
        }
        return null;
    }

    /**
     * Counts matches in the whole subtree, root included, for inside to skip past.
     */
    private static int count(View view, Class<?> type) {
        int n = type.isInstance(view) ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) n += count(((ViewGroup) view).getChildAt(i), type);
        }
        return n;
    }

    /** Drags a wheel up by one item: the wheel moves to its next item and tells its scroll listeners. */
    private static void dragUp(View wheel) {
        long t = SystemClock.uptimeMillis();
        // step is a fifth of the height plus 1. The touch goes down at 2 × step and moves to step
        // - 1, an upward drag of height/5 + 2 pixels; for a 250-pixel wheel, that is from 102 to
        // 50.
        float step = wheel.getHeight() / 5f + 1;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 2 * step, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5, step - 1, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, step - 1, 0));
    }

    private String pageValue(String name) {
        return PageUtils.getFormValue(PageUtils.getCurrentPage().getPageData(), name);
    }

    /** The values a control marks as changed by the user, which go on with the page data to the next page. */
    private String updatedValue(String name) {
        // Updated values sit in their own JsonObject under the "__Updated__Data__" key of the page
        // data.
        return PageUtils.getFormValue((JsonObject) PageUtils.getCurrentPage().getPageData().get("__Updated__Data__"), name);
    }

    @Test
    public void textFieldsAndTheNumericKeypadWriteTheirTextAndAnActionReadsIt() {
        this.<MobEditText>part("txtName").editText.setText("Ann");
        this.<MobEditText>part("txtNote").editText.setText("hi");
        MobEditText qty = part("numQty");
        // Focusing the numeric field opens the keypad dialog; keys one, two and enter type "12"
        // into the field.
        qty.editText.requestFocus();
        Dialog keypad = ShadowDialog.getLatestDialog();
        keypad.findViewById(R.id.one).performClick();
        keypad.findViewById(R.id.two).performClick();
        keypad.findViewById(R.id.enter).performClick();
        part("btnShow").performClick();
        AppScreen.settle();
        assertEquals("12", qty.editText.getText().toString());
        assertEquals("Ann", pageValue("txtName"));
        assertTrue(this.<MobLabelView>part("lblOut").textView.getText().toString().startsWith("Ann/12/hi/"));
    }

    @Test
    public void choiceControlsWriteTheChosenValue() {
        // Index 1 of the size spinner is expected to give "L".
        inside(part("cmbSize"), Spinner.class, 0).setSelection(1);
        // Clicking the city control's image is followed by picking list item 1, which completes
        // the field to "OSA".
        inside(part("cmbCity"), ImageView.class, 0).performClick();
        AppScreen.settle();
        AutoCompleteTextView city = inside(part("cmbCity"), AutoCompleteTextView.class, 0);
        city.setListSelection(1);
        city.performCompletion();
        inside(part("sbFind"), EditText.class, 0).setText("tea");
        dragUp(inside(part("pkrColor"), WheelView.class, 0));
        inside(part("sldLevel"), SeekBar.class, 0).setProgress(40);
        part("swOn").performClick();
        // Index 1 is the second ToggleButton in the segment, expected to give "B".
        inside(part("segKind"), ToggleButton.class, 1).setChecked(true);
        TabLayout tabs = inside(part("tabPart"), TabLayout.class, 0);
        tabs.getTabAt(1).select();
        inside(part("rgSex"), RadioButton.class, 1).performClick();
        part("chkOk").performClick();
        // chkOk is clicked as a control and then through its inner ToggleButton; after both clicks
        // the value is expected to be "1".
        inside(part("chkOk"), ToggleButton.class, 0).performClick();
        part("tglLight").performClick();
        // rbA and rbB share the page value "grp": checking rbB sets it to "b" and leaves rbA
        // unchecked.
        inside(part("rbB"), RadioButton.class, 0).performClick();
        AppScreen.settle();
        assertEquals("L", pageValue("cmbSize"));
        assertEquals("OSA", pageValue("cmbCity"));
        assertEquals("tea", pageValue("sbFind"));
        assertEquals("blue", updatedValue("pkrColor"));
        assertEquals("40", pageValue("sldLevel"));
        assertEquals("1", pageValue("swOn"));
        assertEquals("B", pageValue("segKind"));
        assertEquals("Two", pageValue("tabPart"));
        assertEquals("f", pageValue("rgSex"));
        assertEquals("1", pageValue("chkOk"));
        assertEquals("1", pageValue("tglLight"));
        assertEquals("b", pageValue("grp"));
        assertEquals("B on", this.<MobLabelView>part("lblOut").textView.getText().toString());
        assertFalse(inside(part("rbA"), RadioButton.class, 0).isChecked());
        part("btnShow").performClick();
        AppScreen.settle();
        // The first three fields are empty because this test types no text; the rest are size,
        // switch, check, level and colour.
        assertEquals("///L/1/1/40/blue", this.<MobLabelView>part("lblOut").textView.getText().toString());
    }

    @Test
    public void dateTimeAndJapaneseCalendarWriteTheChosenDate() {
        String before = pageValue("dtDay");
        // The third wheel of the date control; the expected result is the stored date one year
        // later, with month and day unchanged.
        dragUp(inside(part("dtDay"), WheelView.class, 2));
        TimePicker time = inside(part("dtTime"), TimePicker.class, 0);
        time.setHour(9);
        time.setMinute(5);
        // Index 1 skips one ViewGroup in pre-order, which may be the control itself; the click
        // opens the calendar dialog.
        inside(part("calDay"), ViewGroup.class, 1).performClick();
        Dialog calendar = ShadowDialog.getLatestDialog();
        Spinner year = inside(calendar.getWindow().getDecorView(), Spinner.class, 0);
        assertEquals("令和6年", year.getSelectedItem().toString());
        GridView grid = inside(calendar.getWindow().getDecorView(), GridView.class, 0);
        // Clicking grid cell 14 is expected to set the date to 2024-03-10.
        grid.performItemClick(grid.getAdapter().getView(14, null, grid), 14, 14);
        AppScreen.settle();
        assertEquals((Integer.parseInt(before.substring(0, 4)) + 1) + before.substring(4), pageValue("dtDay"));
        assertEquals("09:05", pageValue("dtTime"));
        assertEquals("2024-03-10", pageValue("calDay"));
    }

    @Test
    public void aCalendarWithOnlyACustomDateFormatShowsItsDateInIt() {
        // The visible text follows the control's custom format while the page value stays in
        // yyyy-MM-dd.
        assertEquals("05 Mar 2024", this.<MobCalendarPicker>part("calFmt").dateText.getText().toString());
        assertEquals("2024-03-05", pageValue("calFmt"));
    }

    @Test
    public void aPickerBuiltWithTheValueAPickerSavedShowsThatChoice() {
        // Picking "blue" and moving to the next page; the picker there must open on item 1 from
        // the saved value.
        dragUp(inside(part("pkrColor"), WheelView.class, 0));
        part("btnNext").performClick();
        AppScreen.settle();
        View next = PageUtils.getCurrentPage().findViewById(PageUtils.getViewId("pkrColor"));
        assertEquals(1, inside(next, WheelView.class, 0).getCurrentItem());
        assertEquals("blue", pageValue("pkrColor"));
    }

    @Test
    public void aTappedSegmentTextKeepsItsColourWithoutAnOnTapColour() {
        ToggleButton b = inside(part("segKind"), ToggleButton.class, 1);
        // The segment's text colour before the tap; it must be the same once the segment is
        // checked.
        int own = b.getCurrentTextColor();
        b.performClick();
        AppScreen.settle();
        assertTrue(b.isChecked());
        assertEquals(own, b.getCurrentTextColor());
    }

    @Test
    public void draggingTheSliderToItsEndGivesItsMaximum() {
        SeekBar level = inside(part("sldLevel"), SeekBar.class, 0);
        long t = SystemClock.uptimeMillis();
        float y = level.getHeight() / 2f;
        // The drag runs from mid-width to the full width along the vertical centre, which is
        // expected to give 100. pkrColor is untouched, so lblOut ends "/100/red".
        level.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, level.getWidth() / 2f, y, 0));
        level.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, level.getWidth(), y, 0));
        level.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, level.getWidth(), y, 0));
        AppScreen.settle();
        assertEquals("100", pageValue("sldLevel"));
        part("btnShow").performClick();
        AppScreen.settle();
        assertTrue(this.<MobLabelView>part("lblOut").textView.getText().toString().endsWith("/100/red"));
    }

    @Test
    public void afternoonTimesSetIntoA12HourTimePickerStayInTheAfternoon() {
        // 14:05 typed into txtWake is what btnReload loads into the 12-hour tmWake picker, which
        // must then hold hour 14 with a PM value.
        this.<MobEditText>part("txtWake").editText.setText("14:05");
        TimePicker back = inside(part("tmBack"), TimePicker.class, 0);
        // Setting 15:20 stores "03:20 PM"; tmBack must keep 15:20 through the reload.
        back.setHour(15);
        back.setMinute(20);
        assertEquals("03:20 PM", pageValue("tmBack"));
        part("btnReload").performClick();
        AppScreen.settle();
        TimePicker wake = inside(part("tmWake"), TimePicker.class, 0);
        assertEquals(14, wake.getHour());
        assertEquals(5, wake.getMinute());
        assertTrue(pageValue("tmWake").endsWith(" PM"));
        assertEquals(15, back.getHour());
        assertEquals(20, back.getMinute());
        assertTrue(pageValue("tmBack").endsWith(" PM"));
    }

    @Test
    public void textTypedAfterAButtonAppendedToTheFieldIsSavedToo() {
        MobEditText name = part("txtName");
        name.editText.setText("Kim");
        part("btnSuffix").performClick();
        AppScreen.settle();
        assertEquals("Kim-Jo", name.editText.getText().toString());
        // Typed after btnSuffix has made the text "Kim-Jo"; the saved value must include this last
        // "n".
        name.editText.append("n");
        part("btnShow").performClick();
        AppScreen.settle();
        assertEquals("Kim-Jon", pageValue("txtName"));
        assertTrue(this.<MobLabelView>part("lblOut").textView.getText().toString().startsWith("Kim-Jon/"));
    }

    @Test
    public void theFirstChoiceInARadioGroupWithNothingCheckedRunsItsActions() {
        // No radio button in rgPay starts checked; clicking the one at index 1 must set "card" and
        // run its action, which writes "Paid by card".
        assertFalse(inside(part("rgPay"), RadioButton.class, 0).isChecked());
        inside(part("rgPay"), RadioButton.class, 1).performClick();
        AppScreen.settle();
        assertEquals("card", pageValue("rgPay"));
        assertEquals("Paid by card", this.<MobLabelView>part("lblOut").textView.getText().toString());
    }
}
