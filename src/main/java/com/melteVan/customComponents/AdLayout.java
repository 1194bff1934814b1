/*
 * Banner view. setup fills it with one image decoded from a local file and makes the whole layout
 * clickable. When a link URL is present, a click constructs a UrlPinger with the tracking pixel,
 * records the campaign id through ClickReporter and then asks the system to open the URL. The
 * tracking pixel and action id are set after construction and read only at click time, so setting
 * them any time before the click is enough.
 */
package com.melteVan.customComponents;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melteVan.core.UrlPinger;
import com.melteVan.reporting.ClickReporter;

import java.io.FileInputStream;
import java.io.IOException;

public class AdLayout extends RelativeLayout {

    private Activity activity;
    private String url, campaignId, size, actionId, trackingPixel;

    public AdLayout(Activity activity, float density, String target, String imageFile, String url, String campaignId, String size) {
        super(activity);
        setup(activity, density, target, imageFile, url, campaignId, size);
    }

    // Shows the banner image (50dp high, scaled by the screen's density) and opens the ad's link on a click
    public void setup(Activity activity, float density, String target, String imageFile, String url, String campaignId, String size) {
        this.activity = activity;
        this.url = url;
        this.campaignId = campaignId;
        this.size = size;

        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (imageFile != null) {
            try {
                // A missing or unreadable file leaves the image empty instead of failing the
                // layout.
                FileInputStream in = new FileInputStream(imageFile);
                image.setImageBitmap(BitmapFactory.decodeStream(in));
                in.close();
            } catch (IOException e) {
            }
        }
        // For example, a density of 2.0 gives an image 100 pixels high spanning the full width.
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (50 * density)));

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAdClick();
            }
        });
    }

    private void onAdClick() {
        // Without a URL the click does nothing, so there is no ping and no report.
        if (url == null || url.length() == 0) return;
        new UrlPinger(trackingPixel);
        new ClickReporter(activity).report(campaignId, "banner", actionId, size);
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            // If no app can open the link, the exception is swallowed after the click has already
            // been reported.
            activity.startActivity(viewIntent);
        } catch (ActivityNotFoundException e) {
        }
    }

    public void setTrackingPixel(Activity activity, String trackingPixel) {
        this.activity = activity;
        this.trackingPixel = trackingPixel;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }
}
