/*
 * Serves a plain URL-based ad. Setters configure the names of query parameters, and buildUrl
 * appends a value for each configured name to the click URL. bindClick wires views to send
 * analytics, ping the tracker, report the click and open the built URL. The class also records
 * which slot numbers were shown, and stores location, OS bounds and an identity id that are only
 * read back through getters.
 */
package com.melteVan.nativeads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.melteVan.core.DeviceInfo;
import com.melteVan.core.UrlPinger;
import com.melteVan.helpers.analytics.AnalyticsDispatcher;
import com.melteVan.models.events.AnalyticsEvent;
import com.melteVan.reporting.ClickReporter;

import java.util.ArrayList;
import java.util.List;

public class UrlAd   extends  AdSlots {

    /**
     * Query parameter names; a null or empty name leaves that parameter out of the built URL.
     */
    private String placementParam, clickTypeSuffixParam, deviceIdParam, clickTypeParam, packageNameParam,
            bidParam, sha1DeviceIdParam, md5DeviceIdParam, advertisingIdParam,
            encodedDeviceIdParam, encodedAdIdParam, packageClickParam, packageParam;

    private String location, maxOs, minOs, trackerUrl, identityId;
    /**
     * Distinct slot numbers, kept in the order first added.
     */
    private ArrayList<Integer> shownSlots = new ArrayList<>();

    public String getIdentityId() {
        return identityId;
    }

    public void setIdentityId(String identityId) {
        this.identityId = identityId;
    }

    public void setPlacementParam(String placementParam) {
        this.placementParam = placementParam;
    }

    public void setClickTypeSuffixParam(String clickTypeSuffixParam) {
        this.clickTypeSuffixParam = clickTypeSuffixParam;
    }

    public void setDeviceIdParam(String deviceIdParam) {
        this.deviceIdParam = deviceIdParam;
    }

    public void setClickTypeParam(String clickTypeParam) {
        this.clickTypeParam = clickTypeParam;
    }

    public void setPackageNameParam(String packageNameParam) {
        this.packageNameParam = packageNameParam;
    }

    public void setPackageParam(String packageParam) {
        this.packageParam = packageParam;
    }

