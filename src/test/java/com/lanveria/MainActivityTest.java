package com.lanveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.DTAD.Gold.Glitter.Keyboard.R;
import com.lanveria.customComponents.MenuView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    MainActivity activity;
    View root;
    SharedPreferences prefs;
    boolean overlayAtStart;

    @Before
    public void start() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
        prefs = activity.getSharedPreferences(activity.getString(R.string.prefs_name), 0);
        overlayAtStart = root.findViewWithTag("loading_manager_tag") != null;
        idle(Duration.ofSeconds(10));
    }

    static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /** Opens a menu from its home row and lets it lay out. */
    void open(String tag) {
        root.findViewWithTag(tag).performClick();
        idle(Duration.ofMillis(100));
    }

    View click(String tag) {
        View view = root.findViewWithTag(tag);
        view.performClick();
        idle(Duration.ofMillis(100));
        return view;
    }

    int pref(int key) {
        return prefs.getInt(activity.getString(key), -1);
    }

    TextView firstKeyLabel() {
        return (TextView) activity.checkInputMethod.rootView.findViewById(R.id.key_foreground);
    }

    static int centreColor(View row) {
        Bitmap bitmap = ((BitmapDrawable) row.getBackground()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void opensWithLoadingOverlayThenHomeAboveKeyboard() {
        assertTrue(overlayAtStart);
        assertNull(root.findViewWithTag("loading_manager_tag"));
        assertTrue(MainActivity.isHomeShowing);
        for (String tag : new String[] {"background", "buttonStyle", "textColor", "font", "shortcuts"}) {
            assertNotNull(tag, root.findViewWithTag(tag));
        }
        assertEquals(activity.checkInputMethod.rootView, activity.keyboardHolder.getChildAt(0));
        assertNotNull(firstKeyLabel());
    }

    @Test
    public void backgroundGridSelectsBackgroundForPreviewAndIme() {
        open("background");
        View keyboard = activity.checkInputMethod.rootView;
        View item = click("background-2");
        assertEquals(2, pref(R.string._key_SelectedBackgroundNumber_));
        assertEquals(View.VISIBLE, item.findViewById(R.id.selection_image).getVisibility());
        assertEquals(View.INVISIBLE, root.findViewWithTag("background-1").findViewById(R.id.selection_image).getVisibility());
        assertNotSame(keyboard, activity.keyboardHolder.getChildAt(0));
        int background2 = activity.getResources().getIdentifier("background_2_default", "drawable", activity.getPackageName());
        assertEquals(background2, activity.checkInputMethod.theme.backgroundRes);
        assertEquals(2, KeyboardTheme.create(activity).backgroundNumber);
    }

    @Test
    public void textColorGridSelectsColourOfKeys() {
        open("textColor");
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
            EditText text = root.findViewWithTag("font-" + i).findViewById(R.id.one_row_left_text);
            assertEquals(styles[i].name, text.getText().toString());
            assertEquals(Typeface.create(styles[i].family, styles[i].style), text.getTypeface());
        }
        click("font-10");
        assertEquals(10, pref(R.string._key_SelectedTypefaceIndex_));
        assertEquals(Typeface.BOLD_ITALIC, firstKeyLabel().getTypeface().getStyle());
    }

    @Test
    public void shortcutRowEditedOnInAppKeyboardIsSaved() {
        open("shortcuts");
        assertEquals(KeyboardTheme.create(activity).tags.get("instructions"),
                ((TextView) ((ViewGroup) root.findViewWithTag("shortcuts-1").getParent()).getChildAt(0)).getText().toString());
        EditText row = click("shortcuts-3").findViewById(R.id.one_row_left_text);
        assertTrue(row.isFocused());
        String before = row.getText().toString();

        CustomIME ime = activity.checkInputMethod;
        KeyboardLayout layout = ime.currentLayout;
        KeyboardLayout.Key key = layout.rows[0].keys[0];
        String typed = layout.isShifted() ? key.shiftedLabel : key.label;
        float x = layout.keyThresholds[0].values[0] / 2 * GraphicsUtils.screenWidth;
        float y = layout.rowThresholds[0] / 2 * ime.keyboardHeight;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            ime.keyboardContainer.dispatchTouchEvent(event);
            event.recycle();
        }
        idle(Duration.ofMillis(200));

        String after = row.getText().toString();
        assertEquals(before.length() + typed.length(), after.length());
        assertTrue(after.contains(typed));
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
        menu.onTextCommitted("x");
        assertEquals(original, row.getText().toString());

        click("shortcuts-2");
        row.setText("How are you?");
        row.setSelection(3);
        menu.onTextCommitted("!");
        assertEquals("How! are you?", row.getText().toString());
        assertEquals(4, row.getSelectionStart());
        assertFalse(activity.checkInputMethod.autoCapitalize);

        row.setSelection(0, 4);
        menu.onDeleteCount(1);
        assertEquals(" are you?", row.getText().toString());
        assertEquals(0, row.getSelectionStart());

        row.setText("Ok.");
        row.setSelection(3);
        menu.onTextCommitted(" ");
        assertTrue(activity.checkInputMethod.autoCapitalize);

        row.setText("Hi \uD83C\uDDEC\uD83C\uDDE7");
        row.setSelection(row.length());
        menu.onDeleteCount(1);
        assertEquals("Hi ", row.getText().toString());

        menu.onCursorMoved(0f);
        assertEquals(0, row.getSelectionStart());
        menu.onCursorMoved(1f);
        assertEquals(3, row.getSelectionStart());
        assertEquals("Hi ", prefs.getString(activity.getString(R.string._key_EditedShortcut_) + "2", null));
    }
}
