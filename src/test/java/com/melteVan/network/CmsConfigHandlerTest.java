/*
 * Checks, under Robolectric, what CmsConfigHandler builds from an ad config: its actions with
 * their ad types and provider controllers, and its lists of forced, cross-promotion and WB ads.
 * Each test gets a fresh activity. It builds handlers either through parse, which feeds an XML
 * string to the handler through a SAX parser, or by calling loadOptions directly, and records
 * every handler in handlers. tearDown then unregisters every placement manager of those handlers
 * and resets the static CmsConfig.ownAdsEnabled flag, undoing what a test may have changed.
 */
package com.melteVan.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.melteVan.CmsConfig;
import com.melteVan.R;
import com.melteVan.ads.AdColonyAdapter;
import com.melteVan.ads.AdController;
import com.melteVan.ads.AppLovinAdapter;
import com.melteVan.ads.BannerAd;
import com.melteVan.ads.ExitAd;
import com.melteVan.ads.FacebookAdapter;
import com.melteVan.ads.GoogleAdController;
import com.melteVan.ads.InterstitialAd;
import com.melteVan.ads.ProfitskyAdController;
import com.melteVan.ads.UnityAdsController;
import com.melteVan.ads.placement.AdPlacementManager;
import com.melteVan.nativeads.UrlAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.ParserAdapter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

@RunWith(RobolectricTestRunner.class)
public class CmsConfigHandlerTest {

