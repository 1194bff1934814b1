/*
 * Builds a popup strip of alternate keys that sits above a pressed key, and maps a horizontal
 * touch position back to one of those keys. A FrameLayout holding a tinted background image under
 * a horizontal LinearLayout is built once. Each showKeys call refills the row with one cell per
 * key, sizes and clamps the strip to the screen, and records each cell's right edge as a fraction
 * of screen width. findKeyIndex reads those fractions, so keyBounds stays null until showKeys has
 * run with a non-empty key array. showKeys sets RelativeLayout parameters, so the view from
 * getLayout must be added to a RelativeLayout.
 */
package com.lanveria;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.DTAD.Gold.Glitter.Keyboard.R;

public class KeyPopup {
	private FrameLayout layout;
	private int originX, originY;
	private int popupWidth, popupHeight;
	/**
	 * Right edge of each popup cell as a fraction of screen width, in key order, rebuilt on every
	 * showKeys call with keys.
	 */
	float[] keyBounds;
	
	
	public KeyPopup(Context context, KeyboardTheme theme) {
		layout = createLayout(context, theme);
	}
	
    /**
     * The background image is added first so it draws beneath the key row; the two ids let
     * showKeys find both children again on every call.
     */
    private FrameLayout createLayout(Context context, KeyboardTheme theme) {
        FrameLayout popupLayout = new FrameLayout(context);
        
        // Create background image view
        ImageView imageView = new ImageView(context);
        imageView.setId(R.id.additional_keyboard_background);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        popupLayout.addView(imageView);
        
        // Create key container
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setId(R.id.additional_keyboard_view);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        popupLayout.addView(linearLayout);
        
        return popupLayout;
    }

	/**
	 * Order matters: the theme drawables are applied and the row is emptied first, then the strip
	 * is sized and cells are added, and the placement params are set last.
	 */
	public void showKeys(Context context, View keyView, KeyboardLayout.Key[] keys, boolean isCapslockOn, 
			KeyboardTheme theme) 
	{
		if (layout == null) {
			layout = createLayout(context, theme);
		}
		
	    ((ImageView)layout.findViewById(R.id.additional_keyboard_background)).setImageResource(theme.specialRes);
	    ((ImageView)layout.findViewById(R.id.additional_keyboard_background)).setColorFilter(theme.specialColor, PorterDuff.Mode.SRC_IN);
	    
		LinearLayout linearLayout = (LinearLayout)layout.findViewById(R.id.additional_keyboard_view);
		linearLayout.removeAllViews();
		
		// Adds the parent's offset to the key's offset inside its parent, so the position is one
		// level up from the key's row.
		int keyViewLeft = ((View)keyView.getParent()).getLeft() + keyView.getLeft();
		int keyViewTop = ((View)keyView.getParent()).getTop() + keyView.getTop();
		
		int keyWidth = keyView.getWidth();
		int keyHeight = keyView.getHeight();
	    // The key's layout params must be MarginLayoutParams, or this cast throws.
	    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)keyView.getLayoutParams();
	    
