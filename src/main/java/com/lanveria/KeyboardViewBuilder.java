/*
 * Builds two complete Android view trees for a KeyboardLayout, one with shifted labels and one
 * plain, by toggling the layout's shifted flag around two buildLayout calls. Each tree is a
 * vertical stack of weighted horizontal rows. Each key frame is tagged with its Key and holds a
 * themed background plus either a text label or a symbol icon. The final band and all layer rows
 * are stacked in one FrameLayout over a hidden trackpad indicator. loadMetrics runs first because
 * key text size comes from the cached screen height, and emojiViews gathers emoji key frames from
 * both trees.
 */
package com.lanveria;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.DTAD.Gold.Glitter.Keyboard.R;

import java.util.ArrayList;

public class KeyboardViewBuilder {
	LinearLayout normalLayout;
	LinearLayout shiftedLayout;
	
	KeyboardLayout keyboardLayout;
	
	public ArrayList<View> emojiViews;
	
	public KeyboardViewBuilder(Context context, KeyboardLayout keyboardLayout, KeyboardTheme keyboardTheme) {
		GraphicsUtils.loadMetrics(context);

		emojiViews = new ArrayList<View>();
		
		this.keyboardLayout = keyboardLayout;

		// The shifted tree is built first and the flag is reset afterwards, so the layout ends up
		// unshifted.
		keyboardLayout.setShifted(true);
		shiftedLayout = buildLayout(context, keyboardTheme);
		keyboardLayout.setShifted(false);
		normalLayout = buildLayout(context, keyboardTheme);
	}
	
	private LinearLayout buildLayout(Context context, KeyboardTheme keyboardTheme) {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT
		);
		LinearLayout layoutContent = new LinearLayout(context);
		layoutContent.setLayoutParams(layoutParams);
		layoutContent.setOrientation(LinearLayout.VERTICAL);
		layoutContent.setBackgroundResource(keyboardTheme.backgroundRes);
		
		// Each band gets 40% of the screen height divided by rowCount. Example: height 2000 and
		// rowCount 5 give 160 px, so labels are 64 px.
		float keySize = ((0.4f * GraphicsUtils.screenHeight) / keyboardLayout.rowCount);
		
		FrameLayout spaceKeyFrame = null;
		
		int numRows = keyboardLayout.rows.length;
		for (int row=0; row<numRows; ++row) {
			layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				0,
				1
			);
			LinearLayout keyContainer = new LinearLayout(context);
			keyContainer.setLayoutParams(layoutParams);
			keyContainer.setOrientation(LinearLayout.HORIZONTAL);
			// The tag is the row index in keyboardLayout.rows, layer rows included.
			keyContainer.setTag(row);
			
			// Ordinary rows and the current layer row are visible. Other layer rows are GONE, so
			// they take no space inside the shared frame.
			if (row < keyboardLayout.rowCount-1 || row == keyboardLayout.currentRow) {
				keyContainer.setVisibility(View.VISIBLE);
			}
			else {
				keyContainer.setVisibility(View.GONE);
			}
			
