/*
 * Exercises the own-ad providers end to end under Robolectric. Each test either starts the app's
 * ad config through CmsConfig.init and pulls a provider out of one of its actions by reflection,
 * or builds an InterstitialAd, BannerAd or ExitAd by hand from UrlAd entries whose images
 * ImageServer serves. Image downloads finish off the main thread, so tests poll through await,
 * which sleeps and drains the main looper until a provider reports an ad type enabled. What is
 * shown is checked through the intent started for CMSInterstitialActivity, and clicks through the
 * ACTION_VIEW intent and the clicked-campaign list in the shared preferences.
 */
package com.melteVan.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melteVan.CMSInterstitialActivity;
import com.melteVan.CmsConfig;
import com.melteVan.R;
import com.melteVan.ads.events.ActionEvent;
import com.melteVan.ads.placement.AdPlacementManager;
import com.melteVan.core.bus.ActionEventBus;
import com.melteVan.core.bus.AdEventListener;
import com.melteVan.customComponents.AdLayout;
import com.melteVan.nativeads.AdImage;
import com.melteVan.nativeads.AdSlots;
import com.melteVan.nativeads.UrlAd;
import com.melteVan.network.CmsConfigHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stubs.ImageServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OwnAdsTest {

    /**
     * Base of the ImageServer links; ad() builds click and image URLs on it, and the config's own
     * ads are expected to point there too.
     */
    private static final String HOST = "http://127.0.0.1:18089/";
    /**
     * Preference key for the clicked campaign ids, each followed by ';'; a campaign listed here is
     * passed over, as the country and click test shows.
     */
    private static final String CLICKED = "com.cms.kovacnica.alladdclick";

    private Activity activity;
    private SharedPreferences prefs;

    /**
     * ImageServer must be up before any provider loads; prefs is the same preference file whose
     * country and clicked entries change which ads the providers hand out.
     */
    @Before
    public void setUp() {
        ImageServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = activity.getSharedPreferences("com.cms.kovacnica", Context.MODE_PRIVATE);
    }

    // ---- jobs, on the own ads of the config the app loads ----

    @Test
    public void ownNativeAdIsHandedOutForTheNativeRow() throws Exception {
        InterstitialAd provider = configProvider("native", InterstitialAd.class);
        // The native action's provider serves type 4, the native row.
        assertTrue(provider.isEnabled(4));

        // The returned AdSlots is a UrlAd whose shown slots include 4.
        AdSlots ad = provider.createAdView(activity, activity.getString(R.string.nativeId));
        assertTrue(((UrlAd) ad).getShownSlots().contains(4));
        assertNotNull(ad.getTitle());
        assertNotNull(ad.getCtaText());
        assertTrue(ad.currentIcon().getUrl().startsWith(HOST));
        // the native ads of the forced and the wb ads take turns
        assertEquals(set("WCF1", "WWB3"), nativeAdsHandedOut(provider));
    }

    @Test
    public void startInterstitialShowsTheDownloadedImageOpensItsLinkAndCloses() throws Exception {
        // Walks the start ad from launch to close: the link carries the placement and ad id
        // parameters, the portrait image is shown, a click opens the link and records the
        // campaign, and the close button finishes without opening anything and posts exactly one
        // close event.
        InterstitialAd provider = configProvider("start", InterstitialAd.class);
        awaitEnabled(provider, 6);

        // hideAd on the start action, not showAd, is what launches the ad screen for type 6.
        provider.hideAd(activity, "start");
        Intent shown = startedAd(activity);
        assertEquals("start", shown.getStringExtra("cmsActionId"));
        String link = shown.getStringExtra("cmsLink");
        assertTrue(link, link.startsWith(HOST + "go/sparkle?") && link.contains("&plc=startInterstitial&crid=402&adid=WCF4"));

        // The ad screen is built from the very intent the provider started, so it reads the same
        // extras.
        CMSInterstitialActivity ad = Robolectric.buildActivity(CMSInterstitialActivity.class, shown).setup().get();
        ImageView image = ad.findViewById(R.id.ad_image);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // A portrait screen by default, so the portrait image is expected; the land-qualified test
        // checks the opposite.
        assertTrue("portrait image", bitmap.getHeight() > bitmap.getWidth());
        image.performClick();
        Intent opened = shadowOf(ad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(link, opened.getDataString());
        // The click is stored as the campaign id followed by ';'.
        assertTrue(prefs.getString(CLICKED, "").contains(shown.getStringExtra("cmsCampainId") + ";"));

        // A second screen built from the same intent is closed while the listener collects bus
        // events; the bus is a shared instance, so the listener is removed in finally to keep it
        // out of other tests.
        final List<Object> events = new ArrayList<>();
        AdEventListener listener = new AdEventListener() {
            @Override
            public void onAdEvent(Object event) {
                events.add(event);
            }
        };
        ActionEventBus.getInstance().register(listener);
        try {
            CMSInterstitialActivity again = Robolectric.buildActivity(CMSInterstitialActivity.class, shown).setup().get();
            again.findViewById(R.id.ad_close).performClick();
            assertTrue(again.isFinishing());
            // Closing must not open the ad link.
            assertNull(shadowOf(again).getNextStartedActivity());
        } finally {
            ActionEventBus.getInstance().unregister(listener);
        }
        assertEquals(1, events.size());
        assertEquals("close", ((ActionEvent) events.get(0)).getAction());
    }

    @Test
    public void interstitialAndExitAdsOpenTheAdScreen() throws Exception {
        // The interstitial action serves type 2 through showAd, the exit action type 7 through
        // showRewardedAd; both pass the downloaded image as a file path in cmsFileName.
        InterstitialAd interstitial = configProvider("interstitial", InterstitialAd.class);
        // provider, not configProvider: the config was already started for this test just above.
        ExitAd exit = provider("exit", ExitAd.class);
        awaitEnabled(interstitial, 2);
        interstitial.showAd(activity, "inter");
        Intent shown = startedAd(activity);
        assertEquals("inter", shown.getStringExtra("cmsActionId"));
        assertTrue(new File(shown.getStringExtra("cmsFileName")).isFile());

        awaitEnabled(exit, 7);
        exit.showRewardedAd(activity, "exit");
        shown = startedAd(activity);
        assertEquals("exit", shown.getStringExtra("cmsActionId"));
        assertTrue(new File(shown.getStringExtra("cmsFileName")).isFile());
    }

    @Test
    public void bannerShowsTheIconOpensItsLinkAndRefreshesOnItsDelay() throws Exception {
        BannerAd banner = configProvider("banner", BannerAd.class);
        awaitEnabled(banner, 1);

        final ViewGroup layout = banner.createLayout(activity, "banner");
        assertTrue(layout instanceof AdLayout);
        assertTrue(layout.isClickable());
        Bitmap icon = ((BitmapDrawable) ((ImageView) layout.getChildAt(0)).getDrawable()).getBitmap();
        assertEquals(icon.getWidth(), icon.getHeight());
        final String first = clickBanner(layout);

        // idleFor advances the main looper's clock and runs the delayed tasks due in that span,
        // with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(first, clickBanner(layout));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The next banner may still be downloading its icon, so poll until the opened link
        // differs.
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !first.equals(clickBanner(layout));
            }
        });
    }

    @Test
    public void startAdsOfOtherCountriesOrClickedAreNotShown() throws Exception {
        // With the preferences as setUp leaves them, the forced start ad WCF4 is shown.
        String id = startAdShown();
        assertEquals("WCF4", id);

        // the forced start ad is for US, GB and DE: elsewhere, or once clicked, the cross-promotion one (WW) is shown
        prefs.edit().putString("com.cms.kovacnica.country", "FR").commit();
        assertEquals("WCP2", startAdShown());

        // DE is one of the forced ad's countries, yet having clicked it rules it out.
        prefs.edit().putString("com.cms.kovacnica.country", "DE").putString(CLICKED, id + ";").commit();
        assertEquals("WCP2", startAdShown());

        // In FR with the cross-promotion ad clicked as well, no start ad is left.
        prefs.edit().putString("com.cms.kovacnica.country", "FR").putString(CLICKED, "WCP2;").commit();
        assertNoStartAd();
    }

    @Test
    public void startAdWhoseImageCannotBeDownloadedIsReportedNotReady() throws Exception {
        final InterstitialAd provider = new InterstitialAd(activity);
        UrlAd offline = new UrlAd();
        offline.setPlacementId("a");
        offline.setLocation("WW");
        offline.addAd(new AdImage("a2", "http://127.0.0.1:1/own_portrait.png"), "splashV");
        offline.addShownSlot(6);
        provider.setAds(list(offline));
        provider.loadAd(activity, 6);
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return provider.getActive();
            }
        });
        assertFalse(provider.isEnabled(6));
    }

    // ---- OwnAdsController's picking ----

    @Test
    public void eachAdTypeTakesTheAdsInTurnAndInterstitialsOnlyOnce() throws Exception {
        final InterstitialAd provider = new InterstitialAd(activity);
        provider.setAds(list(ad("a", "WW", 2, 7), ad("b", "WW", 1), ad("c", "WW", 2, 7)));

        provider.loadAd(activity, 2);
        awaitEnabled(provider, 2);
        provider.showAd(activity, "inter");
        assertEquals("a", startedAd(activity).getStringExtra("cmsCampainId"));
        awaitEnabled(provider, 2);
        provider.showAd(activity, "inter");
        assertEquals("c", startedAd(activity).getStringExtra("cmsCampainId"));
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !provider.isEnabled(2);
            }
        });

        for (String expected : new String[]{"a", "c", "a"}) {
            // Clearing the flag first makes awaitEnabled wait for this round's load rather than
            // pass on the previous round's state.
            provider.setEnabled(7, false);
            provider.loadAd(activity, 7);
            awaitEnabled(provider, 7);
            provider.showRewardedAd(activity, "exit");
            assertEquals(expected, startedAd(activity).getStringExtra("cmsCampainId"));
        }
    }

    @Test
    public void bannersRefreshUntilTheNextOneWasAlreadyShown() throws Exception {
        BannerAd banner = new BannerAd(activity);
        banner.setAds(list(ad("a", "WW", 1), ad("b", "WW", 1)));
        banner.loadAd(activity, 1);
        awaitEnabled(banner, 1);
        final ViewGroup layout = banner.createLayout(activity, "banner");
        assertTrue(clickBanner(layout).endsWith("/a"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return clickBanner(layout).endsWith("/b");
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(banner.isEnabled(1));
        assertTrue(clickBanner(layout).endsWith("/b"));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeScreensGetTheLandscapeImage() throws Exception {
        ExitAd exit = configProvider("exit", ExitAd.class);
        awaitEnabled(exit, 7);
        exit.showRewardedAd(activity, "exit");
        CMSInterstitialActivity ad = Robolectric.buildActivity(CMSInterstitialActivity.class, startedAd(activity)).setup().get();
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) ad.findViewById(R.id.ad_image)).getDrawable()).getBitmap();
        assertTrue("landscape image", bitmap.getWidth() > bitmap.getHeight());
    }

    @Test
    public void countryMatching() {
        assertEquals(set("ww", "de", "us"), nativeAdsHandedOut(countryProvider(null)));
        assertEquals(set("ww", "de", "us"), nativeAdsHandedOut(countryProvider("WW")));
        assertEquals(set("ww", "us"), nativeAdsHandedOut(countryProvider("us")));
    }

    @Test
    public void imageIsDownloadedAgainOnlyWhenItsContentLengthChanged() throws Exception {
        ExitAd provider = new ExitAd(activity);
        provider.setAds(list(ad("a", "WW", 7)));
        File image = loadExitImage(provider);
        // Expected to equal the byte length of the portrait file under stubs/images.
        assertEquals(String.valueOf(new File("stubs/images/own_portrait.png").length()), prefs.getString("asplashV0", null));

        assertTrue(image.delete());
        assertEquals(image, loadExitImage(provider));
        assertFalse(image.exists());

        prefs.edit().putString("asplashV0", "1").commit();
        assertEquals(image, loadExitImage(provider));
        assertTrue(image.exists());
    }

    // ---- helpers ----

    // starts the ad config as the app does (CmsConfig.init gives each own-ad provider the config's own ads and starts
    // it loading for its action's type) and returns the action's provider
    private <T extends OwnAdsController> T configProvider(String actionId, Class<T> type) throws Exception {
        // Called again after tests change preferences, and the providers it then returns reflect
        // the new values.
        CmsConfig.init(activity);
        return provider(actionId, type);
    }

    private static <T extends OwnAdsController> T provider(String actionId, Class<T> type) throws Exception {
        // Reads CmsConfig's handler by reflection; get(null) means a static field, filled by
        // CmsConfig.init. The first adapter of the requested type in the action wins.
        Field handler = CmsConfig.class.getDeclaredField("handler");
        handler.setAccessible(true);
        AdPlacementManager action = ((CmsConfigHandler) handler.get(null)).getActions().get(actionId);
        for (AdController provider : action.getAdapters().values()) {
            if (type.isInstance(provider)) {
                return type.cast(provider);
            }
        }
        fail("no " + type.getSimpleName() + " in the config's " + actionId);
        // fail throws, so this return is never reached.
        return null;
    }

    /**
     * Click link ends in /id; the icon and splashV images come from ImageServer with ids id+1 and
     * id+2; slots are the ad types the ad is offered for.
     */
    private static UrlAd ad(String id, String location, int... slots) {
        UrlAd ad = new UrlAd();
        ad.setPlacementId(id);
        ad.setLocation(location);
        ad.setClickUrl(HOST + "click/" + id);
        ad.addAd(new AdImage(id + "1", HOST + "own_icon.png"), "icon");
        ad.addAd(new AdImage(id + "2", HOST + "own_portrait.png"), "splashV");
        for (int slot : slots) ad.addShownSlot(slot);
        return ad;
    }

    private static ArrayList<UrlAd> list(UrlAd... ads) {
        // Copied because Arrays.asList alone gives a fixed-size list.
        return new ArrayList<>(Arrays.asList(ads));
    }

    private static Set<String> set(String... ids) {
        // Insertion-ordered, though set equality ignores order.
        return new LinkedHashSet<>(Arrays.asList(ids));
    }

    /**
     * A null country removes the key, as putString with a null value does. The four ads all take
     * slot 4: one for everywhere, one for AT and DE, one for US, one with no location.
     */
    private ExitAd countryProvider(String country) {
        prefs.edit().putString("com.cms.kovacnica.country", country).commit();
        ExitAd provider = new ExitAd(activity);
        provider.setAds(list(ad("ww", "WW", 4), ad("de", "AT,DE", 4), ad("us", "US", 4), ad("none", null, 4)));
        return provider;
    }

    private String startAdShown() throws Exception {
        // Starts the config afresh so the current country and clicked list apply, then returns the
        // campaign id of the start ad that hideAd shows.
        InterstitialAd start = configProvider("start", InterstitialAd.class);
        awaitEnabled(start, 6);
        start.hideAd(activity, "start");
        return startedAd(activity).getStringExtra("cmsCampainId");
    }

    private void assertNoStartAd() throws Exception {
        // The provider has finished (getActive) yet type 6 is disabled, and hideAd starts no
        // activity.
        InterstitialAd start = configProvider("start", InterstitialAd.class);
        assertTrue(start.getActive());
        assertFalse(start.isEnabled(6));
        start.hideAd(activity, "start");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private Set<String> nativeAdsHandedOut(OwnAdsController provider) {
        // Asks for a native ad four times, passing each returned id back to initAd before the next
        // request; the result holds the distinct ids in first-seen order, so two alternating ads
        // give two entries.
        Set<String> ids = new LinkedHashSet<>();
        for (int i = 0; i < 4; i++) {
            AdSlots ad = provider.createAdView(activity, "native");
            ids.add(ad.getPlacementId());
            provider.initAd(activity, ad.getPlacementId());
        }
        return ids;
    }

    private File loadExitImage(ExitAd provider) throws Exception {
        // Clears type 7 so the wait covers this load, then shows the exit ad and returns the file
        // named in the intent, whether or not it exists.
        provider.setEnabled(7, false);
        provider.loadAd(activity, 7);
        awaitEnabled(provider, 7);
        provider.showRewardedAd(activity, "exit");
        return new File(startedAd(activity).getStringExtra("cmsFileName"));
    }

    private static Intent startedAd(Activity from) {
        // Takes the next started intent and requires it to target the ad screen; if nothing was
        // started, shown is null and getComponent throws.
        Intent shown = shadowOf(from).getNextStartedActivity();
        assertEquals(CMSInterstitialActivity.class.getName(), shown.getComponent().getClassName());
        return shown;
    }

    private String clickBanner(ViewGroup layout) {
        // The clicked list is cleared right after each click so this test's clicks do not count
        // against the campaigns in later picks.
        layout.performClick();
        prefs.edit().remove(CLICKED).commit();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        return opened.getDataString();
    }

    private static void awaitEnabled(final AdController provider, final int adType) throws InterruptedException {
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return provider.isEnabled(adType);
            }
        });
    }

    // the image download runs on a background thread: wait for its result, bounded
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 20 ms, about 20 seconds; idling the main looper each round
        // processes work that reaches it from the download.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One final check lets a condition met on the last round pass, and otherwise fails with a
        // message.
        assertTrue("timed out", done.getAsBoolean());
    }
}
