/*
 * Holds no map of its own; each getViewMap call asks the current PageNavigator instance for its
 * page views.
 */
package com.beldevio.android.appexe.core;

import android.view.ViewGroup;

import java.util.Map;

/** The built pages' views by page name, as PageNavigator keeps them. */
public class ViewRegistry {
    private static final ViewRegistry instance = new ViewRegistry();

    public static ViewRegistry getInstance() {
        return instance;
    }

    public Map<String, ViewGroup> getViewMap() {
        return PageNavigator.getInstance().getPageViews();
    }
}
