/*
 * Hosts a keyboard settings screen: a menu in menuHolder above a preview keyboard in
 * keyboardHolder, which a CustomIME built by this activity itself produces. Plain menu tags open a
 * list of rows. Tags of the form "<menu>-<number>" save that number to the shared preferences and
 * rebuild the preview. Every menu goes through showMenu, which replaces the current one, records
 * whether it is the home menu, points the keyboard's input listener at it, and may wrap it in a
 * ScrollView. onCreate must run first, since it sets the holders, the preferences and the
 * CustomIME that all later calls use.
 */
package com.lanveria;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.DTAD.Gold.Glitter.Keyboard.R;
import com.lanveria.customComponents.BackgroundMenuView;
import com.lanveria.customComponents.MenuLayout;
import com.lanveria.customComponents.MenuRow;
import com.lanveria.customComponents.MenuView;
import com.lanveria.helpers.LoadingManager;
import com.melteVan.CmsConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

public class MainActivity extends Activity {
    /**
     * Set on each onCreate, so it refers to the most recently created activity.
     */
    public static MainActivity instance;
    /**
     * Static, so it outlives the activity; every showMenu call sets it, and only showHome passes
     * true.
     */
    public static boolean isHomeShowing;
    /**
     * True before onStart and again after onStop.
     */
    public boolean stopped = true;
    /**
     * Created here rather than by the system; its context must be set before rebuildKeyboard asks
     * it for a view.
     */
    public CustomIME checkInputMethod;
    /**
     * Null until the first showMenu, which makes the first onResume show the home menu.
     */
    MenuLayout currentMenu;
    FrameLayout menuHolder;
    FrameLayout keyboardHolder;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // The image loader is a process-wide singleton, so it is configured only once even when
        // the activity is created again.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
        setContentView(R.layout.activity_main);
        menuHolder = (FrameLayout) findViewById(R.id.menu_holder);
        keyboardHolder = (FrameLayout) findViewById(R.id.keyboard_holder);
        // Holds the numeric choices that saveChoice writes.
        prefs = getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE);

        // Metrics and row resources are loaded before the preview keyboard below and the menu rows
        // in onResume are built.
        GraphicsUtils.loadMetrics(this);
        MenuRow.initResources(getResources());

        checkInputMethod = new CustomIME();
        checkInputMethod.context = this;
        rebuildKeyboard();

        // Ad setup starts after the preview exists, and the loading screen is shown under the name
        // "start".
        CmsConfig.init(this);
        LoadingManager.getInstance().show(this, "start");
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the home rows are built again so that a native ad loaded meanwhile shows
        if (currentMenu == null || isHomeShowing) {
            showHome();
        }
    }

    @Override
    protected void onStop() {
        stopped = true;
        // the running keyboard is built again when input next starts, so that it shows what was saved here
        CustomIME.rebuildRequested = true;
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back leaves the activity only from the home menu; from any submenu it returns home.
        if (isHomeShowing) {
            super.onBackPressed();
        } else {
            showHome();
        }
    }

    /**
     * A null tag is ignored, and so is any tag that matches no branch, such as the
     * "shortcuts-<digit>" keys of the shortcut rows.
     */
    public void onMenuItemClicked(String tag) {
        if (tag == null) {
            return;
        }
        // Read afresh on each click, so the selection marks follow the last saved choice.
        KeyboardTheme theme = KeyboardTheme.create(this);
        if ("background".equals(tag) || "textColor".equals(tag)) {
            // Background and text colour share one view, which the tag tells what to list; it is
            // shown unscrolled and not as home.
            BackgroundMenuView menu = new BackgroundMenuView(this);
            menu.init(this, tag);
            showMenu(menu, false, false);
        } else if ("buttonStyle".equals(tag)) {
            ArrayList<MenuRow> rows = new ArrayList<MenuRow>();
            // getIdentifier returns 0 for a missing drawable, which ends the loop; if templates 1
            // to 4 exist, t = 5 stops it and four rows result.
            for (int t = 1; templateRes(t) > 0; t++) {
                MenuRow row = new MenuRow(this);
                row.rowKey = "buttonStyle-" + t;
                row.text = getString(R.string.menu_button_style_item, t);
                row.iconResId = templateRes(t);
                row.isSelected = t == theme.keyTemplateNumber;
                rows.add(row);
            }
            showRows(rows.toArray(new MenuRow[rows.size()]));
        } else if ("font".equals(tag)) {
            FontStyleCatalog.FontStyle[] styles = new FontStyleCatalog().getStyles();
            MenuRow[] rows = new MenuRow[styles.length];
            for (int i = 0; i < styles.length; i++) {
                rows[i] = new MenuRow(this);
                rows[i].rowKey = "font-" + i;
                rows[i].text = styles[i].name;
                // The row's index i is what a click on "font-i" saves, so it must match the
                // catalog's order.
                rows[i].typeface = Typeface.create(styles[i].family, styles[i].style);
                rows[i].isSelected = i == theme.typefaceIndex;
            }
            showRows(rows);
        } else if ("shortcuts".equals(tag)) {
            MenuRow[] rows = new MenuRow[theme.shortcuts.length];
            for (int i = 0; i < rows.length; i++) {
                // Rows 0 to 8 get the digits "1" to "9" and every later row gets "0"; for example,
                // i = 9 gives "0".
                String digit = String.valueOf(i < 9 ? i + 1 : 0);
                rows[i] = new MenuRow(this);
                rows[i].rowKey = "shortcuts-" + digit;
                rows[i].text = theme.shortcuts[i];
                rows[i].label = digit;
                // Opaque white in ARGB.
                rows[i].color = 0xffffffff;
                rows[i].isEditable = true;
            }
            showRows(rows);
        } else if (tag.startsWith("background-")) {
            // The part after the prefix is parsed as an int by saveChoice; for example,
            // "background-12" stores 12, and a non-numeric suffix throws NumberFormatException.
            saveChoice(R.string._key_SelectedBackgroundNumber_, tag.substring("background-".length()));
        } else if (tag.startsWith("textColor-")) {
            saveChoice(R.string._key_SelectedTextColor_, tag.substring("textColor-".length()));
        } else if (tag.startsWith("buttonStyle-")) {
            saveChoice(R.string._key_SelectedKeyTemplateNumber_, tag.substring("buttonStyle-".length()));
        } else if (tag.startsWith("font-")) {
            saveChoice(R.string._key_SelectedTypefaceIndex_, tag.substring("font-".length()));
        }
    }

    /**
     * Returns 0 when no drawable named "template_key_<n>_default" exists.
     */
    private int templateRes(int templateNumber) {
        return getResources().getIdentifier("template_key_" + templateNumber + "_default", "drawable", getPackageName());
    }

    private void saveChoice(int keyRes, String value) {
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // and the preview is rebuilt right after.
        prefs.edit().putInt(getString(keyRes), Integer.parseInt(value)).apply();
        rebuildKeyboard();
    }

    void rebuildKeyboard() {
        // The old preview is removed first, so the holder always holds one keyboard, full width
        // and as tall as it needs.
        keyboardHolder.removeAllViews();
        keyboardHolder.addView(checkInputMethod.buildKeyboardView(),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    void showHome() {
        KeyboardTheme theme = KeyboardTheme.create(this);
        // Five setting rows plus a sixth, keyed "nativeAd-home", which gets no text or colour
        // here.
        MenuRow[] rows = new MenuRow[6];
        String[] keys = {"background", "buttonStyle", "textColor", "font", "shortcuts"};
        int[] texts = {R.string.menu_background, R.string.menu_button_style, R.string.menu_text_color,
                R.string.menu_font, R.string.menu_shortcuts};
        for (int i = 0; i < keys.length; i++) {
            rows[i] = new MenuRow(this);
            rows[i].rowKey = keys[i];
            rows[i].text = getString(texts[i]);
            rows[i].color = 0xffffffff;
        }
        // Looked up by name, so a background without a "background_<n>_icon" drawable gets 0.
        rows[0].iconResId = getResources().getIdentifier("background_" + theme.backgroundNumber + "_icon", "drawable", getPackageName());
        rows[1].iconResId = theme.keyBackgroundRes;
        rows[2].color = theme.textColor;
        rows[3].typeface = theme.typeface;
        rows[4].label = "1";
        rows[5] = new MenuRow(this);
        rows[5].rowKey = "nativeAd-home";
        MenuView menu = new MenuView(this);
        menu.populate(this, rows);
        // Scrolling, and marked as home.
        showMenu(menu, true, true);
    }

    private void showRows(MenuRow[] rows) {
        MenuView menu = new MenuView(this);
        menu.populate(this, rows);
        showMenu(menu, true, false);
    }

    private void showMenu(final MenuLayout menu, boolean scrolling, boolean home) {
        isHomeShowing = home;
        currentMenu = menu;
        // Only a MenuView receives keyboard input; any other menu clears the listener.
        checkInputMethod.inputListener = menu instanceof MenuView ? (MenuView) menu : null;
        menuHolder.removeAllViews();
        if (scrolling) {
            final ScrollView scrollView = new ScrollView(this);
            scrollView.addView(menu);
            menuHolder.addView(scrollView);
            // Posted so that the scroll runs after layout; before it, the content has no height
            // and scrollTo would be clamped to 0.
            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.scrollTo(0, menu.selectedOffset);
                }
            });
        } else {
            menuHolder.addView(menu);
        }
    }
}