    private Activity activity;
    /**
     * Every handler a test creates must be added here, or tearDown will not unregister its
     * placement managers.
     */
    private final List<CmsConfigHandler> handlers = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so each handler works with
        // a live activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // This flag is static and one test sets it to false, so it is restored before the next
        // test runs.
        CmsConfig.ownAdsEnabled = true;
        for (CmsConfigHandler handler : handlers) {
            for (AdPlacementManager action : handler.getActions().values()) {
                action.unregister();
            }
        }
    }

    private CmsConfigHandler parse(String xml) throws Exception {
        CmsConfigHandler handler = new CmsConfigHandler(activity);
        handlers.add(handler);
        // getParser() gives the older SAX1 Parser, and ParserAdapter wraps it so that the handler,
        // set as a SAX2 ContentHandler, receives the element events.
        ParserAdapter parser = new ParserAdapter(SAXParserFactory.newInstance().newSAXParser().getParser());
        parser.setContentHandler(handler);
        parser.parse(new InputSource(new StringReader(xml)));
        return handler;
    }

    /**
     * Sums up a placement manager as "SimpleName/mode" per adapter, in the map's iteration order,
     * so an assertion checks kind, mode and order at once; a GoogleAdController with mode 3 gives
     * "GoogleAdController/3".
     */
    private static List<String> classes(AdPlacementManager action) {
        List<String> names = new ArrayList<>();
        for (AdController provider : action.getAdapters().values()) {
            names.add(provider.getClass().getSimpleName() + "/" + provider.getMode());
        }
        return names;
    }

    @Test
    public void assetConfigGivesActionsProvidersAndOwnAds() {
        CmsConfigHandler handler = new CmsConfigHandler(activity);
        handlers.add(handler);
        // No XML is passed here, so this test checks the config that loadOptions reads by itself.
        handler.loadOptions();
        assertTrue(handler.isParsed());

        // Each row holds an action id, its expected ad type and the one own-ad controller class,
        // whose mode must be 10.
        String[][] expected = {{"start", "6", "InterstitialAd"}, {"native", "4", "InterstitialAd"},
                {"banner", "1", "BannerAd"}, {"interstitial", "2", "InterstitialAd"}, {"exit", "7", "ExitAd"}};
        for (String[] action : expected) {
            AdPlacementManager manager = handler.getActions().get(action[0]);
            assertEquals(Integer.parseInt(action[1]), manager.getAdType());
            assertEquals(Arrays.asList(action[2] + "/10"), classes(manager));
        }
        // the network providers, heaviest first, keyed by action and provider id
        AdPlacementManager video = handler.getActions().get("video");
        assertEquals(Arrays.asList("FacebookAdapter/40", "AppLovinAdapter/30", "AdColonyAdapter/20",
                "UnityAdsController/10"), classes(video));
        // Keys are the action id followed by the provider id, in the same order as the controllers
        // above.
        assertEquals(Arrays.asList("video13", "video37", "video4", "video24"),
                new ArrayList<>(video.getAdapters().keySet()));
        assertEquals(Arrays.asList("zone_video"), Arrays.asList(handler.getOptionValues()));
        assertEquals(Arrays.asList("video"), handler.getSecondaryValues());

        UrlAd forced = handler.getForceAds().get(0);
        assertEquals("WCF1", forced.getPlacementId());
        assertEquals("Glitter Themes", forced.getTitle());
        assertEquals("Install", forced.getCtaText());
        assertEquals("http://127.0.0.1:18089/go/glitter", forced.getClickUrl());
        assertEquals("com.example.glitter.themes", forced.getIdentityId());
        assertEquals("101", forced.getIconAds().get(0).getLink());
        assertEquals("http://127.0.0.1:18089/own_portrait.png", forced.getSplashVAds().get(0).getUrl());
        // The slots must come back in the order 4, 1, 2, not sorted.
        assertEquals(Arrays.asList(4, 1, 2), forced.getShownSlots());
        for (UrlAd ad : handler.getForceAds()) {
            assertTrue(ad.getPlacementId().startsWith("WCF"));
        }
        assertEquals("WCP2", handler.getCrossPromotionAds().get(0).getPlacementId());
        UrlAd wb = handler.getWbAds().get(0);
        assertEquals("WWB3", wb.getPlacementId());
        // The expected call to action is read from the app's string resource, so this follows
        // whatever that resource holds.
        assertEquals(activity.getString(R.string.banner_get_it), wb.getCtaText());
        assertEquals("US,GB", wb.getLocation());
        // Unlike the forced ad's icon, whose link is "101", this icon has no link.
        assertNull(wb.getIconAds().get(0).getLink());
    }

    /**
     * The %s is filled with the activity's package name, so ad 4 names the app under test as
     * installed. The OS ranges are laid out so that only Kept and SameOs survive for a device
     * version of 15: 16 is above it, 14 is below it, and 15.0 to 15 includes it.
     */
    private static final String CONFIG = "<app><actions>"
            + "<action id=\"a\" type=\"2\" fire=\"1\" frequency=\"\" order=\"1\" canDisable=\"NO\">"
            + "<provider id=\"6\" weight=\"3\"/><provider id=\"18\" weight=\"2\"/><provider id=\"-31\" weight=\"1\"/>"
            + "<provider id=\"99\" weight=\"9\"/></action>"
            + "<action id=\"b\" type=\"1\" fire=\"\" frequency=\"50\" order=\"0\" canDisable=\"NO\">"
            + "<provider id=\"-31\" weight=\"1\"/><provider id=\"35\" weight=\"1\"/></action>"
            + "</actions><ads><crossPromotion>"
            + "<ad id=\"1\" name=\"Kept\" minOs=\"5.0\" maxOs=\"15.1\" identityID=\"com.example.other\"><type>2</type></ad>"
            + "<ad id=\"2\" name=\"TooOld\" minOs=\"16\"><type>2</type></ad>"
            + "<ad id=\"3\" name=\"TooNew\" maxOs=\"14\"><type>2</type></ad>"
            + "<ad id=\"4\" name=\"Installed\" identityID=\"%s\"><type>2</type></ad>"
            + "<ad id=\"5\" name=\"SameOs\" minOs=\"15.0\" maxOs=\"15\"><type>2</type></ad>"
            + "</crossPromotion></ads></app>";

    @Test
    public void providerIdsMakeTheirControllersAndSharedOnesAreReused() throws Exception {
        CmsConfigHandler handler = parse(String.format(CONFIG, activity.getPackageName()));
        AdPlacementManager a = handler.getActions().get("a");
        // Each mode equals its provider's weight (3, 2, 1). Provider 99 gives no controller, and
        // -31 becomes the own-ad BannerAd.
        assertEquals(Arrays.asList("GoogleAdController/3", "ProfitskyAdController/2", "BannerAd/1"), classes(a));
        // Provider -31 is keyed without its action id, and both actions share one object. Provider
        // 35 is keyed "b35" and belongs to action b only.
        assertSame(a.getAdapters().get("-31"), handler.getActions().get("b").getAdapters().get("-31"));
        assertTrue(handler.getActions().get("b").getAdapters().get("b35") instanceof ExitAd);

        // With own ads off, the -31 and 35 controllers are not made, so action a keeps two and
        // action b keeps none.
        CmsConfig.ownAdsEnabled = false;
        handler = parse(String.format(CONFIG, activity.getPackageName()));
        assertEquals(Arrays.asList("GoogleAdController/3", "ProfitskyAdController/2"),
                classes(handler.getActions().get("a")));
        assertTrue(handler.getActions().get("b").getAdapters().isEmpty());
    }

    @Test
    public void adsOutsideTheirOsRangeOrAlreadyInstalledAreDropped() throws Exception {
        CmsConfigHandler handler = parse(String.format(CONFIG, activity.getPackageName()));
        // Five ads are given. TooOld, TooNew and Installed are dropped, and the two that remain
        // keep their order in the config.
        assertEquals(2, handler.getCrossPromotionAds().size());
        assertEquals("Kept", handler.getCrossPromotionAds().get(0).getTitle());
        // the device's own version, written with a trailing ".0" or not, is inside the range
        assertEquals("SameOs", handler.getCrossPromotionAds().get(1).getTitle());
    }
}
