/*
 * Reads the user's keyboard look and behaviour from shared preferences and turns it into drawable
 * ids, colours, language data, shortcuts and a typeface. Drawables are found by names built from
 * the chosen background and key-template numbers. For each key state, a background-specific
 * drawable is used with a white colour when it exists. Otherwise the colour is sampled from a
 * per-background swatch drawable and a template drawable is used. create builds a new object every
 * time and stores it in the static instance. loadSettings fills resources, prefs and tags, which
 * loadShortcuts needs.
 */
package com.lanveria;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;

import com.DTAD.Gold.Glitter.Keyboard.R;
import com.lanveria.xml.LanguageLoader;
import com.lanveria.xml.SettingsLoader;
import com.lanveria.xml.TagLoader;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class KeyboardTheme {

	/**
	 * Holds the object from the latest create call; each call replaces it.
	 */
	public static KeyboardTheme instance;

	public int backgroundNumber;

	Resources resources;
	Context context;
	SharedPreferences prefs;

	public String languageCode;
	public LinkedHashMap<String, String> languages;
	public HashMap<String, String> tags;
	public HashMap<String, String> settings;

	public int 	keyTemplateNumber;

	int emoticonBgRes;
	int emoticonBgColor;

	public String soundName;
	boolean vibrationOn;

	FontStyleCatalog.FontStyle[] typefaceSpecs;
	public int typefaceIndex;
	public Typeface typeface;

	public int textColor;

	int highlightedRes, specialRes;
	int backgroundRes, keyBackgroundRes, keySelectedRes, keyHighlightedRes, emoRes;
	int keyColor, keySelectedColor, highlightedColor, specialColor, emoColor;

	String[] shortcuts;

	/**
	 * Objects are made only through create, which always runs loadSettings as well.
	 */
	private KeyboardTheme() { }

	public static KeyboardTheme create(Context context) {
		instance = new KeyboardTheme();
		instance.loadSettings(context);
		return instance;
	}

	/**
	 * The steps run in this order because prefs must exist before any read, languageCode before
	 * the tags file name, and tags before loadShortcuts.
	 */
	public void loadSettings(Context context) {

		this.context = context;
		resources = context.getResources();
		prefs = context.getSharedPreferences(resources.getString(R.string.prefs_name), Context.MODE_PRIVATE);

		vibrationOn = prefs.getBoolean(resources.getString(R.string._key_IsVibrationOn_), resources
				.getBoolean(R.bool.defaultIsVibrationOn));

		backgroundNumber = prefs
				.getInt(resources.getString(R.string._key_SelectedBackgroundNumber_), resources
						.getInteger(R.integer.default_background_number));

		keyTemplateNumber = prefs.getInt(resources
				.getString(R.string._key_SelectedKeyTemplateNumber_), resources
				.getInteger(R.integer.default_key_template_number));

		// getIdentifier returns 0 when no drawable has that name, which is what the > 0 checks
		// below test.
		backgroundRes = resources.getIdentifier("background_" + backgroundNumber + "_default",
				"drawable", context.getPackageName());

		// The text colour is first sampled from the background's swatch; a colour saved in
		// preferences then replaces it.
		textColor = sampleColor(
				context,
				resources.getIdentifier("background_" + backgroundNumber + "_text_color",
						"drawable", context.getPackageName()));
		textColor = prefs
				.getInt(resources.getString(R.string._key_SelectedTextColor_), textColor);

		keyBackgroundRes = resources.getIdentifier("background_" + backgroundNumber + "_key_"
				+ keyTemplateNumber + "_default", "drawable", context.getPackageName());
		// A positive id means this background ships its own key drawable, so keyColor is just
		// white. Otherwise the colour comes from a swatch and the template key drawable is used.
		if (keyBackgroundRes > 0) {
			keyColor = Color.WHITE;
		} else {
			keyColor = sampleColor(
					context,
					resources.getIdentifier("background_" + backgroundNumber + "_key_color",
							"drawable", context.getPackageName()));
			keyBackgroundRes = resources.getIdentifier("template_key_" + keyTemplateNumber
					+ "_default", "drawable", context.getPackageName());
		}

		// When there is no background-specific selected drawable, the fallback is the template's
		// _default drawable, not a selected variant.
		keySelectedRes = resources.getIdentifier("background_" + backgroundNumber + "_key_"
				+ keyTemplateNumber + "_selected", "drawable", context.getPackageName());
		if (keySelectedRes > 0) {
			keySelectedColor = Color.WHITE;
		} else {
			keySelectedColor = sampleColor(
					context,
					resources.getIdentifier(
							"background_" + backgroundNumber + "_key_selected_color", "drawable",
							context.getPackageName()));
			keySelectedRes = resources.getIdentifier("template_key_" + keyTemplateNumber
					+ "_default", "drawable", context.getPackageName());
		}

		keyHighlightedRes = resources.getIdentifier("background_" + backgroundNumber + "_key_"
				+ keyTemplateNumber + "_highlited", "drawable", context.getPackageName());
		if (keyHighlightedRes > 0) {
			highlightedColor = Color.WHITE;
		} else {
			highlightedColor = sampleColor(
					context,
					resources.getIdentifier("background_" + backgroundNumber
							+ "_key_highlited_color", "drawable", context.getPackageName()));
			keyHighlightedRes = resources.getIdentifier("template_key_" + keyTemplateNumber
					+ "_default", "drawable", context.getPackageName());
		}

		emoRes = resources.getIdentifier("background_" + backgroundNumber + "_key_"
				+ keyTemplateNumber + "_emo", "drawable", context.getPackageName());
		if (emoRes > 0) {
			emoColor = Color.WHITE;
		} else {
			emoColor = sampleColor(
					context,
					resources.getIdentifier("background_" + backgroundNumber + "_key_emo_color",
							"drawable", context.getPackageName()));
			emoRes = resources.getIdentifier("template_key_" + keyTemplateNumber + "_emo",
					"drawable", context.getPackageName());
		}

		specialColor = sampleColor(
				context,
				resources.getIdentifier("background_" + backgroundNumber + "_special_color",
						"drawable", context.getPackageName()));
		// A single template drawable shared by all backgrounds; KeyPopup uses it as its
		// background, tinted with specialColor.
		specialRes = resources.getIdentifier("template_special", "drawable", context
				.getPackageName());

		highlightedRes = resources.getIdentifier("template_key_" + keyTemplateNumber
				+ "_highlited", "drawable", context.getPackageName());

		emoticonBgRes = resources.getIdentifier("background_" + backgroundNumber + "_emoticons",
				"drawable", context.getPackageName());
		// With a background image for the emoticon panel, the fill colour is transparent;
		// otherwise it is sampled from a swatch.
		if (emoticonBgRes > 0) {
			emoticonBgColor = Color.TRANSPARENT;
		} else {
			emoticonBgColor = sampleColor(
					context,
					resources.getIdentifier("background_" + backgroundNumber + "_emoticons_color",
							"drawable", context.getPackageName()));
		}

		languages = LanguageLoader.load(context, "languages.xml");
		languageCode = prefs.getString(resources.getString(R.string._key_SelectedLanguageCode_),
				resources.getString(R.string.default_language_code));

		settings = SettingsLoader.load(context, "settings.xml");

		// The tags file is chosen by language code; for example, a code of "en" loads tags_en.xml.
		tags = TagLoader.load(context, "tags_" + languageCode + ".xml");
		loadShortcuts();

		soundName = prefs.getString(resources.getString(R.string._key_SelectedSoundName_),
				resources.getString(R.string.default_sound_name));

		FontStyleCatalog catalog = new FontStyleCatalog();
		typefaceSpecs = catalog.getStyles();
		typefaceIndex = prefs.getInt(resources.getString(R.string._key_SelectedTypefaceIndex_),
				resources.getInteger(R.integer.default_typeface_index));
		// The saved typefaceIndex must be within the catalog's array, or this lookup throws.
		FontStyleCatalog.FontStyle spec = typefaceSpecs[typefaceIndex];
		typeface = Typeface.create(spec.family, spec.style);
	}

	/**
	 * There are ten slots keyed "1" to "9" and then "0"; for example, i = 9 gives the key "0".
	 * Each slot starts from the tag text and is replaced by a saved preference whenever that key
	 * exists, even if the saved text is empty.
	 */
	public void loadShortcuts() {
		shortcuts = new String[10];
		String prefix = resources.getString(R.string._key_EditedShortcut_);
		String key;
		for (int i = 0; i < shortcuts.length; i++) {
			key = String.valueOf((i < 9) ? (i + 1) : 0);
			shortcuts[i] = tags.get(key);
			if (prefs.contains(prefix + key))
				shortcuts[i] = prefs.getString(prefix + key, shortcuts[i]);
		}
	}

	/**
	 * Decodes the whole drawable and returns the ARGB of its centre pixel; a 10x10 image gives
	 * pixel (5,5). The resource must decode to a bitmap.
	 */
	public int sampleColor(Context context, int resource) {
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resource);
		return bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2);
	}
}
