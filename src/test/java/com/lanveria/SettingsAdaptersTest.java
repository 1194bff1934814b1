/*
 * Tests the settings adapters on their own: BackgroundAdapter with a chosen number of background
 * icons, LabelAdapter through a GridView, and ColorAdapter by creating and binding holders
 * directly. BackgroundsActivity fakes the icon count by overriding getIdentifier, and
 * backgrounds() sets that static count before building the activity, so the adapter's constructor
 * sees it. The colour test also writes a saved colour to preferences before building a new
 * adapter, to check which palette position comes out marked.
 */
package com.lanveria;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.DTAD.Gold.Glitter.Keyboard.R;
import com.lanveria.backgrounds.BackgroundAdapter;
import com.lanveria.backgrounds.ColorAdapter;
import com.lanveria.backgrounds.LabelAdapter;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsAdaptersTest {

    /** An activity whose resources name as many background_N_icon drawables as asked. */
    public static class BackgroundsActivity extends Activity {
        /**
         * Static and read by every instance, so it must be set before the activity is built.
         */
        static int count;
        Resources resources;

        @Override
        public Resources getResources() {
            // Built once and cached, so every caller, including the adapter, sees the same
            // overriding Resources.
            if (resources == null) {
                Resources base = super.getResources();
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public int getIdentifier(String name, String type, String packageName) {
                        if (name.matches("background_\\d+_icon")) {
                            // The number is the second part of the name, e.g. "background_7_icon"
                            // gives 7; up to count it maps to the one real icon id, above it to 0,
                            // meaning not found.
                            return Integer.parseInt(name.split("_")[1]) <= count ? R.drawable.background_1_icon : 0;
                        }
                        return super.getIdentifier(name, type, packageName);
                    }
                };
            }
            return resources;
        }
    }

    static BackgroundAdapter backgrounds(int count) {
        BackgroundsActivity.count = count;
        // Only create() runs, enough for the adapter to read resources and preferences.
        return new BackgroundAdapter(Robolectric.buildActivity(BackgroundsActivity.class).create().get());
    }

    @Test
    public void backgroundGridPutsAnAdRowAfterEveryFourRowsFromTheThirdOnlyWithAdsOn() throws Exception {
        BackgroundAdapter adapter = backgrounds(3);
        for (int position = 0; position < 18; position++) {
            // View type 2 marks ad rows at positions 2, 7, 12, 17; every other position is a row
            // of backgrounds.
            assertEquals("position " + position, position % 5 == 2 ? 2 : 1, adapter.getItemViewType(position));
        }
        // backgrounds -> rows of four, plus the ad rows between them and one after a row count of 2, 6, 10...
        int[][] counts = {{3, 1}, {8, 3}, {12, 4}, {24, 8}, {40, 13}, {44, 14}};
        // For example 40 backgrounds make 10 rows, plus ad rows after row counts 2, 6 and 10,
        // giving 13 items.
        for (int[] c : counts) {
            assertEquals(c[0] + " backgrounds", c[1], backgrounds(c[0]).getItemCount());
        }
        // nativeBackgrounds off in settings.xml, as the constructor reads it: no ad rows, each row of four once, in order
        Field ads = BackgroundAdapter.class.getDeclaredField("nativeBackgroundsEnabled");
        ads.setAccessible(true);
        // A plain parent for inflating holders; the rows are never attached or laid out.
        FrameLayout grid = new FrameLayout(RuntimeEnvironment.getApplication());
        for (int n : new int[] {8, 44}) {
            adapter = backgrounds(n);
            ads.setBoolean(adapter, false);
            for (int position = 0; position < n / 4; position++) {
                RecyclerView.ViewHolder row = adapter.onCreateViewHolder(grid, adapter.getItemViewType(position));
                adapter.onBindViewHolder(row, position);
                // Without ad rows, row p starts with background 4p + 1, e.g. row 10 starts with
                // "background-41".
                assertEquals("background-" + (position * 4 + 1), row.itemView.findViewById(R.id.item_1).getTag());
            }
            // Without ad rows the count is just the rows of four, e.g. 44 / 4 = 11.
            assertEquals(n + " backgrounds", n / 4, adapter.getItemCount());
        }
    }

    @Test
    public void labelListCountsAndShowsItsLabels() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        GridView grid = new GridView(activity);
        grid.setAdapter(new LabelAdapter(activity, new String[] {"a", "b"}));
        // The grid's count comes straight from the label array's length.
        assertEquals(2, grid.getCount());
        assertEquals("b", ((TextView) grid.getAdapter().getView(1, null, grid)).getText().toString());
    }

    ColorAdapter colors;
    FrameLayout parent;

    /**
     * A fresh holder per call, so each returned view reflects only its own bind.
     */
    View bound(int position) {
        RecyclerView.ViewHolder holder = colors.onCreateViewHolder(parent, 0);
        colors.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    /**
     * Builds a tag in the adapter's format from an HSV colour, so expected tags need no
     * hand-written ints.
     */
    static String tag(float hue, float saturation, float value) {
        return "textColor-" + Color.HSVToColor(new float[] {hue, saturation, value});
    }

    @Test
    public void colorPaletteIsGreysThenHuesAndMarksTheSavedColour() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        parent = new FrameLayout(activity);
        colors = new ColorAdapter(activity);
        // Six greys, then 36 hues at 10-degree steps with six shades each: 6 + 216 = 222 items,
        // the last at 221.
        assertEquals(6 + 36 * 6, colors.getItemCount());
        assertEquals("textColor-" + Color.WHITE, bound(0).getTag());
        assertEquals("textColor-" + Color.BLACK, bound(5).getTag());
        // Within a hue the six shades run from saturation 0.25 at full value, through full
        // saturation at offset 3, to value 0.5 at offset 5.
        assertEquals(tag(0, 0.25f, 1), bound(6).getTag());
        assertEquals(tag(0, 1, 1), bound(9).getTag());
        assertEquals(tag(0, 1, 0.5f), bound(11).getTag());
        assertEquals(tag(10, 0.25f, 1), bound(12).getTag());
        // Position 221 is hue (221 − 6) / 6 = 35, i.e. 350 degrees, at offset 5, hence saturation
        // 1 and value 0.5.
        assertEquals(tag(350, 1, 0.5f), bound(221).getTag());

        activity.getSharedPreferences(activity.getString(R.string.prefs_name), 0).edit()
                .putInt(activity.getString(R.string._key_SelectedTextColor_), Color.RED).commit();
        colors = new ColorAdapter(activity);
        // Saved red equals hue 0 at full saturation and value, which is position 9.
        assertEquals(9, colors.selectedPosition);
        assertEquals(View.VISIBLE, bound(9).findViewById(R.id.selection_image).getVisibility());
        assertEquals(View.INVISIBLE, bound(0).findViewById(R.id.selection_image).getVisibility());

        activity.getSharedPreferences(activity.getString(R.string.prefs_name), 0).edit()
                .putInt(activity.getString(R.string._key_SelectedTextColor_), 0xFF123456).commit();
        // A saved colour that matches no palette entry leaves nothing selected, reported as -1.
        assertEquals(-1, new ColorAdapter(activity).selectedPosition);
    }
}
