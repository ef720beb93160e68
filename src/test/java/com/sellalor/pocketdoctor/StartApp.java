/*
 * Runs the app from its launcher activity in Robolectric and reports the screen it lands on, using
 * a 360 by 640 dp window and native graphics so the screen can really be drawn. The splash
 * activity is built first, then the test waits for the intent it starts and builds that activity
 * from the intent's class name. After the screen's requests settle, it prints the visible text
 * views and writes the decor view as a PNG.
 */
package com.sellalor.pocketdoctor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellalor.pocketdoctor.activity.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the README's start command. Starts the app as Android does (the manifest's application,
 * then the launcher activity) against the backend stand-in, follows it to the screen it lands on,
 * prints that screen's activity and texts and draws it to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("started " + splash.getClass().getName());
        Intent[] next = new Intent[1];
        // The assignment inside the lambda keeps the intent it found, because next() hands out
        // each started intent only once.
        waitFor(() -> (next[0] = next()) != null);
        // The class comes from the intent, so whichever screen the splash chooses is the one
        // started.
        Activity screen = Robolectric.buildActivity(
                Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
        // This waits for the screen's first replies, so the printed texts show loaded data, not
        // placeholders.
        settle();
        System.out.println("landed on " + screen.getClass().getName());
        View root = screen.getWindow().getDecorView();
        print(root);
        // The window size comes from the w360dp-h640dp qualifiers, so the bitmap matches that
        // screen; ARGB_8888 keeps full colour with alpha.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream cannot be opened.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("drawn to " + png.getAbsolutePath());
    }

    private static void print(View v) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty text prints its hint in brackets, so empty fields still show what they are
            // for; a missing hint prints [null].
            System.out.println("  " + t.getClass().getSimpleName() + ": " + (t.getText().length() > 0 ? t.getText() : "[" + t.getHint() + "]"));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
