/*
 * Serves the app's own ads from a list of UrlAd entries handed over once by setAds, which keeps
 * only those matching the country stored in preferences. For each ad type, pickAdIndex rotates an
 * index through the list. A FetchAdAssetsTask then downloads the chosen ad's image into app files,
 * reusing the stored file while the content length is unchanged, and fills that type's file, link,
 * campaign and tracking-pixel fields. Its onPostExecute marks the type enabled, tries another ad
 * until retryLimit failures in a row, or marks it disabled. Banners (type 1) are shown in an
 * AdLayout built from the banner fields and refreshed through a Handler, while showAd,
 * showRewardedAd and hideAd launch CMSInterstitialActivity with the interstitial, exit and start
 * fields respectively.
 */
package com.melteVan.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.melteVan.CMSInterstitialActivity;
import com.melteVan.customComponents.AdLayout;
import com.melteVan.nativeads.AdSlots;
import com.melteVan.nativeads.UrlAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

class OwnAdsController extends AdController {
    Activity activity;
    /**
     * Scale passed to AdLayout: the display density, times 2 for diagonals over 9 inches and times
     * 1.5 from 6 to 9 inches.
     */
    private float density;
    /**
     * Placement ids of banners already picked; entries are only ever added, and pickAdIndex treats
     * a listed ad as not found.
     */
    private ArrayList<String> shownBannerIds = new ArrayList<>();
    private ArrayList<String> shownInterstitialIds = new ArrayList<>();
    private ArrayList<UrlAd> ads = new ArrayList<>();
    /**
     * -1 makes the next pick start at index 0, since (-1 + 1) % n is 0; the same holds for
     * interstitialIndex and exitIndex.
     */
    private int bannerIndex = -1;
    private Handler handler = null;
    /**
     * Milliseconds between banner refreshes; loadAd may replace it with a parameter given in
     * seconds.
     */
    private int refreshDelayMs = 10000;
    private Runnable refreshRunnable;
    private AdLayout adLayout;
    private String bannerUrl, bannerTarget, bannerCampaignId, bannerImageFile, bannerTrackingPixel, bannerSize,
            interstitialUrl, interstitialCampaignId, interstitialImageFile, interstitialTrackingPixel,
            exitInterstitialUrl, exitCampaignId, exitImageFile, exitTrackingPixel,
            startInterstitialUrl, startCampaignId, startImageFile, startTrackingPixel,
            filesDirPath;
    private int interstitialIndex = -1;
    private int exitIndex = -1;
    /**
     * Starts at 0, so with three ads the first start pick is (0 + 1) % 3 = 1.
     */
    private int startIndex = 0;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private Timer refreshTimer;
    /**
     * Consecutive failed asset loads allowed before a type is given up; see FetchAdAssetsTask.
     */
    private int retryLimit = 10;
    /**
     * Rotation position for native ads, read by createAdView and advanced by initAd.
     */
    private int startPickIndex = 0;
    // asset loads failed in a row; after retryLimit of them the next ad is no longer tried
    private int failedLoads = 0;

