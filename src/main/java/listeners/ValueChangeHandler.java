/*
 * Single-callback interface reporting which index's value changed.
 */
package listeners;

/** Told that the value at an index (a field or a segment) changed. */
public interface ValueChangeHandler {
    void onValueChanged(int index);
}
