/*
 * Shows the rows of a database table named by the page as a list. With isAccordian set, all rows
 * are bucketed by a group-by column; otherwise rows come in pages of 25. The constructor reads the
 * "Groupby" name from the first entry of the template's "Group" list, then calls loadColumns
 * before loadRows, because loadRows queries with the column names and key prefix that loadColumns
 * fills. Both query paths first resolve date placeholders and then other substitutable
 * placeholders in the page's where clause. If the query throws IllegalStateException, they
 * re-initialise the database manager and query once more. isPaginated later fetches the next 25
 * rows from offset shownCount and appends them to the list view.
 */
package com.beldevio.android.appexe.UIParts.ListFactory;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import data.DataMap;
import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.Value;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.LinearLayout;

import app.state.PlaceholderResolver;

import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.DbManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.LogUtil;

public class GroupedListView extends DBListView {

	/**
	 * Column name used to bucket rows and to order the accordian query; stays null when the
	 * template has no Group entry carrying a Groupby key.
	 */
	private String groupBy = null;
	/**
	 * Rows keyed by the text of their groupBy column value; an ArrayListMultimap keeps every row
	 * under a repeated key in cursor order, so rows sharing a value form one group.
	 */
	private ListMultimap<String, Object> groupedRows = ArrayListMultimap.create();

