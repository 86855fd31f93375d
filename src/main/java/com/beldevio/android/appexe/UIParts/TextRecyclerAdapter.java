/*
 * Shows a list of JSON row records in a RecyclerView, each wrapped in a transparent CardView whose
 * size comes from one shared row template. The template's frame width, side paddings, column count
 * and gap are scaled by ScreenAdapter for the page orientation and turned into a per-card width
 * for horizontal layouts, or full width for vertical ones. Row views come either from views built
 * once into rowData or, when an event handler map is given, from part templates collected into
 * uiPartList and built on each bind through MobListUtils. In infinite mode the reported count is
 * Integer.MAX_VALUE and positions wrap around the item list.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.microsoft.intune.mam.client.widget.MAMRelativeLayout;
import com.beldevio.android.appexe.UIParts.listandtableview.ListItemData;
import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.core.ViewFactory;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.core.PageUtils;

import java.util.ArrayList;
import java.util.List;

import data.DataMap;
import model.ActionList;
import model.JsonObject;
import model.StringValue;
import model.Value;
import pages.ScreenAdapter;

public class TextRecyclerAdapter extends RecyclerView.Adapter<TextRecyclerAdapter.TextViewHolder> {

    /**
     * Lays out the card from rowTemplate when the holder is created, so every card uses the same
     * template whatever item it later shows; the style values are the first entry of the
     * template's dataarray.
     */
    public class TextViewHolder extends  RecyclerView.ViewHolder {

        public TextViewHolder(View itemView) {
            super(itemView);
            androidx.cardview.widget.CardView card = (androidx.cardview.widget.CardView) itemView;

            JsonObject styleValues = null;
            if (rowTemplate.containsKey("dataarray"))
            {
                JsonObject jsonObject = rowTemplate;
                ActionList dataArray = (ActionList) jsonObject.get("dataarray");
                Value[] data = dataArray.toArray();
                styleValues = (JsonObject) data[0];
            }

            String gapText=styleValues.get("gap").toString();
            // Numbers arrive as text and may be fractional, so they are parsed as doubles and
            // truncated, e.g. "7.5" gives 7.
            int gapbwcells = (int) Double.parseDouble(gapText);

            String columns=styleValues.get("columns").toString();
            int colcount = Integer.parseInt(columns);

            JsonObject padding=(JsonObject)rowTemplate.get("padding");
            String pad_right=padding.get("right").toString();
            int rightpadding = (int) Double.parseDouble(pad_right);

            String pad_left=padding.get("left").toString();
            int leftpadding = (int) Double.parseDouble(pad_left);

             String width = ((JsonObject)rowTemplate.get("frame")).get("width").toString();
            int frameWidth = (int) Double.parseDouble(width);
           // Frame width, gap and both paddings are scaled together so the cell width below is
           // computed in one unit for the current orientation.
           frameWidth= ScreenAdapter.getInstance().scaleWidth(frameWidth,page.getPageOrientation());
             gapbwcells= ScreenAdapter.getInstance().scaleWidth(gapbwcells,page.getPageOrientation());
             rightpadding= ScreenAdapter.getInstance().scaleWidth(rightpadding,page.getPageOrientation());
             leftpadding= ScreenAdapter.getInstance().scaleWidth(leftpadding,page.getPageOrientation());

            // With scaled frame width 360, paddings 10 and 10, 3 columns and gap 8, each cell is
            // (360 - (20 + 2*8)) / 3 = 108 pixels wide.
            FrameLayout.LayoutParams params = null;
            // frame width minus the side paddings and the gaps between cells, split over the columns
            float singlecellwidth = (float)(frameWidth-( leftpadding + rightpadding+(colcount-1)*gapbwcells))/colcount;
            int dm = ScreenAdapter.getInstance().getScreenWidth();
            int dmHeight = ScreenAdapter.getInstance().getScreenHeight();

              // A Vertical direction makes each card span the parent width with content height;
              // any other direction lays cards side by side.
              if( rowTemplate.get("direction").toString()!=null && rowTemplate.get("direction").toString().equalsIgnoreCase("Vertical"))
                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
              else {
                  if (rowTemplate.containsKey("shownext"))
                  {
                      // shownext true lets the card wrap its content width instead of taking the
                      // computed cell width.
                      if (rowTemplate.get("shownext").toString().equalsIgnoreCase("true")) {
                          params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
                      }
                      else {
                          if (dm <= 1080 && dmHeight > 1700) {

                              params = new FrameLayout.LayoutParams((int) singlecellwidth, FrameLayout.LayoutParams.MATCH_PARENT);
                          } else
                              params = new FrameLayout.LayoutParams((int) singlecellwidth, FrameLayout.LayoutParams.MATCH_PARENT);
                      }

                  } else {

                      if (dm <= 1080 && dmHeight > 1700) {

                          params = new FrameLayout.LayoutParams((int) singlecellwidth, FrameLayout.LayoutParams.MATCH_PARENT);
                      } else
                           params = new FrameLayout.LayoutParams((int) singlecellwidth, FrameLayout.LayoutParams.MATCH_PARENT);
                  }
                  // Half the gap on each side puts a full gap between neighbouring cards, e.g. gap
                  // 16 gives 8 left and 8 right.
                  int gap=gapbwcells/2;
                  params.setMargins(gap, 0, gap, 0);
              }
            card.setLayoutParams(params);

            card.setCardBackgroundColor(Color.TRANSPARENT);
            card.setCardElevation(0);


            Value[] uiparts = null;
            if (styleValues.containsKey("Fields")) {
                ActionList _actions = (ActionList) styleValues.get("Fields");
                uiparts = _actions.toArray();
            }
            // With an event handler only the part templates are stored and views are built on each
            // bind; without one, views are built once here into rowData.
            if (eventHandler != null) {
                collectUiParts(uiparts);
            } else {
                rowData = ViewFactory.createViewsSimple(context, uiparts, false, false, page);
            }

            // contentLayout is an adapter field, so it now refers to this holder's layout;
            // onBindViewHolder fills it only while it has no children.
            contentLayout = new MAMRelativeLayout(context);
            RelativeLayout.LayoutParams paramsrl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            contentLayout.setLayoutParams(paramsrl);
            card.addView(contentLayout);

        }
    }

    private List<JsonObject> items;
    private JsonObject rowTemplate;
    private PageContext page;
    private ArrayList<Object> rowData;
    private Context context;
    private DataMap eventHandler;

    private RelativeLayout contentLayout;

    /**
     * Captured in the constructor and used only to wrap positions in infinite mode.
     */
    private int itemCount = 0;
    boolean infinite = false;

    /**
     * ais turns on infinite mode; uiPartList is created here because collectUiParts clears it
     * during holder construction.
     */
    public TextRecyclerAdapter(List<JsonObject> items, JsonObject rowTemplate, PageContext page, Context context, DataMap dataMap, boolean ais) {
        this.items = items;
        itemCount = items.size();
        this.rowTemplate = rowTemplate;
        this.page = page;
        this.context = context;
        uiPartList = new ArrayList<JsonObject>();
        this.eventHandler = dataMap;
        this.infinite = ais;
    }

    /**
     * Creates one view per collected part template from its copy() and the selected row's fields;
     * parts for which MobListUtils returns null are left out, so the result can be shorter than
     * uiPartList.
     */
    private ArrayList<Object> buildRows(Context context, JsonObject selectedRowFields) {
        ArrayList<Object> customViews = new ArrayList<Object>();
        for (int i = 0; i < uiPartList.size(); i++) {
            ListItemData li = new ListItemData();
            Object view = MobListUtils.createViewFromItem(uiPartList.get(i).copy(), li, eventHandler, null, page, selectedRowFields, null, -1, 1);
            if (view != null) {
                customViews.add(view);
            }
        }
        return customViews;
    }
    protected ArrayList<JsonObject> uiPartList;

    /**
     * A field with a uiParts list contributes only its first entry, an empty uiParts list
     * contributes nothing, and any other field is kept as is. Exceptions, including a null array,
     * are printed and the list keeps the parts added before the failure.
     */
    private void collectUiParts(Value[] uiparts) {
        uiPartList.clear();
        try {
            for (Value uipart : uiparts) {
                JsonObject uiPart = (JsonObject) uipart;
                if (uiPart.containsKey("uiParts")) {
                    ActionList evh_actions = (ActionList) uiPart.get("uiParts");
                    if (evh_actions.size() > 0) {
                        uiPartList.add((JsonObject) evh_actions.toArray()[0]);
                    }
                } else {
                    uiPartList.add(uiPart);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void renderRows(RelativeLayout contentLayout, Context context, JsonObject jRowdata) {
        ArrayList<Object> customView = buildRows(context, jRowdata);
        if (customView != null) {
            MobListUtils.addListItems(contentLayout, customView, jRowdata, page.getPageData(), page, true);
        }
    }

    /**
     * Fills the content layout only while it is empty, choosing between extra rows with no data,
     * prebuilt rowData, or rows built for this item.
     */
    @Override
    public void onBindViewHolder(@NonNull TextViewHolder holder, int position) {

        JsonObject data = null;
        if (infinite) {
            if (itemCount > 0) {
                // Positions wrap, e.g. itemCount 3 and position 7 give item 1; the guard avoids a
                // modulo by zero for an empty list.
                position = position % itemCount;
            }
        }

        // RecyclerView will not reuse this holder for another position.
        holder.setIsRecyclable(false);

        if(contentLayout.getChildCount()==0)
        {

            // Positions past the current list bind nothing.
            if (items.size() > position) {
                data = items.get(position);

                if (data.containsKey("extra") && data.get("extra").toString().equalsIgnoreCase("true"))
                {
                    renderRows(contentLayout, context, null);
                }

                else
                {
                    if (rowData != null && rowData.size() > 0) {
                        if (data.containsKey("imagebutton")) {
                            // The item's imagebutton value goes into page data before the prebuilt
                            // views are filled with this row.
                            String ref = PageUtils.getFormValue(data, "imagebutton");

                            page.putPageData("imagebutton", new StringValue(ref));

                        }
                        MobListUtils.addListItems(contentLayout, rowData, data, page.getPageData(), page,true);
                    } else {
                        renderRows(contentLayout, context, data);
                    }
                }
            }
        }

    }

    /**
     * Only swaps the list; nothing here notifies the RecyclerView.
     */
    public void setItems(List<JsonObject> deals) {
        this.items = deals;
    }

    @Override
    public TextViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        androidx.cardview.widget.CardView cardView = new androidx.cardview.widget.CardView(parent.getContext());
        cardView.setCardBackgroundColor(Color.TRANSPARENT);
        cardView.setMaxCardElevation(0);
        cardView.setCardElevation(0);
        cardView.setUseCompatPadding(true);
        cardView.setPreventCornerOverlap(true);
        return new TextViewHolder(cardView);
    }

    @Override
    public int getItemCount() {
        // Integer.MAX_VALUE makes the list effectively endless; onBindViewHolder maps each
        // position back into the item list.
        if(!infinite){
           return items.size();
       }
        else
        {
            return Integer.MAX_VALUE;
        }
    }
}
