package com.lanveria.helpers;

import android.content.Context;

public class DensityUtils {
	public static float dpToPx(float dp, Context c){
		float d = c.getResources().getDisplayMetrics().densityDpi;
		float px = d/160;
		px = px*dp;
		return px;
	}
}
