/*
 * Builds a sectioned list from the page template: for each entry in groupData, a vertical layout
 * of inflated rows, preceded by an optional bold title and followed by an optional footer. The
 * constructor stores the page context and applies the template background color. It then either
 * hands off to populateTable for the accordian layout, or applies table attributes and calls
 * buildSections, which calls createSectionLayout once per section. Every row gets a RowTag and a
 * touch listener that records the touched row's tag in selectedTag. The nested gesture listener
 * passes that tag to handleRowClick on horizontal flings and to rowCallback on single taps.
 * ViewAction.sharedValues, when set, can clear the list and override one row's main or detail
 * text.
 */
package com.beldevio.android.appexe.UIParts.ListFactory;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.sound.ImageLoader;

import com.beldevio.android.appexe.Actions.ViewAction;
import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.UIParts.listandtableview.RowTag;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.ViewFactory;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.LogUtil;

import model.ActionList;
import model.JsonObject;
import model.Value;

public class ListSectionView extends ListBaseView {
    //holds the pageLayout to pass onto methods
    private PageContext page;

    //holds all potential fields to search, initialized in createSectionLayout
    private ActionList pageFields = new ActionList();

    /**
     * Tag of the row touched most recently, written by every row's touch listener and read by
     * RowGestureListener, so gesture callbacks always act on the last touched row.
     */
    RowTag selectedTag;
    /**
     * Parsed template background color, white when missing; also reused as the inner fill of the
     * rounded section background when tableStyle is 1.
     */
    int backgroundColor;

    public ListSectionView(Context context, JsonObject pageTemplate, PageContext page, int customStyle) {
        super(context, pageTemplate, 0);
        // initialize global variables
        this.page = page;
        this.page.setPageData(this.currentPageData);
        this.setId(31);

        //get background color
        backgroundColor = PageUtils.parseColor((JsonObject) pageTemplate.get("backgroundColor"), Color.WHITE);
        this.setBackgroundColor(backgroundColor);

        this.selectedSection = -1;
        // This starting height is replaced with 40 as soon as createSectionLayout runs.
        this.rowHeight = 30;
        this.currentPageData = new JsonObject();
        if (isAccordian == true) {
            // The accordian path gets no grouped rows. The other path replaces page with whatever
            // context applyTableAttributes returns before the sections are built.
            populateTable(context, pageTemplate, page, null, customStyle);
        } else {
            // read the table attributes
            this.page = applyTableAttributes(pageTemplate, page);

            // build the sections (which includes rows)
            this.buildSections();
        }
    }

    /**
     * Builds views for the fields last copied into pageFields and adds them to the row contents,
     * passing the page's nav and tab bar visibility. createSectionLayout fills pageFields just
     * before calling this.
     */
    private void fillBlankLayout(RelativeLayout rowContents) {
        Value[] fieldValues = pageFields.toArray();
        PageUtils.addViewsToLayout(ViewFactory.buildViews(this.getContext(),
                fieldValues,
                page.navBarVisibility,
                page.tabBarVisibility,
                page, false, true), rowContents);
    }

