/*
 * Wraps an ArrayList of values, the list type that JsonObject and JsonParser nest inside
 * dictionaries.
 */
package model;

import java.util.ArrayList;

/** An ordered list of values. */
public class ActionList extends Value {
    private final ArrayList<Value> items = new ArrayList<>();

    public ActionList() {
    }

    public ActionList(ActionList other) {
        // Shallow: the items themselves are shared with other, whereas JsonObject.copy makes a
        // deep copy.
        items.addAll(other.items);
    }

    public Value get(int index) {
        // Throws IndexOutOfBoundsException outside 0 to size() - 1.
        return items.get(index);
    }

    public int size() {
        return items.size();
    }

    public Value[] toArray() {
        return items.toArray(new Value[0]);
    }

    public void add(Value value) {
        items.add(value);
    }

    public void addAll(ActionList other) {
        items.addAll(other.items);
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
