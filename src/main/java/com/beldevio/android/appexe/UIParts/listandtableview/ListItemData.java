/*
 * A plain data holder with public string fields; every value, flexibleHeight included, is kept as
 * a string.
 */
package com.beldevio.android.appexe.UIParts.listandtableview;

/** One field of a list row's layout: which view shows which data field. */
public class ListItemData {
    public String fieldName;
    public String fieldType;
    public String viewName;
    public String viewTag;
    public String flexibleHeight;
    public String autoCapitalization;
}
