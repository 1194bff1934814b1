/*
 * Converts density-independent pixels to physical pixels for the current screen.
 */
package com.lanveria.helpers;

import android.content.Context;
import android.util.DisplayMetrics;

public class DensityUtils {
	public static float dpToPx(float dp, Context c){
		float d = c.getResources().getDisplayMetrics().densityDpi;
		// For example, a densityDpi of 480 divided by the default 160 gives 3, so 10 dp becomes 30
		// px.
		float px = d/DisplayMetrics.DENSITY_DEFAULT;
		px = px*dp;
		return px;
	}
}
