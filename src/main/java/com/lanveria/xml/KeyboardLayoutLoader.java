/*
 * Reads a keyboard description from an app asset into a KeyboardLayout of rows, each row an array
 * of keys, and each key an array of sub-keys declared inside it. load() runs a SAX parser over the
 * asset fileName with this object as the handler. startElement opens keys and sets labels,
 * endElement turns working lists into arrays on their parents, and endDocument attaches the rows.
 * A null key means the next key element is top-level; otherwise it is a sub-key of that key. One
 * shared instance serves every call and keeps its fields between parses.
 */
package com.lanveria.xml;

import android.content.Context;
import android.content.res.AssetManager;

import com.lanveria.KeyboardLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class KeyboardLayoutLoader extends DefaultHandler {

    private static KeyboardLayoutLoader instance;

    private Context context;
    private KeyboardLayout layout;

    private KeyboardLayout.Row row;
    private KeyboardLayout.Key key;
    /**
     * The sub-key being read while inNested is true; labels go to it instead of to key until its
     * end tag.
     */
    private KeyboardLayout.Key nestedKey;

    private String fileName;

    private boolean parsed = false;
    private boolean inNested = false;

    private ArrayList<KeyboardLayout.Row> rows = new ArrayList<KeyboardLayout.Row>();

    private ArrayList<KeyboardLayout.Key> keys = new ArrayList<KeyboardLayout.Key>();
    private ArrayList<KeyboardLayout.Key> nestedKeys = new ArrayList<KeyboardLayout.Key>();

    /**
     * Creates a loader that opens assets through the given context.
     * @param context context used to open the assets
     */
    public KeyboardLayoutLoader(Context context) {
        this.context = context;
    }

    /**
     * Returns the shared instance of the loader.
     * @param context the current context in which
     * to parse the XML file
     * @return KeyboardLayoutLoader
     */
    public static synchronized KeyboardLayoutLoader getInstance(Context context) {
        if(instance == null) {
            instance = new KeyboardLayoutLoader(context);
        }
        return instance;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        // Resetting key to null also lets a parse that stopped partway through a key begin again
        // at the top level.
        layout = new KeyboardLayout();
        rows.clear();
        key = null;
    }

    @Override
    public void startElement(String uri, String localName, String name,
                             Attributes attributes) {
        // Start tags are matched on the qualified name, while the layout check in endElement uses
        // the local name.
        if ("layout".equalsIgnoreCase(name)) {
        } else if ("row".equalsIgnoreCase(name)) {
            keys.clear();
        } else if ("key".equalsIgnoreCase(name)) {
            String type = attributes.getValue("type");
            // size is required: a missing or non-numeric value makes parseFloat throw a runtime
            // exception that load() does not catch.
            float size	= Float.parseFloat(attributes.getValue("size"));

            // Only two levels exist: a key inside a sub-key takes this branch's else path again
            // and replaces nestedKey before it is stored.
            if(key==null) {
                inNested = false;
                key = layout.new Key();
                key.type    = type;
                key.weight  = size;

                nestedKeys.clear();
            } else {
                inNested = true;
                nestedKey = layout.new Key();
                nestedKey.type   = type;
                nestedKey.weight = size;
            }

        } else if ("lowercase".equalsIgnoreCase(name)) {
            String label = attributes.getValue("value");

            // After a sub-key closes, inNested is false, so a lowercase element that follows it
            // inside the outer key labels the outer key.
            if(inNested) {
                nestedKey.label = label;
            } else {
                key.label = label;
            }

        } else if ("uppercase".equalsIgnoreCase(name)) {
            String shiftedLabel = attributes.getValue("value");

            if(inNested) {
                nestedKey.shiftedLabel = shiftedLabel;
            } else {
                key.shiftedLabel = shiftedLabel;
            }
        }
    }


    @Override
    public void endElement(String uri, String localName, String qName) {

        if ("layout".equalsIgnoreCase(localName)) {

        } else if ("row".equalsIgnoreCase(qName)) {
            row = layout.new Row();
            row.keys = new KeyboardLayout.Key[keys.size()];
            keys.toArray(row.keys);
            rows.add(row);
        } else if ("key".equalsIgnoreCase(qName)) {
            // For a key holding two inner keys, each inner end adds one entry to nestedKeys, and
            // the outer end gives subKeys length 2; a key with no inner keys gets an empty array.
            // Setting key to null makes the next key element top-level.
            if(inNested) {
                nestedKeys.add(nestedKey);
                inNested = false;
            } else {
                key.subKeys = new KeyboardLayout.Key[nestedKeys.size()];
                nestedKeys.toArray(key.subKeys);

                keys.add(key);
                key = null;
            }
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();

        layout.rows = new KeyboardLayout.Row[rows.size()];
        rows.toArray(layout.rows);

        // Set for any document that reaches its end, whatever its root element, so load() then
        // returns true.
        parsed = true;
    }

    /**
     * Text between tags is ignored; every value comes from attributes.
     */
    @Override
    public void characters(char[] ch, int start, int length) {}

    public boolean load() {
        boolean r = false;
        // nothing from an earlier file counts for this one
        parsed = false;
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

    public KeyboardLayout getLayout() {
        return layout;
    }


    /**
     * Parses the given asset file with the shared instance.
     * @param context context used to open the assets
     * @param fileName asset file name
     * @return the parsed keyboard layout
     */
    public static KeyboardLayout load(Context context, String fileName) {
        KeyboardLayoutLoader kloader = KeyboardLayoutLoader.getInstance(context);
        kloader.fileName = fileName;
        // The boolean from load() is dropped; the caller gets whatever layout the instance holds
        // afterwards, which after a failure before startDocument is the previous file's layout.
        kloader.load();

        return kloader.getLayout();
    }

}
