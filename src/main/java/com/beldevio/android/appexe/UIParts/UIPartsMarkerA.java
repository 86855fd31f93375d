/*
 * Empty final marker class with no members.
 */
package com.beldevio.android.appexe.UIParts;

public final class UIPartsMarkerA {
}
