/*
 * Reads the token and its expiry time from "CommSettings" and returns the token only while the
 * expiry, in epoch milliseconds, is still ahead of the clock.
 */
package com.beldevio.android.appexe.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.beldevio.android.appexe.core.AppMgr;

/**
 * The sign-in access token sent to the servers as "jwt-token": the one AppExeMain stored in the
 * "CommSettings" preferences after sign-in, while it has not expired.
 */
public class TokenFetcher {

    /** The stored token, or null when there is none or it has expired. */
    public static String getToken() {
        SharedPreferences prefs = AppMgr.getInstance().getContext()
                .getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
        String token = prefs.getString("__ACCESS_TOKEN__", null);
        // A missing expiry reads as 0, which is always in the past, so a token stored without one
        // is never returned.
        long expires = prefs.getLong("__ACCESS_TOKEN_EXPIRES__", 0);
        if (token == null || token.isEmpty() || expires <= System.currentTimeMillis()) {
            return null;
        }
        return token;
    }
}
