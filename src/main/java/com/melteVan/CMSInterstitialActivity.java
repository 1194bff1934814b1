/*
 * Full-screen ad screen that shows an image read from the file path in its intent extras. A tap on
 * the image reports the click, opens the link if one was given, and closes. Closing by button,
 * back key or tap posts a "close" ActionEvent before finishing.
 */
package com.melteVan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.melteVan.ads.events.ActionEvent;
import com.melteVan.core.UrlPinger;
import com.melteVan.core.bus.ActionEventBus;
import com.melteVan.reporting.ClickReporter;

import java.io.FileInputStream;
import java.io.IOException;

public class CMSInterstitialActivity extends Activity {

    /**
     * All come from intent extras and any of them may be null.
     */
    private String fileName, campaignId, link, actionId, trackingPixel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature is requested before setContentView, as the platform requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.ad_interstitial);

        Intent intent = getIntent();
        fileName = intent.getStringExtra("cmsFileName");
        campaignId = intent.getStringExtra("cmsCampainId");
        link = intent.getStringExtra("cmsLink");
        actionId = intent.getStringExtra("cmsActionId");
        trackingPixel = intent.getStringExtra("cmsTrackingPixel");

        ImageView image = (ImageView) findViewById(R.id.ad_image);
        // Without a file name the image stays empty but still reacts to taps.
        if (fileName != null) {
            try {
                // Read errors are ignored and leave the image empty.
                FileInputStream in = new FileInputStream(fileName);
                image.setImageBitmap(BitmapFactory.decodeStream(in));
                in.close();
            } catch (IOException e) {
            }
        }
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAdClick();
            }
        });

        findViewById(R.id.ad_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
    }

    private void onAdClick() {
        new UrlPinger(trackingPixel);
        new ClickReporter(this).report(campaignId, "interstitial", actionId, "");
        // A null or empty link only reports the click; if no app can open the link, the exception
        // is dropped and the screen still closes.
        if (link != null && link.length() > 0) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            } catch (ActivityNotFoundException e) {
            }
        }
        close();
    }

    @Override
    public void onBackPressed() {
        // Back posts the same close event as the close button rather than only finishing.
        close();
    }

    // Tells the ad's listeners that it closed, then leaves
    private void close() {
        ActionEvent event = new ActionEvent();
        event.setAction("close");
        ActionEventBus.getInstance().post(event);
        finish();
    }
}
