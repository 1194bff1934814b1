/*
 * Checks how UrlAd.buildUrl turns its click URL into a link: an http scheme is added when missing,
 * and each configured parameter name is appended with its value in a fixed order. The expected
 * values are recomputed from DeviceInfo and the package name, with the MD5 written as 32
 * lower-case hex digits.
 */
package com.melteVan.nativeads;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.melteVan.core.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class UrlAdTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void buildUrlAppendsEachConfiguredParameter() throws Exception {
        UrlAd ad = new UrlAd();
        ad.setClickUrl("127.0.0.1/go?x=1");
        ad.setPlacementId("WCF7");
        ad.setDeviceIdParam("did");
        ad.setPackageNameParam("src");
        ad.setBidParam("plc");
        ad.setMd5DeviceIdParam("md5");
        ad.setSha1DeviceIdParam("sha");
        ad.setEncodedAdIdParam("enc");
        ad.setClickTypeParam("crid");
        ad.setPlacementParam("adid");
        ad.setPackageClickParam("pac");
        ad.setPackageParam("pa");
        ad.setClickTypeSuffixParam("ac");

        String id = DeviceInfo.getDeviceId(context);
        String pkg = context.getPackageName();
        byte[] md5 = MessageDigest.getInstance("MD5").digest(id.getBytes("UTF-8"));
        String hashes = "&md5=" + String.format("%032x", new BigInteger(1, md5)) + "&sha=" + DeviceInfo.hash(id, "SHA-1");
        // With size 55, crid is 55, pac is the package, ad id and size joined, pa is the package
        // and ad id, and ac is the ad id and size.
        assertEquals("http://127.0.0.1/go?x=1&did=" + id + "&src=" + pkg + "&plc=banner" + hashes
                + "&enc=" + DeviceInfo.encode(id) + "&crid=55&adid=WCF7&pac=" + pkg + "WCF755&pa=" + pkg + "WCF7&ac=WCF755",
                ad.buildUrl(context, "banner", "55"));
        // without an ad size the size parameters are left out
        assertEquals("http://127.0.0.1/go?x=1&did=" + id + "&src=" + pkg + "&plc=native" + hashes
                + "&enc=" + DeviceInfo.encode(id) + "&adid=WCF7&pa=" + pkg + "WCF7", ad.buildUrl(context, "native", null));
    }

    @Test
    public void buildUrlWithoutParametersKeepsTheLink() {
        UrlAd ad = new UrlAd();
        // With no click URL the result is empty; a URL with a scheme and no parameters set comes
        // back unchanged.
        assertEquals("", ad.buildUrl(context, "banner", "1"));
        ad.setClickUrl("https://127.0.0.1/app");
        assertEquals("https://127.0.0.1/app", ad.buildUrl(context, "banner", "1"));
    }
}
