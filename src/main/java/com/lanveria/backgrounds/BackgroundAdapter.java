/*
 * Shows the keyboard background thumbnails in a RecyclerView as rows of four, and inserts native
 * ad rows when the theme's "nativeBackgrounds" setting is "YES". The constructor counts the
 * background_N_icon drawables and reads the current background number. getItemCount,
 * getItemViewType and positionToRow together map each adapter position to either an ad row or a
 * row of four backgrounds. A tap on a thumbnail moves the selection marker, hands the tag
 * "background-N" to MainActivity.instance.onMenuItemClicked, and then rereads the selected index
 * from KeyboardTheme. Ad rows take their content from CmsConfig and load the image with Universal
 * Image Loader. Each ad bind records in nativeAdShown whether an ad was shown.
 */
package com.lanveria.backgrounds;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.DTAD.Gold.Glitter.Keyboard.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.lanveria.KeyboardTheme;
import com.lanveria.MainActivity;
import com.lanveria.customComponents.AutoResizeTextView;
import com.lanveria.helpers.DensityUtils;
import com.melteVan.CmsConfig;
import com.melteVan.nativeads.AdSlots;

import java.util.ArrayList;
import java.util.List;

public class BackgroundAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Zero-based index of the selected background: the theme's one-based backgroundNumber minus
     * one. Row binding compares it against i - 1.
     */
    public int selectedIndex;
    private Activity activity;
    private View.OnClickListener clickListener;
    private int[] backgroundResIds;
    /**
     * The frame that currently shows the selection marker, kept so the next tap can hide it. It is
     * updated both on a tap and whenever the selected background's row is bound.
     */
    private View selectedView;

    /**
     * Read once in the constructor. When false, there are no ad rows and each position maps
     * straight to a row.
     */
    private boolean nativeBackgroundsEnabled;
    /**
     * Pixel height of the last ad bitmap that loaded, reused to pre-size ad images on later binds.
     * It stays zero until an image has loaded.
     */
    private int nativeAdHeight = 0;
    private DisplayImageOptions imageOptions;
    /**
     * Set on every ad-row bind: true when an ad was displayed, false when the row was collapsed.
     */
    private boolean nativeAdShown;

    public BackgroundAdapter(Activity activity) {
        this.activity = activity;
        // Calling equalsIgnoreCase on the literal means a missing setting yields false instead of
        // an exception.
        this.nativeBackgroundsEnabled = "YES".equalsIgnoreCase(KeyboardTheme.create(activity).settings.get("nativeBackgrounds"));

        // Must run before getItemCount or onBindViewHolder, because both read backgroundResIds.
        loadBackgroundIds(activity);

        selectedIndex = KeyboardTheme.create(activity).backgroundNumber - 1;
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectView(v);
            }
        };

        // Ad images are decoded as RGB_565 and stretched to the target size. They are cached on
        // disk only, so each bind reads from disk or the network rather than memory.
        this.imageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .cacheOnDisk(true)
                .cacheInMemory(false)
                .build();

    }

    /**
     * Runs for taps on background frames. v is the clicked frame, whose tag "background-N" was set
     * in onBindViewHolder. selectedIndex is reread after onMenuItemClicked so it reflects whatever
     * that call stored in the theme.
     */
    private void selectView(View v) {
        // if there is already selected view cover it's selection image
        if (selectedView != null && selectedView.findViewById(R.id.selection_image) != null) {
            selectedView.findViewById(R.id.selection_image).setVisibility(View.INVISIBLE);
        }

        // append selection image on click image
        selectedView = v;
        selectedView.findViewById(R.id.selection_image).setVisibility(View.VISIBLE);

        // load background
        MainActivity.instance.onMenuItemClicked((String) v.getTag());

        // set selected index
        selectedIndex = KeyboardTheme.create(activity).backgroundNumber - 1;
    }

    /**
     * Ad rows fall at positions 2, 7, 12, and so on: two background rows come first, then one ad
     * after every four background rows.
     */
    private boolean isAdPosition(int position) {
        return position % 5 == 2;
    }

    public boolean getNativeAdShown() {
        return nativeAdShown;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 2 is an ad row and type 1 is a row of four backgrounds. Ad rows occur only
        // when native backgrounds are enabled.
        return (nativeBackgroundsEnabled && isAdPosition(position)) ? 2 : 1;
    }

    // adapter position minus the ad rows placed before it
    private int positionToRow(int position) {
        // Subtracts the number of ad positions that come before this position, so it is meaningful
        // only for non-ad positions. Example: position 8 gives 8 - 11/5 = 6, because ads at 2 and
        // 7 precede it; position 3 gives 3 - 6/5 = 2.
        int rowNumber = nativeBackgroundsEnabled ? position - (position + 2 + 1) / 5 : position;
        return rowNumber;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Chooses the holder by view type. NativeAdHolder styles itself from theme settings only
        // once, when it is created.
        if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_native_ads, parent, false);
            return new NativeAdHolder(view, activity);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_grid_menu_row, parent, false);
            return new BackgroundRowHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder_, final int position) {

        if (holder_ instanceof BackgroundRowHolder) {
            // set background icon and listener to subViews
            BackgroundRowHolder holder = (BackgroundRowHolder) holder_;
            // Converts the row to the one-based number of its first background, so row 2 covers
            // backgrounds 9 to 12. Tags use this number; the array is indexed with i - 1.
            int i = positionToRow(position) * 4 + 1;
            for (int j = 0; j < 4; j++, i++) {

                // The tag is set even on empty slots, but those slots get no click listener.
                holder.itemFrames[j].setTag("background-" + i);
                // Slots past the last background in a partial final row are blanked and made
                // unclickable. Clearing them matters because holders are recycled.
                if (i <= backgroundResIds.length) {
                    holder.iconViews[j].setImageResource(backgroundResIds[i - 1]);
                    holder.itemFrames[j].setOnClickListener(clickListener);
                } else {
                    holder.iconViews[j].setImageResource(0);
                    holder.itemFrames[j].setOnClickListener(null);
                }

                // if item is selected show selection to it
                if (i - 1 == selectedIndex) {
                    holder.selectionViews[j].setVisibility(View.VISIBLE);
                    selectedView = holder.itemFrames[j];
                } else {
                    holder.selectionViews[j].setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // The ad slot is looked up on every bind, so each bind can fill the row with a
            // different ad.
            final AdSlots nativeAds = CmsConfig.getNativeAdSlot(activity, activity.getString(R.string.nativeId));

            final NativeAdHolder holder = (NativeAdHolder) holder_;

            // The row collapses to zero height when there is no ad slot, when MainActivity is
            // stopped, or when the setting has been turned off. The setting is reread here instead
            // of using the value read in the constructor.
            if (nativeAds == null || MainActivity.instance.stopped || !"YES".equalsIgnoreCase(KeyboardTheme.create(activity).settings.get("nativeBackgrounds"))) {
                holder.root.setVisibility(View.GONE);
                holder.root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
                nativeAdShown = false;
            } else {
                // The image URL comes from nextSplashH. While the image loads, the progress
                // container is shown and the image is hidden; success, failure and cancellation
                // all hide the progress container.
                ImageLoader.getInstance().displayImage(nativeAds.nextSplashH(), holder.adImage, imageOptions,
                        new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {
                                holder.progressContainer.setVisibility(View.VISIBLE);
                                holder.adImage.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason b) {
                                holder.progressContainer.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                holder.progressContainer.setVisibility(View.GONE);
                                // The image view takes the bitmap's raw pixel height, and that
                                // height is stored in nativeAdHeight for later binds.
                                int height = bitmap.getHeight();
                                if (holder.adImage.getHeight() != height) {
                                    RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) holder.adImage.getLayoutParams();
                                    rl.height = height;
                                    holder.adImage.setLayoutParams(rl);
                                    nativeAdHeight = height;
                                }
                                holder.adImage.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {
                                holder.progressContainer.setVisibility(View.GONE);
                            }
                        });

                String adTitle = nativeAds.getTitle();
                // Titles longer than 20 characters are cut to their first 20 plus an ellipsis, so
                // a 25-character title shows 21 characters.
                if (adTitle.length() > 20) {
                    adTitle = adTitle.substring(0, 20) + "…";
                }
                holder.titleText.setText(adTitle);
                holder.ctaText.setText(nativeAds.getCtaText());
                // Applies the remembered height before the new image arrives, so a recycled ad row
                // starts at the last loaded height.
                if (nativeAdHeight > 0 && nativeAdHeight != holder.adImage.getHeight()) {
                    RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) holder.adImage.getLayoutParams();
                    rl.height = nativeAdHeight;
                    holder.adImage.setLayoutParams(rl);
                }

                List<View> clickables = new ArrayList<>();
                clickables.add(holder.titleText);
                clickables.add(holder.ctaText);
                clickables.add(holder.adImage);

                // The title, call-to-action and image are registered as the clickable parts, with
                // root as the whole ad view.
                nativeAds.bindClicks(activity, holder.root, clickables);

                final View choicesView = nativeAds.createChoicesView(activity);
                // The "mustView" tag marks a choices view that is already in this holder, so
                // rebinding a recycled holder does not stack copies.
                if (choicesView != null && holder.mustViewContainer.findViewWithTag("mustView") == null) {
                    choicesView.setTag("mustView");
                    holder.mustViewContainer.addView(choicesView);
                }

                holder.root.setVisibility(View.VISIBLE);
                // Reported on every successful bind, so an ad row scrolled back into view is
                // reported again.
                CmsConfig.reportNativeAdShown(activity, nativeAds.getPlacementId());
                nativeAdShown = true;
            }
        }
    }


    // rows of four backgrounds plus the ad rows between them
    @Override
    public int getItemCount() {
        // The row count is the ceiling of backgrounds / 4, so 10 backgrounds give 3 rows.
        int rowCount = backgroundResIds.length / 4;
        if (backgroundResIds.length % 4 != 0) {
            rowCount++;
        }
        int adCount = ((rowCount + 1) / 4);
        // When the row count is 2 + 4k, an extra ad follows the last row. Examples: 2 rows give 1
        // ad and 3 items; 3 rows give 1 ad and 4 items; 6 rows give 2 ads (at positions 2 and 7)
        // and 8 items. Zero rows give 0 items, because -2 % 4 is -2 in Java.
        return nativeBackgroundsEnabled ? rowCount + ((rowCount - 2) % 4 == 0 ? adCount + 1 : adCount) : rowCount;
    }

    // collects consecutive background_N_icon drawables
    private void loadBackgroundIds(Context activity) {
        int i;
        for (i = 1; ; i++) {
            // Probes background_1_icon, background_2_icon, and so on, stopping at the first name
            // that is missing. The i-- turns that first missing number into the count, so a gap in
            // the numbering ends the list there. If no icon is present, the array is empty.
            if (activity.getResources().getIdentifier("background_" + i + "_icon", "drawable", activity.getPackageName()) <= 0) {
                i--;
                break;
            }
        }

        backgroundResIds = new int[i];
        for (int j = 0; j < i; j++) {
            // The second pass resolves each name again, so index j holds background number j + 1.
            backgroundResIds[j] = activity.getResources().getIdentifier("background_" + (j + 1) + "_icon", "drawable", activity.getPackageName());
        }
    }

    /**
     * Holds the four slots of a row: the frame (tap target and tag carrier), the thumbnail and the
     * selection marker. Slots item_1 to item_4 follow the left-to-right numbering used in
     * onBindViewHolder.
     */
    private static class BackgroundRowHolder extends RecyclerView.ViewHolder {
        FrameLayout[] itemFrames = new FrameLayout[4];
        ImageView[] iconViews = new ImageView[4];
        ImageView[] selectionViews = new ImageView[4];

        BackgroundRowHolder(View v) {
            super(v);
            itemFrames[0] = (FrameLayout) v.findViewById(R.id.item_1);
            iconViews[0] = (ImageView) v.findViewById(R.id.item_1).findViewById(R.id.bg_icon);
            selectionViews[0] = (ImageView) v.findViewById(R.id.item_1).findViewById(R.id.selection_image);

            itemFrames[1] = (FrameLayout) v.findViewById(R.id.item_2);
            iconViews[1] = (ImageView) v.findViewById(R.id.item_2).findViewById(R.id.bg_icon);
            selectionViews[1] = (ImageView) v.findViewById(R.id.item_2).findViewById(R.id.selection_image);

            itemFrames[2] = (FrameLayout) v.findViewById(R.id.item_3);
            iconViews[2] = (ImageView) v.findViewById(R.id.item_3).findViewById(R.id.bg_icon);
            selectionViews[2] = (ImageView) v.findViewById(R.id.item_3).findViewById(R.id.selection_image);

            itemFrames[3] = (FrameLayout) v.findViewById(R.id.item_4);
            iconViews[3] = (ImageView) v.findViewById(R.id.item_4).findViewById(R.id.bg_icon);
            selectionViews[3] = (ImageView) v.findViewById(R.id.item_4).findViewById(R.id.selection_image);
        }
    }

    /**
     * Holds the ad row's views and styles them once, at creation, from theme settings. Colors are
     * expected as hex digits without the leading '#', and Color.parseColor throws on text it
     * cannot parse.
     */
    private static class NativeAdHolder extends RecyclerView.ViewHolder {
        View root;
        ImageView adImage;
        AutoResizeTextView titleText;
        AutoResizeTextView ctaText;
        RelativeLayout mustViewContainer;
        RelativeLayout progressContainer;

        NativeAdHolder(View v, Activity activity) {
            super(v);
            root = v;
            adImage = (ImageView) v.findViewById(R.id.nativeAdI);
            titleText = (AutoResizeTextView) v.findViewById(R.id.nativeTitleT);
            ctaText = (AutoResizeTextView) v.findViewById(R.id.nativeGetT);
            mustViewContainer = (RelativeLayout) v.findViewById(R.id.rlMustViewHolder);
            progressContainer = (RelativeLayout) itemView.findViewById(R.id.progressContainerR);

            String bgdColor = KeyboardTheme.create(activity).settings.get("nativeBackgroundsBgdColor");

            v.findViewById(R.id.nativeAdContainerR).setBackgroundColor(Color.parseColor("#" + bgdColor));

            String titleColor = KeyboardTheme.create(activity).settings.get("nativeBackgroundsTitleColor");
            ((TextView) v.findViewById(R.id.nativeTitleT)).setTextColor(Color.parseColor("#" + titleColor));

            String ctaTextColor = KeyboardTheme.create(activity).settings.get("nativeBackgroundsCtaTextColor");
            ((TextView) v.findViewById(R.id.nativeGetT)).setTextColor(Color.parseColor("#" + ctaTextColor));

            // The call-to-action background is a rectangle with 5dp corners when
            // "nativeBackgroundsCtaRadius" is YES and a 3dp stroke when
            // "nativeBackgroundsCtaStroke" is YES. setCornerRadii takes eight values, an x and a y
            // radius for each of the four corners.
            GradientDrawable shapeDrawable = new GradientDrawable();
            shapeDrawable.setShape(GradientDrawable.RECTANGLE);
            if (KeyboardTheme.create(activity).settings.get("nativeBackgroundsCtaRadius").equalsIgnoreCase("YES")) {
                float radius = DensityUtils.dpToPx(5.0F, activity);
                shapeDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
            }
            shapeDrawable.setColor(Color.parseColor("#" + KeyboardTheme.create(activity).settings.get("nativeBackgroundsCtaBgdColor")));
            if (KeyboardTheme.create(activity).settings.get("nativeBackgroundsCtaStroke").equalsIgnoreCase("YES")) {
                shapeDrawable.setStroke((int) DensityUtils.dpToPx(3.0F, activity), Color.parseColor("#" + KeyboardTheme.create(activity).settings.get("nativeBackgroundsCtaStrokeColor")));
            }
            v.findViewById(R.id.nativeGetT).setBackground(shapeDrawable);
        }
    }
}
