/*
 * Two Robolectric shadows with no shadow methods, so calls reach the real TabHost and TabSpec code
 * instead of Robolectric's replacements.
 */
package com.beldevio.android.appexe.testing;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the real TabHost run, as on a device, for the tab shells (robolectric.properties names these for every test and
 * the start). Robolectric's own TabHost shadow finds the tab bar only through the Activity, while the app asks its host
 * before showing it; its TabSpec shadow keeps the indicator to itself, so the real TabHost would get none.
 */
public final class TabShadows {
    private TabShadows() {
    }

    /**
     * Extends ShadowViewGroup so view-group handling of the tab children stays as for any other
     * layout.
     */
    @Implements(TabHost.class)
    public static class PlainTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class PlainTabSpec {
    }
}
