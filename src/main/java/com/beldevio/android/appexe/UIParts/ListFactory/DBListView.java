/*
 * Renders database records as list rows in an abstract view whose subclasses supply loadData and
 * isPaginated. Rows are built by buildListLayout, appendRows or buildRowLayout. Each inflates the
 * configured cell layout, styles and sizes the row, attaches a RowTag and a gesture detector, and
 * fills labels through the bind method that matches cellLayout. renderList picks the builder from
 * viewMode for each cell definition, then runs any page action queued in EntryCache. nextRowIndex
 * is a cursor into rowDataStore shared by the builders, so repeated builds continue where the last
 * one stopped until reset rewinds it. Touches record the row in selectedRow2, and
 * SwipeGestureListener turns taps and horizontal flings into a one-entry selectedDataStore passed
 * to rowCallback; the progress dialog and Show more button are static, shared by all instances.
 */
package com.beldevio.android.appexe.UIParts.ListFactory;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.beldevio.android.appexe.Actions.ActionExecutor;
import com.beldevio.android.appexe.UIParts.BaseProperties;
import com.beldevio.android.appexe.UIParts.MobButton;
import com.beldevio.android.appexe.UIParts.listandtableview.ListItemData;
import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.UIParts.listandtableview.RowTag;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.EntryCache;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.LogUtil;

