/*
 * Drives MainActivity under Robolectric with native graphics and checks what each settings menu
 * saves and how the in-app keyboard reacts. start() starts the stub image server, builds and
 * resumes the activity, samples the loading overlay, then advances the paused main looper ten
 * seconds so every test begins on the home screen with the keyboard attached. Tests open menus by
 * clicking views found by tag, let the looper run 100 ms, and then check three things: values in
 * the preferences file, the theme held by activity.checkInputMethod, and the selection marks on
 * the rows. The helpers read the fields set in start(), so they depend on it running first.
 */
package com.lanveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.DTAD.Gold.Glitter.Keyboard.R;
import com.lanveria.customComponents.BackgroundMenuView;
import com.lanveria.customComponents.MenuView;
import com.melteVan.CmsConfig;
import com.melteVan.nativeads.AdSlots;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.ImageServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    MainActivity activity;
    View root;
    SharedPreferences prefs;
    /**
     * True when a view tagged loading_manager_tag was present immediately after setup, before any
     * looper time passed.
     */
    boolean overlayAtStart;
    /**
     * Whether the overlay's second child lay wholly within the overlay's height once it had 100 ms
     * to lay out; only computed when the overlay existed.
     */
    boolean barInsideOverlay;
    ActivityController<MainActivity> controller;

    @Before
    public void start() {
        // Every data source reports a 50 ms duration and no preparation delay, so any MediaPlayer
        // the activity prepares has media info to work with.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(50, 0);
            }
        });
        ImageServer.start();
        // setup() runs create, start, postCreate, resume and visible, so the views exist when the
        // next lines search them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        root = activity.getWindow().getDecorView();
        // Mode 0 is MODE_PRIVATE; this is the file pref() and the shortcut tests read saved
        // choices from.
        prefs = activity.getSharedPreferences(activity.getString(R.string.prefs_name), 0);
        // Sampled before any looper time passes, because the overlay is gone once the ten-second
        // idle below has run.
        ViewGroup overlay = root.findViewWithTag("loading_manager_tag");
        overlayAtStart = overlay != null;
        // Gives the overlay one layout pass so the bar's y and height checked below are real
        // values rather than zeros.
        idle(Duration.ofMillis(100));
        if (overlayAtStart) {
            View bar = overlay.getChildAt(1);
            // The bar counts as inside when its top is at or below the overlay's top and its
            // bottom within the overlay's height, e.g. y 900 plus height 20 in a 1000-pixel
            // overlay passes.
            barInsideOverlay = bar.getY() >= 0 && bar.getY() + bar.getHeight() <= overlay.getHeight();
        }
        // Ten seconds of looper time, after which the first test expects the overlay removed and
        // home showing.
        idle(Duration.ofSeconds(10));
    }

    /**
     * Advances the paused main looper's clock by d and runs every task due in that span, so
     * delayed callbacks fire without real waiting.
     */
    static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /** Opens a menu from its home row and lets it lay out. */
    void open(String tag) {
        root.findViewWithTag(tag).performClick();
        idle(Duration.ofMillis(100));
    }

    /**
     * Returns the clicked view so callers can inspect its selection mark; a tag no view carries
     * makes performClick throw a NullPointerException.
     */
    View click(String tag) {
        View view = root.findViewWithTag(tag);
        view.performClick();
        idle(Duration.ofMillis(100));
        return view;
    }

    /**
     * Returns -1 when the key was never written, so a choice that was not saved shows up as -1
     * rather than a plausible 0.
     */
    int pref(int key) {
        return prefs.getInt(activity.getString(key), -1);
    }

    /**
     * findViewById returns the first match in the keyboard's view tree, so this is the label of
     * the first key view it reaches.
     */
    TextView firstKeyLabel() {
        return (TextView) activity.checkInputMethod.rootView.findViewById(R.id.key_foreground);
    }

    /**
     * Assumes the row background is a BitmapDrawable and reads its middle pixel, e.g. (540, 100)
     * for a 1080 by 200 bitmap.
     */
    static int centreColor(View row) {
        Bitmap bitmap = ((BitmapDrawable) row.getBackground()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void opensWithLoadingOverlayThenHomeAboveKeyboard() {
        assertTrue(overlayAtStart);
        assertTrue(barInsideOverlay);
        assertNull(root.findViewWithTag("loading_manager_tag"));
        assertTrue(MainActivity.isHomeShowing);
        // Each tag names a home row whose click opens the menu of the same name used by the tests
        // below.
        for (String tag : new String[] {"background", "buttonStyle", "textColor", "font", "shortcuts"}) {
            assertNotNull(tag, root.findViewWithTag(tag));
        }
        // The keyboard view is the holder's first child, which later tests compare against to see
        // it rebuilt.
        assertEquals(activity.checkInputMethod.rootView, activity.keyboardHolder.getChildAt(0));
        assertNotNull(firstKeyLabel());
    }

    @Test
    public void backgroundGridShowsNativeAdRowAndSelectsBackgroundForPreviewAndIme() throws InterruptedException {
        // Fetched before the menu opens so the ad row's title and link can be compared with the
        // slot it shows.
        AdSlots ad = CmsConfig.getNativeAdSlot(activity, activity.getString(R.string.nativeId));
        open("background");
        RecyclerView grid = ((BackgroundMenuView) activity.currentMenu).recyclerView;
        // Position 2 is the grid's first ad row, matching the position % 5 == 2 rule checked in
        // SettingsAdaptersTest.
        View adRow = grid.getLayoutManager().findViewByPosition(2);
        assertTrue(adRow.getTop() >= grid.getLayoutManager().findViewByPosition(1).getBottom());
        TextView title = adRow.findViewById(R.id.nativeTitleT);
        assertEquals(ad.getTitle(), title.getText().toString());
        ImageView image = adRow.findViewById(R.id.nativeAdI);
        // Polls up to 100 times: the real sleep lets work off the main looper progress, and idle
        // then runs what it posted, so the loop ends as soon as the image is visible.
        for (int i = 0; i < 100 && image.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            idle(Duration.ofMillis(50));
        }
        assertEquals(View.VISIBLE, image.getVisibility());
        // The image view's height is set to the downloaded bitmap's height.
        assertEquals(((BitmapDrawable) image.getDrawable()).getBitmap().getHeight(), image.getLayoutParams().height);
        // Drops activities started earlier, such as the start interstitial, so the next one read
        // is the one the title click starts.
        shadowOf(activity).clearNextStartedActivities();
        title.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The opened link is the ad's click URL followed by a query string.
        assertTrue(open.getDataString(), open.getDataString().startsWith(ad.getClickUrl() + "?"));

        View keyboard = activity.checkInputMethod.rootView;
        View item = click("background-5");
        assertEquals(5, pref(R.string._key_SelectedBackgroundNumber_));
        assertEquals(View.VISIBLE, item.findViewById(R.id.selection_image).getVisibility());
        assertEquals(View.INVISIBLE, root.findViewWithTag("background-1").findViewById(R.id.selection_image).getVisibility());
        // Selecting a background replaces the keyboard view with a new instance rather than
        // restyling the old one.
        assertNotSame(keyboard, activity.keyboardHolder.getChildAt(0));
        int background5 = activity.getResources().getIdentifier("background_5_default", "drawable", activity.getPackageName());
        // Both the running keyboard's theme and a theme freshly built from preferences must carry
        // background 5.
        assertEquals(background5, activity.checkInputMethod.theme.backgroundRes);
        assertEquals(5, KeyboardTheme.create(activity).backgroundNumber);
    }

    @Test
    public void choiceSavedHereReachesTheRunningKeyboardWhenInputStartsAgain() {
        ImeHarness h = new ImeHarness();
        open("buttonStyle");
        click("buttonStyle-2");
        // The activity is paused and stopped before the separate keyboard binds, so the harness
        // reads only what was saved to preferences.
        controller.pause().stop();
        h.bind(EditorInfo.TYPE_CLASS_TEXT, null);
        ImageView key = h.ime.rootView.findViewById(R.id.key_background);
        int template2 = activity.getResources().getIdentifier("template_key_2_default", "drawable", activity.getPackageName());
        // getCreatedFromResId identifies the resource the key's drawable was inflated from.
        assertEquals(template2, shadowOf(key.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void textColorGridSelectsColourOfKeys() {
        open("textColor");
        // Tags use the colour's decimal int, so this opaque red gives the tag "textColor--65536".
        int red = 0xFFFF0000;
        View item = click("textColor-" + red);
        assertEquals(red, pref(R.string._key_SelectedTextColor_));
        assertEquals(red, firstKeyLabel().getCurrentTextColor());
        assertEquals(View.VISIBLE, item.findViewById(R.id.selection_image).getVisibility());
    }

    @Test
    public void buttonStyleListSelectsKeyTemplate() {
        open("buttonStyle");
        View first = root.findViewWithTag("buttonStyle-1");
        // Before any click the first row has the highlight colour; after choosing row 2 the
        // highlight moves there and row 1 takes the other colour.
        assertEquals(0xFF1E88E5, centreColor(first));
        View second = click("buttonStyle-2");
        assertEquals(2, pref(R.string._key_SelectedKeyTemplateNumber_));
        assertEquals(2, activity.checkInputMethod.theme.keyTemplateNumber);
        assertEquals(0xFF1E88E5, centreColor(second));
        assertEquals(0xFF37474F, centreColor(first));
    }

    @Test
    public void fontListShowsEachStyleAndSelectsKeysTypeface() {
        open("font");
        FontStyleCatalog.FontStyle[] styles = new FontStyleCatalog().getStyles();
        for (int i = 0; i < styles.length; i++) {
            // Each font row's text is an EditText showing the style's name drawn in that style's
            // own typeface.
            EditText text = root.findViewWithTag("font-" + i).findViewById(R.id.one_row_left_text);
            assertEquals(styles[i].name, text.getText().toString());
            assertEquals(Typeface.create(styles[i].family, styles[i].style), text.getTypeface());
        }
        click("font-10");
        assertEquals(10, pref(R.string._key_SelectedTypefaceIndex_));
        // Style index 10 is expected to be bold italic on the keyboard's key labels.
        assertEquals(Typeface.BOLD_ITALIC, firstKeyLabel().getTypeface().getStyle());
    }

    @Test
    public void shortcutRowEditedOnInAppKeyboardIsSaved() {
        open("shortcuts");
        // The instructions text from the theme's tags is the first child of the container holding
        // the shortcut rows.
        assertEquals(KeyboardTheme.create(activity).tags.get("instructions"),
                ((TextView) ((ViewGroup) root.findViewWithTag("shortcuts-1").getParent()).getChildAt(0)).getText().toString());
        EditText row = click("shortcuts-3").findViewById(R.id.one_row_left_text);
        // Clicking a shortcut row focuses its text field, which is where the keyboard's output
        // goes.
        assertTrue(row.isFocused());
        String before = row.getText().toString();

        CustomIME ime = activity.checkInputMethod;
        KeyboardLayout layout = ime.currentLayout;
        KeyboardLayout.Key key = layout.rows[0].keys[0];
        // The expected character depends on whether the layout is currently shifted.
        String typed = layout.isShifted() ? key.shiftedLabel : key.label;
        // Thresholds are fractions of the width and height, so half the first threshold gives the
        // first key's centre, e.g. 0.1 / 2 × 1080 = 54 pixels.
        float x = layout.keyThresholds[0].values[0] / 2 * GraphicsUtils.screenWidth;
        // Likewise half the first row threshold times the keyboard height, e.g. 0.25 / 2 × 800 =
        // 100 pixels down.
        float y = layout.rowThresholds[0] / 2 * ime.keyboardHeight;
        // A down then an up at the same point form a tap on the first key.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            ime.keyboardContainer.dispatchTouchEvent(event);
            // Returns the event to the MotionEvent pool once dispatched.
            event.recycle();
        }
        idle(Duration.ofMillis(200));

        String after = row.getText().toString();
        assertEquals(before.length() + typed.length(), after.length());
        assertTrue(after.contains(typed));
        // Shortcut rows are saved under the shortcut key plus the one-based row number, while
        // theme.shortcuts is zero-based, so row 3 is index 2.
        assertEquals(after, prefs.getString(activity.getString(R.string._key_EditedShortcut_) + "3", null));
        KeyboardTheme theme = KeyboardTheme.create(activity);
        assertEquals(after, theme.shortcuts[2]);
    }

    @Test
    public void backFromMenuReturnsHomeAndBackAtHomeLeaves() {
        open("font");
        assertFalse(MainActivity.isHomeShowing);
        activity.onBackPressed();
        assertTrue(MainActivity.isHomeShowing);
        assertNotNull(root.findViewWithTag("shortcuts"));
        // Back from a menu rebuilds home, so the font rows are gone and a second back finishes the
        // activity.
        assertNull(root.findViewWithTag("font-0"));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shortcutMenuEditsFocusedRowThroughKeyListener() {
        open("shortcuts");
        MenuView menu = (MenuView) activity.currentMenu;
        EditText row = root.findViewWithTag("shortcuts-2").findViewById(R.id.one_row_left_text);
        String original = row.getText().toString();
        // With no row focused, committed text changes nothing.
        menu.onTextCommitted("x");
        assertEquals(original, row.getText().toString());

        click("shortcuts-2");
        row.setText("How are you?");
        row.setSelection(3);
        menu.onTextCommitted("!");
        // Committed text goes in at the cursor: "!" at index 3 of "How are you?" gives "How! are
        // you?" with the cursor moved to 4.
        assertEquals("How! are you?", row.getText().toString());
        assertEquals(4, row.getSelectionStart());
        assertFalse(activity.checkInputMethod.autoCapitalize);

        row.setSelection(0, 4);
        // With characters 0 to 4 selected, a delete count of 1 removes the whole selection rather
        // than one character.
        menu.onDeleteCount(1);
        assertEquals(" are you?", row.getText().toString());
        assertEquals(0, row.getSelectionStart());

        row.setText("Ok.");
        row.setSelection(3);
        menu.onTextCommitted(" ");
        // A space after "Ok." turns auto-capitalization on, whereas the earlier "!" in
        // mid-sentence left it off.
        assertTrue(activity.checkInputMethod.autoCapitalize);

        row.setText("Hi \uD83C\uDDEC\uD83C\uDDE7");
        row.setSelection(row.length());
        // The trailing four UTF-16 units form two surrogate pairs, and a single delete removes all
        // four, leaving "Hi ".
        menu.onDeleteCount(1);
        assertEquals("Hi ", row.getText().toString());

        // The cursor position is a fraction of the text: 0 puts it at the start, 1 at the end,
        // index 3 of "Hi ".
        menu.onCursorMoved(0f);
        assertEquals(0, row.getSelectionStart());
        menu.onCursorMoved(1f);
        assertEquals(3, row.getSelectionStart());
        assertEquals("Hi ", prefs.getString(activity.getString(R.string._key_EditedShortcut_) + "2", null));
    }
}