	    // With null or empty keys the size, origin, visibility and keyBounds keep their previous
	    // values, and the placement below reuses them.
	    if (keys != null && keys.length > 0) {
    	    int numberOfKeys = keys.length;
			keyBounds = new float[numberOfKeys];
    		layout.setVisibility(View.VISIBLE);
    		
    		float totalWeight = 0;
			for (int i=0; i<numberOfKeys; i++) {
				totalWeight += keys[i].weight;
			}
			// Strip width is the key width times the summed weights; for example, a key width of
			// 100 with weights 1, 1 and 1.5 gives 350.
			popupWidth = (int)(keyWidth * totalWeight);
			popupHeight = keyHeight;
			// Centres the strip over the key and then clamps it to the screen: a key at left 20
			// with width 100 gives 70 - 175 = -105, which becomes 0. If the strip is wider than
			// the screen, the right-edge clamp runs last and the origin goes negative.
			originX = keyViewLeft + keyWidth/2 - popupWidth/2;
			if (originX < 0) originX = 0;
			if (originX + popupWidth > GraphicsUtils.screenWidth) originX = GraphicsUtils.screenWidth-popupWidth;
			// Places the strip exactly one key height above the key.
			originY = keyViewTop - keyHeight;
			
			linearLayout.removeAllViews();
			linearLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			linearLayout.setVisibility(View.VISIBLE);
			
	    	for (int i=0; i<numberOfKeys; i++) {
	    		// Each cell gets both a pixel width and a weight, so the row shares out any
	    		// leftover width in proportion to the weights.
	    		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams((int)(keyWidth * keys[i].weight), keyHeight, keys[i].weight);
	    		FrameLayout.LayoutParams bgParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    		FrameLayout.LayoutParams frParams = new FrameLayout.LayoutParams(
	    				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
	
                FrameLayout frameLayout = new FrameLayout(context);
	    		
	    		ImageView backgroundView = new ImageView(context);
	    		backgroundView.setId(R.id.key_background);
            	backgroundView.setLayoutParams(bgParams);
            	backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
            	backgroundView.setImageResource(theme.keyHighlightedRes);
            	// DST_IN keeps the highlight drawable and scales it by the alpha of
            	// highlightedColor.
            	backgroundView.setColorFilter(theme.highlightedColor, PorterDuff.Mode.DST_IN);
            	frameLayout.addView(backgroundView);
            	
            	TextView text = new TextView(context);
            	text.setId(R.id.key_foreground);
            	text.setLayoutParams(frParams);
	    		if (isCapslockOn) {
	    			text.setText(keys[i].shiftedLabel);
            	}
            	else {
            		text.setText(keys[i].label);
            	}
            	// Text size is 40 percent of the strip height in raw pixels; for example, a height
            	// of 120 gives 48 px.
            	text.setTextSize(TypedValue.COMPLEX_UNIT_PX, popupHeight * 0.4f);
            	text.setTextColor(theme.textColor);
            	text.setGravity(Gravity.CENTER);
            	frameLayout.addView(text);
            	
            	// The tag lets code that holds the cell view recover the Key it shows.
            	frameLayout.setTag(keys[i]);
            	
            	frameLayout.setLayoutParams(linearParams);
            	linearLayout.addView(frameLayout);
            	
            	// Each bound adds the cell's weighted width to the one before: with originX 0, keyWidth
            	// 100, weights 1, 1 and 1.5 and screenWidth 1000, the bounds are 0.1, 0.2 and 0.35.
            	keyBounds[i] = (i > 0 ? keyBounds[i-1] : (float)originX / GraphicsUtils.screenWidth) + keyWidth * keys[i].weight / GraphicsUtils.screenWidth;
	    	}
	    }
		
        // Move the additional keyboard to the appropriate position.
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
        		popupWidth, popupHeight);
        // The top margin takes off the key's vertical margins, the right margin fills the rest of
        // the screen width, and the bottom margin is measured against 40 percent of the screen
        // height.
        relativeParams.setMargins(
        		originX, originY - marginParams.topMargin - marginParams.bottomMargin, 
        		GraphicsUtils.screenWidth - originX - popupWidth, 
        		(int)(GraphicsUtils.screenHeight*0.4f) - originY - popupHeight - marginParams.topMargin - marginParams.bottomMargin);
        layout.setLayoutParams(relativeParams);
	}
	
	
	/**
	 * touchX is a fraction of screen width. The first cell whose bound is at or past touchX wins;
	 * with bounds 0.1, 0.2 and 0.3, a touch at 0.15 gives 1. A touch past the last bound or left
	 * of the origin gives -1. The second element is always -1.
	 */
	public int[] findKeyIndex(float touchX) {
		int[] keyIds = {-1,-1};
		for (int i=0; i<keyBounds.length; i++) {
			if (touchX <= keyBounds[i]) {
				keyIds[0] = i;
				break;
			}
		}
		if (touchX < (float)originX/GraphicsUtils.screenWidth) {
			keyIds[0] = -1;
		}

		return keyIds;
	}
	public FrameLayout getLayout(){
		return layout;
	}
}
