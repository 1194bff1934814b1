/*
 * Builds the app's ad configuration from CMS XML, working as a SAX-style handler. startElement
 * creates or picks the object for each opening tag, and endElement files it into the shared
 * collections when the tag closes. Actions collect providers, and each provider's option tags set
 * its parameters. Provider ids prefixed with "-" are kept in a shared map, so later actions reuse
 * the same controller object. Ad tags become UrlAd objects, which are dropped if their app is
 * installed or the OS version is outside their range, and the rest go into one of three lists
 * chosen by the enclosing section.
 */
package com.melteVan.network;

import android.app.Activity;
import android.os.Build;

import com.melteVan.CmsConfig;
import com.melteVan.R;
import com.melteVan.ads.placement.AdPlacementManager;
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
import com.melteVan.nativeads.AdImage;
import com.melteVan.nativeads.UrlAd;
import com.melteVan.core.DeviceInfo;
import com.melteVan.util.Version;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.xml.sax.Attributes;

/**
 * This class parses config ads and options loaded from CMS server
 */
public class CmsConfigHandler extends CmsDataLoader {

    /**
     * Shared providers, keyed by their raw "-" id; one controller instance serves every action
     * that lists that id.
     */
    private HashMap<String, AdController> providers = new HashMap<String, AdController>();
    /**
     * Maps each appOption orderId to its own snapshot of field orderId/value pairs.
     */
    private HashMap<String, HashMap <String,String>> appOptions = new HashMap<String, HashMap <String,String>>();
    /**
     * Maps action id to its placement manager, filled as each action tag closes; getActions hands
     * out this live map.
     */
    private ConcurrentHashMap<String, AdPlacementManager> actions = new ConcurrentHashMap<String, AdPlacementManager>();
    /**
     * Holds the fields of the appOption being parsed; it is cleared at each appOption start and
     * cloned at its end, so this one map is reused.
     */
    private HashMap<String,String> optionFields = new HashMap<String,String>();
    /**
     * Distinct values of options with id 33, kept in first-seen order across all providers and
     * actions.
     */
    private ArrayList<String> optionValues = new ArrayList<String>();
    /**
     * Distinct values of options with id 176 that are longer than one character.
     */
    private ArrayList<String> secondaryValues = new ArrayList<String>();
    /**
     * The most recently opened section tag sets this, and closing that tag does not reset it, so
     * an ad is filed under the last section seen.
     */
    private int adMode = 0; // 1 - crossPromotion, 0 - crossPromotionForce, 2 - wbAds
    /**
     * Set true when an ads tag closes; loadAds sets it back to false before fetching.
     */
    private boolean adsComplete = false;

    /**
     * The action whose child tags are being parsed; closing provider tags attach to it.
     */
    private AdPlacementManager currentAction = new AdPlacementManager();
    private AdController currentProvider = new AdController();
    /**
     * The ad being parsed; its creative and type child tags add to it until the next ad tag
     * replaces it.
     */
    private UrlAd currentAd;
    
    private ArrayList<UrlAd> forceAds = new ArrayList<UrlAd>();
    private ArrayList<UrlAd> crossPromotionAds = new ArrayList<UrlAd>();
    private ArrayList<UrlAd> wbAds = new ArrayList<UrlAd>();

    /**
     * Key of the appOption being parsed.
     */
    private String appOptionId = "";
    /**
     * An action tag without an id keeps the previous value, and provider zone keys are built from
     * it.
     */
    private String actionId = "";
    private String providerId = "";

    /**
     * When true, providers join an action only if that action is not enabled (see endElement).
     */
    private boolean cached;

    public CmsConfigHandler(Activity activity) {
        super(activity);
    }

    public ConcurrentHashMap<String, AdPlacementManager> getActions() {
        return actions;
    }

    /**
     * Returns false for an unknown id instead of failing.
     */
    public boolean isActionEnabled(String id) {
        return actions.get(id) != null ? actions.get(id).isEnabled() : false;
    }

