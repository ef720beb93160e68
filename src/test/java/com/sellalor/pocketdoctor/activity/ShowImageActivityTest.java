/*
 * Tests the full-screen picture viewer. It writes a small PNG into the app's picture directory and
 * opens the viewer on that path. It then pinches with two fingers and checks that the image matrix
 * scale grew, taps once, and checks that the screen closes. Touch events are built by hand with
 * explicit pointer ids and coordinates. The main looper is advanced between gestures so queued
 * handling runs.
 */
package com.sellalor.pocketdoctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.sellalor.pocketdoctor.AppTest;
import com.sellalor.pocketdoctor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The picture viewer drawn with native graphics, as the start command draws. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowImageActivityTest extends AppTest {

    /** A touch event with one finger at each x (y 200). */
    private static MotionEvent touch(long down, int action, float... xs) {
        // xs may hold one or two fingers only, since the pointer id array gives just ids 0 and 1.
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xs[i];
            pc[i].y = 200;
        }
        // The event time is now and the down time is the gesture's start. The trailing arguments
        // are meta state 0, x and y precision 1, and device id, edge flags, source and flags all
        // 0.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xs.length, new int[]{0, 1}, pc, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void showsPictureFromFileDirTwoFingersZoomAndTapCloses() throws Exception {
        String dir = PocketDoctorApplication.getInstance().getFileDir();
        // getFileDir is the app's files directory plus pics/, so the test picture lands where the
        // viewer's pictures are kept.
        assertEquals(RuntimeEnvironment.getApplication().getFilesDir().getPath() + "/pics/", dir);
        File file = new File(dir, "case.png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // The bitmap is 40 pixels wide, and that width is checked below to show the viewer decoded
        // this exact file.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ShowImageActivity a = start(ShowImageActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ShowImageActivity.class).putExtra("image", file.getPath()));
        ImageView iv = (ImageView) a.findViewById(R.id.show_webimage_imageview);
        waitFor(() -> iv.getDrawable() instanceof BitmapDrawable);
        assertEquals(40, ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth());

        long down = SystemClock.uptimeMillis();
        // Shifting 1 into the pointer index bits marks the second finger, index 1, as the one
        // going down or up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        iv.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 100));
        iv.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | second, 100, 300));
        // Each move spreads the fingers. Step 1 puts them at 85 and 360, 275 apart, and step 5 at
        // 25 and 600, 575 apart, against 200 at the start. That is about 2.9 times wider, well
        // over the 1.5 scale asserted.
        for (int step = 1; step <= 5; step++) {
            // The pause gives each move a later event time than the one before.
            SystemClock.sleep(20);
            iv.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 100 - step * 15, 300 + step * 60));
        }
        iv.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | second, 25, 600));
        iv.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 25));
        float[] m = new float[9];
        iv.getImageMatrix().getValues(m);
        assertTrue("scale " + m[Matrix.MSCALE_X], m[Matrix.MSCALE_X] > 1.5f);
        assertFalse(a.isFinishing());

        // The main looper is advanced a second before the tap so the tap's timing stands apart
        // from the pinch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        down = SystemClock.uptimeMillis();
        iv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 150, 200, 0));
        iv.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 150, 200, 0));
        // The looper is idled again so any delayed tap handling runs before the finish check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(a.isFinishing());
    }
}
