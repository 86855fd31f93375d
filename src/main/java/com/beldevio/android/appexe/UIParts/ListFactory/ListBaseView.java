/*
 * A scrolling list view that builds sectioned, expandable lists from page JSON and routes row taps
 * into page data and action lists. applyTableAttributes reads the "Group" folders through
 * findSectionRows, scales the header and footer heights, sets query settings, and then calls
 * applyDataProperties for titles, select mode and row definitions. populateTable turns the same
 * groupData, or a supplied multimap, into section titles and rows for an AccordionAdapter.
 * setupRowAccessory wires each row's accessory button, and its click reaches handleRowSelect
 * through rowCallback. groupData must be set before applyDataProperties or prepareSections run,
 * and the handlers share selectedSection, selectedRow and currentPageData.
 */
package com.beldevio.android.appexe.UIParts.ListFactory;

import com.google.common.collect.ListMultimap;
import data.DataMap;
import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.Value;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import app.state.PlaceholderResolver;

import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.UIParts.listandtableview.RowTag;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pages.ScreenAdapter;
import handlers.ValueChangeHandler;
import properties.PropertyReader;

public class ListBaseView extends ScrollView {

    /**
     * Static, so every instance shares it, and each constructor replaces it with its own pageData.
     */
    public static JsonObject defaultPageData = new JsonObject();
    /**
     * Static and shared; set from the first group folder's "flexibleHeight" in
     * applyTableAttributes.
     */
    public static String pageFlexibleHeight;
    /**
     * The panel argument. Modes 2 and 4 take query settings from each group folder in
     * applyDataProperties, and modes 3 and 5 take them from the table data in
     * applyTableAttributes. The two pairs also fill selectedDataStore differently on an accessory
     * click.
     */
    protected int viewMode;
    protected LinearLayout listContainer;
    /**
     * Row data keyed by the row index as a string, for example "3". The accessory click reads it,
     * and modes 3 and 5 read key "0".
     */
    protected DataMap rowDataStore;
    /**
     * The accessory click removes only its first key before adding the clicked row. When only that
     * click fills it, it holds one row at a time.
     */
    protected DataMap selectedDataStore;
    protected ValueChangeHandler rowCallback;
    protected boolean isAccordian;
    /**
     * Default heights in pixels. applyTableAttributes replaces and scales them, and populateTable
     * uses them to size the expandable list.
     */
    protected int rowHeight = 30;
    protected int sectionHeaderHeight = 30;
    protected int sectionFooterHeight = 30;
    /**
     * 0 is plain, 1 is grouped and -1 is any other "TableStyle". It starts at 0, so the
     * constructor's layout params use the plain, full-height form.
     */
    protected int tableStyle;
    protected String title;
    protected String footer;
    /**
     * 0 is single select, 1 is multi select and 2 is neither. See applyDataProperties for the case
     * where both are set.
     */
    protected int selectMode;
    /**
     * Appended to on every applyDataProperties call and never cleared in this class.
     */
    protected ArrayList<JsonObject> recordCellDefs = new ArrayList<JsonObject>();
    protected ArrayList<ActionList> rowActionLists = new ArrayList<ActionList>();
    /**
     * Elements of the "Group" action list; each is cast to JsonObject as a section property
     * folder.
     */
    protected Value[] groupData;
    protected int selectedSection;
    protected int selectedRow;
    protected JsonObject mainImageData;
    protected JsonObject currentPageData;
    protected String mainImageName;
    protected String mainText;
    protected String detailText;
    protected String editingAccessoryType;
    //	rowStyle
    protected int cellLayout = R.layout.rowdefault;
    protected boolean alternatingRows;
    protected boolean rowBackgroundImageRepeat;
    /**
     * -1 is the default passed to PropertyReader when no background color is given.
     */
    protected int rowBackgroundColor = -1;
    protected boolean hasMoreRows;
    //	actions
    protected ActionList accessoryAction = new ActionList();
    protected ActionList didSelectAction = new ActionList();
    protected ActionList flickLeftRightAction = new ActionList();
    protected ActionList flickRightLeftAction = new ActionList();
    ExpandableListView expandableListView;
    ExpandableListAdapter listAdapter;
    List<String> sectionTitles;
    List<String> sectionFooters;
    /**
     * Section title to that section's row values, filled by prepareSections and handed to
     * AccordionAdapter.
     */
    Map<String, List<Object>> sectionRows;
    JsonObject alternatingRowColors1 = new JsonObject();
    JsonObject alternatingRowColors2 = new JsonObject();
    JsonObject alternatingRowImages1 = new JsonObject();
    JsonObject alternatingRowImages2 = new JsonObject();
    protected ArrayList<Value[]> sectionData;

