/*
 * LinearLayout that adds a public field holding the selected row's offset in pixels; MenuView sets
 * it.
 */
package com.lanveria.customComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MenuLayout extends LinearLayout {

    public int selectedOffset;

    public MenuLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
