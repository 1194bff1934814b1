/*
 * Shows a full-screen loading overlay over the current activity. The overlay holds a splash image
 * and a progress bar that fills over a fixed timeout. buildOverlay attaches the overlay and starts
 * a countdown. When the countdown ends, or when hide or dismiss is called, animateOut drives the
 * bar to full. It then optionally calls CmsConfig.showForScreen and fades the overlay out, and
 * removeOverlay detaches it. The showing and hiding flags, shared across these steps, keep a
 * second show or a second hide from starting while one is in progress.
 */
package com.lanveria.helpers;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.DTAD.Gold.Glitter.Keyboard.R;
import com.melteVan.CmsConfig;
import com.melteVan.core.DeviceInfo;

public class LoadingManager {

	private static LoadingManager instance;
	/**
	 * Set at the start of animateOut. It is cleared only in removeOverlay, or in fadeOutOverlay
	 * when there is no overlay, so repeated hide calls during the exit animation do nothing.
	 */
	private boolean hiding = false;
	/**
	 * Blocks building a second overlay until removeOverlay has detached the current one.
	 */
	private boolean showing = false;
	private boolean persistent = false;
	private RelativeLayout overlay;
	private ImageView splashView;
	private ProgressBar progressBar;
	private CountDownTimer progressTimer;
	private final String viewTag = "loading_manager_tag";
	private Activity activity;
	private String screenName;
	private Bitmap splashBitmap;
	private int progress = 0;
	/**
	 * Both values are in milliseconds. The bar's max is set to the timeout, so 7000 / 20 gives
	 * about 350 ticks to fill it.
	 */
	private int timeout = 7000;
	private int tickInterval = 20;
	private ViewGroup contentView;

	public static float screenWidth;
	public static float screenHeight;
	private double screenInches;
	/**
	 * Multiplier applied on top of screen density by toPixels. It is recomputed by
	 * updateScreenMetrics on each new overlay.
	 */
	private float scale;

	private LoadingManager(){
		hiding = false;
		showing = false;
		persistent = false;
	}

	public static LoadingManager getInstance(){
		if(instance == null){
			instance = new LoadingManager();
		}
		return instance;
	}

	/**
	 * Records the flag, but builds the overlay only when it is true. Otherwise nothing is shown
	 * and CmsConfig is not notified.
	 */
	public void showIfPersistent(final Activity activity, String screenName, boolean persistent){
		this.persistent = persistent;
		if(persistent){
			buildOverlay(activity, screenName);
		}
	}
	
	public void show(final Activity activity, String screenName){
		buildOverlay(activity, screenName);
	}

	private void buildOverlay(final Activity activity, String screenName){
		this.activity = activity;
		this.screenName = screenName;
		// When offline, no overlay is built and CmsConfig.onLoadingDone is reported straight away.
		if(DeviceInfo.isOnline(activity)){
			if(!showing){
				showing = true;

				updateScreenMetrics(activity);

				overlay = new RelativeLayout(activity);
				overlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				overlay.setOnClickListener(null);
				overlay.setOnTouchListener(null);
				overlay.setTag(viewTag);

				splashView = new ImageView(activity);
				splashView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				splashView.setScaleType(ImageView.ScaleType.FIT_XY);
				splashView.setOnClickListener(null);
				splashView.setOnTouchListener(null);

				progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
				final RelativeLayout.LayoutParams barParms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				barParms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

				final int barPadding = toPixels(activity, 20);
				final int bottomMargin = toPixels(activity, 30);
				barParms.setMargins(0, 0, 0, bottomMargin);
				progressBar.setLayoutParams(barParms);
				progressBar.setPadding(barPadding, 0, barPadding, 0);
				progressBar.setIndeterminate(false);
				progressBar.setMax(100);
				progressBar.setProgress(0);
				this.progressBar.setProgressDrawable(activity.getResources().getDrawable(R.drawable.loading_style_horizontal));
				progressBar.setOnClickListener(null);
				progressBar.setOnTouchListener(null);

				overlay.addView(splashView);
				overlay.addView(progressBar);

				// The overlay is added to the first child of the activity's content frame, not to
				// the frame itself. removeOverlay looks it up there by its tag.
				contentView = (ViewGroup)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
				contentView.addView(overlay);

				// The bar's height is only known after layout, so its Y position is set in a
				// posted runnable. It is placed the bottom margin above the screen's bottom edge.
				progressBar.post(new Runnable() {
					public void run() {
						progressBar.setY(screenHeight-progressBar.getHeight()-bottomMargin);
					}
				});

				CmsConfig.onLoadingShown();

				// Prefers a loading_splash drawable, then android_v. A plain black background is
				// used when the package has neither.
				if(splashView != null){
					if(activity != null && activity.getResources().getIdentifier("loading_splash", "drawable", activity.getPackageName()) != 0){
						loadSplashImage("loading_splash");
					}else if(activity != null && activity.getResources().getIdentifier("android_v", "drawable", activity.getPackageName()) != 0){
						loadSplashImage("android_v");
					}else{
						splashView.setBackgroundColor(Color.parseColor("#000000"));
					}
				}

				startProgressTimer();
			}
		}else{

			CmsConfig.onLoadingDone();

		}
	}

