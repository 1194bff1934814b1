/*
 * Builds the emoji panel: a horizontally scrolling row of pre-rendered page bitmaps, one per emoji
 * group, with a delete icon pinned at the top right. On API 16 and up, an AsyncTask renders the
 * pages off the UI thread and publishes each bitmap, and its onProgressUpdate appends the bitmap
 * to the row. The recents group always comes first. While drawing, renderGroup stores every emoji
 * in emoByPoint under a global (column, row) cell, and emojiAt turns a touch back into a string by
 * dividing by the cell size in pixels. The measuring paint, the unrenderable-width threshold and
 * columnOffset are static, so all instances share them.
 */
package com.lanveria;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.DTAD.Gold.Glitter.Keyboard.R;
import com.lanveria.backgrounds.LabelAdapter;
import com.lanveria.helpers.EmoRecents;
import com.lanveria.menu.EmoLayout;
import com.lanveria.xml.EmoticonLoader;

import java.util.HashMap;

public class EmoView {

	EmoLayout emoLayout;
	HashMap<Point, String> emoByPoint;
	private FrameLayout root;
	/**
	 * cellSize is in density-independent units and is multiplied by GraphicsUtils.density wherever
	 * pixels are needed; textSize comes from measureMaxWidth.
	 */
	private int textSize, cellSize;
	
	ImageView freqImage; 
	ImageView[] pageImages;
	LinearLayout pageRow;
	
    GridView grid;
    long startTime;
    EmoRecents emoRecents;
    LabelAdapter labelAdapter;
    HorizontalScrollView scrollView;
	
	boolean loading = false;
	int loadingIndex = 0;
	Context context;
    EmoBitmapTask loadTask;
    
    /**
     * Fixed size for measurePaint. widthHistogram counts emoji widths measured at this size,
     * indexed by whole-pixel width.
     */
    static float referenceTextSize = 200;
    static int[] widthHistogram = new int[2000];
    static boolean useMeasureFallback = false;
    static int noRenderWidth;
    
	static Paint measurePaint;
    /**
     * Global column where the next rendered page begins; each renderGroup call adds its own column
     * count, so cell keys stay unique across pages.
     */
    static int columnOffset;

	static {
		if (measurePaint == null) {
			measurePaint = new Paint();
			measurePaint.setTextSize(referenceTextSize);
		}
	}
	
