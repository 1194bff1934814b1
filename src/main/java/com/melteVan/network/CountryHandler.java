/*
 * Reads the country code from location XML, uppercases it and returns it, falling back to "WW",
 * and saves it to preferences.
 */
package com.melteVan.network;

import android.app.Activity;

/**
 * This class is responsible for parsing the country code from a location xml.
 */
public class CountryHandler extends CmsDataLoader {

    private String country = "";

    public CountryHandler(Activity activity) {
        super(activity);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        super.endElement(uri, localName, qName);
        // The countryCode text marks the parse done.
        if (localName.equalsIgnoreCase("countryCode")) {
            country = getTextBuffer().toString().toUpperCase();
            setParsed(true);
        }
    }


    public String getCountry() {
        fetchLocation();
        // A null or empty country becomes "WW". The result is saved only when prefsEditor exists.
        if ((country == null) || (country.length() == 0)) {
            country = "WW";
        }
        if (prefsEditor != null) {
            prefsEditor.putString("com.cms.kovacnica.country", country).apply();
        }
        return country;
    }
}
