/*
 * Declares a class whose only member is a private static map from names to ViewGroup instances.
 */
package com.beldevio.android.appexe.UIParts;

import android.view.ViewGroup;

import java.util.HashMap;

public class MobScrollContainer {

	private static HashMap<String, ViewGroup> viewsByName = new HashMap<String, ViewGroup>();

}
