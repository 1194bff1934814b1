/*
 * Manages one ad placement: it holds ad controllers keyed by string, decides whether a show
 * request should go ahead, picks a controller by one of three strategies, and tracks readiness
 * from event-bus messages. Set the type with setAdType before register, because register reads it.
 * Add controllers with putAdapter, then call loadAds. AdEventMessage events for the same type fill
 * readyKeys, recompute the ready flag and dispatch named AdEvents through EventDispatcher. That
 * flag then gates getBannerView and showStartInterstitial.
 */
package com.melteVan.ads.placement;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import com.melteVan.CmsConfig;
import com.melteVan.core.events.EventListener;
import com.melteVan.core.events.EventBus;
import com.melteVan.core.events.EventDispatcher;
import com.melteVan.ads.AdController;
import com.melteVan.ads.events.AdEvent;
import com.melteVan.ads.events.AdEventMessage;
import com.melteVan.ads.BannerAd;
import com.melteVan.ads.ExitAd;
import com.melteVan.nativeads.AdSlots;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AdPlacementManager implements EventListener {

    /**
     * Each putAdapter replaces this with a LinkedHashMap in descending mode order, and every
     * strategy in selectAdapter relies on that iteration order.
     */
    private HashMap<String, AdController> adapters;
    // 0: weighted random, 1: first ready adapter, 2: round robin
    private int strategy;
    private boolean enabled;
    private String placementId;
    /**
     * Stays at -1 unless set; any value above 0 switches shouldShow to a percent chance, and 0 or
     * less uses showCountLimits instead.
     */
    private int probability;
    /**
     * Number of shouldShow calls in the current threshold cycle; for types 6 and 7 it is loaded
     * from and saved to SharedPreferences so it survives restarts.
     */
    private int showCount = 0;
    /**
     * Kept sorted ascending by setShowCounts; the last (largest) entry ends a cycle and resets
     * showCount.
     */
    private ArrayList<Integer> showCountLimits = new ArrayList<>();
    /**
     * Position of the next adapter to try under strategy 2, carried between calls.
     */
    private int roundRobinIndex;
    /**
     * Consecutive round-robin checks without an eligible adapter; it bounds the recursion in
     * selectAdapter.
     */
    private int roundRobinCount;
    private boolean ready;
    /**
     * Keys of adapters that reported an event for this type; only reset empties it.
     */
    private ArrayList<String> readyKeys = new ArrayList<>();
    // 1: banner, 3: video, 4: native, 6: start interstitial, 7: exit interstitial
    private int adType = -1;
    /**
     * Number of enabled adapters seen at the previous event; for types 1 and 4 a change fires the
     * ready event again.
     */
    private int readyCount = 0;

    public AdPlacementManager() {
        roundRobinIndex = 0;
        roundRobinCount = 0;
        ready = false;
        enabled = false;
        probability = -1;
        showCountLimits = new ArrayList<>();
        adapters = new HashMap<>();
    }

    /**
     * With adType still at its default of -1 the manager registers, so types 2 and 7 must be set
     * first to stay off the bus.
     */
    public void register(String placementID) {
        this.placementId = placementID;
        if (adType != 2 && adType != 7) {
            EventBus.getInstance().register(this);
        }
    }

    /**
     * Applies the same type check as register, so adType must not change between the two calls or
     * the bus registration is left behind.
     */
    public void unregister() {
        if (adType != 2 && adType != 7) {
            EventBus.getInstance().unregister(this);
        }
    }

    public int getAdType() {
        return adType;
    }

    /**
     * Only types 6 and 7 restore a persisted counter; other types keep the current showCount.
     */
    public void setAdType(Activity activity, int adType) {
        this.adType = adType;
        if (this.adType == 6) {
            SharedPreferences statsPreferences = activity.getSharedPreferences("com.cms.kovacnica", Context.MODE_PRIVATE);
            showCount = statsPreferences.getInt("com.cms.kovacnica.startc", 0);
        } else if (this.adType == 7) {
            SharedPreferences statsPreferences = activity.getSharedPreferences("com.cms.kovacnica", Context.MODE_PRIVATE);
            showCount = statsPreferences.getInt("com.cms.kovacnica.exitc", 0);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setProbability(int probability) {
        this.probability = probability;
    }

    public HashMap<String, AdController> getAdapters() {
        return adapters;
    }

    /**
     * A repeated key replaces the old controller, and the map is re-sorted on every insertion.
     */
    public void putAdapter(String key, AdController adapter) {
        adapters.put(key, adapter);
        adapters = sortByValue(adapters);
    }

    /**
     * Example: "3, 5,x" yields [3, 5], because "x" fails isNumeric. Entries are appended, so a
     * second call adds to the earlier limits.
     */
    public void setShowCounts(String showCounts) {
        String[] array = showCounts.replace(" ", "")
                .replaceAll("\\s+", "").split(",");
        for (String s : array) {
            if (isNumeric(s))
                showCountLimits.add(Integer.valueOf(s));
        }
        Collections.sort(showCountLimits);
    }

    public void setStrategy(int strategy) {
        this.strategy = strategy;
    }

    /**
     * The integer parser stops at the first character it cannot use, so the string counts only if
     * the stop index equals its length. "12a" stops at 2 and "1.5" stops at 1, so both fail, while
     * "" fails the length test.
     */
    private static boolean isNumeric(String str) {
        NumberFormat formatter = NumberFormat.getIntegerInstance();
        formatter.setGroupingUsed(false);
        ParsePosition pos = new ParsePosition(0);
        formatter.parse(str, pos);
        return str.length() > 0 && str.length() == pos.getIndex();
    }

    /**
     * Reads reported keys, not the ready flag: types 2 and 3 need any report (or no adapters),
     * types 1 and 4 need every adapter to have reported, and other types are never ready.
     */
    public boolean isReady() {
        if (adType == 2 || adType == 3) {
            return readyKeys.size() > 0 || adapters.size() == 0;
        } else if (adType == 1 || adType == 4) {
            return readyKeys.size() == adapters.size();
        }
        return false;
    }

    /**
     * onEvent never handles type 2, so for that type the answer comes from adapters reporting
     * enabled, and the flag is only a fallback.
     */
    public boolean isVideoReady() {
        if (getAdType() == 2) {
            for (Map.Entry<String, AdController> entry : getAdapters().entrySet()) {
                AdController adapter = entry.getValue();
                if (adapter.isEnabled(getAdType())) {
                    return true;
                }
            }
            return ready;
        }
        return ready;
    }

    /**
     * Count mode with limits [2, 5]: calls one to five give false, true, false, false, true, and
     * the fifth resets the counter to 0 so the cycle repeats. With no limits it never shows.
     * Percent mode: nextInt(100) gives 0–99, so probability 30 shows about 30% of the time and 100
     * or more always shows.
     */
    private boolean shouldShow(Activity activity) {
        if (probability <= 0) {
            showCount++;

            boolean show = false;

            for (int i = 0; i < showCountLimits.size(); i++) {
                if (showCount == showCountLimits.get(i)) {
                    show = true;
                    break;
                }
            }

            if (showCountLimits.size() > 0 && showCount >= showCountLimits.get(showCountLimits.size() - 1)) {
                showCount = 0;
            }

            // Only these two types persist the counter, matching what setAdType restores.
            if (adType == 6) {
                SharedPreferences statsPreferences = activity.getSharedPreferences("com.cms.kovacnica", Context.MODE_PRIVATE);
                statsPreferences.edit().putInt("com.cms.kovacnica.startc", showCount).apply();
            } else if (adType == 7) {
                SharedPreferences statsPreferences = activity.getSharedPreferences("com.cms.kovacnica", Context.MODE_PRIVATE);
                statsPreferences.edit().putInt("com.cms.kovacnica.exitc", showCount).apply();
            }

            return show;
        } else {
            int ran = new Random().nextInt(100);
            return ran < probability;
        }
    }

    /**
     * A threshold count is used up even when no adapter is eligible; true means a controller was
     * asked to show.
     */
    public boolean showAd(Activity activity, String adCode) {
        if (shouldShow(activity)) {

            AdController adapter = selectAdapter();

            if (adapter != null) {
                adapter.showAd(activity, adCode);
                return true;
            }
        }

        return false;
    }

    /**
     * Same gating and selection as showAd, but asks for the rewarded form.
     */
    public boolean showAdForced(Activity activity, String adCode) {
        if (shouldShow(activity)) {

            AdController adapter = selectAdapter();

            if (adapter != null) {
                adapter.showRewardedAd(activity, adCode);
                return true;
            }
        }

        return false;
    }

    /**
     * Does not call shouldShow, so banner requests leave the show counter alone; they need the
     * ready flag set by onEvent.
     */
    public ViewGroup getBannerView(Activity activity, String adCode) {
        if (activity != null && ready && !activity.isFinishing()) {
            AdController adapter = selectAdapter();
            if (adapter != null) {
                return adapter.createLayout(activity, adCode);
            }
        }
        return null;
    }

    public boolean showStartInterstitial(Activity activity, String adCode) {

        // The conditions short-circuit, so the counter advances only when the activity is non-null
        // and ready. The finishing check runs after counting.
        if (activity != null && ready && shouldShow(activity) && !activity.isFinishing()) {
            // Takes the first controller in descending mode order that is enabled for type 6.
            for (Map.Entry<String, AdController> entry : getAdapters().entrySet()) {
                AdController adapter = entry.getValue();
                if (adapter != null) {
                    if (adapter.isEnabled(6)) {
                        adapter.hideAd(activity, adCode);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void loadAds(Activity activity, String adCode) {
        for (Map.Entry<String, AdController> entry : getAdapters().entrySet()) {
            // Every controller is asked to load for the current adType, whether enabled or not.
            entry.getValue().loadAd(activity, adType);
        }
    }

    public AdSlots getNativeAd(Activity activity, String adCode) {
        // Unlike the show methods, native views skip both shouldShow and the ready flag.
        AdController adapter = selectAdapter();
        return adapter != null ? adapter.createAdView(activity, adCode) : null;
    }

    /**
     * A controller is eligible if it is loaded for type 6, or enabled for the current type
     * otherwise. Null comes back when there are no controllers, when none are eligible, or when
     * strategy is not 0, 1 or 2.
     */
    public AdController selectAdapter() {
        if (getAdapters().size() > 0) {
            AdController adapter;
            // First eligible controller, so higher modes win.
            if (strategy == 1) {
                for (Map.Entry<String, AdController> entry : getAdapters().entrySet()) {
                    adapter = entry.getValue();
                    if ((adapter.isEnabled(adType) && adType != 6) ||
                            (adType == 6 && adapter.isLoaded(adType))) {
                        return adapter;
                    }
                }
            } else if (strategy == 0) {
                // Modes act as weights. With eligible modes 5 and 3, sum is 8 and randInt is 0–7:
                // values 0–4 pick the first and 5–7 the second, a 5/8 to 3/8 split.
                Random rand = new Random();
                int sum = 0;

                for (Map.Entry<String, AdController> entry : getAdapters().entrySet()) {
                    adapter = entry.getValue();
                    if ((adapter.isEnabled(adType) && adType != 6) ||
                            (adType == 6 && adapter.isLoaded(adType))) {
                        sum += adapter.getMode();
                    }
                }

                if (sum > 0) {
                    int randInt = rand.nextInt(sum);
                    sum = 0;
                    for (Map.Entry<String, AdController> entry : getAdapters().entrySet()) {
                        adapter = entry.getValue();
                        if ((adapter.isEnabled(adType) && adType != 6) ||
                                (adType == 6 && adapter.isLoaded(adType))) {
                            sum += adapter.getMode();
                            if (sum > randInt) {
                                return adapter;
                            }
                        }
                    }
                }
            } else if (strategy == 2) {
                // Only the entry whose position equals roundRobinIndex is checked, and the index
                // then advances, so one pass tries positions from the index to the end. Example
                // with three controllers, index 1, B not eligible and C eligible: B is checked and
                // the index becomes 2, then C is checked, the index wraps to 0 and C is returned.
                int i = 0;
                for (Map.Entry<String, AdController> entry : getAdapters().entrySet()) {
                    if (roundRobinIndex == i) {
                        roundRobinCount++;
                        roundRobinIndex = (roundRobinIndex + 1) % getAdapters().size();
                        adapter = entry.getValue();
                        if ((adapter.isEnabled(adType) && adType != 6) ||
                                (adType == 6 && adapter.isLoaded(adType))) {
                            roundRobinCount = 0;
                            return adapter;
                        }
                    }
                    i++;
                }
                // Ovo pozovemo kada dodjemo do kraja svih adaptera da ponovo zapocnemo sa prvim.
                roundRobinIndex = 0;
                // Recursing while fewer checks than controllers have been made means every
                // controller is tried from position 0 before null is returned.
                if (roundRobinCount < getAdapters().size()) {
                    return selectAdapter();
                }
                roundRobinCount = 0;
            }
        }
        return null;
    }

    /**
     * Higher mode comes first; the LinkedHashMap keeps that order for later iteration.
     */
    private static HashMap<String, AdController> sortByValue(HashMap<String, AdController> map) {
        List<Map.Entry<String, AdController>> list = new LinkedList<>(map.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<String, AdController>>() {
            public int compare(Map.Entry<String, AdController> entry1, Map.Entry<String, AdController> entry2) {
                return entry1.getValue().getMode() < entry2.getValue().getMode() ? 1 : -1;
            }
        });

        HashMap<String, AdController> sortedHashMap = new LinkedHashMap<>();
        for (Map.Entry<String, AdController> entry : list) {
            sortedHashMap.put(entry.getKey(), entry.getValue());
        }
        return sortedHashMap;
    }


    @Override
    public void onEvent(Object message) {
        if (adType != 2 && adType != 7) {
            boolean callback = false;

            if (message != null) {
                if (message instanceof AdEventMessage) {
                    AdEventMessage eventMessage = (AdEventMessage) message;
                    if (adType == eventMessage.getAdType()) {
                        String key = eventMessage.getKey();
                        if (adapters.get(key) == null || key.equalsIgnoreCase("0")) {
                            return;
                        } else {
                            if (!readyKeys.contains(key)) {
                                readyKeys.add(key);
                            }
                        }
                        // Banner and native wait until every controller has reported; types 6 and
                        // 3 re-evaluate on each report.
                        if (adapters.size() == readyKeys.size() || adType == 6 ||
                                adType == 3) {
                            boolean entityReady = false;
                            int count = 0;
                            for (Map.Entry<String, AdController> entry : getAdapters().entrySet()) {
                                AdController adapterForEntity = entry.getValue();
                                if (adapterForEntity.isEnabled(adType)) {
                                    // When this flag is set, type 6 does not count BannerAd or
                                    // ExitAd controllers, so they cannot make the start
                                    // interstitial ready.
                                    if (CmsConfig.excludeProvidersOnStart) {
                                        if (adType != 6 || (!(adapterForEntity instanceof BannerAd) && !(adapterForEntity instanceof ExitAd))) {
                                            count++;
                                            entityReady = true;
                                        }
                                    } else {
                                        count++;
                                        entityReady = true;
                                    }
                                }
                            }

                            AdEvent event = new AdEvent();
                            event.setPlacementId(placementId);

                            switch (adType) {
                                // Ready is announced on every qualifying event, not only on
                                // change. The not-ready events fire only while ready is still
                                // false, telling apart "all reported, none usable" from "still
                                // loading".
                                case 6:
                                    if (entityReady) {
                                        callback = true;
                                        event.setEventName("startInterstitialReady");
                                    } else {
                                        if (!ready) {
                                            callback = true;
                                            if (adapters.size() == readyKeys.size()) {
                                                event.setEventName("startInterstitialUNReady");
                                            } else {
                                                event.setEventName("startInterstitialProvLoad");
                                            }
                                        }
                                    }
                                    ready = entityReady;
                                    break;
                                // Ready fires on the false-to-true change or when the enabled
                                // count changes, and not-ready fires on every event with nothing
                                // enabled.
                                case 1:
                                    if (!ready && entityReady) {
                                        callback = true;
                                        event.setEventName("bannerReady");
                                    } else if (entityReady && count != readyCount) {
                                        callback = true;
                                        event.setEventName("bannerReady");
                                    } else if (!entityReady) {
                                        callback = true;
                                        event.setEventName("bannerNotReady");
                                    }
                                    readyCount = count;
                                    ready = entityReady;
                                    break;
                                // Ready fires only on the transition, and not-ready fires only
                                // after all controllers have reported.
                                case 3:
                                    if (entityReady) {
                                        if (!ready) {
                                            callback = true;
                                            event.setEventName("vieorReady");
                                        }
                                    } else {
                                        if (adapters.size() == readyKeys.size()) {
                                            callback = true;
                                            event.setEventName("videorUNReady");
                                        }
                                    }
                                    ready = entityReady;
                                    break;
                                case 4:
                                    if (!ready && entityReady) {
                                        callback = true;
                                        event.setEventName("nativeADAVail");
                                    } else if (entityReady && count != readyCount) {
                                        callback = true;
                                        event.setEventName("nativeADAVail");
                                    } else if (!entityReady) {
                                        callback = true;
                                        event.setEventName("nativeADunAVail");
                                    }
                                    readyCount = count;
                                    ready = entityReady;
                                    break;
                            }

                            if (callback)
                                EventDispatcher.getInstance().dispatch(event);
                        } else if (adType == 1 || adType == 4) {
                            ready = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the controllers and reported keys are cleared; ready, readyCount, the counters and the
     * round-robin index keep their values.
     */
    public void reset() {
        if (adapters != null)
            adapters.clear();
        if (readyKeys != null)
            readyKeys.clear();
    }
}
