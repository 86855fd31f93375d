/*
 * Holds text as a property-list Value; toString returns the held text unchanged, null included.
 */
package model;

/** A text value. */
public class StringValue extends Value {
    private final String content;

    public StringValue(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return content;
    }
}
