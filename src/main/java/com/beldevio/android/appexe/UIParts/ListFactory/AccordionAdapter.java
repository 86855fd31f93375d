/*
 * Turns a table definition and per-group child data into an expandable accordion list: group
 * headers styled from the table's accHeader settings, child rows built from row templates, and an
 * optional footer after each group's last row. The constructor caches each group's "rowarray"
 * templates. getChildView copies the child's fields into page data and then calls buildChildView,
 * which runs applyRowStyle to load the per-row fields (layout, texts, height, actions, image,
 * color) before it inflates and fills the row. Those fields are shared adapter state, so a row's
 * style must be applied just before that row is drawn. Each touch records the row's RowTag in
 * currentTag, and the gesture listener reads it to run tap or swipe actions.
 */
package com.beldevio.android.appexe.UIParts.ListFactory;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.sound.ImageLoader;
import pages.ScreenAdapter;
import data.DataMap;
import properties.PropertyReader;

import com.beldevio.android.appexe.UIParts.listandtableview.ListItemData;
import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.UIParts.listandtableview.RowTag;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.ViewFactory;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.LogUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;
import model.Value;

@SuppressLint("NewApi")
public class AccordionAdapter extends BaseExpandableListAdapter
{

	/**
	 * Table definition, read again for each header view to get the accHeader keys and
	 * accRecordsCount.
	 */
	private JsonObject sectionDict;
	/**
	 * Group titles by position. Each title is also the key into childrenByGroup, so the two must
	 * agree.
	 */
	private List<String> groupNames;
	/**
	 * Footer titles indexed by group position. A null or empty list means no footers are added.
	 */
	private List<String> footerTexts;

	private Map<String, List<Object>> childrenByGroup;
	private Context context;

	/**
	 * Row height in pixels as last set by applyRowStyle. This starting value is replaced before
	 * any row is drawn.
	 */
	protected int rowHeight = 30;
	protected LinearLayout container;
	/**
	 * Row dictionary last handled by runRowAction.
	 */
	protected JsonObject currentRow;
	// cell properties
	protected JsonObject mainImage;

	/**
	 * Tap actions from the row styled most recently. They are null when that row had no actions
	 * map, and then taps run nothing.
	 */
	protected ActionList didSelectAction;
	/**
	 * Copy of the last touched row's dictionary. Swipes drop its first key before handing it to
	 * runRowAction.
	 */
	protected DataMap selectedRowProperties;
	protected PageContext page;
	/**
	 * RowTag of the row touched last. The touch listener sets it and RowGestureListener reads it,
	 * so gestures act on that row.
	 */
	private RowTag currentTag;
	
	/**
	 * Index of the last touched row that carried a row dictionary.
	 */
	protected  int selectedPosition;


	/**
	 * Per-row texts, cleared in buildChildView and refilled by applyRowStyle.
	 */
	protected String mainText;
	protected String detailText;
	protected String mainImageName;

	// available cell Style
	protected int layoutId;

	/**
	 * One template ActionList per group, in the order of the table's Group array. A group without
	 * a rowarray adds nothing, which shifts later groups down one index.
	 */
	protected ArrayList<ActionList> groupRows;
	protected ArrayList<JsonObject> rowParts;

	/**
	 * These lists start empty and are replaced by entries from a row's actions map.
	 */
	protected ActionList accessoryAction;
	protected ActionList swipeLeftToRightAction;
	protected ActionList swipeRightToLeftAction;

	protected String accessoryType;
	/**
	 * Row background set by applyRowStyle. A value of 0 means transparent.
	 */
	private int backgroundColor;
	
	/**
	 * When non-null, custom rows are built through MobListUtils against this data. When null,
	 * ViewFactory builds them.
	 */
	private DataMap rowData = null;

	/**
	 * Caches each group's row templates once, so buildChildView can index them by group position.
	 * The other arguments are stored as given.
	 */
	public AccordionAdapter(Context context, List<String> groupNames,
			List<String> footerTexts,
			Map<String, List<Object>> childrenByGroup, PageContext page,
			JsonObject tableDict,DataMap rowData)
	{

		// Initialization

		rowParts = new ArrayList<JsonObject>();
		// The action lists start empty so the gesture listener's size checks work before any row
		// assigns them.
		didSelectAction = new ActionList();
		accessoryAction = new ActionList();
		swipeLeftToRightAction = new ActionList();
		swipeRightToLeftAction = new ActionList();
		layoutId = R.layout.rowdefault;
		groupRows = new ArrayList<ActionList>();
		this.sectionDict = tableDict;
		if (tableDict.containsKey("Group") == true)
		{
			Value[] objs = findGroupArray(tableDict, "Group");
			// save off the row arrays that belong to each group, so they don't have to be searched for again
			for(int idx = 0; idx < objs.length; idx++)
			{
				JsonObject obj =  (JsonObject) objs[idx];
				// Group entries without a rowarray are skipped rather than stored as empty.
				if (obj.containsKey("rowarray") == true)
					groupRows.add((ActionList)obj.get("rowarray"));
			}
		}
		container = new LinearLayout(context);
		this.context = context;
		this.groupNames = groupNames;
		this.footerTexts = footerTexts;
		this.childrenByGroup = childrenByGroup;
		this.page = page;
		this.rowData = rowData;
		currentTag = null;
	}

