/*
 * Builds the list of typeface choices that the running Android release can render, once per
 * construction. loadStyles creates one FontStyle per entry. Each entry pairs a display name with a
 * system font family name, a Typeface style constant and the lowest API level that provides the
 * family. Only entries whose level is at or below Build.VERSION.SDK_INT are kept. The kept entries
 * are copied, in declaration order, into the styles array that getStyles returns as is.
 */
package com.lanveria;

import android.graphics.Typeface;
import android.os.Build;

import java.util.ArrayList;

public class FontStyleCatalog {
	/**
	 * Filled by loadStyles, so its length depends on the device. It is empty below API level 16,
	 * has 6 entries on 16, 8 on 17 to 20, and 12 from 21 on.
	 */
	FontStyle[] styles;
	
	/**
	 * A single catalog entry. It is a non-static inner class, so each instance is tied to the
	 * enclosing catalog.
	 */
	public class FontStyle {
		String name;
		String family;
		int style;
		/**
		 * Compared against SDK_INT; the entry is added only when SDK_INT >= minSdk.
		 */
		int minSdk;
	}
	
	public FontStyleCatalog() {
		loadStyles();
	}
	
	public void loadStyles() {
		// Collects the accepted entries in the same order they are declared below, which is the
		// order callers see.
		ArrayList<FontStyle> styleList = new ArrayList<FontStyle>();
		
		// Each entry needs a fresh object before its fields are set. Reusing one object would
		// leave every list slot pointing at the last entry.
		FontStyle fontStyle = new FontStyle();
		fontStyle.name = "Thin";
		fontStyle.family = "sans-serif-thin";
		fontStyle.style = Typeface.NORMAL;
		fontStyle.minSdk = 17;
		if (Build.VERSION.SDK_INT >= fontStyle.minSdk)
			styleList.add(fontStyle);
		
		fontStyle = new FontStyle();
		fontStyle.name = "Light";
		fontStyle.family = "sans-serif-light";
		fontStyle.style = Typeface.NORMAL;
		fontStyle.minSdk = 16;
		if (Build.VERSION.SDK_INT >= fontStyle.minSdk)
			styleList.add(fontStyle);
		
		fontStyle = new FontStyle();
		fontStyle.name = "Regular";
		fontStyle.family = "sans-serif";
		fontStyle.style = Typeface.NORMAL;
		fontStyle.minSdk = 16;
		if (Build.VERSION.SDK_INT >= fontStyle.minSdk)
			styleList.add(fontStyle);
		
		fontStyle = new FontStyle();
		fontStyle.name = "Medium";
		fontStyle.family = "sans-serif-medium";
		fontStyle.style = Typeface.NORMAL;
		fontStyle.minSdk = 21;
		if (Build.VERSION.SDK_INT >= fontStyle.minSdk)
			styleList.add(fontStyle);
		
		fontStyle = new FontStyle();
		fontStyle.name = "Bold";
		// Bold keeps the plain family and takes its weight from the Typeface.BOLD style constant
		// rather than from a separate family name.
		fontStyle.family = "sans-serif";
		fontStyle.style = Typeface.BOLD;
		fontStyle.minSdk = 16;
		if (Build.VERSION.SDK_INT >= fontStyle.minSdk)
			styleList.add(fontStyle);
		
		fontStyle = new FontStyle();
		fontStyle.name = "Black";
		fontStyle.family = "sans-serif-black";
		fontStyle.style = Typeface.NORMAL;
		fontStyle.minSdk = 21;
		if (Build.VERSION.SDK_INT >= fontStyle.minSdk)
			styleList.add(fontStyle);
		
		fontStyle = new FontStyle();
		fontStyle.name = "Thin Italic";
		fontStyle.family = "sans-serif-thin";
		fontStyle.style = Typeface.ITALIC;
		fontStyle.minSdk = 17;
		if (Build.VERSION.SDK_INT >= fontStyle.minSdk)
			styleList.add(fontStyle);
		
		fontStyle = new FontStyle();
		fontStyle.name = "Light Italic";
		fontStyle.family = "sans-serif-light";
		fontStyle.style = Typeface.ITALIC;
		fontStyle.minSdk = 16;
		if (Build.VERSION.SDK_INT >= fontStyle.minSdk)
			styleList.add(fontStyle);
		
		fontStyle = new FontStyle();
		fontStyle.name = "Regular Italic";
		fontStyle.family = "sans-serif";
		fontStyle.style = Typeface.ITALIC;
		fontStyle.minSdk = 16;
		if (Build.VERSION.SDK_INT >= fontStyle.minSdk)
			styleList.add(fontStyle);
		
		fontStyle = new FontStyle();
		fontStyle.name = "Medium Italic";
		fontStyle.family = "sans-serif-medium";
		fontStyle.style = Typeface.ITALIC;
		fontStyle.minSdk = 21;
		if (Build.VERSION.SDK_INT >= fontStyle.minSdk)
			styleList.add(fontStyle);
		
		fontStyle = new FontStyle();
		fontStyle.name = "Bold Italic";
		fontStyle.family = "sans-serif";
		fontStyle.style = Typeface.BOLD_ITALIC;
		fontStyle.minSdk = 16;
		if (Build.VERSION.SDK_INT >= fontStyle.minSdk)
			styleList.add(fontStyle);
		
		fontStyle = new FontStyle();
		fontStyle.name = "Black Italic";
		fontStyle.family = "sans-serif-black";
		fontStyle.style = Typeface.ITALIC;
		fontStyle.minSdk = 21;
		if (Build.VERSION.SDK_INT >= fontStyle.minSdk)
			styleList.add(fontStyle);
		
		// Sized from the filtered list, so the array has no null slots whatever the API level.
		styles = new FontStyle[styleList.size()]; 
		styleList.toArray(styles);
	}
	
	public FontStyle[] getStyles() {
		return styles;
	}
}
