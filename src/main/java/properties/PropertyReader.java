/*
 * Reads typed values out of a JsonObject of properties, with named wrappers that fix the key for
 * each common property. Text comes back as the stored value's toString. Numbers and flags are
 * converted through NumberValue, built from the value's text when it is not already a NumberValue.
 * Colours are handed to PageUtils.parseColor together with the caller's default.
 */
package properties;

import com.beldevio.android.appexe.core.PageUtils;

import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.Value;

/**
 * Typed reads of a UI part's (or any dictionary's) properties. A missing key gives null for text
 * and lists, 0 (or the given default) for numbers and colours, and false for flags.
 */
public class PropertyReader {

    public static String getString(JsonObject dict, String key) {
        Value value = dict.get(key);
        // Any Value kind becomes text here, so a number or a list also comes back as a string.
        return value == null ? null : value.toString();
    }

    public static int getInt(JsonObject dict, String key) {
        return getInt(dict, key, 0);
    }

    public static int getInt(JsonObject dict, String key, int dfl) {
        Value value = dict.get(key);
        // The default applies only to a missing key; a present value always goes through
        // NumberValue, even when its text is not a number.
        return value == null ? dfl : number(value).intValue();
    }

    public static double readDouble(JsonObject dict, String key) {
        Value value = dict.get(key);
        return value == null ? 0 : number(value).doubleValue();
    }

    public static boolean getBoolean(JsonObject dict, String key) {
        Value value = dict.get(key);
        // Only a missing key is known to give false; a present value is true or false as
        // NumberValue's boolValue decides.
        return value != null && number(value).boolValue();
    }

    /** The actions for an event, from the part's "actions" dictionary. */
    public static ActionList getActionList(JsonObject dict, String event) {
        // The casts require "actions" to hold a dictionary and the event to hold a list; any other
        // kind there throws ClassCastException, while a missing "actions" gives null.
        JsonObject actions = (JsonObject) dict.get("actions");
        return actions == null ? null : (ActionList) actions.get(event);
    }

    /** A colour given as a dictionary of red, green, blue and alpha, each 0..1. */
    public static int getColor(JsonObject dict, String key, int dfl) {
        // The cast requires a dictionary under the key; a missing key passes null, and what that
        // yields is decided by parseColor with the given default.
        return PageUtils.parseColor((JsonObject) dict.get(key), dfl);
    }

    public static int getBackgroundColor(JsonObject dict, int dfl) {
        return getColor(dict, "backgroundColor", dfl);
    }

    public static int getBorderColor(JsonObject dict, int dfl) {
        return getColor(dict, "borderColor", dfl);
    }

    public static int readFillColor(JsonObject dict, int dfl) {
        return getColor(dict, "fillColor", dfl);
    }

    public static int getTintColor(JsonObject dict, int dfl) {
        return getColor(dict, "tintColor", dfl);
    }

    public static String getName(JsonObject dict) {
        return getString(dict, "name");
    }

    public static String getTitle(JsonObject dict) {
        return getString(dict, "title");
    }

    public static String getText(JsonObject dict) {
        return getString(dict, "text");
    }

    public static String readValue(JsonObject dict) {
        return getString(dict, "value");
    }

    public static String getMessage(JsonObject dict) {
        return getString(dict, "message");
    }

    public static String getCancelTitle(JsonObject dict) {
        return getString(dict, "cancelTitle");
    }

    public static String getHeaderTitle(JsonObject dict) {
        return getString(dict, "headerTitle");
    }

    public static String getStyle(JsonObject dict) {
        return getString(dict, "style");
    }

    public static String readButtonType(JsonObject dict) {
        return getString(dict, "buttonType");
    }

    public static String readFieldName(JsonObject dict) {
        // The key is all lower case, unlike the camel-case keys of the other readers.
        return getString(dict, "fieldname");
    }

    public static String readPlaceholder(JsonObject dict) {
        return getString(dict, "placeholder");
    }

    public static String readNumberFormat(JsonObject dict) {
        return getString(dict, "numberFormat");
    }

    public static String readNumberDataType(JsonObject dict) {
        return getString(dict, "numberDataType");
    }

    public static String readNumDisplayFormat(JsonObject dict) {
        return getString(dict, "numDisplayFormat");
    }

    public static String readDisplayFormat(JsonObject dict) {
        return getString(dict, "displayFormat");
    }

    public static String readDateFormat(JsonObject dict) {
        return getString(dict, "dateFormat");
    }

    public static String readCustomDateFormat(JsonObject dict) {
        return getString(dict, "customDateFormat");
    }

    public static String readDateDisplay(JsonObject dict) {
        return getString(dict, "dateDisplay");
    }

    public static int getDisplayOrder(JsonObject dict) {
        // Uses getInt's default, so parts without an order all share order 0.
        return getInt(dict, "displayOrderOnScreen");
    }

    public static boolean isHidden(JsonObject dict) {
        return getBoolean(dict, "hidden");
    }

    public static boolean isOn(JsonObject dict) {
        return getBoolean(dict, "on");
    }

    public static boolean readEditable(JsonObject dict) {
        return getBoolean(dict, "editable");
    }

    public static boolean readSecure(JsonObject dict) {
        return getBoolean(dict, "secure");
    }

    private static NumberValue number(Value value) {
        // Values stored as text are re-read through NumberValue's string constructor, so their
        // conversion follows that constructor's parsing.
        return value instanceof NumberValue ? (NumberValue) value : new NumberValue(value.toString());
    }

}
