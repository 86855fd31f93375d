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
import com.beldevio.android.appexe.core.pages.PageLayout;
import com.beldevio.android.appexe.core.PageUtils;

import java.util.ArrayList;
import java.util.List;

import z1.c_2;
import z1.f_2;
import z1.h_2;
import z1.i_2;

/**
 * Adapter that builds one card per row from rowTemplate. When infinite is set it reports
 * Integer.MAX_VALUE items, and bind positions wrap back onto items.
 */
public class TextRecyclerAdapter extends RecyclerView.Adapter<TextRecyclerAdapter.TextViewHolder> {

    public class TextViewHolder extends  RecyclerView.ViewHolder {

        /**
         * Builds the card's size and content from rowTemplate. It also sets the adapter-wide
         * rowData and contentLayout, so both hold whatever the most recently created holder built.
         */
        public TextViewHolder(View itemView) {
            super(itemView);
            androidx.cardview.widget.CardView card = (androidx.cardview.widget.CardView) itemView;

            f_2 styleValues = null;
            // Only the first element of "dataarray" supplies gap, columns and Fields.
            if (rowTemplate.e("dataarray"))
            {
                f_2 jsonObject = rowTemplate;
                c_2 dataArray = (c_2) jsonObject.i("dataarray");
                h_2[] data = dataArray.g();
                styleValues = (f_2) data[0];
            }

            String obj=styleValues.i("gap").toString();
            // The gap may be fractional. It is parsed as a double and truncated to int.
            int gapbwcells = (int) Double.parseDouble(obj);

            String columns=styleValues.i("columns").toString();
            int colcount = Integer.parseInt(columns);

            f_2 padding=(f_2)rowTemplate.i("padding");
            String pad_right=padding.i("right").toString();
            int rightpadding = (int) Double.parseDouble(pad_right);

            String pad_left=padding.i("left").toString();
            int leftpadding = (int) Double.parseDouble(pad_left);

             String width = ((f_2)rowTemplate.i("frame")).i("width").toString();
            int frameWidth = (int) Double.parseDouble(width);
           // Frame width, gap and both paddings go through the same call with the page orientation
           // before the cell width is derived from them.
           frameWidth= h9.a_2.s().g(frameWidth,page.getPageOrientation());
             gapbwcells= h9.a_2.s().g(gapbwcells,page.getPageOrientation());
             rightpadding= h9.a_2.s().g(rightpadding,page.getPageOrientation());
             leftpadding= h9.a_2.s().g(leftpadding,page.getPageOrientation());

            // Example: frame 1000, paddings 20 and 20, 3 columns and gap 10 give (1000 - (40 +
            // 2*10)) / 3 = 313.33, cast to 313 when used as a width.
            FrameLayout.LayoutParams params = null;
            // frame width minus the side paddings and the gaps between cells, split over the columns
            float singlecellwidth = (float)(frameWidth-( leftpadding + rightpadding+(colcount-1)*gapbwcells))/colcount;
            int dm = h9.a_2.s().t();
            int dmHeight = h9.a_2.s().r();

              // Vertical direction fills the parent width, wraps the height and gets no side
              // margins.
              if( rowTemplate.i("direction").toString()!=null && rowTemplate.i("direction").toString().equalsIgnoreCase("Vertical"))
                params = new FrameLayout.LayoutParams((int)FrameLayout.LayoutParams.MATCH_PARENT, (int)FrameLayout.LayoutParams.WRAP_CONTENT);
              else {
                  // In the horizontal layout, shownext "true" lets the card wrap its own width;
                  // otherwise each card takes one column width.
                  if (rowTemplate.e("shownext"))
                  {
                      if (rowTemplate.i("shownext").toString().equalsIgnoreCase("true")) {
                          params = new FrameLayout.LayoutParams((int) FrameLayout.LayoutParams.WRAP_CONTENT, (int) FrameLayout.LayoutParams.MATCH_PARENT);
                      }
                      else {
                          if (dm <= 1080 && dmHeight > 1700) {

                              params = new FrameLayout.LayoutParams((int) singlecellwidth, (int) FrameLayout.LayoutParams.MATCH_PARENT);
                          } else
                              params = new FrameLayout.LayoutParams((int) singlecellwidth, (int) FrameLayout.LayoutParams.MATCH_PARENT);
                      }

                  } else {

                      if (dm <= 1080 && dmHeight > 1700) {

                          params = new FrameLayout.LayoutParams((int) singlecellwidth, (int) FrameLayout.LayoutParams.MATCH_PARENT);
                      } else
                           params = new FrameLayout.LayoutParams((int) singlecellwidth, (int) FrameLayout.LayoutParams.MATCH_PARENT);
                  }
                  // Each side gets half the gap, so neighbouring cards are a full gap apart.
                  // Integer division makes a gap of 15 become 7 per side.
                  int gap=gapbwcells/2;
                  params.setMargins(gap, 0, gap, 0);
              }
            card.setLayoutParams(params);

            card.setCardBackgroundColor(Color.TRANSPARENT);
            card.setCardElevation(0);


            h_2[] uiparts = null;
            if (styleValues.e("Fields")) {
                f_2 jsonObject = styleValues;
                c_2 _actions = (c_2) jsonObject.i("Fields");
                uiparts = _actions.g();
            }
            // With an event handler, the part definitions are kept and views are built per row at
            // bind time. Otherwise the views are built once here and reused through rowData.
            if (eventHandler != null) {
                collectUiParts(uiparts);
            } else {
                rowData = ViewFactory.createViewsSimple(context, uiparts, false, false, page);
            }

            contentLayout = new MAMRelativeLayout(context);
            RelativeLayout.LayoutParams paramsrl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            contentLayout.setLayoutParams(paramsrl);
            card.addView(contentLayout);

        }
    }

