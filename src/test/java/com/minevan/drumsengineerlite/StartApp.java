/*
 * Serves both as the app's launch command and as the shared start-up helper for the other tests.
 * start builds MainActivity and then finishes loading sounds for whichever mode soundPoolMode
 * selects. loadSounds waits in real time for the background loading, then completes it as a device
 * would.
 */
package com.minevan.drumsengineerlite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: launches MainActivity under Robolectric, completes the sound loads as the
 * phone would, and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w900dp-h800dp")
public class StartApp {
    static MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        loadSounds(activity);
        return activity;
    }

    /** The host's part: SoundPool reports each load complete once its background task has run. */
    static void loadSounds(MainActivity activity) throws Exception {
        // Waits up to 200 × 10 ms for soundIds to reach 17.
        for (int i = 0; i < 200 && MainActivity.soundIds.size() < 17 && MainActivity.soundPoolMode; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Drains anything posted after the loop ended.
        shadowOf(Looper.getMainLooper()).idle();
        // Reports d35 to d51 as loaded, as SoundPool does on a device.
        if (MainActivity.soundPoolMode)
            for (int i = 35; i <= 51; i++)
                shadowOf(MainActivity.soundPool).notifyResourceLoaded(MainActivityTest.rawId(activity, "d" + i), true);
        else
            for (int i = 0; i < 200 && !MainActivity.soundsReady; i++) {
                // AudioEngine mode needs no notification; this waits up to 2 s for soundsReady.
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
    }

    @Test
    public void run() throws Exception {
        View root = start().getWindow().getDecorView();
        // Runs pending layout so the view has its size before drawing.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Native graphics mode makes this draw real pixels.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
