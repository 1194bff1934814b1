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

public class TagLoader extends DefaultHandler {

    private static TagLoader instance;

    private Context context;

    private String fileName;

    private boolean parsed = false;

    private HashMap<String, String> tags = new HashMap<String, String>();

    /**
     * Creates a loader that opens assets through the given context.
     * @param context context used to open the assets
     */
    public TagLoader(Context context) {
        this.context = context;
    }

    /**
     * Returns the shared instance of the loader.
     * @param context the current context in which
     * to parse the XML file
     * @return TagLoader
     */
    public static synchronized TagLoader getInstance(Context context) {
        if(instance == null) {
            instance = new TagLoader(context);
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
        if ("tags".equalsIgnoreCase(localName)) {
            tags.clear();
        } else if ("tag".equalsIgnoreCase(localName)) {
            String name_	= attributes.getValue("name");
            String value	= attributes.getValue("value");

            tags.put(name_, value);
        }
    }


    @Override
    public void endElement(String uri, String localName, String qName) {
        if ("tags".equalsIgnoreCase(localName)) {
            parsed = true;
        }
    }

    public boolean load() {
        boolean r = false;
        // nothing from an earlier file counts for this one
        parsed = false;
        tags.clear();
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

    public HashMap<String, String> getTags() {
        return tags;
    }


    /**
     * Parses the given asset file with the shared instance.
     * @param context context used to open the assets
     * @param fileName asset file name
     * @return tag values keyed by tag name
     */
    public static HashMap<String, String> load(Context context, String fileName) {
        TagLoader tagloader = TagLoader.getInstance(context);
        tagloader.fileName = fileName;
        tagloader.load();

        return tagloader.getTags();
    }

}
