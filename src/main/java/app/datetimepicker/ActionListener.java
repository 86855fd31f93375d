/*
 * DateTimePickerView calls this only after the new value is already stored in the page.
 */
package app.datetimepicker;

/** Told each time a picker's wheels change its value. */
public interface ActionListener {
    void onValueChanged();
}
