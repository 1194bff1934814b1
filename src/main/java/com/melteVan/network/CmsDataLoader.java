/*
 * Loads CMS data as XML and feeds it to this SAX handler, which subclasses extend to read each
 * element's text. load picks the source. When CmsConfig.cmsAvailable is set, a CmsConfigHandler
 * first downloads the response into shared preferences and then parses that cached copy, while any
 * other handler fetches and parses the response directly. If nothing loads, a CmsConfigHandler
 * falls back to a bundled asset. Every loading path rebuilds the parser fields before parsing and
 * reports success through the parsed flag. Cached responses are kept under their request path as
 * key.
 */
package com.melteVan.network;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;

import com.melteVan.CmsConfig;
import com.melteVan.R;
import com.melteVan.core.DeviceInfo;
import com.melteVan.core.GzipResponseEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

/**
 * Base SAX handler for CMS data; loads the XML from the CMS server,
 * from the copy cached in the shared preferences or from the bundled assets.
 */
public class CmsDataLoader extends DefaultHandler {

    /**
     * Supplies the package name, strings, resources and assets; fetchData uses it without a null
     * test, so load needs a non-null activity whenever the CMS is available.
     */
    Activity activity;

    // SAX parsing requirements:
    private SAXParserFactory saxFactory;
    /**
     * Each loading path recreates the parser, so these fields always hold the parser of the most
     * recent load.
     */
    private SAXParser saxParser;
    /**
     * ParserAdapter wraps the SAX1 Parser from getParser so that this SAX2 handler receives the
     * callbacks.
     */
    private ParserAdapter xmlReader;

    /**
     * Starts false and changes only through setParsed; each loader returns this flag after
     * parsing, so a parse that completes without it being set counts as a failure.
     */
    private boolean parsed;
    /**
     * Holds the character data of the current element; subclasses read it through getTextBuffer,
     * typically when an element ends.
     */
    private StringBuffer textBuffer;

    private SharedPreferences prefs;
    /**
     * Shared by the caching in fetchData and the removal of bad entries in loadFromPrefs; each
     * change is committed at once.
     */
    SharedPreferences.Editor prefsEditor;


