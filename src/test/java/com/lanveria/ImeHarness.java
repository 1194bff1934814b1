/*
 * Drives CustomIME for the tests. It creates the IME as a Robolectric service, starts input on a
 * fresh field of a started activity, and sizes rootView to the screen width and keyboardHeight.
 * Key labels become touch points through the current layout's key and row thresholds. Touches are
 * real MotionEvents dispatched to keyboardContainer or another given view. Time moves only when
 * the main looper is idled, so taps and holds idle for fixed spans to let posted work run. Call
 * bind again for a new editor type or package, and call layout after any rebuild of rootView.
 */
package com.lanveria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import java.time.Duration;
import java.util.concurrent.Executor;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.util.DataSource;

/** Binds CustomIME to an EditText of a started activity and touches its keys. */
class ImeHarness {
    /**
     * The activity is set up through create, start and resume, so it has a window whose view root
     * can take focus.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final CustomIME ime;
    EditText field;

    ImeHarness() {
        // Robolectric's MediaPlayer plays any clip for a second; the emoji pages render at once.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // The input view is built before the first bind, because bind starts that view and lays
        // out rootView.
        ime = Robolectric.buildService(CustomIME.class).create().get();
        ime.onCreateInputView();
        // Sentence capitalisation makes the empty field open on the first-letter rows, which
        // several tests assume.
        bind(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES, null);
    }

    /** Starts input on a new field, as the system does when the user focuses it. */
    void bind(int inputType, String packageName) {
        // Each bind makes a new field, and setContentView replaces the old one, so text and
        // selection start empty.
        field = new EditText(activity);
        field.setInputType(inputType);
        activity.setContentView(field);
        // Window focus is then delivered to the view root, so the field is focused inside a
        // focused window.
        field.requestFocus();
        ((ShadowViewRootImpl) Shadow.extract(field.getViewRootImpl())).callWindowFocusChanged(true);
        // onCreateInputConnection fills the EditorInfo from the field's input type. The package
        // name is set only after startInput and before onStartInputView reads it; a null argument
        // means the activity's own package.
        EditorInfo info = new EditorInfo();
        ((InputMethod) ime.onCreateInputMethodInterface()).startInput(field.onCreateInputConnection(info), info);
        info.packageName = packageName != null ? packageName : activity.getPackageName();
        ime.onStartInputView(info, false);
        layout();
    }

    /**
     * Idles first so posted work runs, then measures and lays out rootView at exactly the screen
     * width by keyboardHeight, since no window sizes it.
     */
    void layout() {
        idle(Duration.ZERO);
        View root = ime.rootView;
        root.measure(View.MeasureSpec.makeMeasureSpec(GraphicsUtils.screenWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(ime.keyboardHeight, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, GraphicsUtils.screenWidth, ime.keyboardHeight);
    }

    /**
     * Advances the paused main looper's clock and runs every task due within the duration;
     * Duration.ZERO runs only the tasks already due.
     */
    static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Centre of the visible key with this label (either case) or type, in keyboard pixels. */
    float[] point(String labelOrType) {
        // Rows are scanned top to bottom by visible row. The last visible row reads
        // rows[currentRow], the selected last-row layer, while rowThresholds stay indexed by
        // visible row.
        KeyboardLayout layout = ime.currentLayout;
        for (int row = 0; row < layout.rowCount; row++) {
            int r = row == layout.rowCount - 1 ? layout.currentRow : row;
            KeyboardLayout.Key[] keys = layout.rows[r].keys;
            for (int k = 0; k < keys.length; k++) {
                // A key matches by label, by shifted label, or, when it has no label, by type,
                // such as delete or caps.
                if (labelOrType.equals(keys[k].label) || labelOrType.equals(keys[k].shiftedLabel)
                        || keys[k].label == null && labelOrType.equals(keys[k].type)) {
                    // keyThresholds hold each key's right edge as a fraction of the width, so a
                    // key spans from the previous threshold (or 0) to its own. For example, with
                    // thresholds 0.1, 0.2 and 0.3, key 2 is centred at 0.25 of screenWidth. Rows
                    // work the same way against keyboardHeight.
                    float left = k == 0 ? 0 : layout.keyThresholds[r].values[k - 1];
                    float top = row == 0 ? 0 : layout.rowThresholds[row - 1];
                    return new float[] {(left + layout.keyThresholds[r].values[k]) / 2 * GraphicsUtils.screenWidth,
                            (top + layout.rowThresholds[row]) / 2 * ime.keyboardHeight};
                }
            }
        }
        throw new AssertionError("no key " + labelOrType);
    }

    /**
     * Down time and event time are both now, the coordinates are local to the view, and the event
     * is recycled after dispatch.
     */
    void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    void touch(int action, float[] p) {
        touch(ime.keyboardContainer, action, p[0], p[1]);
    }

    /**
     * Each key gets a down and an up at its centre, followed by 150 ms of idle time, so delayed
     * work from one key settles before the next.
     */
    void tap(String... keys) {
        for (String key : keys) {
            float[] p = point(key);
            touch(MotionEvent.ACTION_DOWN, p);
            touch(MotionEvent.ACTION_UP, p);
            idle(Duration.ofMillis(150));
        }
    }

    /** Presses the key and keeps it down past the long-press delay. */
    float[] hold(String key) {
        float[] p = point(key);
        touch(MotionEvent.ACTION_DOWN, p);
        idle(Duration.ofMillis(500));
        // Returns the point so the caller can drag from it or release there.
        return p;
    }

    String text() {
        return field.getText().toString();
    }
}
