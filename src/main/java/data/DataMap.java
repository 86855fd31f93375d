/*
 * Adds typed get and put helpers on top of JsonObject, wrapping values as StringValue or
 * NumberValue.
 */
package data;

import model.JsonObject;
import model.NumberValue;
import model.StringValue;
import model.Value;

/** A dictionary with String helpers, for records and request parameters. */
public class DataMap extends JsonObject {

    public DataMap() {
    }

    public DataMap(JsonObject other) {
        super(other);
    }

    /** The text of the value under key, or null when there is none or it is a dictionary or array. */
    public String getString(String key) {
        Value value = get(key);
        // Other values give their toString form: a NumberValue of kind INTEGER holding 5 gives
        // "5", and a BOOLEAN gives "true".
        return value == null || value instanceof JsonObject || value instanceof model.ActionList ? null : value.toString();
    }

    /** Puts the text under key; a null text leaves the entry as it is (callers write back what getString gave). */
    public void putString(String key, String value) {
        if (value != null) put(key, new StringValue(value));
    }

    public void putInt(String key, int value) {
        put(key, new NumberValue(value));
    }

    public JsonObject getJsonObject(String key) {
        // A missing key gives null; a value that is not a dictionary throws ClassCastException.
        return (JsonObject) get(key);
    }
}
