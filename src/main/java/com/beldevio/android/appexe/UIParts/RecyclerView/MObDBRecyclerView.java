/*
 * Shows the rows of one local database table in one of two modes. By default it is a paged,
 * swipe-to-refresh RecyclerView list; when isAccordian is set it is an ExpandableListView whose
 * groups are rows that share the value of the Groupby column. The constructor inflates the layout
 * for its mode, then applyTableConfig reads the Group entries (table, where, sort, titles, cell
 * definitions) and copies where and sort into the PageContext. loadFieldsFromDb then reads column
 * names and types, and only when it succeeds does loadData query the table, fill items and build
 * or refresh the adapter. In list mode, items holds every queried row and displayedItems a window
 * of it that grows by 25 rows as the user scrolls. reload, refreshData and applyLocalFilters let
 * the page run the query again with new filter values.
 */
package com.beldevio.android.appexe.UIParts.RecyclerView;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beldevio.android.appexe.UIParts.ListFactory.AccordionAdapter;
import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.Actions.ActionExecutor;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.DbManager;
import com.beldevio.android.appexe.core.EntryCache;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.LogUtil;

import app.state.PlaceholderResolver;
import pages.ScreenAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import data.DataMap;

import androidx.core.content.ContextCompat;

import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.Value;

public class MObDBRecyclerView extends LinearLayout {

    private Context context;
    public CustomRecyclerview recyclerView;
    private MyRecyclerViewAdapter recyclerAdapter;
    private ExpandableListAdapter expandableAdapter;
    private SwipeRefreshLayout refreshLayout;
    private TextView headerView, footerView;
    public TextView emptyView;
    private LinearLayout accordianLayout;
    private ExpandableListView expandableListView;
    private int listHeight;
    private String tableName, serviceName, primaryKey, whereClause, sortOrder;

    /**
     * Set to true in refreshData just before the adapter is detached. It is static, so every
     * instance shares it, and nothing in this class sets it back to false.
     */
    public static boolean adapterReset = false;


    /**
     * Positions (in groupNames order) of the accordion groups that are currently collapsed; the
     * expand and collapse listeners never store a position twice.
     */
    private List<Integer> collapsedGroups;
    private List<String> groupNames;
    /**
     * Entries of the "Group" list from the view parameters; applyTableConfig reads element 0, so
     * that element must exist and be a JsonObject.
     */
    private Value[] groups;

    /**
     * Column whose string value keys each accordion group, with square brackets stripped.
     */
    private String groupByField;
    private Map<String, List<Object>> groupData;
    protected ArrayList<String> fieldNames = new ArrayList<String>();
    protected ArrayList<String> dbTypes = new ArrayList<String>();
    protected ArrayList<JsonObject> columnDefs = new ArrayList<>();

    /**
     * Every row returned by the last query, in query order.
     */
    public List<JsonObject> items;
    /**
     * Leading part of items given to the list adapter; while more rows are pending it briefly ends
     * with a null entry.
     */
    private List<JsonObject> displayedItems;
    boolean isAccordian = false;
    private JsonObject viewParams;
    public ListMultimap<String, Object> rowData;
    /**
     * Defaults of 30; the header and footer heights are later scaled by ScreenAdapter for the page
     * orientation and bar visibility.
     */
    private int rowHeight = 30, sectionHeaderHeight = 30, sectionFooterHeight = 30;
    private int tableStyle;

    private ArrayList<JsonObject> recordCellDefs = new ArrayList<JsonObject>();
    private ArrayList<ActionList> rowArrays = new ArrayList<ActionList>();
    private DataMap columnTypes = new DataMap();
    /**
     * isLoading stops the scroll listener from starting another load while a delayed append is
     * pending; dividerAdded keeps the divider decoration from being added again when the adapter
     * is rebuilt.
     */
    private boolean isLoading = false, dividerAdded = false;
    private String title, footer;

    private Cursor cursor = null;
    /**
     * Number of 25-row steps currently shown; a load that is not a refresh resets it to 1.
     */
    private int pageNumber = 1;

    PageContext currentPage;

    /**
     * First visible adapter position, recorded on every scroll. When it is above 0, loadData and
     * refreshData keep the existing adapter instead of rebuilding it, so the scroll position is
     * kept.
     */
    int firstVisible = 0;


