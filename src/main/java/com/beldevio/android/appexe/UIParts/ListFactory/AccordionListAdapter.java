/*
 * Feeds an Android ExpandableListView with accordion sections. Group headers come from
 * sectionKeys, children and their counts from sectionRows, and optional footers from footerTexts
 * by group index. Each child view is drawn from the list definition's dataarray rows, not from
 * sectionRows: applyRowDefinition reads a row's CellStyle, texts, image, height, colour and
 * actions into shared fields, and buildChildRow then inflates and fills the matching layout. The
 * touch listener set in bindRowTag records the touched row in selectedTag and rowDict. On a
 * horizontal fling, SwipeListener reads them to publish row data to the current page and run the
 * flick actions.
 */
package com.beldevio.android.appexe.UIParts.ListFactory;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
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

import pages.ScreenAdapter;
import app.sound.ImageLoader;
import data.DataMap;
import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;
import model.Value;
import properties.PropertyReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An adapter to implement Accordion items in ListView
 * 
 */
@SuppressLint("NewApi")
public class AccordionListAdapter extends BaseExpandableListAdapter {

	/**
	 * Group header titles in display order; a group's index here is the groupPosition the list
	 * passes in, and its text is the key into sectionRows.
	 */
	private List<String> sectionKeys;
	/**
	 * Children per group, keyed by header text; getChildrenCount and getChild read this, so every
	 * key in sectionKeys needs an entry here.
	 */
	private Map<String, List<Object>> sectionRows;
	/**
	 * Footer text per group, read by group index in getFooterText; null or empty means no footers
	 * are added.
	 */
	private List<String> footerTexts;
	
	protected PageContext page;
	private JsonObject listDef;
	private Context context;
	protected LinearLayout container;
	
	protected String mainText;
	protected String detailText;
	protected String imageName;
	protected JsonObject mainImage;
	protected String accessoryType;
	protected ActionList accessoryAction = new ActionList();
	protected ActionList didSelectAction = new ActionList();
	protected ActionList flickLRAction = new ActionList();
	protected ActionList flickRLAction = new ActionList();
	protected int rowHeight = 30; // default row height; set from
								  // DataDefinition's
								  // RowDefinition height property
								  // if exists
	protected ArrayList<ActionList> sections = new ArrayList<ActionList>(); // row data arrays, one per section
	/**
	 * Layout chosen by applyRowDefinition from the row's CellStyle; buildChildRow branches on it
	 * to fill the inflated view.
	 */
	protected int layoutId = R.layout.rowdefault;
	
	protected ArrayList<JsonObject> rows = new ArrayList<JsonObject>();
	/**
	 * Data of the last touched row, set in bindRowTag's touch listener; the fling handler removes
	 * its first key before running a flick action.
	 */
	protected DataMap rowDict;
	protected int selectedRow;
	protected JsonObject currentRowDict; // dict for current row's data
	/**
	 * Tag of the last touched row; null until the first touch, and the fling handler writes
	 * rowData into it.
	 */
	private RowTag selectedTag;
	/**
	 * Row colour from the row definition, 0 when none is given.
	 */
	private int backgroundColor;

	/**
	 * When set, custom tiles are built through MobListUtils with this data; when null, through
	 * ViewFactory.
	 */
	private DataMap dataMap = null;
	   
	public AccordionListAdapter(Context context, List<String> sectionKeys, List<String> footerTexts,
								Map<String, List<Object>> sectionRows, PageContext page, JsonObject listDef, DataMap model) {
	
		this.listDef = listDef;
		// Only the dataarray of the list definition becomes a section, so sections holds at most
		// one entry after construction; buildChildRow reads its rows from here.
		if(listDef.containsKey("dataarray")){
			sections.add((ActionList) listDef.get("dataarray"));
		}
	
		container = new LinearLayout(context);
		this.context = context;
		this.sectionKeys = sectionKeys;
		this.sectionRows = sectionRows;
		this.footerTexts = footerTexts;
		this.page = page;
		this.dataMap = model;
		
		selectedTag = null;
	}

