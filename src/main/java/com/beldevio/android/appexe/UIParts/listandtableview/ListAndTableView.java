/*
 * Builds a page with the tab bar shown, a NavBarView on top and a ListView inside a RelativeLayout
 * as its content. Rows come from labels through a one-line ArrayAdapter whose getView puts the
 * icon at the same index to the left of each label.
 */
package com.beldevio.android.appexe.UIParts.listandtableview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldevio.android.appexe.core.pages.NavBarView;
import com.beldevio.android.appexe.core.pages.PageContext;

import java.util.ArrayList;

/**
 * The "more" tab's page: the fixed "More" bar over a list with one row per tab that did not fit,
 * its label beside its icon. The tab code keeps it among the pages and reads it as one.
 */
public class ListAndTableView extends PageContext {
    public final ListView list;

    public ListAndTableView(Context context, ArrayList<String> labels, final ArrayList<Drawable> icons) {
        super(context);
        setTabBarVisibility(true);
        addTopView(new NavBarView(context));
        list = new ListView(context);
        // simple_list_item_1 is a single TextView, which is why the row can be cast to TextView
        // below.
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, labels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                // Labels beyond the icon list get no icon, and passing null also clears an icon
                // left on a recycled row.
                Drawable icon = position < icons.size() ? icons.get(position) : null;
                row.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                return row;
            }
        });
        RelativeLayout content = new RelativeLayout(context);
        content.addView(list);
        addContentView(content);
    }
}