	public GroupedListView(Context context, JsonObject pageTemplate,
						   PageContext page) {
		super(context, pageTemplate, page, 3);
		this.resolveWhere();
		if (pageTemplate.containsKey("Group")) {
			// Only the first element of the Group list is read, and it must be a JsonObject or the
			// cast throws.
			JsonObject groupedTag = (JsonObject) ((ActionList) pageTemplate.get("Group")).get(0);
			if (groupedTag.containsKey("Groupby")) {
				this.groupBy = groupedTag.get("Groupby").toString();
				// Square brackets are stripped from the value's text, so a value whose text is
				// [dept] becomes dept.
				this.groupBy = this.groupBy.replace("[", "");
				this.groupBy = this.groupBy.replace("]", "");
			}
		}
		// Because of the && short-circuit, loadRows runs only when loadColumns succeeds; either
		// one returning false shows the blank-list layout instead.
		if (this.loadColumns() && this.loadRows()) {
			if (isAccordian == true) {
				// The accordian layout is handed the grouped rows directly, while renderList draws
				// from rowDataStore.
				populateTable(context, pageTemplate, page, groupedRows, 0);
			} else {
				renderList();
			}
		} else {
			// Existing rows are cleared first so the blank placeholder is the only child of the
			// list view.
			this.getListView().removeAllViews();
			this.getListView().addView(MobListUtils.createRowsLayout(R.layout.blanklist),
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

    /**
     * Loads the next page of up to 25 rows starting at offset shownCount, stores them in
     * rowDataStore and appends them to the list view. Returns false when the query gives no cursor
     * or no rows. For example, with shownCount 25 and no page order, the order argument becomes
     * "rowid LIMIT 25 OFFSET 25".
     */
    @Override
    public boolean isPaginated() {
        String[] mcolumnnames = new String[columnNames.size()];
        this.columnNames.toArray(mcolumnnames);
        String whereClause = this.page.getWhere();
        if (PageUtils.containsDatePlaceholder(this.page.getWhere())) {
            // Date placeholders are resolved against the page data first; any remaining
            // substitutable ones are resolved next.
            whereClause = PageUtils.resolveValue(page.getPageData(), page.getWhere(), null);
        }

        // Resolve remaining substitutable placeholders
        if (PlaceholderResolver.isSubstitutable(whereClause)) {
            whereClause = PlaceholderResolver.resolve(whereClause, null);
        }

        // retrieve data from database
        Cursor cursor = null;
        try {
            // LIMIT and OFFSET ride on the order-by argument, so an empty page order falls back to
            // rowid to keep the clause valid.
            cursor = DbManager.getInstance().query(this.page.getTablename(), mcolumnnames,
                    whereClause, null, null, null,
                    (TextUtils.isEmpty(this.page.getOrder()) ? "rowid" : this.page.getOrder())
                            + " LIMIT 25 OFFSET " + shownCount);
        } catch (IllegalStateException ex) {
            // The manager is re-initialised with the app context and the query is repeated once,
            // this time with only the page order and no LIMIT or OFFSET.
            DbManager.getInstance().init(AppMgr.getInstance().getContext());
            cursor = DbManager.getInstance().query(this.page.getTablename(), mcolumnnames,
                    whereClause, null, null, null, this.page.getOrder());
        }
        if (cursor == null) {
            return false;
        } else {
            // add data into rowDataStore
            int counter = cursor.getCount();
            if (counter <= 0) {
                cursor.close();
                return false;
            } else {
                // A full page of 25 rows means further rows may remain, so hasMoreRows is set.
                if (cursor.getCount() >= 25) {
                    this.hasMoreRows = true;
                } else {
                    this.hasMoreRows = false;
                }
                // When fewer rows came back than the totalCount set by loadRows, all of them are
                // stored; otherwise exactly 25 positions are read. Rows are keyed by their index
                // within this page (0, 1, …), and shownCount grows by one per row so the next
                // call's OFFSET follows on.
                if (counter < totalCount) {
                    for (int i = 0; i < counter; i++) {
                        // add data into rowDataStore
                        cursor.moveToPosition(i);
                        this.rowDataStore.put(Integer.toString(i),
                                MobListUtils.readCursorRow(cursor, variableScope, keyPrefix));
                        shownCount++;
                    }
                } else {
                    hasMoreRows = true;
                    for (int i = 0; i < 25; i++) {
                        // add data into rowDataStore
                        cursor.moveToPosition(i);
                        this.rowDataStore.put(Integer.toString(i),
                                MobListUtils.readCursorRow(cursor, variableScope, keyPrefix));
                        shownCount++;
                    }
                }
            }
        }
        cursor.close();
        // append rows
        appendRows(getListView());
        return true;
    }

    @Override
    protected boolean loadData() {
		this.resolveWhere();
		if ((this.page.getWhere() == null && totalCount > 0) || (loadColumns() && loadRows())) {
			renderList();
		} else {
			this.getListView().removeAllViews();
			this.getListView().addView(MobListUtils.createRowsLayout(R.layout.blanklist),
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		return false;
	}

    // used by load data
	public boolean loadColumns() {
		columnNames.clear();
		if (!DbManager.getInstance().initialized) {
			return false;
		}
		// check if the table exists
		if (DbManager.getInstance().findTable(this.page.getTablename()) == null) {
			return false;
		}
		// find columns for the table
		Value[] columns = DbManager.getInstance()
				.findTable(this.page.getTablename()).toArray();
		if (columns == null) {
			return false;
		} else { // stash column names
			for (Value column : columns) {
				DataMap columnData = new DataMap((JsonObject) column);
				columnNames.add(columnData.getString("fieldname"));
				variableScope.putString(columnData.getString("fieldname"), columnData.getString("dbType"));
				// Every column entry must carry a numeric "primary" value, since it is cast and
				// read without a check.
				NumberValue key = (NumberValue) columnData.get("primary");
				if (key.boolValue() == true) {
					this.keyPrefix = columnData.getString("fieldname");
				}
				else {
					this.headerNames.add(columnData.getString("dbType"));
				}
			}
		}
		// the rowid is always appended as the last column
		this.columnNames.add("rowid");
		variableScope.putString("rowid", "rowid");
		return true;
	}

    // used by load data
	public boolean loadRows() {

        String[] mcolumnnames = new String[columnNames.size()];
		this.columnNames.toArray(mcolumnnames);
        String whereClause = this.page.getWhere();
        if (PageUtils.containsDatePlaceholder(this.page.getWhere())) {
            whereClause = PageUtils.resolveValue(page.getPageData(), page.getWhere(), null);
        }

        // Resolve remaining substitutable placeholders
        if (PlaceholderResolver.isSubstitutable(whereClause)) {
            whereClause = PlaceholderResolver.resolve(whereClause, null);
        }

        Cursor cursor = null;
        try {
            LogUtil.verbose("kellan", "dbtableviewlist : SELECT FROM " + this.page.getTablename() + " WHERE " + this.page.getWhere());
            if (isAccordian == true) {
                // Ordering ascending by groupBy makes rows of one group come out of the cursor
                // together.
                cursor = DbManager.getInstance().query(this.page.getTablename(),
                        mcolumnnames, whereClause, null, null,
                        null, this.groupBy + " ASC");
            } else {
                cursor = DbManager.getInstance().query(this.page.getTablename(),
                        mcolumnnames, whereClause, null, null,
                        null, this.page.getOrder());
            }
        } catch (IllegalStateException ex) {
            DbManager.getInstance().init(AppMgr.getInstance().getContext());
            if (isAccordian == true) {
                cursor = DbManager.getInstance().query(this.page.getTablename(),
                        mcolumnnames, whereClause, null, null,
                        null, this.groupBy + " ASC");
            } else {
                cursor = DbManager.getInstance().query(this.page.getTablename(),
                        mcolumnnames, whereClause, null, null,
                        null, this.page.getOrder());
            }
        }
        if (cursor == null) {
            return false;
        } // otherwise fills the rowdatastore
        else {
            int counter = cursor.getCount();
            totalCount = counter;
            if (isAccordian == true) {
                for (int i = 0; i < totalCount; i++) {
                    // add data into rowdatastore
                    cursor.moveToPosition(i);
                    this.rowDataStore.put(Integer.toString(this.nextRowIndex + i),
                            MobListUtils.readCursorRow(cursor, variableScope, keyPrefix));
                    // The row is read a second time to get a separate object for groupedRows; each
                    // row must carry the groupBy column, or toString on its value fails.
                    JsonObject rowData = MobListUtils.readCursorRow(cursor, variableScope, keyPrefix);
                    this.groupedRows.put(rowData.get(this.groupBy).toString(),
                            rowData);

                    shownCount++;
                }
            }
            // do nothing if 0 rows
            else {
                if (counter <= 0) {
                    cursor.close();
                    return false;
                } else {
                    // For 30 rows this sets hasMoreRows and the first 25 are stored. For exactly
                    // 25 rows it is cleared here and then set again by the branch below.
                    if (cursor.getCount() > 25) {
                        this.hasMoreRows = true;
                    } else {
                        this.hasMoreRows = false;
                    }
                    if (totalCount < 25) {
                        for (int i = 0; i < totalCount; i++) {
                            // add data into rowdatastore
                            cursor.moveToPosition(i);
                            this.rowDataStore.put(Integer.toString(i),
                                    MobListUtils.readCursorRow(cursor, variableScope, keyPrefix));
                            shownCount++;
                        }
                    } else {
                        this.hasMoreRows = true;
                        for (int i = 0; i < 25; i++) {
                            // add data into rowdatastore
                            cursor.moveToPosition(i);
                            this.rowDataStore.put(Integer.toString(i),
                                    MobListUtils.readCursorRow(cursor, variableScope, keyPrefix));
                            shownCount++;
                        }
                    }
                }
            }
        }
        cursor.close();
        return true;
    }

    /**
     * Copies "localwhere" and "order" from filterData onto the page, changing only the keys
     * present, then re-resolves the where clause. Returns -1 without changes when both are
     * missing, else 1. No query runs here; a later loadData picks up the new clause.
     */
    public int applyLocalFilter(JsonObject filterData) {
        DataMap values = new DataMap(filterData);
        String where = values.getString("localwhere");
        String order = values.getString("order");

        if (where == null && order == null) {
            return -1;
        }
        if (where != null) {
            this.page.setWhere(where);
        }
        if (order != null) {
            this.page.setOrder(order);
        }
        this.resolveWhere();
        return 1;
    }
}
