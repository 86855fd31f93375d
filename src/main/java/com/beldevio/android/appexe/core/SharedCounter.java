/*
 * Holds one public static int, starting at zero, shared process-wide.
 */
package com.beldevio.android.appexe.core;

public class SharedCounter {

    public static int value = 0;

}