    public MObDBRecyclerView(Context context, JsonObject viewParams, PageContext page) {
        super(context);
        this.context = context;
        this.viewParams = viewParams;
        currentPage = page;
        items = new ArrayList<>();
        displayedItems = new ArrayList<>();
        setId(255);
        setBackgroundColor(Color.WHITE);

        // The value must be a NumberValue, otherwise the cast throws before any layout is
        // inflated.
        if (viewParams.containsKey("isAccordian")) {
            isAccordian = ((NumberValue) viewParams.get("isAccordian")).boolValue();
        }
        if (!isAccordian) {
            // Both branches inflate with the application context from AppMgr, not the context
            // passed in; the views are attached to this layout.
            LayoutInflater inflater = (LayoutInflater) (AppMgr.getInstance().getContext()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View detailsView = inflater.inflate(R.layout.recycler_view, this);
            refreshLayout = (SwipeRefreshLayout) detailsView.findViewById(R.id.simpleSwipeRefreshLayout);
            recyclerView = (CustomRecyclerview) detailsView.findViewById(R.id.recyclerviewlist);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            headerView = detailsView.findViewById(R.id.header);
            footerView = detailsView.findViewById(R.id.footer);
            emptyView = detailsView.findViewById(R.id.empty_view_content);

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                    if (!isLoading) {
                        // Loads more only when rows are still hidden, the last shown row is fully
                        // visible and the list is not empty. Example: with 60 items and 24 shown,
                        // scrolling until position 23 is fully visible starts a load.
                        if (linearLayoutManager != null && items.size() > displayedItems.size() && linearLayoutManager.findLastCompletelyVisibleItemPosition() == displayedItems.size() - 1 && displayedItems.size() > 0) {
                            loadMoreItems();
                            // loadMoreItems only posts a delayed task, so the flag is set before
                            // that task runs; the task clears it again.
                            isLoading = true;
                        }
                    }
                    firstVisible = linearLayoutManager.findFirstVisibleItemPosition();


                }
            });

