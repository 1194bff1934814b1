/*
 * Offers a palette of text colors as a grid of tinted key icons, with one item marked as the
 * theme's current text color. The constructor builds the palette once and looks up the current
 * color in it. Binding tags each item "textColor-<ARGB int>" and marks the item at
 * selectedPosition. A tap moves the marker, passes the tag to
 * MainActivity.instance.onMenuItemClicked, and then rereads the theme's text color to refresh
 * selectedPosition.
 */
package com.lanveria.backgrounds;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.DTAD.Gold.Glitter.Keyboard.R;
import com.lanveria.KeyboardTheme;
import com.lanveria.MainActivity;

import java.util.ArrayList;

public class ColorAdapter extends RecyclerView.Adapter {
    /**
     * Index in colors of the theme's text color, or -1 when that exact color is not in the
     * palette, in which case no item is marked.
     */
    public int selectedPosition;
    private View selectedView;
    private Context context;
    private ArrayList<Integer> colors;
    private View.OnClickListener clickListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindColor((ColorHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ColorAdapter(Context context) {
        this.context = context;
        // The palette must exist before loadSelectedColor, which searches it.
        colors = buildColors();

        loadSelectedColor(context);

        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectView(v);
            }
        };
    }

    private void selectView(View v) {
        // if there is already selected view cover it's selection image
        if (selectedView != null && selectedView.findViewById(R.id.selection_image) != null) {
            selectedView.findViewById(R.id.selection_image).setVisibility(View.INVISIBLE);
        }
        // append selection image on click image
        selectedView = v;
        selectedView.findViewById(R.id.selection_image).setVisibility(View.VISIBLE);
        // apply text color
        MainActivity.instance.onMenuItemClicked((String) v.getTag());
        // set selected index
        loadSelectedColor(context);
    }

    private void loadSelectedColor(Context context) {
        int activeTextColor = KeyboardTheme.create(context).textColor;
        // indexOf compares boxed integers by value and returns the first match.
        selectedPosition = colors.indexOf(activeTextColor);
    }

    public ColorHolder createHolder(ViewGroup parent, int type) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_grid_menu_item, parent, false);
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The listener is attached once per created view, not on each bind.
        v.setOnClickListener(clickListener);
        return new ColorHolder(v);
    }

    public void bindColor(ColorHolder holder, final int position) {
        final Integer color = colors.get(position);
        // The tag holds the color as a signed decimal int, so opaque white (0xFFFFFFFF) becomes
        // "textColor--1".
        holder.frame.setTag("textColor-" + color);
        holder.icon.setImageResource(R.drawable.template_key_1_selected);
        // SRC_IN replaces the icon's visible pixels with the color while keeping the icon's shape.
        holder.icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        // Reset on each bind because holders are recycled; a bound selected item becomes
        // selectedView so a later tap can clear it.
        if (position == selectedPosition) {
            holder.selectionImage.setVisibility(View.VISIBLE);
            selectedView = holder.frame;
        } else {
            holder.selectionImage.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    // greys first, then for each hue rising saturation followed by falling brightness
    private ArrayList<Integer> buildColors() {
        // Produces 6 greys plus 36 hues × 6 shades, 222 colors in all.
        colors = new ArrayList<Integer>();
        double satStep = 1.0 / 4;
        double valueStep = 1.0 / 4;
        double step = 360.0 / 36;
        float[] hsv = new float[3];
        double maxValue = 1;
        double maxSat = 1;

        for (int i = 0; i < 6; i++) {
            hsv[0] = 0;
            hsv[1] = 0;
            // Greys run from white (value 1.0) down to black (0.0) in steps of 0.2, all with zero
            // saturation.
            hsv[2] = (float)((5.0 - i) / 5.0);

            colors.add(Color.HSVToColor(hsv));
        }

        // Covers hues 0, 10, up to 350. Each hue adds saturation 0.25, 0.5, 0.75 and 1.0 at full
        // brightness. Steps of 10 and 0.25 are exact in binary, so the loop bounds are reached
        // exactly.
        for (double hue = 0; hue < 360; hue += step) {
            for (double sat = satStep; sat <= maxSat; sat += satStep) {
                hsv[0] = (float)hue;
                hsv[1] = (float)sat;
                hsv[2] = (float)maxValue;

                colors.add(Color.HSVToColor(hsv));
                if (colors.size() == 42) {
                    Log.e("", "");
                }
            }
            // Adds brightness 0.75 and then 0.5 at full saturation, stopping once the value drops
            // below 0.5.
            for (double value = maxValue - valueStep; 2 * valueStep <= value; value -= valueStep) {
                hsv[0] = (float)hue;
                hsv[1] = 1;
                hsv[2] = (float)value;

                colors.add(Color.HSVToColor(hsv));
                if (colors.size() == 42) {
                    Log.e("", "");
                }
            }
        }
        return colors;
    }

    static class ColorHolder extends RecyclerView.ViewHolder {
        FrameLayout frame;
        ImageView icon;
        ImageView selectionImage;

        ColorHolder(View v) {
            super(v);
            frame = (FrameLayout) v.findViewById(R.id.bg_item);
            icon = (ImageView) v.findViewById(R.id.bg_icon);
            selectionImage = (ImageView) v.findViewById(R.id.selection_image);
        }
    }
}
