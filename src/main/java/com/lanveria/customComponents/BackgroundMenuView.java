/*
 * Hosts a scrollable picker whose contents depend on the type string passed to init. The type
 * string selects either a vertical list backed by BackgroundAdapter or a six-column grid backed by
 * ColorAdapter. The constructors only pass through to MenuLayout. init must run before the public
 * recyclerView and adapter fields are read, since they stay null until then.
 */
package com.lanveria.customComponents;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.DTAD.Gold.Glitter.Keyboard.R;
import com.lanveria.backgrounds.BackgroundAdapter;
import com.lanveria.backgrounds.ColorAdapter;

public class BackgroundMenuView extends MenuLayout{
    public RecyclerView.Adapter adapter;
    public RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    View rootView;

    public BackgroundMenuView(Context context) {
        this(context, null);
    }

    public BackgroundMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public BackgroundMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Inflates the grid menu layout directly into this view, then picks the adapter and layout
     * manager. "background" matches in any letter case. Any other value, null included, falls
     * through to the colour grid.
     */
    public void init(Activity activity, String backgroundType){
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = layoutInflater.inflate(R.layout.layout_grid_menu_view, this);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.menu_container);

        if("background".equalsIgnoreCase(backgroundType)){
            adapter = new BackgroundAdapter(activity);
            layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        }else{
            adapter = new ColorAdapter(activity);
            layoutManager = new GridLayoutManager(activity, 6, GridLayoutManager.VERTICAL, false);
            // Only the colour grid declares a fixed size, so changes in its adapter's contents do
            // not resize the RecyclerView.
            recyclerView.setHasFixedSize(true);
        }

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Returns false before init and for the colour grid. Only a BackgroundAdapter can report a
     * shown native ad.
     */
    public boolean isNativeAdShown(){
        if(adapter instanceof BackgroundAdapter){
            return ((BackgroundAdapter) adapter).getNativeAdShown();
        }
        return false;
    }

}
