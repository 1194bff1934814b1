/*
 * Reads an emoticon description from an app asset into an EmoLayout of named groups, each holding
 * its codes in document order. load() streams the asset fileName through a SAX parser with this
 * object as the handler. startElement opens a group or records a code into working lists, and
 * endElement turns each finished list into an array on its parent. One shared instance serves
 * every call, so fileName and the working lists carry over between parses, and the static load
 * sets fileName before parsing.
 */
package com.lanveria.xml;

import android.content.Context;
import android.content.res.AssetManager;

import com.lanveria.menu.EmoLayout;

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

public class EmoticonLoader extends DefaultHandler {

    /**
     * Created on the first getInstance call and then reused; it keeps the context from that first
     * call, and contexts passed later are ignored.
     */
    private static EmoticonLoader instance;

    private Context context;
    EmoLayout emoticons;

    EmoLayout.EmoGroup group;
    EmoLayout.EmoCode  emo;

    private String fileName;

    private boolean parsed = false;

    /**
     * groups gathers finished groups until the root closes, and emos gathers the codes of the
     * group now open; both are copied into arrays rather than handed out.
     */
    ArrayList<EmoLayout.EmoGroup> groups = new ArrayList<EmoLayout.EmoGroup>();
    ArrayList<EmoLayout.EmoCode> emos = new ArrayList<EmoLayout.EmoCode>();


    public EmoticonLoader(Context context) {
        this.context = context;
    }

    public static synchronized EmoticonLoader getInstance(Context context) {
        if (instance == null) {
            instance = new EmoticonLoader(context);
        }
        return instance;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        // A new layout for each parse, so a layout returned by an earlier load is not changed by a
        // later one.
        emoticons = new EmoLayout();
    }

    @Override
    public void startElement(String uri, String localName, String name,
                             Attributes attributes) {
        if ("emoticons".equalsIgnoreCase(localName)) {
            groups.clear();
        } else if ("group".equalsIgnoreCase(localName)) {
            // Cleared when a group opens, so codes from one group never reach the next; a group
            // with three emo children ends with items of length 3.
            emos.clear();
            group = emoticons.new EmoGroup();
            group.name = attributes.getValue("name");
        } else if ("emo".equalsIgnoreCase(localName)) {
            emo = emoticons.new EmoCode();
            emo.name = attributes.getValue("hex1");
            emo.value = attributes.getValue("hex2");

            emos.add(emo);
        }
    }


    @Override
    public void endElement(String uri, String localName, String qName) {
        if ("emoticons".equalsIgnoreCase(localName)) {
            emoticons.groups = new EmoLayout.EmoGroup[groups.size()];
            groups.toArray(emoticons.groups);
            // Set only when the root element closes, so a document whose root is not emoticons
            // makes load() return false.
            parsed = true;
        } else if ("group".equalsIgnoreCase(localName)) {
            group.items = new EmoLayout.EmoCode[emos.size()];
            emos.toArray(group.items);

            groups.add(group);
        } else if ("emo".equalsIgnoreCase(localName)) {
        }
    }


    public boolean load() {
        boolean r = false;
        // nothing from an earlier file counts for this one
        parsed = false;
        AssetManager am = context.getAssets();
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = null;
        try {
            sp = spf.newSAXParser();
            // The SAX1 parser is wrapped in a ParserAdapter so that this ContentHandler receives
            // its events.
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

    public EmoLayout getEmoticons() {
        return emoticons;
    }


    /**
     * Parses the given asset file with the shared instance.
     *
     * @param context context used to open the assets
     * @param fileName asset file name
     * @return the parsed emoticon layout
     */
    public static EmoLayout load(Context context, String fileName) {
        EmoticonLoader loader = EmoticonLoader.getInstance(context);
        loader.fileName = fileName;
        // The boolean from load() is not passed on; the caller gets whatever layout the instance
        // holds afterwards.
        loader.load();

        return loader.getEmoticons();
    }

}