    OwnAdsController(Activity activity) {
        this.activity = activity;

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Diagonal in inches is the pixel diagonal over the dpi: 1080×1920 at 420 dpi gives about
        // 2203 / 420 ≈ 5.2 inches, so density stays unscaled.
        double screenInches = Math.sqrt(dm.widthPixels * dm.widthPixels + dm.heightPixels * dm.heightPixels) / dm.densityDpi;
        density = activity.getResources().getDisplayMetrics().density;
        // Larger screens get a bigger scale factor
        if (screenInches > 9) density = density * 2;
        else if (screenInches >= 6) density = (float) (density * 1.5);

        // Holds the stored country, the ids of disabled ads, and the records of cached images.
        prefs = activity.getSharedPreferences("com.cms.kovacnica", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        filesDirPath = getFilesPath(activity);
    }

    private String getFilesPath(Context context) {
        File filesDir = new File(context.getFilesDir().toString());
        return filesDir.getAbsolutePath();
    }

    public void setAds(ArrayList<UrlAd> ads) {
        // Only the first non-empty list is taken, and later calls are ignored while any ads
        // remain; the given list itself is kept and filtered, so its rejected entries are removed
        // from the caller's list too.
        if (this.ads.size() == 0 && ads != null && ads.size() > 0) {
            this.ads = ads;
            // Remove ads not targeting the stored country
            String country = prefs.getString("com.cms.kovacnica.country", null);

            Iterator<UrlAd> it = this.ads.iterator();
            while (it.hasNext()) {
                UrlAd u = it.next();
                if (!matchesCountry(country, u.getLocation())) it.remove();
            }
        }
    }

    /**
     * A null pattern never matches; a pattern containing "WW", a missing stored country, or a
     * stored country of "WW" always match. Otherwise one comma-separated entry must equal the
     * country, ignoring case: "DE,AT" matches "at", but "DE, AT" does not, because " AT" keeps its
     * space.
     */
    private boolean matchesCountry(String country, String pattern) {
        boolean ret = true;

        if (pattern != null) {
            if (pattern.contains("WW")) ret = true;
            else if (country == null) ret = true;
            else if (country.equalsIgnoreCase("WW")) ret = true;
            else {
                String[] vals;
                try {
                    vals = pattern.split(",");
                } catch (NullPointerException e) {
                    return false;
                }
                for (String v : vals) {
                    if (v.equalsIgnoreCase(country)) {
                        return true;
                    }
                }
                ret = false;
            }
        } else ret = false;

        return ret;
    }

    @Override
    public void loadAd(Activity activity, int adType) {
        super.loadAd(activity, adType);

        // The parameter holds seconds, so "30" gives 30000 ms; "" or "0" keeps the current delay,
        // and a non-numeric value resets it to 10000.
        if (adType == 1) {
            try {
                if (this instanceof BannerAd && !getParameter("186").equalsIgnoreCase("") && !getParameter("186").equalsIgnoreCase("0")) {
                    refreshDelayMs = Integer.valueOf(getParameter("186")) * 1000;
                } else if (this instanceof InterstitialAd && !getParameter("189").equalsIgnoreCase("") && !getParameter("189").equalsIgnoreCase("0"))
                    refreshDelayMs = Integer.valueOf(getParameter("189")) * 1000;
                else if (this instanceof ExitAd && !getParameter("191").equalsIgnoreCase("") && !getParameter("191").equalsIgnoreCase("0"))
                    refreshDelayMs = Integer.valueOf(getParameter("191")) * 1000;
            } catch (NumberFormatException nfe) {
                refreshDelayMs = 10000;
            }
            // The Handler belongs to the calling thread. refreshRunnable posts itself again only
            // while tryShowAd(1) returns true, that is, while an ad could be picked and fetched.
            handler = new Handler();
            refreshRunnable = new Runnable() {
                @Override
                public void run() {
                    if (refreshRunnable != null && handler != null) {
                        if (tryShowAd(1))
                            handler.postDelayed(refreshRunnable, refreshDelayMs);
                    }
                }
            };

            // Any earlier timer is cancelled so only one 7-second deadline is pending; if no
            // banner load finishes by then, type 1 is marked disabled, and a finished load cancels
            // the timer.
            if (this.refreshTimer != null) {
                this.refreshTimer.cancel();
                this.refreshTimer = null;
            }
            this.refreshTimer = new Timer();
            TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    // Banner loading timed out
                    setEnabled(1, false);
                }
            };
            if (this.refreshTimer != null && tt != null) {
                this.refreshTimer.schedule(tt, 7000);
            }
        } else if (adType == 4 && this instanceof InterstitialAd) {
            if (this instanceof BannerAd && !getParameter("183").equalsIgnoreCase("") && !getParameter("183").equalsIgnoreCase("0"))
                retryLimit = Integer.valueOf(getParameter("183"));
            else if (this instanceof InterstitialAd && !getParameter("182").equalsIgnoreCase("") && !getParameter("182").equalsIgnoreCase("0"))
                retryLimit = Integer.valueOf(getParameter("182"));
            else if (this instanceof ExitAd && !getParameter("184").equalsIgnoreCase("") && !getParameter("184").equalsIgnoreCase("0"))
                retryLimit = Integer.valueOf(getParameter("184"));
        }

        // The type is marked loaded before the first pick, which starts the first asset fetch.
        setLoaded(adType, true);