			int keyCount = keyboardLayout.rows[row].keys.length;
			for (int col=0; col<keyCount; ++col) {
				// Zero width with the key's weight makes widths proportional to the same weights
				// KeyboardLayout uses for its hit-test boundaries.
				LinearLayout.LayoutParams keyLayoutParams = new LinearLayout.LayoutParams(
					0,
					LinearLayout.LayoutParams.MATCH_PARENT,
					keyboardLayout.rows[row].keys[col].weight
				);
				FrameLayout.LayoutParams backgroundParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT
				);
				FrameLayout.LayoutParams foregroundParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT,
					Gravity.CENTER
				);

				FrameLayout keyContentLayout = new FrameLayout(context);
				
				String keyType = keyboardLayout.rows[row].keys[col].type;

				ImageView keyBackgroundImageView = new ImageView(context);
				// Every key reuses the same background and foreground ids, so a lookup by id has
				// to start from the individual key frame.
				keyBackgroundImageView.setId(R.id.key_background);
				keyBackgroundImageView.setLayoutParams(backgroundParams);
				keyBackgroundImageView.setScaleType(ImageView.ScaleType.FIT_XY);
				
				keyBackgroundImageView.setImageResource(keyboardTheme.keyBackgroundRes);
				// MULTIPLY tints the background image with the theme's key color.
				keyBackgroundImageView.setColorFilter(keyboardTheme.keyColor, PorterDuff.Mode.MULTIPLY);

				keyContentLayout.addView(keyBackgroundImageView);

				// Only "number" and "key" types get text. Every other type gets an ImageView,
				// which stays empty when the type matches none of the cases below.
				if (keyType.equalsIgnoreCase("number") || keyType.equalsIgnoreCase("key")) {
					TextView keyTextView = new TextView(context);
					keyTextView.setId(R.id.key_foreground);
					keyTextView.setLayoutParams(foregroundParams);
					
					if (keyboardLayout.isShifted()) {
						keyTextView.setText(keyboardLayout.rows[row].keys[col].shiftedLabel);
					}
					else {
						keyTextView.setText(keyboardLayout.rows[row].keys[col].label);
					}
					keyTextView.setTypeface(keyboardTheme.typeface);
					
					keyTextView.setTextSize(
						TypedValue.COMPLEX_UNIT_PX,
						0.4f * keySize
					);
					
					keyTextView.setTextColor(keyboardTheme.textColor);
					keyTextView.setGravity(Gravity.CENTER);

					keyContentLayout.addView(keyTextView);
				}
				else {
					ImageView keyArtImageView = new ImageView(context);
					keyArtImageView.setId(R.id.key_foreground);
					keyArtImageView.setLayoutParams(foregroundParams);
					
					// SRC_IN recolors the icon's opaque pixels with the text color.
					keyArtImageView.setColorFilter(keyboardTheme.textColor, PorterDuff.Mode.SRC_IN);
					
					if (keyType.equalsIgnoreCase("caps")) {
						// The caps icon gets its own id in place of the shared foreground id, so
						// it can be found on its own.
						keyArtImageView.setId(R.id.caps_key_imageview);
						keyArtImageView.setImageResource(R.drawable.symbol_case_first);
					}
					else if (keyType.equalsIgnoreCase("delete")) {
						keyArtImageView.setImageResource(R.drawable.symbol_delete);
					}
					else if (keyType.equalsIgnoreCase("layout")) {
						keyArtImageView.setImageResource(R.drawable.symbol_symbols);
					}
					else if (keyType.equalsIgnoreCase("emo")) {
						// The filter is cleared, so the emoji icon keeps its own colors.
						keyArtImageView.setColorFilter(null);
						keyArtImageView.setImageResource(R.drawable.symbol_emoticons);
						
						// The whole key frame is stored, not just the icon, and it is stored once
						// for each of the two trees.
						emojiViews.add(keyContentLayout);
					}
					else if (keyType.equalsIgnoreCase("keyboard")) {
						keyArtImageView.setImageResource(R.drawable.symbol_next);
					}
					else if (keyType.equalsIgnoreCase("space")) {
						keyArtImageView.setImageResource(R.drawable.symbol_space);
					}
					else if (keyType.equalsIgnoreCase("done")) {
						keyArtImageView.setImageResource(R.drawable.symbol_return);
					}

					keyContentLayout.addView(keyArtImageView);
				}

				keyContentLayout.setLayoutParams(keyLayoutParams);
				// The Key object travels with its view, so a handler can read its label, type and
				// sub-keys.
				keyContentLayout.setTag(keyboardLayout.rows[row].keys[col]);
				
				if (keyType.equalsIgnoreCase("empty")) {
					// INVISIBLE hides the key but keeps its weighted space, so the neighbouring
					// keys do not move.
					keyContentLayout.setVisibility(View.INVISIBLE);
				}
				
				keyContainer.addView(keyContentLayout);
			}
			
			if (row < keyboardLayout.rowCount-1) {
				layoutContent.addView(keyContainer);
			}
			else {
				// the last row and all layer rows share one frame with the trackpad overlay
				if (spaceKeyFrame == null) {
					// Created on the first bottom-band row only, so the last band and all layer
					// rows share this single frame.
					spaceKeyFrame = new FrameLayout(context);
					spaceKeyFrame.setLayoutParams(layoutParams);
		
					spaceKeyFrame.setId(R.id.last_row);
		
					ImageView trackpadIndicatorImageView = new ImageView(context);
					trackpadIndicatorImageView.setId(R.id.space_key_imageview);
					// The indicator is added before any row, so the rows added later draw on top
					// of it.
					trackpadIndicatorImageView.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT
					));
					trackpadIndicatorImageView.setBackgroundResource(R.drawable.template_trackpad_bgd);
					trackpadIndicatorImageView.setColorFilter(keyboardTheme.textColor, PorterDuff.Mode.SRC_IN);
					trackpadIndicatorImageView.setScaleType(ImageView.ScaleType.FIT_XY);
					
					trackpadIndicatorImageView.setImageResource(R.drawable.symbol_trackpad);
					trackpadIndicatorImageView.setVisibility(View.INVISIBLE);
					
					spaceKeyFrame.addView(trackpadIndicatorImageView);
				}

				// Rows in the frame fill it and overlap, and visibility decides which one shows.
				keyContainer.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT
				));
				spaceKeyFrame.addView(keyContainer);
			}
		}

		// Added after all ordinary rows, so the shared frame is the bottom band of the tree.
		layoutContent.addView(spaceKeyFrame);
		
		return layoutContent;
	}

	public LinearLayout getNormalLayout() {
		return normalLayout;
	}
	
	public LinearLayout getShiftedLayout() {
		return shiftedLayout;
	}
}
