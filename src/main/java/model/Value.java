package model;

/** Base of the property-list values: JsonObject, ActionList, StringValue, NumberValue. */
public abstract class Value {
}
