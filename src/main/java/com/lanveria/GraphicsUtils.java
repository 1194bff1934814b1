/*
 * Static drawing helpers. loadMetrics caches the screen width, height and density in static fields
 * that other classes read, including KeyboardViewBuilder's key sizing. createSegmentedBitmap
 * builds a horizontally stretched image from three resources: a left cap, a middle and a right
 * cap. createMaskedBitmap draws a mask over a decoded source image using a PorterDuff transfer
 * mode. fitTextSize searches for a text size whose measured bounds fit a given box.
 */
package com.lanveria;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class GraphicsUtils {
	public static int screenWidth;
	public static int screenHeight;
	static float density;
	static boolean metricsLoaded = false;
	/**
	 * Setting this to true forces the next loadMetrics call to re-read the display. Both flags are
	 * reset after every read.
	 */
	static boolean metricsStale = false;

	static void loadMetrics(Context context) {
		// The display is queried only on the first call or after the metrics are marked stale, so
		// later calls keep the cached values whatever Context they pass.
		if ( !metricsLoaded || metricsStale ) {
			WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics displayMetrics = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(displayMetrics);
	
			screenWidth = displayMetrics.widthPixels;
			screenHeight = displayMetrics.heightPixels;
			density = displayMetrics.density;
	
			metricsLoaded = true;
			metricsStale = false;
		}
	}

	public static Bitmap createSegmentedBitmap(Resources resources, int width, int height, int leftSegmentId, int middleSegmentId, int rightSegmentId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only decoding fills outWidth and outHeight without allocating pixels. The one
		// options object is reused for all three resources, so each size is read straight after
		// its decode.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, leftSegmentId, options);
		int leftSegmentHeight = options.outHeight;
		int leftSegmentWidth = options.outWidth;
		BitmapFactory.decodeResource(resources, middleSegmentId, options);
		int middleSegmentHeight = options.outHeight;
		int middleSegmentWidth = options.outWidth;
		BitmapFactory.decodeResource(resources, rightSegmentId, options);
		int rightSegmentHeight = options.outHeight;
		int rightSegmentWidth = options.outWidth;

		Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(outputBitmap);
		Paint paint = new Paint();
		
		// Switched back so that the three decodes below return real bitmaps instead of only sizes.
		options.inJustDecodeBounds = false;

		// the left segment's scale is applied to the end caps; the middle stretches between them
		float heightFactor;
		// Both caps scale by the left cap's height ratio. Example: height 100 and a 50x200 left
		// cap give a factor of 0.5 and leftWidth 25; a 40-wide right cap gives rightWidth 20. The
		// middle then fills x from 25 to width-20.
		heightFactor = (float)height / leftSegmentHeight;
		int leftWidth = (int)(leftSegmentWidth * heightFactor);
		int rightWidth = (int)(heightFactor * rightSegmentWidth);
		canvas.drawBitmap(BitmapFactory.decodeResource(resources, leftSegmentId, options), null, new Rect(0, 0, leftWidth, height), paint);

		canvas.drawBitmap(BitmapFactory.decodeResource(resources, middleSegmentId, options), null, new Rect(leftWidth, 0, width-rightWidth, height), paint);

		canvas.drawBitmap(BitmapFactory.decodeResource(resources, rightSegmentId, options), null, new Rect(width-rightWidth, 0, width, height), paint);

		return outputBitmap;
	}

	public static Bitmap createMaskedBitmap(Resources resources, int sourceBitmapId, int maskBitmapId, PorterDuff.Mode mode) {
		Bitmap bitmap;
		
		BitmapFactory.Options options = new BitmapFactory.Options();

		// The canvas needs a mutable bitmap. When the decoder still returns an immutable one, a
		// mutable ARGB_8888 copy is made below.
		options.inMutable = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		bitmap = BitmapFactory.decodeResource(resources, sourceBitmapId, options);

		if (!bitmap.isMutable()) {
			Bitmap b = bitmap;
			bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			// The immutable original is recycled once copied, so only the copy holds pixels.
			b.recycle();
		}

		// Marks the bitmap as having alpha, so transfer modes that clear pixels show as
		// transparency.
		bitmap.setHasAlpha(true);

		Canvas canvas = new Canvas(bitmap);
		Bitmap maskBitmap = BitmapFactory.decodeResource(resources, maskBitmapId);
		
		Paint paint = new Paint();
		PorterDuffXfermode xfermode = new PorterDuffXfermode(mode);
		paint.setXfermode(xfermode);
		
		// The whole mask is scaled onto the source's full bounds, so a mask of a different size
		// still covers the entire image.
		canvas.drawBitmap(
			maskBitmap,
			new Rect(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight()),
			new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
			paint
		);

		maskBitmap.recycle();
		return bitmap;
	}

	// grows the text size in halving steps until the text bounds reach the given box
	static int fitTextSize(String text, int textWidth, int textHeight, Paint paint) {
		Rect boundsRect = new Rect();
		// Starts at 10 and adds the stride each pass. On overshoot it steps back, halves the
		// stride and re-measures, so the check below tests the size that is kept. The search ends
		// when the stride reaches 0 or the bounds stop being strictly inside the box. Zero-size
		// bounds end it on the first pass with size 60, which returns 59.
		int textSize = 10;
		int strideDelta = 50;

		while (strideDelta > 0) {
			textSize += strideDelta;
			paint.setTextSize(textSize);
			paint.getTextBounds(text, 0, text.length(), boundsRect);

			if (boundsRect.width() > textWidth || boundsRect.height() > textHeight) {
				textSize -= strideDelta;
				strideDelta /= 2;
				paint.setTextSize(textSize);
				paint.getTextBounds(text, 0, text.length(), boundsRect);
			}

			if (
				boundsRect.width() < textWidth &&
				boundsRect.height() < textHeight &&
				boundsRect.width() != 0 &&
				boundsRect.height() != 0
			) {
				continue;
			}
			else {
				break;
			}
		}

		// The result is one below the last size kept.
		return textSize - 1;
	}
}
