// Stand-in for Google Play services base (play-services-base), whose client connections run inside the Google Play services app, which this build does not have.
// A result that is already there: a callback set on it gets it at once.
package com.google.android.gms.common.api;

/**
 * Lacks the real class's await and cancel.
 */
public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
