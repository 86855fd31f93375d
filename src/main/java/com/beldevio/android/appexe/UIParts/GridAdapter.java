/*
 * Supplies a grid with one square image cell per item, loading each item's "mainimage" value into
 * the cell with Glide. Each getView call also builds the page's field controls from the first
 * "dataarray" entry and keeps the actions of the last MobButton among them in a shared field. A
 * tap on a cell copies every key of its item into the page data and then runs those shared
 * actions, so the item's values are in place before the actions read them.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.ViewFactory;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import pages.ScreenAdapter;

import com.bumptech.glide.request.RequestOptions;

import model.ActionList;
import model.JsonObject;
import model.Value;

/**
 * Custom Android Grid Adapter
 *
 */
class GridAdapter extends BaseAdapter {

    private Context context;
    private int columnCount;
    private List<JsonObject> items;
    private JsonObject pageData;
    private ArrayList<Object> controls;
    private JsonObject bundle;
    /**
     * Shared by all cells: it holds whatever the latest getView found, and every cell's click
     * listener reads it at tap time, not at bind time.
     */
    private ActionList actions;
    private PageContext page;
    /**
     * Set to true by every constructor call and not reset in this class, so it only tells whether
     * any GridAdapter has been built.
     */
    public static boolean initialized = false;

    /**
     * Load Function
     * @param items Items to adapt for grid display
     * @param pageData data of the container page
     * @param page container page
     * @param context context used to build the item views
     * @param columnCount number of columns configured
     */
    public GridAdapter(List<JsonObject> items,JsonObject pageData,PageContext page,Context context, int columnCount) {
        this.items = items;
        this.pageData = pageData;
        this.page = page;
        this.context = context;
        this.columnCount = columnCount;
        bundle = new JsonObject();
        initialized = true;
    }

    @Override
    public JsonObject getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ImageView vi = null;

        if (convertView == null) {
            vi = new ImageView(context);
            // Cells are square, with a side equal to the screen width divided by columnCount; for
            // example, a 1080-pixel-wide screen and 3 columns give 360 by 360. columnCount must be
            // non-zero.
            ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ScreenAdapter.getInstance().getScreenWidth()/ columnCount,ScreenAdapter.getInstance().getScreenWidth() / columnCount);
            vi.setLayoutParams(param);
            vi.setPadding(0,0,10,0);
            vi.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }else {
            // A recycled cell keeps the size, padding and scale type it was given when it was
            // first created.
            vi=(ImageView)convertView;
        }
        // If pageData holds "dataarray", it is expected to have at least one entry. Only the first
        // entry's "Fields" are used to find the click actions.
        Value[] dataArray = pageData.containsKey("dataarray") ? ((ActionList) pageData.get("dataarray")).toArray() : null;
        JsonObject jsonFields = dataArray != null ? (JsonObject) dataArray[0] : null;
        Value[] pFields = jsonFields != null && jsonFields.containsKey("Fields") ? ((ActionList) jsonFields.get("Fields")).toArray() : null;

        controls = pFields != null ? ViewFactory.createViewsSimple(context, pFields, false,false,page) : new ArrayList<Object>();

        if(controls.size() > 0){
            for(Object object:controls){
                // The class must equal MobButton exactly, so subclasses are skipped; when several
                // buttons match, the actions of the last one win.
                if(object.getClass().equals(MobButton.class)){
                    actions = ((MobButton)object).getActions();
                }
            }
        }

        String controlValue = items.get(position).get("mainimage").toString();
        // DiskCacheStrategy.ALL keeps both the fetched data and the transformed image on disk.
        Glide.with(AppExeMain.getInstance()).load(controlValue).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)).into(vi);
        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a MobButton among the fields, actions stays null and a tap does nothing.
                if (actions != null) {
                    // The page data is filled before the actions run so that they can read the
                    // tapped item's values.
                    for(String key : getItem(position).keys()){
                        page.putPageData(key, getItem(position).get(key));
                    }
                    ActionMgr.getInstance().runActions(actions, 2);
                }

            }
        });
        return vi;
    }
}