    public void setPackageClickParam(String packageClickParam) {
        this.packageClickParam = packageClickParam;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public void setMaxOs(String maxOs) {
        this.maxOs = maxOs;
    }

    public String getMaxOs() {
        return maxOs;
    }

    public void setEncodedDeviceIdParam(String encodedDeviceIdParam) {
        this.encodedDeviceIdParam = encodedDeviceIdParam;
    }

    public void setEncodedAdIdParam(String encodedAdIdParam) {
        this.encodedAdIdParam = encodedAdIdParam;
    }

    public String getMinOs() {
        return minOs;
    }

    public void setMinOs(String minOs) {
        this.minOs = minOs;
    }

    public String getTrackerUrl() {
        return trackerUrl;
    }

    public void setBidParam(String bidParam) {
        this.bidParam = bidParam;
    }

    public void setMd5DeviceIdParam(String md5DeviceIdParam) {
        this.md5DeviceIdParam = md5DeviceIdParam;
    }

    public void setSha1DeviceIdParam(String sha1DeviceIdParam) {
        this.sha1DeviceIdParam = sha1DeviceIdParam;
    }

    public void setAdvertisingIdParam(String advertisingIdParam) {
        this.advertisingIdParam = advertisingIdParam;
    }

    public void setTrackerUrl(String trackerUrl) {
        this.trackerUrl = trackerUrl;
    }

    // Appends every configured tracking parameter to the click URL
    public String buildUrl(Context context, String bid, String adSize) {
        // Trace with only bidParam set to "b", click URL "host/c" and bid "native". A "?" is
        // added, giving "host/c?&b=native". The "?&" pair then collapses to "host/c?b=native", and
        // the http scheme is prefixed because none is present. If nothing is appended, the
        // trailing "?" is cut instead.
        String finalUrl = getClickUrl();

        if (finalUrl != null && finalUrl.length() > 0) {
            // An existing "?" means the URL already has a query, so new pairs join it with "&".
            if (!finalUrl.contains("?")) {
                finalUrl += "?";
            }
            if (deviceIdParam != null && deviceIdParam.length() > 0) {
                // Each device-derived value is fetched from DeviceInfo again per parameter; the
                // advertising-id and encoded-ad-id parameters also take their value from
                // getDeviceId.
                finalUrl += "&" + deviceIdParam + "=" + DeviceInfo.getDeviceId(context);
            }
            if (advertisingIdParam != null && advertisingIdParam.length() > 0) {
                finalUrl += "&" + advertisingIdParam + "=" + DeviceInfo.getDeviceId(context);
            }
            if (packageNameParam != null && packageNameParam.length() > 0) {
                finalUrl += "&" + packageNameParam + "=" + context.getPackageName();
            }
            if (bidParam != null && bidParam.length() > 0) {
                finalUrl += "&" + bidParam + "=" + bid;
            }
            if (md5DeviceIdParam != null && md5DeviceIdParam.length() > 0) {
                finalUrl += "&" + md5DeviceIdParam + "=" + DeviceInfo.hash(DeviceInfo.getDeviceId(context), "MD5");
            }
            if (sha1DeviceIdParam != null && sha1DeviceIdParam.length() > 0) {
                finalUrl += "&" + sha1DeviceIdParam + "=" + DeviceInfo.hash(DeviceInfo.getDeviceId(context), "SHA-1");
            }
            if (encodedDeviceIdParam != null && encodedDeviceIdParam.length() > 0) {
                finalUrl += "&" + encodedDeviceIdParam + "=" + DeviceInfo.encode(DeviceInfo.getDeviceId(context));
            }
            if (encodedAdIdParam != null && encodedAdIdParam.length() > 0) {
                finalUrl += "&" + encodedAdIdParam + "=" + DeviceInfo.encode(DeviceInfo.getDeviceId(context));
            }
            // These three adSize-based parameters need a non-empty adSize as well as a non-empty
            // name.
            if (clickTypeParam != null && clickTypeParam.length() > 0
                    && adSize != null && adSize.length() > 0) {
                finalUrl += "&" + clickTypeParam + "=" + adSize;
            }
            if (placementParam != null && placementParam.length() > 0) {
                finalUrl += "&" + placementParam + "=" + getPlacementId();
            }
            if (packageClickParam != null && packageClickParam.length() > 0
                    && adSize != null && adSize.length() > 0) {
                // The value is the package name, placement id and adSize joined with no separator.
                finalUrl += "&" + packageClickParam + "=" + context.getPackageName() + getPlacementId()  + adSize;
            }
            if (packageParam != null && packageParam.length() > 0) {
                finalUrl += "&" + packageParam + "=" + context.getPackageName() + getPlacementId();
            }
            if (clickTypeSuffixParam != null && clickTypeSuffixParam.length() > 0
                    && adSize != null && adSize.length() > 0) {
                finalUrl += "&" + clickTypeSuffixParam + "=" + getPlacementId() + adSize;
            }

            // Removes the stray "&" left when the first appended pair directly follows the "?".
            finalUrl = finalUrl.replace("?&", "?");

            if (finalUrl != null) {
                if (finalUrl.endsWith("?")) {
                    finalUrl = finalUrl.substring(0, finalUrl.length() - 1);
                }
                if (!finalUrl.contains("http://") && !finalUrl.contains("https://")) {
                    finalUrl = "http://" + finalUrl;
                }
            }

        } else {
            // A missing or empty click URL yields an empty string.
            finalUrl = "";
        }


        return finalUrl;
    }


    /**
     * A slot already recorded is skipped, so repeated showings of one slot are stored once.
     */
    public void addShownSlot(int slot) {
        if (!shownSlots.contains(slot))
            shownSlots.add(slot);
    }

    @Override
    public void bindClick(final Activity activity, View bigImage) {

        // Captured once at bind time, so a nextX call after binding does not change what this
        // listener sends; it is passed to buildUrl as the adSize argument.
        final String link = getLastLink();

        if (bigImage != null && activity != null) {
            bigImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    AnalyticsEvent event = new AnalyticsEvent();
                    event.setName("nativeADClick");
                    event.setValue(getPlacementId());
                    AnalyticsDispatcher.getInstance().send(event);

                    // ping the tracker URL
                    new UrlPinger(getTrackerUrl());
                    new ClickReporter(activity).report(getPlacementId(), "native", "", "");

                    Intent viewIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(buildUrl(activity, "native", link)));
                    try {
                        // If no app can open the URL, the analytics, tracker and report calls have
                        // already run, and the failure is ignored.
                        activity.startActivityForResult(viewIntent, 1000);
                    } catch (ActivityNotFoundException e) {
                    }
                }
            });
        }
    }

    @Override
    public void bindClicks(final Activity activity, View bigImage, List<View> clickableViews) {
        // bigImage is ignored, and each listed view is bound separately through bindClick; a null
        // list binds nothing.
        if (clickableViews != null) {
            for (int i = 0; i < clickableViews.size(); i++) {
                bindClick(activity, clickableViews.get(i));
            }
        }
    }

    /**
     * Returns the live list, so changes a caller makes bypass the duplicate check in addShownSlot.
     */
    public ArrayList<Integer> getShownSlots() {
        return shownSlots;
    }
}
