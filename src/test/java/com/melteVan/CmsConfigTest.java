package com.melteVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanveria.MainActivity;
import com.lanveria.helpers.LoadingManager;
import com.melteVan.nativeads.AdSlots;
import com.melteVan.nativeads.UrlAd;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import stubs.ImageServer;

/**
 * The ad config's jobs, run from MainActivity the way the app starts them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CmsConfigTest {

    /**
     * Kept so tests can pause, resume or destroy the launched activity.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // background work (image downloads, pings) runs at once; its results still wait for the main looper
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // The LoadingManager singleton is cleared by reflection so an instance from an earlier
        // test does not carry into this one.
        Field instance = LoadingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ImageServer.start();
    }

    @After
    public void tearDown() {
        // The flag is static and one test turns it off, so it is restored for the tests after.
        CmsConfig.ownAdsEnabled = true;
        // Undoes the executor override installed in setUp.
        ShadowPausedAsyncTask.reset();
    }

    private MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Ten seconds of looper time lets the delayed work and callbacks posted during startup
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        return controller.get();
    }

    private static Intent startedInterstitial(Activity activity) {
        Intent intent;
        // Consumes started intents in order, skipping other activities; it returns the first
        // interstitial or null, and the intents it read are gone afterwards.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            // Intents without an explicit component compare as null and never match.
            if (CMSInterstitialActivity.class.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private static TextView nativeRowText(Activity activity, int id) {
        // The home screen's native ad row carries the tag "nativeAd-home".
        View row = activity.getWindow().getDecorView().findViewWithTag("nativeAd-home");
        return (TextView) row.findViewById(id);
    }

    @Test
    public void startLoadsTheConfigAndStartsItsProviders() {
        MainActivity activity = launch();
        assertNotNull(startedInterstitial(activity));

        // each action of the asset got its providers, and they loaded the own ads of their types
        UrlAd ad = (UrlAd) CmsConfig.getNativeAdSlot(activity, activity.getString(R.string.nativeId));
        assertTrue(ad.getShownSlots().contains(4));
        CmsConfig.showForScreen(activity, "interstitial");
        // showForScreen starts an interstitial whose cmsActionId extra is the action it was asked
        // for.
        assertEquals("interstitial", startedInterstitial(activity).getStringExtra("cmsActionId"));
        // An action id absent from the config yields no native slot.
        assertNull(CmsConfig.getNativeAdSlot(activity, "no-such-action"));
    }

    @Test
    public void homeNativeRowShowsTheAdAndReportsIt() {
        MainActivity activity = launch();
        String nativeId = activity.getString(R.string.nativeId);
        AdSlots ad = CmsConfig.getNativeAdSlot(activity, nativeId);

        // home is built again on resume: its native row shows the ad handed out now and reports it
        controller.pause().resume();
        assertEquals(ad.getTitle(), nativeRowText(activity, R.id.one_row_left_text_upper).getText().toString());
        assertEquals(ad.getCtaText(), nativeRowText(activity, R.id.one_row_left_text_lower).getText().toString());
        // The icon comes from the stub image server on port 18089.
        assertEquals("http://127.0.0.1:18089/own_icon.png", ad.currentIcon().getUrl());
        // Once the row has reported the ad, the next request hands out a different placement.
        assertNotEquals(ad.getPlacementId(), CmsConfig.getNativeAdSlot(activity, nativeId).getPlacementId());
    }

    @Test
    public void nativeAdClickOpensLinkPingsPixelAndIsNotShownAgain() throws IOException {
        // Guarded by its own lock because the HttpServer handler runs on the server's threads, not
        // the test's.
        final List<String> pings = new ArrayList<>();
        // Port 0 lets the system pick a free port, read back when building the tracker URL.
        HttpServer pixelServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pixelServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                synchronized (pings) {
                    pings.add(exchange.getRequestURI().getPath());
                }
                // Status 204 with length -1 sends headers only, no body.
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            }
        });
        pixelServer.start();
        try {
            MainActivity activity = launch();
            String nativeId = activity.getString(R.string.nativeId);
            UrlAd glitter = (UrlAd) CmsConfig.getNativeAdSlot(activity, nativeId);
            // Reporting each ad as shown rotates the slot; up to ten rounds are tried until
            // placement WCF1 is handed out.
            for (int i = 0; i < 10 && !"WCF1".equals(glitter.getPlacementId()); i++) {
                CmsConfig.reportNativeAdShown(activity, glitter.getPlacementId());
                glitter = (UrlAd) CmsConfig.getNativeAdSlot(activity, nativeId);
            }
            // Points that ad's tracker at the local server so its ping can be recorded.
            glitter.setTrackerUrl("http://127.0.0.1:" + pixelServer.getAddress().getPort() + "/pixel/1");
            // Resuming rebuilds home, so the native row shows the chosen ad with the new tracker.
            controller.pause().resume();
            shadowOf(activity).clearNextStartedActivities();

            TextView title = nativeRowText(activity, R.id.one_row_left_text_upper);
            assertEquals("Glitter Themes", title.getText().toString());
            title.performClick();

            Intent open = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            // The click opens the ad's link with the package name, placement "native", creative id
            // and ad id appended as query parameters.
            assertEquals("http://127.0.0.1:18089/go/glitter?src=" + activity.getPackageName()
                    + "&plc=native&crid=101&adid=WCF1", open.getDataString());
            synchronized (pings) {
                assertEquals("[/pixel/1]", pings.toString());
            }
            SharedPreferences prefs = activity.getSharedPreferences("com.cms.kovacnica", Context.MODE_PRIVATE);
            // Clicked ad ids are stored in the SDK's preferences file, each followed by ";".
            assertEquals("WCF1;", prefs.getString("com.cms.kovacnica.alladdclick", ""));

            // After the click, three further rounds of handing out and reporting never return the
            // clicked ad.
            for (int i = 0; i < 3; i++) {
                AdSlots ad = CmsConfig.getNativeAdSlot(activity, nativeId);
                assertNotEquals("WCF1", ad.getPlacementId());
                CmsConfig.reportNativeAdShown(activity, ad.getPlacementId());
            }
        } finally {
            pixelServer.stop(0);
        }
    }

    @Test
    public void readyStartInterstitialEndsTheOverlayAndShows() {
        MainActivity activity = launch();

        Intent intent = startedInterstitial(activity);
        assertNotNull(intent);
        assertEquals("start", intent.getStringExtra("cmsActionId"));
        // The creative file named in the intent was downloaded to disk before the interstitial
        // started.
        assertTrue(new File(intent.getStringExtra("cmsFileName")).isFile());
        String link = intent.getStringExtra("cmsLink");
        assertTrue(link, link.startsWith("http://127.0.0.1:18089/go/"));
        assertTrue(link, link.contains("&plc=startInterstitial&crid="));
        // The link ends with the campaign id carried in the intent's cmsCampainId extra.
        assertTrue(link, link.endsWith("&adid=" + intent.getStringExtra("cmsCampainId")));
        // The overlay is removed once the start interstitial is shown.
        assertNull(activity.getWindow().getDecorView().findViewWithTag("loading_manager_tag"));
    }

    @Test
    public void withNoStartAdReadyTheOverlayTimesOutWithoutAd() {
        // without own ads the start action has no provider that could become ready
        CmsConfig.ownAdsEnabled = false;
        // a hide with no overlay yet leaves the one that comes later to time out
        LoadingManager.getInstance().hide();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds in, the overlay is still up because nothing became ready to end it.
        assertNotNull(activity.getWindow().getDecorView().findViewWithTag("loading_manager_tag"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten seconds more and the overlay has timed out and gone, with no interstitial started.
        assertNull(activity.getWindow().getDecorView().findViewWithTag("loading_manager_tag"));
        assertNull(startedInterstitial(activity));
    }

    @Test
    public void startAndExitShowCountsPersistAcrossLaunches() {
        // start fire="1,3": openings 1 and 3 show, then the count starts over; exit fire="2": every second exit
        String shown = "";
        // Each launch ends by destroying its activity, so only persisted counters link one launch
        // to the next.
        for (int i = 0; i < 4; i++) {
            MainActivity activity = launch();
            shown += startedInterstitial(activity) != null ? "S" : "-";
            CmsConfig.showForScreen(activity, "exit");
            shown += startedInterstitial(activity) != null ? "E " : "- ";
            controller.pause().stop().destroy();
        }
        // Traced: launches 1 and 3 show, launch 4 begins a new cycle as opening 1, and exits 2 and
        // 4 show.
        assertEquals("S- -E S- SE ", shown);
    }
}
