/*
 * Checks the first-run timing calibration against the saved preferences. A run that completes
 * saves calibrate2 as false together with the measured correction, and a later start reads those
 * values back. A run whose measurement falls out of range saves nothing and reports failure. The
 * first and third tests differ in tempo and in whether SystemClock.sleep takes real time, and that
 * timing decides the outcome.
 */
package com.minevan.drumsengineerlite;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {

    /** The host's part: on a phone SystemClock.sleep takes real time, as the calibration measures it. */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class RealSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) { }
            // Moves Robolectric's paused clock by the same amount, so uptimeMillis agrees with the
            // real time just slept.
            advanceBy(Duration.ofMillis(millis));
        }
    }

    @After
    public void resetSettings() {
        // bpm is static; it is reset so the 480 set below doesn't reach later tests.
        MainActivity.bpm = 120;
    }

    static SharedPreferences preferences() {
        // The same default preferences that onCreate reads.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    @Config(shadows = RealSleep.class)
    public void firstPlaybackCalibratesSavesAndStops() throws Exception {
        MainActivity activity = StartApp.start();
        assertTrue(MainActivity.calibrating);
        // At 480 bpm a sixteenth is 60000/480/4 ≈ 31 ms, so the calibration ends well inside the
        // 1.5 s wait.
        MainActivity.bpm = 480;
        Button button = activity.findViewById(R.id.button9);
        button.performClick();
        assertTrue(ShadowToast.showedToast("Calibration is running. Please wait..."));
        // Real time passes here, so the calibration thread runs while its posted UI work is
        // drained.
        MainActivityTest.idleFor(1500);
        assertFalse(MainActivity.calibrating);
        assertFalse(preferences().getBoolean("calibrate2", true));
        // The correction is saved as a string and must equal the value now held in memory.
        assertEquals(String.valueOf(MainActivity.timingCorrection), preferences().getString("timingcorrection1", null));
        assertEquals("Start", button.getText().toString());
        // Calibration also ends the playback, not only the measuring.
        assertFalse(activity.drumTask.running);
    }

    @Test
    public void laterStartUsesTheSavedCorrection() {
        preferences().edit().putBoolean("calibrate2", false).putString("timingcorrection1", "7").commit();
        // Only onCreate matters here, so no sounds are loaded.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(MainActivity.calibrating);
        assertEquals(7, MainActivity.timingCorrection);
        TextView tvct = activity.findViewById(R.id.tvDCT);
        assertEquals(View.VISIBLE, tvct.getVisibility());
        assertEquals("Timing correction: 7ms", tvct.getText().toString());
    }

    @Test
    public void averageOutsideTheRangeSavesNothing() throws Exception {
        // Robolectric's own sleep takes no real time, so every step seems a whole step early.
        MainActivity activity = StartApp.start();
        Button button = activity.findViewById(R.id.button9);
        button.performClick();
        MainActivityTest.idleFor(1500);
        assertFalse(MainActivity.calibrating);
        // Neither key is written, so the next start calibrates again.
        assertFalse(preferences().contains("calibrate2"));
        assertFalse(preferences().contains("timingcorrection1"));
        assertEquals(0, MainActivity.timingCorrection);
        assertTrue(ShadowToast.showedToast("Calibration is unsuccessfull. Please try again."));
        assertEquals("Start", button.getText().toString());
    }
}
