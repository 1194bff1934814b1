/*
 * An Android input method that builds a keyboard of letter, shifted-letter and symbol rows with an
 * emoji panel, and turns touches into committed text, deletions, cursor moves and layout switches.
 * onCreateInputView sets the context and calls buildKeyboardView, which creates every view and
 * resets the shared state. A single touch listener on the keyboard container sends each event to
 * onKeyTouch, which maps normalized coordinates to a key and acts mostly on release. Long presses
 * and held deletes run through runnables posted on one handler and coordinate with touches through
 * shared flags. Output goes to the editor's input connection, or to inputListener when there is
 * none.
 */
package com.lanveria;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.inputmethodservice.InputMethodService;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.DTAD.Gold.Glitter.Keyboard.R;
import com.lanveria.helpers.EmoRecents;
import com.lanveria.xml.KeyboardLayoutLoader;

/**
 * State lives in fields shared by touch handlers and handler callbacks. buildKeyboardView must
 * have run, through onCreateInputView, before onStartInputView, onKeyTouch or onWindowHidden,
 * because those use the rows, the emoji container and the history that it creates.
 */
public class CustomIME extends InputMethodService {
    /**
     * Code point that deleteLengthBefore removes together with the code point in front of it. It
     * is parsed from hex in the static block.
     */
    public static final int KEYCAP_COMBINER;
    /**
     * Inclusive lower bound of the regional indicator range. A code point in this range, removed
     * from the end, takes the code point before it along with it.
     */
    public static final int REGIONAL_INDICATOR_START;
    public static final int REGIONAL_INDICATOR_END;
    /**
     * Set true by buildKeyboardView and on each ACTION_DOWN, and false when a press animation
     * ends. A gesture therefore animates at most one text key; later keys it slides over get the
     * selected background instead.
     */
    boolean allowKeyPress;
    /**
     * Guard that stops a second overlay animation from starting while one is still running.
     */
    boolean animatingKeyPress;
    KeyPopup additionalKeyboard;
    FrameLayout additionalKeyboardView;
    public boolean autoCapitalize;
    KeyboardLayout currentLayout;
    KeyboardViewBuilder currentView;
    KeyboardLayout defaultLayout;
    /**
     * True while a delete key or the emoji strip's delete area is held. repeatDeleteRunnable keeps
     * deleting only while this is set.
     */
    boolean deleteHeld;
    EmoView emojiPanel;
    FrameLayout emojiContainer;
    HorizontalScrollView emojiScrollView;
    /**
     * Emoji under the finger at ACTION_DOWN on the strip. It must match the emoji under the finger
     * at ACTION_UP before anything is committed.
     */
    String pressedEmoji;
    /**
     * Strip scroll position at ACTION_DOWN. On release it tells a tap apart from a scroll.
     */
    int emojiScrollStart;
    ImageView emojiDeleteKey;
    Runnable longPressRunnable;
    KeyboardViewBuilder letterView;
    ViewGroup letterRows;
    /**
     * Index of the key in its row ([0]) and row index ([1]) from the latest touch event.
     * showPopupForKey reads it after the long-press delay, so it reflects where the finger was
     * last, not where it first went down.
     */
    int[] lastTouchIndices;
    /**
     * 1 shows letters and 2 shows symbols; the layout key swaps them. updateLayout treats any
     * value other than 2 as letters.
     */
    int layoutMode;
    /**
     * 40% of the screen height. onKeyTouch divides y by the same 40%, so touch fractions run from
     * 0 to 1 across this height.
     */
    int keyboardHeight;
    /**
     * View of the key under the finger, or null. Its background is restored when the finger leaves
     * it or lifts.
     */
    View currentKey;
    /**
     * First emo key view touched. It is assigned only while null, and it is reset visually when
     * the layout key closes the emoji panel.
     */
    View pendingEmojiKey;
    ImageView previewImage;
    FrameLayout keyPressOverlay;
    KeyboardViewBuilder symbolView;
    KeyboardLayout symbolLayout;
    ViewGroup symbolRows;
    ViewGroup shiftRows;
    ViewGroup activeRows;
    RelativeLayout rootView;
    LinearLayout keyboardContainer;
    EmoRecents history;
    MediaPlayer clickPlayer;
    /**
     * True only while repeatDeleteRunnable is executing. This keeps touch handlers from scheduling
     * a second repeat chain.
     */
    boolean repeating;
    Runnable repeatDeleteRunnable;
    /**
     * Set when a long press on a number key committed a shortcut. Release then commits nothing and
     * no key is highlighted until the next ACTION_DOWN clears it.
     */
    boolean numberMode;
    int orientation;
    /**
     * True from the moment a delete repeat is posted until release cancels it, so repeated move
     * events do not post duplicates.
     */
    boolean repeatScheduled;
    View popupAnchorKey;
    KeyboardLayout.Key[] popupKeys;
    boolean spaceCursorMode;
    int spaceTextLength;
    ImageView spaceKeyImage;
    KeyboardTheme theme;
    Vibrator vibrator;
    /**
     * 1 gives lower case, 2 gives upper case, and 3 follows autoCapitalize. toggleShiftState
     * cycles it and updateShiftIcon shows it.
     */
    int shiftState;
    View.OnTouchListener keyTouchListener;
    /**
     * Static so that any instance's configuration change makes the next onStartInputView or
     * onShowInputRequested rebuild the view. buildKeyboardView clears it.
     */
    static boolean rebuildRequested;
    /**
     * Receives text, delete counts and cursor fractions when getCurrentInputConnection() returns
     * null.
     */
    public KeyListener inputListener;
    Context context;
    FontStyleCatalog.FontStyle[] panels;
    /**
     * A Handler created without a looper binds to the looper of the thread that constructs the
     * service. Long-press and delete-repeat runnables are posted and cancelled here.
     */
    final Handler handler = new Handler();

    /**
     * The constructor only records the starting orientation so onConfigurationChanged can detect a
     * change.
     */
    public CustomIME() {
        this.repeatScheduled = false;
        this.repeating = false;
        this.deleteHeld = false;
        this.animatingKeyPress = false;
        // If resources cannot be reached yet, the exception is logged and orientation stays 0.
        // That differs from both portrait and landscape, so the first orientation seen by
        // onConfigurationChanged triggers a rebuild.
        try {
            this.orientation = getResources().getConfiguration().orientation;
        } catch (Exception ex) {
            Log.i("CustomIME", "Orijentaciju nije mogla biti pokupljena.");
        }

    }