    /**
     * Makes the row clickable and tags it with its row, section and accessory indices plus this
     * view's select and flick actions, copying only actions that are set. Each row gets its own
     * GestureDetector. On every touch the listener stores the row's tag in selectedTag before
     * feeding the event to the detector, so RowGestureListener knows which row the gesture belongs
     * to.
     */
    private void attachRowTag(View row, int rowIndex, int sectionIndex, int accessoryIndex) {
        // define row properties
        row.setClickable(true);
        RowTag rowtag = new RowTag();
        rowtag.rowIndex = rowIndex;
        rowtag.accessoryIndex = accessoryIndex;
        rowtag.sectionIndex = sectionIndex;
        if (this.didSelectAction != null) {
            rowtag.didSelectAction = this.didSelectAction;
        }
        if (this.flickLeftRightAction != null) {
            rowtag.flickLeftRightAction = this.flickLeftRightAction;
        }
        if (this.flickRightLeftAction != null) {
            rowtag.flickRightLeftAction = this.flickRightLeftAction;
        }
        row.setTag(rowtag);

        final GestureDetector detector = new GestureDetector(AppExeMain.getInstance(),
                new ListSectionView.RowGestureListener());
        row.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                RowTag tag = (RowTag) v.getTag();
                v.setTag(tag);
                selectedTag = tag;
                return detector.onTouchEvent(event);
            }
        });
    }

    /**
     * Fills a default row with an icon and a label. imageData must be non-null because its keys
     * are read before anything else. A "srcLocation" of remote or url, case ignored, loads the
     * icon by name; any other source asks ImageLoader for a drawable and sizes it as a rowHeight
     * square, 10 pixels from the left edge.
     */
    public static void bindRowContent(RelativeLayout row, String mainText, String imageName, JsonObject imageData, int rowHeight) {
        // add the row icon
        final ImageView rowIconView = (ImageView) row.findViewById(R.id.rowIcon);
        if (imageData.containsKey("srcLocation") && (imageData.get("srcLocation").toString().equalsIgnoreCase("remote") || imageData.get("srcLocation").toString().equalsIgnoreCase("url"))) {
            if (imageName != null && imageName.length() > 0) {
                MobListUtils.loadImageIntoView(rowIconView, imageName, rowHeight, null);
            } else {
                rowIconView.setVisibility(View.GONE);
            }
        } else {
            Drawable rowImage = ImageLoader.getInstance().getImage(imageData);
            // When ImageLoader finds nothing, the icon keeps the visibility it had in the inflated
            // layout.
            if (rowImage != null) {
                ImageLoader.showOnUiThread(rowIconView, rowImage);
                // set the icon size
                RelativeLayout.LayoutParams lPrams = new RelativeLayout.LayoutParams(rowHeight, rowHeight);
                lPrams.leftMargin = 10;
                lPrams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                rowIconView.setLayoutParams(lPrams);
                rowIconView.setVisibility(View.VISIBLE);
            }
        }

        // add the row label
        TextView rowLabel = (TextView) row.findViewById(R.id.row_default_label);
        if (mainText != null && mainText.length() > 0 && rowLabel != null) {
            // some font formatting code
            float fontsize;
            float sizeFactor = (float) 0.3;
            float densityConversionFactor1  = (float) 2.0;
            float densityConversionFactor2  = (float) 0.4;
            // Text size is 0.3 of rowHeight, halved above 160 dpi and kept as is at exactly 160
            // dpi; below 160 dpi it is 0.4 of rowHeight instead. For rowHeight 40 this gives 6
            // above 160 dpi, 12 at 160 and 16 below.
            fontsize = rowHeight*sizeFactor;
            rowLabel.setTextSize(fontsize);
            if(AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi > 160){
                fontsize = fontsize/densityConversionFactor1;
                rowLabel.setTextSize(fontsize);
            }else if (AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi == 160){
                rowLabel.setTextSize(fontsize);
            }else if(AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi < 160){
                fontsize = rowHeight*densityConversionFactor2;
                rowLabel.setTextSize(fontsize);
            }
            // The label is kept to one black line, cut with an ellipsis at the end and centred
            // vertically right of the icon.
            rowLabel.setEllipsize(TextUtils.TruncateAt.END);
            rowLabel.setSingleLine();
            rowLabel.setTextColor(Color.BLACK);
            RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lparams.leftMargin = PageUtils.floatToInt((float) 5);
            lparams.addRule(RelativeLayout.CENTER_VERTICAL);
            lparams.addRule(RelativeLayout.RIGHT_OF, R.id.rowIcon);
            rowLabel.setLayoutParams(lparams);
       
            rowLabel.setText(mainText);
        }
        // End adding row label
    }

    /**
     * For each section, builds its row layout first, then reads that section's Title and Footer
     * and adds title, section and footer to the list view in that order. A null section layout
     * replaces everything shown with the blank-list layout. Any exception ends the loop and is
     * only logged, so sections already added stay on screen.
     */
    protected void buildSections() {
        try {
            for (int section = 0; section < groupData.length; ++section) {
            	
                LinearLayout sectionLayout = this.createSectionLayout(section);
                this.title = "";
                this.footer = "";
                try {
                    // A groupData entry that is not a JsonObject throws here; the exception is
                    // swallowed and the section shows no title or footer.
                    JsonObject sectionData = (JsonObject) groupData[section];
                    // title and footer are fields that are reset per section. A section
                    // lacking "Title" or "Footer" therefore shows none.
                    if (sectionData.containsKey("Title")) {
                        this.title = PageUtils.getFormValue(sectionData, "Title");
                    }
                    if (sectionData.containsKey("Footer")) {
                        this.footer = PageUtils.getFormValue(sectionData, "Footer");
                    }
                } catch (Exception ex) {
                }
               
                if (sectionLayout == null) {
                    this.getListView().removeAllViews();
                    this.getListView().addView(MobListUtils.createRowsLayout(R.layout.blanklist),
                            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT));
                } else {
                    sectionLayout.setId(160);
                    // if a title has been defined, then make it part of the group view
                    if (this.title != null && this.title.length() > 0) {
                        TextView titleView = MobListUtils.createBoldTextView(this.title);
                        this.getListView().addView(titleView, createRowLayoutParams(0, false));
                    }
                    // tableStyle 1 draws a rounded card from three layers, each with corner radius
                    // 25: a shape with a 5 pixel black stroke, a white shape inset 5 pixels, and a
                    // shape in the background color inset 10 pixels.
                    if (this.tableStyle == 1) {
                        int tColor = Color.TRANSPARENT;

                        GradientDrawable ldr1 = new GradientDrawable(
                                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{tColor, tColor, tColor});

                        GradientDrawable ldr3 = new GradientDrawable(
                                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{tColor, tColor, tColor});

                        GradientDrawable ldr2 = new GradientDrawable(
                                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{tColor, tColor, tColor});

                        float curRadius = 25;

                        ldr1.setCornerRadius(curRadius);
                        ldr3.setCornerRadius(curRadius);
                        ldr3.setSize(5, 5);
                        ldr3.setStroke(5, Color.BLACK);

                        ldr1.setColor(backgroundColor);

                        ldr2.setColor(Color.WHITE);
                        float[] outR = new float[8];
                        for (int j = 0; j < outR.length; j++) {
                            outR[j] = curRadius;
                        }

                        ldr2.setCornerRadii(outR);

                        Drawable[] layers = new Drawable[3];
                        layers[0] = ldr3;
                        InsetDrawable id = new InsetDrawable(ldr2, 5, 5, 5, 5);
                        layers[1] = id;
                        id = new InsetDrawable(ldr1, 10, 10, 10, 10);
                        layers[2] = id;
                        LayerDrawable lDrawable = new LayerDrawable(layers);
                        // A 5 pixel padding keeps the rows inside the card's stroked edge.
                        sectionLayout.setPadding(5, 5, 5, 5);
                      
                        ImageLoader.showOnUiThread(
                                sectionLayout,
                                lDrawable);
                        this.getListView().addView(sectionLayout,
                                this.getListLayoutParam());

                    } else {
                        this.getListView().addView(sectionLayout,
                                this.getListLayoutParam());
                    }
                    if (this.footer != null && this.footer.length() > 0) {
                        TextView footerView = MobListUtils.createTextView(this.footer);
                        this.getListView().addView(footerView, createRowLayoutParams(1, false));
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.logException(ex);
        }
    }

    /**
     * Builds one section from the row actions in rowActionLists at this index. For each row it
     * resets the row fields, applies row attributes and any shared text override, inflates
     * cellLayout and sizes it. It then adds the accessory and tag and fills the contents according
     * to the layout type. A separator goes between rows but not after the last one. Also sets
     * rowHeight to 40 for the whole view before the rows are built.
     */
    public LinearLayout createSectionLayout(int section) {
        LinearLayout sectionLayout = new LinearLayout(getContext());
        sectionLayout.setOrientation(LinearLayout.VERTICAL);
        View rowView;
        LayoutInflater layoutInflator = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        String which;
        int thisRowHeight=40;
        this.rowHeight = thisRowHeight;

        //Iterate Available row here
        Value[] rowItem = rowActionLists.get(section).toArray();

        which = "";
        if (ViewAction.sharedValues != null) {
            // A "cellId" clears the whole list view before the first section is added, and selects
            // which row gets the shared text. When "textName" matches, "cellId" must be numeric,
            // because the empty default cannot be parsed as an int.
            if (ViewAction.sharedValues.containsKey("cellId")) {
                if (section == 0) {
                    this.getListView().removeAllViews();
                }
                which = PageUtils.getFormValue(ViewAction.sharedValues, "cellId");
            }
        }
       
        for (int rowCnt = 0; rowCnt < rowItem.length; rowCnt++) {
            // The row fields are reset per row so a row lacking some attribute doesn't inherit the
            // previous row's text or image.
            mainText = "";
            mainImageName = "";
            mainImageData = null;
            detailText = "";
            applyRowAttributes((JsonObject)rowItem[rowCnt],page);
            if (ViewAction.sharedValues != null) {
                // change main text
                if ("mainText".equalsIgnoreCase(PageUtils.getFormValue(ViewAction.sharedValues, "textName"))) {
                    // Only the row whose index equals cellId gets the shared text, and the
                    // comparison repeats in every section; for example, cellId "2" changes the
                    // third row of each section.
                    if (rowCnt == Integer.parseInt(which)) {
                        mainText = PageUtils.getFormValue(ViewAction.sharedValues, "text");
                    }
                }
                // change detail text
                if ("detailText".equalsIgnoreCase(PageUtils.getFormValue(ViewAction.sharedValues, "textName"))) {
                    if (rowCnt == Integer.parseInt(which)) {
                        detailText = PageUtils.getFormValue(ViewAction.sharedValues, "text");
                    }
                }
            }
       
            rowView = layoutInflator.inflate(cellLayout, null);
            RelativeLayout layout = (RelativeLayout) rowView.findViewById(R.id.row_id);
            RelativeLayout rowContents = (RelativeLayout) layout.findViewById(R.id.rowContents);

            // Set row layout parameters
            rowView.setBackgroundResource(R.drawable.listbgcolor_transblue);
            // A blank-list cell is given rowHeight in raw pixels in a FrameLayout. Other cells get
            // at least 40 passed through floatToInt, so a rowHeight of 30 is raised to 40 while 60
            // stays 60 before conversion.
            if(cellLayout==R.layout.blanklist){
            	ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, rowHeight);
            	rowView.setLayoutParams(lp);	
            }else{
            	ViewGroup.LayoutParams lp;
            	int rowHeightLimit = 40;
            	if(rowHeight < rowHeightLimit){
            		lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, PageUtils.floatToInt((float) rowHeightLimit));
            		rowView.setLayoutParams(lp);	
            	}else{
            		lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, PageUtils.floatToInt((float) rowHeight));
            		rowView.setLayoutParams(lp);	
            	}   	        
            }
            
            // hide the edit button
            ImageButton editView = (ImageButton) rowView.findViewById(R.id.rowEditIcon);
            // Every cell layout must contain rowEditIcon, since the edit button is hidden without
            // a null check.
            editView.setVisibility(View.GONE);

            // Add accessory view
            int accessoryView = setupRowAccessory(layout, accessoryAction, rowCnt, cellLayout, rowHeight,
                    editingAccessoryType);

            // Rows here carry section index -1 in their tag, whatever section they belong to.
            attachRowTag(rowView, rowCnt, -1, accessoryView);
            rowView.setBackgroundColor(rowBackgroundColor);
            // The row contents carry the same RowTag as the row itself.
            rowContents.setTag(rowView.getTag());
            if (cellLayout == R.layout.rowdefault) {
                bindRowContent(rowContents, mainText,
                        mainImageName, mainImageData, rowHeight);

                // show the image from the row data when no icon is visible yet
                ImageView iView = (ImageView) rowContents.findViewById(R.id.rowIcon);
                // If bindRowContent left the icon hidden, the image is tried once more from
                // mainImageData through ImageLoader.
                if (iView.getVisibility() == View.GONE) {
                    Drawable rowImage = ImageLoader.getInstance().getImage(
                            mainImageData);
                    if (rowImage != null) {
                        ImageLoader.showOnUiThread(iView, rowImage);
                        // set the icon size
                        RelativeLayout.LayoutParams lPrams = new RelativeLayout.LayoutParams(rowHeight, rowHeight);
                        lPrams.leftMargin = 10;
                        lPrams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        iView.setLayoutParams(lPrams);
                        iView.setVisibility(View.VISIBLE);
                    }
                }
            } else if (cellLayout == R.layout.rowrightaligned) {
                MobListUtils.setRightAlignedRowLabels((RelativeLayout) rowView, mainText, detailText, rowHeight);
            } else if (cellLayout == R.layout.rowsubtitle) {
                MobListUtils.setSubtitleRowLabels(rowContents, mainText, detailText, mainImageName, rowHeight);
                ImageView iView = (ImageView) rowContents.findViewById(R.id.rowIcon);
               
              
                // Subtitle rows show the icon only when ImageLoader returns a drawable, and hide
                // it otherwise.
                Drawable rowImage = ImageLoader.getInstance().getImage(
                        mainImageData);
                if (rowImage != null) {
                    ImageLoader.showOnUiThread(iView, rowImage);
                    RelativeLayout.LayoutParams lPrams = new RelativeLayout.LayoutParams(rowHeight, rowHeight);
                    lPrams.leftMargin = 10;
                    lPrams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    iView.setLayoutParams(lPrams);
                    iView.setVisibility(View.VISIBLE);
                } else {
                    iView.setVisibility(View.GONE);
                }
            } else if (cellLayout == R.layout.rowcontactform) {
                MobListUtils.setContactFormLabels(rowContents, mainText, detailText, rowHeight);
            } else if (cellLayout == R.layout.blanklist) {
                // The row's "Fields" list is copied into a fresh pageFields, replacing the
                // previous row's fields, and then built into the contents.
                JsonObject rowObj = (JsonObject) rowItem[rowCnt];
                Value[] fieldValues = ((ActionList) rowObj.get("Fields")).toArray();
                pageFields = new ActionList();
                for (Value value : fieldValues) {
                    pageFields.add(value);
                }
                fillBlankLayout(rowContents);
            }
            sectionLayout.addView(rowView);
            // separator between rows
            if (rowCnt != rowItem.length - 1) {
                sectionLayout.addView(MobListUtils.createSeparatorView());
            }
        }

        return sectionLayout;
    }

    /**
     * Turns flings and confirmed single taps on rows into row actions for selectedTag.
     */
    class RowGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Acts only when a left-right or right-left flick action has entries, and both lists must
         * be non-null for the check. A drag over 250 on both axes returns false. A vertical drag
         * over 250 at a vertical speed of at least 200 gives no row action. Otherwise, with a
         * horizontal speed of at least 200 and a distance over 120, handleRowClick runs with false
         * for a leftward fling and true for a rightward one. Slower flings return false. For
         * example, x moving from 400 to 200 at speed 900 passes false.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            if (ListSectionView.this.flickLeftRightAction.size() > 0
                    || ListSectionView.this.flickRightLeftAction.size() > 0) {
                if (Math.abs(e1.getY() - e2.getY()) > 250.0F) {
                    if (Math.abs(e1.getX() - e2.getX()) > 250.0F) {
                        return false;
                    }
                    // vertical swipe
                    if (Math.abs(velocityY) >= 200.0F) { // swipe detected
                        if (e1.getY() - e2.getY() > 120.0F) {

                        } else if (e2.getY() - e1.getY() > 120.0F) {

                        }
                    } else {
                        return false;
                    }

                } else if (Math.abs(velocityX) >= 200.0F) {

                    if (e1.getX() - e2.getX() > 120.0F) {
                        handleRowClick(0, selectedTag, false);

                    } else if (e2.getX() - e1.getX() > 120.0F) {
                        handleRowClick(0, selectedTag, true);

                    }
                } else {
                    return false;
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            } else {
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        }

        /**
         * Runs only for a tap that is not part of a double tap; it calls rowCallback for the last
         * touched row and always consumes the event.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            rowCallback.onRowAction(0, selectedTag);
            return true;
        }

    }
}
