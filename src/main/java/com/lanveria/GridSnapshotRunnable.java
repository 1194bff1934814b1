/*
 * Runnable that enables the drawing cache on emoView's grid, shows the cached bitmap in imageView,
 * and logs the time since startTime; both fields must be set first.
 */
package com.lanveria;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

class GridSnapshotRunnable implements Runnable {
    ImageView imageView;
    EmoView emoView;
    
	@Override
	public void run() {
        emoView.grid.setDrawingCacheEnabled(true);
        Bitmap bmp = emoView.grid.getDrawingCache();
        imageView.setImageBitmap(bmp);
        Log.i("EmoViewCreator", "findEmoMaxSize trajao " 
        		+ (System.currentTimeMillis() - emoView.startTime) + " ms");
	}
}