        tryShowAd(adType);
    }

    @Override
    public void onPause() {
        // Stops the banner refresh loop and detaches the banner, so that a later createLayout can
        // attach it again.
        super.onPause();
        if (handler != null) {
            handler.removeCallbacks(refreshRunnable);
        }
        if (adLayout != null && adLayout.getParent() != null) {
            ((ViewGroup) adLayout.getParent()).removeView(adLayout);
        }
    }

    @Override
    public void onStart(Activity activity) {
        super.onStart(activity);
        // Later asset loads and layouts use the most recently started activity.
        this.activity = activity;
    }

    /**
     * The AdLayout is created once and then reset with setup, so callers keep getting the same
     * view object.
     */
    private void refreshBanner() {
        if (adLayout == null)
            adLayout = new AdLayout(activity, density, bannerTarget, bannerImageFile, bannerUrl, bannerCampaignId, bannerSize);
        else {
            adLayout.removeAllViews();
            adLayout.setup(activity, density, bannerTarget, bannerImageFile, bannerUrl, bannerCampaignId, bannerSize);
        }
        adLayout.setTrackingPixel(activity, bannerTrackingPixel);
    }

    /**
     * Returns true when an asset fetch was started, or when type 4 has ads. Otherwise it marks the
     * type disabled and returns false; type 6 is reported only the first time, while it is not yet
     * active.
     */
    private boolean tryShowAd(int adType) {
        removeDisabledAds();

        if (ads.size() == 0) {
            if (adType == 1 && this.refreshTimer != null) {
                this.refreshTimer.cancel();
                this.refreshTimer = null;
            }
            if (adType == 6) {
                if (!getActive()) {
                    setActive(true);
                    setEnabled(6, false);
                }
            } else setEnabled(adType, false);
            return false;
        } else {
            // Native ads need no download here; createAdView picks them when asked.
            if (adType == 4) {
                setEnabled(4, true);
                return true;
            }

            // The placement is recorded as shown before its fetch starts, so pickAdIndex will pass
            // over it next time even if the fetch fails.
            int pickedIndex = pickAdIndex(adType);

            if (pickedIndex != -1) {
                if (pickedIndex > -1 && pickedIndex < ads.size()) {
                    if (adType == 1 && !shownBannerIds.contains(ads.get(pickedIndex).getPlacementId()))
                        shownBannerIds.add(ads.get(pickedIndex).getPlacementId());
                    else if (adType == 2 && !shownInterstitialIds.contains(ads.get(pickedIndex).getPlacementId()))
                        shownInterstitialIds.add(ads.get(pickedIndex).getPlacementId());
                }
                // The thread-pool executor lets fetches run in parallel instead of queueing on the
                // default serial executor.
                FetchAdAssetsTask task = new FetchAdAssetsTask(pickedIndex, adType);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

                return true;
            } else {
                if (adType == 6) {
                    if (!getActive()) {
                        setActive(true);
                        setEnabled(6, false);
                    }
                } else setEnabled(adType, false);
                return false;
            }
        }
    }

    /**
     * Advances the type's index at most ads.size() times and stops at the first ad whose shown
     * slots include the type. For types 1 and 2 that ad counts as found only if it is not yet in
     * the shown list. With banner ads A and B, the picks are 0, then 1; the third pick lands on A
     * again, which is already shown, so the index resets and -1 comes back. Types other than 1, 2,
     * 6 and 7 never set adSlotIndex and always get -1.
     */
    private int pickAdIndex(int adType) {
        int adSlotIndex = -1;
        boolean found = false;
        for (int i = 0; i < ads.size(); i++) {
            switch (adType) {
                case 1:
                    bannerIndex = (bannerIndex + 1) % ads.size();
                    adSlotIndex = bannerIndex;
                    break;
                case 2:
                    interstitialIndex = (interstitialIndex + 1) % ads.size();
                    adSlotIndex = interstitialIndex;
                    break;
                case 6:
                    startIndex = (startIndex + 1) % ads.size();
                    adSlotIndex = startIndex;
                    break;
                case 7:
                    exitIndex = (exitIndex + 1) % ads.size();
                    adSlotIndex = exitIndex;
                    break;
            }

            if (adSlotIndex >= ads.size() || adSlotIndex <= -1 || !ads.get(adSlotIndex).getShownSlots().contains(adType))
                continue;

            // The first ad of the right type ends the search; an already shown one counts as not found
            if (adType == 1 && shownBannerIds.contains(ads.get(adSlotIndex).getPlacementId()))
                break;
            else if (adType == 2 && shownInterstitialIds.contains(ads.get(adSlotIndex).getPlacementId()))
                break;
            else {
                found = true;
                break;
            }
        }
        // Resetting to -1 makes the next search begin at index 0.
        if (!found) {
            switch (adType) {
                case 1:
                    bannerIndex = -1;
                    break;
                case 2:
                    interstitialIndex = -1;
                    break;
                case 6:
                    startIndex = -1;
                    break;
                case 7:
                    exitIndex = -1;
                    break;
            }
        }

        switch (adType) {
            case 1:
                return bannerIndex;
            case 2:
                return interstitialIndex;
            case 6:
                return startIndex;
            case 7:
                return exitIndex;
            default:
                return adSlotIndex;
        }
    }

    /**
     * The stored value is a ";"-separated list of placement ids; for each id, the first ad with
     * that id, ignoring case, is removed, and an absent key removes nothing.
     */
    private void removeDisabledAds() {
        String disabledIds = prefs.getString("com.cms.kovacnica.alladdclick", "");

        if (disabledIds.length() > 0 && ads.size() > 0) {
            String[] disabledIdsArray = disabledIds.split(";");

            for (String disabledId : disabledIdsArray) {
                for (int i = 0; i < ads.size(); i++) {
                    if (disabledId.equalsIgnoreCase(ads.get(i).getPlacementId())) {
                        ads.remove(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs on the task's background thread and returns 1 on success, 0 on any failure. Type 1 uses
     * the "icon" images, while types 2, 6 and 7 use splash images for the current orientation and
     * fall back to the other orientation.
     */
    private int loadAdAssets(int adType, int adIndex) {
        if (ads.size() > adIndex) {
            if (!ads.get(adIndex).getShownSlots().contains(adType))
                return 0;
        } else return 0;
        String imgType;
        if (adType != 2 && adType != 6 && adType != 7) {
            imgType = "icon";
        } else {
            if (activity == null) return 0;
            int currentOrientation = activity.getResources().getConfiguration().orientation;
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT)
                imgType = "splashV";
            else imgType = "splashH";
        }
        try {
            String imgExt = "";
            String imgResolution = "";
            String imgUrl = null;
            String link = "";
            // The cache key joins placement id, image kind and image index: placement "p3",
            // "splashV" and index 2 give "p3splashV2".
            String prefResKey = ads.get(adIndex).getPlacementId() + imgType;
            switch (imgType) {
                case "icon":
                    if (ads.get(adIndex).getIconAds().size() > 0) {
                        link = ads.get(adIndex).currentIcon().getLink();
                        imgResolution = String.valueOf(ads.get(adIndex).getIconIndex());
                        imgUrl = ads.get(adIndex).nextIcon();
                    } else return 0;
                    break;
                case "splashH":
                    if (ads.get(adIndex).getSplashHAds().size() > 0) {
                        link = ads.get(adIndex).currentSplashH().getLink();
                        imgResolution = String.valueOf(ads.get(adIndex).getSplashHIndex());
                        imgUrl = ads.get(adIndex).nextSplashH();
                    } else if (ads.get(adIndex).getSplashVAds().size() > 0) {
                        link = ads.get(adIndex).currentSplashV().getLink();
                        imgResolution = String.valueOf(ads.get(adIndex).getSplashVIndex());
                        imgUrl = ads.get(adIndex).nextSplashV();
                    } else return 0;
                    break;
                case "splashV":
                    if (ads.get(adIndex).getSplashVAds().size() > 0) {
                        link = ads.get(adIndex).currentSplashV().getLink();
                        imgResolution = String.valueOf(ads.get(adIndex).getSplashVIndex());
                        imgUrl = ads.get(adIndex).nextSplashV();
                    } else if (ads.get(adIndex).getSplashHAds().size() > 0) {
                        link = ads.get(adIndex).currentSplashH().getLink();
                        imgResolution = String.valueOf(ads.get(adIndex).getSplashHIndex());
                        imgUrl = ads.get(adIndex).nextSplashH();
                    } else return 0;
                    break;
                case "custom1":
                    if (ads.get(adIndex).getCustom1Ads().size() > 0) {
                        link = ads.get(adIndex).currentCustom1().getLink();
                        imgResolution = String.valueOf(ads.get(adIndex).getCustom1Index());
                        imgUrl = ads.get(adIndex).nextCustom1();
                    } else return 0;
                    break;
                case "custom2":
                    if (ads.get(adIndex).getCustom2Ads().size() > 0) {
                        link = ads.get(adIndex).currentCustom2().getLink();
                        imgResolution = String.valueOf(ads.get(adIndex).getCustom2Index());
                        imgUrl = ads.get(adIndex).nextCustom2();
                    } else return 0;
                    break;
                case "gif":
                    if (ads.get(adIndex).getGifAds().size() > 0) {
                        link = ads.get(adIndex).currentGif().getLink();
                        imgResolution = String.valueOf(ads.get(adIndex).getGifIndex());
                        imgUrl = ads.get(adIndex).nextGif();
                    } else return 0;
                    break;
                default:
                    break;
            }

            String campaignResKey = prefResKey + imgResolution;

            if (imgUrl == null)
                return 0;
            else if (imgUrl.length() <= 0)
                return 0;

            URL u = new URL(imgUrl);
            HttpURLConnection connection = (HttpURLConnection) u.openConnection();
            connection.setRequestMethod("GET");
            // Times out after 6 s connecting and 10 s reading; either failure returns 0 through
            // the IOException handler.
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(10000);
            connection.connect();

            if (connection.getHeaderFields() == null) return 0;
            String contentLengthString = connection.getHeaderField("content-Length");
            // A missing length is stored as "0", so after one such download the stored file is
            // reused as long as the header stays missing.
            if (contentLengthString == null) contentLengthString = "0";

            // Download again only when the stored content length differs
            String currentResValue = prefs.getString(campaignResKey, "");
            // For example, a stored "5120" against a header of "5120" reuses the file without
            // reading the body.
            if (!currentResValue.equals(contentLengthString)) {
                if (connection != null && connection.getContentType() != null) {
                    // The extension comes from the content type's subtype, so "image/jpeg" gives
                    // ".jpeg"; any subtype other than png, jpg, jpeg or gif, such as webp, is
                    // saved as ".png".
                    imgExt = "." + connection.getContentType().substring(connection.getContentType().lastIndexOf('/') + 1, connection.getContentType().length());
                    if (!Arrays.asList(".png", ".jpg", ".jpeg", ".gif").contains(imgExt.toLowerCase()))
                        imgExt = ".png";

                    String imgFileName = ads.get(adIndex).getPlacementId() + imgType + imgResolution + imgExt;
                    String fileFullPath = filesDirPath + File.separator + imgFileName;

                    if (adType == 1)
                        bannerImageFile = fileFullPath;
                    else if (adType == 2)
                        interstitialImageFile = fileFullPath;
                    else if (adType == 7)
                        exitImageFile = fileFullPath;
                    else if (adType == 6)
                        startImageFile = fileFullPath;

                    // openFileOutput writes into the app's files directory, the same one
                    // filesDirPath names, so the path stored above points at this file.
                    FileOutputStream outStream = activity.openFileOutput(imgFileName, Context.MODE_PRIVATE);
                    InputStream inputStream = null;
                    try {
                        inputStream = connection.getInputStream();

                        byte[] buffer = new byte[1024];
                        int len = 0;

                        // Copies the body 1 KB at a time until read returns no more bytes.
                        while ((len = inputStream.read(buffer)) > 0) {
                            outStream.write(buffer, 0, len);
                        }
                    } finally {
                        if (outStream != null) outStream.close();
                        if (inputStream != null) inputStream.close();
                    }

                    // Extension, image index and length are saved together, and the reuse branch
                    // rebuilds the file name from them; commit blocks, which this background
                    // thread allows.
                    prefsEditor.putString("e." + campaignResKey, imgExt);
                    prefsEditor.putString("suf." + campaignResKey, imgResolution);
                    prefsEditor.putString(campaignResKey, contentLengthString);
                    prefsEditor.commit();
                }
            } else {
                // Missing records fall back to index "0" and ".png".
                String imgFileName = ads.get(adIndex).getPlacementId() + imgType + prefs.getString("suf." + campaignResKey, "0") + prefs.getString("e." + campaignResKey, ".png");
                String fileFullPath = filesDirPath + File.separator + imgFileName;
                if (adType == 1)
                    bannerImageFile = fileFullPath;
                else if (adType == 2)
                    interstitialImageFile = fileFullPath;
                else if (adType == 7)
                    exitImageFile = fileFullPath;
                else if (adType == 6)
                    startImageFile = fileFullPath;
            }
            connection.disconnect();

            // The banner also keeps the ad's identity id as its target, and the ad's link text as
            // bannerSize.
            if (adType == 1) {
                bannerUrl = ads.get(adIndex).buildUrl(activity, "banner", link);
                bannerTarget = ads.get(adIndex).getIdentityId();
                bannerCampaignId = ads.get(adIndex).getPlacementId();
                bannerTrackingPixel = ads.get(adIndex).getTrackerUrl();
                bannerSize = link;
            } else if (adType == 2) {
                interstitialUrl = ads.get(adIndex).buildUrl(activity, "interstitial", link);
                interstitialCampaignId = ads.get(adIndex).getPlacementId();
                interstitialTrackingPixel = ads.get(adIndex).getTrackerUrl();
            } else if (adType == 7) {
                exitInterstitialUrl = ads.get(adIndex).buildUrl(activity, "exitInterstitial", link);
                exitCampaignId = ads.get(adIndex).getPlacementId();
                exitTrackingPixel = ads.get(adIndex).getTrackerUrl();
            } else if (adType == 6) {
                startInterstitialUrl = ads.get(adIndex).buildUrl(activity, "startInterstitial", link);
                startCampaignId = ads.get(adIndex).getPlacementId();
                startTrackingPixel = ads.get(adIndex).getTrackerUrl();
            }
            return 1;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        } catch (IndexOutOfBoundsException iobe) {
            return 0;
        } catch (NullPointerException npe) {
            return 0;
        }
    }

    /**
     * Rebuilds the banner from the latest fetched fields, detaches it from any previous parent so
     * the caller can add it, and returns it.
     */
    @Override
    public ViewGroup createLayout(Activity activity, String actionId) {
        this.activity = activity;
        refreshBanner();
        if (adLayout != null) adLayout.setActionId(actionId);
        if (adLayout != null) adLayout.setTrackingPixel(activity, bannerTrackingPixel);

        if (adLayout != null && adLayout.getParent() != null) {
            ((ViewGroup) adLayout.getParent()).removeView(adLayout);
        }
        // Removing first leaves exactly one pending refresh; with refreshDelayMs of 30000, the
        // next tryShowAd(1) runs 30 s later.
        if (handler != null) {
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, refreshDelayMs);
        }
        return adLayout;
    }

    /**
     * Launches only after a type 2 load has filled both the link and the file; either way, type 2
     * is then disabled and the next interstitial is picked and fetched.
     */
    @Override
    public void showAd(Activity activity, String actionId) {
        super.showAd(activity, actionId);
        if (interstitialUrl != null && interstitialImageFile != null) {
            Intent intent = new Intent(activity, CMSInterstitialActivity.class);
            intent.putExtra("cmsFileName", interstitialImageFile);
            intent.putExtra("cmsCampainId", interstitialCampaignId);
            intent.putExtra("cmsLink", interstitialUrl);
            intent.putExtra("cmsActionId", actionId);
            intent.putExtra("cmsTrackingPixel", interstitialTrackingPixel);
            activity.startActivity(intent);
            notifyShow();
        }
        setEnabled(2, false);
        tryShowAd(2);
    }

    /**
     * Uses the exit (type 7) fields and starts no new fetch afterwards.
     */
    @Override
    public void showRewardedAd(Activity activity, String actionId) {
        super.showRewardedAd(activity, actionId);
        if (exitInterstitialUrl != null && exitImageFile != null) {
            Intent intent = new Intent(activity, CMSInterstitialActivity.class);
            intent.putExtra("cmsFileName", exitImageFile);
            intent.putExtra("cmsCampainId", exitCampaignId);
            intent.putExtra("cmsLink", exitInterstitialUrl);
            intent.putExtra("cmsActionId", actionId);
            intent.putExtra("cmsTrackingPixel", exitTrackingPixel);
            activity.startActivity(intent);
            notifyShow();
        }
    }

    /**
     * Uses the start (type 6) fields and starts no new fetch afterwards.
     */
    @Override
    public void hideAd(Activity activity, String actionId) {
        super.hideAd(activity, actionId);
        if (startInterstitialUrl != null && startImageFile != null) {
            Intent intent = new Intent(activity, CMSInterstitialActivity.class);
            intent.putExtra("cmsFileName", startImageFile);
            intent.putExtra("cmsCampainId", startCampaignId);
            intent.putExtra("cmsLink", startInterstitialUrl);
            intent.putExtra("cmsActionId", actionId);
            intent.putExtra("cmsTrackingPixel", startTrackingPixel);
            activity.startActivity(intent);
            notifyShow();
        }
    }

    /**
     * Starting at startPickIndex, returns the first ad whose shown slots include 4 and skips the
     * others with wrap-around, for at most ads.size() tries. Given [A without 4, B with 4] and
     * index 0, it moves to 1 and returns B, leaving the index at 1, so B keeps coming back until
     * initAd moves on. An empty list returns null after one try.
     */
    @Override
    public AdSlots createAdView(Activity activity, String actionId) {
        removeDisabledAds();
        boolean keepLooking = true;
        int tries = 0;

        while (keepLooking) {
            tries++;
            if (ads.size() > startPickIndex) {
                if (ads.get(startPickIndex).getShownSlots().contains(4)) {
                    return ads.get(startPickIndex);
                } else startPickIndex = (startPickIndex + 1) % ads.size();
            } else startPickIndex = 0;
            if (tries >= ads.size()) keepLooking = false;
        }
        return null;
    }

    /**
     * CmsConfig.reportNativeAdShown calls this with the shown placement id; only an id found among
     * this controller's ads moves the native rotation on by one.
     */
    @Override
    public void initAd(Activity activity, String actionId) {
        super.initAd(activity, actionId);

        if (ads.size() > 0) {
            int parameterIndex = -1;

            for (int i = 0; i < ads.size(); i++) {
                if (ads.get(i).getPlacementId().equals(actionId)) {
                    parameterIndex = i;
                    break;
                }
            }

            if (parameterIndex == -1) return;

            startPickIndex = (startPickIndex + 1) % ads.size();
        }
    }

    /**
     * Runs loadAdAssets off the main thread for one picked index and type; an index of -1 yields
     * -1 without loading.
     */
    private class FetchAdAssetsTask extends AsyncTask<String, Void, Integer> {
        int adIndex = -1, adType = 1;

        FetchAdAssetsTask(int adIndex, int adType) {
            this.adIndex = adIndex;
            this.adType = adType;
        }

        @Override
        protected Integer doInBackground(String... params) {
            if (adIndex != -1)
                return loadAdAssets(adType, adIndex);
            else return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // On success the failure count is reset; for banners the 7-second deadline is
            // cancelled and the AdLayout is rebuilt with the new files.
            if (result == 1) {
                failedLoads = 0;
                if (adType == 1) {
                    if (refreshTimer != null) {
                        refreshTimer.cancel();
                        refreshTimer = null;
                    }
                    refreshBanner();
                }
                if (adType == 6) {
                    if (!getActive()) {
                        setActive(true);
                        setEnabled(6, true);
                    }
                } else setEnabled(adType, true);
            } else if (result == 0 && ++failedLoads < retryLimit) {
                // The counter is shared by all types. With retryLimit 10, the tenth failure in a
                // row skips this retry and disables the type; a result of -1 comes straight to the
                // branch below without being counted.
                tryShowAd(adType);
            } else {
                // Giving up also cancels the banner deadline, and as in tryShowAd, type 6 is
                // reported only while not yet active.
                if (adType == 1 && refreshTimer != null) {
                    refreshTimer.cancel();
                    refreshTimer = null;
                }
                if (adType == 6) {
                    if (!getActive()) {
                        setActive(true);
                        setEnabled(6, false);
                    }
                } else setEnabled(adType, false);
            }
        }
    }

}
