/*
 * A single abstract method, so callers can supply it as a lambda.
 */
package app.state;

/** Receives the value a PlaceholderResolver resolved. */
public interface ValueCallback {
    void onValue(String value);
}