    /**
     * Below API 16 no render task starts, and createRoot shows a message instead of pages.
     */
    public EmoView(Context context, KeyboardTheme theme, int width, int height) {
    	this.context = context;
    	if (emoByPoint == null) emoByPoint = new HashMap<Point, String>();
    	labelAdapter = new LabelAdapter(context, new String[0]);
        root = createRoot(context, theme, width, height);
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	loadTask = new EmoBitmapTask();
        	loadTask.execute(theme);
    	}
    }

	/**
	 * Recomputes sizes from the new panel size; for example, height 500 at density 2 gives
	 * cellSize 50 and iconSize 62, so the delete icon becomes 124 px.
	 */
	public void resize(int width, int height) {
		
		cellSize = (height / 5);
		cellSize = (int)(cellSize / GraphicsUtils.density); // cell size in density-independent units
		int iconSize = (int)(height / 4 / GraphicsUtils.density);
		root.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		((HorizontalScrollView)root.findViewById(R.id.emo_horizontal_scroll_view)).setLayoutParams(new FrameLayout.LayoutParams(
		        width, height));
		root.findViewById(R.id.emo_delete_key_imageview)
				.setLayoutParams(new FrameLayout.LayoutParams((int)(iconSize * GraphicsUtils.density),
						(int)(iconSize * GraphicsUtils.density),
						Gravity.TOP | Gravity.RIGHT));
		textSize = measureMaxWidth(emoLayout);

		// Pages keep their aspect ratio at a height of five cells: rowHeight 250 at density 2 is
		// 500 px, and bounds of 300x200 give a ratio of 1.5 and a width of 750 px.
		int rowHeight = cellSize * 5;
		if (freqImage != null) {
			Rect bounds = freqImage.getDrawable().copyBounds();
			float ratio = (float)bounds.width() / bounds.height(); 
			// Recents are reloaded and the first page re-rendered before resizing;
			// KeyboardTheme.create also replaces the shared theme instance.
			emoRecents.load(context, emoLayout);
			refreshFirstPage(KeyboardTheme.create(context));
			freqImage.setLayoutParams(new LinearLayout.LayoutParams((int)(rowHeight*ratio * GraphicsUtils.density), (int)(rowHeight * GraphicsUtils.density)));
			
			for (int i=0; i < pageImages.length; i++) {
				if (pageImages == null || pageImages[i] == null || pageImages[i].getDrawable() == null) continue;
				bounds = pageImages[i].getDrawable().copyBounds();
				ratio = (float)bounds.width() / bounds.height(); 
				pageImages[i].setLayoutParams(new LinearLayout.LayoutParams((int)(rowHeight*ratio * GraphicsUtils.density), (int)(rowHeight * GraphicsUtils.density)));
			}
		}
	}
    private FrameLayout createRoot(Context context, KeyboardTheme theme, int width, int height) {
        FrameLayout frameLayout = new FrameLayout(context);
        
        HorizontalScrollView scrollView = createScrollView(context, width, height, theme);
        
        frameLayout.addView(scrollView);

        // The icon size reads cellSize, which createScrollView has just set above, so the scroll
        // view must be created first.
        ImageView deleteKeyImageView = new ImageView(context);
        deleteKeyImageView.setLayoutParams(new FrameLayout.LayoutParams((int)(cellSize * GraphicsUtils.density),
                (int)(cellSize * GraphicsUtils.density), Gravity.TOP | Gravity.RIGHT));
        deleteKeyImageView.setId(R.id.emo_delete_key_imageview);
        deleteKeyImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        deleteKeyImageView.setImageResource(R.drawable.symbol_delete);
        deleteKeyImageView.setColorFilter(theme.textColor, PorterDuff.Mode.SRC_IN);
        frameLayout.addView(deleteKeyImageView);
        
        
        applyBackground(frameLayout, theme);
        // Below API 16 a centred message is laid over the empty scroll view.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
        	TextView text = new TextView(context);
            text.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
            		ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            text.setText(context.getString(R.string.info_android_version_too_old_for_emoji));
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            text.setGravity(Gravity.CENTER);
            frameLayout.addView(text);
            
            frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
            		height));
        }
        return frameLayout;
    }
    
	/**
	 * setBackgroundResource can replace the view's padding with the drawable's own padding, so the
	 * padding is saved first and restored after.
	 */
	public void applyBackground(FrameLayout layout, KeyboardTheme theme)
	{
	    if (theme.emoticonBgRes > 0) {
	    	int paddingBottom = layout.getPaddingBottom();
	    	int paddingTop = layout.getPaddingTop();
	    	int paddingRight = layout.getPaddingRight();
	    	int paddingLeft = layout.getPaddingLeft();
	        layout.setBackgroundResource(theme.emoticonBgRes);
	        layout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	    }
	    else {
	        layout.setBackgroundColor(theme.emoticonBgColor);
	    }
	}
	
	private HorizontalScrollView createScrollView(Context context, int width, int height, KeyboardTheme theme) {
		scrollView = new HorizontalScrollView(context);
		scrollView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
		scrollView.setHorizontalScrollBarEnabled(false);
		scrollView.setId(R.id.emo_horizontal_scroll_view);
		scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		cellSize = (height / 5);
		cellSize = (int)(cellSize / GraphicsUtils.density); // cell size in density-independent units

		// Below API 19 there is no hasGlyph check on Paint, so a width threshold is measured once
		// here and enables the measuring fallback only when it is positive.
		emoLayout = EmoticonLoader.load(context, "keyboard_emo.xml");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			noRenderWidth = findWidthThreshold(emoLayout);
			if (noRenderWidth > 0)
				useMeasureFallback = true;
		}

		emoRecents = EmoRecents.getInstance();
		emoRecents.load(context, emoLayout);

		scrollView.addView(createRowLayout(context, emoLayout, theme));
		return scrollView;
	}
	
	/**
	 * The row starts empty and the task adds pages to it later; pageImages has one slot per group,
	 * and slot 0 holds the recents page.
	 */
	private LinearLayout createRowLayout(Context context, EmoLayout emoLayout, KeyboardTheme theme){
		pageRow = new LinearLayout(context);
        
        pageRow.setOrientation(LinearLayout.HORIZONTAL);
        pageRow.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        columnOffset = 0;
        pageImages = new ImageView[emoLayout.groups.length];
        return pageRow;
	}


    /**
     * doInBackground renders each page, and publishProgress hands each bitmap to onProgressUpdate
     * on the UI thread, which picks the slot from the number of pages already in the row.
     */
    private class EmoBitmapTask extends AsyncTask<KeyboardTheme, Bitmap, Long> {
		@Override
		protected void onProgressUpdate(Bitmap... values) {
			addPage(values);
		}

		protected void addPage(Bitmap... values) {
			// The task may be several groups ahead of the UI thread, so the slot comes from the row.
			int loadingIndex = pageRow.getChildCount();
			// Slot 0 is also kept in freqImage so resize and refreshFirstPage can reach the
			// recents page.
			if (loadingIndex == 0) {
				freqImage = new ImageView(context);
				freqImage.setImageBitmap(values[0]);
				// The view size is the bitmap's pixel size times the density.
				freqImage.setLayoutParams(new LinearLayout.LayoutParams((int)(values[0].getWidth() * GraphicsUtils.density), (int)(values[0].getHeight() * GraphicsUtils.density)));
				pageImages[0] = freqImage;
				pageRow.addView(freqImage);
			}
			else {
				pageImages[loadingIndex] = new ImageView(context);
				pageImages[loadingIndex].setImageBitmap(values[0]);
				pageImages[loadingIndex].setLayoutParams(new LinearLayout.LayoutParams((int)(values[0].getWidth() * GraphicsUtils.density), (int)(values[0].getHeight() * GraphicsUtils.density)));
				pageRow.addView(pageImages[loadingIndex]);
			}
		}
		
		@Override
		protected Long doInBackground(KeyboardTheme... params) {

			return renderPages(params);
		}
		/**
		 * loading stays true for the whole pass so refreshFirstPage holds off. Slot 0 is drawn
		 * from emoRecents.group rather than groups[0], so the loop starts at 1.
		 */
		protected Long renderPages(KeyboardTheme... params) {
			loading = true; 
			textSize = measureMaxWidth(EmoView.this.emoLayout);
			loadingIndex = 0;
			columnOffset = 0;

			publishProgress(renderGroup(emoRecents.group, params[0]));
			
	        for (int i=1; i<EmoView.this.emoLayout.groups.length; i++) {
		        Bitmap freqBitmap = renderGroup(EmoView.this.emoLayout.groups[i], params[0]);
		    	// loadingIndex counts the groups rendered so far; onProgressUpdate may run later.
		    	loadingIndex = i;
				publishProgress(freqBitmap);
	        }
	        loading = false; 
            return 0l;
		}
		
		protected void onFinished(Long result){
		}

		@Override
		protected void onPostExecute(Long result) {
			onFinished(result);
		}

	}

	// Draws the group label and its emoji in columns of four cells, recording each emoji's cell
	private Bitmap renderGroup(EmoLayout.EmoGroup emoGroup, KeyboardTheme theme){
    	int labelOffset = 0; 
    	int rowHeight = cellSize * 5;
		// Other groups reserve a left column for their label; the recents group resets
		// columnOffset so its cells start at global column 0.
		if (!emoGroup.isFrequentlyUsed())
			labelOffset = cellSize;
		else
			columnOffset = 0;
        String name = emoGroup.name;
        int itemCount = emoGroup.items.length;
        int columns = itemCount/4;
        
        // Width is the label column plus ceil(itemCount / 4) columns of cells: 10 items with
        // cellSize 50 give 3 columns plus 50, so 200 wide and 250 high.
        Bitmap bmp = Bitmap.createBitmap(labelOffset + (itemCount % 4 != 0 ? columns + 1 : columns) * cellSize, rowHeight, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(theme.emoticonBgColor);
        Canvas canvas = new Canvas(bmp);
        // labelPaint draws at half of textSize and the emoji paint at nine tenths of it;
        // labelFontSize also serves as the baseline offset.
        float fontSize = (textSize / 2);
		float labelFontSize = textSize * 9 / 10;
        Paint labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
		labelPaint.setSubpixelText(true);
		labelPaint.setColor(theme.textColor);
		labelPaint.setTextSize(fontSize);
		labelPaint.setTextAlign(Paint.Align.LEFT);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		paint.setColor(theme.textColor);
		paint.setTextSize(labelFontSize);
		paint.setTextAlign(Paint.Align.CENTER);
		int column;
		if (!emoGroup.isFrequentlyUsed())
			column = 1;
		else
			column = 0;
        // The label's baseline sits at labelFontSize in the top strip, and theme.tags must hold a
        // label for the group's name.
        canvas.drawText(
        		theme.tags.get(name), 
        		cellSize * column + labelFontSize / 2.0f,
        		labelFontSize,
        		labelPaint);
        
        String[] topWords;
        // The recents group draws its current top words, and itemCount becomes their count.
        if (name.equalsIgnoreCase("Frequently Used")) {
        	topWords = emoRecents.getTopWords();
        	itemCount = topWords.length;
        } else {
        	topWords = new String[0];
        }
        int row = 1;
        for (int i = 0; i < itemCount; i++) {
        	String emoji;
        	if (name.equalsIgnoreCase("Frequently Used"))
        		emoji = topWords[i];
        	else
        		emoji = decodeEmoji(name, emoGroup.items[i]);
        	
			// Empty strings, which decodeEmoji returns when there is no glyph, take no cell, so
			// later emoji close the gap. Rows 1 to 4 hold emoji under the label strip. For
			// example, six visible emoji in a labelled group fill column 1 rows 1 to 4 and column
			// 2 rows 1 and 2, giving a columnCount of 3.
			if (emoji.length() > 0) {
				if (row > 4) {
					column++;
					row = 1;
				}
        		canvas.drawText(
            			emoji, 
            			cellSize*column + cellSize/2,
            			cellSize*row + labelFontSize,
            			paint);
            	// The key adds columnOffset so cells on every page share one grid across the
            	// scrolled row.
            	Point key = new Point(columnOffset + column, row);
				emoByPoint.put(key, emoji);
				row++;
        	}
        }
        // The recents page keeps the columns of all its cells, so that drawing it again with more
        // or fewer emoji leaves the later pages' cells where they are.
        int columnCount = emoGroup.isFrequentlyUsed() ? bmp.getWidth() / cellSize : column + 1;
        int w = cellSize * columnCount;

        // Crops other pages to the columns actually used, never wider than the bitmap; this
        // narrows pages whose hidden emoji were skipped.
        bmp = Bitmap.createBitmap(bmp, 0, 0, (w > bmp.getWidth() ? bmp.getWidth() : w), bmp.getHeight());
        // Moves the global offset past this page for the next group.
        columnOffset = columnCount + columnOffset;
        return bmp;
    }
    
	/**
	 * Skipped while the task is rendering, since both write columnOffset and emoByPoint.
	 */
	public void refreshFirstPage(KeyboardTheme theme){
		if (!this.loading && freqImage != null) {
			freqImage.setImageBitmap(renderGroup(EmoView.this.emoLayout.groups[0], theme));
		} else {
			Log.i("EmoViewCreator", "Nema ga freq used iv!");
		}
		
	}
    
	/**
	 * Returns the smallest size, starting from 120, that fits each of the first ten emoji of
	 * groups[1] into a cell; groups[1] must have at least ten items.
	 */
	int measureMaxWidth(EmoLayout emoLayout){
		int maxWidth = 120;
		Paint paint = new Paint();
		for (int i=0; i<10; i++) {
			String emoji = decodeEmoji(emoLayout.groups[1].name, emoLayout.groups[1].items[i]);
			if (emoji != null && emoji.length() > 0) {
				int newTextSize = GraphicsUtils.fitTextSize(emoji, cellSize, cellSize, paint); 
				if (newTextSize < maxWidth) {
					maxWidth = newTextSize;
				}
			}
		}
			
		return maxWidth;
	}
	
	/**
	 * The name is a hexadecimal code point. With an empty value that single character is used. A
	 * value adds a second code point only for Square Button on API 21 and up or Travel and Places
	 * on API 23 and up; otherwise the result is empty. Any result without a glyph also becomes
	 * empty.
	 */
	public static String decodeEmoji(String groupName, EmoLayout.EmoCode emoCode) {
		String result = "";
		int code = Integer.parseInt(emoCode.name, 16);
		StringBuffer emoji = new StringBuffer();
		emoji.append(Character.toChars(code));
		if (emoCode.value.length() == 0) {
			result = emoji.toString();
			if (!hasGlyph(result)) {
				result = "";
			}
		} 
		else if ((groupName.equalsIgnoreCase("Square Button") && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ||
			      (groupName.equalsIgnoreCase("Travel and Places") && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)))) 
		{
			emoji.append(Character.toChars(Integer.parseInt(emoCode.value, 16)));
			result = emoji.toString();
			if (!hasGlyph(result)) {
				result = "";
			}
		}
		return result;
	}
	/**
	 * Touch coordinates are in pixels along the whole row; with cellSize 50 at density 2 the cell
	 * is 100 px, so (350, 120) looks up cell (3, 1). Empty cells give "".
	 */
	public String emojiAt(float x, float y) {
		float cell = (cellSize * GraphicsUtils.density);
		Point key = new Point((int)(x / cell), (int)(y / cell));
		String emo = emoByPoint.get(key);
		return (emo == null) ? "" : emo;
	}

	/**
	 * Measures every emoji at the reference size and counts each width. The threshold is the
	 * largest width below 200 px seen more than nine times. While this runs the fallback is still
	 * off, so hasGlyph only filters out zero widths.
	 */
	private static int findWidthThreshold(EmoLayout emoLayout) {
		String emo;
		long start = System.currentTimeMillis();
		int width;
		// Each new panel measures afresh, with the fallback off.
		useMeasureFallback = false;
		widthHistogram = new int[widthHistogram.length];
		for (int i=0; i<emoLayout.groups.length; i++) {
			for (int j=0; j<emoLayout.groups[i].items.length; j++) {
				emo = decodeEmoji(emoLayout.groups[i].name, emoLayout.groups[i].items[j]);
				width = (int)measurePaint.measureText(emo);
				widthHistogram[width]++;
			}
		}

		int threshold = 0;
		for (int i=0; i<widthHistogram.length; i++) {
			if (i < referenceTextSize && widthHistogram[i] > 9)
				threshold = i;
		}
		Log.i("EmoViewCreator",
				"getNonRenderableWidths trajao " + (System.currentTimeMillis() - start) + " ms");
		return threshold;
	}

	/**
	 * Picks a test by platform: Paint.hasGlyph on API 23 and up, then the width threshold when it
	 * was found, and otherwise any non-zero width.
	 */
	public static boolean hasGlyph(String emoji) {
		boolean hasGlyph = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasGlyph = measurePaint.hasGlyph(emoji);
		} else if (useMeasureFallback) {
			// Text measuring exactly the threshold width is taken as unrenderable
			if ((int)measurePaint.measureText(emoji) == noRenderWidth)
				hasGlyph = false;
		} else {
			hasGlyph = measurePaint.measureText(emoji) > 0;
		}

		return hasGlyph;
	}

	FrameLayout getRoot() {
		return root;
	}
}
