/*
 * Supplies a list or grid with square TextViews that show the given labels, with backgrounds
 * alternating blue and green by position.
 */
package com.lanveria.backgrounds;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class LabelAdapter extends BaseAdapter {

    private Context context;
    private String[] labels;

    /**
     * Private, so callers must use the constructor that sets context and labels.
     */
    private LabelAdapter() {
        super();
    }

    public LabelAdapter(Context context, String[] labels) {
        this.context = context;
        this.labels = labels;
    }

    @Override
    public int getCount() {
        return labels.length;
    }

    /**
     * Items have no object and every id is 0, so views are driven only by position.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view;
        if (convertView == null) {
            view = new TextView(context);
            // New views are 50 by 50 pixels with 40-pixel centred text. Recycled views keep these
            // settings and only get their background and text reset.
            view.setLayoutParams(new AbsListView.LayoutParams(50, 50, 17));
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
            view.setGravity(Gravity.CENTER);
        } else {
            view = (TextView)convertView;
        }
        // Even positions are blue and odd ones green. The color is set on every call because a
        // recycled view may carry the other color.
        if (position % 2 == 0) {
            view.setBackgroundColor(Color.BLUE);
        } else {
            view.setBackgroundColor(Color.GREEN);
        }
        view.setText(labels[position]);
        return view;
    }
}
