/*
 * Tests AdPlacementManager's show gating and adapter choice with test adapters that only record
 * their showAd and hideAd calls. Each placement is registered under an id with an ad type and a
 * strategy number, and its adapters are keyed id plus index. setUp hooks a listener onto the
 * shared EventDispatcher that stores AdEvents as placement:event strings. tearDown removes that
 * listener, unregisters every placement and resets the static start flag, so nothing carries over
 * to the next test.
 */
package com.melteVan.ads.placement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.melteVan.CmsConfig;
import com.melteVan.ads.AdController;
import com.melteVan.ads.BannerAd;
import com.melteVan.ads.events.AdEvent;
import com.melteVan.core.events.EventDispatcher;
import com.melteVan.core.events.EventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdPlacementManagerTest {

    private Activity activity;
    private final List<String> events = new ArrayList<>();
    private final List<AdPlacementManager> registered = new ArrayList<>();
    private final EventListener listener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            events.add(((AdEvent) event).getPlacementId() + ":" + ((AdEvent) event).getEventName());
        }
    };

    /**
     * Weight goes in through setMode; readiness comes only from the base class's setEnabled and
     * setLoaded.
     */
    static class Provider extends AdController {
        final List<String> calls = new ArrayList<>();

        Provider(int weight) {
            setMode(weight);
        }

        @Override
        public void showAd(Activity activity, String id) {
            calls.add("showAd " + id);
        }

        @Override
        public void hideAd(Activity activity, String id) {
            calls.add("hideAd " + id);
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        EventDispatcher.getInstance().register(listener);
    }

    @After
    public void tearDown() {
        EventDispatcher.getInstance().unregister(listener);
        for (AdPlacementManager manager : registered) {
            manager.unregister();
        }
        // The flag is static on CmsConfig, so it is reset to keep it out of later tests.
        CmsConfig.excludeProvidersOnStart = false;
    }

    private AdPlacementManager placement(String id, int type, int strategy, AdController... providers) {
        AdPlacementManager manager = new AdPlacementManager();
        manager.setAdType(activity, type);
        manager.register(id);
        registered.add(manager);
        manager.setStrategy(strategy);
        for (int i = 0; i < providers.length; i++) {
            // Each adapter's zone is the same key it is stored under.
            providers[i].setZone(id + i);
            manager.putAdapter(id + i, providers[i]);
        }
        return manager;
    }

    @Test
    public void fireCountsPickTheOpeningsThatShowAndStartOver() {
        Provider provider = new Provider(1);
        provider.setEnabled(2, true);
        AdPlacementManager manager = placement("i", 2, 1, provider);
        manager.setShowCounts("4, 2,x");
        // a blank or decimal count is skipped like x
        manager.setShowCounts(",1.5");

        String shown = "";
        for (int i = 0; i < 5; i++) {
            shown += manager.showAd(activity, "i") ? "1" : "0";
        }
        assertEquals("01010", shown);
        // Only the fires that show reach the provider.
        assertEquals(2, provider.calls.size());
    }

    @Test
    public void frequencyOfHundredShowsEveryTimeAndNoRuleNever() {
        Provider provider = new Provider(1);
        provider.setEnabled(2, true);
        AdPlacementManager always = placement("a", 2, 1, provider);
        always.setProbability(100);
        AdPlacementManager never = placement("n", 2, 1, provider);

        for (int i = 0; i < 5; i++) {
            assertTrue(always.showAd(activity, "a"));
            assertFalse(never.showAd(activity, "n"));
        }
    }

    @Test
    public void firstReadyStrategyTakesTheHeaviestReadyProvider() {
        Provider light = new Provider(1), middle = new Provider(5), heavy = new Provider(10);
        AdPlacementManager manager = placement("f", 2, 1, light, heavy, middle);
        assertNull(manager.selectAdapter());

        light.setEnabled(2, true);
        middle.setEnabled(2, true);
        assertSame(middle, manager.selectAdapter());
        heavy.setEnabled(2, true);
        assertSame(heavy, manager.selectAdapter());
    }

    @Test
    public void roundRobinStrategySkipsProvidersThatAreNotReady() {
        Provider a = new Provider(10), b = new Provider(5), c = new Provider(1);
        a.setEnabled(2, true);
        c.setEnabled(2, true);
        AdPlacementManager manager = placement("r", 2, 2, c, b, a);

        List<AdController> picks = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            picks.add(manager.selectAdapter());
        }
        assertEquals(Arrays.asList(a, c, a, c), picks);
    }

    @Test
    public void weightedStrategyOnlyWeighsReadyProviders() {
        Provider heavy = new Provider(1000), light = new Provider(1);
        AdPlacementManager manager = placement("w", 2, 0, heavy, light);
        assertNull(manager.selectAdapter());

        light.setEnabled(2, true);
        for (int i = 0; i < 20; i++) {
            assertSame(light, manager.selectAdapter());
        }
    }

    @Test
    public void startInterstitialPicksLoadedProvidersAndShowsOnceReady() {
        Provider enabledOnly = new Provider(10), loaded = new Provider(1);
        enabledOnly.setEnabled(6, true);
        loaded.setLoaded(6, true);
        AdPlacementManager manager = placement("start", 6, 1, enabledOnly, loaded);
        manager.setShowCounts("1");
        assertSame(loaded, manager.selectAdapter());

        // not ready before a provider reports on the bus
        assertFalse(manager.showStartInterstitial(activity, "start"));
        loaded.setEnabled(6, true);
        assertEquals(Arrays.asList("start:startInterstitialReady"), events);
        assertTrue(manager.showStartInterstitial(activity, "start"));
        assertEquals(Arrays.asList("hideAd start"), enabledOnly.calls);
    }

    @Test
    public void excludedOwnBannerDoesNotMakeTheStartReady() {
        CmsConfig.excludeProvidersOnStart = true;
        BannerAd banner = new BannerAd(activity);
        Provider other = new Provider(1);
        placement("start", 6, 1, banner, other);

        banner.setEnabled(6, true);
        other.setEnabled(6, false);
        assertEquals(Arrays.asList("start:startInterstitialProvLoad", "start:startInterstitialUNReady"), events);
        other.setEnabled(6, true);
        assertEquals("start:startInterstitialReady", events.get(2));
    }
}