    private List<f_2> items;
    private f_2 rowTemplate;
    private PageLayout page;
    private ArrayList<Object> rowData;
    private Context context;
    private n9.a_2 eventHandler;

    private RelativeLayout contentLayout;

    private int itemCount = 0;
    boolean infinite = false;

    /**
     * itemCount is taken once here. setItems leaves it unchanged, so infinite mode wraps positions
     * by the size given at construction.
     */
    public TextRecyclerAdapter(List<f_2> items, f_2 rowTemplate, PageLayout page, Context context, n9.a_2 dataMap, boolean ais) {
        this.items = items;
        itemCount = items.size();
        this.rowTemplate = rowTemplate;
        this.page = page;
        this.context = context;
        uiPartList = new ArrayList<f_2>();
        this.eventHandler = dataMap;
        this.infinite = ais;
    }

    /**
     * Builds one view per collected part, each with a fresh ListItemData. Parts that yield null
     * are dropped.
     */
    private ArrayList<Object> buildRows(Context context, f_2 selectedRowFields) {
        ArrayList<Object> customViews = new ArrayList<Object>();
        for (int i = 0; i < uiPartList.size(); i++) {
            ListItemData li = new ListItemData();
            Object view = MobListUtils.createUiPartView(uiPartList.get(i).h(), li, eventHandler, null, page, selectedRowFields, null, -1, 1);
            if (view != null) {
                customViews.add(view);
            }
        }
        return customViews;
    }
    protected ArrayList<f_2> uiPartList;

    /**
     * An entry holding "uiParts" contributes only that array's first element, or nothing if the
     * array is empty. Other entries are used as they are. Any exception stops collection and keeps
     * what was already added.
     */
    private void collectUiParts(h_2[] uiparts) {
        uiPartList.clear();
        try {
            for (h_2 uipart : uiparts) {
                f_2 uiPart = (f_2) uipart;
                if (uiPart.e("uiParts")) {
                    c_2 evh_actions = null;
                    evh_actions = (c_2) uiPart.i("uiParts");
                    if (evh_actions.e() > 0) {
                        uiPartList.add((f_2) evh_actions.g()[0]);
                    }
                } else {
                    uiPartList.add(uiPart);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void renderRows(RelativeLayout contentLayout, Context context, f_2 jRowdata) {
        ArrayList<Object> customView = buildRows(context, jRowdata);
        if (customView != null) {
            MobListUtils.addViewsToLayout(contentLayout, customView, jRowdata, page.getPageData(), page, true);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull TextViewHolder holder, int position) {

        f_2 data = null;
        // Positions wrap modulo the real count. The itemCount check avoids a modulo by zero when
        // the list is empty.
        if (infinite) {
            if (itemCount > 0) {
                position = position % itemCount;
            }
        }

        // Holders are marked non-recyclable, so a bound holder is never reused for another
        // position.
        boolean isExpanded = false;
        holder.setIsRecyclable(isExpanded);

        // Content is added only while the shared contentLayout has no children. Once it is filled,
        // later binds leave it unchanged.
        if(contentLayout.getChildCount()==0)
        {

            if (items.size() > position) {
                data = items.get(position);

                // Rows flagged extra "true" are rendered with null row data.
                if (data.e("extra") && data.i("extra").toString().equalsIgnoreCase("true"))
                {
                    f_2 jRowdata = null;
                    renderRows(contentLayout, context, jRowdata);
                }

                else
                {
                    if (rowData != null && rowData.size() > 0) {
                        // The imagebutton value goes into page data before the views are added,
                        // because addViewsToLayout is handed that page data.
                        if (data.e("imagebutton")) {
                            String ref = PageUtils.getFormValue(data, "imagebutton");

                            page.putPageData("imagebutton", new i_2(ref));

                        }
                        MobListUtils.addViewsToLayout(contentLayout, rowData, data, page.getPageData(), page,true);
                    } else {
                        renderRows(contentLayout, context, data);
                    }
                }
            }
        }

    }

    public void setItems(List<f_2> deals) {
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
        // MAX_VALUE keeps scrolling from reaching an end. onBindViewHolder maps each position back
        // onto items.
        if(!infinite){
           return items.size();
       }
        else
        {
            return Integer.MAX_VALUE;
        }
    }
}