	/**
	 * Builds the view of a child row, followed by the section footer
	 * when the row is the last one of its section.
	 */
	public LinearLayout buildChildRow(final int groupPosition,
			final int childPosition, final JsonObject itemData, final View row_view) {
		// A fresh wrapper is built on every call and the passed-in view is not reused, so the
		// footer can be stacked under the row.
		LinearLayout convertView = new LinearLayout(AppMgr.getInstance().getContext());
		convertView.setOrientation(LinearLayout.VERTICAL);
		LayoutInflater inflater = (LayoutInflater)AppMgr.getInstance().getContext().getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);
		// Reset before applyRowDefinition, which then sets it to the row's scaled height or to 50.
		rowHeight = 40;
		int groupSize = this.sections.size();
		final int groupPos;
		final int childPos;
		// With a single dataarray section, every child is drawn from its first row, whatever the
		// group and child positions; e.g. group 2, child 5 still renders rows[0].
		if(groupSize == 1){
			groupPos = 0;
			childPos = 0;
		} else {
			groupPos = groupPosition;
			childPos = childPosition;			
		}
		ActionList group = sections.get(groupPos);
		Value[] rows = group.toArray();
				
		LogUtil.verbose(" ", ""+rows.length);
		JsonObject row = (JsonObject)rows[childPos];
		// These fields are shared across rows, so they are cleared before applyRowDefinition fills
		// them from this row; it must run before inflating because it picks layoutId.
		mainText = "";
		imageName = "";
		mainImage = null;
		detailText = "";
		
		applyRowDefinition(row,page);
		
		// using data item's row definition, we set appropriate layout for row.
		View view = inflater.inflate(layoutId, null);
		