    public int getActionCount(){
        return actions.size();
    }
    public int getAppOptionCount(){
        return appOptions.size();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        // The base loader sees every tag before the tag-specific handling below.
        super.startElement(uri, localName, qName, atts);

        if (localName.equalsIgnoreCase("action")) {

            if (atts.getValue("id") != null) {
                actionId = atts.getValue("id");
            }
            // Each action gets a new manager, so its adapters don't mix with the previous
            // action's, which endElement has already stored.
            currentAction = new AdPlacementManager();
            currentAction.setAdType(activity,Integer.valueOf(atts
                    .getValue("type")));
            currentAction.register(actionId);
            // A non-empty fire attribute sets show counts; only when it is empty is frequency used
            // as a probability.
            if (atts.getValue("fire").length() > 0) {
                currentAction.setShowCounts(atts.getValue("fire"));
            } else {
                currentAction.setProbability(Integer.valueOf(atts
                        .getValue("frequency")));
            }
            currentAction.setStrategy(Integer.valueOf(atts.getValue("order")));
            // setEnabled(true) is called only when canDisable is "YES"; any other value leaves the
            // manager as constructed.
            if (atts.getValue("canDisable").equalsIgnoreCase("YES")) {
                currentAction.setEnabled(true);
            }
        } else if (localName.equalsIgnoreCase("provider")) {
            providerId = atts.getValue("id");
            // ids starting with "-" are shared providers reused across actions
            if (providerId.startsWith("-") && providers.get(providerId) != null) {
                currentProvider = providers.get(providerId);
            } else if (providerId.replace("-", "").equalsIgnoreCase("6")) {
                currentProvider = new GoogleAdController();
            } else if (providerId.replace("-", "").equalsIgnoreCase("13")) {
                currentProvider = new FacebookAdapter();
            } else if(providerId.replace("-", "").equalsIgnoreCase("4")){
                currentProvider = new AdColonyAdapter();
            } else if(providerId.replace("-", "").equalsIgnoreCase("35") && CmsConfig.ownAdsEnabled){
                currentProvider = new ExitAd(activity);
            } else if(providerId.replace("-", "").equalsIgnoreCase("31") && CmsConfig.ownAdsEnabled){
                currentProvider = new BannerAd(activity);
            } else if(providerId.replace("-", "").equalsIgnoreCase("29") && CmsConfig.ownAdsEnabled){
                currentProvider = new InterstitialAd(activity);
            } else if(providerId.replace("-", "").equalsIgnoreCase("18")){
                currentProvider = new ProfitskyAdController();
            }  else if(providerId.replace("-", "").equalsIgnoreCase("24")) {
                currentProvider = new UnityAdsController();
            }  else if(providerId.replace("-", "").equalsIgnoreCase("37")){
                currentProvider = new AppLovinAdapter();
            } else {
                // For an unknown id the provider is null, so its options are not applied and its
                // close adds nothing.
                currentProvider = null;
            }
            // A non-shared id gets the action id in front, so each action has its own zone key:
            // action "12" with provider "6" gives "126". Shared ids stay as given.
            if(!providerId.startsWith("-")) {
                providerId = actionId + providerId;
            }
            if(currentProvider != null) {
                // weight must parse as an int; it becomes the provider's mode, and its zone is the
                // key built above.
                currentProvider.setMode(Integer.valueOf(atts.getValue("weight")));
                currentProvider.setZone(providerId);
            }
        } else if (localName.equalsIgnoreCase("option")) {
                // An option applies to the most recently opened provider. It is still collected
                // below even when that provider is null.
                if(currentProvider != null) {
                    currentProvider.putParameter(atts.getValue("id"), atts.getValue("value"));
                }
                if(atts.getValue("id").equalsIgnoreCase("33") && !optionValues.contains(atts.getValue("value"))){
                    optionValues.add(atts.getValue("value"));
                }
                if(atts.getValue("id").equalsIgnoreCase("176") && atts.getValue("value").length() > 1 && !secondaryValues.contains(atts.getValue("value"))){
                    secondaryValues.add(atts.getValue("value"));
                }
        } else if (localName.equalsIgnoreCase("appOption")){
            // Starting a new appOption discards the fields of the previous one, which endElement
            // has already copied.
            appOptionId = atts.getValue("orderId");
            optionFields.clear();
        } else if(localName.equalsIgnoreCase("field")){
            // A repeated orderId within one appOption overwrites the earlier value.
            optionFields.put(atts.getValue("orderId"),atts.getValue("value"));
        }
        // This chain is checked apart from the one above, so section and ad tags are handled
        // whatever the earlier branches did.
        if(localName.equalsIgnoreCase("crossPromotionForce")){
            adMode = 0;
        } else if(localName.equalsIgnoreCase("crossPromotion")){
            adMode = 1;
        } else if(localName.equalsIgnoreCase("wbAds")){
            adMode = 2;
        } else if(localName.equalsIgnoreCase("ad")){
            // Each ad starts with empty creative lists, so creatives from the previous ad can't
            // carry over.
            currentAd = new UrlAd();
            currentAd.getIconAds().clear();
            currentAd.getSplashVAds().clear();
            currentAd.getSplashHAds().clear();
            currentAd.getGifAds().clear();
            currentAd.getCustom1Ads().clear();
            currentAd.getCustom2Ads().clear();
            if(atts.getValue("identityID") != null) {
                currentAd.setIdentityId(atts.getValue("identityID"));
            }
            if(atts.getValue("minOs") != null) {
                currentAd.setMinOs(atts.getValue("minOs"));
            }
            if(atts.getValue("maxOs") != null) {
                currentAd.setMaxOs(atts.getValue("maxOs"));
            }
            if(atts.getValue("link") != null) {
                currentAd.setClickUrl(atts.getValue("link"));
            }
            if(atts.getValue("location") != null) {
                currentAd.setLocation(atts.getValue("location"));
            }
            if(atts.getValue("id") != null) {
                // The prefix records the section, e.g. id "7" inside wbAds gives "WWB7".
                switch (adMode) {
                    case 0:
                        currentAd.setPlacementId("WCF" + atts.getValue("id"));
                        break;
                    case 1:
                        currentAd.setPlacementId("WCP" + atts.getValue("id"));
                        break;
                    case 2:
                        currentAd.setPlacementId("WWB" + atts.getValue("id"));
                        break;
                }
            }
            if(atts.getValue("name") != null) {
                // A name of two characters or fewer becomes "Ad"; with no name attribute, no title
                // is set.
                if(atts.getValue("name").length() > 2) {
                    currentAd.setTitle(atts.getValue("name"));
                } else {
                    currentAd.setTitle("Ad");
                }
            }
            // A missing or short callToAction falls back to the banner_get_it string resource.
            if(atts.getValue("callToAction") != null) {
                if(atts.getValue("callToAction").length() > 2) {
                    currentAd.setCtaText(atts.getValue("callToAction"));
                } else {
                    currentAd.setCtaText(activity.getString(R.string.banner_get_it));
                }
            } else {
                currentAd.setCtaText(activity.getString(R.string.banner_get_it));
            }
            if(atts.getValue("trackingPixel") != null) {
                currentAd.setTrackerUrl(atts.getValue("trackingPixel"));
            }
            if (atts.getValue("advertisingID") != null) {
                // The advertising id is requested whenever an ad carries an advertisingID
                // attribute, before that attribute is stored.
                DeviceInfo.fetchAdvertisingId(activity);
                currentAd.setEncodedAdIdParam(atts.getValue("advertisingID"));
            }
            if (atts.getValue("uuid") != null) {
                currentAd.setAdvertisingIdParam(atts.getValue("uuid"));
            }
            if (atts.getValue("identity") != null) {
                currentAd.setPackageNameParam(atts.getValue("identity"));
            }
            if (atts.getValue("placement") != null) {
                currentAd.setBidParam(atts.getValue("placement"));
            }
            if (atts.getValue("SHA1advertisingID") != null) {
                currentAd.setSha1DeviceIdParam(atts.getValue("SHA1advertisingID"));
            }
            if (atts.getValue("SHA1uuid") != null) {
                currentAd.setMd5DeviceIdParam(atts.getValue("SHA1uuid"));
            }
            if (atts.getValue("MD5advertisingID") != null) {
                currentAd.setEncodedDeviceIdParam(atts.getValue("MD5advertisingID"));
            }
            if (atts.getValue("MD5uuid") != null) {
                currentAd.setDeviceIdParam(atts.getValue("MD5uuid"));
            }
            if (atts.getValue("Creative") != null) {
                currentAd.setClickTypeParam(atts.getValue("Creative"));
            }
            if (atts.getValue("ad") != null) {
                currentAd.setPlacementParam(atts.getValue("ad"));
            }
            if (atts.getValue("identityAndAdAndCreative") != null) {
                currentAd.setPackageClickParam(atts.getValue("identityAndAdAndCreative"));
            }
            if (atts.getValue("identityAndAd") != null) {
                currentAd.setPackageParam(atts.getValue("identityAndAd"));
            }
            if (atts.getValue("adAndCreative") != null) {
                currentAd.setClickTypeSuffixParam(atts.getValue("adAndCreative"));
            }
        } else if (localName.equalsIgnoreCase("creative")){
            // A creative needs both type and link, and creativeID is optional; the type picks
            // which of the ad's lists receives the image.
            if(atts.getValue("type") != null && atts.getValue("link") != null) {
                if (atts.getValue("creativeID") != null) {
                    currentAd.addAd(new AdImage(atts.getValue("creativeID"), atts.getValue("link")), atts.getValue("type"));
                } else {
                    currentAd.addAd(new AdImage(atts.getValue("link")), atts.getValue("type"));
                }
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // The base loader handles every closing tag first, so the text read below comes from the
        // element just closed.
        super.endElement(uri, localName, qName);
        if (localName.equalsIgnoreCase("appOption")) {
            // A clone is stored, so clearing optionFields at the next appOption leaves this entry
            // intact.
            appOptions.put(appOptionId,(HashMap<String,String>) optionFields.clone());
        } else if (localName.equalsIgnoreCase("provider")) {
            if(currentProvider != null) {
                // Without caching, every provider joins its action. With caching, only an action
                // that isn't enabled receives providers.
                if (cached == false || currentAction.isEnabled() == false) {
                    currentAction.putAdapter(providerId, currentProvider);
                }
                // Only the first occurrence of a shared id is stored; startElement reuses it for
                // later ones.
                if (providerId.startsWith("-") && providers.get(providerId) == null) {
                    providers.put(providerId, currentProvider);
                }
            }
        } else if (localName.equalsIgnoreCase("action")) {
            // A repeated action id replaces the earlier manager in the map.
            actions.put(actionId, currentAction);
        } else if (localName.equalsIgnoreCase("app")) {
            // Closing the app tag is what marks the options parse as done.
            setParsed(true);
        } else if (localName.equalsIgnoreCase("ads")) {
            adsComplete = true;
        }
        boolean doAdd = true;
        if(localName.equalsIgnoreCase("ad")){
            // Ads for an app already installed on the device are skipped. The rest must have the
            // device release at or above minOs and at or below maxOs, where those are given.
            if(!DeviceInfo.isAppInstalled(activity,currentAd.getIdentityId())) {
                if (currentAd.getMinOs() != null) {
                    Version ver = new Version(Build.VERSION.RELEASE);
                    int i = ver.compareTo(new Version(currentAd.getMinOs()));
                    if (i < 0) {//version code lower than minimal
                        doAdd = false;
                    }
                }
                if (currentAd.getMaxOs() != null && doAdd) {
                    Version ver = new Version(Build.VERSION.RELEASE);
                    int i = ver.compareTo(new Version(currentAd.getMaxOs()));
                    if (i > 0) {//version code higher than maximal
                        doAdd = false;
                    }
                }
                if (doAdd) {
                    // The list depends on the section tag opened before this ad; ads that pass the
                    // checks end up in exactly one list.
                    switch (adMode) {
                        case 0:
                            forceAds.add(currentAd);
                            break;
                        case 1:
                            crossPromotionAds.add(currentAd);
                            break;
                        case 2:
                            wbAds.add(currentAd);
                            break;
                    }
                }
            }
        } else if(localName.equalsIgnoreCase("type")) {
            // The text of a type tag is a slot number for the current ad; text that isn't a number
            // is ignored.
            try {
                currentAd.addShownSlot(Integer.valueOf(getTextBuffer().toString()));
            } catch (NumberFormatException ex) {}
        }
    }

    /**
     * The ad getters return the live lists, which loadAds empties on its next call.
     */
    public ArrayList<UrlAd> getWbAds(){
        return  wbAds;
    }

    public ArrayList<UrlAd> getForceAds(){
        return  forceAds;
    }

    public ArrayList<UrlAd> getCrossPromotionAds(){
        return  crossPromotionAds;
    }

    public void loadOptions(){
        // The parsed flag stays false until an app tag closes during this load.
        setParsed(false);
        load(activity.getString(R.string.cmsGetOptionAddress));
    }

    public void loadAds(){
        // The lists and the flag are cleared first, so a new load replaces the earlier ads instead
        // of appending to them.
        adsComplete = false;
        forceAds.clear();
        wbAds.clear();
        crossPromotionAds.clear();
        fetchAndParse(activity.getString(R.string.cmsGetAdsAddress));
    }

    public String[] getOptionValues(){
        // Copies the collected values into an array sized to the list.
        String[] values = new String[optionValues.size()];
        try {
            values = optionValues.toArray(values);
        } catch (ArrayStoreException e){}
        return values;
    }

    public ArrayList<String> getSecondaryValues(){
        return secondaryValues;
    }

    public boolean isAdsComplete() {
        return adsComplete;
    }

    /**
     * Empties the provider, action and option data. The ad lists, adsComplete, the ids and cached
     * are left as they are.
     */
    public void reset(){
        if(providers != null) {
            providers.clear();
        }
        if(actions != null) {
            actions.clear();
        }
        if(optionFields != null) {
            optionFields.clear();
        }
        if(appOptions != null) {
            appOptions.clear();
        }
        if(optionValues != null) {
            optionValues.clear();
        }
        if(secondaryValues != null) {
            secondaryValues.clear();
        }
        if(currentProvider != null) {
            currentProvider.clear();
        }
        if(currentAction != null) {
            currentAction.reset();
        }
    }

    /**
     * Read in endElement when deciding whether a provider joins its action.
     */
    public void setCached(boolean isCached){
        this.cached = isCached;
    }
}
