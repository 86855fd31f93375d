package com.beldevio.android.appexe.UIParts.listandtableview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/** The "more" tab's list: one row per tab that did not fit, its label beside its icon. */
public class ListAndTableView extends ListView {

    public ListAndTableView(Context context, ArrayList<String> labels, final ArrayList<Drawable> icons) {
        super(context);
        setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, labels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                Drawable icon = position < icons.size() ? icons.get(position) : null;
                row.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                return row;
            }
        });
    }
}
