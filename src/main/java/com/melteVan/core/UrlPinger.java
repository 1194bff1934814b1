/*
 * Sends one background HTTP GET to the given address as soon as the object is built, and ignores
 * the response. A null or empty address sends nothing.
 */
package com.melteVan.core;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UrlPinger {

    String url = null;

    public UrlPinger(String url) {
        this.url = url;

        if (url != null && url.length() > 0) {
            new HttpRequestTask()
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Reads the outer url field and ignores its parameters; the result is 1 on every path.
     */
    class HttpRequestTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... params) {

            // A new client is made for each request and its connection manager is shut down
            // afterwards.
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet();
            URI website = null;
            try {
                website = new URI(url);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            // Nothing to request when the address could not be parsed
            if (website == null) {
                return 1;
            }
            httpget.setURI(website);

            try {

                // The response is discarded, and I/O failures are only printed.
                httpclient.execute(httpget);

            } catch (IOException e) {
                e.printStackTrace();
            }
            httpclient.getConnectionManager().shutdown();
            return 1;
        }
    }

}
