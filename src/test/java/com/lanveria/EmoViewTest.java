/*
 * Robolectric tests for the emoji panel opened by the emo key. Tests open it through ImeHarness,
 * lay it out, and tap cells by scrolling the sideways page row and touching cell centres, with the
 * cell size taken as a fifth of the first page's height. Expected emoji come from the loaded
 * EmoLayout by group and item through EmoView.decodeEmoji, so the checks follow whatever layout is
 * loaded. Use counts live in shared preferences under the used-times key plus the emoji. The tests
 * read those counts after onWindowHidden and check the recents page after onShowInputRequested.
 */
package com.lanveria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.DTAD.Gold.Glitter.Keyboard.R;
import com.lanveria.helpers.EmoRecents;
import com.lanveria.menu.EmoLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmoViewTest {

    /**
     * Opens the panel with the emo key and then lays the keyboard out, because page positions and
     * cell sizes come from measured views.
     */
    private static ImeHarness openPanel() {
        ImeHarness h = new ImeHarness();
        h.tap("emo");
        h.layout();
        return h;
    }

    /**
     * Returns the cell size in pixels: the first page's height split into five rows. Row 0 holds
     * the page label, and emojiAt returns an empty string there.
     */
    private static int cell(ImeHarness h) {
        return h.ime.emojiPanel.pageRow.getChildAt(0).getHeight() / 5;
    }

    /** Scrolls the panel to the page and taps the cell at (column, row) of it. */
    private static void tapEmoji(ImeHarness h, int page, int column, int row) {
        // Scrolling puts the page's left edge at the viewport's left, so cell centres can be given
        // in scroll-view coordinates without adding the page offset.
        int cell = cell(h);
        h.ime.emojiScrollView.scrollTo(h.ime.emojiPanel.pageRow.getChildAt(page).getLeft(), 0);
        float x = (column + 0.5f) * cell;
        float y = (row + 0.5f) * cell;
        h.touch(h.ime.emojiScrollView, MotionEvent.ACTION_DOWN, x, y);
        h.touch(h.ime.emojiScrollView, MotionEvent.ACTION_UP, x, y);
    }

    /**
     * The group name is passed along because the same code pair can decode differently from one
     * group to another, as the decode test shows.
     */
    private static String emoji(ImeHarness h, int group, int item) {
        EmoLayout.EmoGroup g = h.ime.emojiPanel.emoLayout.groups[group];
        return EmoView.decodeEmoji(g.name, g.items[item]);
    }

    /**
     * Returns the saved use count for the emoji, or 0 when none has been saved.
     */
    private static int savedCount(ImeHarness h, String emoji) {
        Context c = h.ime;
        return c.getSharedPreferences(c.getString(R.string.prefs_name), 0)
                .getInt(c.getString(R.string._key_StringUsedTimes_) + emoji, 0);
    }

    /**
     * The panel is a child of rootView. The layout key closes it and returns to shiftRows, since
     * the field is empty at a sentence start, and a second emo press closes it as well.
     */
    @Test
    public void emoKeyOpensThePanelAndLayoutOrEmoKeyClosesIt() {
        ImeHarness h = new ImeHarness();
        assertEquals(View.GONE, h.ime.emojiContainer.getVisibility());
        h.tap("emo");
        assertEquals(View.VISIBLE, h.ime.emojiContainer.getVisibility());
        assertSame(h.ime.rootView, h.ime.emojiContainer.getParent());
        h.tap("layout");
        assertEquals(View.GONE, h.ime.emojiContainer.getVisibility());
        assertSame(h.ime.shiftRows, h.ime.activeRows);
        h.tap("emo", "emo");
        assertEquals(View.GONE, h.ime.emojiContainer.getVisibility());
    }

    @Test
    public void panelShowsOneLabelledPagePerGroupRecentsFirstScrollingSideways() {
        ImeHarness h = openPanel();
        EmoView panel = h.ime.emojiPanel;
        assertEquals(panel.emoLayout.groups.length, panel.pageRow.getChildCount());
        assertSame(panel.freqImage, panel.pageRow.getChildAt(0));
        int cell = cell(h);
        // Each page's background is sampled at its bottom-left pixel, and the top band one cell
        // high is scanned for any other colour, which counts as a drawn label.
        for (int i = 0; i < panel.pageRow.getChildCount(); i++) {
            Bitmap page = ((BitmapDrawable) ((ImageView) panel.pageRow.getChildAt(i)).getDrawable()).getBitmap();
            int background = page.getPixel(0, page.getHeight() - 1);
            boolean labelDrawn = false;
            for (int x = 0; x < page.getWidth() && !labelDrawn; x++) {
                for (int y = 0; y < cell && !labelDrawn; y++) {
                    labelDrawn = page.getPixel(x, y) != background;
                }
            }
            assertTrue("label of page " + i, labelDrawn);
        }
        // Scrolling to page 1's left edge must land exactly there.
        View smileys = panel.pageRow.getChildAt(1);
        h.ime.emojiScrollView.scrollTo(smileys.getLeft(), 0);
        assertEquals(smileys.getLeft(), h.ime.emojiScrollView.getScrollX());
    }

    @Test
    public void tappingAnEmojiCommitsItAndCountsItsUse() {
        ImeHarness h = openPanel();
        String grinning = emoji(h, 1, 0);
        // Hiding before the read sets the baseline through the same save path that the test checks
        // again after the tap.
        h.ime.onWindowHidden();
        int seeded = savedCount(h, grinning);
        // Column 1, row 1 of page 1 holds item 0 of group 1, as the emojiAt test confirms.
        tapEmoji(h, 1, 1, 1);
        assertEquals(grinning, h.text());
        h.ime.onWindowHidden();
        assertEquals(seeded + 1, savedCount(h, grinning));
    }

    @Test
    public void panelDeleteIconDeletesAndRepeatsWhileHeld() {
        ImeHarness h = openPanel();
        h.field.setText("ab\uD83D\uDE00");
        h.field.setSelection(4);
        // The delete icon is expected at the panel's top right, 2 px in from the corner. The down
        // event removes the surrogate pair whole, and the hold removes a letter by 200 ms.
        float x = GraphicsUtils.screenWidth - 2;
        h.touch(h.ime.emojiScrollView, MotionEvent.ACTION_DOWN, x, 2);
        assertEquals("ab", h.text());
        ImeHarness.idle(Duration.ofMillis(200));
        assertEquals("a", h.text());
        h.touch(h.ime.emojiScrollView, MotionEvent.ACTION_UP, x, 2);
        ImeHarness.idle(Duration.ofMillis(500));
        assertEquals("a", h.text());
    }

    @Test
    public void countsAreSavedOnHideAndTheRecentsPageListsTheMostUsedFirstOnShow() {
        ImeHarness h = openPanel();
        String rat = emoji(h, 2, 0);
        int cell = cell(h);
        assertEquals(emoji(h, 0, 0), h.ime.emojiPanel.emojiAt(cell / 2f, 1.5f * cell));
        // Tapping group 2's first item 33 times and then hiding must save a count of 33. Showing
        // again puts that emoji in the first recents cell and pushes the first seed to the cell
        // below it.
        for (int i = 0; i < 33; i++) {
            tapEmoji(h, 2, 1, 1);
        }
        h.ime.onWindowHidden();
        assertEquals(33, savedCount(h, rat));
        h.ime.onShowInputRequested(0, false);
        assertEquals(rat, h.ime.emojiPanel.emojiAt(cell / 2f, 1.5f * cell));
        assertEquals(emoji(h, 0, 0), h.ime.emojiPanel.emojiAt(cell / 2f, 2.5f * cell));
    }

    @Test
    public void aRecentsPageWithFewerEmojiLeavesTheLaterPagesTappable() {
        ImeHarness h = openPanel();
        // four seeds without a glyph here, as on a device that lacks them
        for (int i = 0; i < 4; i++) {
            h.ime.emojiPanel.emoLayout.groups[0].items[i].value = "20E3";
        }
        // Recents are shown again with those four seeds, and then the panel is rebuilt and laid
        // out in landscape. Page 1's first cell must still commit its own emoji, so a shorter
        // recents page does not shift the later pages.
        h.ime.onShowInputRequested(0, false);
        RuntimeEnvironment.setQualifiers("+land");
        h.ime.onConfigurationChanged(new Configuration(h.ime.getResources().getConfiguration()));
        h.tap("emo");
        h.layout();
        tapEmoji(h, 1, 1, 1);
        assertEquals(emoji(h, 1, 0), h.text());
        // Set because the static metrics were last taken in landscape.
        GraphicsUtils.metricsStale = true;
    }

    @Test
    public void decodeEmojiJoinsPairsOnlyWhereSupportedAndDropsMissingGlyphs() {
        // A single code with an empty second part decodes to one surrogate pair.
        assertEquals("\uD83D\uDE00", EmoView.decodeEmoji("Smileys and People", code("1F600", "")));
        assertEquals("\uD83C\uDDFA\uD83C\uDDF8", EmoView.decodeEmoji("Travel and Places", code("1F1FA", "1F1F8")));
        assertEquals("1\u20E3", EmoView.decodeEmoji("Square Button", code("0031", "20E3")));
        // The regional pair that becomes a flag under Travel and Places decodes to an empty string
        // under Symbols, so the group decides whether a pair is joined. E000, which has no glyph
        // here, also decodes to empty.
        assertEquals("", EmoView.decodeEmoji("Symbols", code("1F1FA", "1F1F8")));
        assertEquals("", EmoView.decodeEmoji("Symbols", code("E000", "")));
    }

    /**
     * EmoCode is an inner class of EmoLayout; name carries the first code point and value carries
     * the second, or an empty string.
     */
    private static EmoLayout.EmoCode code(String name, String value) {
        EmoLayout.EmoCode code = new EmoLayout().new EmoCode();
        code.name = name;
        code.value = value;
        return code;
    }

    @Test
    public void emojiAtFindsTheEmojiDrawnInACellOfARenderedPage() {
        ImeHarness h = openPanel();
        EmoView panel = h.ime.emojiPanel;
        int cell = cell(h);
        float left = panel.pageRow.getChildAt(1).getLeft();
        // On page 1, column 0 and row 0 hold no emoji. Items fill column 1 downward, with item 0
        // at row 1 and item 3 at row 4, then continue at the top of column 2 with item 4.
        assertEquals("", panel.emojiAt(left + cell / 2f, 1.5f * cell));
        assertEquals("", panel.emojiAt(left + 1.5f * cell, cell / 2f));
        assertEquals(emoji(h, 1, 0), panel.emojiAt(left + 1.5f * cell, 1.5f * cell));
        assertEquals(emoji(h, 1, 3), panel.emojiAt(left + 1.5f * cell, 4.5f * cell));
        assertEquals(emoji(h, 1, 4), panel.emojiAt(left + 2.5f * cell, 1.5f * cell));
        assertNotEquals("", emoji(h, 1, 4));
    }

    @Test
    public void recentsListMostUsedFirstThenSeedOrder() {
        ImeHarness h = new ImeHarness();
        EmoRecents recents = EmoRecents.getInstance();
        // The singleton is loaded from the panel's layout; with no usage yet, getTopWords returns
        // 32 entries in seed order.
        recents.load(h.ime, h.ime.emojiPanel.emoLayout);
        String[] top = recents.getTopWords();
        assertEquals(32, top.length);
        assertArrayEquals(new String[] {emoji(h, 0, 0), emoji(h, 0, 1), emoji(h, 0, 31)},
                new String[] {top[0], top[1], top[31]});
        recents.recordUsage(emoji(h, 0, 1));
        recents.recordUsage(emoji(h, 0, 1));
        // Counts rank first: x, used 40 times, leads, then the seed used twice, then the remaining
        // seeds in their order. Any string is counted, not only emoji from the layout.
        for (int i = 0; i < 40; i++) {
            recents.recordUsage("x");
        }
        top = recents.getTopWords();
        assertArrayEquals(new String[] {"x", emoji(h, 0, 1), emoji(h, 0, 0)}, new String[] {top[0], top[1], top[2]});
    }
}