            // The refresh calls loadData synchronously with the page given to the constructor, so
            // the spinner can be cleared as soon as the call returns. Because refresh is false,
            // pageNumber drops back to 1.
            refreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            refreshLayout.setRefreshing(true);
                            loadData(page, false);
                            refreshLayout.setRefreshing(false);
                        }
                    }
            );

        } else {
            LayoutInflater inflater = (LayoutInflater) (AppMgr.getInstance().getContext()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // In accordion mode recyclerView, refreshLayout, headerView, footerView and emptyView
            // are never assigned and stay null.
            View detailsView = inflater.inflate(R.layout.accordianlist, this);
            accordianLayout = (LinearLayout) detailsView.findViewById(R.id.accordianlist);
        }

        // Must run before loadFieldsFromDb, because it sets tableName, and that method returns
        // false while tableName is null.
        applyTableConfig(viewParams, page);
        if (loadFieldsFromDb()) {
            loadData(page, false);
        }
        // emptyView is only inflated in list mode, so recyclerView is non-null whenever this call
        // is reached.
        if (emptyView != null)
            recyclerView.setEmptyView(emptyView);

    }

    /**
     * Returns the elements of the ActionList stored under keyValue, matching the key
     * case-insensitively. It returns null when no key matches or when the matching value is not an
     * ActionList; if several keys match, the last one wins.
     */
    private Value[] findGroupArray(Value groupValues, String keyValue) {
        JsonObject columnMap = (JsonObject) groupValues;
        String[] keyPairs = columnMap.keys();
        Value[] groups = null;

        for (String keyPair : keyPairs) {
            if ((columnMap.get(keyPair).getClass()).equals(ActionList.class)) {
                if (keyPair.equalsIgnoreCase(keyValue.toString())) {
                    groups = ((ActionList) columnMap.get(keyPair)).toArray();
                }
            }
        }
        return groups;
    }

    /**
     * Appends a null placeholder at once. After 500 ms the task removes it and appends up to the
     * next 25 rows. Example: with 60 items and 24 shown, the placeholder sits at 24; after removal
     * scrollPosition is 24 and nextLimit is 49, so rows 24 to 48 are added and 49 are shown. The
     * next step's limit of 74 is clamped to 60.
     */
    private void loadMoreItems() {
        displayedItems.add(null);
        // A Handler built without a Looper posts to the current thread's looper, which here is the
        // thread running the scroll callback.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (displayedItems != null && displayedItems.size() > 0) {
                    // pageNumber grows with each step; a later refresh load uses it to choose how
                    // many rows to show again.
                    pageNumber = pageNumber + 1;
                    displayedItems.remove(displayedItems.size() - 1);
                    int scrollPosition = displayedItems.size();
                    recyclerAdapter.notifyItemRemoved(scrollPosition);
                    int nextLimit = scrollPosition + 25;
                    if (nextLimit > items.size()) {
                        nextLimit = items.size();
                    }
                    if (displayedItems.size() < items.size()) {
                        displayedItems.addAll(items.subList(scrollPosition, nextLimit));
                    }
                }

                recyclerAdapter.notifyDataSetChanged();
                isLoading = false;
            }
        }, 500);
    }

    /**
     * Walks every Group entry. Title, footer, table, service, where and sort are overwritten by
     * later entries, while RecordCellDef and rowarray values accumulate in order. Each string has
     * date placeholders resolved first and other placeholders resolved after that.
     */
    private PageContext applyFields(PageContext page) {
        for (Value group : groups) {
            JsonObject tableGroupMap = (JsonObject) group;
            if (tableGroupMap.containsKey("Title")) {
                title = PageUtils.getFormValue(tableGroupMap, "Title");
            }
            if (PageUtils.containsDatePlaceholder(title)) {
                title = PageUtils.resolveValue(page.getPageData(), title, null);
            }
            if (tableGroupMap.containsKey("Footer")) {
                footer = PageUtils.getFormValue(tableGroupMap, "Footer");
            }
            if (PageUtils.containsDatePlaceholder(footer)) {
                footer = PageUtils.resolveValue(page.getPageData(), footer, null);
            }
            if (tableGroupMap.containsKey("singleSelect")) {
                PageUtils.getFormValue(tableGroupMap, "singleSelect").equalsIgnoreCase("true");
            }
            if (tableGroupMap.containsKey("multiSelect")) {
                PageUtils.getFormValue(tableGroupMap, "multiSelect").equalsIgnoreCase("true");
            }
            // Table-related keys are only read when the page has an ID, so without one tableName
            // stays null and loadFieldsFromDb returns false.
            if (page != null && page.getPageID() != null) {
                if (tableGroupMap.containsKey("tablename")) {
                    tableName = PageUtils.getFormValue(tableGroupMap, "tablename");

                    if (PageUtils.containsDatePlaceholder(tableName))
                        tableName = PageUtils.resolveValue(page.getPageData(), tableName, null);

                    if (PlaceholderResolver.isSubstitutable(tableName)) {
                        tableName = PlaceholderResolver.resolve(tableName, page.getPageData());
                    }
                }
                if (tableGroupMap.containsKey("ServiceName")) {
                    serviceName = PageUtils.getFormValue(tableGroupMap, "ServiceName");

                    if (PageUtils.containsDatePlaceholder(serviceName))
                        serviceName = PageUtils.resolveValue(page.getPageData(), serviceName, null);

                    if (PlaceholderResolver.isSubstitutable(serviceName)) {
                        serviceName = PlaceholderResolver.resolve(serviceName, page.getPageData());
                    }
                }
                if (tableGroupMap.containsKey("where")) {
                    whereClause = PageUtils.getFormValue(tableGroupMap, "where");

                    if (PageUtils.containsDatePlaceholder(whereClause))
                        whereClause = PageUtils.resolveValue(page.getPageData(), whereClause, null);

                    if (PlaceholderResolver.isSubstitutable(whereClause)) {
                        whereClause = PlaceholderResolver.resolve(whereClause, page.getPageData());
                    }
                    // loadData queries with page.getWhere() and page.getOrder(), so the values
                    // copied into the page here are the ones that reach the query.
                    page.setWhere(whereClause);
                }
                if (tableGroupMap.containsKey("sort")) {
                    sortOrder = PageUtils.getFormValue(tableGroupMap, "sort");

                    if (PageUtils.containsDatePlaceholder(sortOrder))
                        sortOrder = PageUtils.resolveValue(page.getPageData(), sortOrder, null);

                    if (PlaceholderResolver.isSubstitutable(sortOrder)) {
                        sortOrder = PlaceholderResolver.resolve(sortOrder, page.getPageData());
                    }
                    page.setOrder(sortOrder);
                }
            }

            if (tableGroupMap.containsKey("RecordCellDef")) {
                recordCellDefs.add((JsonObject) tableGroupMap.get("RecordCellDef"));
            }
            if (tableGroupMap.containsKey("rowarray")) {
                rowArrays.add((ActionList) tableGroupMap.get("rowarray"));
            }
        }

        return page;

    }

    /**
     * Builds groupNames from the multimap's key set in its iteration order, and maps each key to
     * its list of rows. The listeners record positions in this order. An exception is logged and
     * leaves whatever was added so far.
     */
    private void prepareGroupData(ListMultimap<String, Object> accData) {
        groupNames = new ArrayList<>();
        groupData = new HashMap<>();

        if (accData != null) {
            try {
                Set<String> keys = accData.keySet();
                groupNames.addAll(keys);

                Iterator itr = keys.iterator();
                while (itr.hasNext()) {
                    String strKey = (String) itr.next();
                    groupData.put(strKey, (List) accData.get(strKey));
                }
            } catch (Exception e) {
                LogUtil.debug("Accordian View prepare Data ", e.getMessage());
            }
        }
    }

    /**
     * Used while no adapter exists yet. It sets "hidden" on the first field of the first
     * RecordCellDef whose name matches columnEmit case-insensitively, which changes the definition
     * the next adapter receives. With no cell definitions, get(0) throws, and the exception is
     * printed and ignored.
     */
    private void applyFieldVisibility(boolean hide, String columnEmit) {
        try {
            JsonObject record = recordCellDefs.get(0);
            if (record.containsKey("Fields")) {
                ActionList rowFields = (ActionList) record.get("Fields");
                System.out.println("MyRecyclerViewAdapter.setVisibilityOfAView");
                for (int m = 0; m < rowFields.size(); m++) {
                    JsonObject rowField = (JsonObject) rowFields.get(m);
                    if (rowField.containsKey("name")) {
                        if (rowField.get("name").toString().equalsIgnoreCase(columnEmit)) {
                            rowField.put("hidden", new NumberValue(hide));
                            break;
                        }
                    }
                }
                System.out.println("MyRecyclerViewAdapter.setVisibilityOfAView");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Executes, without checking conditions, any non-empty action list that EntryCache returns for
     * the page's name.
     */
    private void runPageActions(PageContext page) {
        final ActionList qd = EntryCache.getInstance().takeQueued(page.getPageName());
        if (qd != null && qd.size() > 0) {
            final ActionExecutor ae = new ActionExecutor(qd);
            ae.executeSkippingConditions();
        }
    }

    /**
     * A plain table (tableStyle 0, also the default when no TableStyle is given) fills the
     * parent's height; grouped and unknown styles (1 and -1) wrap their content.
     */
    protected LinearLayout.LayoutParams getListLayoutParam() {
        LinearLayout.LayoutParams params = null;
        if (tableStyle == 0) { // Plain Table
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        } else { // Grouped Table
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        return params;
    }

    /**
     * Rebuilds the accordion from scratch on each load, replacing the previous content of
     * accordianLayout. Every group is expanded at first, which matches collapsedGroups starting
     * empty. The listeners return false so the list keeps its default toggling, and every expand
     * or collapse recomputes the fixed list height.
     */
    public void setupAccordian(Context context, JsonObject viewParams, PageContext page, ListMultimap<String, Object> accData, DataMap columnTypesData) {
        LinearLayout listviewLayout = new LinearLayout(context);
        listviewLayout.setLayoutParams(new
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        listviewLayout.setOrientation(LinearLayout.VERTICAL);
        listviewLayout.setBackgroundColor(Color.WHITE);
        collapsedGroups = new ArrayList<Integer>();

        prepareGroupData(accData);

        expandableListView = new ExpandableListView(context);
        // Runs before any group has been collapsed, so the first height counts every row.
        updateListHeight(viewParams, page, accData);

        if (viewParams.containsKey("TableStyle")) {
            if (PageUtils.getFormValue(viewParams, "TableStyle").equalsIgnoreCase("plain")) {
                tableStyle = 0;
            } else if (PageUtils.getFormValue(viewParams, "TableStyle").equalsIgnoreCase("grouped")) {
                tableStyle = 1;
            } else {
                tableStyle = -1;
            }
        }

        listviewLayout.addView(expandableListView);
        accordianLayout.removeAllViewsInLayout();
        accordianLayout.addView(listviewLayout, getListLayoutParam());

        if (viewParams.containsKey("Group")) {
            groups = findGroupArray(viewParams, "Group");
        }
        expandableAdapter = new AccordionAdapter(context, groupNames, null, groupData, page, viewParams, columnTypesData);
        expandableListView.setAdapter(expandableAdapter);
        expandableListView.setGroupIndicator(null);
        for (int i = 1; i <= groupNames.size(); i++) {
            expandableListView.expandGroup(i - 1);
        }

        // Listview Group click listener
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                return false;
            }
        });

        // Listview Group expanded listener
        expandableListView
                .setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

                    @Override
                    public void onGroupExpand(int groupPosition) {
                        if (collapsedGroups.contains(groupPosition)) {
                            int indexValue = collapsedGroups
                                    .indexOf(groupPosition);
                            // indexValue is an int, so this removes by index, not by value.
                            collapsedGroups.remove(indexValue);
                        }
                        updateListHeight(viewParams, page, accData);

                    }
                });

        // Listview Group collasped listener
        expandableListView
                .setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

                    @Override
                    public void onGroupCollapse(int groupPosition) {
                        if (!collapsedGroups.contains(groupPosition)) {
                            collapsedGroups.add(groupPosition);
                        }
                        updateListHeight(viewParams, page, accData);
                    }
                });

        // Listview on child click listener
        expandableListView
                .setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                    @Override
                    public boolean onChildClick(ExpandableListView parent,
                                                View v, int groupPosition, int childPosition, long id) {
                        return false;
                    }
                });
    }

    /**
     * Reads the column definitions of tableName into fieldNames and columnTypes, adds a "rowid"
     * pseudo column, and records the primary column in primaryKey instead of dbTypes. Only
     * fieldNames is cleared: dbTypes grows on every call and columnTypes entries are overwritten
     * by name. It returns false when the database is not initialized, tableName is null or the
     * table is not found.
     */
    public boolean loadFieldsFromDb() {
        fieldNames.clear();
        if (!DbManager.getInstance().initialized)
            return false;
        if (tableName != null) {
            if (DbManager.getInstance().findTable(tableName) != null) {
                Value[] dbcolumns = DbManager.getInstance().findTable(tableName).toArray();
                if (dbcolumns != null) {
                    for (Value column_string : dbcolumns) {
                        DataMap columnMap = new DataMap((JsonObject) column_string);
                        fieldNames.add(columnMap.getString("fieldname"));
                        columnMap.getString("fieldname");
                        columnTypes.putString(columnMap.getString("fieldname"), columnMap.getString("dbType"));
                        // Each column definition must hold "primary" as a NumberValue, otherwise
                        // the cast throws.
                        if (((NumberValue) columnMap.get("primary")).boolValue()) {
                            primaryKey = columnMap.getString("fieldname");
                        } else {
                            dbTypes.add(columnMap.getString("dbType"));
                        }
                    }
                    fieldNames.add("rowid");
                    columnTypes.putString("rowid", "rowid");
                }
            } else
                return false;

        } else
            return false;
        return true;

    }


    /**
     * Loads every row of tableName that matches the page's where and order into items, fills
     * displayedItems, and then updates or builds the list or accordion. When refresh is false, the
     * view goes back to one page of rows.
     */
    public void loadData(PageContext page, boolean refresh) {

        if (firstVisible > 0) {
            LogUtil.debug("View", "" + firstVisible);
        }
        if (!refresh)
            pageNumber = 1;

        displayedItems.clear();
        items.clear();
        if (isAccordian)
            sortOrder = page.getOrder() + " ASC";
        try {
            cursor = isAccordian ? DbManager.getInstance().query(tableName, null, page.getWhere(), null, null, null, page.getOrder()) :
                    DbManager.getInstance().query(tableName, null, page.getWhere(), null, null, null, page.getOrder());
            if (cursor != null) {
                for (int a = 0; a < cursor.getCount(); a++) {
                    cursor.moveToPosition(a);
                    JsonObject jsonObject = MobListUtils.readCursorRow(cursor, columnTypes, primaryKey);
                    items.add(jsonObject);
                }
            }
        } catch (IllegalStateException exc) {
            DbManager.getInstance().init(AppMgr.getInstance().getContext());
            cursor = isAccordian ? DbManager.getInstance().query(tableName, null, page.getWhere(), null, null, null, page.getOrder()) :
                    DbManager.getInstance().query(tableName, null, page.getWhere(), null, null, null, page.getOrder());
            if (cursor != null) {
                for (int a = 0; a < cursor.getCount(); a++) {
                    cursor.moveToPosition(a);
                    JsonObject jsonObject = MobListUtils.readCursorRow(cursor, columnTypes, primaryKey);
                    items.add(jsonObject);
                }
            }
        } finally {
            // The cursor field also holds the retry's cursor, so whichever cursor was opened last
            // is closed here.
            if (cursor != null) {
                cursor.close();
            }
        }

        // This local map shadows the field and is rebuilt from the table definition for the
        // adapters; it stays null when the table is not found.
        DataMap columnTypes = null;
        if (DbManager.getInstance().findTable(tableName) != null) {
            Value[] dbcolumns = DbManager.getInstance().findTable(tableName).toArray();
            columnTypes = new DataMap();
            for (Value column_string : dbcolumns) {
                DataMap columnMap = new DataMap((JsonObject) column_string);
                columnTypes.putString(columnMap.getString("fieldname"), columnMap.getString("dbType"));
                if (((NumberValue) columnMap.get("primary")).boolValue()) {
                    columnMap.getString("fieldname");
                }
            }
            columnTypes.putString("rowid", "rowid");

        }
        // Shows pageNumber * 25 - 1 rows once items reaches pageNumber * 25, otherwise all items.
        // Example: with 60 items, page 1 shows rows 0 to 23 (24 rows) and page 2 shows 49 rows;
        // with 20 items, all 20 are shown.
        displayedItems.addAll((items.size() >= (pageNumber * 25)) ? items.subList(0, (pageNumber * 25) - 1) : items);

        // A refresh, or a load while scrolled away from the top, reuses the existing adapter, so
        // one must already exist. The early return skips the header, the footer and the page
        // actions.
        if (!isAccordian && (refresh || firstVisible > 0)) {
            recyclerAdapter.setRows(displayedItems);
            recyclerAdapter.notifyDataSetChanged();
            return;
        } else if (isAccordian) {
            rowData = ArrayListMultimap.create();

            // Groups every queried row, not just the paged window. Each row must have a non-null
            // value for groupByField.
            for (int i = 0; i < items.size(); i++) {
                JsonObject mapItem = items.get(i);
                rowData.put(mapItem.get(groupByField).toString(), (items.get(i)));
            }

            setupAccordian(context, viewParams, page, rowData, columnTypes);
        } else {

            recyclerAdapter = new MyRecyclerViewAdapter(displayedItems, recordCellDefs, context, recyclerView, footer, page, columnTypes);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            DividerItemDecoration divider = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
            divider.setDrawable(ContextCompat.getDrawable(recyclerView.getContext(), R.drawable.horizontal_divider));
            // The divider is only added on the first build, so rebuilding the adapter does not
            // stack dividers.
            if (!dividerAdded) {
                recyclerView.addItemDecoration(divider);
            }
            recyclerView.setAdapter(recyclerAdapter);
            dividerAdded = true;
        }
        if (headerView != null && title != null && title.length() > 0) {
            headerView.setVisibility(VISIBLE);
            headerView.setHeight(sectionHeaderHeight);
            headerView.setText(title);
        }

        if (footerView != null && footer != null && footer.length() > 0) {
            // refreshLayout is inflated together with footerView, so it is non-null here; 120 px
            // of bottom padding is added while a footer is shown.
            refreshLayout.setPaddingRelative(0, 0, 0, 120);
            footerView.setVisibility(VISIBLE);
            footerView.setHeight(sectionFooterHeight);
            footerView.setBackgroundColor(Color.TRANSPARENT);
            footerView.setText(footer);
        }


        try {
            // Page actions run for the page that PageUtils reports as current, not the page passed
            // in; any exception is ignored.
            runPageActions(PageUtils.getCurrentPage());
        } catch (Exception e) {
        }
    }

    public void reload() {
        // A refresh keeps pageNumber, and in list mode it updates the existing adapter instead of
        // building a new one.
        this.loadData(currentPage, true);
    }

    /**
     * Sets a fixed height for the expandable list when flexibleHeight is "false", otherwise wraps
     * content. Example: 10 rows in 3 groups, one collapsed group of 4 rows, recHeight 40,
     * accHeaderHeight 50 gives (10-4)*40 + 3*50 = 390, which is scaled by the page frame and then
     * increased by 6, one per visible row.
     */
    void updateListHeight(JsonObject viewParams, PageContext page, ListMultimap<String, Object> accData) {

        int recHeight = 0;
        if (rowArrays != null && !rowArrays.isEmpty()) {
            // The row height comes from the first element of the first rowarray, when that element
            // has a "height" value.
            Value[] rowArray = rowArrays.get(0).toArray();
            LogUtil.verbose(" ", rowArray.length + "");
            JsonObject colHash = new DataMap((JsonObject) rowArray[0]);
            recHeight = colHash.containsKey("height") ? ((NumberValue) colHash.get("height")).intValue() : 0;
        }
        int collasedRows = 0;
        // collapsedGroups must already exist, so setupAccordian creates it before the first call.
        if (collapsedGroups.size() > 0) {
            for (int i : collapsedGroups) {
                String key = groupNames.get(i);
                int numProducts = 0;
                List<Object> listByCategory;

                listByCategory = groupData.get(key);
                if (listByCategory.size() > 0)
                    numProducts = listByCategory.size();
                collasedRows += numProducts;
            }
        }
        if (MobListUtils.currentImageName.equalsIgnoreCase("false")) {
            // When rowHeight is present, accHeaderHeight must also be present and numeric. Without
            // rowHeight, listHeight keeps its previous value, which starts at 0.
            if (viewParams.containsKey("rowHeight")) {

                String rowHeight = viewParams.get("rowHeight").toString();
                String accHeaderHeight = viewParams.get("accHeaderHeight").toString();
                // The rowHeight from the view parameters is only used when the rowarray gave no
                // positive height.
                if (recHeight <= 0) {
                    recHeight = Integer.parseInt(rowHeight);
                }

                int accHeight = Integer.parseInt(accHeaderHeight);
                if (groupData != null && groupNames != null) {
                    // accData.size() counts every row across all groups, not the number of groups.
                    listHeight = ((accData.size() - collasedRows) * recHeight) + ((groupNames.size()) * accHeight);
                    listHeight = ScreenAdapter.getInstance().scaleHeightByFrame(listHeight, page.getFrame());
                    listHeight = listHeight + (accData.size() - collasedRows);
                } else {
                    listHeight = accData.size() * (recHeight + accHeight);
                }
            }
            expandableListView.setLayoutParams(new LinearLayout.LayoutParams(ScreenAdapter.getInstance().getScreenWidth(), listHeight));
        } else {
            expandableListView.setLayoutParams(new LinearLayout.LayoutParams(ScreenAdapter.getInstance().getScreenWidth(), LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        expandableListView.invalidate();
        accordianLayout.invalidate();
    }

    /**
     * Reads table-wide settings from the view parameters and the first Group entry, then passes
     * every Group entry to applyFields. "Group" must be present, otherwise groups is null and
     * groups[0] throws. A Groupby of "[dept]" becomes "dept". flexibleHeight is stored in the
     * static MobListUtils.currentImageName, which every instance reads.
     */
    protected PageContext applyTableConfig(JsonObject node, PageContext page) {

        if (node.containsKey("Group")) {
            groups = findGroupArray(node, "Group");
        }
        JsonObject groupValues = (JsonObject) groups[0];
        if (groupValues.containsKey("Groupby")) {
            groupByField = groupValues.get("Groupby").toString();
            groupByField = groupByField.replace("[", "");
            groupByField = groupByField.replace("]", "");
        }

        if (((JsonObject) groups[0]).containsKey("flexibleHeight")) {
            MobListUtils.currentImageName = PageUtils.getFormValue(((JsonObject) groups[0]), "flexibleHeight");
        }
        if (node.containsKey("rowHeight")) {
            rowHeight = ((NumberValue) node.get("rowHeight")).intValue();
        }

        if (node.containsKey("sectionFooterHeight")) {
            sectionFooterHeight = ((NumberValue) node.get("sectionFooterHeight")).intValue();
        }
        // Header and footer heights are scaled for the page orientation and bar visibility;
        // rowHeight is stored without scaling.
        sectionFooterHeight = ScreenAdapter.getInstance().scaleHeight(sectionFooterHeight, page.getPageOrientation(), page.navBarVisibility, page.tabBarVisibility);

        if (node.containsKey("sectionHeaderHeight")) {
            sectionHeaderHeight = ((NumberValue) node.get("sectionHeaderHeight")).intValue();
        }
        sectionHeaderHeight = ScreenAdapter.getInstance().scaleHeight(sectionHeaderHeight, page.getPageOrientation(), page.navBarVisibility, page.tabBarVisibility);
        if (node.containsKey("TableStyle")) {
            if (PageUtils.getFormValue(node, "TableStyle").equalsIgnoreCase("plain")) {
                tableStyle = 0;
            } else if (PageUtils.getFormValue(node, "TableStyle").equalsIgnoreCase("grouped")) {
                tableStyle = 1;
            } else {
                tableStyle = -1;
            }
        }
        return applyFields(page);
    }

    /**
     * Once an adapter exists the adapter changes the field; before that, the change is written
     * into the cell definitions so the adapter built later picks it up.
     */
    public void setFieldVisibility(boolean hide, String columnEmit) {
        if (recyclerAdapter != null) {
            recyclerAdapter.setRowFieldHidden(hide, columnEmit);
        } else {
            applyFieldVisibility(hide, columnEmit);
        }
    }

    /**
     * Copies "localwhere" and "order" into the page, after resolving date placeholders with page
     * data and other placeholders with no data. A missing key clears that value on the page.
     * Nothing is queried here; the new filter only takes effect on the next load. It always
     * returns 1.
     */
    public int applyLocalFilters(JsonObject applyFilterData, PageContext page) {
        DataMap filterMap = new DataMap(applyFilterData);
        String where = filterMap.getString("localwhere"),
                orderBy = filterMap.getString("order");
        if (where != null) {
            if (PageUtils.containsDatePlaceholder(where))
                where = PageUtils.resolveValue(page.getPageData(), where, null);

            if (PlaceholderResolver.isSubstitutable(where)) {
                where = PlaceholderResolver.resolve(where, null);
            }
            page.setWhere(where);
        } else {
            page.setWhere(null);
        }
        if (orderBy != null) {
            if (PageUtils.containsDatePlaceholder(orderBy))
                orderBy = PageUtils.resolveValue(page.getPageData(), orderBy, null);

            if (PlaceholderResolver.isSubstitutable(orderBy)) {
                orderBy = PlaceholderResolver.resolve(orderBy, null);
            }
            page.setOrder(orderBy);
        } else {
            page.setOrder(null);
        }
        return 1;
    }


    /**
     * Reads the columns again and, while the list is at the top, detaches the adapter so loadData
     * builds a new one. When scrolled down, loadData updates the existing adapter instead. If the
     * columns cannot be read, nothing happens.
     */
    public void refreshData(PageContext page) {
        if (loadFieldsFromDb()) {
            if (recyclerView != null && firstVisible < 1) {
                adapterReset = true;
                recyclerView.setAdapter(null);
            }
            loadData(page, false);
        }
    }
}
