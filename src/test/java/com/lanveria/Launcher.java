/*
 * Writes two PNG screenshots and asserts nothing, so the test fails only if start-up, rendering or
 * writing throws. The wait for the loading overlay stops after 200 idle steps of 100 ms, 20
 * seconds of looper time. The settings shot is saved whether or not the overlay has gone by then.
 * The keyboard is driven through the service calls directly, without ImeHarness.
 */
package com.lanveria;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.ImageServer;

/**
 * Starts the app under Robolectric, its host here (README: mvn test -Dtest=Launcher): the loopback image server, then
 * MainActivity through create, start and resume; once the loading overlay is gone it saves target/screen-settings.png.
 * It then binds CustomIME to an EditText of that activity and saves target/screen-keyboard.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        ImageServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        for (int i = 0; i < 200 && decor.findViewWithTag("loading_manager_tag") != null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        save(decor, decor.getWidth(), decor.getHeight(), "target/screen-settings.png");

        EditText field = new EditText(activity);
        // addContentView keeps the settings screen and adds the field to it.
        activity.addContentView(field, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        field.requestFocus();
        CustomIME ime = Robolectric.buildService(CustomIME.class).create().get();
        EditorInfo info = new EditorInfo();
        ((InputMethod) ime.onCreateInputMethodInterface()).startInput(field.onCreateInputConnection(info), info);
        info.packageName = activity.getPackageName();
        // The view returned by onCreateInputView is the one drawn. onStartInputView follows it,
        // and idling then runs the work they post before the capture.
        View keyboard = ime.onCreateInputView();
        ime.onStartInputView(info, false);
        shadowOf(Looper.getMainLooper()).idle();
        save(keyboard, GraphicsUtils.screenWidth, ime.keyboardHeight, "target/screen-keyboard.png");
    }

    /**
     * Measures and lays out the view at exactly the given size, then draws it into an ARGB_8888
     * bitmap; PNG ignores the quality value of 100. The target directory must already exist, or
     * FileOutputStream throws.
     */
    private static void save(View view, int width, int height, String path) throws Exception {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Launcher: saved " + path + " (" + width + "x" + height + ")");
    }
}
