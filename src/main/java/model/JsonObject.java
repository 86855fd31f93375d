/*
 * Wraps a LinkedHashMap, so keys, keySet and toString follow insertion order. The copy constructor
 * shares nested values, while copy() rebuilds nested dictionaries and lists recursively.
 */
package model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A dictionary from String keys to values, in insertion order. */
public class JsonObject extends Value {
    private final LinkedHashMap<String, Value> entries = new LinkedHashMap<>();

    public JsonObject() {
    }

    public JsonObject(JsonObject other) {
        entries.putAll(other.entries);
    }

    /** The value under key, or null when there is none. */
    public Value get(String key) {
        // A key stored with a null value also gives null; containsKey tells the two cases apart.
        return entries.get(key);
    }

    public boolean containsKey(String key) {
        return entries.containsKey(key);
    }

    public void put(String key, Value value) {
        entries.put(key, value);
    }

    public void remove(String key) {
        entries.remove(key);
    }

    public String[] keys() {
        // A snapshot array, while keySet() below is the map's live view, whose removals delete
        // entries here.
        return entries.keySet().toArray(new String[0]);
    }

    public Set<String> keySet() {
        return entries.keySet();
    }

    public int size() {
        return entries.size();
    }

    /** A deep copy: nested dictionaries and lists are copied too, so changing the copy leaves this one as it is. */
    public JsonObject copy() {
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, Value> e : entries.entrySet()) {
            copy.put(e.getKey(), deepCopy(e.getValue()));
        }
        return copy;
    }

    private static Value deepCopy(Value value) {
        if (value instanceof JsonObject) {
            return ((JsonObject) value).copy();
        }
        if (value instanceof ActionList) {
            ActionList list = new ActionList();
            for (Value item : ((ActionList) value).toArray()) {
                list.add(deepCopy(item));
            }
            return list;
        }
        // Other values, such as NumberValue whose fields are final, are shared between original
        // and copy.
        return value;
    }

    @Override
    public String toString() {
        // LinkedHashMap's form, so one INTEGER entry 1 under "a" prints as "{a=1}".
        return entries.toString();
    }
}