    /**
     * Releases the last click player before the service goes away.
     */
    @Override
    public void onDestroy() {
        Log.wtf("CustomIME", "usao u onDestroy !!!");
        if (this.clickPlayer != null) {
            this.clickPlayer.release();
        }
        super.onDestroy();
    }

    /**
     * Rebuilds the whole input view and returns its root. this.context must already be set, as
     * onCreateInputView does. Shift state, layout mode, cursor mode and number mode are all reset.
     * The emoji panel and both runnables are created once and reused across rebuilds.
     */
    public RelativeLayout buildKeyboardView() {
        // Cleared first so that the rebuild this flag asked for is not repeated on the next show.
        rebuildRequested = false;
        GraphicsUtils.loadMetrics(this.context);
        // This detaches the emoji container, which survives rebuilds, from the old root. Adding it
        // to the new root would otherwise throw, because a view may have only one parent.
        if (this.rootView != null) {
            this.rootView.removeAllViews();
        }

        if (this.history == null) {
            this.history = EmoRecents.getInstance();
        }

        // Automatic shift with capitalization on, so the keyboard opens showing the shifted rows.
        this.shiftState = 3;
        this.autoCapitalize = true;
        this.theme = KeyboardTheme.create(this.context);
        this.theme.loadSettings(this.context);
        // Font styles are loaded only once per service instance.
        if (this.panels == null) {
            this.panels = (new FontStyleCatalog()).getStyles();
        }

        this.layoutMode = 1;
        // Example: on a 1920 px tall screen, the keyboard is (int)(0.4 × 1920) = 768 px high.
        this.keyboardHeight = (int)(0.4F * GraphicsUtils.screenHeight);
        // The letter layout file name is built from the theme's language code. The symbol layout
        // and the four alternative last rows are fixed files.
        KeyboardLayout letterXml = KeyboardLayoutLoader.load(this.context, "keyboard_" + this.theme.languageCode + ".xml");
        KeyboardLayout symbolXml = KeyboardLayoutLoader.load(this.context, "keyboard_sym.xml");
        KeyboardLayout lastDefault = KeyboardLayoutLoader.load(this.context, "last_default.xml");
        KeyboardLayout lastDot = KeyboardLayoutLoader.load(this.context, "last_dot.xml");
        KeyboardLayout lastEmail = KeyboardLayoutLoader.load(this.context, "last_email.xml");
        KeyboardLayout lastTwitter = KeyboardLayoutLoader.load(this.context, "last_twitter.xml");
        // Each layout holds its main rows plus four named last-row layers. onStartInputView later
        // picks one layer by name, to suit the editor.
        this.defaultLayout = new KeyboardLayout();
        this.defaultLayout.addLayer(letterXml, "", false);
        this.defaultLayout.addLayer(lastDefault, "DefaultKeyboard", true);
        this.defaultLayout.addLayer(lastDot, "DotKeyboard", true);
        this.defaultLayout.addLayer(lastEmail, "EmailKeyboard", true);
        this.defaultLayout.addLayer(lastTwitter, "TwitterKeyboard", true);
        this.defaultLayout.computeThresholds();
        this.symbolLayout = new KeyboardLayout();
        this.symbolLayout.addLayer(symbolXml, "", false);
        this.symbolLayout.addLayer(lastDefault, "DefaultKeyboard", true);
        this.symbolLayout.addLayer(lastDot, "DotKeyboard", true);
        this.symbolLayout.addLayer(lastEmail, "EmailKeyboard", true);
        this.symbolLayout.addLayer(lastTwitter, "TwitterKeyboard", true);
        this.symbolLayout.computeThresholds();
        this.letterView = new KeyboardViewBuilder(this.context, this.defaultLayout, this.theme);
        this.symbolView = new KeyboardViewBuilder(this.context, this.symbolLayout, this.theme);
        // layoutMode was just set to 1, so this makes the letter layout and its view current.
        switch(this.layoutMode) {
        case 2:
            this.currentLayout = this.symbolLayout;
            this.currentView = this.symbolView;
            break;
        default:
            this.currentLayout = this.defaultLayout;
            this.currentView = this.letterView;
        }

        // Both runnables are kept across rebuilds. handler.removeCallbacks only cancels posts of
        // the same instance.
        if (this.longPressRunnable == null) {
            this.longPressRunnable = new Runnable() {
                @Override
                public void run() {
                    CustomIME.this.showPopupForKey();
                }
            };
        }

        if (this.repeatDeleteRunnable == null) {
            // First run comes 200 ms after the press, then every 100 ms while deleteHeld stays
            // true. Example: held for 500 ms, it deletes at 0, 200, 300, 400 and 500 ms. The
            // repeating flag brackets the run so touch handlers do not start a second chain.
            this.repeatDeleteRunnable = new Runnable() {
                @Override
                public void run() {
                    CustomIME.this.repeating = true;
                    if (CustomIME.this.deleteHeld) {
                        CustomIME.this.deleteBeforeCursor();
                        CustomIME.this.repeatScheduled = true;
                        CustomIME.this.handler.postDelayed(this, 100L);
                    }

                    CustomIME.this.repeating = false;
                }
            };
        }

        this.spaceCursorMode = false;
        this.numberMode = false;
        this.rootView = new RelativeLayout(this.context);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.keyboardHeight);
        this.keyboardContainer = new LinearLayout(this.context);
        this.keyboardContainer.setLayoutParams(containerParams);
        // Touches that reach the container are resolved to keys from their coordinates in
        // onKeyTouch.
        this.keyTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return CustomIME.this.onKeyTouch(view, event);
            }
        };
        this.keyboardContainer.setOnTouchListener(this.keyTouchListener);
        this.letterRows = this.letterView.getNormalLayout();
        this.shiftRows = this.letterView.getShiftedLayout();
        this.symbolRows = this.symbolView.getNormalLayout();
        // All three row sets stay attached. updateLayout shows exactly one of them by setting
        // visibility.
        this.keyboardContainer.removeAllViews();
        this.keyboardContainer.addView(this.letterRows);
        this.keyboardContainer.addView(this.shiftRows);
        this.keyboardContainer.addView(this.symbolRows);
        this.activeRows = this.letterRows;
        this.rootView.addView(this.keyboardContainer);
        this.previewImage = new ImageView(this.context);
        this.previewImage.setScaleType(ImageView.ScaleType.CENTER);
        this.previewImage.setVisibility(View.GONE);
        this.rootView.addView(this.previewImage);
        // Overlay that animateKeyPress fills with a copy of the pressed key and scales up.
        this.keyPressOverlay = new FrameLayout(this.context);
        this.keyPressOverlay.setVisibility(View.GONE);
        this.rootView.addView(this.keyPressOverlay);
        // Popup for a key's sub keys. It stays hidden until showPopupForKey shows it, and every
        // release hides it again.
        this.additionalKeyboard = new KeyPopup(this.context, this.theme);
        this.additionalKeyboardView = this.additionalKeyboard.getLayout();
        this.additionalKeyboardView.setVisibility(View.GONE);
        this.rootView.addView(this.additionalKeyboardView);
        // Built only on the first build. Its height is the keyboard height times the
        // second-to-last row threshold. Example: 768 px × 0.8 ≈ 614 px. Later builds only reapply
        // the theme background.
        if (this.emojiContainer == null) {
            this.emojiPanel = new EmoView(this.context, this.theme, ViewGroup.LayoutParams.MATCH_PARENT, (int)(this.keyboardHeight * this.defaultLayout.rowThresholds[this.defaultLayout.rowThresholds.length - 2]));
            this.emojiContainer = this.emojiPanel.getRoot();
            this.emojiDeleteKey = (ImageView)this.emojiContainer.findViewById(R.id.emo_delete_key_imageview);
            this.emojiScrollView = (HorizontalScrollView)this.emojiContainer.findViewById(R.id.emo_horizontal_scroll_view);
            // A press above the delete key's bottom and right of its left edge deletes and starts
            // the repeat, as the delete key does. Any other press records the scroll position and
            // the emoji under the finger. Returning false lets the scroll view keep scrolling.
            this.emojiScrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    float touchX = event.getX();
                    float touchY = event.getY();
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (!CustomIME.this.repeating && !CustomIME.this.deleteHeld && touchY < CustomIME.this.emojiDeleteKey.getBottom() && touchX > CustomIME.this.emojiDeleteKey.getX()) {
                            CustomIME.this.deleteHeld = true;
                            CustomIME.this.deleteBeforeCursor();
                            if (!CustomIME.this.repeating && !CustomIME.this.repeatScheduled) {
                                CustomIME.this.repeatScheduled = true;
                                CustomIME.this.handler.postDelayed(CustomIME.this.repeatDeleteRunnable, 200L);
                            }
                        } else {
                            CustomIME.this.emojiScrollStart = CustomIME.this.emojiScrollView.getScrollX();
                            // Adding scrollX turns the viewport x into an x across the whole
                            // strip, which is what emojiAt looks up.
                            CustomIME.this.pressedEmoji = CustomIME.this.emojiPanel.emojiAt(touchX + CustomIME.this.emojiScrollView.getScrollX(), touchY);
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Any release stops a held delete, whether it began on the strip or not.
                        CustomIME.this.handler.removeCallbacks(CustomIME.this.repeatDeleteRunnable);
                        CustomIME.this.repeatScheduled = false;
                        CustomIME.this.deleteHeld = false;
                        // a tap only counts when the strip scrolled less than 20 px in either direction
                        boolean tapped = CustomIME.this.emojiScrollStart >= CustomIME.this.emojiScrollView.getScrollX()
                                && CustomIME.this.emojiScrollStart - CustomIME.this.emojiScrollView.getScrollX() < 20
                                || CustomIME.this.emojiScrollStart <= CustomIME.this.emojiScrollView.getScrollX()
                                && CustomIME.this.emojiScrollView.getScrollX() - CustomIME.this.emojiScrollStart < 20;

                        // Comparing with the emoji seen at press time, ignoring case, means
                        // sliding onto a different emoji commits nothing.
                        String emoji = CustomIME.this.emojiPanel.emojiAt(touchX + CustomIME.this.emojiScrollView.getScrollX(), touchY);
                        if (tapped && CustomIME.this.pressedEmoji != null && CustomIME.this.pressedEmoji.equalsIgnoreCase(emoji)) {
                            // Only commits through the input connection are recorded in history.
                            // The listener path commits without recording.
                            if (CustomIME.this.getCurrentInputConnection() != null) {
                                CustomIME.this.getCurrentInputConnection().commitText(emoji, 1);
                                CustomIME.this.history.recordUsage(emoji);
                                CustomIME.this.pressedEmoji = "";
                            } else if (CustomIME.this.inputListener != null) {
                                CustomIME.this.inputListener.onTextCommitted(CustomIME.this.pressedEmoji);
                                CustomIME.this.pressedEmoji = "";
                            }

                            // The sound and vibration happen even when neither a connection nor a
                            // listener took the emoji.
                            CustomIME.this.playRawSound(CustomIME.this.theme.soundName);
                        }
                    }

                    return false;
                }
            });
            // The panel starts hidden; the emo key shows it.
            this.emojiContainer.setVisibility(View.GONE);
        } else {
            this.emojiContainer.setVisibility(View.GONE);
            this.emojiPanel.applyBackground(this.emojiContainer, this.theme);
        }

        this.rootView.addView(this.emojiContainer);
        this.lastTouchIndices = new int[2];
        this.allowKeyPress = true;
        // With shiftState 3 and autoCapitalize true, this shows the shifted letter rows.
        this.updateLayout();
        return this.rootView;
    }

    @Override
    public View onCreateInputView() {
        // The service is its own context; buildKeyboardView depends on this being set.
        this.context = this;
        this.rootView = this.buildKeyboardView();
        this.updateInputViewShown();
        return this.rootView;
    }

    /**
     * Rebuilds only when the orientation actually changes. It marks the metrics stale and reloads
     * them for the new screen size.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (this.orientation != configuration.orientation) {
            this.orientation = configuration.orientation;
            GraphicsUtils.metricsStale = true;
            rebuildRequested = true;
            if (this.context != null) {
                GraphicsUtils.loadMetrics(this.context);
            }

            // onCreateInputView clears rebuildRequested right away. The emoji panel is not
            // recreated, so it is resized to the new keyboard height, using the same formula as in
            // buildKeyboardView.
            this.setInputView(this.onCreateInputView());
            this.emojiPanel.resize(ViewGroup.LayoutParams.MATCH_PARENT, (int)(this.keyboardHeight * this.defaultLayout.rowThresholds[this.defaultLayout.rowThresholds.length - 2]));
        }

    }

    /**
     * Each time an editor gains focus, the keyboard returns to letters, the emoji panel closes,
     * and a last-row layer is chosen for the editor.
     */
    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {
        super.onStartInputView(info, restarting);
        if (rebuildRequested) {
            this.setInputView(this.onCreateInputView());
        }

        this.emojiContainer.setVisibility(View.GONE);
        // The last highlighted key keeps its pressed look from the previous editor unless it is
        // reset here.
        if (this.currentKey != null) {
            ((ImageView)this.currentKey.findViewById(R.id.key_background)).setImageResource(this.theme.keyBackgroundRes);
            ((ImageView)this.currentKey.findViewById(R.id.key_background)).setColorFilter(this.theme.keyColor, PorterDuff.Mode.MULTIPLY);
        }

        this.layoutMode = 1;
        this.updateLayout();
        EditorInfo currentInfo = this.getCurrentInputEditorInfo();
        // The variation bits are masked out of inputType. An email-address field picks
        // EmailKeyboard, an app package with the prefix checked here picks TwitterKeyboard, and
        // every other editor picks DotKeyboard.
        boolean isEmail = (currentInfo.inputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        boolean isTwitter = currentInfo.packageName.startsWith("com.twitter");
        String lastRowName;
        if (isEmail) {
            lastRowName = "EmailKeyboard";
        } else if (isTwitter) {
            lastRowName = "TwitterKeyboard";
        } else {
            lastRowName = "DotKeyboard";
        }

        // The old row must be hidden while currentRow still names it. After selectLayer, the tag
        // lookup finds the new row.
        this.letterRows.findViewById(R.id.last_row).findViewWithTag(this.defaultLayout.currentRow).setVisibility(View.GONE);
        this.shiftRows.findViewById(R.id.last_row).findViewWithTag(this.defaultLayout.currentRow).setVisibility(View.GONE);
        this.symbolRows.findViewById(R.id.last_row).findViewWithTag(this.symbolLayout.currentRow).setVisibility(View.GONE);
        this.defaultLayout.selectLayer(lastRowName);
        this.symbolLayout.selectLayer(lastRowName);
        this.letterRows.findViewById(R.id.last_row).findViewWithTag(this.defaultLayout.currentRow).setVisibility(View.VISIBLE);
        this.shiftRows.findViewById(R.id.last_row).findViewWithTag(this.defaultLayout.currentRow).setVisibility(View.VISIBLE);
        this.symbolRows.findViewById(R.id.last_row).findViewWithTag(this.symbolLayout.currentRow).setVisibility(View.VISIBLE);
    }

    /**
     * Normalizes the touch to fractions of the screen width and the keyboard height. Example: on a
     * 1080×1920 screen, (540, 384) gives (0.5, 0.5). A visible popup, space-bar cursor mode, or
     * the key grid then decides what was touched. Always returns true, so the container receives
     * the whole gesture.
     */
    public boolean onKeyTouch(View view, MotionEvent event) {
        float touchX = event.getX() / GraphicsUtils.screenWidth;
        float touchY = event.getY() / (GraphicsUtils.screenHeight * 0.4F);
        int[] indices = new int[]{-1, -1};
        boolean popupVisible = this.additionalKeyboardView.getVisibility() == View.VISIBLE;
        // The space key image is visible only while space-bar cursor mode is on. showPopupForKey
        // shows it, and release hides it.
        this.spaceKeyImage = (ImageView)this.activeRows.findViewById(R.id.space_key_imageview);
        boolean spaceDrag = this.spaceKeyImage.getVisibility() == View.VISIBLE;
        if (popupVisible) {
            indices = this.additionalKeyboard.findKeyIndex(touchX);
        } else if (spaceDrag) {
            if (this.getCurrentInputConnection() != null) {
                ExtractedText extractedText = this.getCurrentInputConnection().getExtractedText(new ExtractedTextRequest(), 0);
                // as when the space bar is held, an editor that extracts no text counts as empty;
                // offsets in the extracted text are moved by its start in the document
                int offset = extractedText != null && extractedText.text != null ? extractedText.startOffset + offsetForFraction(extractedText.text, touchX) : 0;
                this.getCurrentInputConnection().setSelection(offset, offset);
            } else if (this.inputListener != null) {
                this.inputListener.onCursorMoved(touchX);
            }
        } else {
            indices = this.currentLayout.locateKey(touchX, touchY);
        }

        if (this.lastTouchIndices == null) {
            this.lastTouchIndices = new int[2];
        }

        // Stored for showPopupForKey, which runs later from the handler.
        this.lastTouchIndices[0] = indices[0];
        this.lastTouchIndices[1] = indices[1];
        View touchedKey;
        // Popup keys are children of the popup row, found by index. Grid keys are found by the
        // view tagged with their Key object. Cursor and number modes highlight nothing.
        if (popupVisible) {
            touchedKey = ((LinearLayout)this.additionalKeyboardView.findViewById(R.id.additional_keyboard_view)).getChildAt(indices[0]);
        } else if (spaceDrag) {
            touchedKey = null;
        } else if (this.numberMode) {
            touchedKey = null;
        } else {
            touchedKey = this.activeRows.findViewWithTag(this.currentLayout.rows[indices[1]].keys[indices[0]]);
        }

        // An emo key keeps its highlight while the emoji panel is open, even after the finger
        // leaves it.
        boolean currentIsEmo = false;
        if (this.currentKey != null) {
            Object currentTag = this.currentKey.getTag();
            currentIsEmo = currentTag != null && currentTag instanceof KeyboardLayout.Key && ((KeyboardLayout.Key)currentTag).type.equalsIgnoreCase("emo");
        }

        if (this.currentKey != null && touchedKey != this.currentKey && (!currentIsEmo || this.emojiContainer.getVisibility() != View.VISIBLE)) {
            ((ImageView)this.currentKey.findViewById(R.id.key_background)).setImageResource(this.theme.keyBackgroundRes);
            ((ImageView)this.currentKey.findViewById(R.id.key_background)).setColorFilter(this.theme.keyColor, PorterDuff.Mode.MULTIPLY);
        }

        this.currentKey = touchedKey;
        // Touches on keys of type empty do nothing further.
        boolean emptyKey = indices[0] >= 0 && indices[1] >= 0 && this.currentLayout.rows[indices[1]].keys[indices[0]].type.equalsIgnoreCase("empty");

        if (!emptyKey) {
            Object touchedTag = null;
            if (touchedKey != null) {
                touchedTag = touchedKey.getTag();
            }

            boolean touchedIsEmo = touchedTag != null && touchedTag instanceof KeyboardLayout.Key && ((KeyboardLayout.Key)touchedTag).type.equalsIgnoreCase("emo");

            // The long press fires 500 ms after the press unless a release cancels it first.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                this.handler.postDelayed(this.longPressRunnable, 500L);
                this.numberMode = false;
                this.allowKeyPress = true;
            }

            if (touchedKey != null && !emptyKey) {
                // Keys whose foreground is a text view are animated while allowed. Icon keys, and
                // text keys after the gesture's first animation, get the selected background
                // instead.
                if (touchedIsEmo) {
                    if (this.pendingEmojiKey == null) {
                        this.pendingEmojiKey = touchedKey;
                    }
                } else if (touchedKey.findViewById(R.id.key_foreground) != null && touchedKey.findViewById(R.id.key_foreground) instanceof TextView && this.allowKeyPress) {
                    this.animateKeyPress(touchedKey);
                } else {
                    ((ImageView)touchedKey.findViewById(R.id.key_background)).setImageResource(this.theme.keySelectedRes);
                    ((ImageView)touchedKey.findViewById(R.id.key_background)).setColorFilter(this.theme.keySelectedColor, PorterDuff.Mode.MULTIPLY);
                }
            }

            // Keeps the popup's anchor key highlighted while the finger moves across the popup.
            if (this.popupAnchorKey != null && popupVisible) {
                ((ImageView)this.popupAnchorKey.findViewById(R.id.key_background)).setImageResource(this.theme.highlightedRes);
                ((ImageView)this.popupAnchorKey.findViewById(R.id.key_background)).setColorFilter(this.theme.specialColor, PorterDuff.Mode.SRC_IN);
            }

            // A negative row index with a key index means a popup key. Its label comes from
            // popupKeys, in shifted or normal form to match the layout. Anything else gets an
            // empty label.
            String keyText;
            if (indices[0] >= 0 && indices[1] >= 0) {
                if (this.currentLayout.isShifted()) {
                    keyText = this.currentLayout.rows[indices[1]].keys[indices[0]].shiftedLabel;
                } else {
                    keyText = this.currentLayout.rows[indices[1]].keys[indices[0]].label;
                }
            } else if (indices[0] >= 0 && indices[1] < 0 && this.popupKeys != null) {
                if (this.currentLayout.isShifted()) {
                    keyText = this.popupKeys[indices[0]].shiftedLabel;
                } else {
                    keyText = this.popupKeys[indices[0]].label;
                }
            } else {
                keyText = "";
            }

            boolean released;
            // Release restores backgrounds, hides the popup, cancels pending long-press and delete
            // posts, and leaves cursor mode.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                this.deleteHeld = false;
                if (this.currentKey != null && this.currentKey.findViewById(R.id.key_background) != null && !touchedIsEmo) {
                    ((ImageView)this.currentKey.findViewById(R.id.key_background)).setImageResource(this.theme.keyBackgroundRes);
                    ((ImageView)this.currentKey.findViewById(R.id.key_background)).setColorFilter(this.theme.keyColor, PorterDuff.Mode.MULTIPLY);
                }

                if (this.popupAnchorKey != null) {
                    ((ImageView)this.popupAnchorKey.findViewById(R.id.key_background)).setImageResource(this.theme.keyBackgroundRes);
                    ((ImageView)this.popupAnchorKey.findViewById(R.id.key_background)).setColorFilter(this.theme.keyColor, PorterDuff.Mode.MULTIPLY);
                    this.popupAnchorKey = null;
                }

                this.additionalKeyboardView.setVisibility(View.GONE);
                this.handler.removeCallbacks(this.longPressRunnable);
                this.handler.removeCallbacks(this.repeatDeleteRunnable);
                this.repeatScheduled = false;
                this.spaceCursorMode = false;
                this.activeRows.findViewById(R.id.space_key_imageview).setVisibility(View.INVISIBLE);
                // A release whose x or y normalizes to exactly 0 counts as not released, and
                // nothing is committed.
                released = touchX != 0.0F && touchY != 0.0F;
            } else {
                released = false;
            }

            // A delete key deletes once on ACTION_DOWN. It schedules the repeat once per hold, and
            // moves do not post again while repeatScheduled is true.
            if (indices[0] >= 0 && indices[1] >= 0 && event.getAction() != MotionEvent.ACTION_UP && this.currentLayout.rows[indices[1]].keys[indices[0]].type.equalsIgnoreCase("delete")) {
                this.deleteHeld = true;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    this.deleteBeforeCursor();
                }

                if (!this.repeating && !this.repeatScheduled) {
                    this.repeatScheduled = true;
                    this.handler.postDelayed(this.repeatDeleteRunnable, 200L);
                }
            } else if (released && !this.numberMode) {
                if (indices[0] >= 0 && indices[1] >= 0) {
                    if (!this.currentLayout.rows[indices[1]].keys[indices[0]].type.equalsIgnoreCase("empty")) {
                        // done sends an Enter press and release. The sound plays even without a
                        // connection.
                        if (this.currentLayout.rows[indices[1]].keys[indices[0]].type.equalsIgnoreCase("done")) {
                            if (this.getCurrentInputConnection() != null) {
                                this.getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                                this.getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
                            }

                            this.playRawSound(this.theme.soundName);
                        } else if (this.currentLayout.rows[indices[1]].keys[indices[0]].type.equalsIgnoreCase("emo")) {
                            // The emo key toggles the panel and gives itself the emoji highlight
                            // while the panel is open.
                            if (this.emojiContainer.getVisibility() != View.VISIBLE) {
                                this.emojiContainer.setVisibility(View.VISIBLE);
                                ((ImageView)touchedKey.findViewById(R.id.key_background)).setImageResource(this.theme.emoRes);
                                ((ImageView)touchedKey.findViewById(R.id.key_background)).setColorFilter(this.theme.emoColor, PorterDuff.Mode.SRC_IN);
                            } else {
                                this.emojiContainer.setVisibility(View.GONE);
                                ((ImageView)this.currentKey.findViewById(R.id.key_background)).setImageResource(this.theme.keyBackgroundRes);
                                ((ImageView)this.currentKey.findViewById(R.id.key_background)).setColorFilter(this.theme.keyColor, PorterDuff.Mode.MULTIPLY);
                            }

                            this.playRawSound(this.theme.soundName);
                        } else if (this.currentLayout.rows[indices[1]].keys[indices[0]].type.equalsIgnoreCase("keyboard")) {
                            if (this.getCurrentInputConnection() != null) {
                                // A service is not an activity, so starting an activity from it
                                // needs FLAG_ACTIVITY_NEW_TASK.
                                this.startActivity((new Intent(Intent.ACTION_MAIN)).addCategory(Intent.CATEGORY_INFO).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setComponent(new ComponentName(this.getApplicationContext(), MainActivity.class)));
                            }
                        } else if (this.currentLayout.rows[indices[1]].keys[indices[0]].type.equalsIgnoreCase("layout")) {
                            // While the emoji panel is open, the layout key only closes it and
                            // clears emo highlights in both views. It switches layouts only when
                            // the panel is closed.
                            if (this.emojiContainer.getVisibility() == View.VISIBLE) {
                                this.emojiContainer.setVisibility(View.GONE);
                                if (this.pendingEmojiKey != null) {
                                    ((ImageView)this.pendingEmojiKey.findViewById(R.id.key_background)).setImageResource(this.theme.keyBackgroundRes);
                                    ((ImageView)this.pendingEmojiKey.findViewById(R.id.key_background)).setColorFilter(this.theme.keyColor, PorterDuff.Mode.MULTIPLY);
                                    for (View emojiKey : this.letterView.emojiViews) {
                                        ((ImageView)emojiKey.findViewById(R.id.key_background)).setImageResource(this.theme.keyBackgroundRes);
                                        ((ImageView)emojiKey.findViewById(R.id.key_background)).setColorFilter(this.theme.keyColor, PorterDuff.Mode.MULTIPLY);
                                    }

                                    for (View emojiKey : this.symbolView.emojiViews) {
                                        ((ImageView)emojiKey.findViewById(R.id.key_background)).setImageResource(this.theme.keyBackgroundRes);
                                        ((ImageView)emojiKey.findViewById(R.id.key_background)).setColorFilter(this.theme.keyColor, PorterDuff.Mode.MULTIPLY);
                                    }
                                }
                            } else {
                                // Only modes 1 and 2 swap; any other value stays as it is.
                                if (this.layoutMode == 1) {
                                    this.layoutMode = 2;
                                } else if (this.layoutMode == 2) {
                                    this.layoutMode = 1;
                                }

                                this.updateLayout();
                            }

                            this.playRawSound(this.theme.soundName);
                        } else if (this.currentLayout.rows[indices[1]].keys[indices[0]].type.equalsIgnoreCase("caps")) {
                            // Cycles the shift state, then swaps the row set and icon to match.
                            this.toggleShiftState();
                            this.updateLayout();
                            this.playRawSound(this.theme.soundName);
                        } else if (keyText != null) {
                            if (this.getCurrentInputConnection() != null) {
                                this.getCurrentInputConnection().commitText(keyText, 1);
                            } else if (this.inputListener != null) {
                                this.inputListener.onTextCommitted(keyText);
                            }

                            this.playRawSound(this.theme.soundName);
                        }
                    }
                } else if (indices[0] >= 0 && indices[1] < 0 && keyText != null) {
                    if (this.getCurrentInputConnection() != null) {
                        this.getCurrentInputConnection().commitText(keyText, 1);
                    } else if (this.inputListener != null) {
                        this.inputListener.onTextCommitted(keyText);
                    }

                    this.playRawSound(this.theme.soundName);
                }
            }

            // In automatic shift, every event re-reads the editor's caps mode. An exact match with
            // sentence caps, or an empty or unextractable text, turns capitalization on. Without a
            // connection, the last value is kept.
            if (this.shiftState == 3) {
                if (this.getCurrentInputConnection() != null) {
                    if (this.getCurrentInputConnection().getCursorCapsMode(this.getCurrentInputEditorInfo().inputType) == InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) {
                        this.autoCapitalize = true;
                    } else {
                        this.autoCapitalize = false;
                    }

                    ExtractedText extractedText = this.getCurrentInputConnection().getExtractedText(new ExtractedTextRequest(), 0);
                    if (extractedText == null || extractedText.text == null || extractedText.text.length() == 0) {
                        this.autoCapitalize = true;
                    }
                }

                if (this.layoutMode == 1) {
                    this.updateLayout();
                }
            }
        }

        return true;
    }

    /**
     * Covers the key with an overlay copied from its background and label, hides the real key, and
     * scales the overlay to 2× over 100 ms. Afterwards the overlay is reset and the key shown
     * again. Calls during a running animation are ignored.
     */
    private void animateKeyPress(final View key) {
        if (!this.animatingKeyPress) {
            this.animatingKeyPress = true;
            // The key's x plus its row's y places the overlay over the key inside the root layout.
            View parent = (View)key.getParent();
            this.keyPressOverlay.setLayoutParams(new RelativeLayout.LayoutParams(key.getWidth(), key.getHeight()));
            ImageView keyBackground = (ImageView)key.findViewById(R.id.key_background);
            ImageView overlayBackground = (ImageView)this.keyPressOverlay.findViewById(R.id.key_background);
            // The overlay's child views are created on the first animation and reused after that.
            // findViewById finds them by the same ids as the key's own children.
            if (overlayBackground == null) {
                overlayBackground = new ImageView(this.context);
                overlayBackground.setId(R.id.key_background);
                overlayBackground.setLayoutParams(keyBackground.getLayoutParams());
                this.keyPressOverlay.addView(overlayBackground);
            }

            overlayBackground.setScaleType(keyBackground.getScaleType());
            overlayBackground.setImageDrawable(keyBackground.getDrawable());
            // ImageView.getColorFilter and ViewPropertyAnimator.withEndAction need API 16. Older
            // devices skip the filter copy and use a listener instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                overlayBackground.setColorFilter(keyBackground.getColorFilter());
            }

            TextView keyLabel = (TextView)key.findViewById(R.id.key_foreground);
            TextView overlayLabel = (TextView)this.keyPressOverlay.findViewById(R.id.key_foreground);
            if (overlayLabel == null) {
                overlayLabel = new TextView(this.context);
                overlayLabel.setId(R.id.key_foreground);
                overlayLabel.setLayoutParams(keyLabel.getLayoutParams());
                this.keyPressOverlay.addView(overlayLabel);
            }

            overlayLabel.setText(keyLabel.getText());
            overlayLabel.setTypeface(keyLabel.getTypeface());
            overlayLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, keyLabel.getTextSize());
            overlayLabel.setTextColor(keyLabel.getCurrentTextColor());
            overlayLabel.setGravity(keyLabel.getGravity());
            key.setVisibility(View.INVISIBLE);
            this.keyPressOverlay.setX(key.getX());
            this.keyPressOverlay.setY(parent.getY() + key.getY());
            this.keyPressOverlay.setVisibility(View.VISIBLE);
            ViewPropertyAnimator animator = this.keyPressOverlay.animate();
            animator.scaleX(2.0F).scaleY(2.0F).setDuration(100L);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                animator.withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        CustomIME.this.keyPressOverlay.setVisibility(View.INVISIBLE);
                        CustomIME.this.keyPressOverlay.setScaleX(1.0F);
                        CustomIME.this.keyPressOverlay.setScaleY(1.0F);
                        key.setVisibility(View.VISIBLE);
                        CustomIME.this.animatingKeyPress = false;
                        // Clearing allowKeyPress makes further keys in this gesture use the
                        // selected background, until the next ACTION_DOWN.
                        CustomIME.this.allowKeyPress = false;
                    }
                });
            } else {
                animator.setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator endedAnimator) {
                        CustomIME.this.keyPressOverlay.setVisibility(View.INVISIBLE);
                        CustomIME.this.keyPressOverlay.setScaleX(1.0F);
                        CustomIME.this.keyPressOverlay.setScaleY(1.0F);
                        key.setVisibility(View.VISIBLE);
                        CustomIME.this.animatingKeyPress = false;
                        CustomIME.this.allowKeyPress = false;
                    }
                });
            }

            animator.start();
        }

    }

    /**
     * Shows exactly one row set and points currentLayout, currentView and activeRows at it. In
     * symbol mode, the shift state and the caps icon are left alone.
     */
    private void updateLayout() {
        this.hideAllRows();
        switch(this.layoutMode) {
        case 2:
            this.symbolRows.setVisibility(View.VISIBLE);
            this.currentLayout = this.symbolLayout;
            this.currentView = this.symbolView;
            this.activeRows = this.symbolRows;
            break;
        default:
            this.currentLayout = this.defaultLayout;
            this.currentView = this.letterView;
            switch(this.shiftState) {
            case 1:
                this.currentLayout.setShifted(false);
                this.activeRows = this.letterRows;
                this.letterRows.setVisibility(View.VISIBLE);
                break;
            case 2:
                this.currentLayout.setShifted(true);
                this.activeRows = this.shiftRows;
                this.shiftRows.setVisibility(View.VISIBLE);
                break;
            default:
                // In automatic shift, autoCapitalize decides both the layout's shifted flag and
                // which rows are shown.
                this.defaultLayout.setShifted(this.autoCapitalize);
                if (this.autoCapitalize) {
                    this.activeRows = this.shiftRows;
                    this.shiftRows.setVisibility(View.VISIBLE);
                } else {
                    this.activeRows = this.letterRows;
                    this.letterRows.setVisibility(View.VISIBLE);
                }
            }

            // Must follow the activeRows assignment, since the caps icon is looked up in the rows
            // now shown.
            this.updateShiftIcon();
        }

    }

    private void hideAllRows() {
        this.letterRows.setVisibility(View.GONE);
        this.shiftRows.setVisibility(View.GONE);
        this.symbolRows.setVisibility(View.GONE);
    }

    /**
     * Cycles automatic (3) to lower (1) to upper (2) and back to automatic. Any other value goes
     * to automatic.
     */
    private void toggleShiftState() {
        switch(this.shiftState) {
        case 1:
            this.shiftState = 2;
            break;
        case 3:
            this.shiftState = 1;
            break;
        default:
            this.shiftState = 3;
        }

    }

    /**
     * The default branch covers automatic mode, shown with the first-letter icon.
     */
    private void updateShiftIcon() {
        switch(this.shiftState) {
        case 1:
            ((ImageView)this.activeRows.findViewById(R.id.caps_key_imageview)).setImageResource(R.drawable.symbol_case_lower);
            break;
        case 2:
            ((ImageView)this.activeRows.findViewById(R.id.caps_key_imageview)).setImageResource(R.drawable.symbol_case_upper);
            break;
        default:
            ((ImageView)this.activeRows.findViewById(R.id.caps_key_imageview)).setImageResource(R.drawable.symbol_case_first);
        }

    }

    /**
     * Runs 500 ms after a press that has not been released, using the last touched key. A key with
     * sub keys opens the popup. A space key enters cursor mode with the caret in the middle of the
     * text. A number key commits a stored shortcut. subKeys must not be null, since its length is
     * read first.
     */
    private void showPopupForKey() {
        this.popupAnchorKey = this.currentKey;
        this.popupKeys = this.currentLayout.rows[this.lastTouchIndices[1]].keys[this.lastTouchIndices[0]].subKeys;
        if (this.popupKeys.length > 0 && this.popupAnchorKey != null) {
            this.additionalKeyboard.showKeys(this.context, this.currentKey, this.popupKeys, this.currentLayout.isShifted(), this.theme);
            ((ImageView)this.popupAnchorKey.findViewById(R.id.key_background)).setImageResource(this.theme.highlightedRes);
            ((ImageView)this.popupAnchorKey.findViewById(R.id.key_background)).setColorFilter(this.theme.specialColor, PorterDuff.Mode.SRC_IN);
        } else if (this.currentLayout.rows[this.lastTouchIndices[1]].keys[this.lastTouchIndices[0]].type.equalsIgnoreCase("space")) {
            this.spaceCursorMode = true;
            this.activeRows.findViewById(R.id.space_key_imageview).setVisibility(View.VISIBLE);
            if (this.getCurrentInputConnection() != null) {
                ExtractedText extractedText = this.getCurrentInputConnection().getExtractedText(new ExtractedTextRequest(), 0);
                if (extractedText != null && extractedText.text != null) {
                    this.spaceTextLength = extractedText.text.length();
                } else {
                    this.spaceTextLength = 0;
                }

                // Example: 11 characters give 5. If index 5 is the low half of a surrogate pair,
                // the caret moves back to 4 so the pair is not split. The start offset then turns
                // this into a document position.
                int middle = this.spaceTextLength / 2;
                if (middle > 0 && Character.isLowSurrogate(extractedText.text.charAt(middle))) {
                    middle--;
                }

                if (extractedText != null) {
                    middle += extractedText.startOffset;
                }

                this.getCurrentInputConnection().setSelection(middle, middle);
            }
        } else if (this.currentLayout.rows[this.lastTouchIndices[1]].keys[this.lastTouchIndices[0]].type.equalsIgnoreCase("number")) {
            // numberMode also suppresses the commit on release and the key highlight for the rest
            // of the gesture.
            this.numberMode = true;
            // The label must parse as an integer. "1" to "9" map to indexes 0 to 8, and "0" maps
            // to 10 and then index 9.
            int shortcutIndex = Integer.parseInt(this.currentLayout.rows[this.lastTouchIndices[1]].keys[this.lastTouchIndices[0]].label);
            if (shortcutIndex == 0) {
                shortcutIndex = 10;
            }

            shortcutIndex--;
            this.theme.loadShortcuts();
            if (this.getCurrentInputConnection() != null) {
                this.getCurrentInputConnection().commitText(this.theme.shortcuts[shortcutIndex], 1);
            } else if (this.inputListener != null) {
                this.inputListener.onTextCommitted(this.theme.shortcuts[shortcutIndex]);
            }
        }
    }

    @Override
    public void onWindowHidden() {
        super.onWindowHidden();
        // Persists the emoji usage history whenever the keyboard window hides.
        this.history.save();
    }

    /**
     * Rebuilds first if the orientation changed, then reloads the emoji history into the panel's
     * layout and refreshes its first page, so recent emoji are current when the keyboard opens.
     */
    @Override
    public boolean onShowInputRequested(int flags, boolean configChange) {
        if (rebuildRequested) {
            this.setInputView(this.onCreateInputView());
        }

        if (this.emojiPanel != null && this.emojiPanel.freqImage != null) {
            this.history.load(this.context, this.emojiPanel.emoLayout);
            this.emojiPanel.refreshFirstPage(this.theme);
        }

        return super.onShowInputRequested(flags, configChange);
    }

    /**
     * Vibrates, then plays the raw resource named by the theme. getIdentifier returns 0 for an
     * unknown name, in which case there is only the vibration.
     */
    private void playRawSound(String soundName) {
        this.vibrateOnKey();
        int soundId = this.context.getResources().getIdentifier(soundName, "raw", this.context.getPackageName());
        if (soundId > 0) {
            this.playResourceSound(soundId);
        }

    }

    private void vibrateOnKey() {
        if (this.theme.vibrationOn) {
            if (this.vibrator == null) {
                this.vibrator = (Vibrator)this.context.getSystemService(Context.VIBRATOR_SERVICE);
            }

            // A 28 ms pulse, only when the theme enables vibration. The vibrator service is
            // fetched on first use.
            this.vibrator.vibrate(28L);
        }

    }

    /**
     * The previous player is released before each new one is created, so at most one click player
     * exists at a time.
     */
    private void playResourceSound(int soundId) {
        if (this.clickPlayer != null) {
            this.clickPlayer.reset();
            this.clickPlayer.release();
            this.clickPlayer = null;
        }

        this.clickPlayer = MediaPlayer.create(this.context, soundId);
        this.clickPlayer.setLooping(false);
        this.clickPlayer.start();
    }

    /**
     * Deletes what deleteLengthBefore measures before the caret, so surrogate pairs, keycap
     * sequences and flag pairs go in one step. Without a connection, the listener is told one
     * deletion. The click plays on every path.
     */
    private void deleteBeforeCursor() {
        if (this.getCurrentInputConnection() != null) {
            ExtractedText extractedText = this.getCurrentInputConnection().getExtractedText(new ExtractedTextRequest(), 0);
            if (extractedText == null) {
                // an editor that extracts no text gets a delete key press instead
                this.getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                this.getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            } else {
                int selectionStart = extractedText.selectionStart;
                int deleteLength = deleteLengthBefore(extractedText.text, selectionStart);
                if (deleteLength > 0) {
                    // deleteSurroundingText with an after-length of 0 removes only the measured
                    // characters before the cursor.
                    this.getCurrentInputConnection().deleteSurroundingText(deleteLength, 0);
                }
            }
        } else if (this.inputListener != null) {
            this.inputListener.onDeleteCount(1);
        }

        this.playRawSound(this.theme.soundName);
    }

    // Keycap sequences and flag pairs are removed together with the code point before them.
    // selectionStart is counted from the start of the text given, as in extracted text.
    public static int deleteLengthBefore(CharSequence text, int selectionStart) {
        int cursor = selectionStart;
        int length;
        if (text.length() > 0 && cursor > 0 && cursor <= text.length()) {
            int codePoint = Character.codePointBefore(text, cursor);
            length = Character.charCount(codePoint);
            if (codePoint == KEYCAP_COMBINER || codePoint >= REGIONAL_INDICATOR_START && codePoint <= REGIONAL_INDICATOR_END) {
                int previous = cursor - length;
                length = Character.charCount(Character.codePointBefore(text, previous >= 1 ? previous : 1)) + length;
            }
        } else {
            length = 0;
        }

        return length;
    }

    // Maps a horizontal fraction of the space bar to a text offset; the outer 10% on each side snap to the ends.
    public static int offsetForFraction(CharSequence text, float fraction) {
        int offset;
        if (fraction < 0.1F) {
            offset = 0;
        } else if (fraction > 0.9F) {
            offset = text.length();
        } else {
            // Example: length 50 and fraction 0.5 give (int)(50 × 0.4 / 0.8) = 25. 0.05 gives 0,
            // and 0.95 gives 50.
            offset = (int)(text.length() * (fraction - 0.1) / 0.8F);
        }

        // If the offset lands on the low half of a surrogate pair, it moves back one, so the caret
        // sits before the pair.
        return offset > 0 && offset < text.length() && Character.isLowSurrogate(text.charAt(offset)) ? offset - 1 : offset;
    }

    /**
     * Applies only in automatic shift; otherwise the call has no effect. Outside letter mode the
     * value is stored and used by the next updateLayout.
     */
    public void setAutoCapitalize(boolean enabled) {
        if (this.shiftState == 3) {
            this.autoCapitalize = enabled;
            if (this.layoutMode == 1) {
                this.updateLayout();
            }
        }

    }

    static {
        // Parsed from hexadecimal text once, when the class loads.
        KEYCAP_COMBINER = Integer.parseInt("20E3", 16);
        REGIONAL_INDICATOR_START = Integer.parseInt("1F1E6", 16);
        REGIONAL_INDICATOR_END = Integer.parseInt("1F1FF", 16);
        rebuildRequested = false;
    }

    /**
     * Callbacks used when the keyboard has no input connection. Each action that would go to an
     * editor comes here instead.
     */
    public interface KeyListener {
        void onTextCommitted(String text);

        /**
         * Each delete in the code shown reports 1, whatever number of chars deleteLengthBefore
         * would remove.
         */
        void onDeleteCount(int count);

        /**
         * Receives the raw horizontal touch fraction of the screen width, not an offset from
         * offsetForFraction.
         */
        void onCursorMoved(float fraction);
    }
}