	/**
	 * Turns each cell dictionary into a list item through MobListUtils, sharing rowData and page.
	 * Items that come back null are dropped, so the result can be shorter than cellDicts.
	 */
	private ArrayList<Object> buildRowItems(JsonObject section,
			ArrayList<JsonObject> cellDicts)
	{
		ArrayList<Object> items = new ArrayList<Object>();
		ListItemData individualItem = null;
		for (int cellDictIdx = 0; cellDictIdx < cellDicts.size(); cellDictIdx++)
		{
			// A fresh ListItemData for each cell keeps state from passing between cells.
			individualItem = new ListItemData();
			Object item = MobListUtils.createViewFromItem(
					cellDicts.get(cellDictIdx), individualItem, rowData, null, page,
					section, null, -1, 0);
			if (item != null)
				items.add(item);
		}
		return items;
	}

	/**
	 * Flattens a row's entries into cell dictionaries. An entry with uiParts contributes only its
	 * first part, an empty uiParts contributes nothing, and any other entry is used as it is. For
	 * example [{uiParts:[A,B]}, C] gives [A, C]. If an entry fails a cast, the exception is
	 * printed and the dictionaries collected so far are returned.
	 */
	private ArrayList<JsonObject> toRowDicts(Value[] array)
	{
		ArrayList<JsonObject> rowDicts = new ArrayList<JsonObject>();
		try
		{
			JsonObject arrayItems = null;
			for (int arrayIdx = 0; arrayIdx < array.length; arrayIdx++)
			{
				arrayItems = ((JsonObject) array[arrayIdx]);
				if (arrayItems.containsKey("uiParts") == true)
				{

					ActionList uiPartsAction = (ActionList) arrayItems
							.get("uiParts");
					if (uiPartsAction.size() > 0)
						rowDicts
								.add((JsonObject) uiPartsAction.toArray()[0]);
				}
				else
				{
					rowDicts.add(arrayItems);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return rowDicts;
	}

	private void populateRowLayout(RelativeLayout mainview, JsonObject cellDict,
			ArrayList<JsonObject> cells)
	{
		// Builds the cell items and adds them to the row view using the page's data.
		ArrayList<Object> items = buildRowItems(cellDict, cells);
		if (items != null)
		{
			MobListUtils.addListItems(mainview,
					items, cellDict, page.getPageData(), page, false);
		}
	}

	/**
	 * Publishes the tag's row dictionary to the current page, then runs the actions with mode 2.
	 */
	private void runRowAction(int position, Object rowData,
			ActionList actionList)
	{

		String[] arrey=null;
		RowTag rowTag = (RowTag) rowData;
		JsonObject dataDict = rowTag.dataDict;

		if (dataDict != null)
		{
			currentRow = dataDict;

			//Here we are storing all the button tag entries in the page data

			arrey= currentRow.keys();
			JsonObject nestedDictionary = null;

			// Only the first key returned by keys() decides. With {item:{...}, x:1}, the nested
			// item dictionary becomes the page data and its entries become system database
			// entries, and x is ignored. Otherwise the whole row is used.
			if(currentRow.get(arrey[0]).getClass().equals(JsonObject.class))
			{
				nestedDictionary = (JsonObject) currentRow.get(arrey[0]);
				PageUtils.getCurrentPage().setPageData(nestedDictionary);

				String[] keys = nestedDictionary.keys();
				for (String key : keys)
				{
					PageUtils.getCurrentPage().addSystemDatabaseEntry(key, nestedDictionary.get(key));
				}
			}
			else
			{
				PageUtils.getCurrentPage().setPageData(currentRow);
				String[] keys = currentRow.keys();
				for (String key : keys)
				{
					PageUtils.getCurrentPage().addSystemDatabaseEntry(key, currentRow.get(key));
				}
			}

		}

		// Null or empty action lists run nothing, but the page data above has already been set.
		if (actionList != null && actionList.size() > 0)
		{

			ActionMgr.getInstance().runActions(actionList, 2);
		}

	}

	/**
	 * Scans every key, ignoring case, for one whose value's class is exactly ActionList, and
	 * returns that list's elements. If several keys match, the last one scanned wins. Returns null
	 * when none match.
	 */
	private Value[] findGroupArray(Value dictionary, String key)
	{
		JsonObject dict = (JsonObject) dictionary;
		Value[] toReturn = null;

		String[] keys = dict.keys();
		for (String groupname : keys)
		{
			if (dict.get(groupname).getClass().equals(ActionList.class)
					&& groupname.equalsIgnoreCase(key.toString()))
			{
				toReturn = ((ActionList) dict.get(groupname)).toArray();
			}
		}
		return toReturn;
	}

	/**
	 * Builds a custom row's content into view. With rowData present, the entries are flattened
	 * into cell dictionaries and laid out by MobListUtils using section. Without it, ViewFactory
	 * builds views from the raw entries using the page's bar visibility.
	 */
	private void bindRowContents(RelativeLayout view, ActionList rowdict,
			JsonObject section)
	{

		if(rowData != null)
		{
			ArrayList<JsonObject> cellDicts = toRowDicts(rowdict
					.toArray());
			populateRowLayout(view, section, cellDicts);
		}
		else
		{
			Context context = AppMgr.getInstance()
					.getContext();
			Value[] actionArry = rowdict.toArray();
			ArrayList<Object> arryViews = ViewFactory.buildViews(context,
					actionArry, page.navBarVisibility,
					page.tabBarVisibility, page, false, true);
			PageUtils.addViewsToLayout(arryViews, view);
		}

	}

	/**
	 * Tags the row with its index, display type, section -1 and dictionary, then sends every touch
	 * through a GestureDetector. The tag's actions are the tap actions, else the accessory
	 * actions, else null. They are captured now, so styling later rows does not change them.
	 */
	private void attachRowTouchListener(View convertView, int currentRow,
			int rowType, int rowDisplayType, JsonObject rowDict)
	{

		// track the selected row here and attach the row actions
		convertView.setClickable(true);
		convertView.setFocusable(true);
		RowTag rowClickTag = new RowTag();
		rowClickTag.rowIndex = currentRow;
		rowClickTag.rowType = rowDisplayType;
		rowClickTag.sectionIndex = rowType;
		rowClickTag.rowDict = rowDict;
		if (didSelectAction != null)
		{
			rowClickTag.actions = didSelectAction;
		}
		else if (accessoryAction != null)
		{
			rowClickTag.actions = accessoryAction;
		}
		else
		{
			rowClickTag.actions = null;
		}
		convertView.setTag(rowClickTag);
		// Each row gets its own detector. It reports to a RowGestureListener, which reads
		// currentTag rather than the view.
		final GestureDetector gesturesDetector = new GestureDetector(
				AppExeMain.getInstance(), new RowGestureListener());
		convertView.setOnTouchListener(new View.OnTouchListener()
		{

			// Runs on every touch event before the detector settles on a tap or a fling, so
			// currentTag and selectedRowProperties already point at this row when the listener
			// fires.
			public boolean onTouch(View v, MotionEvent event)
			{

				RowTag rTag = (RowTag) v.getTag();
				currentTag = rTag;

				rTag.selectedIndex = rTag.rowIndex;
				v.setTag(rTag);

				JsonObject rowDict = rTag.rowDict;
				// A row without a dictionary leaves the previous selection properties in place.
				if(rowDict != null)
				{
					selectedRowProperties = new DataMap(rowDict);
					selectedPosition = rTag.rowIndex;
				}else
				{
					LogUtil.debug("rowClickTag.rowDict", "NULL");
				}
				// When the detector does not consume the event, the clickable view's own touch
				// handling still receives it.
				return gesturesDetector.onTouchEvent(event);
			}
		});
	}

	/**
	 * Builds one child row inside a vertical LinearLayout and appends the group's footer after the
	 * last row. applyRowStyle must run first, because every later step reads the fields it sets.
	 * The passed convertView is not reused; a new row layout is inflated each time.
	 */
	public LinearLayout buildChildView(int groupPosition, int childPosition,
			JsonObject childObject, View convertView)
	{

		LayoutInflater inflater;
		RelativeLayout cellcontent;

		Context context = AppMgr.getInstance().getContext();
		int mainviewId = R.id.row_id;
		int rowContentId = R.id.rowContents;

		LinearLayout tableRow = new LinearLayout(context);
		tableRow.setOrientation(LinearLayout.VERTICAL);

		inflater = (LayoutInflater) AppMgr.getInstance().getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		RelativeLayout mainview = null;

		// Placeholder height only. applyRowStyle replaces it in every case.
		rowHeight = 40;

		// The real positions are kept for the footer and count checks, because the template
		// positions may be collapsed below.
		int footerGroup = groupPosition;
		int footerChild = childPosition;

		// With only one template group, every child of every group renders from that group's first
		// template. For example, group 2, child 5 becomes 0, 0.
		if(groupRows.size() == 1)
		{
			groupPosition = 0;
			childPosition = 0;
		}

		Value[] groupRowsArray = groupRows.get(groupPosition)
				.toArray();

		LogUtil.verbose(" ", "" + groupRowsArray.length);

		mainText = "";
		mainImageName = "";
		mainImage = null;
		detailText = "";

		// childPosition must fall inside the group's template array. With several template groups,
		// a child beyond the template count throws here.
		JsonObject rowDict = (JsonObject) groupRowsArray[childPosition];
		applyRowStyle(rowDict, page);

		convertView = inflater.inflate(layoutId, null);
		mainview = (RelativeLayout) convertView
				.findViewById(mainviewId);
		cellcontent = (RelativeLayout) mainview
				.findViewById(rowContentId);

		convertView.setBackgroundResource(R.drawable.listbgcolor_transblue);

		// A zero color means none was configured, so the row stays transparent.
		if (backgroundColor != 0)
		{
			convertView.setBackgroundColor(backgroundColor);
		}
		else
		{
			convertView.setBackgroundColor(0);
		}

		// Custom rows use the scaled height as it is. Other layouts get at least 40 before
		// floatToInt converts it, so a height of 30 becomes 40.
		if (layoutId == R.layout.blanklist)
		{
			convertView.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
		}
		else
		{
			if (rowHeight < 40)
			{
				convertView.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, PageUtils.floatToInt(40)));
			}
			else
			{
				convertView.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, PageUtils.floatToInt(rowHeight)));
			}
		}

