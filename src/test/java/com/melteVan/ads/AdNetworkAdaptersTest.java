/*
 * Runs each ad network adapter (Facebook, AppLovin, AdColony, Unity Ads) through an
 * AdPlacementManager built by action(), and records what they publish: AdEvents from
 * EventDispatcher as "placementId eventName" strings, and action names from ActionEventBus. setUp
 * registers both listeners on their singleton buses. tearDown unregisters them and every manager
 * created, so no test's listeners survive into the next. Each test loads ads, idles the main
 * looper so posted callbacks run, then checks loaded state, the events posted and the show and
 * close sequence.
 */
package com.melteVan.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.melteVan.CmsConfig;
import com.melteVan.ads.events.ActionEvent;
import com.melteVan.ads.events.AdEvent;
import com.melteVan.ads.placement.AdPlacementManager;
import com.melteVan.core.bus.ActionEventBus;
import com.melteVan.core.bus.AdEventListener;
import com.melteVan.core.events.EventDispatcher;
import com.melteVan.core.events.EventListener;
import com.melteVan.core.events.SingletonManager;
import com.melteVan.model.AdItem;
import com.melteVan.nativeads.AdSlots;
import com.melteVan.nativeads.AppLovinAd;
import com.melteVan.nativeads.FacebookAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each ad network adapter driven by AdPlacementManagers the way an action of the ad config drives
 * its providers, against the SDK stand-ins in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class AdNetworkAdaptersTest {

    private Activity activity;
    /**
     * Each entry is "placementId eventName", e.g. "fb1 bannerReady".
     */
    private final List<String> placementEvents = new ArrayList<>();
    private final List<String> actions = new ArrayList<>();
    /**
     * Every manager made by action() is kept so tearDown can unregister it.
     */
    private final List<AdPlacementManager> managers = new ArrayList<>();

    private final EventListener placementListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            if (event instanceof AdEvent) {
                placementEvents.add(((AdEvent) event).getPlacementId() + " " + ((AdEvent) event).getEventName());
            }
        }
    };

    private final AdEventListener actionListener = new AdEventListener() {
        @Override
        public void onAdEvent(Object event) {
            if (event instanceof ActionEvent) {
                actions.add(((ActionEvent) event).getAction());
            }
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        EventDispatcher.getInstance().register(placementListener);
        ActionEventBus.getInstance().register(actionListener);
    }

    @After
    public void tearDown() {
        EventDispatcher.getInstance().unregister(placementListener);
        ActionEventBus.getInstance().unregister(actionListener);
        for (AdPlacementManager manager : managers) {
            manager.unregister();
        }
    }

    /** An action of the given type holding one provider, shown on every call, as the config handler builds it. */
    private AdPlacementManager action(String actionId, int type, String providerId, AdController provider) {
        AdPlacementManager manager = new AdPlacementManager();
        manager.setAdType(activity, type);
        manager.register(actionId);
        // A show count of "1" shows on every call, so each showAd in the tests is expected to
        // succeed.
        manager.setShowCounts("1");
        manager.setStrategy(1);
        provider.setMode(1);
        // The zone and the adapter key are the action id plus provider id, e.g. "fb1" + "13" gives
        // "fb113".
        provider.setZone(actionId + providerId);
        manager.putAdapter(actionId + providerId, provider);
        managers.add(manager);
        return manager;
    }

    private static void idle() {
        // Runs every task already due without advancing the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void facebookLoadsEachTypeAndShowsItsInterstitialsAndNativeAd() {
        // Indexed by ad type, so only slots 1, 2, 3, 4 and 6 are filled; the rest stay null.
        FacebookAdapter[] providers = new FacebookAdapter[7];
        AdPlacementManager[] placements = new AdPlacementManager[7];
        for (int type : new int[] {1, 2, 3, 4, 6}) {
            providers[type] = new FacebookAdapter();
            // The parameter under "120" ends up as the native ad's title and, prefixed with "F",
            // its placement id.
            providers[type].putParameter("120", "fb-placement");
            placements[type] = action("fb" + type, type, "13", providers[type]);
            placements[type].loadAds(activity, "fb" + type);
        }
        idle();

        for (int type : new int[] {1, 2, 3, 4, 6}) {
            assertTrue("type " + type, providers[type].isLoaded(type));
        }
        assertTrue(placementEvents.containsAll(Arrays.asList(
                "fb1 bannerReady", "fb3 vieorReady", "fb4 nativeADAVail", "fb6 startInterstitialReady")));
        assertNotNull(placements[1].getBannerView(activity, "fb1"));

        AdSlots nativeAd = placements[4].getNativeAd(activity, "fb4");
        assertTrue(nativeAd instanceof FacebookAd);
        assertEquals("fb-placement", nativeAd.getTitle());
        assertEquals("Ffb-placement", nativeAd.getPlacementId());

        assertTrue(placements[2].showAd(activity, "fb2"));
        idle();
        // Showing the interstitial yields a show then a close action, and the adapter loads again
        // after dismissal.
        assertEquals(Arrays.asList("show", "close"), actions);
        assertTrue("reloaded after dismissal", providers[2].isLoaded(2));

        assertTrue(placements[6].showStartInterstitial(activity, "fb6"));
        idle();
        // The start interstitial of type 6 adds its own show and close pair.
        assertEquals(Arrays.asList("show", "close", "show", "close"), actions);
    }

    @Test
    public void appLovinHandsOutNativeAdsInTurnAndShowsItsInterstitials() {
        AppLovinAdapter[] providers = new AppLovinAdapter[7];
        AdPlacementManager[] placements = new AdPlacementManager[7];
        for (int type : new int[] {2, 3, 4, 6}) {
            providers[type] = new AppLovinAdapter();
            providers[type].putParameter("205", "al-key");
            placements[type] = action("al" + type, type, "37", providers[type]);
            placements[type].loadAds(activity, "al" + type);
        }
        idle();

        for (int type : new int[] {2, 3, 4, 6}) {
            assertTrue("type " + type, providers[type].isLoaded(type));
        }
        assertTrue(placementEvents.containsAll(Arrays.asList("al3 vieorReady", "al4 nativeADAVail", "al6 startInterstitialReady")));

        AdSlots first = placements[4].getNativeAd(activity, "al4");
        assertTrue(first instanceof AppLovinAd);
        assertEquals("al-key 1", first.getTitle());
        providers[4].initAd(activity, first.getPlacementId());
        // Native ads are handed out in turn: initAd with the first ad's placement id makes the
        // next call return "al-key 2".
        assertEquals("al-key 2", placements[4].getNativeAd(activity, "al4").getTitle());

        assertTrue(placements[2].showAd(activity, "al2"));
        idle();
        assertEquals(Arrays.asList("show", "close"), actions);
        assertTrue("next ad requested after the show", providers[2].isLoaded(2));

        assertTrue(placements[6].showStartInterstitial(activity, "al6"));
        idle();
        assertEquals(Arrays.asList("show", "close", "show", "close"), actions);

        // the incentivized video of type 3: shown, rewarded once watched, closed
        assertTrue(placements[3].showAd(activity, "al3"));
        idle();
        assertEquals(Arrays.asList("show", "close", "show", "close", "show", "close"), actions);
        // Watching the video logs a reward under the AnalyticsDispatcher tag.
        assertTrue(ShadowLog.getLogsForTag("AnalyticsDispatcher").get(0).msg.startsWith("reward "));

        // a load that keeps failing (no SDK key: no fill) is tried five times, then left
        AppLovinAdapter keyless = new AppLovinAdapter();
        keyless.loadAd(activity, 2);
        // Runs at most ten tasks, so a retry chain that never ended would leave the looper busy
        // and fail the assertion below.
        for (int i = 0; i < 10 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue("retries stopped", shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void adColonyPostsZoneAvailabilityAndShowsTheZone() {
        final List<AdItem> items = new ArrayList<>();
        EventListener itemListener = new EventListener() {
            @Override
            public void onEvent(Object event) {
                // Only AdItem events are kept; they report each zone's name and availability.
                if (event instanceof AdItem) {
                    items.add((AdItem) event);
                }
            }
        };
        SingletonManager.getInstance().register(itemListener);
        AdColonyAdapter adColony = new AdColonyAdapter();
        try {
            adColony.putParameter("32", "colony-app");
            adColony.putParameter("33", "zone-video");
            AdPlacementManager video = action("ac3", 3, "4", adColony);
            video.loadAds(activity, "ac3");
            // Loading the zone posts its availability through SingletonManager.
            adColony.loadZones(activity, new String[] {"zone-video"});
            idle();

            assertFalse(items.isEmpty());
            for (AdItem item : items) {
                assertEquals("zone-video", item.getName());
                // Every posted item must be for zone-video and marked active.
                assertTrue(item.getActive());
            }
            assertTrue(adColony.isLoaded(3));
            assertTrue(placementEvents.contains("ac3 vieorReady"));

            assertTrue(video.showAd(activity, "ac3"));
            idle();
            assertEquals(Arrays.asList("show", "close"), actions);
        } finally {
            // Released in a finally block so the adapter and the item listener do not outlive the
            // test even when an assertion fails.
            adColony.release();
            SingletonManager.getInstance().unregister(itemListener);
        }
    }

    @Test
    public void unityInitialisesWithTheGameIdAndShowsOnceReady() {
        // Cleared so the value checked after idling comes from this initialization only.
        CmsConfig.defaultPlacement = null;
        UnityAdsController unity = new UnityAdsController();
        try {
            unity.putParameter("151", "game-42");
            AdPlacementManager video = action("ua3", 3, "24", unity);
            video.loadAds(activity, "ua3");
            // The ready event is posted, not sent at once, so it appears only after the looper
            // runs.
            assertFalse(placementEvents.contains("ua3 vieorReady"));
            idle();

            // Initialization sets the default placement to the game id followed by "Video".
            assertEquals("game-42Video", CmsConfig.defaultPlacement);
            assertTrue(unity.isEnabled(3));
            assertTrue(placementEvents.contains("ua3 vieorReady"));

            assertTrue(video.showAd(activity, "ua3"));
            idle();
            assertEquals(Arrays.asList("show", "close"), actions);
        } finally {
            // Unregistered in a finally block, so the controller stays registered only for the
            // length of this test.
            unity.unregister();
        }
    }
}