    /**
     * Only the non-accordion case attaches listContainer here. Accordion views get their content
     * attached by populateTable.
     */
    public ListBaseView(Context c, JsonObject pageData, int panel) {
        super(c);

        viewMode = panel;

        this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        listContainer = new LinearLayout(c);
        // tableStyle is still 0 at this point, so listContainer gets MATCH_PARENT in both
        // directions.
        listContainer.setLayoutParams(getListLayoutParam());
        listContainer.setOrientation(LinearLayout.VERTICAL);

        defaultPageData = pageData;

        rowDataStore = new DataMap();
        selectedDataStore = new DataMap();

        // Each callback forwards to a static dispatcher, which calls the matching private handler
        // on this view. setSelectedRow only stores the row index.
        rowCallback = new ValueChangeHandler() {
            @Override
            public void onRowSelect(int section, Object data) {
                dispatchRowSelect(ListBaseView.this, section, data);
            }

            @Override
            public void setSelectedRow(int row) {
                selectedRow = row;
            }

            @Override
            public void onRowAccessory(int section, Object data, boolean didSelect) {
                dispatchRowAccessory(ListBaseView.this, section, data, didSelect);
            }

            @Override
            public void onRowAction(int section, Object data) {
                dispatchRowAction(ListBaseView.this, section, data);
            }
        };

        if (pageData.containsKey("isAccordian")) {
            // The flag must be a NumberValue. When the key is absent, isAccordian stays false.
            isAccordian = ((NumberValue) pageData.get("isAccordian")).boolValue();
        }

        if (!isAccordian) {

            this.addView(listContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            this.setId(31);
        }
    }

    /**
     * Each static dispatch helper just forwards to the matching instance method of the given view.
     */
    static void dispatchRowSelect(ListBaseView view, int section, Object data) {
        view.handleRowSelect(section, data);
    }

    static void dispatchCheckmarkReset(ListBaseView view, RowTag tag, int currentLayout) {
        view.clearCheckmarks(tag, currentLayout);
    }

    static void dispatchRowAction(ListBaseView view, int section, Object data) {
        view.handleRowAction(section, data);
    }

    static void dispatchRowAccessory(ListBaseView view, int section, Object data, boolean didSelect) {
        view.handleRowAccessory(section, data, didSelect);
    }

    /**
     * Records the tapped position, makes the row's data the current page data and then runs the
     * row's action with mode 2. Unlike the action and accessory handlers, it adds no system
     * database entries.
     */
    private void handleRowSelect(int section, Object data) {

        RowTag tag = (RowTag) data;

        // The section index is found first because the row lookup below needs it.
        selectedSection = MobListUtils.findChildIndexByTag(section, getListView());
        selectedRow = MobListUtils.findChildIndexInRow(tag.index, selectedSection, getListView());


        if (tag.pageData != null) {

            currentPageData = tag.pageData;

            // The size check keeps keys[0] from failing on an empty map.
            if (currentPageData != null && currentPageData.size() > 0) {

                String[] keys = currentPageData.keys();

                // Only the value under the first key is checked. An exact JsonObject class (not a
                // subclass) becomes the page data itself; any other value leaves the whole map as
                // page data.
                if (currentPageData.get(keys[0]) != null && currentPageData.get(keys[0]).getClass()
                        .equals(JsonObject.class)) {

                    JsonObject tableRow = (JsonObject) currentPageData.get(keys[0]);
                    PageUtils.getCurrentPage().setPageData(tableRow);
                } else {
                    PageUtils.getCurrentPage().setPageData(currentPageData);
                }
            }
        }

        // Accessory type 2 is the checkmark set by setupRowAccessory.
        if (tag.accessoryType == 2) {
            isRowChecked();
        }

        if (tag.action != null) {
            // Runs without the size check used by the other handlers, so an empty but non-null
            // list is still passed on.
            ActionMgr.getInstance().runActions(tag.action, 2);
        }
    }

    /**
     * Unchecks every row's checkmark icon except the row with tag.index. It runs only in
     * single-select mode.
     */
    private void clearCheckmarks(RowTag tag, int currentLayout) {

        // Saved before the loop because tag is reassigned to each icon's tag further down.
        int selectedRowIndex = tag.index;
        int rowCount = listContainer.getChildCount();

        for (int i = 0; i < rowCount; i++) {

            // Plain ImageView children are skipped before the RowTag cast below.
            if (listContainer.getChildAt(i).getClass().equals(ImageView.class)) {
                continue;
            }

            int currentRowIndex = ((RowTag) listContainer.getChildAt(i).getTag()).index;
            if (selectedRowIndex == currentRowIndex) {
                continue;
            }

            RelativeLayout aRow = (RelativeLayout) listContainer.getChildAt(i).findViewById(R.id.row_id);
            ImageButton img = null;

            // The right-aligned layout nests the icon in the R.id.right container, so it is looked
            // up there.
            if (currentLayout == R.layout.rowrightaligned) {
                LinearLayout linearLayout = aRow.findViewById(R.id.right);
                img = linearLayout.findViewById(R.id.rowAccIcon);
            } else {
                img = aRow.findViewById(R.id.rowAccIcon);
            }

            tag = (RowTag) img.getTag();
            // Only checked icons are touched: their tag is updated and the checkbox_off image is
            // set.
            if (tag.checked) {
                tag.checked = false;
                img.setBackgroundResource(R.drawable.checkbox_off);
                img.setTag(tag);
            }
        }
    }

    /**
     * Same position and page-data steps as handleRowSelect. It also copies every key of the chosen
     * map into the page's system database entries, and runs the action only when it has at least
     * one entry.
     */
    private void handleRowAction(int section, Object data) {

        RowTag tag = (RowTag) data;

        selectedSection = MobListUtils.findChildIndexByTag(section, getListView());
        selectedRow = MobListUtils.findChildIndexInRow(tag.index, selectedSection, getListView());

        if (tag.pageData != null) {

            currentPageData = tag.pageData;

            // Only the first key's value decides the case. If it is exactly a JsonObject, that
            // nested row is used; otherwise the whole map is used.
            String[] keys = currentPageData.keys();

            if (currentPageData.get(keys[0]) != null && currentPageData.get(keys[0]).getClass().equals
                    (JsonObject.class)) {

                JsonObject tableRow = (JsonObject) currentPageData.get(keys[0]);
                PageUtils.getCurrentPage().setPageData(tableRow);

                for (String key : tableRow.keys()) {
                    PageUtils.getCurrentPage().addSystemDatabaseEntry(key, tableRow.get(key));
                }
            } else {

                PageUtils.getCurrentPage().setPageData(currentPageData);

                for (String key : currentPageData.keys()) {
                    PageUtils.getCurrentPage().addSystemDatabaseEntry(key, currentPageData.get(key));
                }
            }
        }

        if (tag.action != null && tag.action.size() > 0) {
            ActionMgr.getInstance().runActions(tag.action, 2);
        }
    }

    /**
     * Same page-data steps as handleRowAction, then picks between the tag's selectAction and
     * defaultAction.
     */
    private void handleRowAccessory(int section, Object data, boolean didSelect) {

        ActionList theAction = null;
        RowTag tag = (RowTag) data;

        selectedSection = MobListUtils.findChildIndexByTag(section, getListView());
        selectedRow = MobListUtils.findChildIndexInRow(tag.index, selectedSection, getListView());


        if (tag.pageData != null) {

            currentPageData = tag.pageData;
            String[] keys = currentPageData.keys();

            if (currentPageData.get(keys[0]).getClass().equals(JsonObject.class)) {

                JsonObject tableRow = (JsonObject) currentPageData.get(keys[0]);
                PageUtils.getCurrentPage().setPageData(tableRow);

                for (String key : tableRow.keys()) {
                    PageUtils.getCurrentPage().addSystemDatabaseEntry(key, tableRow.get(key));
                }
            } else {

                PageUtils.getCurrentPage().setPageData(currentPageData);

                for (String key : currentPageData.keys()) {
                    PageUtils.getCurrentPage().addSystemDatabaseEntry(key, currentPageData.get(key));
                }
            }
        }

        // theAction is still null whenever the first test fails, so the fallback always runs then.
        // For example, didSelect true with an empty selectAction falls back to defaultAction.
        if (didSelect && tag.selectAction != null && tag.selectAction.size() > 0) {
            theAction = tag.selectAction;
            ActionMgr.getInstance().runActions(theAction, 2);
        } else if (theAction == null) {
            theAction = tag.defaultAction;
            if (theAction != null && theAction.size() > 0) {
                ActionMgr.getInstance().runActions(theAction, 2);
            }
        }
    }

    /**
     * groupData2 is cast to JsonObject. The result is the matching list converted with toArray.
     */
    private Value[] findSectionRows(Value groupData2, String sectionName) {
        JsonObject data = (JsonObject) groupData2;
        Value[] ret = null;

        //iterate over the entries for this section property
        for (String key : data.keys()) {
            // The value must be exactly a ActionList, and the key is matched ignoring case. If several
            // keys match, the last one wins; if none match, null is returned.
            if (data.get(key).getClass().equals(ActionList.class)) {
                if (key.equalsIgnoreCase(sectionName.toString())) {
                    ActionList as = (ActionList) data.get(key);
                    ret = as.toArray();
                }
            }
        }

        return ret;
    }

    /**
     * Finds the tapped row through listContainer: the child at selectedSection is cast to
     * LinearLayout, and its child at selectedRow to RelativeLayout.
     */
    private void isRowChecked() {
        RelativeLayout aRow = (RelativeLayout) ((LinearLayout) listContainer.getChildAt(selectedSection)).getChildAt
                (selectedRow);
        ImageButton btn = aRow.findViewById(R.id.rowAccIcon);
        boolean checked = ((RowTag) btn.getTag()).checked;
    }

    /**
     * Walks every group folder in order. Title, Footer and the select flags from later folders
     * override earlier ones. Query settings are applied only when theTable has a database property
     * and viewMode is 2 or 4.
     */
    private PageContext applyDataProperties(PageContext theTable) {
        boolean singleSelect = false;
        boolean multiSelect = false;

        for (int i = 0, j = groupData.length; i < j; i++) {

            JsonObject propFolder = (JsonObject) groupData[i];

            if (propFolder.containsKey("Title")) {
                title = PageUtils.getFormValue(propFolder, "Title");
            }

            if (propFolder.containsKey("Footer")) {
                footer = PageUtils.getFormValue(propFolder, "Footer");
            }

            if (propFolder.containsKey("singleSelect")) {
                // Any value other than "true", ignoring case, counts as false.
                singleSelect = PageUtils.getFormValue(propFolder, "singleSelect").equalsIgnoreCase("true");
            }

            if (propFolder.containsKey("multiSelect")) {
                multiSelect = PageUtils.getFormValue(propFolder, "multiSelect").equalsIgnoreCase("true");
            }

            if (theTable != null && theTable.getDatabaseProperty() != null) {
                if (viewMode == 2 || viewMode == 4) {

                    if (propFolder.containsKey("tablename")) {
                        theTable.setTablename(PageUtils.getFormValue(propFolder, "tablename"));
                    }

                    if (propFolder.containsKey("ServiceName")) {
                        theTable.setServiceName(PageUtils.getFormValue(propFolder, "ServiceName"));
                    }

                    if (propFolder.containsKey("where")) {
                        theTable.setWhere(PageUtils.getFormValue(propFolder, "where"));
                    }

                    if (propFolder.containsKey("sort")) {
                        String sortDesc = PageUtils.getFormValue(propFolder, "sort");
                        // Date placeholders are resolved against the page data first, and the
                        // result then goes through the general placeholder resolver before it
                        // becomes the order.
                        if (PageUtils.containsDatePlaceholder(sortDesc)) {
                            sortDesc = PageUtils.resolveValue(theTable.getPageData(), sortDesc, null);
                        }
                        if (PlaceholderResolver.isSubstitutable(sortDesc)) {
                            sortDesc = PlaceholderResolver.resolve(sortDesc, theTable.getPageData());
                        }
                        theTable.setOrder(sortDesc);
                    }
                }
            }

            // Each folder adds its own cell definition and row array, so several folders give
            // several entries.
            if (propFolder.containsKey("RecordCellDef")) {
                recordCellDefs.add((JsonObject) propFolder.get("RecordCellDef"));
            }

            if (propFolder.containsKey("rowarray")) {
                rowActionLists.add(((ActionList) propFolder.get("rowarray")));
            }
        }

        // For example, singleSelect true and multiSelect false give 0, and both false give 2. With
        // both true, none of the three branches runs and selectMode keeps its earlier value.
        if (singleSelect && !multiSelect) {
            selectMode = 0;
        }
        if (!singleSelect && multiSelect) {
            selectMode = 1;
        }
        if (!singleSelect && !multiSelect) {
            selectMode = 2;
        }
        return theTable;
    }

    /**
     * Without mapdata, each folder that has a "Title" becomes a section whose rows are the "name"
     * values of its "rowarray". With mapdata, the multimap's keys and lists are used instead.
     */
    private void prepareSections(ListMultimap<String, Object> mapdata) {

        int i, j;

        // The lists are rebuilt on every call, so a second populateTable does not append to old
        // sections.
        sectionTitles = new ArrayList<String>();
        sectionFooters = new ArrayList<String>();
        sectionRows = new HashMap<String, List<Object>>();

        try {
            for (i = 0, j = groupData.length; i < j; i++) {

                JsonObject propFolder = (JsonObject) groupData[i];

                if (propFolder.containsKey("Title") && mapdata == null) {

                    title = PageUtils.getFormValue(propFolder, "Title");
                    footer = PageUtils.getFormValue(propFolder, "Footer");

                    ActionList list = (ActionList) propFolder.get("rowarray");

                    // A title or footer is added only when it is non-empty, so sectionFooters can
                    // be shorter than sectionTitles. The rows are still stored under the title key
                    // at 452.
                    if (title != null && title.length() > 0) {
                        sectionTitles.add(title);
                    }

                    if (footer != null && footer.length() > 0) {
                        sectionFooters.add(footer);
                    }

                    List<Object> sectionValues = new ArrayList<Object>();

                    // For example, a folder titled "A" whose rowarray has three rows with names x,
                    // y, z gives sectionTitles ["A"] and sectionRows {"A": [x, y, z]}. A second
                    // folder titled "A" adds "A" to the titles again but replaces the rows.
                    for (int k = 0; k < list.size(); k++) {
                        JsonObject folderRowData1 = (JsonObject) list.toArray()[k];
                        sectionValues.add(folderRowData1.get("name").toString());
                    }

                    sectionRows.put(title, sectionValues);

                } else if (mapdata != null) {

                    // The keys are appended to sectionTitles once, and the loop then stops, while
                    // sectionRows holds one list per key.
                    Set<String> keys = mapdata.keySet();
                    sectionTitles.addAll(keys);

                    for (String key : keys) {
                        // The raw cast passes the multimap's live list for each key into
                        // sectionRows.
                        sectionRows.put(key, (List) mapdata.get(key));
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            // Any exception, such as a missing "rowarray" or a null groupData, ends preparation.
            // The lists filled so far are kept.
            LogUtil.debug("Accordian View prepare Data ", ex.getMessage());
        }
    }

    /**
     * Rebuilds listContainer's content as an expandable list wrapped in a colored LinearLayout.
     * All groups start expanded.
     */
    @SuppressLint("NewApi")
    public void populateTable(Context c, JsonObject data, PageContext theTable, ListMultimap<String, Object> mapdata,
                              int rowColor) {

        int i;

        LinearLayout linear_height = new LinearLayout(c);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        linear_height.setLayoutParams(params);
        linear_height.setOrientation(LinearLayout.VERTICAL);
        int listLayoutColor = theTable.backgroundColor;
        // A non-zero rowColor overrides the table's background color.
        if (rowColor != 0) {
            listLayoutColor = rowColor;
        }

        linear_height.setBackgroundColor(listLayoutColor);

        // Without a "Group" key, groupData keeps whatever an earlier call left.
        if (data.containsKey("Group")) {
            groupData = findSectionRows(data, "Group");
        }

        sectionData = new ArrayList<Value[]>();

        prepareSections(mapdata);

        int totalNoRow = 0;

        for (Map.Entry<String, List<Object>> entry : sectionRows.entrySet()) {
            totalNoRow = totalNoRow + entry.getValue().size();
        }

        // The footer term counts row-map entries, not footers. For example, 2 sections of 5 rows
        // with all heights at 30 gives 30*2*2 + 30*10 + 30*2*2 + 20 = 560 before scaling.
        int row_total_height = sectionHeaderHeight * 2 * sectionTitles.size() + rowHeight * totalNoRow +
                sectionFooterHeight * 2 * sectionRows.size() + 20;
        int row_total_scale_height = ScreenAdapter.getInstance().scaleHeightByFrame(row_total_height, theTable
                .getFrame());

        expandableListView = new ExpandableListView(c);
        // The list gets the computed total height instead of wrapping its content.
        LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT, row_total_scale_height);
        expandableListView.setLayoutParams(params1);


        // Parsed before getListLayoutParam is called below, so the params added to listContainer
        // follow this style.
        if (data.containsKey("TableStyle")) {
            if (PageUtils.getFormValue(data, "TableStyle").equalsIgnoreCase("plain")) {
                tableStyle = 0;
            } else if (PageUtils.getFormValue(data, "TableStyle").equalsIgnoreCase("grouped")) {
                tableStyle = 1;
            } else {
                tableStyle = -1;
            }
        }


        linear_height.addView(expandableListView);

        // Clears listContainer first, so repeated calls replace the content instead of stacking
        // it.
        this.getListView().removeAllViewsInLayout();
        this.getListView().addView(linear_height, getListLayoutParam());

        listAdapter = new AccordionAdapter(c, sectionTitles, sectionFooters, sectionRows, theTable, data, null);
        expandableListView.setAdapter(listAdapter);

        expandableListView.setGroupIndicator(null);

        int noOfSection = sectionTitles.size();

        // The loop counts from 1, so each group index is i - 1. Every section starts expanded.
        for (i = 1; i <= noOfSection; i++) {
            expandableListView.expandGroup(i - 1);
        }

        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning false leaves the click unhandled, so ExpandableListView still toggles
                // the group.
                return false;
            }
        });

        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {

            }
        });


        expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {

            }
        });

        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Returning false leaves child clicks to the list's default handling.
                return false;
            }
        });

        // A ScrollView accepts only one direct child. The constructor adds listContainer only for
        // non-accordion views, so it is added here only when it has no parent yet.
        if (listContainer.getParent() == null) {
            this.addView(listContainer);
        }
    }

    /**
     * Public form of the accessory handler. It sets page data from the tag and runs selectAction
     * or defaultAction, but adds no system database entries.
     */
    public void handleRowClick(int section, Object data, boolean didSelect) {

        ActionList theAction = null;
        RowTag tag = (RowTag) data;

        selectedSection = MobListUtils.findChildIndexByTag(section, getListView());
        selectedRow = MobListUtils.findChildIndexInRow(tag.index, selectedSection, getListView());

        if (tag.pageData != null) {

            currentPageData = tag.pageData;
            String[] keys = currentPageData.keys();

            if (currentPageData.get(keys[0]).getClass().equals(JsonObject.class)) {

                JsonObject tableRow = (JsonObject) currentPageData.get(keys[0]);
                PageUtils.getCurrentPage().setPageData(tableRow);
            } else {
                PageUtils.getCurrentPage().setPageData(currentPageData);
            }
        }

        if (didSelect && tag.selectAction != null && tag.selectAction.size() > 0) {
            theAction = tag.selectAction;
            ActionMgr.getInstance().runActions(theAction, 2);
        } else if (theAction == null) {
            theAction = tag.defaultAction;
            if (theAction != null && theAction.size() > 0) {
                ActionMgr.getInstance().runActions(theAction, 2);
            }
        }
    }

    /**
     * Searches the view with id 160 inside listContainer for the child whose RowTag index equals
     * selectedRow. It returns that child's rowContents layout, or null when there is no section or
     * no match.
     */
    public RelativeLayout getCurrentSelectedRow() {
        RelativeLayout selectedRow = null;

        LinearLayout section = (LinearLayout) this.listContainer.findViewById(160);
        if (section != null) {
            int childCount = section.getChildCount();
            for (int j = 0; j < childCount; j++) {
                if (section.getChildAt(j).getTag() != null &&
                        ((RowTag) section.getChildAt(j).getTag()).index == this.selectedRow) {
                    selectedRow = (RelativeLayout) ((RelativeLayout) section.getChildAt(j)).findViewById(R.id
                            .rowContents);
                    break;
                }
            }
        }

        return selectedRow;
    }

    /**
     * Plain style (0) fills the parent's height. Any other style wraps its content.
     */
    protected LinearLayout.LayoutParams getListLayoutParam() {
        LinearLayout.LayoutParams params;

        // plain table style
        if (tableStyle == 0) {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
        } else {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        return params;
    }

    protected LinearLayout getListView() {
        return this.listContainer;
    }

    /**
     * Builds header params when mode is 0 and footer params for any other mode.
     */
    protected LinearLayout.LayoutParams createRowLayoutParams(int mode, boolean indent) {
        LinearLayout.LayoutParams params;

        int heightToUse;
        float cellWidth;
        float leadingInset;

        // mode 0 is the section header, anything else the footer
        if (mode == 0) {
            heightToUse = sectionHeaderHeight;
        } else {
            heightToUse = sectionFooterHeight;
        }

        // grouped table style
        if (tableStyle == 1) {
            // Grouped cells take 80% of the screen width, with half of the remaining 20% as the
            // left inset. For example, a 1080-pixel screen gives a 864-pixel cell and a 108-pixel
            // inset, so an indented cell is centered.
            cellWidth = AppMgr.getInstance().getContext().getResources().getDisplayMetrics().widthPixels * 0.80f;
            leadingInset = (AppMgr.getInstance().getContext().getResources().getDisplayMetrics().widthPixels * 0.2f) / 2;

            params = new LinearLayout.LayoutParams((int) cellWidth, heightToUse);

            if (indent) {
                params.leftMargin = (int) leadingInset;
            }

        } else {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightToUse);
        }

        return params;
    }

    /**
     * Sizes, styles and tags the row's accessory button and installs its click handler. It returns
     * the accessory type the tag ends up with.
     */
    protected int setupRowAccessory(View row, ActionList action, int indexPosition, int rowLayout, int rowWidth, String
            accessoryType) {

        ImageButton img = row.findViewById(R.id.rowAccIcon);
        ViewGroup.MarginLayoutParams params;

        if (rowLayout == R.layout.rowrightaligned) {
            // The icon side is 15% of the row width, dropped to 20 below 40. For example, a width
            // of 266 gives 39, so the side is 20, while 267 gives 40. A width of 400 gives 60.
            int width = (int) (rowWidth * 0.15);
            if (width < 40) {
                width = 20;
            }
            params = new LinearLayout.LayoutParams(width, width);
            ((LinearLayout.LayoutParams) params).gravity = Gravity.CENTER_VERTICAL;
        } else {
            int width = (int) (rowWidth * 0.15);
            if (width < 40) {
                width = 20;
            }
            // The other layouts reuse the icon's existing RelativeLayout params and only change
            // size and centering.
            params = (RelativeLayout.LayoutParams) img.getLayoutParams();
            params.width = width;
            params.height = width;
            ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.CENTER_VERTICAL);
        }

        img.setLayoutParams(params);

        RowTag rowTag = new RowTag();
        rowTag.index = indexPosition;

        if (action != null) {
            rowTag.action = action;
        }

        rowTag.state = -1;

        // accessory types: 0 indicator, 1 button, 2 checkmark, -1 none
        if (accessoryType != null && accessoryType.equalsIgnoreCase("Indicator")) {
            img.setBackgroundResource(R.drawable.disclosure00);
            img.setVisibility(ImageButton.VISIBLE);
            rowTag.accessoryType = 0;
        } else if (accessoryType != null && accessoryType.equalsIgnoreCase("button")) {
            img.setBackgroundResource(R.drawable.detail_disclosure00);
            img.setVisibility(ImageButton.VISIBLE);
            rowTag.accessoryType = 1;
        } else if (accessoryType != null && accessoryType.equalsIgnoreCase("checkmark")) {
            img.setBackgroundResource(R.drawable.checkbox_off);
            img.setVisibility(ImageButton.VISIBLE);
            rowTag.accessoryType = 2;
            rowTag.checked = false;
        } else {
            rowTag.accessoryType = -1;
            img.setVisibility(ImageButton.GONE);
        }

        img.setTag(rowTag);
        img.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RowTag tag = (RowTag) v.getTag();
                // The first stored key is removed before the clicked row is added, so a store
                // filled only here keeps just the latest row.
                if (selectedDataStore.size() > 0) {
                    String[] keys = selectedDataStore.keys();
                    selectedDataStore.remove(keys[0]);
                }
                selectedDataStore.put(Integer.toString(tag.index), (JsonObject) rowDataStore.get(Integer.toString(tag.index)));
                // Modes 2 and 4 store the same row again. Modes 3 and 5 replace it with row "0".
                // Other modes keep the row stored just above.
                switch (viewMode) {
                    case 2:
                    case 4:
                        selectedDataStore.put(Integer.toString(tag.index), (JsonObject) rowDataStore.get(Integer.toString(tag.index)));
                        break;
                    case 3:
                    case 5:
                        selectedDataStore.put(Integer.toString(tag.index), (JsonObject) rowDataStore.get("0"));
                        break;
                }

                // The tag now refers to the shared store itself, which handleRowSelect then uses
                // as page data.
                tag.pageData = selectedDataStore;


                // A checkmark toggles between the checkbox_on and checkbox_off images. In
                // single-select mode, the other rows are then cleared.
                if (tag.accessoryType == 2) {
                    if (tag.checked) {
                        v.setBackgroundResource(R.drawable.checkbox_off);
                        tag.checked = false;
                    } else {
                        v.setBackgroundResource(R.drawable.checkbox_on);

                        tag.checked = true;
                    }

                    if (selectMode == 0) {
                        dispatchCheckmarkReset(ListBaseView.this, tag, rowLayout);
                    }
                }
                v.setTag(tag);
                // Section 0 is always passed, whatever section the row is in.
                rowCallback.onRowSelect(0, tag);
            }
        });

        return rowTag.accessoryType;
    }

    /**
     * Reads row styling and actions from one property folder into the fields used when rows are
     * built.
     */
    protected void applyRowAttributes(JsonObject propFolder, PageContext theTable) {
        DataMap data = new DataMap(propFolder);
        JsonObject obj = new JsonObject();
        int styleId;
        //actions

        if (data.containsKey("actions")) {

            obj = (JsonObject) data.get("actions");

            // Only these four action keys are recognized. Any other key under "actions" is
            // ignored.
            for (String key : obj.keys()) {
                if (key.contentEquals("accessoryButtonTappedForRowWithIndexPath")) {
                    accessoryAction = (ActionList) obj.get("accessoryButtonTappedForRowWithIndexPath");
                } else if (key.contentEquals("didSelectRowAtIndexPath")) {
                    didSelectAction = (ActionList) obj.get("didSelectRowAtIndexPath");
                } else if (key.contentEquals("flickLR")) {
                    flickLeftRightAction = (ActionList) obj.get("flickLR");
                } else if (key.contentEquals("flickRL")) {
                    flickRightLeftAction = (ActionList) obj.get("flickRL");
                }
            }
        }

        editingAccessoryType = data.getString("editingAccessoryType");

        if (data.containsKey("alternatingRowStyle")) {
            alternatingRows = ((NumberValue) data.get("alternatingRowStyle")).boolValue();
        }

        if (data.containsKey("rowBGImageRepeat")) {
            rowBackgroundImageRepeat = ((NumberValue) data.get("rowBGImageRepeat")).boolValue();
        }

        // The alternating colors and images are read only when the flag is true, whether it was
        // set now or by an earlier call.
        if (alternatingRows) {

            alternatingRowColors1 = data.getJsonObject("alternatingRowColors1");
            alternatingRowColors2 = data.getJsonObject("alternatingRowColors2");
            alternatingRowImages1 = data.getJsonObject("alternatingRowImages1");
            alternatingRowImages2 = data.getJsonObject("alternatingRowImages2");
        }

        //rowstyle
        String cellstyle = data.getString("CellStyle");
        // An unknown "CellStyle" falls back to rowdefault. A missing one leaves cellLayout
        // unchanged.
        if (cellstyle != null) {
            if (cellstyle.contentEquals("default")) {
                styleId = R.layout.rowdefault;
                cellLayout = styleId;
            } else if (cellstyle.contentEquals("subtitle")) {
                styleId = R.layout.rowsubtitle;
                cellLayout = styleId;
            } else if (cellstyle.contentEquals("right-aligned")) {
                styleId = R.layout.rowrightaligned;
                cellLayout = styleId;
            } else if (cellstyle.contentEquals("contact-form")) {
                styleId = R.layout.rowcontactform;
                cellLayout = styleId;
            } else if (cellstyle.contentEquals("custom")) {
                styleId = R.layout.blanklist;
                cellLayout = styleId;
            } else {
                styleId = R.layout.rowdefault;
                cellLayout = styleId;
            }
        }

        rowBackgroundColor = ((PropertyReader.getBackgroundColor(data, -1)));

        detailText = data.getString("detailText");
        mainText = data.getString("mainText");

        // This per-row height is scaled by the table frame. The table-level "rowHeight" in
        // applyTableAttributes is stored unscaled.
        if (data.containsKey("height")) {
            rowHeight = ((NumberValue) data.get("height")).intValue();
            rowHeight = ScreenAdapter.getInstance().scaleHeightByFrame(rowHeight, theTable.getFrame());
        }

        if (data.containsKey("mainImage")) {
            mainImageData = (JsonObject) data.get("mainImage");
            mainImageName = PageUtils.getFormValue(mainImageData, "filename");
        }
    }

    /**
     * Reads table-wide sizes, style and query settings from the page data, then finishes through
     * applyDataProperties. groupData must hold at least one folder by the time of the
     * flexibleHeight check.
     */
    protected PageContext applyTableAttributes(JsonObject data, PageContext thePage) {

        if (data.containsKey("Group")) {
            groupData = findSectionRows(data, "Group");
        }

        if (((JsonObject) groupData[0]).containsKey("flexibleHeight")) {
            pageFlexibleHeight = PageUtils.getFormValue(((JsonObject) groupData[0]), "flexibleHeight");
        }

        if (data.containsKey("rowHeight")) {
            rowHeight = ((NumberValue) data.get("rowHeight")).intValue();
        }

        if (data.containsKey("sectionFooterHeight")) {
            sectionFooterHeight = ((NumberValue) data.get("sectionFooterHeight")).intValue();
        }

        // The footer height is scaled on every call, for page orientation and nav and tab bar
        // visibility, whether or not the key was present.
        sectionFooterHeight = ScreenAdapter.getInstance().scaleHeight(sectionFooterHeight, thePage
                .getPageOrientation(), thePage.navBarVisibility, thePage.tabBarVisibility);

        if (data.containsKey("sectionHeaderHeight")) {
            sectionHeaderHeight = ((NumberValue) data.get("sectionHeaderHeight")).intValue();
        }

        sectionHeaderHeight = ScreenAdapter.getInstance().scaleHeight(sectionHeaderHeight, thePage
                .getPageOrientation(), thePage.navBarVisibility, thePage.tabBarVisibility);

        if (data.containsKey("TableStyle")) {
            if (PageUtils.getFormValue(data, "TableStyle").equalsIgnoreCase("plain")) {
                tableStyle = 0;
            } else if (PageUtils.getFormValue(data, "TableStyle").equalsIgnoreCase("grouped")) {
                tableStyle = 1;
            } else {
                tableStyle = -1;
            }
        }

        if (thePage.getDatabaseProperty() != null) {
            // fill dynamically by database
            if (viewMode == 3 || viewMode == 5) {
                if (thePage.getDatabaseProperty() != null) {

                    if (data.containsKey("tablename")) {
                        thePage.setTablename(PageUtils.getFormValue(data, "tablename"));
                    }

                    if (data.containsKey("ServiceName")) {
                        thePage.setServiceName(PageUtils.getFormValue(data, "ServiceName"));
                    }

                    if (data.containsKey("where")) {
                        thePage.setWhere(PageUtils.getFormValue(data, "where"));
                    }

                    if (data.containsKey("sort")) {
                        String sortDesc = PageUtils.getFormValue(data, "sort");
                        // Date placeholders are resolved first, then general placeholders, in the
                        // same order as applyDataProperties.
                        if (PageUtils.containsDatePlaceholder(sortDesc)) {
                            sortDesc = PageUtils.resolveValue(thePage.getPageData(), sortDesc, null);
                        }
                        if (PlaceholderResolver.isSubstitutable(sortDesc)) {
                            sortDesc = PlaceholderResolver.resolve(sortDesc, thePage.getPageData());
                        }
                        thePage.setOrder(sortDesc);
                    }
                }
            }
        }

        // Returns the same page after the group folders have set title, footer, select mode and
        // row definitions.
        return applyDataProperties(thePage);
    }
}
