/*
 * Turns a list of JSON row objects into RecyclerView rows whose look and behaviour come from the
 * first entry of a row template list. The constructor reads that template once through
 * applyRowStyle: the action lists, alternating colours or images, the cell style that picks the
 * row layout, the height and the text keys. Each bind goes through styleRow, which sets the
 * background, size and accessory button, then hands the row to one bind helper per layout; the
 * custom layout builds its field views through collectFieldValues. A touch on a row records
 * selectedPosition, and the gesture listener then copies that row's data into the current page and
 * runs the select, flick or accessory action list. Null rows are shown with a loading layout
 * instead.
 */
package com.beldevio.android.appexe.UIParts.RecyclerView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.beldevio.android.appexe.Actions.ActionExecutor;
import com.beldevio.android.appexe.UIParts.listandtableview.ListItemData;
import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import data.DataMap;

import pages.ScreenAdapter;
import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.Value;
import properties.PropertyReader;

public class MyRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Set only when the template has the key; when true, even positions use the first colour or
     * image set and odd positions use the second.
     */
    private boolean alternatingRowStyle;
    private String cellStyleName;
    private String editingAccessoryType;
    /**
     * View type returned by getItemViewType for non-null rows; onCreateViewHolder inflates
     * rowLayout for it.
     */
    private final int viewTypeItem = 0;
    /**
     * View type for null rows, which get the item_loading layout.
     */
    private final int viewTypeLoading = 1;
    /**
     * Filled only when the cell style is custom, from the template's Fields list;
     * collectFieldValues builds one view per entry.
     */
    private ArrayList<JsonObject> fieldList = new ArrayList<JsonObject>();
    /**
     * Stays rowdefault unless the template has a CellStyle value; chosen once, so every item
     * holder is inflated from the same layout.
     */
    private int rowLayout = R.layout.rowdefault;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Colour parsed for the latest alternating row; it is overwritten on every bind and only kept
     * for the background call that follows.
     */
    private int currentRowColor;
    /**
     * Replaced in applyRowStyle by the template background colour, with white when none is given;
     * used for every row when alternation is off.
     */
    private int defaultRowColor = -1;
    private boolean repeatBackground;
    /**
     * May hold null entries, which render as loading rows; replaced by either setRows overload.
     */
    private List<JsonObject> rows;
    private JsonObject mainImage;
    private String mainText;
    private String detailText;
    private String mainImageName;
    private RecyclerView recyclerView;
    private String pageName;
    /**
     * Only element 0 is ever read, so the list must be non-empty before construction.
     */
    private ArrayList<JsonObject> templateRows;
    private DataMap properties;

    /**
     * The four action lists start empty and are replaced by the template's lists when their keys
     * are present.
     */
    private ActionList didSelectAction = new ActionList();
    private ActionList flickRightAction = new ActionList();
    private ActionList flickLeftAction = new ActionList();
    private ActionList accessoryAction = new ActionList();

    /**
     * The four colour and image sets keep these empty objects unless alternatingRowStyle is true
     * in the template.
     */
    private JsonObject rowColors1 = new JsonObject();
    private JsonObject rowColors2 = new JsonObject();
    private JsonObject rowImages1 = new JsonObject();
    private JsonObject rowImages2 = new JsonObject();
    /**
     * Written by the row touch listener and the accessory click; read by the gesture callbacks and
     * getSelectedRowView, so it always points at the last row touched.
     */
    private int selectedPosition;
    /**
     * Defaults to 70 until the template gives a height, which is then scaled to the page frame;
     * styleRow may raise it to 40.
     */
    private int rowHeight = 70;
    /**
     * Blocks a second select action until 2000 ms after the first has started.
     */
    private boolean tapInProgress = false;


    public MyRecyclerViewAdapter(List<JsonObject> rows, ArrayList<JsonObject> rowData, Context context, RecyclerView recyclerView, String pageName, PageContext pgLayout, DataMap properties) {
        this.inflater = LayoutInflater.from(context);
        this.rows = rows;
        this.templateRows = rowData;
        this.context = context;
        this.recyclerView = recyclerView;
        this.pageName = pageName;
        this.properties = properties;
        tapInProgress = false;
        // Must run before the layout check below, because it is what sets rowLayout from
        // CellStyle.
        applyRowStyle(templateRows.get(0), pgLayout);

        if (rowLayout == R.layout.blanklist) {
            // A custom template is expected to carry a Fields list, cast here to ActionList.
            Value[] fieldValues = ((ActionList) templateRows.get(0).get("Fields")).toArray();
            // Cleared first so that fieldList holds only the fields of this template.
            fieldList.clear();
            for (Value v : fieldValues) {
                JsonObject field = (JsonObject) v;
                fieldList.add(field);
            }
        }
    }


    /**
     * Background, size and accessory are applied before the row text is bound; the row height used
     * for sizing is the one left by the previous template read.
     */
    private void styleRow(JsonObject rowInfo, int position, DataMap rowData, Context context, RecyclerView.ViewHolder holder) {
        RelativeLayout rowView = (RelativeLayout) holder.itemView.findViewById(R.id.row_id);
        RelativeLayout rowContentView = (RelativeLayout) rowView.findViewById(R.id.rowContents);
        ImageButton rowEditImage = holder.itemView.findViewById(R.id.rowEditIcon);
        // The edit icon is hidden on every row, whatever the accessory type.
        rowEditImage.setVisibility(View.GONE);

            if (alternatingRowStyle) {
                // Position 0, 2, 4… take set 1 and position 1, 3, 5… take set 2; inside each set
                // an image wins over a colour.
                if (position % 2 == 0) {
                    if (rowImages1.containsKey("filename")) {
                        String imageName = PageUtils.getFormValue(rowImages1, "filename");
                        String imagExt = PageUtils.getFormValue(rowImages1, "fileext");
                        try {
                            // The asset name joins filename and fileext with a dot, so filename bg
                            // and fileext png open bg.png.
                            InputStream ims = AppExeMain.getInstance().getAssets().open(imageName + "." + imagExt);
                            Drawable d = Drawable.createFromStream(ims, null);
                                // The cast expects a bitmap asset.
                                Bitmap b=((BitmapDrawable)d).getBitmap();

                            BitmapDrawable bm = new BitmapDrawable(context.getResources(), b);

                            // With repeat on, the image is tiled in both directions instead of
                            // stretched.
                            if (repeatBackground) {
                                bm.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                            }

                            holder.itemView.setBackground(bm);
                        } catch (IOException e) {
                            // On a read failure the error is logged and this call sets no
                            // background.
                            LogUtil.logException(e);
                        }
                    } else {
                        currentRowColor = PageUtils.parseColor(rowColors1, 1);
                        holder.itemView.setBackgroundColor(currentRowColor);
                    }
                } else {
                    if (rowImages2.containsKey("filename")) {
                        String imageName = PageUtils.getFormValue(rowImages2, "filename");
                        String imagExt = PageUtils.getFormValue(rowImages2, "fileext");
                        try {
                            InputStream ims = AppExeMain.getInstance().getAssets().open(imageName + "." + imagExt);
                            Drawable d = Drawable.createFromStream(ims, null);
                            Bitmap b=((BitmapDrawable)d).getBitmap();

                            BitmapDrawable bm = new BitmapDrawable(context.getResources(), b);
                            if (repeatBackground) {
                                bm.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                            }
                            holder.itemView.setBackground(bm);
                        } catch (IOException e) {
                            LogUtil.logException(e);
                        }

                    } else {
                        currentRowColor = PageUtils.parseColor(rowColors2, 1);
                        holder.itemView.setBackgroundColor(currentRowColor);
                    }
                }


            } else {
                // Without alternation every row gets the same background colour.
                holder.itemView.setBackgroundColor(defaultRowColor);
            }
        ViewGroup.LayoutParams params;
        // When this shared flag is the string true, row height follows its content and the
        // template height is ignored.
        if (MobListUtils.currentImageName.equalsIgnoreCase("true")) {
            params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        } else if (rowLayout == R.layout.blanklist) {
            // The custom layout passes rowHeight as is, without dpToPx.
            params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    rowHeight);
        } else {

            // Rows are at least 40 dp tall; rowHeight itself is raised to 40, so the accessory
            // sizing below sees 40 as well.
            if (rowHeight < 40) {
                rowHeight = 40;
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        PageUtils.dpToPx(40));
            } else {
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        PageUtils.dpToPx(rowHeight));
            }
        }

        holder.itemView.setLayoutParams(params);

        // The accessory button is sized from the height just applied and gets its click handler
        // anew on every bind.
        setupAccessoryButton(
                rowView,
                accessoryAction,
                position,
                rowLayout,
                rowHeight,
                editingAccessoryType);

        // Copies the item's tag onto the content view so the bind helpers and field views see the
        // same tag.
        rowContentView.setTag(holder.itemView.getTag());

        // read the row settings from the row template
        DataMap rowDt = new DataMap(rowInfo);
        // Overwrites the shared text, height and image fields on each bind; the height here is
        // scaled by the current page frame, not the frame given to the constructor.
        detailText = rowDt.getString("detailText");
        mainText = rowDt.getString("mainText");
        if (rowDt.containsKey("height")) {
            rowHeight = ((NumberValue) rowDt.get("height")).intValue();
            rowHeight = ScreenAdapter.getInstance().scaleHeightByFrame(rowHeight, PageUtils.getCurrentPage().getFrame());
        }

        if (rowDt.containsKey("mainImage")) {
            mainImage = (JsonObject) rowDt.get("mainImage");
            mainImageName = PageUtils.getFormValue(mainImage, "filename");
        }

        // A layout outside these five binds no content.
        if (rowLayout == R.layout.rowdefault) {
            bindDefaultRow(rowContentView, rowData, mainImage, mainText, rowHeight);
        } else if (rowLayout == R.layout.rowsubtitle) {
            bindSubtitleRow(rowContentView, rowData, mainImage, mainText, rowHeight);
        } else if (rowLayout == R.layout.rowrightaligned) {
            bindRightAlignedRow(rowContentView, rowData, mainText, rowHeight);
        } else if (rowLayout == R.layout.rowcontactform) {
            bindContactFormRow(rowContentView, rowData, mainText, rowHeight);
        } else if (rowLayout == R.layout.blanklist) {
            bindCustomRow(rowContentView, holder.itemView.getContext(), rowData, position);
        }


    }

    /**
     * Text is resolved against the row data only when it contains a date placeholder; otherwise it
     * is shown as written in the template.
     */
    private void bindContactFormRow(RelativeLayout rowContentView, DataMap rowData, String mainText, int height) {
        if (mainText != null && PageUtils.containsDatePlaceholder(mainText)) {
            mainText = PageUtils.resolveValue(rowData, mainText, null);
        }
        // Detail text comes from the field set in styleRow, not from a parameter.
        String detail = detailText;
        if (detail != null && PageUtils.containsDatePlaceholder(detail)) {
            detail = PageUtils.resolveValue(rowData, detailText, null);
        }
        MobListUtils.setContactFormLabels(rowContentView, mainText, detail, height);
    }

    /**
     * Builds the field views for this row and lays them into the content view, passing the current
     * page and its page data.
     */
    private void bindCustomRow(RelativeLayout rowContentView, Context context, DataMap rowData, int position) {
        ArrayList<Object> filedValues = collectFieldValues(context, rowData, position);
        if (filedValues!=null)
        MobListUtils.addListItems(rowContentView,filedValues,rowData,PageUtils.getCurrentPage().getPageData(),PageUtils.getCurrentPage(),false);
    }

    /**
     * Runs the current page's own action list; it is called after every item bind, so it runs once
     * per row shown.
     */
    private void runPageActions() {
        ActionList clickActions = PageUtils.getCurrentPage().getPageActions();
        // Null or empty lists are skipped without creating an executor.
        if (clickActions != null && clickActions.size() > 0) {
            ActionExecutor ae = new ActionExecutor(clickActions);
            ae.execute();
        }

    }


    /**
     * An image name in brackets is treated as a key into the row: filename [photo] becomes the key
     * photo, and when the row has photo its value is used as the image name; otherwise the
     * bracketed text is kept.
     */
    private void bindDefaultRow(RelativeLayout v, DataMap rowData, JsonObject mainImage, String mainText, int height) {
        String imageName = PageUtils.getFormValue(mainImage, "filename");
        if (imageName != null && imageName.length() > 0) {
            String imageKey = imageName.replace("[", "").replace("]", "");
            if (rowData.containsKey(imageKey)) {
                imageName = PageUtils.getFormValue(rowData, imageKey);
            }
        } else {
            // An empty filename means no image.
            imageName = null;
        }
        if (mainText != null && PageUtils.containsDatePlaceholder(mainText)) {
            mainText = PageUtils.resolveValue(rowData, mainText, null);
        }

        MobListUtils.setDefaultRowLabels(v, mainText, imageName, height);
    }

    /**
     * Same text resolution as the contact form rows, passed to the right-aligned label setter.
     */
    private void bindRightAlignedRow(RelativeLayout v, DataMap rowData, String mainText, int height) {
        if (mainText != null && PageUtils.containsDatePlaceholder(mainText)) {
            mainText = PageUtils.resolveValue(rowData, mainText, null);
        }
        String detail = detailText;
        if (detail != null && PageUtils.containsDatePlaceholder(detail)) {
            detail = PageUtils.resolveValue(rowData, detailText, null);
        }
        MobListUtils.setRightAlignedRowLabels(v, mainText, detail, height);
    }

    /**
     * Combines the image lookup of bindDefaultRow with the text and detail resolution of the other
     * helpers.
     */
    private void bindSubtitleRow(RelativeLayout v, DataMap rowData, JsonObject mainImage, String mainText, int height) {
        String imageName = PageUtils.getFormValue(mainImage, "filename");
        if (imageName != null && imageName.length() > 0) {
            String imageKey = imageName.replace("[", "").replace("]", "");
            if (rowData.containsKey(imageKey)) {
                imageName = PageUtils.getFormValue(rowData, imageKey);
            }
        } else {
            imageName = null;
        }
        if (mainText != null && PageUtils.containsDatePlaceholder(mainText)) {
            mainText = PageUtils.resolveValue(rowData, mainText, null);
        }
        String detail = detailText;
        if (detail != null && PageUtils.containsDatePlaceholder(detail)) {
            detail = PageUtils.resolveValue(rowData, detailText, null);
        }
        MobListUtils.setSubtitleRowLabels(v, mainText, detail, imageName, height);
    }

    /**
     * Sizes, shows and wires the accessory icon of one row.
     */
    private void setupAccessoryButton(View item, ActionList accessoryAction, int positionIndex, int rowLayout, int height, final String accessoryType) {
        final ImageButton imageButton = (ImageButton) item.findViewById(R.id.rowAccIcon);
        ViewGroup.LayoutParams params;
        // Right-aligned rows get new LinearLayout params centred vertically; the others change the
        // button's existing RelativeLayout params in place.
        if (rowLayout == R.layout.rowrightaligned) {
            // The icon is 15% of the row height, truncated, and anything under 40 becomes 20:
            // height 70 gives 10 and so 20; height 300 gives 45, which is kept.
            int size = (int) (height * 0.15);
            if (size < 40) {
                size = 20;
            }
            params = new LinearLayout.LayoutParams(size, size);
            ((LinearLayout.LayoutParams) params).gravity = Gravity.CENTER_VERTICAL;
        } else {
            int size = (int) (height * 0.15);
            if (size < 40) {
                size = 20;
            }
            params = (RelativeLayout.LayoutParams) imageButton.getLayoutParams();
            ((RelativeLayout.LayoutParams) params).width = size;
            ((RelativeLayout.LayoutParams) params).height = size;
            ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.CENTER_VERTICAL);
        }

        imageButton.setLayoutParams(params);
        // Hidden unless the type is Indicator, button or checkmark, compared without case.
        int vis = View.GONE;
        if (accessoryType != null && accessoryType.equalsIgnoreCase("Indicator")) {
            imageButton.setBackgroundResource(R.drawable.disclosure00);
            vis = View.VISIBLE;
        } else if (accessoryType != null && accessoryType.equalsIgnoreCase("button")) {
            imageButton.setBackgroundResource(R.drawable.detail_disclosure00);
            vis = View.VISIBLE;
        } else if (accessoryType != null && accessoryType.equalsIgnoreCase("checkmark")) {
            imageButton.setBackgroundResource(R.drawable.checkbox_off);
            vis = View.VISIBLE;
        }

        imageButton.setVisibility(vis);

        // Set again on each bind, replacing the listener from an earlier bind of the same view.
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clicked row is found through the button's parent view, so the button must
                // sit directly in the item view.
                selectedPosition = recyclerView.getChildAdapterPosition((View) view.getParent());//getting the position of the list item where changes have been made
                // The row needs at least one key: when its first value is a JsonObject that nested
                // object becomes the page data, otherwise the whole row does, and each key is then
                // added as a system database entry.
                String[] keys = rows.get(selectedPosition).keys();
                if (rows.get(selectedPosition).get(keys[0]) != null && rows.get(selectedPosition).get(keys[0]).getClass().equals(JsonObject.class)) {
                    JsonObject jo = (JsonObject) rows.get(selectedPosition).get(keys[0]);
                    PageUtils.getCurrentPage().setPageData(jo);
                    String[] dtKeys = jo.keys();
                    for (String key : dtKeys) {
                        PageUtils.getCurrentPage().addSystemDatabaseEntry(key, jo.get(key));
                    }
                } else {
                    PageUtils.getCurrentPage().setPageData(rows.get(selectedPosition));
                    for (String key : rows.get(selectedPosition).keys()) {
                        PageUtils.getCurrentPage().addSystemDatabaseEntry(key, rows.get(selectedPosition).get(key));
                    }

                }

                // Uses the adapter's field, not the parameter of the same name.
                if (MyRecyclerViewAdapter.this.accessoryAction != null) {
                    ActionMgr.getInstance().runActions(MyRecyclerViewAdapter.this.accessoryAction, 2);
                }

            }
        });
    }



    /**
     * This builds one field item per template field for the given row. Items that createViewFromItem
     * returns as null are dropped, so the result can be shorter than fieldList. It never returns
     * null, even when empty.
     */
    private ArrayList<Object> collectFieldValues(Context context, DataMap rowData, int position) {
        ArrayList<Object> values = new ArrayList<Object>();
        for (int i = 0; i < fieldList.size(); i++) {
            JsonObject jo = fieldList.get(i);

            DataMap s = new DataMap(jo);
            ListItemData litem = new ListItemData();
            Object o = MobListUtils.createViewFromItem(s,
                    litem,
                    properties,
                    null,
                    PageUtils.getCurrentPage(),
                    rowData,
                    rows, position, 0);
            if (o != null)
                values.add(o);
        }
        return values;
    }

    /**
     * Reads the template settings once at construction.
     */
    private void applyRowStyle(JsonObject rowInfo, PageContext pgLayout) {
        DataMap rowDt = new DataMap(rowInfo);
        new JsonObject();
        if (rowDt.containsKey("actions")) {
            JsonObject actMap = (JsonObject) rowDt.get("actions");
            String[] keys = actMap.keys();
            // Key names are matched exactly; unknown keys are ignored and the matching lists keep
            // their empty default.
            for (String key : keys) {
                if (key.contentEquals("accessoryButtonTappedForRowWithIndexPath")) {
                    accessoryAction = (ActionList) actMap.get("accessoryButtonTappedForRowWithIndexPath");
                } else if (key.contentEquals("didSelectRowAtIndexPath")) {
                    didSelectAction = (ActionList) actMap.get("didSelectRowAtIndexPath");
                } else if (key.contentEquals("flickLR")) {
                    flickRightAction = (ActionList) actMap.get("flickLR");
                } else if (key.contentEquals("flickRL")) {
                    flickLeftAction = (ActionList) actMap.get("flickRL");
                }
            }
        }

            // Read even when the key is missing; setupAccessoryButton then shows no icon.
            editingAccessoryType = rowDt.getString("editingAccessoryType");
        if (rowDt.containsKey("alternatingRowStyle")) {
            // Both flags are stored as numbers and read through boolValue.
            alternatingRowStyle = ((NumberValue) rowDt.get("alternatingRowStyle")).boolValue();
        }
        if (rowDt.containsKey("rowBGImageRepeat")) {
            repeatBackground = ((NumberValue) rowDt.get("rowBGImageRepeat")).boolValue();
        }

        // The colour and image sets are only read when alternation is on.
        if (alternatingRowStyle) {
            rowColors1 = rowDt.getJsonObject("alternatingRowColors1");
            rowColors2 = rowDt.getJsonObject("alternatingRowColors2");
            rowImages1 = rowDt.getJsonObject("alternatingRowImages1");
            rowImages2 = rowDt.getJsonObject("alternatingRowImages2");
        }

        // Style names match exactly, and any other name falls back to the default row; a missing
        // CellStyle leaves rowLayout as it was.
        cellStyleName = rowDt.getString("CellStyle");
        if (cellStyleName != null) {
            if (cellStyleName.contentEquals("default")) {
                rowLayout = R.layout.rowdefault;
            } else if (cellStyleName.contentEquals("subtitle")) {
                rowLayout = R.layout.rowsubtitle;
            } else if (cellStyleName.contentEquals("right-aligned")) {
                rowLayout = R.layout.rowrightaligned;
            } else if (cellStyleName.contentEquals("contact-form")) {
                rowLayout = R.layout.rowcontactform;
            } else if (cellStyleName.contentEquals("custom")) {
                rowLayout = R.layout.blanklist;
            } else {
                rowLayout = R.layout.rowdefault;
            }
        }
        // White is the fallback when the template has no background colour.
        defaultRowColor =PropertyReader.getBackgroundColor(rowDt,Color.WHITE);

        detailText = rowDt.getString("detailText");
        mainText = rowDt.getString("mainText");
        // Scaled with the frame passed in, since the current page may not be ready during
        // construction.
        if (rowDt.containsKey("height")) {
            rowHeight = ((NumberValue) rowDt.get("height")).intValue();
            rowHeight = ScreenAdapter.getInstance().scaleHeightByFrame(rowHeight, pgLayout.getFrame());
        }

        if (rowDt.containsKey("mainImage")) {
            mainImage = (JsonObject) rowDt.get("mainImage");
            mainImageName = PageUtils.getFormValue(mainImage, "filename");
        }
    }

    /**
     * Swaps the data without notifying; the caller must trigger a redraw.
     */
    public void setRows(List<JsonObject> rows) {
        this.rows = rows;
    }

    // inflates the row layout, or the loading layout for empty rows
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
            if (viewType == viewTypeItem) {
                View view = inflater.inflate(rowLayout, parent, false);
                vh = new ViewHolder(view);
            } else {
                View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
                vh = new LoadingViewHolder(layoutView);
            }
        return vh;
    }


    // binds the data from JSON to the TextView in each row
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Loading holders get no row styling and run no page actions.
        if(holder instanceof ViewHolder) {
            // Holders are recyclable only when the app or project name contains the literal
            // checked here; otherwise each holder is kept out of the recycle pool.
            if(AppMgr.getInstance().getAppName().toLowerCase().contains("exampleclient")||AppMgr.getInstance().getProjectName().toLowerCase().contains("exampleclient"))
                holder.setIsRecyclable(true);
            else
                holder.setIsRecyclable(false);
            // Every row uses the same template, entry 0.
            JsonObject rowInfo = templateRows.get(0);
            // Safe from null here because null rows get the loading view type.
            DataMap rowData = new DataMap(rows.get(position));

            styleRow(rowInfo, position, rowData, context,holder);
            // Page actions run after each item bind, once per row bound.
            runPageActions();
        }
        else if(holder instanceof LoadingViewHolder){
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder)holder;
            bindLoadingHolder(loadingViewHolder, position);
        }



    }

    private void bindLoadingHolder(LoadingViewHolder holder,int position){
    }

    /**
     * Returns null when the selected row is not currently laid out.
     */
    public RelativeLayout getSelectedRowView() {
        RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(selectedPosition);
        return vh == null ? null : (RelativeLayout) vh.itemView;
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * Returns the live list, so changes by the caller reach later binds.
     */
    public ArrayList<JsonObject> getFieldList() {
        return fieldList;
    }

    @Override
    public int getItemViewType(int position) {
        // Decides per position between the loading layout and the row layout.
        return rows.get(position) == null ? viewTypeLoading : viewTypeItem;
    }

    // row holder that forwards touches to the swipe and tap detector
    private class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View view) {
            super(view);
            // Each holder has its own detector, all feeding the adapter's shared listener state.
            final GestureDetector gestureDetector = new GestureDetector(AppExeMain.getInstance(), new SwipeGestureListener());
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The position is recorded before the event reaches the detector, so the
                    // gesture callbacks read the touched row.
                    selectedPosition = recyclerView.getChildAdapterPosition(v);//getting the position of the list item where changes have been made
                    gestureDetector.onTouchEvent(event);
                    // Every touch is consumed, so row taps and swipes only reach the app through
                    // the gesture detector.
                    return true;
                }
            });

        }
    }

    /**
     * Turns flings and confirmed taps on the recorded row into the template's action lists.
     */
    class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            String[] s;
            // A vertical travel over 250 px runs no row actions; it returns false when horizontal
            // travel is also over 250 or vertical speed is under 200, and otherwise falls through
            // to the base result.
            if (Math.abs(e1.getY() - e2.getY()) > 250) {
                // vertical fling: no row actions are run
                if (Math.abs(e1.getX() - e2.getX()) > 250 || Math.abs(velocityY) < 200)
                    return false;
            } else {
                // The row data is copied into the page before the speed check, so even a slow
                // horizontal fling updates the page data.
                s = rows.get(selectedPosition).keys();
                if ((rows.get(selectedPosition).get(s[0])) != null && (rows.get(selectedPosition).get(s[0])).getClass().equals(JsonObject.class)) {
                    JsonObject jo = (JsonObject) rows.get(selectedPosition).get(s[0]);
                    PageUtils.getCurrentPage().setPageData(jo);
                    String[] dtKeys = jo.keys();
                    for (String key : dtKeys) {
                        PageUtils.getCurrentPage().addSystemDatabaseEntry(key, jo.get(key));
                    }
                } else {
                    PageUtils.getCurrentPage().setPageData(rows.get(selectedPosition));
                    for (String key : rows.get(selectedPosition).keys()) {
                        PageUtils.getCurrentPage().addSystemDatabaseEntry(key, rows.get(selectedPosition).get(key));
                    }
                }
                // Horizontal speed must reach 200 px/s; e.g. start x 400, end x 200 at speed -900
                // gives a 200 px leftward travel, over 120, so the flickRL list runs.
                if (Math.abs(velocityX) < 200)
                    return false;
                else if (e1.getX() - e2.getX() > 120) {
                    if (flickLeftAction != null) {
                        ActionMgr.getInstance().runActions(flickLeftAction, 2);
                    }
                } else if (e2.getX() - e1.getX() > 120) {
                    if (flickRightAction != null) {
                        ActionMgr.getInstance().runActions(flickRightAction, 2);
                    }
                }
            }
            // The base listener returns false, so a fling that reaches here reports itself as not
            // handled.
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Any exception in this tap is swallowed, and the tap is still reported as handled.
            try {
                String[] s = rows.get(selectedPosition).keys();
                JsonObject jo;
                if ((rows.get(selectedPosition).get(s[0])) != null && (rows.get(selectedPosition).get(s[0])).getClass().equals(JsonObject.class)) {
                    jo = (JsonObject) rows.get(selectedPosition).get(s[0]);
                    // When none of the three names contains the literal, the row becomes page data
                    // and every key a system entry; otherwise only the row click data is set. This
                    // test checks the title too, unlike the one in onBindViewHolder.
                    if(!AppMgr.getInstance().getAppName().toLowerCase().contains("exampleclient")&&!AppMgr.getInstance().getProjectName().toLowerCase().contains("exampleclient")&&!AppMgr.getInstance().getTitle().toLowerCase().contains("exampleclient")) {
                        PageUtils.getCurrentPage().setPageData(jo);
                        String[] dtKeys = jo.keys();
                        for (String key : dtKeys) {
                            PageUtils.getCurrentPage().addSystemDatabaseEntry(key, jo.get(key));
                        }
                    }else
                        PageUtils.getCurrentPage().setRowClickPageData(jo);
                } else {
                    if(!AppMgr.getInstance().getAppName().toLowerCase().contains("exampleclient")&&!AppMgr.getInstance().getProjectName().toLowerCase().contains("exampleclient")&&!AppMgr.getInstance().getTitle().toLowerCase().contains("exampleclient")) {
                        PageUtils.getCurrentPage().setPageData(rows.get(selectedPosition));
                        for (String key : rows.get(selectedPosition).keys()) {
                            PageUtils.getCurrentPage().addSystemDatabaseEntry(key, rows.get(selectedPosition).get(key));
                        }
                    }else
                        PageUtils.getCurrentPage().setRowClickPageData(rows.get(selectedPosition));
                }

                // A second tap within 2000 ms still updates the page data but does not run the
                // select actions again.
                if (didSelectAction != null && !tapInProgress) {
                    tapInProgress = true;
                    if(!AppMgr.getInstance().getAppName().toLowerCase().contains("exampleclient")&&!AppMgr.getInstance().getProjectName().toLowerCase().contains("exampleclient")&&!AppMgr.getInstance().getTitle().toLowerCase().contains("exampleclient"))
                        ActionMgr.getInstance().runActions(didSelectAction, 2);
                    else
                        ActionMgr.getInstance().runActionsForRow(didSelectAction, 2,1);

                    // The handler binds to the looper of the thread delivering touches, so the
                    // flag is cleared on that same thread.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tapInProgress = false;
                        }
                    }, 2000);
                }
            } catch (Exception ex) {

            }
            return true;

        }
    }
    /**
     * Marks the first template field whose name matches, ignoring case, as hidden or shown, and
     * redraws every row only when a field was found.
     */
    public void setRowFieldHidden(boolean val,String fieldName){
        JsonObject rObj = templateRows.get(0);
        if (rObj.containsKey("Fields")) {
            ActionList list = (ActionList) rObj.get("Fields");
            System.out.println("MyRecyclerViewAdapter.setVisibilityOfAView");
            boolean isChanged = false;
            for (int i = 0; i < list.size(); i++) {
                JsonObject obj = (JsonObject)list.get(i);
                if (obj.containsKey("name")) {
                    // Only the first match is changed; later fields with the same name keep their
                    // flag.
                    if (obj.get("name").toString().equalsIgnoreCase(fieldName)) {
                        obj.put("hidden", new NumberValue(val));
                        isChanged = true;
                        break;
                    }
                }
            }
            if (isChanged)
                this.notifyDataSetChanged();
            System.out.println("MyRecyclerViewAdapter.setVisibilityOfAView");
        }
    }
    /**
     * Announces the rows from scrollToPosition to the end as inserted: with 35 new rows and
     * scrollToPosition 20, rows 20 to 34 are added. Rows before that position must be unchanged.
     */
    public void setRows(List<JsonObject> newRows,int oldItemCount, int scrollToPosition) {
        this.rows = newRows;
        int newItemCount = rows.size();
        MyRecyclerViewAdapter.this.notifyItemRangeInserted(scrollToPosition, newItemCount-scrollToPosition);
    }

    /**
     * Holder for null rows, inflated from item_loading.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder{

        ProgressBar progressBar;
        public LoadingViewHolder(View view) {
            super(view);

            // Looks up the progress bar inside the loading layout.
            progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        }
    }

}
