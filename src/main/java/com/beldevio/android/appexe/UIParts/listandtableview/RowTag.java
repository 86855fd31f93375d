/*
 * Public mutable fields with no behaviour of their own. Any field that is never set keeps the Java
 * default of 0, false or null, so readers must allow for null in the ActionList, JsonObject and
 * DataMap fields.
 */
package com.beldevio.android.appexe.UIParts.listandtableview;

import data.DataMap;
import model.ActionList;
import model.JsonObject;

/** What a list row carries as its view tag: where it sits, its data and its actions. */
public class RowTag {
    public int index;
    public int rowIndex;
    public int rowId;
    public int position;
    public int section;
    public int sectionIndex;
    public int childIndex;
    public int accessoryIndex;
    public int accessoryType;
    public int rowType;
    public int editMode;
    public int state;
    public int selectedIndex;
    public int selectedRow;
    public boolean checked;
    public boolean enabled;
    public String keyPrefix;
    public String tableName;
    public JsonObject rowDict;
    public JsonObject rowData;
    public JsonObject dataDict;
    public DataMap pageData;
    public ActionList actions;
    public ActionList action;
    public ActionList defaultAction;
    public ActionList selectAction;
    public ActionList didSelectAction;
    public ActionList flickLeftRightAction;
    public ActionList flickRightLeftAction;
}
