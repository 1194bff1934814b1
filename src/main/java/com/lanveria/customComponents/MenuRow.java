/*
 * Describes one menu entry and turns it into a row view. initResources must run first: it derives
 * the shared row height, spacings and text size from the screen height, and it builds the four row
 * background bitmaps that every createView call reuses. Callers fill the public fields after
 * construction. createView then picks a layout and background from rowKey and the flags, fills
 * either a native-ad row from the slot that CmsConfig returns or a plain text row, and finally
 * draws or sets the right-hand icon according to the row key.
 */
package com.lanveria.customComponents;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.DTAD.Gold.Glitter.Keyboard.R;
import com.lanveria.GraphicsUtils;
import com.lanveria.KeyboardTheme;
import com.lanveria.helpers.DensityUtils;
import com.melteVan.CmsConfig;
import com.melteVan.nativeads.AdSlots;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MenuRow {
    /**
     * Matched as exact keys ("background", "buttonStyle", "textColor", "font") and as prefixes
     * ("nativeAd-", "shortcuts-", "font-") to choose the layout, background, editor behaviour and
     * icon; it also becomes the view's tag.
     */
    public String rowKey;
    /**
     * Drawable id of the icon; for shortcut rows, a resource that fails to decode makes the row
     * draw label as the icon instead.
     */
    public int iconResId;
    /**
     * Tint for textColor rows and the paint color of the glyphs drawn on font and shortcut icons.
     */
    public int color;
    public boolean isTransparent;
    public String text;
    public String label;
    /**
     * Gives the editable background (except on native-ad rows) and the larger right icon margin.
     */
    public boolean isEditable;
    /**
     * Gives the selected background only when the editable background was not already chosen.
     */
    public boolean isSelected;
    public Typeface typeface;
    /**
     * Needed in native-ad rows for the slot lookup, string resources and theme settings.
     */
    private Activity activity;

    /**
     * Derived from rowHeight in initResources; they stay zero until that runs.
     */
    private static int sideSpacing, smallMargin, largeMargin, textSizePx;

    /**
     * One eleventh of the screen height; it is also the side of every square icon bitmap.
     */
    public static int rowHeight;
    /**
     * Built once and shared by all rows; each view wraps one in its own BitmapDrawable, and
     * MenuView swaps normal and selected ones when a row is clicked.
     */
    private static Bitmap editableBackground;
    static Bitmap normalBackground;
    static Bitmap selectedBackground;
    private static Bitmap transparentBackground;

    public MenuRow(Activity activity) {
        this.activity = activity;
        rowKey = "";
        text = "";
        label = "";
        iconResId = 0;
        color = 0;
        isTransparent = false;
        isEditable = false;
        isSelected = false;
        typeface = null;
    }

    /**
     * Must run before any createView call. Example with a screen height of 1920: rowHeight = 174,
     * sideSpacing = 29, smallMargin = 43, largeMargin = 87, textSizePx = 69.
     */
    public static void initResources(Resources resources) {
        // Rows span the screen width minus the menu margin on both sides, so every background
        // bitmap gets this width.
        int width = GraphicsUtils.screenWidth - resources.getDimensionPixelSize(R.dimen.menu_horizontal_margin) * 2;
        rowHeight = GraphicsUtils.screenHeight / 11;
        sideSpacing = rowHeight / 6;
        smallMargin = rowHeight / 4;
        largeMargin = rowHeight / 2;
        // Multiplying before dividing keeps precision: 174*2/5 = 69, whereas 174/5*2 = 68.
        textSizePx =rowHeight *2/5;
        // Each background is built from three drawables; the editable one differs from the normal
        // one only in its third drawable.
        editableBackground = GraphicsUtils.createSegmentedBitmap(resources, width, rowHeight, R.drawable.tab_1, R.drawable.tab_2, R.drawable.tab_4);
        normalBackground = GraphicsUtils.createSegmentedBitmap(resources, width, rowHeight, R.drawable.tab_1, R.drawable.tab_2, R.drawable.tab_3);
        selectedBackground = GraphicsUtils.createSegmentedBitmap(resources, width, rowHeight, R.drawable.tab_selected_1, R.drawable.tab_selected_2, R.drawable.tab_selected_3);
        // A fully transparent bitmap, so transparent rows keep the same size as the others.
        transparentBackground = Bitmap.createBitmap(width, rowHeight, Bitmap.Config.ARGB_8888);
        transparentBackground.eraseColor(Color.TRANSPARENT);
    }

    /**
     * Inflates a view with no parent, for MenuView to add to its container. It reads the static
     * bitmaps, so initResources must have run or the background lookup fails.
     */
    public View createView(LayoutInflater inflater, Resources resources) {
        final View view;
        if(rowKey.startsWith("nativeAd-"))
            view = inflater.inflate(R.layout.layout_one_menu_row_native_ad, null, false);
        else
            view = inflater.inflate(R.layout.layout_one_menu_row, null, false);
        // MenuView reads this tag to forward clicks and to derive the shortcut name.
        view.setTag(rowKey);
        Bitmap background;
        // The order sets precedence: editable beats selected, which beats transparent. Native-ad
        // rows skip the editable background even when they are flagged editable.
        if (isEditable && !rowKey.startsWith("nativeAd-"))
            background = editableBackground;
        else if (isSelected)
            background = selectedBackground;
        else if (isTransparent)
            background = transparentBackground;
        else
            background = normalBackground;
        // The width always follows the bitmap; the height is rowHeight, except that ad rows wrap
        // their content.
        int height = background.getHeight();
        if(rowKey.startsWith("nativeAd-"))
            height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(new FrameLayout.LayoutParams(background.getWidth(), height));
        view.setBackground(new BitmapDrawable(resources, background));

        final EditText editText = (EditText) view.findViewById(R.id.one_row_left_text);
        final ImageView imageView = (ImageView) view.findViewById(R.id.one_row_right_image);

        // Shortcut editors stay enabled so the cursor can be placed and text selected, but the
        // system soft keyboard is kept from opening; text instead arrives through MenuView's key
        // listener methods.
        if (rowKey.startsWith("shortcuts-")) {
            editText.setEnabled(true);
            editText.setClickable(true);
            editText.setLongClickable(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                editText.setShowSoftInputOnFocus(false);
            else {
                // Hidden API before Lollipop, reached through reflection
                try {
                    // A failure of this reflective call is swallowed, leaving the default
                    // soft-input behaviour.
                    final Method method = EditText.class.
                            getMethod("setShowSoftInputOnFocus", new Class[]{boolean.class});
                    method.setAccessible(true);
                    method.invoke(editText, false);
                } catch (Exception e) {
                }
            }
        } else {
            // A disabled editor in other rows shows text but does not take focus or input.
            if (editText != null)
                editText.setEnabled(false);
        }

        if (rowKey.startsWith("nativeAd-")) {
            // A null slot means there is no ad, and the row is hidden with GONE; MenuView checks
            // GONE to skip the row's spacers.
            final AdSlots nativeAdSlot = CmsConfig.getNativeAdSlot(activity,activity.getString(R.string.nativeId));
            if(nativeAdSlot!=null){
                final RelativeLayout rlMustViewHolder = (RelativeLayout) view.findViewById(R.id.rlMustViewHolder);

                try {
                    // Clears any drawable from the layout while the remote icon loads.
                    imageView.setImageDrawable(null);
                    View leftSpace = view.findViewById(R.id.leftSpace);
                    RelativeLayout.LayoutParams leftSpaceLLParams =
                            (RelativeLayout.LayoutParams) leftSpace.getLayoutParams();
                    // The left gap of the ad row equals sideSpacing, e.g. 29 px when rowHeight is
                    // 174.
                    leftSpaceLLParams.width = sideSpacing;
                    leftSpace.setLayoutParams(leftSpaceLLParams);

                    // Keep the ad icon square once its height is known
                    imageView.post(new Runnable() {
                        public void run() {

                            // Posted so that getHeight returns the laid-out height rather than
                            // zero; the width is then set equal to it.
                            RelativeLayout.LayoutParams iconIVParams =
                                    (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                            iconIVParams.width = imageView.getHeight();
                            imageView.setLayoutParams(iconIVParams);
                        }
                    });
                    // Waits 1000 ms before the load starts.
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .delayBeforeLoading(1000)
                            .build();
                    // The icon URL comes from nextIcon on the slot; only a failed load is logged,
                    // and the other callbacks do nothing.
                    ImageLoader.getInstance().displayImage(nativeAdSlot.nextIcon(), imageView,
                            options,
                            new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    Log.w("MenuRow","Image loading failed: "+failReason.toString());
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                }
                            });
                } catch (Exception e) {
                    // An exception in the icon setup is logged only, so the text setup and click
                    // binding below still run.
                    Log.w("MenuRow","Greska pri ucitavanju nativa ad slike!");
                    Log.w("MenuRow",e);
                }

                TextView titleTextView = (TextView) view.findViewById(R.id.one_row_left_text_upper);
                String title = nativeAdSlot.getTitle();
                // Titles longer than 20 characters are cut to their first 20 plus an ellipsis, so
                // a 25-character title becomes 21 characters.
                if(title.length()>20)
                    title = title.substring(0,20)+'\u2026';
                titleTextView.setText(title);
                // Two thirds of the row text size: with textSizePx 69 this is 69*2/3 = 46 px.
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx * 2/3);
                // This white is replaced below by the theme's title color.
                titleTextView.setTextColor(Color.WHITE);

                TextView ctaTextView = (TextView) view.findViewById(R.id.one_row_left_text_lower);
                ctaTextView.setText(nativeAdSlot.getCtaText());
                ctaTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx * 2/3);
                ctaTextView.setTextColor(Color.WHITE);
                LinearLayout.LayoutParams textLLParams =
                        (LinearLayout.LayoutParams) ctaTextView.getLayoutParams();
                // The call-to-action width is two fifths of the screen width, e.g. 1080 px gives
                // 432 px.
                textLLParams.width = GraphicsUtils.screenWidth *2/5;
                ctaTextView.setLayoutParams(textLLParams);

                String nativeHomeBgdColor=KeyboardTheme.create(activity).settings.get("nativeHomeBgdColor");
                // Theme colors are stored as hex strings without the leading '#'. Color.parseColor
                // throws on a malformed value, and nothing in this method catches it.
                titleTextView.setTextColor(Color.parseColor("#"+KeyboardTheme.create(activity).settings.get("nativeHomeTitleColor")));
                ctaTextView.setTextColor(Color.parseColor("#"+KeyboardTheme.create(activity).settings.get("nativeHomeCtaTextColor")));
                GradientDrawable shapeDrawable = new GradientDrawable();
                shapeDrawable.setShape(GradientDrawable.RECTANGLE);
                // When the setting is "YES" (case ignored), a 5 dp radius is applied to all four
                // corners; the array holds an x and y radius for each corner.
                if (KeyboardTheme.create(activity).settings.get("nativeHomeCtaRadius").equalsIgnoreCase("YES")) {
                    float radius = DensityUtils.dpToPx(5.0F, activity);
                    shapeDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
                }
                shapeDrawable.setColor(Color.parseColor("#"+KeyboardTheme.create(activity).settings.get("nativeHomeCtaBgdColor")));
                // When enabled, a 3 dp border is drawn in the theme's stroke color.
                if (KeyboardTheme.create(activity).settings.get("nativeHomeCtaStroke").equalsIgnoreCase("YES")) {
                    int stroke = (int) DensityUtils.dpToPx(3.0F, activity);
                    int strokeColor = Color.parseColor("#"+KeyboardTheme.create(activity).settings.get("nativeHomeCtaStrokeColor"));
                    shapeDrawable.setStroke(stroke, strokeColor);
                }
                ctaTextView.setBackground(shapeDrawable);

                // Title, call-to-action and icon are handed to the slot so that taps on them go
                // through its click handling.
                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(titleTextView);
                clickableViews.add(ctaTextView);
                clickableViews.add(imageView);
                nativeAdSlot.bindClicks(activity,
                        view, clickableViews);

                // The slot may supply an extra view, which goes into the holder layout when it is
                // not null.
                View choices = nativeAdSlot.createChoicesView(activity);
                if(choices!=null)
                    rlMustViewHolder.addView(choices);

                // Reported on every createView call for an ad row that has a slot.
                CmsConfig.reportNativeAdShown(activity, nativeAdSlot.getPlacementId());
            }
            else{
                view.setVisibility(View.GONE);
            }
        } else if (editText != null) {
            // Text rows show their text at full size in white, with the left padding replaced by
            // sideSpacing and the other paddings kept.
            editText.setText(text);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
            editText.setTextColor(Color.WHITE);
            editText.setPadding(sideSpacing, editText.getPaddingTop(),
                    editText.getPaddingRight(), editText.getPaddingBottom());
        }

        // The icon is the row's drawable masked with icon_mask.
        if ("background".equalsIgnoreCase(rowKey))
            imageView.setImageBitmap(GraphicsUtils.createMaskedBitmap(resources, iconResId, R.drawable.icon_mask, PorterDuff.Mode.DST_IN));
        else if ("buttonStyle".equalsIgnoreCase(rowKey)) {
            // The icon is drawn over the empty frame background.
            imageView.setBackgroundResource(R.drawable.icon_empty);
            imageView.setImageResource(iconResId);
        } else if ("textColor".equalsIgnoreCase(rowKey)) {
            // SRC_IN recolors the mask's opaque pixels with color, giving a swatch of the chosen
            // text color.
            imageView.setImageResource(R.drawable.icon_mask);
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } else if ("font".equalsIgnoreCase(rowKey)) {
            imageView.setBackgroundResource(R.drawable.icon_empty);
            // Draws a rowHeight-square preview of the letter "A" in the row's typeface and color.
            // With rowHeight 174 the text size is 87, the letter is centered at x 87 and its
            // baseline is at y 116.
            Bitmap icon = Bitmap.createBitmap(rowHeight, rowHeight, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setAntiAlias(true);
            paint.setColor(color);
            paint.setTextSize(rowHeight / 2);
            paint.setTypeface(typeface);
            new Canvas(icon).drawText("A", rowHeight / 2, rowHeight * 2 / 3, paint);
            imageView.setImageBitmap(icon);
        } else if (rowKey.startsWith("shortcuts")) {
            imageView.setBackgroundResource(R.drawable.icon_empty);
            Bitmap icon = Bitmap.createBitmap(rowHeight, rowHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(icon);
            Paint paint = new Paint();
            Bitmap bitmapIcon = BitmapFactory.decodeResource(resources, iconResId);
            if (bitmapIcon != null){
                // The decoded icon is scaled to fill the whole square.
                canvas.drawBitmap(bitmapIcon, new Rect(0, 0, bitmapIcon.getWidth(), bitmapIcon.getHeight()),
                        new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), paint);
            }
            else {
                // No icon resource: draw the shortcut's label instead
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setAntiAlias(true);
                paint.setColor(color);
                paint.setTextSize(rowHeight / 2);
                paint.setTypeface(typeface);
                canvas.drawText(label, rowHeight / 2, rowHeight * 2 / 3, paint);
            }
            imageView.setImageBitmap(icon);
        } else if (rowKey.startsWith("font-")){
            if(editText != null)
                editText.setTypeface(typeface);
            imageView.setVisibility(View.INVISIBLE);
        }else
            imageView.setImageResource(iconResId);

        // Icons on non-ad rows are rowHeight squares. The right margin is largeMargin for editable
        // rows and smallMargin otherwise, e.g. 87 versus 43 px when rowHeight is 174.
        if(!rowKey.startsWith("nativeAd-")) {
            RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            iconParams.width = iconParams.height = rowHeight;
            iconParams.setMargins(0, 0, isEditable ? largeMargin : smallMargin, 0);
            imageView.setLayoutParams(iconParams);
        }
        return view;
    }
}
