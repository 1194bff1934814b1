package com.lanveria.xml;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class SettingsLoader extends DefaultHandler {

    private static SettingsLoader instance;

    private Context context;

    private String fileName;

    private boolean parsed = false;

    private StringBuffer textBuffer = new StringBuffer();

    private HashMap<String, String> settings = new HashMap<String, String>();

    /**
     * Creates a loader that opens assets through the given context.
     * @param context context used to open the assets
     */
    public SettingsLoader(Context context) {
        this.context = context;
    }

    /**
     * Returns the shared instance of the loader.
     * @param context the current context in which
     * to parse the XML file
     * @return SettingsLoader
     */
    public static synchronized SettingsLoader getInstance(Context context) {
        if(instance == null) {
            instance = new SettingsLoader(context);
        }
        return instance;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    @Override
    public void startElement(String uri, String localName, String name,
                             Attributes attributes) {
        textBuffer.setLength(0);

        if ("settings".equalsIgnoreCase(localName)) {
            settings.clear();
        }
    }


    @Override
    public void endElement(String uri, String localName, String qName) {
        if ("settings".equalsIgnoreCase(localName)) {
            parsed = true;
        } else {
            settings.put(localName, textBuffer.toString());
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        textBuffer.append(ch, start, length);
    }

    public boolean load() {
        boolean r = false;
        // nothing from an earlier file counts for this one
        parsed = false;
        settings.clear();
        AssetManager am = context.getAssets();
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = null;
        try {
            sp = spf.newSAXParser();
            Parser xr = sp.getParser();
            ParserAdapter pa = new ParserAdapter(xr);
            pa.setContentHandler(this);
            try {
                InputStream is = am.open(fileName);
                pa.parse(new InputSource(is));
                is.close();
                r = parsed;
            } catch (IOException e) {
                // failure is reported through the return value
            }
        } catch (ParserConfigurationException e) {
            // failure is reported through the return value
        } catch (SAXException e) {
            // failure is reported through the return value
        }

        return r;
    }

    public HashMap<String, String> getSettings() {
        return settings;
    }


    /**
     * Parses the given asset file with the shared instance.
     * @param context context used to open the assets
     * @param fileName asset file name
     * @return settings keyed by element name
     */
    public static HashMap<String, String> load(Context context, String fileName) {
        SettingsLoader loader = SettingsLoader.getInstance(context);
        loader.fileName = fileName;
        loader.load();

        return loader.getSettings();
    }

}