    /**
     * Package-private, so handlers are created as subclasses in this package; parsing state starts
     * empty.
     */
    CmsDataLoader(Activity activity){
        this.parsed = false;
        this.textBuffer = null;
        this.activity = activity;

        // One private preferences file, holding one string entry per request path.
        prefs = activity.getSharedPreferences("com.cms.kovacnica",
                Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

    @Override
    public void startElement(String uri, String localName,
                             String qName, Attributes attributes) {
        // A new buffer at every start tag means a parent's text before a child element is
        // discarded, so only text after the latest start tag is seen.
        textBuffer = new StringBuffer();
    }


    @Override
    public void endElement(String uri, String localName, String name) {
    }


    @Override
    public void characters(char[] ch, int start, int length) {
        // The parser may split one text node over several calls, so the pieces are appended rather
        // than replaced.
        textBuffer.append(ch, start, length);
    }


    /**
     * Builds a parser, requests a location lookup in XML format with a 3 second connect and 7
     * second read timeout, and parses the body into this handler; it returns nothing, and every
     * failure just ends the method, so its only effects are the handler callbacks.
     */
    void fetchLocation(){
        // Initiate Document Processor objects:
        this.saxFactory = SAXParserFactory.newInstance();
        this.saxParser = null;
        this.xmlReader = null;
        try{
            this.saxParser = saxFactory.newSAXParser();
            this.xmlReader = new ParserAdapter(saxParser.getParser());
            this.xmlReader.setContentHandler(this);
        }
        catch(ParserConfigurationException p){
            p.printStackTrace();
            return;
        } catch (SAXException e) {
            e.printStackTrace();
            return;
        }

        // set up a simple HTTP get request to get caller's location
        HttpParams httpParameters = new BasicHttpParams();

        // Set a 3 second timeout:
        int timeoutConnection = 3000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

        // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for
        // waiting for data. Set 7 seconds.
        int timeoutSocket = 7000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        //Creating a HttpClient object
        HttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpResponse httpResponse = null;

        //Creating a HttpGet object
        HttpGet httpget = new HttpGet("http://ip-api.com/xml/");

        //Executing the get request
        try{
            httpResponse = httpclient.execute(httpget);
            if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                InputStream is = httpResponse.getEntity().getContent();
                if(is != null){
                    // readLine strips line endings and nothing is appended between lines, so text
                    // spanning lines arrives joined; fetchData keeps the newlines.
                    BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( is ) );
                    StringBuilder line = new StringBuilder();

                    String s;
                    if ( bufferedReader != null ) {
                        // read entire page contents into line, then pass it via inputsource to the SAX parser:
                        while( (s = bufferedReader.readLine() ) != null ){
                            line.append(s);
                        }
                        // An empty body is not parsed at all.
                        if(line.toString().length() >= 1){
                            xmlReader.parse(new InputSource(new StringReader(line.toString())));
                        }
                    }
                }
            }
        }
        catch(ClientProtocolException e){
            return;
        }
        catch(UnsupportedEncodingException e){
            return;
        }
        catch(IOException e){
            return;
        } catch (SAXException e) {
            return;
        } finally {
            // Runs on every path, including the early returns in the catch blocks, so connections
            // are always released.
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * Example for a config handler with the CMS available: if the download fails, the copy cached
     * by an earlier run is parsed; if that is missing or fails, fetchAndParse tries the network
     * again, and as a last step the assets are used.
     */
    public void load( String url ){
        // Fetch new data from the Cms, if the Cms is available:
        if( CmsConfig.cmsAvailable ){

            // The config handler downloads the data into the prefs first
            // and then parses the cached copy:
            if( this instanceof CmsConfigHandler ){
                // The result is ignored on purpose, since a failed download still leaves any
                // earlier cached copy for loadFromPrefs.
                fetchDataOnline(url);
                if( loadFromPrefs( url ) ){
                    return;
                }
            }

            // Otherwise fetch and parse the data directly:
            if( fetchAndParse(url) ){
                return;
            }
        }
        // Nothing could be loaded (e.g. no internet connection and no prefs),
        // so as a failsafe the config handler loads the data from the assets folder:
        if( this instanceof CmsConfigHandler ){
            // loadFromAssets only loads for the option address, so other urls end here with
            // nothing loaded.
            loadFromAssets( url );
        }

    }


    /**
     * Parses the cached response stored under url and returns the parsed flag; it returns false
     * without parsing if there is no activity, DeviceInfo.canLoadData refuses, parser setup fails
     * or nothing is cached.
     */
    private boolean loadFromPrefs(String url){
        boolean prefsloaded = false;
        if( this.activity != null && DeviceInfo.canLoadData( this.activity ) ){
            this.saxFactory = SAXParserFactory.newInstance();
            this.saxParser = null;
            try{
                this.saxParser = saxFactory.newSAXParser();
                this.xmlReader = new ParserAdapter(saxParser.getParser());
                this.xmlReader.setContentHandler(this);
            }
            catch(ParserConfigurationException p){
                return prefsloaded;
            } catch (SAXException e) {
                return prefsloaded;
            }
            if( this.hasPref( url )){
                try{
                    // hasPref excludes a missing key and this test excludes an empty string, so
                    // only a non-empty cached body reaches the parser.
                    if(prefs.getString(url, "").length() > 0){
                        this.xmlReader.parse(new InputSource(new StringReader(prefs.getString(url, ""))));
                        prefsloaded = this.parsed;
                    }
                }
                catch( IOException ioe ){
                    // In case of errors, remove possibly corrupted data from prefs:
                    this.prefsEditor.putString( url, null );
                    this.prefsEditor.commit();
                }
                catch( SAXException saxe ){
                    this.prefsEditor.putString( url, null );
                    this.prefsEditor.commit();
                }
            }
        }
        return prefsloaded;
    }

    /**
     * True only when an entry exists, even an empty one.
     */
    private boolean hasPref( String url ){
        return this.prefs.getString( url, null ) != null;
    }


    private boolean fetchDataOnline( String _url ){
        return fetchData(_url, false);
    }

    boolean fetchAndParse( String _url ){
        return fetchData(_url, true);
    }

    /**
     * Fetch data from the url specified. If parse is true the data is parsed right away,
     * otherwise it is stored in the prefs under the url.
     * @param _url path on the CMS server
     * @param parse whether to parse the response instead of caching it
     * @return true if the data was cached or parsed successfully
     */
    private boolean fetchData( String _url, boolean parse ){

        // Builds the query string of device facts, such as
        // identity=<package>&device=<name>&systemVersion=<release>; only the device name, system
        // version and store name are URL-encoded, the other values are appended as they are.
        StringBuilder sb = new StringBuilder();
        // Push package name to the server:
        sb.append("identity=").append(this.activity.getPackageName());

        sb.append("&device=");
        // This placeholder is sent only if encoding the device name throws.
        String device = "Acme_Unknown_Device";
		try {
			device = URLEncoder.encode( DeviceInfo.getDeviceName() , "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
        sb.append(device);

        sb.append("&systemVersion=");
        String systemVersion = "Acme_Unknown_SystemVersion";
        try {
			systemVersion = URLEncoder.encode( Build.VERSION.RELEASE , "UTF-8");
		} catch (UnsupportedEncodingException e) {}
        sb.append( systemVersion );

        // Push CMS version:
        sb.append("&cmsVersion=").append(this.activity.getString(R.string.cmsVersionName));


        // is phone or tablet device? Get that too:
        sb.append("&family=");
        if(activity.getResources().getBoolean(R.bool.isTablet)){
            sb.append("tablet");
        }else{
            sb.append("phone");
        }

        // Check if app is from store or not:
        sb.append("&fromstore=");
        if( !DeviceInfo.isFromStore( this.activity ) ){
            sb.append("NO");
        }else{
            sb.append("YES");
        }
        // get Android native country:
        sb.append("&country=");
        sb.append( DeviceInfo.getCountry(this.activity) );

        // get screen DPI:
        sb.append("&density=");
        sb.append( DeviceInfo.getDensity(this.activity) );

        // get screen resolution:
        sb.append("&resolution=");
        sb.append( DeviceInfo.getResolution(this.activity) );

        // get store name:
        sb.append("&storeName=");
        // A missing store name or a failed encoding both send UNKNOWN.
        if (DeviceInfo.storeName != null) {
            try {
				sb.append( URLEncoder.encode(DeviceInfo.storeName, "UTF-8") );
			} catch (UnsupportedEncodingException e) {
                sb.append("UNKNOWN");
			}
        }
        else{
            sb.append("UNKNOWN");
        }

        // get net type:
        sb.append("&netType=");
        sb.append(DeviceInfo.getNetType(this.activity));


        sb.append("&appVersion=");
        try {
            // Sends the package versionCode, or 0 if the package lookup fails.
            sb.append(activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            sb.append("0");
        }

        URI uri = null;
        try {
            // If the path or query contains characters a URI rejects, uri stays null and the
            // method returns false without any request.
            uri = new URI("https://cms.acme.example" + _url + "?" + sb.toString());
        } catch (URISyntaxException e1) {
            e1.printStackTrace();
        }

        if( uri != null ){
            HttpParams httpParameters = new BasicHttpParams();

            // Longer limits than the location lookup: 7 seconds to connect and 11 seconds waiting
            // for data.
            int timeoutConnection = 7000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

            int timeoutSocket = 11000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            //Creating a HttpClient object
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            HttpResponse httpResponse = null;

            //Creating a HttpGet object
            HttpGet httpget = new HttpGet( uri.toString() );
            // Identifies the client by CMS version name and package name.
            httpget.setHeader("User-Agent", "Acme " + this.activity.getString(R.string.cmsVersionName) + " " + this.activity.getPackageName());

            //Executing the get request
            try{
                httpResponse = httpclient.execute(httpget);
                if( httpResponse != null ){
                    if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                        HttpEntity entity = httpResponse.getEntity();
                        if( entity != null ){


                            // Zip support
                            Header contentEncoding = entity.getContentEncoding();
                            // If any Content-Encoding element is gzip, the entity is wrapped so
                            // the body is decompressed while reading; the first match stops the
                            // search, and a malformed header is ignored, leaving the body read as
                            // received.
                            if (contentEncoding != null) {
                                try {
                                    HeaderElement[] codecs = contentEncoding.getElements();
                                    if (codecs != null) {
                                        for (int i = 0; i < codecs.length; i++) {
                                            if (codecs[i].getName().equalsIgnoreCase("gzip")) {
                                                entity = new GzipResponseEntity(entity);
                                                break;
                                            }
                                        }
                                    }
                                } catch (ParseException ex) {
                                }
                            }


                            // Either cache the whole response in the prefs or parse it right away:
                            if(!parse){

                                String body = EntityUtils.toString(entity);
                                // Bodies under 40 characters are not cached and the method falls
                                // through to return false, so an existing cached copy is kept; for
                                // example a 39-character body changes nothing.
                                if( body != null && body.length() >= 40 ){
                                    prefsEditor.putString( _url, body);
                                    prefsEditor.commit();
                                    return true;
                                }
                            }
                            else{


                                // Initiate Document Processor objects:
                                this.saxFactory = SAXParserFactory.newInstance();
                                this.saxParser = null;
                                try{
                                    this.saxParser = saxFactory.newSAXParser();
                                    this.xmlReader = new ParserAdapter(saxParser.getParser());
                                    this.xmlReader.setContentHandler(this);
                                }
                                catch(ParserConfigurationException p){
                                    return false;
                                } catch (SAXException e) {
                                    return false;
                                }

                                InputStream is = entity.getContent();
                                if(is != null){
                                    BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( is ) );
                                    StringBuilder line = new StringBuilder();

                                    String s;
                                    if ( bufferedReader != null ) {
                                        // read entire page contents into line, then pass it via inputsource to the SAX parser:
                                        while( (s = bufferedReader.readLine() ) != null ){
                                            // Unlike fetchLocation, line breaks are kept, so text
                                            // spanning lines keeps its separators.
                                            line.append(s).append('\n');
                                        }
                                        // The same 40-character minimum applies, counted with the
                                        // added newlines; a shorter body returns false without
                                        // parsing.
                                        if(line.toString().length() >= 40){
                                            xmlReader.parse(new InputSource(new StringReader(line.toString())));
                                            // Success depends on the handler having set parsed
                                            // while parsing, not just on the parse finishing.
                                            return this.parsed;
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            }
            catch(ClientProtocolException e){
                // Any network, encoding, read or parse error gives false; the finally block still
                // shuts the client down.
                return false;
            }
            catch(UnsupportedEncodingException e){
                return false;
            }
            catch(IOException e){
                return false;
            } catch (SAXException e) {
                return false;
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
        }

        return false;
    }


    /**
     * Parses the bundled cmsData.xml, but only when url equals the cmsGetOptionAddress string
     * ignoring case; it uses a local parser rather than the fields, and any read or parse error
     * leaves the result false.
     */
    private boolean loadFromAssets( String url ){
        boolean assetsLoaded = false;
        if( this.activity != null && DeviceInfo.canLoadData( this.activity ) ){
            // parse the bundled copy of the CMS data:
            AssetManager am = this.activity.getAssets();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            ParserAdapter adapter;
            try{
                SAXParser parser = factory.newSAXParser();
                adapter = new ParserAdapter(parser.getParser());
                adapter.setContentHandler(this);
            }
            catch(ParserConfigurationException p){
                return assetsLoaded;
            } catch (SAXException e) {
                return assetsLoaded;
            }
            try{
                if( url.equalsIgnoreCase( this.activity.getString( R.string.cmsGetOptionAddress ) ) ){
                    // fetch assets and parse
                    InputStream is = am.open( "cmsData.xml" );
                    try{
                        adapter.parse(new InputSource(is) );
                        assetsLoaded = this.parsed;
                    } finally {
                        // Closes the asset stream even when parsing throws.
                        is.close();
                    }
                }
            }
            catch( IOException ioe ){

            }
            catch( SAXException saxe ){

            }
        }
        return assetsLoaded;
    }


    /**
     * load returns nothing, so callers check this afterwards to learn whether any source was
     * parsed.
     */
    public boolean isParsed() {
        return parsed;
    }


    void setParsed(boolean parsed) {
        this.parsed = parsed;
    }


    /**
     * Returns the live buffer, which is replaced at the next start tag, so it must be read before
     * parsing moves on.
     */
    StringBuffer getTextBuffer() {
        return textBuffer;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Affects later loads only; the preferences and editor stay bound to the activity given to the
     * constructor.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