		// we set main table row layout that holds all other contents
		RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.row_id);
		RelativeLayout mainLayout = (RelativeLayout)layout.findViewById(R.id.rowContents);
		
		view.setBackgroundResource(R.drawable.listbgcolor_transblue);

		// Either branch sets a colour background over the drawable set above, so a row without
		// backgroundColor ends up transparent.
		if(backgroundColor != 0){			
			view.setBackgroundColor(backgroundColor);
		} else {
			view.setBackgroundColor(0);
		}

		// Set size of row
		if(layoutId == R.layout.blanklist_accordian_tile) {
			// Custom tiles take rowHeight as already scaled in applyRowDefinition; other layouts
			// convert it through floatToInt with 40 as the floor, so a scaled height of 32 becomes
			// floatToInt(40).
			view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,rowHeight));
		} else if (rowHeight < 40) {
			view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,PageUtils.floatToInt(40.f)));
		} else {
			view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,PageUtils.floatToInt(rowHeight)));
		}
		// hide the edit accessory
		ImageButton accessoryView = (ImageButton)view.findViewById(R.id.rowEditIcon);
		accessoryView.setVisibility(View.GONE);
		
		// Tags the row with position childPos, section 0 and child index -1, plus the sectionRows
		// item; the main layout gets the same tag so a click on either yields the same row.
		bindRowTag(view, childPos, -1, 0, itemData);		
		mainLayout.setTag(view.getTag());
		
		// Text with a date placeholder is resolved against the page data, which getChildView has
		// just filled with this child's values.
		mainText = PageUtils.containsDatePlaceholder(mainText)?PageUtils.resolveValue(page.getPageData(), mainText, null):mainText;
		detailText = PageUtils.containsDatePlaceholder(detailText)?PageUtils.resolveValue(page.getPageData(), detailText,null):detailText;
						
		if(layoutId == R.layout.rowdefault) {
			MobListUtils.setDefaultRowLabels(mainLayout, mainText, imageName, rowHeight);
			ImageView iv = (ImageView)mainLayout.findViewById(R.id.rowIcon);
			// The icon is loaded here only when setDefaultRowLabels left it hidden; a found image
			// becomes a rowHeight square with a 10 pixel left margin.
			if(iv.getVisibility() == View.GONE){
				Drawable img = ImageLoader.getInstance().getImage(mainImage);
				if(img == null){
					ImageLoader.showOnUiThread(iv, null);
				}
				else {
					ImageLoader.showOnUiThread(iv, img);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(rowHeight,rowHeight);
			        
			        params.leftMargin = 10;
			        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			        
			        iv.setLayoutParams(params);
			        iv.setVisibility(View.VISIBLE);
				}
			}	
		}
		else if(layoutId == R.layout.rowrightaligned) {
			MobListUtils.setRightAlignedRowLabels((RelativeLayout)view, mainText, detailText, rowHeight);
		}
		else if(layoutId == R.layout.rowsubtitle) {
			MobListUtils.setSubtitleRowLabels(mainLayout, mainText, detailText, imageName, rowHeight);
			ImageView iv = (ImageView)mainLayout.findViewById(R.id.rowIcon);
			Drawable img = ImageLoader.getInstance().getImage(mainImage);
			// Unlike the default layout, the subtitle icon is always looked up here and hidden
			// when no image is found.
			if(img == null){					
				iv.setVisibility(View.GONE);
			}
			else {
				ImageLoader.showOnUiThread(iv, img);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(rowHeight,rowHeight);
		        
		        params.leftMargin = 10;
		        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		        
		        iv.setLayoutParams(params);
				iv.setVisibility(View.VISIBLE);
			}
		}
		else if(layoutId == R.layout.rowcontactform) {
			MobListUtils.setContactFormLabels(mainLayout, mainText, detailText, rowHeight);
		}
		else if(layoutId == R.layout.blanklist_accordian_tile){
			
			// Custom tiles render the row's Fields list, copied into a new ActionList before
			// renderActions builds the views.
			ActionList elements = (ActionList)((JsonObject)rows[childPos]).get("Fields");
			Value[] vals = elements.toArray();
			ActionList retVal = new ActionList();
			int size = vals.length;
			for(int i=0; i<size; i++){
				retVal.add(vals[i]);
			}	
			mainLayout.invalidate();
			renderActions(mainLayout, retVal,itemData);
		}
		view.invalidate();
		convertView.addView(view);
		
		// Any exception while checking the child count or building the footer is swallowed, and
		// the row is returned without a footer.
		try {
			// The footer follows only the last child of its section.
			if(childPosition == getChildrenCount(groupPosition)-1){
				// The footer is picked by group index, so footerTexts must hold an entry for each
				// group that reaches this point.
				if( footerTexts != null && footerTexts.isEmpty() == false) {
					convertView.addView(createFooterView(groupPosition,true));
					return convertView;
				}
			}
			LogUtil.verbose("Accordian","none");
		}
		catch(Exception ex) {
		}
		
		return convertView;
	}

	/**
	 * Gesture listener for a row's detector; it acts only on fast horizontal flings and only if
	 * either flick action list is non-empty.
	 */
	class SwipeListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
			
			if (flickLRAction.size()>0 || flickRLAction.size()>0) {

				// Moves over 250 vertically count as vertical; they are rejected if also over 250
				// horizontally or slower than 200 vertically, and otherwise run no action.
				if (Math.abs(e1.getY() - e2.getY()) > 250) {
					if (Math.abs(e1.getX() - e2.getX()) > 250) {
							return false;
					}
					if (Math.abs(velocityY) < 200) {
						return false;
					}
					// vertical swipes trigger no action
					if (e1.getY() - e2.getY() > 120) {
					} else if( e2.getY() - e1.getY() > 120 ) {
					}
				}
				else {

					// Horizontal flings need at least 200 velocity and over 120 of travel; e.g. a
					// fling from x 400 to x 200 at velocity -800 with 50 vertical travel runs the
					// right-to-left action.
					if (Math.abs(velocityX) < 200) {
						return false;
					}

					if (e1.getX() - e2.getX() > 120) {
						Toast.makeText(context, "swipe RightToLeft  ", Toast.LENGTH_SHORT).show();
						// The first key of the touched row's data is dropped before the data is
						// handed to runRowAction, which then reads the new first key.
						if(rowDict.size()>0){
							String key[] = rowDict.keys();
							rowDict.remove(key[0]);
						}
						selectedTag.rowData = rowDict;
						runRowAction(0, selectedTag, flickRLAction);
					}
					else if( e2.getX() - e1.getX() > 120 ){
						Toast.makeText(context, "swipe LeftToRight  ", Toast.LENGTH_SHORT).show();
						if(rowDict.size()>0){
							String key[] = rowDict.keys();
							rowDict.remove(key[0]);
						}
						selectedTag.rowData = rowDict;
						runRowAction(0, selectedTag, flickLRAction);
					}
				}
			}		
			// super returns the base listener's result, so the fling is reported as not consumed
			// even after an action runs.
			return super.onFling(e1, e2, velocityX, velocityY);
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Taps are reported as consumed but trigger nothing here.
			return true;
		}
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		List<Object> childList = sectionRows.get(sectionKeys.get(groupPosition));
		return childList.get(childPosititon);
    }
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
			JsonObject itemData = null;
		
		// Each key of the child item is copied into the page data before the row is built, so
		// placeholders resolved in buildChildRow see this child's values; a child that is not a
		// JsonObject leaves itemData null and the page data untouched.
		try {
			List<Object> childList = sectionRows.get(sectionKeys.get(groupPosition));
			itemData = (JsonObject) childList.get(childPosition);
			String keys[] = itemData.keys();
			for(String key : keys) {
				page.putPageData(key, itemData.get(key));
			}
		}
		catch(ClassCastException ex) {
		}
		return buildChildRow(groupPosition, childPosition, itemData, convertView);
    }
	
	@Override
	public int getChildrenCount(int groupPosition) {
		List<Object> childList = sectionRows.get(sectionKeys.get(groupPosition));
		return childList.size();
	}

	
	@Override
	public Object getGroup(int groupPosition) {
		return sectionKeys.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return sectionKeys.size();
	}
	
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		String sectionHeader = (String) getGroup(groupPosition);
		int childCount = getChildrenCount(groupPosition);
		View row = null;
		// Inflates list_header only when the list has no view to reuse; every header setting below
		// is reapplied on reuse.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.list_header, null);
		}
			
		// Finding size
        if(listDef.containsKey("accHeaderHeight")) {
	        // The accHeaderHeight value is scaled for the page's orientation and bar visibility;
	        // width follows the scroll layout when there is one, with MATCH_PARENT as the
	        // fallback, also on any exception.
	        String accHeaderHeight = PageUtils.getFormValue(listDef,"accHeaderHeight");
	        int headerHeight = ScreenAdapter.getInstance().scaleHeight(Integer.parseInt(accHeaderHeight),page.getPageOrientation(),page.navBarVisibility,page.tabBarVisibility);
	        try {
		        if(page.scrollLayout != null)
		        	convertView.setLayoutParams(new LinearLayout.LayoutParams(page.scrollLayout.getWidth(),headerHeight));
		        else
		        	convertView.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,headerHeight));
	        }
	        catch(Exception ex) {
	        	convertView.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,headerHeight));
	        }
	       } 
        
        String position = null;
        if(listDef.containsKey("accHeaderIconPosition")) {
	        // Icon Position
	        position = PageUtils.getFormValue(listDef,"accHeaderIconPosition");
        }
        
        // Background of Header
        if(listDef.containsKey("accHeaderBGColor")) {
	       // A colour with alpha 0 or below gives a transparent header, as does a missing setting.
	       double alpha = PropertyReader.readDouble((JsonObject)listDef.get("accHeaderBGColor"),"alpha");
	       int color = PropertyReader.getColor(listDef,"accHeaderBGColor", 0);
	       if(alpha > 0)
	    	   convertView.setBackgroundColor(color);
	       else
	    	   convertView.setBackgroundColor(0);
	    }
        else {
        	convertView.setBackgroundColor(0);
        }
        
        ImageView imgView = null;
        // Icon position Right, in any letter case, shows the right indicator and hides the left
        // one; any other value or none does the reverse.
        if(position != null && position.equalsIgnoreCase("Right") == true) {
	        imgView = (ImageView)convertView.findViewById(R.id.explist_indicator_right);	
        	row = convertView.findViewById(R.id.explist_indicator);
        }
        else {
	        row = convertView.findViewById(R.id.explist_indicator_right);
	        imgView = (ImageView)convertView.findViewById(R.id.explist_indicator);
        }
        row.setVisibility(View.GONE);
    			
		// Setting Icon images
		Drawable expandImg = null;
		Drawable collapseImg = null;
       if(listDef.containsKey("accHeaderIconOpen")) {
	       JsonObject imgDef = (JsonObject)listDef.get("accHeaderIconOpen");
	       // If either part is null, string concatenation writes the word null into the name and
	       // the image is skipped; any name containing null is skipped the same way.
	       String imgName = PageUtils.getFormValue(imgDef,"filename") + "." + PageUtils.getFormValue(imgDef,"fileext");
	       if(imgName.contains("null") == false) {
	    		JsonObject imgJson = new JsonObject();
	    		imgJson.put("filename", new StringValue(PageUtils.getFormValue(imgDef,"filename")));
	    		imgJson.put("fileext", new StringValue(PageUtils.getFormValue(imgDef,"fileext")));
	    		// A file that cannot be opened or decoded leaves the built-in expander image in
	    		// use.
	    		try {
	    			expandImg = Drawable.createFromStream(PageUtils.openCachedFile(AppMgr.getInstance().getContext(), imgJson, false, imgName), "bundle");
	    		} catch (Exception e) {
	    			expandImg = null;
	    		}
	    	}
       }
       if(listDef.containsKey("accHeaderIconClose")) {
	       JsonObject imgDef = (JsonObject)listDef.get("accHeaderIconClose");
	       String imgName = PageUtils.getFormValue(imgDef,"filename") + "." + PageUtils.getFormValue(imgDef,"fileext");
	       if(imgName.contains("null") == false) {
	    		JsonObject imgJson = new JsonObject();
	    		imgJson.put("filename", new StringValue(PageUtils.getFormValue(imgDef,"filename")));
	    		imgJson.put("fileext", new StringValue(PageUtils.getFormValue(imgDef,"fileext")));
	    		try {
	    			collapseImg = Drawable.createFromStream(PageUtils.openCachedFile(AppMgr.getInstance().getContext(), imgJson, false, imgName), "bundle");
	    		} catch (Exception e) {
	    			collapseImg = null;
	    		}
	    	}
       }        			
       
	    // Custom open and close images take precedence over the built-in expander drawables.
	    if (isExpanded) {
	    	if(expandImg != null)
	 			imgView.setImageDrawable(expandImg);
	    	else
	    		imgView.setImageResource(R.drawable.expander_maximized);
	    }
	    else {
	    	if(collapseImg != null)
	    		imgView.setImageDrawable(collapseImg);
	    	else
	    		imgView.setImageResource(R.drawable.expander_minimized);
	    }
	    
		TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
		lblListHeader.setTypeface(null, Typeface.BOLD);
		lblListHeader.setTextSize(15);
 		// Only accRecordsCount false hides the count; e.g. header Pending with 3 children shows
 		// Pending (3).
 		if(listDef.containsKey("accRecordsCount") && listDef.get("accRecordsCount").toString().equalsIgnoreCase("false") == true) {
 			lblListHeader.setText(sectionHeader);
		}
		else{
			lblListHeader.setText(sectionHeader+" ("+childCount+")");

		}
 		if(listDef.containsKey("accHeaderTextColor")) {
 			// As with the background, alpha 0 or below makes the title transparent.
 			double alpha = PropertyReader.readDouble((JsonObject)listDef.get("accHeaderTextColor"),"alpha");
 			int color = PropertyReader.getColor(listDef,"accHeaderTextColor",0);
 			if(alpha > 0)
 				lblListHeader.setTextColor(color);
 			else
 				lblListHeader.setTextColor(0);
 		}
 		else {
 			// Without the setting the title is black, as in the other lists.
 			lblListHeader.setTextColor(Color.BLACK);
 		}
 		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Returns null when there are no footers; an index past the end throws.
	 */
	public Object getFooterText(int index) {
		if(footerTexts != null)
			return footerTexts.get(index);
		else
			return null;
	}
	
	/**
	 * Inflates a fresh acc_footer on each call and shows the group's footer text in bold.
	 */
	public View createFooterView(int index,boolean isChild) {
		String sectionFooter = (String) getFooterText(index);
		View row = null;
		
		LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		row = infalInflater.inflate(R.layout.acc_footer, null);
		
		TextView lblListFooter = (TextView) row.findViewById(R.id.lblListFooter);
		lblListFooter.setTypeface(null, Typeface.BOLD);
		lblListFooter.setText(sectionFooter);

		return row;
	}
	/**
	 * Marks the view clickable and tags it with the row's position and data; the action list is
	 * didSelectAction, falling back to accessoryAction only when didSelectAction is null.
	 */
	private void bindRowTag(View v, int row_pos, int child_pos, int section_pos, JsonObject dict) {

        v.setClickable(true);
        v.setFocusable(true);

        // add additional info to be used to determine which row was clicked
        RowTag rowTag = new RowTag();
        rowTag.position = row_pos;
        rowTag.section = section_pos;
        rowTag.childIndex = child_pos;
        rowTag.rowDict = dict;		
        
        if (didSelectAction != null) {
            rowTag.actions = didSelectAction;
        } else if (accessoryAction != null) {
            rowTag.actions = accessoryAction;
        } else {
            rowTag.actions = null;
        }

        v.setTag(rowTag);
        
        // Each row gets its own detector; the listener below records the touched row in
        // selectedTag, selectedRow and rowDict before feeding the event to it, so a fling sees the
        // row it started on.
        final GestureDetector g=new GestureDetector(AppExeMain.getInstance(),new SwipeListener());
        v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				RowTag rowClickTag = (RowTag)v.getTag();
				selectedTag = rowClickTag;
					
				rowClickTag.selectedRow = rowClickTag.position;
				v.setTag(rowClickTag);
				if(rowClickTag.rowDict != null){
					rowDict = new DataMap(rowClickTag.rowDict);
					selectedRow = rowClickTag.position;
				}
				else {
					LogUtil.debug("rowClickTag.rowDict", "NULL");
				}
				
				// When the detector returns false, the clickable view's own touch handling still
				// takes the down event, which keeps the following move and up events coming here
				// so a fling can be seen.
				return g.onTouchEvent(event);
	                    
				}
		});
    }
	
	/**
	 * Reads one dataarray row into the shared fields that buildChildRow uses.
	 */
	protected void applyRowDefinition(final JsonObject itemData, final PageContext page) {
		DataMap dm = new DataMap(itemData);
		JsonObject rowDefDict = new JsonObject();
		
        // Known event names in actions set the matching action list; unknown names are ignored,
        // and lists not named keep their values from earlier rows.
        if (dm.containsKey("actions")) {
            rowDefDict = (JsonObject)(dm.get("actions"));
            String[] keys = rowDefDict.keys();
            for (String eventName : keys) {
                if (eventName.contentEquals("accessoryButtonTappedForRowWithIndexPath")) {
                    accessoryAction = (ActionList)rowDefDict.get("accessoryButtonTappedForRowWithIndexPath");
                }
                else if (eventName.contentEquals("didSelectRowAtIndexPath")) {
                    didSelectAction = (ActionList)rowDefDict.get("didSelectRowAtIndexPath");
                }
                else if (eventName.contentEquals("flickRL")) {
                	flickRLAction = (ActionList)rowDefDict.get("flickRL");
                }
                else if (eventName.contentEquals("flickLR")) {
                	flickLRAction = (ActionList)rowDefDict.get("flickLR");
                }
            }        
		}
		else {
			// Without actions only didSelectAction is cleared; accessory and flick lists keep
			// earlier values.
			rowDefDict = new JsonObject();
			didSelectAction = null;
		}

        int selectedLayoutId = 0;
        accessoryType = dm.getString("accessoryType");
        
        // check if custom properties are being used for row's display
        String rowCellstyle = dm.getString("CellStyle");
        // CellStyle picks the layout: subtitle, right-aligned, contact-form and custom map to
        // their layouts; default, missing or any other value gives rowdefault.
        if (rowCellstyle != null && rowCellstyle.contentEquals("default") == false) {
            if  (rowCellstyle.contentEquals("subtitle")) {
                selectedLayoutId = R.layout.rowsubtitle;
                layoutId = selectedLayoutId;
            }
            else if  (rowCellstyle.contentEquals("right-aligned")) {
                selectedLayoutId = R.layout.rowrightaligned;
                layoutId = selectedLayoutId;
            }
            else if  (rowCellstyle.contentEquals("contact-form")) {
                selectedLayoutId = R.layout.rowcontactform;
                layoutId = selectedLayoutId;
            }
            else if  (rowCellstyle.contentEquals("custom")) {
            	selectedLayoutId = R.layout.blanklist_accordian_tile;
            	layoutId = selectedLayoutId;
            }
            else {
            	layoutId = R.layout.rowdefault;
            }
            
            
        }
        else {
            layoutId = R.layout.rowdefault;
        }        

        detailText = dm.getString("detailText");
        mainText = dm.getString("mainText");

        // Heights are scaled by the page frame; without a height the row gets 50 unscaled.
        int height = 50;		// default height
        if (dm.containsKey("height")) {
        	height = ((NumberValue)dm.get("height")).intValue();
			height = ScreenAdapter.getInstance().scaleHeightByFrame(height, page.getFrame());
        }
        rowHeight = height;	//set height
        
        if(dm.containsKey("mainImage")) {
        	mainImage = (JsonObject)dm.get("mainImage");
        	imageName = PageUtils.getFormValue((JsonObject)dm.get("mainImage"), "filename");
        	// imageName keeps a value only when the filename holds a date placeholder, resolved
        	// against page data; otherwise it is null while mainImage still holds the image
        	// definition.
        	if(imageName != null && PageUtils.containsDatePlaceholder(imageName)) {
        		imageName = PageUtils.resolveValue(this.page.getPageData(), imageName, null);
        	}
        	else {
        		imageName = null;
        	}
        }
        else {
        	mainImage = null;
        	imageName = null;
        }
        
        // backgroundColor is reset to 0 for rows without one, so a colour never carries over from
        // an earlier row.
        if(dm.containsKey("backgroundColor")) {
        	JsonObject colorDict = (JsonObject)dm.get("backgroundColor");
        	backgroundColor = PropertyReader.getBackgroundColor(dm, 0);
        }
        else {
        	backgroundColor = 0;
        }
    }
	
	  private void renderActions(ViewGroup parentView, ActionList actions, JsonObject dict) {
      	// With a DataMap, each Fields entry that wraps uiParts is replaced by its first part and
      	// one with an empty uiParts list is dropped; a cast failure stops the scan and keeps the
      	// parts found so far.
      	if(dataMap != null) {
      		Value[] uiParts = actions.toArray();
      		ArrayList<JsonObject> uiPartsArray = new ArrayList<JsonObject>();
      		try {
          		int size = uiParts.length;
          		for(int i=0; i<size; i++) {
          			JsonObject obj = (JsonObject)uiParts[i];
          			if(obj.containsKey("uiParts") == true) {
          				ActionList al = (ActionList)obj.get("uiParts");
          				if(al.size() > 0) {
              				Value[] val = al.toArray();
              				obj = (JsonObject)val[0];
              				uiPartsArray.add(obj);
          				}
          			}
          			else
          				uiPartsArray.add(obj);
          		}
      		}
      		catch(Exception ex) {
      			ex.printStackTrace();
      		}
      		
      		ArrayList<Object> rowData = new ArrayList<Object>();
      		for(int i=0; i<uiPartsArray.size(); i++) {
  				ListItemData listData = new ListItemData();
  				// Parts for which createViewFromItem returns null are left out; the rest are added
  				// to the tile with the row's data and page data.
  				Object obj = MobListUtils.createViewFromItem(uiPartsArray.get(i), listData, dataMap, null, page, dict, null, -1, 0);
  				if(obj != null) {
  					rowData.add(obj);
  				}
      		}
      		
      		if(rowData != null) {
      			MobListUtils.addListItems((RelativeLayout)parentView, rowData, dict, page.getPageData(), page, false);
      		}
      	}
      	else {
  			// Without a DataMap the entries are built as plain page views and added to the tile.
  			ArrayList<Object> elementViews = ViewFactory.buildViews(AppMgr.getInstance().getContext(),
              actions.toArray(),
              page.navBarVisibility,
              page.tabBarVisibility, page, false, true);

  			PageUtils.addViewsToLayout(elementViews, (RelativeLayout) parentView);
      	}
      }

	  /**
	   * Publishes a row's data to the current page, then runs the given actions, if any, through
	   * ActionMgr.
	   */
	  private void runRowAction(int viewTag, Object view, ActionList actions) {
        // publish the row's data to the current page, then run the actions
  	  RowTag  rowTag = (RowTag)view;
        if(rowTag.rowData!=null){
        	currentRowDict = rowTag.rowData;
	        String[] keys;
	        JsonObject firstDict;
	        
	        keys = currentRowDict.keys();
	        
			// If the first value is exactly a JsonObject, that nested object becomes the page data
			// and its entries go to the system database; otherwise the whole row data does. The
			// match uses getClass, so a subclass takes the else branch.
			if (currentRowDict.get(keys[0]).getClass().equals(JsonObject.class)) {
	            firstDict = (JsonObject)currentRowDict.get(keys[0]);
				PageUtils.getCurrentPage().setPageData(firstDict);

				// push into system data base as well
				keys = firstDict.keys();
				for (String key : keys) {
					PageUtils.getCurrentPage().addSystemDatabaseEntry(key,
							firstDict.get(key));
				}

			} else {
				PageUtils.getCurrentPage().setPageData(currentRowDict);

				keys = currentRowDict.keys();
				for (String key : keys) {
					PageUtils.getCurrentPage().addSystemDatabaseEntry(key,
							currentRowDict.get(key));
				}

			}
        }
        
        if (actions != null && actions.size()>0)
            ActionMgr.getInstance().runAction(actions, 2);
    }
}