import data.DataMap;
import model.ActionList;
import model.JsonObject;
import model.Value;
import app.sound.ImageLoader;
import app.state.PlaceholderResolver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class DBListView extends ListBaseView
{
    /**
     * Static, so one dialog is shared by every list. Each showProgressDialog call replaces the
     * reference, and dismissProgressDialog acts on whichever dialog the field holds when its
     * delayed task runs.
     */
    public static ProgressDialog progressDialog;
    /**
     * Frame animation started on the spinner image inside the custom dialog layout.
     */
    public static AnimationDrawable loadingAnimation;
    /**
     * Holds the most recently built Show more button across all instances. appendRows hides it
     * before adding rows, so it must be non-null by then.
     */
    public static MobButton showMoreButton;
    protected static HashMap<String, ScrollView> scrollViews = new HashMap();
    /**
     * Maps a page ID to that page's rowDataStore; bindRecordList overwrites the entry each time it
     * binds a blank-list row.
     */
    public static HashMap<String, JsonObject> pageDataCache = new HashMap();
    public static boolean isLoading = false;
    /**
     * Last color applied to an alternating row by appendRows or buildListLayout.
     */
    private int lastBackgroundColor;
    /**
     * RowTag of the row last touched. It is written on every touch event and read by
     * SwipeGestureListener, so it must be set before the gesture detector handles the event.
     */
    private RowTag selectedRow2;
    /**
     * Spacer added after the rows. It is recreated at the end of each build and hidden at the
     * start of appendRows, which therefore needs an earlier build to have set it.
     */
    LinearLayout footerLayout;
    protected ArrayList<String> columnNames = new ArrayList();
    protected ArrayList<String> headerNames = new ArrayList();
    /**
     * Field definitions of a blank-list row. They are cleared and refilled from the row's Fields
     * array before bindRecordList turns them into views.
     */
    protected ArrayList<JsonObject> fieldRecords = new ArrayList();
    /**
     * Scope passed to MobListUtils when resolving bracketed references and building field views.
     */
    protected DataMap variableScope = new DataMap();
    /**
     * shownCount and totalCount decide hasMoreRows in showMoreRows; a totalCount of 0 suppresses
     * the Show more button in both builders.
     */
    protected int shownCount = 0;
    protected int totalCount = 0;
    /**
     * Index of the next record in rowDataStore to build. It advances once per row and is kept
     * between calls, so a later build only adds rows not built yet; reset sets it back to 0.
     */
    protected int nextRowIndex = 0;
    protected boolean hasMoreRows = false;
    /**
     * Copied into every RowTag created by attachRowTouchHandler.
     */
    protected String keyPrefix = "";
    protected BaseProperties baseProperties;
    protected PageContext page;


    /**
     * Starts the page with an empty data object shared by currentPageData and the page, and flags
     * it as a database page. applyTableAttributes then returns the page object used from here on.
     */
    public DBListView(Context context, JsonObject listData, PageContext parentPage, int defaultRowHeight)
    {
        super(context, listData, defaultRowHeight);
        this.baseProperties = new BaseProperties(parentPage);
        this.page = parentPage;

        JsonObject pageData = new JsonObject();
        this.currentPageData = pageData;
        this.page.setPageData(pageData);
        this.page.setDataBasePage(true);

        // Fixed view id 255 and a white background. rowHeight starts at 30 here, but the row
        // builders raise it to at least 40.
        setId(255);
        setBackgroundColor(Color.WHITE);
        this.selectedSection = -1;
        this.rowHeight = 30;
        this.page = applyTableAttributes(listData, this.page);

        // Runs after this.page has been replaced by the result of applyTableAttributes, so the
        // where clause is read from that page.
        resolveWhere();
    }
    
    /**
     * Builds one vertical block for the cell definition at recordIndex, with one inflated row per
     * entry in rowActionLists.get(recordIndex). Every row is bound against record "0" of
     * rowDataStore, which is why the gesture listener stores record "0" in view modes 3 and 5.
     */
    private LinearLayout buildRowLayout(int recordIndex)
    {
        LinearLayout rowsContainer = new LinearLayout(getContext());
        rowsContainer.setOrientation(LinearLayout.VERTICAL);
        
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Every block built here starts at height 40, whatever value the constructor set.
        this.rowHeight = 40;
        Value[] rowsArray = this.rowActionLists.get(recordIndex).toArray();
        for (int rowIdx = 0; rowIdx < rowsArray.length; rowIdx++)
        {
            // Cleared so a row whose attributes lack a text or image does not show the previous
            // row's values before applyRowAttributes reads this row's JSON.
            this.mainText = "";
            this.mainImageName = "";
            this.detailText = "";

            applyRowAttributes((JsonObject)rowsArray[rowIdx], this.page);
            

            // Inflated without a parent, so the layout params the row needs are set explicitly
            // below.
            View rowView = inflater.inflate(this.cellLayout, null);
            RelativeLayout row_id = (RelativeLayout)rowView.findViewById(R.id.row_id);

            RelativeLayout rowContents = (RelativeLayout)row_id.findViewById(R.id.rowContents);
            rowView.setBackgroundResource(R.drawable.listbgcolor_transblue);

            // Blank-list rows use rowHeight unscaled in FrameLayout params;
            // other layouts go through floatToInt with a floor of 40, so a rowHeight of 30 gives
            // floatToInt(40).
            rowView.setLayoutParams(this.cellLayout == R.layout.blanklist ? new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, this.rowHeight)
                    : this.rowHeight < 40 ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, PageUtils.floatToInt(40.0F))
                            : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, PageUtils.floatToInt(this.rowHeight)));

            // The edit icon is hidden on every row.
            ImageButton editMark = (ImageButton)rowView.findViewById(R.id.rowEditIcon);
            editMark.setVisibility(View.GONE);
            
            // Accessory setup uses the nextRowIndex cursor rather than rowIdx. Its returned id is
            // stored in the RowTag as editMode.
            int accessoryImageId = setupRowAccessory(row_id, this.accessoryAction, this.nextRowIndex, this.cellLayout, this.rowHeight, this.editingAccessoryType);
            attachRowTouchHandler(rowView, rowIdx, -1, accessoryImageId);

            // Gives the contents the same RowTag as the row, so both views resolve to the same
            // selection.
            rowContents.setTag(rowView.getTag());
            
            // Each bind call passes counter 0, so the record at key "0" supplies every bracketed
            // value in this block.
            if (this.cellLayout == R.layout.rowdefault) {
                bindDefaultRow(rowContents, 0);
            } else if(this.cellLayout == R.layout.rowrightaligned) {
                bindRightAlignedRow(row_id, 0);
            } else if(this.cellLayout == R.layout.rowsubtitle) {
                bindSubtitleRow(rowContents, 0);
            } else if(this.cellLayout == R.layout.rowcontactform) {
                bindTwoLineText(rowContents, 0);
            } else if (this.cellLayout == R.layout.blanklist) {
                // Blank-list rows carry their own Fields array. fieldRecords is refilled from it
                // so bindRecordList builds this row's fields and not the previous row's.
                ActionList rowFields = (ActionList)((JsonObject)rowsArray[rowIdx]).get("Fields");
                Value[] fieldsArray = rowFields.toArray();
                
                this.fieldRecords.clear();
                for (Value fieldValue : fieldsArray) {
                    this.fieldRecords.add((JsonObject)fieldValue);
                }
                
                bindRecordList(rowContents, getContext());
            }

            rowsContainer.addView(rowView);
        }
        return rowsContainer;
    }
    
    /**
     * Posts to the UI thread because Android views and dialogs may only be changed there. It
     * dismisses the shared dialog, with that method's 500 ms delay, and hides the shared Show more
     * button if one exists.
     */
    public static void hideLoading()
    {
        AppExeMain.getInstance().runOnUiThread(new Runnable()
        {
            public void run()
            {
                DBListView.dismissProgressDialog();
                if (DBListView.showMoreButton != null)
                {
                    DBListView.showMoreButton.setVisibility(View.GONE);
                }
            }
        });
    }
    
    /**
     * Creates a new non-cancelable dialog on each call and overwrites the static reference, so an
     * earlier dialog still on screen can no longer be reached through it.
     */
    public static void showProgressDialog() {
        try {
            progressDialog = new ProgressDialog(AppExeMain.getInstance());
            progressDialog.setTitle("wait..");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // The custom content is set after show(), because the dialog installs its own layout
            // when first shown and that would replace content set earlier.
            progressDialog.setContentView(R.layout.customizeprogressdialog);

            ImageView animation_frame1 = (ImageView)progressDialog.findViewById(R.id.main_progress);
            animation_frame1.setBackgroundResource(R.drawable.indicator_gray);
            TextView txt = (TextView)progressDialog.findViewById(R.id.textView111);
            txt.setText("Please wait...");

            // Any exception in these steps is swallowed. If it happens after show(), the dialog
            // stays up without the custom text or animation.
            loadingAnimation = (AnimationDrawable)animation_frame1.getBackground();
            loadingAnimation.start();
        } catch (Exception ignored) {}
    }
    
    /**
     * Fills the two labels of a contact-form row from mainText and detailText. Values come from
     * the record stored under the string form of counter, which is null when no record is there.
     */
    private void bindTwoLineText(RelativeLayout convertView, int counter)
    {
        String title = null;
        String subTitle = null;
        JsonObject currentRecord = null;

        if (this.rowDataStore.containsKey(Integer.toString(counter))) {
            currentRecord = (JsonObject)this.rowDataStore.get(Integer.toString(counter));
        }
    
        if (this.mainText != null) {
            if (PageUtils.containsDatePlaceholder(this.mainText)) {
                // Brackets are stripped before resolving, so "[Name]" is looked up as "Name"
                // against the record and variableScope. When containsDatePlaceholder reports
                // false, the text is shown literally.
                String tempMainText = this.mainText.replace("[", "").replace("]", "");
                title = MobListUtils.resolveReference(currentRecord, this.variableScope, tempMainText);
            } else {
                title = this.mainText;
            }
        }
        
        if (this.detailText != null) {
            if (PageUtils.containsDatePlaceholder(this.detailText))
            {
                String tempDetailText = this.detailText.replace("[", "").replace("]", "");
                subTitle = MobListUtils.resolveReference(currentRecord, this.variableScope, tempDetailText);
            }
            else
            {
                subTitle = this.detailText;
            }
        }
        
        // A label gets null when its attribute is null.
        MobListUtils.setContactFormLabels(convertView, title, subTitle, this.rowHeight);
    }
    
    /**
     * Builds the field views for a blank-list row and adds them to the row. The record at the
     * nextRowIndex cursor, or an empty object if there is none, goes to addListItems as the row's
     * data.
     */
    private void bindRecordList(RelativeLayout convertView, Context context) {
        ArrayList<Object> items = buildRecordList(context);
        JsonObject collection = new JsonObject();
        if (this.rowDataStore.containsKey(Integer.toString(this.nextRowIndex))) {
            collection = (JsonObject)this.rowDataStore.get(Integer.toString(this.nextRowIndex));
        }
            
        // Publishes this list's rowDataStore under the page ID, replacing any earlier entry for
        // that page.
        pageDataCache.put(this.page.getPageID(), this.rowDataStore);

        if (items != null) {
            MobListUtils.addListItems(convertView, items, collection, this.page.getPageData(), this.page, false);
        }
    }

    /**
     * Default row: the title comes from mainText, and the subtitle from the record field named by
     * mainImageName.
     */
    private void bindDefaultRow(RelativeLayout convertView, int counter)
    {
        String title = null;
        String subTitle = null;
        JsonObject currentRecord = null;

        if (this.rowDataStore.containsKey(Integer.toString(counter))) {
            currentRecord = (JsonObject)this.rowDataStore.get(Integer.toString(counter));
        }
        
        // The subtitle is read only when a record exists at counter.
        if ((this.mainImageName != null) && (this.mainImageName.length() > 0) && (currentRecord != null) && (currentRecord.containsKey(this.mainImageName))) {
            subTitle = PageUtils.getFormValue(currentRecord, this.mainImageName);
        }
        
        if (this.mainText != null) {
            if (PageUtils.containsDatePlaceholder(this.mainText)) {
                // Unlike the other binders, this keeps the brackets and gives
                // PageUtils.resolveValue the whole text, without variableScope.
                title = PageUtils.resolveValue(currentRecord, this.mainText, null);
            } else {
                title = this.mainText;
            }
        }
        
        MobListUtils.setDefaultRowLabels(convertView, title, subTitle, this.rowHeight);
    }
    
    /**
     * Resolves text the same way as bindTwoLineText, but passes the outer row_id layout to the
     * label helper instead of rowContents.
     */
    private void bindRightAlignedRow(RelativeLayout row_id, int counter)
    {
        String mainText = null;
        String detailText = null;
        JsonObject currentRecord = null;


        if (this.rowDataStore.containsKey(Integer.toString(counter))) {
            currentRecord = (JsonObject)this.rowDataStore.get(Integer.toString(counter));
        }
        

        if (this.mainText != null) {
            if (PageUtils.containsDatePlaceholder(this.mainText)) {
                String tempMainText = this.mainText.replace("[", "").replace("]", "");
                mainText = MobListUtils.resolveReference(currentRecord, this.variableScope, tempMainText);
            } else {
                mainText = this.mainText;
            }
        }
        
        if (this.detailText != null) {
            if (PageUtils.containsDatePlaceholder(this.detailText)) {
                String tempDetailText = this.detailText.replace("[", "").replace("]", "");
                detailText = MobListUtils.resolveReference(currentRecord, this.variableScope, tempDetailText);
            } else {
                detailText = this.detailText;
            }
        }
        
        MobListUtils.setRightAlignedRowLabels(row_id, mainText, detailText, this.rowHeight);
    }
    
    /**
     * Subtitle row with image, title and subtitle. For an image name of "[Photo]", the record's
     * Photo field is used when present; otherwise "[Photo]" itself, brackets included, goes to the
     * helper.
     */
    private void bindSubtitleRow(RelativeLayout convertView, int counter)
    {
        String mainImage = null;
        String title = null;
        String subTitle = null;
        JsonObject currentRecord = null;


        if (this.rowDataStore.containsKey(Integer.toString(counter))) {
            currentRecord = (JsonObject)this.rowDataStore.get(Integer.toString(counter));
        }
        
        if ((this.mainImageName != null) && (this.mainImageName.length() > 0)) {
            String tempImageName = this.mainImageName.replace("[", "").replace("]", "");
            // Without a record at counter, the image name is used as given.
            if ((currentRecord != null) && currentRecord.containsKey(tempImageName)) {
                mainImage = PageUtils.getFormValue(currentRecord, tempImageName);
            } else {
                mainImage = this.mainImageName;
            }
        }

        if (this.mainText != null) {
            if (PageUtils.containsDatePlaceholder(this.mainText)) {
                String tempMainText = this.mainText.replace("[", "").replace("]", "");
                title = MobListUtils.resolveReference(currentRecord, this.variableScope, tempMainText);
            } else {
                title = this.mainText;
            }
        }
        
        if (this.detailText != null) {
            if (PageUtils.containsDatePlaceholder(this.detailText)) {
                String tempDetailText = this.detailText.replace("[", "").replace("]", "");
                subTitle = MobListUtils.resolveReference(currentRecord, this.variableScope, tempDetailText);
            } else {
                subTitle = this.detailText;
            }
        }
        
        MobListUtils.setSubtitleRowLabels(convertView, title, subTitle, mainImage, this.rowHeight);
    }
    
    /**
     * Works in two passes. First PageUtils.resolveValue fills values from sourceRecord when
     * containsDatePlaceholder matches. Then PlaceholderResolver.resolve, with null as its second
     * argument, handles whatever is still reported as substitutable; text matching neither pass
     * comes back unchanged.
     */
    private String resolveTemplate(String templateText, JsonObject sourceRecord) {
        String result = null;

        if (PageUtils.containsDatePlaceholder(templateText)) {
            result = PageUtils.resolveValue(sourceRecord, templateText, null);
        } else {
            result = templateText;
        }
        
        if (PlaceholderResolver.isSubstitutable(result)) {
            result = PlaceholderResolver.resolve(result, null);
        }
        
        return result;
    }
    
    /**
     * Stores a RowTag on the row carrying its index, section, the accessory id as editMode, the
     * row actions, the table name and keyPrefix. All touches on the row then go through a
     * GestureDetector driven by SwipeGestureListener.
     */
    private void attachRowTouchHandler(View rowView, int rowIndex, int sectionIndex, int editMode) {
        // A clickable view consumes the down event in its own onTouchEvent. That keeps the move
        // and up events the detector needs for flings and taps arriving, even when the detector
        // returns false.
        rowView.setClickable(true);
        rowView.setFocusable(true);
        
        final RowTag selectedRow = new RowTag();
        selectedRow.rowIndex = rowIndex;
        selectedRow.editMode = editMode;
        selectedRow.sectionIndex = sectionIndex;
        
        // Each action is copied only when set. flickLeftRightAction goes to defaultAction and
        // flickRightLeftAction to selectAction.
        if ((this.didSelectAction != null))
        {
            selectedRow.action = this.didSelectAction;
        }
        if (this.flickLeftRightAction != null)
        {
            selectedRow.defaultAction = this.flickLeftRightAction;
        }
        if (this.flickRightLeftAction != null)
        {
            selectedRow.selectAction = this.flickRightLeftAction;
        }
        selectedRow.tableName = this.page.getTablename();
        selectedRow.keyPrefix = this.keyPrefix;

        rowView.setTag(selectedRow);
        
        final GestureDetector detector = new GestureDetector(AppExeMain.getInstance(), new SwipeGestureListener());
        rowView.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View touchedView, MotionEvent event)
            {
                // Every event, not just the down event, updates the selection before the detector
                // sees it, because SwipeGestureListener reads the row through getSelectedRow.
                RowTag selectedRow = (RowTag)touchedView.getTag();
                DBListView.setSelectedRow(DBListView.this, selectedRow);

                selectedRow.selectedIndex = selectedRow.rowIndex;
                touchedView.setTag(selectedRow);
                
                return detector.onTouchEvent(event);
            }
        });
    }
    
    /**
     * Dismisses the shared dialog 500 ms later, and only if it is still showing then. The field is
     * read when the task runs, so a dialog created in the meantime is the one dismissed.
     */
    public static void dismissProgressDialog()
    {
        if (progressDialog != null)
        {
            try
            {
                // new Handler() binds to the calling thread's Looper and throws on a thread
                // without one; the catch then dismisses the dialog at once.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        if (DBListView.progressDialog.isShowing()) {
                            DBListView.progressDialog.dismiss();
                        }
                    }
                }, 500L);
            }
            catch (Exception exception)
            {
                progressDialog.dismiss();
            }
        }
    }
    
    /**
     * Takes the action list queued in EntryCache under this page's name and, if it has entries,
     * runs it with executeSkippingConditions. renderList calls it once after its loop, even when
     * the loop stopped on an exception.
     */
    private void runPageAction() {
        EntryCache cache = EntryCache.getInstance();
        
        ActionList pageActionList = cache.takeQueued(this.page.getPageName());
        if ((pageActionList != null) && (pageActionList.size() > 0)) {
            new ActionExecutor(pageActionList).executeSkippingConditions();
        }
    }
    
    /**
     * Static accessors for an instance's selectedRow2, used by the anonymous touch listener and by
     * SwipeGestureListener.
     */
    static RowTag getSelectedRow(DBListView activity) {
        return activity.selectedRow2;
    }
    
    static void setSelectedRow(DBListView activity, RowTag selectedRow) {
        activity.selectedRow2 = selectedRow;
    }
    
    // Replaces each [field] in the text with the record's value, or "test" when the value is missing.
    public static String replacePlaceholders(String workingText, JsonObject currentRecord) {
        // Each pass takes the first "[" and the first "]". For "Hi [Name], [Age]" with Name=Ann
        // and Age missing, the first pass gives "Hi Ann, [Age]" and the second "Hi Ann, test". A
        // "[" inside an inserted value is processed in a later pass.
        String mainText = workingText;
        StringBuilder mainTextBuilder = new StringBuilder(workingText);
        
        while (mainText.contains("["))
        {
            int placeholderStart = mainText.indexOf("[");
            // Adding 1 makes the end exclusive, so the copied span includes the closing bracket.
            int placeholderEnd = mainText.indexOf("]") + 1;
            
            char[] buffer = new char[placeholderEnd - placeholderStart];
            mainText.getChars(placeholderStart, placeholderEnd, buffer, 0);
            
            mainTextBuilder.delete(placeholderStart, placeholderEnd);

            String fieldName = new String(buffer).replace("[", "").replace("]", "");
            String replacementValue = PageUtils.getFormValue(currentRecord, fieldName);
            if (replacementValue == null) {
                replacementValue = "test";
            }
            mainTextBuilder.insert(placeholderStart, replacementValue);
            mainText = mainTextBuilder.toString();
        }
        
        return mainText;
    }
    
    /**
     * Builder for view modes 2 and 4. It applies the cell definition's attributes once, refills
     * fieldRecords for blank lists, then builds one row per remaining record through
     * buildListLayout and tags the block with its collection index.
     */
    private LinearLayout buildPageRows(int collectionIndex) {
        JsonObject rowTemplate = this.recordCellDefs.get(collectionIndex);

        applyRowAttributes(rowTemplate, this.page);

        if (this.cellLayout == R.layout.blanklist) {
            ActionList rowFields = (ActionList)rowTemplate.get("Fields");
            Value[] fieldsArray = rowFields.toArray();
            
            this.fieldRecords.clear();
            for (Value fieldValue : fieldsArray) {
                this.fieldRecords.add((JsonObject)fieldValue);
            }
        }
        
        LinearLayout builtRows = buildListLayout();
        builtRows.setTag(Integer.valueOf(collectionIndex));

        return builtRows;
    }
    
    /**
     * Builder for view modes 3 and 5. It delegates to buildRowLayout, which builds rows from the
     * definition's rowActionLists and refills fieldRecords per row itself, then tags the block
     * with its index.
     */
    private LinearLayout buildIndexedRows(int collectionIndex)
    {
        if (this.cellLayout == R.layout.blanklist) {
            JsonObject rowTemplate = this.recordCellDefs.get(collectionIndex);
            ActionList rowFields = (ActionList)rowTemplate.get("Fields");
            Value[] fieldsArray = rowFields.toArray();
            
            this.fieldRecords.clear();
            for (Value fieldValue : fieldsArray) {
                this.fieldRecords.add((JsonObject)fieldValue);
            }
        }
        
        LinearLayout rowsContainer = buildRowLayout(collectionIndex);
        rowsContainer.setTag(Integer.valueOf(collectionIndex));

        return rowsContainer;
    }
    
    /**
     * Turns each field definition into a view object through MobListUtils.createViewFromItem,
     * using a fresh ListItemData each time. Null results are dropped, so an empty fieldRecords
     * gives an empty list, not null.
     */
    private ArrayList<Object> buildRecordList(Context context)
    {
        ArrayList<Object> objectList = new ArrayList();
        for (int fieldIndex = 0; fieldIndex < this.fieldRecords.size(); fieldIndex++) {
            ListItemData itemData = new ListItemData();
            Object item = MobListUtils.createViewFromItem(this.fieldRecords.get(fieldIndex), itemData, this.variableScope, this.rowCallback, this.page, null, null, -1, 0);

            if (item != null) {
                objectList.add(item);
            }
        }
        
        return objectList;
    }

    /**
     * Acts only on paginated lists. It removes the Show more button, found anywhere under the list
     * view, and recomputes hasMoreRows: shownCount 20 of totalCount 50 keeps it true, and 50 of 50
     * makes it false.
     */
    public void showMoreRows()
    {
        if (isPaginated())
        {
            // 65535 is the id given to the "Show more" button
            MobButton showMore = (MobButton)getListView().findViewById(65535);
            if (showMore != null)
            {
                getListView().removeView(showMore);
            }
            
            this.hasMoreRows = (this.shownCount < this.totalCount);
        }
    }

    /**
     * Clears all views, rewinds the row cursor and shown count, and replaces both data stores
     * before loadData runs. The next build therefore starts at record 0 with no selection.
     */
    public void reset()
    {
        getListView().removeAllViews();
        this.nextRowIndex = 0;
        this.shownCount = 0;
        this.rowDataStore = new DataMap();
        this.selectedDataStore = new DataMap();
        
        loadData();
    }
    
    protected abstract boolean loadData();

    protected abstract boolean isPaginated();
    
    /**
     * Prefers the data of the page PageUtils reports as current. It falls back to this list's own
     * page data when that lookup throws or returns null, then passes the where text through
     * resolveTemplate.
     */
    protected String resolveWhere () {
        String where = this.page.getWhere();
        JsonObject pDate = null;
        
        try {
            pDate = PageUtils.getCurrentPage().getPageData();
        } catch (Exception ignored) {}
        
        if (pDate == null) {
            pDate = this.page.getPageData();
        }
        
        if (pDate != null) {
            where = resolveTemplate(where, pDate);
        }

        return where;
    }
    
    public JsonObject getCurrentData()
    {
        return this.currentPageData;
    }

    /**
     * Appends the remaining records to an existing container. It hides the previous footer and
     * Show more button, then builds rows from nextRowIndex to the end of rowDataStore the same way
     * buildListLayout does. It then adds a new button if more rows remain, adds a new footer and
     * dismisses the progress dialog. footerLayout and showMoreButton must already be non-null.
     */
    protected LinearLayout appendRows(LinearLayout rowsContainer) {
        LayoutInflater inflater = (LayoutInflater)AppMgr.getInstance().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.footerLayout.setVisibility(View.GONE);
        showMoreButton.setVisibility(View.GONE);
        while ((this.nextRowIndex < this.rowDataStore.size())) {
            View rowView = inflater.inflate(this.cellLayout, null);

            RelativeLayout row_id = (RelativeLayout)rowView.findViewById(R.id.row_id);
            RelativeLayout rowContents = (RelativeLayout)row_id.findViewById(R.id.rowContents);
            
            ImageButton editMark = (ImageButton)rowView.findViewById(R.id.rowEditIcon);
            editMark.setVisibility(View.GONE);

            // Even indexes use the first color or image set and odd indexes the second, so rows 0,
            // 2 and 4 take set 1. A set that has a filename uses the image instead of the color.
            if (this.alternatingRows) {
                if (this.nextRowIndex % 2 == 0) {
                    if (!this.alternatingRowImages1.containsKey("filename")) {
                        this.lastBackgroundColor = PageUtils.parseColor(this.alternatingRowColors1, 1);
                        rowView.setBackgroundColor(this.lastBackgroundColor);
                    } else {
                        String path1 = PageUtils.getFormValue(this.alternatingRowImages1, "filename");
                        String path1Ext = PageUtils.getFormValue(this.alternatingRowImages1, "fileext");
                        try {
                            // Loads the asset "filename.fileext" and wraps its bitmap again with
                            // this view's resources. On IOException the error is logged and the
                            // row keeps its inflated background.
                            BitmapDrawable tempRowImage1 = (BitmapDrawable)Drawable.createFromStream(AppExeMain.getInstance().getAssets().open(path1 + "." + path1Ext), null);
                            Bitmap tempBitmap = tempRowImage1.getBitmap();
                            BitmapDrawable row1Image = new BitmapDrawable(getResources(), tempBitmap);
                            if (this.rowBackgroundImageRepeat) {
                                row1Image.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                            }
                            rowView.setBackground(row1Image);
                        }
                        catch (IOException ioException)
                        {
                            LogUtil.logException(ioException);
                        }
                    }


                }
                else if (!this.alternatingRowImages2.containsKey("filename")) {
                    this.lastBackgroundColor = PageUtils.parseColor(this.alternatingRowColors2, 1);
                    rowView.setBackgroundColor(this.lastBackgroundColor);
                }
                else {
                    String path2 = PageUtils.getFormValue(this.alternatingRowImages2, "filename");
                    String path2Ext = PageUtils.getFormValue(this.alternatingRowImages2, "fileext");
                    try {
                        BitmapDrawable tempRowImage2 = (BitmapDrawable)Drawable.createFromStream(AppExeMain.getInstance().getAssets().open(path2 + "." + path2Ext), null);
                        Bitmap tempBitmap = tempRowImage2.getBitmap();
                        BitmapDrawable row2Image = new BitmapDrawable(getResources(), tempBitmap);
                        if (this.rowBackgroundImageRepeat) {
                            row2Image.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                        }
                        rowView.setBackground(row2Image);
                    }
                    catch (IOException ioException)
                    {
                        LogUtil.logException(ioException);
                    }
                }
            } else {
                rowView.setBackgroundColor(this.rowBackgroundColor);
            }
            
            // Height rules, checked in order: flexible pages wrap content; blank lists use
            // rowHeight as raw pixels; heights under 40 are raised to 40 and saved back, so later
            // rows and the accessory see 40; all others go through floatToInt.
            if (pageFlexibleHeight.equalsIgnoreCase("true")) {
                rowView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            } else if (this.cellLayout == R.layout.blanklist) {
                rowView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, this.rowHeight));
            } else if (this.rowHeight < 40) {
                this.rowHeight = 40;
                rowView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, PageUtils.floatToInt(40.0F)));
            } else {
                rowView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, PageUtils.floatToInt(this.rowHeight)));
            }

            int accessoryImageId = setupRowAccessory(row_id, this.accessoryAction, this.nextRowIndex, this.cellLayout, this.rowHeight, this.editingAccessoryType);
            attachRowTouchHandler(rowView, this.nextRowIndex, -1, accessoryImageId);
            
            rowContents.setTag(rowView.getTag());
            
            // Binds with the row's own index, unlike buildRowLayout, which always uses 0.
            if (this.cellLayout == R.layout.rowdefault) {
                bindDefaultRow(rowContents, this.nextRowIndex);
            } else if(this.cellLayout == R.layout.rowsubtitle) {
                bindSubtitleRow(rowContents, this.nextRowIndex);
            } else if(this.cellLayout == R.layout.rowrightaligned) {
                bindRightAlignedRow(row_id, this.nextRowIndex);
            } else if(this.cellLayout == R.layout.rowcontactform) {
                bindTwoLineText(rowContents, this.nextRowIndex);
            } else if (this.cellLayout == R.layout.blanklist) {
                bindRecordList(rowContents, rowView.getContext());
            }
            
            rowsContainer.addView(rowView);
            // A separator follows every row.
            rowsContainer.addView(MobListUtils.createSeparatorView());

            // Advancing the shared cursor ends the loop and lets a later call resume after this
            // row.
            this.nextRowIndex += 1;
        }
        
        // Requires a nonzero total and hasMoreRows. The new button replaces the static reference
        // and carries the id that showMoreRows searches for.
        if (this.totalCount != 0 && hasMoreRows)
        {
            showMoreButton = new MobButton(AppMgr.getInstance().getContext(), true);
            showMoreButton.setText("Show more");
            showMoreButton.setId(65535);
            showMoreButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // The dialog is shown before showMoreRows runs; appendRows dismisses it once
                    // rows are added.
                    DBListView.showProgressDialog();
                    DBListView.this.showMoreRows();
                }
            });
            showMoreButton.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            rowsContainer.addView(showMoreButton);
        }
        
        this.footerLayout = new LinearLayout(AppMgr.getInstance().getContext());
        this.footerLayout.setOrientation(LinearLayout.VERTICAL);
        if (pageFlexibleHeight.equalsIgnoreCase("true"))
        {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // On flexible pages the footer wraps its content and has a 100 px bottom margin.
            params.setMargins(0, 0, 0, 100);
            this.footerLayout.setLayoutParams(params);
        }
        else
        {
            // Footer spacer height depends on the screen size in pixels
            int dpHeight = AppMgr.getInstance().getContext().getResources().getDisplayMetrics().heightPixels;
            int dpWidth = AppMgr.getInstance().getContext().getResources().getDisplayMetrics().widthPixels;
            
            int heightWeght = 0;
            // The tests run top to bottom and the first match wins. A 720x1280 screen gives 70
            // through the second test, 1080x2340 gives 135, 1440x3200 gives 145, and a 1600-wide
            // screen matches none and gets 0.
            if ((dpWidth <= 480) && (dpHeight > 750)) {
                heightWeght = 80;
            } else if (((dpWidth <= 540) && (dpHeight > 800)) || ((dpWidth <= 720) && (dpHeight > 1100))) {
                heightWeght = 70;
            } else if ((dpWidth <= 1080) && (dpHeight > 1700)) {
                heightWeght = 135;
            } else if ((dpWidth <= 1440) && (dpHeight > 2050)) {
                heightWeght = 145;
            } else {
                heightWeght = 0;
            }
            
            this.footerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightWeght));
        }
        rowsContainer.addView(this.footerLayout);
        // Closes the dialog opened by the Show more click, after its 500 ms delay.
        dismissProgressDialog();
        return rowsContainer;
    }

    /**
     * Builds one block per cell definition and chooses the builder by viewMode: 2 and 4 use
     * buildPageRows, 3 and 5 use buildIndexedRows. Any other mode replaces the list's contents
     * with a blank layout.
     */
    protected void renderList() {
        int collectionIndex = 0;
        int collectionSize = this.recordCellDefs.size();
        while(collectionIndex < collectionSize) {
            try {
                LinearLayout builtRows = null;
                switch(this.viewMode) {
                    case 2:
                    case 4:
                        builtRows = buildPageRows(collectionIndex);
                        break;

                    case 3:
                    case 5:
                        builtRows = buildIndexedRows(collectionIndex);
                        break;
                }

                int queryResultIndex = 0;
                // A null block means the view mode matched neither case.
                if(builtRows == null) {
                    getListView().removeAllViews();
                    getListView().addView(MobListUtils.createRowsLayout(R.layout.blanklist), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                } else {
                    builtRows.setId(160);

                    // Unless tableStyle is 1, the list view is cleared before each block, so only
                    // the last block and its title and footer remain. Style 1 stacks the blocks.
                    if (this.tableStyle != 1) {
                        getListView().removeAllViews();
                    }
            
                    if ((this.title != null) && (this.title.length() > 0)) {
                        TextView headerText = MobListUtils.createBoldTextView(this.title);
                        // The title uses createRowLayoutParams with 0, and the footer text below
                        // uses 1.
                        LinearLayout.LayoutParams layoutParams = createRowLayoutParams(queryResultIndex, true);
                        getListView().addView(headerText, layoutParams);
                    }
                    
                    if(this.tableStyle == 1) {
                        // Blocks in style 1 get a gray-white-gray vertical gradient with corner
                        // radius 10, which is passed with the block to ImageLoader.showOnUiThread.
                        int[] settings = {Color.GRAY, Color.WHITE, Color.GRAY};
                        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, settings);
                        gradientDrawable.setAlpha(255);
                        gradientDrawable.setCornerRadius(10.0F);
                        
                        ImageLoader.showOnUiThread(builtRows, gradientDrawable);
                        getListView().addView(builtRows, getListLayoutParam());
                    } else {
                        LogUtil.debug("devlog", "createDBTableList list is added plain");
                        getListView().addView(builtRows, getListLayoutParam());

                        LogUtil.debug("devlog", "createDBTableList list.getChildCount() : " + builtRows.getChildCount());
                        LogUtil.debug("devlog", "createDBTableList getListView().getChildCount() : " + getListView().getChildCount());
                    }
                    if ((this.footer != null) && (this.footer.length() > 0)) {
                        TextView footerTextView = MobListUtils.createTextView(this.footer);
                        LinearLayout.LayoutParams footerlayoutParams = createRowLayoutParams(1, true);
                        getListView().addView(footerTextView, footerlayoutParams);
                    }
                }
                collectionIndex++;
            } catch (Exception exception) {
                LogUtil.logException(exception);
                break;
            }
        }
        runPageAction();
    }
    
    /**
     * Builds a new container holding the rows from nextRowIndex to the end of rowDataStore, styled
     * and bound as in appendRows. It adds a Show more button when more rows remain and a footer
     * spacer. Unlike appendRows, it does not hide the previous footer or button and leaves the
     * progress dialog open.
     */
    protected LinearLayout buildListLayout()
    {
        LinearLayout rowsContainer = new LinearLayout(getContext());
        rowsContainer.setOrientation(LinearLayout.VERTICAL);
        rowsContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        
        LayoutInflater inflater = (LayoutInflater)AppMgr.getInstance().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // When the cursor already equals the store size, no rows are built and the container holds
        // only the button and the footer.
        while ((this.nextRowIndex < this.rowDataStore.size())) {
            View rowView = inflater.inflate(this.cellLayout, null);

            RelativeLayout row_id = (RelativeLayout)rowView.findViewById(R.id.row_id);
            RelativeLayout rowContents = (RelativeLayout)row_id.findViewById(R.id.rowContents);

            ImageButton editMark = (ImageButton)rowView.findViewById(R.id.rowEditIcon);
            editMark.setVisibility(View.GONE);

            if (this.alternatingRows) {
                if (this.nextRowIndex % 2 == 0) {
                    if (!this.alternatingRowImages1.containsKey("filename")) {
                         this.lastBackgroundColor = PageUtils.parseColor(this.alternatingRowColors1, 1);
                        rowView.setBackgroundColor(this.lastBackgroundColor);
                    } else {
                        String path1 = PageUtils.getFormValue(this.alternatingRowImages1, "filename");
                        String path1Ext = PageUtils.getFormValue(this.alternatingRowImages1, "fileext");
                        try {
                            BitmapDrawable tempRowImage1 = (BitmapDrawable)Drawable.createFromStream(AppExeMain.getInstance().getAssets().open(path1 + "." + path1Ext), null);
                            Bitmap tempBitmap = tempRowImage1.getBitmap();
                            BitmapDrawable row1Image = new BitmapDrawable(getResources(), tempBitmap);
                            if (this.rowBackgroundImageRepeat) {
                                row1Image.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                            }
                            rowView.setBackground(row1Image);
                        }
                        catch (IOException ioException)
                        {
                            LogUtil.logException(ioException);
                        }
                    }

                }
                else if (!this.alternatingRowImages2.containsKey("filename")) {
                    this.lastBackgroundColor = PageUtils.parseColor(this.alternatingRowColors2, 1);
                    rowView.setBackgroundColor(this.lastBackgroundColor);
                }
                else {
                    String path2 = PageUtils.getFormValue(this.alternatingRowImages2, "filename");
                    String path2Ext = PageUtils.getFormValue(this.alternatingRowImages2, "fileext");
                    try {
                        BitmapDrawable tempRowImage2 = (BitmapDrawable)Drawable.createFromStream(AppExeMain.getInstance().getAssets().open(path2 + "." + path2Ext), null);
                        Bitmap tempBitmap = tempRowImage2.getBitmap();
                        BitmapDrawable row2Image = new BitmapDrawable(getResources(), tempBitmap);
                        if (this.rowBackgroundImageRepeat) {
                            row2Image.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                        }
                        rowView.setBackground(row2Image);
                    }
                    catch (IOException ioException)
                    {
                        LogUtil.logException(ioException);
                    }
                }
            } else {
                rowView.setBackgroundColor(this.rowBackgroundColor);
            }
            
            if (pageFlexibleHeight.equalsIgnoreCase("true")) {
                rowView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            } else if (this.cellLayout == R.layout.blanklist) {
                rowView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, this.rowHeight));
            } else if (this.rowHeight < 40) {
                this.rowHeight = 40;
                rowView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, PageUtils.floatToInt(40.0F)));
            } else {
                rowView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, PageUtils.floatToInt(this.rowHeight)));
            }

            int accessoryImageId = setupRowAccessory(row_id, this.accessoryAction, this.nextRowIndex, this.cellLayout, this.rowHeight, this.editingAccessoryType);
            attachRowTouchHandler(rowView, this.nextRowIndex, -1, accessoryImageId);
            
            rowContents.setTag(rowView.getTag());
            
            if (this.cellLayout == R.layout.rowdefault) {
                bindDefaultRow(rowContents, this.nextRowIndex);
            } else if(this.cellLayout == R.layout.rowsubtitle) {
                bindSubtitleRow(rowContents, this.nextRowIndex);
            } else if(this.cellLayout == R.layout.rowrightaligned) {
                bindRightAlignedRow(row_id, this.nextRowIndex);
            } else if(this.cellLayout == R.layout.rowcontactform) {
                bindTwoLineText(rowContents, this.nextRowIndex);
            } else if (this.cellLayout == R.layout.blanklist) {
                bindRecordList(rowContents, rowView.getContext());
            }
            
            rowsContainer.addView(rowView);
            rowsContainer.addView(MobListUtils.createSeparatorView());

            this.nextRowIndex += 1;
        }
        
        if (this.totalCount != 0 && hasMoreRows)
        {
            showMoreButton = new MobButton(AppMgr.getInstance().getContext(), true);
            showMoreButton.setText("Show more");
            showMoreButton.setId(65535);
            showMoreButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    DBListView.showProgressDialog();
                    DBListView.this.showMoreRows();
                }
            });
            showMoreButton.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            rowsContainer.addView(showMoreButton);
        }
        
        this.footerLayout = new LinearLayout(AppMgr.getInstance().getContext());
        this.footerLayout.setOrientation(LinearLayout.VERTICAL);
        if (pageFlexibleHeight.equalsIgnoreCase("true"))
        {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 100);
            this.footerLayout.setLayoutParams(params);
        }
        else
        {
            // Footer spacer height depends on the screen size in pixels
            int dpHeight = AppMgr.getInstance().getContext().getResources().getDisplayMetrics().heightPixels;
            int dpWidth = AppMgr.getInstance().getContext().getResources().getDisplayMetrics().widthPixels;
            
            int heightWeght = 0;
            if ((dpWidth <= 480) && (dpHeight > 750)) {
                heightWeght = 80;
            } else if (((dpWidth <= 540) && (dpHeight > 800)) || ((dpWidth <= 720) && (dpHeight > 1100))) {
                heightWeght = 70;
            } else if ((dpWidth <= 1080) && (dpHeight > 1700)) {
                heightWeght = 135;
            } else if ((dpWidth <= 1440) && (dpHeight > 2050)) {
                heightWeght = 145;
            } else {
                heightWeght = 0;
            }
            
            this.footerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightWeght));
        }
        rowsContainer.addView(this.footerLayout);
        return rowsContainer;
    }
    
    /**
     * Turns gestures on a row into selection updates and rowCallback calls, using the RowTag the
     * touch listener stored in selectedRow2.
     */
    class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Only lists with at least one flick action react to flings; otherwise the base
            // handler's result is returned.
            if ((DBListView.this.flickLeftRightAction.size() > 0) || (DBListView.this.flickRightLeftAction.size() > 0))
            {
                // A fling that moves more than 250 px vertically is treated as vertical. It is
                // rejected if it also moved more than 250 px sideways or was slower than 200 px/s
                // vertically, and otherwise falls through to the base handler.
                if (Math.abs(e1.getY() - e2.getY()) > 250.0F)
                {
                    if (Math.abs(e1.getX() - e2.getX()) > 250.0F) {
                        return false;
                    }
                    if (Math.abs(velocityY) < 200.0F) {
                        return false;
                    }
                    // Vertical flicks trigger no action
                    if (e1.getY() - e2.getY() > 120.0F) {
                    
                    } else {
                        if (e2.getY() - e1.getY() <= 120.0F) {

                        }

                    }
                }
                else {
                    // Horizontal flings need at least 200 px/s horizontal speed and 120 px of
                    // travel. A fling from x=400 to x=200 is a leftward 200 px fling and takes the
                    // first branch.
                    if (Math.abs(velocityX) < 200.0F)
                    {
                        return false;
                    }
                    
                    if (e1.getX() - e2.getX() > 120.0F) {
                        // Removes the first existing key before adding, so selectedDataStore holds
                        // one record, keyed by the row index as a string.
                        if (DBListView.this.selectedDataStore.size() > 0) {
                            String[] selectedRecordKeys = DBListView.this.selectedDataStore.keys();

                            DBListView.this.selectedDataStore.remove(selectedRecordKeys[0]);
                        }
                    
                        DBListView.this.selectedDataStore.put(Integer.toString(DBListView.getSelectedRow(DBListView.this).rowIndex), (JsonObject)DBListView.this.rowDataStore.get(Integer.toString(DBListView.getSelectedRow(DBListView.this).rowIndex)));
                    
                        // The view mode decides which record is stored. Modes 2 and 4 store the
                        // row's own record again, and modes 3 and 5 store record "0" to match
                        // buildRowLayout's binding. Other modes keep the record put just above.
                        if ((viewMode == 2) || (viewMode == 4)) {
                            DBListView.this.selectedDataStore.put(Integer.toString(DBListView.getSelectedRow(DBListView.this).rowIndex), (JsonObject)DBListView.this.rowDataStore.get(Integer.toString(DBListView.getSelectedRow(DBListView.this).rowIndex)));
                        }
                        else if ((viewMode == 3) || (viewMode == 5)) {
                            DBListView.this.selectedDataStore.put(Integer.toString(DBListView.getSelectedRow(DBListView.this).rowIndex), (JsonObject)DBListView.this.rowDataStore.get("0"));
                        }
                        else {
                            LogUtil.verbose("devlog", "currentRecords currentSelectedRecord : is not set...");
                        }
                    
                        // The selection is attached to the RowTag, and the callback receives true
                        // for a leftward fling.
                        DBListView.getSelectedRow(DBListView.this).pageData = DBListView.this.selectedDataStore;
                        DBListView.this.rowCallback.onRowAccessory(0, DBListView.getSelectedRow(DBListView.this), true);
                    }
                    else if (e2.getX() - e1.getX() > 120.0F) {
                        if (DBListView.this.selectedDataStore.size() > 0) {
                            String[] selectedRecordKeys = DBListView.this.selectedDataStore.keys();
                        
                            DBListView.this.selectedDataStore.remove(selectedRecordKeys[0]);
                        }
                    
                        if ((viewMode == 2) || (viewMode == 4)) {
                            DBListView.this.selectedDataStore.put(Integer.toString(DBListView.getSelectedRow(DBListView.this).rowIndex), (JsonObject)DBListView.this.rowDataStore.get(Integer.toString(DBListView.getSelectedRow(DBListView.this).rowIndex)));
                        }
                        else if ((viewMode == 3) || (viewMode == 5)) {
                            DBListView.this.selectedDataStore.put(Integer.toString(DBListView.getSelectedRow(DBListView.this).rowIndex), (JsonObject)DBListView.this.rowDataStore.get("0"));
                        }
                        else {
                            LogUtil.verbose("devlog", "currentRecords currentSelectedRecord : is not set...");
                        }
                        
                        DBListView.getSelectedRow(DBListView.this).pageData = DBListView.this.selectedDataStore;
                        
                        DBListView.this.rowCallback.onRowAccessory(0, DBListView.getSelectedRow(DBListView.this), false);
                    }
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
        
        /**
         * Handles a confirmed single tap, one not part of a double tap. If the list has a select
         * action, it updates selectedDataStore as a leftward fling does and calls
         * rowCallback.onRowAction. The tap is always reported as handled.
         */
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (DBListView.this.didSelectAction.size() > 0) {
                if (DBListView.this.selectedDataStore.size() > 0) {
                    String[] selectedRecordKeys = DBListView.this.selectedDataStore.keys();

                    DBListView.this.selectedDataStore.remove(selectedRecordKeys[0]);
                }
                
                DBListView.this.selectedDataStore.put(Integer.toString(DBListView.getSelectedRow(DBListView.this).rowIndex), (JsonObject)DBListView.this.rowDataStore.get(Integer.toString(DBListView.getSelectedRow(DBListView.this).rowIndex)));
                if ((viewMode == 2) || (viewMode == 4)) {
                    DBListView.this.selectedDataStore.put(Integer.toString(DBListView.getSelectedRow(DBListView.this).rowIndex), (JsonObject)DBListView.this.rowDataStore.get(Integer.toString(DBListView.getSelectedRow(DBListView.this).rowIndex)));
                }
                else if ((viewMode == 3) || (viewMode == 5)) {
                    DBListView.this.selectedDataStore.put(Integer.toString(DBListView.getSelectedRow(DBListView.this).rowIndex), (JsonObject)DBListView.this.rowDataStore.get("0"));
                }
                else {
                    LogUtil.verbose("devlog", "currentRecords currentSelectedRecord : is not set...");
                }
                DBListView.getSelectedRow(DBListView.this).pageData = DBListView.this.selectedDataStore;
                
                DBListView.this.rowCallback.onRowAction(0, DBListView.getSelectedRow(DBListView.this));
            }
            return true;
        }
    }
}
