/*
 * Reports the device as rooted when the build tags contain test-keys, or when launching an su
 * executable through Runtime.exec raises no exception.
 */
package com.beldevio.android.appexe.core;

import android.os.Build;

public class RootDetector {

    private boolean canExecute(String exe) {
        try {
            Runtime.getRuntime().exec(exe);
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    private boolean hasSuBinary() {
        return canExecute("su");
    }

    private boolean hasTestKeys() {
        String buildTags = Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    public boolean isRooted() {
        return hasTestKeys() || hasSuBinary() || hasTestKeys();
    }


}