		ImageButton editbtn = (ImageButton) convertView
				.findViewById(R.id.rowEditIcon);
		// The edit button is never shown in accordion rows.
		editbtn.setVisibility(View.GONE);
		// Returns the display type that is also stored in the row's tag: 0 indicator, 1 button, 2
		// checkmark, -1 none.
		int rowDisplayType = configureAccessory(mainview, accessoryAction,
				childPosition, layoutId, rowHeight, accessoryType, childObject);
		attachRowTouchListener(convertView, childPosition, -1, rowDisplayType,
				childObject);
		// The content shares the row's tag, so handlers on either view see the same row.
		cellcontent.setTag(convertView.getTag());

		// get the bound property values from current page database
		mainText = (PageUtils.containsDatePlaceholder(mainText)) ? PageUtils
				.resolveValue(page.getPageData(), mainText, null)
				: mainText;
		detailText = (PageUtils.containsDatePlaceholder(detailText)) ? PageUtils
				.resolveValue(page.getPageData(), detailText, null)
				: detailText;

		// now set the cell properties
		if (layoutId == R.layout.rowdefault)
		{
			MobListUtils.setDefaultRowLabels(cellcontent,
					mainText, mainImageName, rowHeight);

			ImageView rowImageView = (ImageView) cellcontent
					.findViewById(R.id.rowIcon);
			// The image is loaded only when the layout left the icon hidden.
			if (rowImageView.getVisibility() == View.GONE)
			{
				Drawable image = ImageLoader.getInstance().getImage(mainImage);
				if (image != null)
				{
					ImageLoader.showOnUiThread(rowImageView, image);
					// The icon is a square of rowHeight pixels, placed 10 pixels from the left
					// edge.
					RelativeLayout.LayoutParams rvLayoutParam = new RelativeLayout.LayoutParams(
							rowHeight, rowHeight);
					rvLayoutParam.leftMargin = 10;
					rvLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					rowImageView.setLayoutParams(rvLayoutParam);
					rowImageView.setVisibility(View.VISIBLE);
				}
				else
				{
					ImageLoader.showOnUiThread(rowImageView, null);
				}
			}
		}
		else if (layoutId == R.layout.rowrightaligned)
		{
			MobListUtils.setRightAlignedRowLabels((RelativeLayout) convertView,
					mainText, detailText, rowHeight);
		}
		else if (layoutId == R.layout.rowsubtitle)
		{
			MobListUtils.setSubtitleRowLabels(cellcontent, mainText,
					detailText, mainImageName, rowHeight);
			ImageView rowImageView = (ImageView) cellcontent
					.findViewById(R.id.rowIcon);

			Drawable image = ImageLoader.getInstance().getImage(mainImage);
			if (image != null)
			{
				ImageLoader.showOnUiThread(rowImageView, image);
				RelativeLayout.LayoutParams rvLayoutParam = new RelativeLayout.LayoutParams(
						rowHeight, rowHeight);
				rvLayoutParam.leftMargin = 10;
				rvLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				rowImageView.setLayoutParams(rvLayoutParam);
				rowImageView.setVisibility(View.VISIBLE);
			}
			else
			{
				rowImageView.setVisibility(View.GONE);
			}
		}
		else if (layoutId == R.layout.rowcontactform || layoutId != R.layout.blanklist)
		{
			MobListUtils.setContactFormLabels(cellcontent, mainText,
					detailText, rowHeight);
		}
		else
		{
			// custom rows are built from the row's "Fields"
			Value[] array = ((ActionList) ((JsonObject) groupRowsArray[childPosition])
					.get("Fields")).toArray();
			// Fields is copied into a fresh list because bindRowContents takes an ActionList. The
			// child's dictionary is passed as the section.
			ActionList actionlist = new ActionList();
			for (Value value : array)
			{
				actionlist.add(value);
			}
			cellcontent.invalidate();
			bindRowContents(cellcontent, actionlist, childObject);
		}

