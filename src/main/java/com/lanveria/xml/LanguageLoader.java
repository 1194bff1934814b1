package com.lanveria.xml;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class LanguageLoader extends DefaultHandler {

    private static LanguageLoader instance;

    private Context context;

    private String fileName;

    private boolean parsed = false;

    private LinkedHashMap<String, String> languages = new LinkedHashMap<String, String>();

    /**
     * Creates a loader that opens assets through the given context.
     * @param context context used to open the assets
     */
    public LanguageLoader(Context context) {
        this.context = context;
    }

    /**
     * Returns the shared instance of the loader.
     * @param context the current context in which
     * to parse the XML file
     * @return LanguageLoader
     */
    public static synchronized LanguageLoader getInstance(Context context) {
        if(instance == null) {
            instance = new LanguageLoader(context);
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
        if ("languages".equalsIgnoreCase(localName)) {
            languages.clear();
        } else if ("language".equalsIgnoreCase(localName)) {
            String name_	= attributes.getValue("name");
            String short_	= attributes.getValue("short");

            languages.put(short_, name_);
        }
    }


    @Override
    public void endElement(String uri, String localName, String qName) {
        if ("languages".equalsIgnoreCase(localName)) {
            parsed = true;
        }
    }

    public boolean load() {
        boolean r = false;
        // nothing from an earlier file counts for this one
        parsed = false;
        languages.clear();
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

    public LinkedHashMap<String, String> getLanguages() {
        return languages;
    }


    /**
     * Parses the given asset file with the shared instance.
     * @param context context used to open the assets
     * @param fileName asset file name
     * @return languages keyed by their short name
     */
    public static LinkedHashMap<String, String> load(Context context, String fileName) {
        LanguageLoader langLoader = LanguageLoader.getInstance(context);
        langLoader.fileName = fileName;
        langLoader.load();

        return langLoader.getLanguages();
    }
}