	/**
	 * Uses the activity field set in buildOverlay to look up and decode the drawable.
	 */
	private void loadSplashImage(String resourceName){

		splashBitmap = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier(resourceName, "drawable", activity.getPackageName()));

		if(splashBitmap != null){

			// Scale to cover the whole screen
			float scaleFactor = Math.max(screenWidth / splashBitmap.getWidth(), screenHeight / splashBitmap.getHeight());
			// For example, on a 1080 by 1920 screen a 540 by 800 bitmap gives max(2, 2.4) = 2.4.
			// It becomes 1296 by 1920, filling the height and overflowing the width before FIT_XY
			// stretches it.
			splashBitmap = Bitmap.createScaledBitmap(splashBitmap, (int)(splashBitmap.getWidth()*scaleFactor), (int)(splashBitmap.getHeight()*scaleFactor), true);

			splashView.setImageBitmap(splashBitmap);

		}else{
			splashView.setBackgroundColor(Color.parseColor("#000000"));
		}

	}

	private void startProgressTimer(){
		if(progressBar != null && overlay != null){

			// This replaces the max of 100 set in buildOverlay, so progress is counted in elapsed
			// milliseconds.
			progressBar.setMax(timeout);
			progress = 0;

			progressTimer = new CountDownTimer(timeout, tickInterval){

				public void onTick(long millisUntilFinished) {
					// Progress is counted per tick rather than from millisUntilFinished. The guard
					// stops the bar from being set past the timeout.
					progress += tickInterval;
					if(progress <= timeout){
						if(progressBar != null){
							progressBar.setProgress(progress);
						}
					}

				}

				// A timeout exit passes false, so CmsConfig.showForScreen is not called when
				// loading simply runs out.
				public void onFinish() {
					if(!hiding){
						LoadingManager.this.animateOut(false);
					}
				}
			}.start();

		}
	}

	/**
	 * Exit path that shows CmsConfig content for the stored screen name before fading out.
	 */
	public void hide(){
		animateOut(true);
	}

	/**
	 * Exit path that skips CmsConfig.showForScreen but still reports onLoadingDone.
	 */
	public void dismiss(){
		animateOut(false);
	}

	private void animateOut(final boolean showCMS){

		if(!hiding){

			hiding = true;

			// Cancelling first keeps the countdown's onFinish from starting a second exit.
			if(progressTimer != null){
				progressTimer.cancel();
			}

			if(progressBar != null){

				// Animates the bar from its current value to full over 300 ms, so even an early
				// hide visibly completes the bar.
				final ValueAnimator valueAnimator = ValueAnimator.ofInt(progressBar.getProgress(), progressBar.getMax());
				valueAnimator.setDuration(300);
				valueAnimator.addListener(new Animator.AnimatorListener(){

					public void onAnimationStart(Animator animation) {

					}

					public void onAnimationEnd(Animator animation) {
						valueAnimator.removeAllListeners();

						// With showCMS, the overlay stays up for another 500 ms after
						// showForScreen before fading.
						if(showCMS){
							CmsConfig.showForScreen(activity, screenName);
							new CountDownTimer(500, 100){

								public void onTick(long millisUntilFinished) {

								}

								public void onFinish() {
									fadeOutOverlay();
								}

							}.start();

						}else{
							fadeOutOverlay();
						}

						// Reported as soon as the bar animation ends, before the overlay has
						// finished fading.
						CmsConfig.onLoadingDone();


					}

					public void onAnimationCancel(Animator animation) {

					}

					public void onAnimationRepeat(Animator animation) {

					}
				});
				valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					public void onAnimationUpdate(ValueAnimator animation) {
						int animatedValue = (Integer)animation.getAnimatedValue();
						progressBar.setProgress(animatedValue);
					}
				});

				valueAnimator.start();
			}else{
				fadeOutOverlay();
			}

		}

	}

	private void fadeOutOverlay(){
		if(overlay == null){
			// nothing was shown, so nothing is left to hide
			hiding = false;
		}else{
			// Fades to transparent over 300 ms. Both end and cancel lead to removeOverlay, so the
			// flags are reset either way.
			overlay.animate().alpha(0).setDuration(300).setInterpolator(new LinearInterpolator()).setListener(new Animator.AnimatorListener(){

				public void onAnimationStart(Animator animation) {

				}

				public void onAnimationEnd(Animator animation) {
					// Clears the listener so later animations on this overlay's animator do not
					// call removeOverlay again.
					overlay.animate().setListener(null);

					removeOverlay();
				}

				public void onAnimationCancel(Animator animation) {
					removeOverlay();

				}

				public void onAnimationRepeat(Animator animation) {

				}}).start();
		}
	}

	/**
	 * Hides the overlay and frees the splash bitmap. It detaches the overlay only if a view with
	 * its tag is still under the content view. Finally it resets both flags so the next show can
	 * build a fresh overlay.
	 */
	private void removeOverlay(){
		overlay.setOnClickListener(null);
		overlay.setOnTouchListener(null);
		overlay.setVisibility(View.GONE);


		if(splashBitmap != null){
			splashBitmap.recycle();
			splashBitmap = null;
		}

		if(contentView == null){
			contentView = (ViewGroup)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
		}
		// The tag lookup guards against removing a view that is no longer attached there.
		if(activity!= null && contentView != null && contentView.findViewWithTag(viewTag) != null){
			contentView.removeView(overlay);
		}

		hiding = false;
		showing = false;
	}

	public void updateScreenMetrics(Context ctx){
    	
		WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
    	DisplayMetrics metrics = new DisplayMetrics();
    	wm.getDefaultDisplay().getMetrics(metrics);
        Display display = wm.getDefaultDisplay();
        // Stored in the public static fields, which the splash scaling and bar positioning read.
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        
    	DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
    	// Diagonal in inches is the pixel diagonal over densityDpi. For example, 1080 by 1920 at
    	// 480 dpi gives sqrt(4852800), about 2203 px, or about 4.6 inches, so scale is 1.
    	screenInches = Math.sqrt(dm.widthPixels*dm.widthPixels+dm.heightPixels*dm.heightPixels)/dm.densityDpi;
    	
    	// Larger screens get a bigger scale factor; toPixels already applies the density
    	if(screenInches > 9){
    		scale = 2;
    	}else if(screenInches > 6){
    		scale = 1.5f;
    	}else{
    		scale = 1;
    	}
    }
    
    /**
     * Converts dp to pixels with the display density, then applies the size scale. For example, 20
     * dp at density 2 on a 7-inch screen gives 20 × 2 × 1.5 = 60 px.
     */
    private int toPixels(Context ctx, float dpValue){
    	DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
    	return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, dm)*scale);
    }

}
