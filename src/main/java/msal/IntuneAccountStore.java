/*
 * Keeps one account across app runs as four strings in a private preferences file and builds an
 * MsalAccount from them on read. Only the aadId key decides whether an account is stored, so the
 * other three fields may come back null. Saves and clears use commit, which writes before
 * returning, so a read straight after sees the change.
 */
package msal;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the signed-in account across runs, in the "msal_account" preferences. */
public class IntuneAccountStore {
    private static final String PREFS = "msal_account";

    /** The stored account, or null when none is stored. */
    public static MsalAccount getAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String aadId = prefs.getString("aadId", null);
        if (aadId == null) {
            return null;
        }
        return new MsalAccount(prefs.getString("upn", null), aadId, prefs.getString("tenantId", null),
                prefs.getString("authority", null));
    }

    public static void saveAccount(Context context, MsalAccount account) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("upn", account.upn)
                .putString("aadId", account.aadId)
                .putString("tenantId", account.tenantId)
                .putString("authority", account.authority)
                .commit();
    }

    public static void clearAccount(Context context) {
        // clear empties the whole file, so any other key put under this preferences name is
        // dropped as well.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