		convertView.invalidate();

		tableRow.addView(convertView);

		// With one template group, the footer follows the group's real last child, for example
		// child 4 of 5. Otherwise it follows the group's last template row. Any failure while
		// checking or building the footer is swallowed, and the row is returned without it.
		try
		{
			// check row index here to see if we need to add our footer
			if (groupRows.size() == 1 ? footerChild == getChildrenCount(footerGroup) - 1
					: childPosition == groupRowsArray.length - 1)
			{

				// The footer uses the real group index. The early return skips the log line below.
				if (footerTexts != null && !footerTexts.isEmpty())
				{

					View ftrView = buildFooterView(footerGroup, true);
					tableRow.addView(ftrView);
					return tableRow;
				}
			}
			LogUtil.verbose("Accordian", "none");
		}
		catch (Exception ex)
		{
		}
		return tableRow;

	}

	/**
	 * Children are looked up by group title, so groups with the same title share one list.
	 */
	public Object getChild(int groupPosition, int childPosition)
	{
		return childrenByGroup.get(groupNames.get(groupPosition)).get(
				childPosition);
	}

	/**
	 * Ids are plain positions, which is why hasStableIds reports false.
	 */
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	/**
	 * Copies every field of the child into page data before building, so placeholders in the row
	 * texts resolve to this child's values. A child that is not a JsonObject skips the copy and is
	 * built with a null dictionary.
	 */
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent)
	{
		Object child = null;
		JsonObject rowDict = null;
		try
		{

			child = childrenByGroup.get(groupNames.get(groupPosition)).get(
					childPosition);
			rowDict = (JsonObject) child;
			for (String key : rowDict.keys())
			{
				page.putPageData(key, rowDict.get(key));
			}
		}
		catch (ClassCastException ce)
		{

		}

		return buildChildView(groupPosition, childPosition, rowDict,
				convertView);
	}

	/**
	 * Counts data children, not templates, so it can differ from the number of template rows in
	 * the group.
	 */
	public int getChildrenCount(int groupPosition)
	{
		return childrenByGroup.get(groupNames.get(groupPosition)).size();
	}

	public Object getGroup(int groupPosition)
	{
		return groupNames.get(groupPosition);
	}

	public int getGroupCount()
	{
		return groupNames.size();
	}

	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	/**
	 * Builds a header from the sectionDict settings: an optional scaled height, background color,
	 * indicator side, custom open and closed icons, and a bold title with the child count.
	 * convertView is reused when given, so each setting is applied again on every call; the height
	 * is set only when configured.
	 */
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent)
	{

		String headerTitle = (String) getGroup(groupPosition);
		int groupChildCount = getChildrenCount(groupPosition);

		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_header, null);
		}

		// accHeaderHeight must parse as an integer and is scaled for the page's orientation and
		// bar visibility. The width follows the scroll layout when there is one, otherwise it
		// matches the parent.
		if (sectionDict.containsKey("accHeaderHeight"))
		{
			String headerHeight = PageUtils.getFormValue(sectionDict,
					"accHeaderHeight");
			ScreenAdapter screenAdapter = ScreenAdapter.getInstance();
			int scaledHeaderHeight = screenAdapter.scaleHeight(
					Integer.parseInt(headerHeight), page.getPageOrientation(),
					page.navBarVisibility, page.tabBarVisibility);

			try
			{
				convertView
						.setLayoutParams(page.scrollLayout != null ? new LinearLayout.LayoutParams(
								page.scrollLayout.getWidth(),
								scaledHeaderHeight) : new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, scaledHeaderHeight));
			}
			catch (Exception ex)
			{
				// Any failure falls back to a full-width header of the same height.
				convertView
						.setLayoutParams(new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, scaledHeaderHeight));
			}
		}

		String position = null;
		if (sectionDict.containsKey("accHeaderIconPosition"))
		{
			position = PageUtils.getFormValue(sectionDict,
					"accHeaderIconPosition");
		}
		if (sectionDict.containsKey("accHeaderBGColor"))
		{
			double alpha = PropertyReader
					.readDouble(
							((JsonObject) sectionDict.get("accHeaderBGColor")),
							"alpha");
			int bgcolor = PropertyReader.getInt(sectionDict,
					"accHeaderBGColor", 0);

			// The color is applied only with a positive alpha. Otherwise, and when the key is
			// absent, the header is transparent.
			if (alpha > 0)
			{
				convertView.setBackgroundColor(bgcolor);
			}
			else
			{
				convertView.setBackgroundColor(0);
			}
		}
		else
		{
			convertView.setBackgroundColor(0);
		}

		ImageView indicatorView = null;
		// Only "right", in any case, puts the indicator on the right. Any other value, or no
		// setting, uses the left indicator and hides the right one.
		if (position != null && position.equalsIgnoreCase("right"))
		{
			indicatorView = (ImageView) convertView
					.findViewById(R.id.explist_indicator_right);
			ImageView lblListHeader = (ImageView) convertView
					.findViewById(R.id.explist_indicator);
			lblListHeader.setVisibility(View.GONE);
		}
		else
		{
			ImageView lblListHeaderRight = (ImageView) convertView
					.findViewById(R.id.explist_indicator_right);
			indicatorView = (ImageView) convertView
					.findViewById(R.id.explist_indicator);
			lblListHeaderRight.setVisibility(View.GONE);
		}
		Drawable expandedImage = null;
		Drawable collapsedImage = null;

		if (sectionDict.containsKey("accHeaderIconOpen"))
		{

			JsonObject image = ((JsonObject) sectionDict.get("accHeaderIconOpen"));

			String IconOpen = PageUtils.getFormValue(image, "filename") + "."
					+ PageUtils.getFormValue(image, "fileext");

			// If the filename or fileext came back null, string concatenation produces the text
			// "null", so such icons are skipped. Any name containing that text is skipped as well.
			if (!IconOpen.contains("null"))
			{
				JsonObject imageobj = new JsonObject();
				imageobj.put("filename", new StringValue(PageUtils.getFormValue(image,
						"filename")));
				imageobj.put("fileext", new StringValue(PageUtils.getFormValue(image,
						"fileext")));
				try
				{

					InputStream ims = PageUtils.openCachedFile(AppMgr.getInstance()
							.getContext(), imageobj, false, IconOpen);
					expandedImage = Drawable.createFromStream(ims, "bundle");

				}
				catch (Exception ex)
				{
					// A failure while opening or decoding falls back to the built-in expander
					// image below.
					expandedImage = null;
				}
			}
		}
		if (sectionDict.containsKey("accHeaderIconClose"))
		{
			JsonObject image = (JsonObject) sectionDict
					.get("accHeaderIconClose");
			String IconClose = PageUtils.getFormValue(image, "filename") + "."
					+ PageUtils.getFormValue(image, "fileext");
			if (!IconClose.contains("null"))
			{
				JsonObject imageobj = new JsonObject();
				imageobj.put("filename", new StringValue(PageUtils.getFormValue(image,
						"filename")));
				imageobj.put("fileext", new StringValue(PageUtils.getFormValue(image,
						"fileext")));
				try
				{
					InputStream ims = PageUtils.openCachedFile(AppMgr.getInstance()
							.getContext(), imageobj, false, IconClose);
					collapsedImage = Drawable.createFromStream(ims, "bundle");
				}
				catch (Exception ex)
				{
					collapsedImage = null;
				}
			}
		}

		// Open groups show the open icon and closed groups the close icon, each defaulting to a
		// built-in image.
		if (isExpanded)
		{
			if (expandedImage != null)
			{
				indicatorView.setImageDrawable(expandedImage);
			}
			else
			{
				indicatorView
						.setImageResource(R.drawable.expander_maximized);
			}
		}
		else
		{
			if (collapsedImage != null)
			{
				indicatorView.setImageDrawable(collapsedImage);
			}
			else
			{
				indicatorView
						.setImageResource(R.drawable.expander_minimized);
			}
		}
		TextView lblListHeader = (TextView) convertView
				.findViewById(R.id.lblListHeader);
		lblListHeader.setTypeface(null, Typeface.BOLD);
		// The count is shown unless accRecordsCount reads "false" in any case. For example, the
		// title Staff with 3 children gives "Staff (3)".
		if (sectionDict.containsKey("accRecordsCount"))
		{
			if (!sectionDict.get("accRecordsCount").toString()
					.equalsIgnoreCase("false"))
			{
				lblListHeader.setText(headerTitle + " (" + groupChildCount
						+ ")");
			}
			else
			{
				lblListHeader.setText(headerTitle);
			}
		}
		else
		{
			lblListHeader.setText(headerTitle + " (" + groupChildCount + ")");
		}

		if (sectionDict.containsKey("accHeaderTextColor"))
		{
			double alpha = PropertyReader.readDouble(
					((JsonObject) sectionDict.get("accHeaderTextColor")),
					"alpha");
			int textcolor = PropertyReader.getInt(sectionDict,
					"accHeaderTextColor", 0);
			// An alpha of 0 or less gives color 0, which makes the title transparent.
			if (alpha > 0)
				lblListHeader.setTextColor(textcolor);
			else
				lblListHeader.setTextColor(0);
		}
		else
		{
			// Without the setting the title is black, as in the other lists.
			lblListHeader.setTextColor(Color.BLACK);
		}

		return convertView;

	}

	public boolean hasStableIds()
	{
		return false;
	}

	/**
	 * Turns touches already recorded in currentTag into row actions. Confirmed single taps run the
	 * tap actions, and horizontal flings run the swipe actions.
	 */
	class RowGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onSingleTapConfirmed(MotionEvent event)
		{
			// This runs only when the shared tap list is non-empty, but it executes the actions
			// stored in the touched row's tag, with mode 0. The row's fields are copied into page
			// data first; a cast error skips the copy but not the actions.
			if (didSelectAction != null && didSelectAction.size() > 0)
			{
				RowTag rowClickTag = currentTag;
				try
				{
					JsonObject dataDict = rowClickTag.rowDict;
					String[] keys = dataDict.keys();
					for (String key : keys)
					{
						page.putPageData(key, dataDict.get(key));

					}
				}
				catch (ClassCastException ce)
				{

				}
				ActionMgr.getInstance().runAction(rowClickTag.actions, 0);

			}
			// Always reports the tap as handled.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY)
		{

			// Flings are ignored unless some swipe actions exist.
			if (swipeLeftToRightAction.size() > 0
					|| swipeRightToLeftAction.size() > 0)
			{
				// More than 250 pixels of vertical travel makes this a vertical fling. It is
				// rejected if it also moves more than 250 pixels horizontally or has a vertical
				// velocity under 200, and otherwise it runs nothing.
				if (Math.abs(e1.getY() - e2.getY()) > 250)
				{
					if (Math.abs(e1.getX() - e2.getX()) > 250
							|| Math.abs(velocityY) < 200)
						return false;
					// vertical swipes have no action attached
					if (e1.getY() - e2.getY() > 120)
					{
					}
					else if (e2.getY() - e1.getY() > 120)
					{
					}
				}
				else
				{
					// A horizontal fling needs an x velocity of at least 200 and more than 120
					// pixels of travel. From x 400 to 250 is right to left; from 250 to 400 is
					// left to right.
					if (Math.abs(velocityX) < 200)
						return false;
					// right to left swipe
					if (e1.getX() - e2.getX() > 120)
					{
						Toast.makeText(context,
								"swipe RightToLeft  ", Toast.LENGTH_SHORT).show();

						// The first key of the selected row's properties is removed before the
						// data is passed on, so runRowAction's first-key check sees what was the
						// second key.
						if (selectedRowProperties.size() > 0)
						{
							String keys[] = selectedRowProperties.keys();
							selectedRowProperties.remove(keys[0]);
						}
						// The swipe action reads the row data from the tag's dataDict.
						currentTag.dataDict = selectedRowProperties;
						runRowAction(0, currentTag, swipeRightToLeftAction);
					}
					else if (e2.getX() - e1.getX() > 120)
					{
						Toast.makeText(context,
								"swipe LeftToRight  ", Toast.LENGTH_SHORT).show();

						if (selectedRowProperties.size() > 0)
						{
							String keys[] = selectedRowProperties.keys();
							selectedRowProperties.remove(keys[0]);
						}
						currentTag.dataDict = selectedRowProperties;
						runRowAction(0, currentTag, swipeLeftToRightAction);
					}
				}
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}

	}

	/**
	 * Returns the footer for a group index, or null when there are no footers. An index past the
	 * end of the list throws.
	 */
	public Object getFooterText(int position)
	{
		if (footerTexts != null)
			return footerTexts.get(position);
		else
			return null;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{

		return true;
	}

	/**
	 * Inflates a fresh footer view on each call and sets the group's footer text in bold. A null
	 * text leaves the label empty.
	 */
	public View buildFooterView(int position, boolean buildNew)
	{
		String footerTitle = (String) getFooterText(position);
		LayoutInflater inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View convertView = inflater.inflate(R.layout.acc_footer, null);
		TextView lblListFooter = (TextView) convertView
				.findViewById(R.id.lblListFooter);
		lblListFooter.setTypeface(null, Typeface.BOLD);
		lblListFooter.setText(footerTitle);

		return convertView;
	}

	/**
	 * Sizes and shows the accessory icon for the accessory type, tags it with the row index and
	 * actions, and returns the display type. The icon is 15% of the row height when that reaches
	 * 40, and 20 otherwise: a height of 50 gives 7, so 20, while a height of 300 gives 45.
	 */
	protected int configureAccessory(View cellView, ActionList accessoryAction,
			int indexPath, int tableAppearance, int rowHeight,
			String accessoryType, JsonObject rowDict)
	{
		int returnValue = 0;
		ImageButton acc = (ImageButton) cellView.findViewById(R.id.rowAccIcon);

		// Right-aligned rows get new LinearLayout params. The other layouts reuse the icon's
		// existing RelativeLayout params and center it vertically.
		if (tableAppearance == R.layout.rowrightaligned)
		{
			int size = (int) (rowHeight * 0.15);
			size = (size >= 40) ? size : 20;
			LinearLayout.LayoutParams rowAccIconlayoutParams = new LinearLayout.LayoutParams(
					size, size);

			rowAccIconlayoutParams.gravity = Gravity.CENTER_VERTICAL;
			acc.setLayoutParams(rowAccIconlayoutParams);
		}
		else
		{
			int size = (int) (rowHeight * 0.15);
			size = (size >= 40) ? size : 20;
			RelativeLayout.LayoutParams rvLayoutParam = (RelativeLayout.LayoutParams) acc
					.getLayoutParams();
			rvLayoutParam.width = size;
			rvLayoutParam.height = size;
			rvLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
			acc.setLayoutParams(rvLayoutParam);
		}

		RowTag rowClickTag = new RowTag();
		rowClickTag.rowIndex = indexPath;

		if (accessoryAction != null)
		{
			rowClickTag.actions = accessoryAction;
		}
		else
		{
			rowClickTag.actions = null;
		}
		rowClickTag.sectionIndex = -1;

		if (rowDict != null)
		{
			rowClickTag.rowDict = rowDict;
		}
		else
		{
			rowClickTag.rowDict = null;
		}
		// accessory type comparison is case insensitive
		if (accessoryType.equalsIgnoreCase("Indicator"))
		{
			acc.setBackgroundResource(R.drawable.disclosure00);
			acc.setVisibility(View.VISIBLE);
			rowClickTag.rowType = 0;
			returnValue = 0;
		}
		else if (accessoryType.equalsIgnoreCase("button"))
		{
			acc.setBackgroundResource(R.drawable.detail_disclosure00);
			acc.setVisibility(View.VISIBLE);
			rowClickTag.rowType = 1;
			returnValue = 1;

		}
		else if (accessoryType.equalsIgnoreCase("checkmark"))
		{
			acc.setBackgroundResource(R.drawable.checkbox_off);
			acc.setVisibility(View.VISIBLE);
			rowClickTag.rowType = 2;
			returnValue = 2;

		}
		else
		{
			acc.setBackgroundResource(R.drawable.disclosure00);
			rowClickTag.rowType = -1;
			returnValue = -1;
			acc.setVisibility(View.GONE);
		}
		// The accessory tag is created disabled.
		rowClickTag.enabled = false;
		acc.setTag(rowClickTag);
		return returnValue;
	}

	/**
	 * Reads one row template into the adapter's per-row fields: action lists, accessory type,
	 * layout, texts, scaled height, main image and background color. Because these fields are
	 * shared, they describe only the row currently being built.
	 */
	protected void applyRowStyle(JsonObject rowDict, PageContext page)
	{

		DataMap data = new DataMap(rowDict);

		JsonObject actions = new JsonObject();
		if (data.containsKey("actions") == true)
		{
			actions = (JsonObject) data.get("actions");
			String keys[] = actions.keys();

			for (String key : keys)
			{
				// Each recognised key replaces one action list, and other keys are ignored. Lists
				// that are not named keep whatever an earlier row set.
				if (key.contentEquals("accessoryButtonTappedForRowWithIndexPath"))
					accessoryAction = (ActionList) actions
							.get("accessoryButtonTappedForRowWithIndexPath");
				else if (key.contentEquals("didSelectRowAtIndexPath"))
					didSelectAction = (ActionList) actions
							.get("didSelectRowAtIndexPath");
				else if (key.contentEquals("flickRL"))
					swipeRightToLeftAction = (ActionList) actions
							.get("flickRL");
				else if (key.contentEquals("flickLR"))
					swipeLeftToRightAction = (ActionList) actions
							.get("flickLR");

			}
		}
		else
		{
			actions = new JsonObject();
			// Without an actions map only the tap actions are cleared. The accessory and swipe
			// lists remain from earlier rows.
			didSelectAction = null;
		}
		accessoryType = data.getString("accessoryType");
		String cellStyle = data.getString("CellStyle");
		// A missing or unknown style falls back to the default layout. "custom" maps to the blank
		// layout that is built from Fields.
		if (cellStyle == null || cellStyle.contentEquals("default"))
		{
			layoutId = R.layout.rowdefault;
		}
		else
		{
			if (cellStyle.contentEquals("subtitle"))
			{
				layoutId = R.layout.rowsubtitle;
			}
			else if (cellStyle.contentEquals("right-aligned"))
			{
				layoutId = R.layout.rowrightaligned;
			}
			else if (cellStyle.contentEquals("contact-form"))
			{
				layoutId = R.layout.rowcontactform;
			}
			else if (cellStyle.contentEquals("custom"))
			{
				layoutId = R.layout.blanklist;
			}
			else
			{
				layoutId = R.layout.rowdefault;
			}
		}

		detailText = data.getString("detailText");
		mainText = data.getString("mainText");
		// A given height is scaled to the page frame. Otherwise 50 is used.
		if (data.containsKey("height"))
		{
			rowHeight = ((NumberValue) data.get("height"))
					.intValue();

			rowHeight = ScreenAdapter.getInstance().scaleHeightByFrame(rowHeight, page.getFrame());

		}
		else
		{
			rowHeight = 50;
		}

		if (data.containsKey("mainImage") == true)
		{
			mainImage = (JsonObject) data
					.get("mainImage");
			mainImageName = PageUtils.getFormValue(
					(JsonObject) data.get("mainImage"), "filename");
			// The file name is kept only when it contains a placeholder, which is resolved from
			// page data. mainImage keeps the whole image object that is used for loading.
			if (mainImageName != null
					&& PageUtils.containsDatePlaceholder(mainImageName))
			{
				mainImageName = PageUtils.resolveValue(this.page.getPageData(),
						mainImageName, null);
			}
			else
			{
				mainImageName = null;
			}
		}
		else
		{
			mainImage = null;
			mainImageName = null;
		}

		if (data.containsKey("backgroundColor") == true)
		{

			JsonObject bgcolor = (JsonObject) data
					.get("backgroundColor");

			// The color is read from the data map, with 0 as the fallback.
			backgroundColor = PropertyReader.getBackgroundColor(data, 0);

		}
		else
		{
			backgroundColor = 0;
		}

	}

}
