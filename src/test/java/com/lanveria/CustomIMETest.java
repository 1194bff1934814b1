/*
 * Robolectric tests that drive CustomIME through ImeHarness. Each test builds a fresh harness
 * bound to an EditText, taps or holds keys by label at their computed centres, and asserts on the
 * field's text and selection and on the IME's row and popup views. The key-level tests cover
 * capitals, layout switching, deletion of multi-unit characters, long-press alternatives, the
 * space trackpad, digit shortcuts, field-dependent last rows, click and vibration feedback, and
 * launching settings. The last four tests need no harness: they call deleteLengthBefore,
 * offsetForFraction, the XML loaders and KeyboardLayout.locateKey directly. Landscape tests end by
 * setting GraphicsUtils.metricsStale.
 */
package com.lanveria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethod;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.DTAD.Gold.Glitter.Keyboard.R;
import com.lanveria.xml.KeyboardLayoutLoader;
import com.lanveria.xml.LanguageLoader;
import com.lanveria.xml.SettingsLoader;
import com.lanveria.xml.TagLoader;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomIMETest {

    /**
     * ImeHarness starts on a text field with sentence capitalisation. ImeHarness.point matches
     * either a key's label or its shifted label, so "H" and "i" find their keys in whichever case
     * is showing. The expected "Hi 2." shows the first letter coming out upper case and the second
     * lower.
     */
    @Test
    public void tappingKeysCommitsLettersDigitsSymbolsAndSpace() {
        ImeHarness h = new ImeHarness();
        h.tap("H", "i", " ", "2", ".");
        assertEquals("Hi 2.", h.text());
    }

    /**
     * The empty sentence-capitalised field opens on shiftRows with the first-letter icon, and one
     * typed letter drops back to letterRows.
     */
    @Test
    public void capsKeyCyclesCaseAndSentenceStartCapitalizes() {
        ImeHarness h = new ImeHarness();
        assertCapsIcon(h, R.drawable.symbol_case_first);
        assertSame(h.ime.shiftRows, h.ime.activeRows);
        h.tap("A");
        assertSame(h.ime.letterRows, h.ime.activeRows);
        // Across the three caps taps the icon goes to lower, then upper, then first-letter again.
        // The expected text traces what each state types: b in lower case, C and D in upper case,
        // and e in lower case.
        h.tap("caps");
        assertCapsIcon(h, R.drawable.symbol_case_lower);
        h.tap("b", "caps");
        assertCapsIcon(h, R.drawable.symbol_case_upper);
        h.tap("C", "D", "caps");
        assertCapsIcon(h, R.drawable.symbol_case_first);
        // A period and a space end a sentence, which brings back shiftRows, so the next F comes
        // out as a capital.
        h.tap("e", ".", " ");
        assertSame(h.ime.shiftRows, h.ime.activeRows);
        h.tap("F");
        assertEquals("AbCDe. F", h.text());
    }

    /**
     * Reads the caps image from whichever rows are active and compares the resource id its
     * drawable was created from, as recorded by Robolectric's drawable shadow.
     */
    private static void assertCapsIcon(ImeHarness h, int drawable) {
        ImageView caps = h.ime.activeRows.findViewById(R.id.caps_key_imageview);
        assertEquals(drawable, shadowOf(caps.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void layoutKeySwitchesBetweenLetterAndSymbolLayouts() {
        ImeHarness h = new ImeHarness();
        // The layout key swaps activeRows to symbolRows and shows them; a second press hides them
        // again.
        h.tap("layout");
        assertSame(h.ime.symbolRows, h.ime.activeRows);
        assertEquals(View.VISIBLE, h.ime.symbolRows.getVisibility());
        h.tap("@", "layout");
        assertEquals(View.GONE, h.ime.symbolRows.getVisibility());
        // x is typed on the restored letter rows after @ from the symbol rows, so both characters
        // reach the field in order.
        h.tap("x");
        assertEquals("@x", h.text());
    }

    @Test
    public void deleteRemovesFlagsAndKeycapsWholeAndRepeatsWhileHeld() {
        ImeHarness h = new ImeHarness();
        // The text ends in a keycap, the digit 1 plus U+20E3 (two UTF-16 units), followed by a
        // flag built from two regional indicator symbols, each a surrogate pair (four units in
        // all).
        h.field.setText("ok 1\u20E3\uD83C\uDDFA\uD83C\uDDF8");
        h.field.setSelection(h.field.length());
        // The first tap removes the four-unit flag whole and the second removes the two-unit
        // keycap, leaving the trailing space.
        h.tap("delete");
        assertEquals("ok 1\u20E3", h.text());
        h.tap("delete");
        assertEquals("ok ", h.text());
        float[] p = h.point("delete");
        // Pressing delete removes one character on the down event itself. While the key stays
        // down, one more goes by 200 ms and the last one within a further 100 ms.
        h.touch(MotionEvent.ACTION_DOWN, p);
        assertEquals("ok", h.text());
        ImeHarness.idle(Duration.ofMillis(200));
        assertEquals("o", h.text());
        ImeHarness.idle(Duration.ofMillis(100));
        assertEquals("", h.text());
        // After release the field is refilled and the looper idles for 500 ms; "ab" surviving
        // shows that the repeat stopped on ACTION_UP.
        h.touch(MotionEvent.ACTION_UP, p);
        h.field.setText("ab");
        h.field.setSelection(2);
        ImeHarness.idle(Duration.ofMillis(500));
        assertEquals("ab", h.text());
    }

    /** Starts input through an editor that extracts its text from the offset on, or none at all when it is negative. */
    private static void startInputExtractingFrom(final ImeHarness h, final int from) {
        EditorInfo info = new EditorInfo();
        // Delegates every call to the field's own connection except getExtractedText, which
        // reports only the text from the offset on, with the selection rebased onto that tail. The
        // wrapper is then handed to startInput through the IME's InputMethod interface, so later
        // keys go through it.
        InputConnection connection = new InputConnectionWrapper(h.field.onCreateInputConnection(info), false) {
            @Override
            public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
                // A negative offset makes extraction return null, which is what an editor that
                // extracts no text produces.
                if (from < 0) {
                    return null;
                }
                ExtractedText part = new ExtractedText();
                // Cutting "xy" + surrogate pair + "ab" at 2 with the cursor at 4 yields
                // startOffset 2 and a selection of 2 to 2 within the tail.
                part.text = h.text().substring(from);
                part.startOffset = from;
                part.selectionStart = h.field.getSelectionStart() - from;
                part.selectionEnd = h.field.getSelectionEnd() - from;
                return part;
            }
        };
        ((InputMethod) h.ime.onCreateInputMethodInterface()).startInput(connection, info);
    }

    /**
     * The cursor at 4 sits just after the surrogate pair that follows "xy". Using only the partial
     * extract, delete must remove both units, giving "xyab".
     */
    @Test
    public void inAnEditorThatExtractsPartOfTheTextDeleteAndTheSpaceTrackpadWorkInTheDocument() {
        ImeHarness h = new ImeHarness();
        h.field.setText("xy\uD83D\uDE00ab");
        h.field.setSelection(4);
        startInputExtractingFrom(h, 2);
        h.tap("delete");
        assertEquals("xyab", h.text());
        // After the delete the extract is "ab" from offset 2. Holding space moves the cursor to 3,
        // which is offset 1 in "ab" plus the start offset 2, so trackpad positions are computed
        // over the extracted text and then shifted into the document.
        float[] p = h.hold(" ");
        assertEquals(3, h.field.getSelectionStart());
        // A drag to 2 percent of the width lands in the outer tenth that snaps to the tail's
        // start: offset 0 + 2 = 2, not the document's start.
        h.touch(h.ime.keyboardContainer, MotionEvent.ACTION_MOVE, 0.02f * GraphicsUtils.screenWidth, p[1]);
        assertEquals(2, h.field.getSelectionStart());
        h.touch(h.ime.keyboardContainer, MotionEvent.ACTION_UP, 0.02f * GraphicsUtils.screenWidth, p[1]);
    }

    @Test
    public void inAnEditorThatExtractsNoTextDeleteAndTheSpaceTrackpadStillWork() {
        // With no extracted text, delete must still remove one character before the cursor, and a
        // trackpad drag and release must leave the text unchanged.
        ImeHarness h = new ImeHarness();
        h.field.setText("ab");
        h.field.setSelection(2);
        startInputExtractingFrom(h, -1);
        h.tap("delete");
        assertEquals("a", h.text());
        float[] p = h.hold(" ");
        h.touch(h.ime.keyboardContainer, MotionEvent.ACTION_MOVE, 0.5f * GraphicsUtils.screenWidth, p[1]);
        h.touch(h.ime.keyboardContainer, MotionEvent.ACTION_UP, 0.5f * GraphicsUtils.screenWidth, p[1]);
        assertEquals("a", h.text());
    }

    /**
     * The key listener logs each event's action and key code and returns false, so it observes
     * without consuming. The done key must produce an Enter down followed by an Enter up.
     */
    @Test
    public void doneKeySendsEnterDownAndUp() {
        ImeHarness h = new ImeHarness();
        final List<String> events = new ArrayList<>();
        h.field.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                events.add(event.getAction() + ":" + keyCode);
                return false;
            }
        });
        h.tap("done");
        assertEquals(Arrays.asList(KeyEvent.ACTION_DOWN + ":" + KeyEvent.KEYCODE_ENTER,
                KeyEvent.ACTION_UP + ":" + KeyEvent.KEYCODE_ENTER), events);
    }

    @Test
    public void longPressShowsAlternativesAndSlidingOntoOneCommitsIt() {
        ImeHarness h = new ImeHarness();
        // Holding E past the long-press delay opens the alternatives popup.
        float[] p = h.hold("E");
        assertEquals(View.VISIBLE, h.ime.additionalKeyboardView.getVisibility());
        LinearLayout strip = h.ime.additionalKeyboardView.findViewById(R.id.additional_keyboard_view);
        assertEquals(4, strip.getChildCount());
        assertEquals("É", ((TextView) strip.getChildAt(1).findViewById(R.id.key_foreground)).getText().toString());
        RelativeLayout.LayoutParams placed = (RelativeLayout.LayoutParams) h.ime.additionalKeyboardView.getLayoutParams();
        // The popup is centred on the press point to within 2 px, and its bottom edge lies at or
        // above the top of the pressed key's parent view, so it sits over the row rather than
        // covering the key.
        assertEquals(p[0], placed.leftMargin + placed.width / 2f, 2);
        View key = (View) h.ime.currentKey.getParent();
        assertTrue(placed.topMargin + placed.height <= key.getTop());
        float[] bounds = h.ime.additionalKeyboard.keyBounds;
        // keyBounds holds popup boundaries as fractions of the screen width. The midpoint of its
        // first two entries is converted to pixels, and dragging and releasing there commits É and
        // hides the popup.
        float x = (bounds[0] + bounds[1]) / 2 * GraphicsUtils.screenWidth;
        h.touch(h.ime.keyboardContainer, MotionEvent.ACTION_MOVE, x, p[1]);
        h.touch(h.ime.keyboardContainer, MotionEvent.ACTION_UP, x, p[1]);
        assertEquals("É", h.text());
        assertEquals(View.GONE, h.ime.additionalKeyboardView.getVisibility());
    }

    /**
     * Feeds showKeys two keys of weight 2 and 1, making the popup three key widths wide: the first
     * cell spans 0 to 2 widths from the left margin and the second spans 2 to 3. A point 1.5
     * widths in falls in cell 0 and one 2.5 widths in falls in cell 1; with two equal cells of 1.5
     * widths, the first point would sit on the boundary.
     */
    @Test
    public void popupTouchesFollowTheCellWeights() {
        ImeHarness h = new ImeHarness();
        h.hold("E");
        // Key is an inner class, so each instance needs an enclosing KeyboardLayout.
        KeyboardLayout.Key wide = new KeyboardLayout().new Key();
        wide.weight = 2;
        KeyboardLayout.Key narrow = new KeyboardLayout().new Key();
        narrow.weight = 1;
        h.ime.additionalKeyboard.showKeys(h.ime, h.ime.currentKey, new KeyboardLayout.Key[] {wide, narrow}, false, h.ime.theme);
        float left = ((RelativeLayout.LayoutParams) h.ime.additionalKeyboardView.getLayoutParams()).leftMargin;
        float keyWidth = h.ime.currentKey.getWidth();
        assertEquals(0, h.ime.additionalKeyboard.findKeyIndex((left + 1.5f * keyWidth) / GraphicsUtils.screenWidth)[0]);
        assertEquals(1, h.ime.additionalKeyboard.findKeyIndex((left + 2.5f * keyWidth) / GraphicsUtils.screenWidth)[0]);
    }

    @Test
    public void holdingSpaceShowsTrackpadAndDraggingMovesTheCursor() {
        ImeHarness h = new ImeHarness();
        h.field.setText("hello world");
        h.field.setSelection(11);
        // Holding space over "hello world" with the cursor at the end shows the trackpad image and
        // moves the cursor to 5, the offset for the press point.
        float[] p = h.hold(" ");
        View trackpad = h.ime.activeRows.findViewById(R.id.space_key_imageview);
        assertEquals(View.VISIBLE, trackpad.getVisibility());
        assertEquals(5, h.field.getSelectionStart());
        int w = GraphicsUtils.screenWidth;
        // Points in the outer tenths snap to the ends: 2 percent gives 0, and 98 percent gives 11,
        // the text length.
        h.touch(h.ime.keyboardContainer, MotionEvent.ACTION_MOVE, 0.02f * w, p[1]);
        assertEquals(0, h.field.getSelectionStart());
        h.touch(h.ime.keyboardContainer, MotionEvent.ACTION_MOVE, 0.98f * w, p[1]);
        assertEquals(11, h.field.getSelectionEnd());
        // The release also places the cursor, with 30 percent giving 2, and then hides the
        // trackpad as INVISIBLE rather than GONE. The drag never changes the text itself.
        h.touch(h.ime.keyboardContainer, MotionEvent.ACTION_UP, 0.3f * w, p[1]);
        assertEquals(2, h.field.getSelectionStart());
        assertEquals(View.INVISIBLE, trackpad.getVisibility());
        assertEquals("hello world", h.text());
    }

    @Test
    public void holdingDigitCommitsItsShortcutOrTheUsersEditAtTheCursor() {
        ImeHarness h = new ImeHarness();
        h.field.setText("abcd");
        h.field.setSelection(2);
        // The hold of 0 commits its default shortcut at the cursor, and the release that ends the
        // hold types no 0; 5 is then typed right after the shortcut.
        h.touch(MotionEvent.ACTION_UP, h.hold("0"));
        h.tap("5");
        assertEquals("abYes, sure.5cd", h.text());
        Context c = h.ime;
        // A user's shortcut is stored under the edited-shortcut key followed by the digit.
        // commit() writes it synchronously, and without any rebuild the next hold of 3 inserts "
        // Mine".
        c.getSharedPreferences(c.getString(R.string.prefs_name), 0).edit()
                .putString(c.getString(R.string._key_EditedShortcut_) + "3", " Mine").commit();
        h.touch(MotionEvent.ACTION_UP, h.hold("3"));
        assertEquals("abYes, sure.5 Minecd", h.text());
    }

    @Test
    public void lastRowFollowsTheField() {
        ImeHarness h = new ImeHarness();
        // The default sentence field shows only "." among the non-blank last-row labels, and an
        // email field adds "@".
        assertEquals(Arrays.asList("."), lastRowLabels(h));
        h.bind(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, null);
        assertEquals(Arrays.asList("@", "."), lastRowLabels(h));
        // A plain text field whose editor reports this package gets "@" and "#", so the last row
        // follows the editor's package as well as its input type; # then types like any other key.
        h.bind(EditorInfo.TYPE_CLASS_TEXT, "com.twitter.android");
        assertEquals(Arrays.asList("@", "#"), lastRowLabels(h));
        h.tap("#");
        assertEquals("#", h.text());
    }

    /**
     * Collects, in order, the non-blank labels of the keys in each visible LinearLayout of the
     * active rows' last_row frame. Hidden layers and keys with blank or non-text foregrounds are
     * left out, so only the labels of the row on show come back.
     */
    private static List<String> lastRowLabels(ImeHarness h) {
        List<String> labels = new ArrayList<>();
        ViewGroup frame = h.ime.activeRows.findViewById(R.id.last_row);
        for (int i = 0; i < frame.getChildCount(); i++) {
            View row = frame.getChildAt(i);
            if (row instanceof LinearLayout && row.getVisibility() == View.VISIBLE) {
                for (int k = 0; k < ((ViewGroup) row).getChildCount(); k++) {
                    View label = ((ViewGroup) row).getChildAt(k).findViewById(R.id.key_foreground);
                    if (label instanceof TextView && !((TextView) label).getText().toString().isBlank()) {
                        labels.add(((TextView) label).getText().toString());
                    }
                }
            }
        }
        return labels;
    }

    @Test
    public void eachKeyClicksAndVibratesWhenVibrationIsOn() {
        // The create listener is static on ShadowMediaPlayer and is set before the harness exists,
        // so it records every player the IME creates, including any made while it starts.
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        ImeHarness h = new ImeHarness();
        h.tap("Q");
        // One tap creates one player for the click sound in the STARTED state and records a 28 ms
        // vibration.
        assertEquals(1, players.size());
        assertEquals(R.raw.click, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        Vibrator vibrator = h.ime.getSystemService(Vibrator.class);
        assertEquals(28, shadowOf(vibrator).getMilliseconds());

        // Turning vibration off in shared preferences, then rebuilding the input view and
        // rebinding, must keep the click (a second player) while recording no new vibration.
        h.ime.getSharedPreferences(h.ime.getString(R.string.prefs_name), 0).edit()
                .putBoolean(h.ime.getString(R.string._key_IsVibrationOn_), false).commit();
        h.ime.onCreateInputView();
        h.bind(EditorInfo.TYPE_CLASS_TEXT, null);
        // reset clears the earlier 28 ms, so the zero below reflects only the second tap.
        shadowOf(vibrator).reset();
        h.tap("Q");
        assertEquals(2, players.size());
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void keyboardKeyStartsTheSettingsApp() {
        ImeHarness h = new ImeHarness();
        h.tap("keyboard");
        // getNextStartedActivity returns the intent the IME started, which must be a MAIN intent
        // with the INFO category aimed at MainActivity.
        Intent intent = shadowOf(h.ime).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_INFO));
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void rotationRebuildsTheKeyboardAndItTypesAsBefore() {
        ImeHarness h = new ImeHarness();
        h.tap("A");
        View portrait = h.ime.rootView;
        // The "+land" qualifier switches Robolectric to landscape. Passing the resulting
        // configuration to onConfigurationChanged makes the IME take new screen metrics and build
        // a new rootView.
        RuntimeEnvironment.setQualifiers("+land");
        h.ime.onConfigurationChanged(new Configuration(h.ime.getResources().getConfiguration()));
        assertTrue(GraphicsUtils.screenWidth > GraphicsUtils.screenHeight);
        assertNotSame(portrait, h.ime.rootView);
        // In landscape the keyboard height is 40 percent of the screen height, truncated to an
        // int.
        assertEquals((int) (0.4f * GraphicsUtils.screenHeight), h.ime.keyboardHeight);
        // The new rootView has not been measured, so it is laid out at the landscape size before
        // any keys are tapped.
        h.layout();
        // b and c are expected in lower case, following the A typed before the rotation.
        h.tap("b", "c");
        assertEquals("Abc", h.text());
        // Set because the static screen metrics were last taken in landscape.
        GraphicsUtils.metricsStale = true;
    }

    @Test
    public void deleteLengthTakesKeycapsAndFlagsWhole() {
        // deleteLengthBefore returns how many UTF-16 units to delete before the offset: 1 for a
        // plain letter, 2 for a surrogate pair, 2 for a digit with U+20E3, and 4 for a flag of two
        // regional indicators. It looks only before the offset, so "xab" at 1 gives 1, and an
        // offset of 0 gives 0, even for empty text.
        assertEquals(1, CustomIME.deleteLengthBefore("ab", 2));
        assertEquals(2, CustomIME.deleteLengthBefore("a\uD83D\uDE00", 3));
        assertEquals(2, CustomIME.deleteLengthBefore("a1\u20E3", 3));
        assertEquals(4, CustomIME.deleteLengthBefore("a\uD83C\uDDFA\uD83C\uDDF8", 5));
        assertEquals(1, CustomIME.deleteLengthBefore("xab", 1));
        assertEquals(0, CustomIME.deleteLengthBefore("ab", 0));
        assertEquals(0, CustomIME.deleteLengthBefore("", 0));
    }

    @Test
    public void offsetForFractionSnapsOuterTenthsAndSkipsLowSurrogates() {
        // offsetForFraction maps a fraction of the width to a cursor offset: 0.09 and 0.1 give 0,
        // 0.91 gives the length 11, and 0.5 gives 5. For "a" + surrogate pair + "b", index 2 is
        // the pair's low surrogate, so the expected 1 puts the cursor before the pair rather than
        // inside it. Empty text gives 0.
        assertEquals(0, CustomIME.offsetForFraction("hello world", 0.09f));
        assertEquals(11, CustomIME.offsetForFraction("hello world", 0.91f));
        assertEquals(0, CustomIME.offsetForFraction("hello world", 0.1f));
        assertEquals(5, CustomIME.offsetForFraction("hello world", 0.5f));
        assertEquals(1, CustomIME.offsetForFraction("a\uD83D\uDE00b", 0.5f));
        assertEquals(0, CustomIME.offsetForFraction("", 0.5f));
    }

    @Test
    public void aMissingFileLoadsNothingFromTheFileBefore() {
        Context c = RuntimeEnvironment.getApplication();
        assertFalse(TagLoader.load(c, "tags_en.xml").isEmpty());
        // Each load of a missing file right after a present one is expected to be empty, so no
        // entries carry over from the earlier file.
        assertTrue(TagLoader.load(c, "tags_xx.xml").isEmpty());
        assertFalse(TagLoader.getInstance(c).load());
        assertFalse(SettingsLoader.load(c, "settings.xml").isEmpty());
        assertTrue(SettingsLoader.load(c, "settings_xx.xml").isEmpty());
        assertFalse(LanguageLoader.load(c, "languages.xml").isEmpty());
        assertTrue(LanguageLoader.load(c, "languages_xx.xml").isEmpty());
    }

    @Test
    public void locateKeyMapsTheLastRowToTheSelectedLayer() {
        Context c = RuntimeEnvironment.getApplication();
        KeyboardLayout layout = new KeyboardLayout();
        // addLayer appends each layer's rows to rows. rowCount is 5 even though rows reaches index
        // 5, because the two last-row layers share the fifth visible row.
        layout.addLayer(KeyboardLayoutLoader.load(c, "keyboard_en.xml"), "", false);
        layout.addLayer(KeyboardLayoutLoader.load(c, "last_dot.xml"), "DotKeyboard", true);
        layout.addLayer(KeyboardLayoutLoader.load(c, "last_email.xml"), "EmailKeyboard", true);
        layout.computeThresholds();
        assertEquals(5, layout.rowCount);
        // locateKey takes x and y as fractions and returns the key index, then the index into
        // rows. The top right gives key 9 of row 0, and the bottom left at y 0.79 gives key 0 of
        // row 3.
        assertArrayEquals(new int[] {9, 0}, layout.locateKey(0.99f, 0.1f));
        assertArrayEquals(new int[] {0, 3}, layout.locateKey(0.01f, 0.79f));
        // Before any layer is selected, the bottom row resolves to rows[4], whose key 3 is the
        // space key.
        assertArrayEquals(new int[] {3, 4}, layout.locateKey(0.36f, 0.99f));
        assertEquals("space", layout.rows[4].keys[3].type);
        // After the email layer is selected, the same point resolves to rows[5], where key 3 is
        // "@"; the key index stays 3.
        layout.selectLayer("EmailKeyboard");
        assertArrayEquals(new int[] {3, 5}, layout.locateKey(0.36f, 0.99f));
        assertEquals("@", layout.rows[5].keys[3].label);
    }
}
