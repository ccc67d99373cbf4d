/*
 * Drives MainActivity under Robolectric through start-up, the certificate check, playback, label
 * previews, the tempo picker and the AudioEngine path. Playback runs on real background threads,
 * so tests alternate real sleeps with draining the main looper through idleFor. The playback tests
 * call noCalibration first, so that Start plays the pattern instead of calibrating. SoundPool
 * results are checked through Robolectric's record of played resources, and AudioEngine output
 * through an AudioTrack write listener.
 */
package com.minevan.drumsengineerlite;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowProcess;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void resetSettings() {
        // Statics persist between tests; this restores the defaults that these tests change.
        MainActivity.bpm = 120;
        MainActivity.soundPoolMode = true;
        MainActivity.melodyStyle = "GROOVE";
    }

    static void idleFor(long ms) throws Exception {
        // A wall-clock deadline: the loop spends real time, which lets background threads post
        // their work.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Runs whatever those threads have posted to the UI thread so far.
            shadowOf(Looper.getMainLooper()).idle();
            // A short real pause so background threads make progress between drains.
            Thread.sleep(5);
        }
        // One last drain for work posted after the deadline check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void noCalibration() {
        // With calibrate2 saved as false, onCreate leaves calibrating off.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("calibrate2", false).commit();
    }

    static int rawId(MainActivity activity, String key) {
        // Looks up raw ids by name, such as d35, matching what SoundPool was asked to load.
        return activity.getResources().getIdentifier(key, "raw", activity.getPackageName());
    }

    @Test
    public void startShowsNineTracksAndLoadsTheKit() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Before loadSounds no load has completed, so the status line still shows the loading
        // text.
        assertFalse(MainActivity.soundsReady);
        assertEquals("Loading sounds…", ((TextView) activity.findViewById(R.id.tv_DE)).getText().toString());
        StartApp.loadSounds(activity);
        assertEquals(9, activity.labelsLayout.getChildCount());
        assertEquals(9, activity.stepsLayout.getChildCount());
        assertEquals("KICK", MainActivity.tracks.get(0).trackView.label.getText().toString());
        assertEquals("RIDE", MainActivity.tracks.get(8).trackView.label.getText().toString());
        // The default stepCount of 16.
        assertEquals(16, MainActivity.tracks.get(0).steps.size());
        assertTrue(MainActivity.soundsReady);
        // The status text changes once loading completes.
        assertEquals("© Example Studio", ((TextView) activity.findViewById(R.id.tv_DE)).getText().toString());
    }

    @Test
    public void wrongCertificateEndsTheProcessUnlessDebuggable() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Replaces the installed signing certificate with one that cannot match.
        shadowOf(pm).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signatures =
                new Signature[]{new Signature("3082deadbeef")};
        // With the debuggable flag set, the check lets the activity run.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        RuntimeEnvironment.getApplication().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        // The same signature without the flag: the process is killed.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void playbackPlaysTickedStepsOfOnTracksUntilStopped() throws Exception {
        noCalibration();
        MainActivity activity = StartApp.start();
        DrumTrack kick = MainActivity.tracks.get(0), snare = MainActivity.tracks.get(1);
        for (int step : new int[]{0, 4, 8, 12})
            kick.steps.get(step).checkBox.setChecked(true);
        snare.steps.get(4).checkBox.setChecked(true);
        snare.steps.get(12).checkBox.setChecked(true);
        // stepsText mirrors the checkboxes, one digit per step, with 1 for ticked.
        assertEquals("1 0 0 0 1 0 0 0 1 0 0 0 1 0 0 0", kick.stepsText);
        // Turns the snare row off; its ticks stay, but they must not sound.
        snare.trackView.toggleButton.performClick();
        assertFalse(snare.trackView.on);
        Button button = activity.findViewById(R.id.button9);
        button.performClick();
        assertEquals("Stop", button.getText().toString());
        // At 120 bpm a sixteenth is 125 ms, so 1.2 s covers about nine steps and reaches kick
        // steps 0, 4 and 8.
        idleFor(1200);
        button.performClick();
        // Lets the task finish and post its end to the UI thread.
        idleFor(300);
        assertEquals("Start", button.getText().toString());
        // d35 is the kick's sound and d38 the snare's, as the label-tap test confirms.
        assertTrue(shadowOf(MainActivity.soundPool).wasResourcePlayed(rawId(activity, "d35")));
        assertFalse(shadowOf(MainActivity.soundPool).wasResourcePlayed(rawId(activity, "d38")));
    }

    @Test
    public void labelTapPreviewsTheTracksSound() throws Exception {
        MainActivity activity = StartApp.start();
        MainActivity.tracks.get(1).trackView.label.performClick();
        assertTrue(shadowOf(MainActivity.soundPool).wasResourcePlayed(rawId(activity, "d38")));
    }

    @Test
    public void pickerSetsTheTempo() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NumberPicker picker = activity.findViewById(R.id.bpmPicker);
        // The listener is called directly, as a user's scroll would trigger it.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 120, 90);
        assertEquals(90, MainActivity.bpm);
    }

    @Test
    public void stepLengthFollowsTheTempo() {
        noCalibration();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.bpm = 90;
        long before = android.os.SystemClock.uptimeMillis();
        // Runs the loop on the test thread; the paused clock advances with each sleep, so the
        // elapsed uptime spans the 16 steps.
        new MetronomeTask(activity).runBeatLoop(false);
        long perStep = (android.os.SystemClock.uptimeMillis() - before) / 16;
        // At 90 bpm a sixteenth is 60000/90/4 ≈ 166 ms. The lower bound excludes the 125 ms of 120
        // bpm, so a loop that ignored the tempo change fails.
        assertTrue("step " + perStep, perStep > 125 && perStep <= 166);
    }

    @Test
    public void startBeforeTheSoundsAreReadyStartsNothing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.button9).performClick();
        // soundsReady is still false, so no task was created.
        assertNull(activity.drumTask);
        assertEquals("Start", ((Button) activity.findViewById(R.id.button9)).getText().toString());
    }

    @Test
    public void samplerModeLoadsTheKitAndPlaysThroughTheEngine() throws Exception {
        noCalibration();
        MainActivity.soundPoolMode = false;
        MainActivity activity = StartApp.start();
        assertTrue(MainActivity.soundsReady);
        // One sample for each raw sound from d35 to d51.
        assertEquals(17, activity.audioEngine.samples.size());
        // d40 (engine id 5) loads with its own settings (gain41Alt, volume41Alt), not silent.
        assertNotEquals(0, activity.audioEngine.samples.get(5)[8]);
        // The default gain of 100 is unity, which gives 1.0.
        assertEquals(1.0f, activity.audioEngine.gains.get(5), 0f);
        assertSame(activity.audioEngine, activity.sampler);
        final List<byte[]> written = new ArrayList<byte[]>();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack track, byte[] data, android.media.AudioFormat format) {
                written.add(data.clone());
            }
        };
        // The listener is registered statically, so the finally block removes it.
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            activity.audioEngine.setGain(0, 0.5f);
            MainActivity.tracks.get(0).trackView.label.performClick();
            short first = activity.audioEngine.samples.get(0)[40];
            // Sample 40 sits at byte 80; playSound scales it by the 0.5 gain using the same cast.
            assertEquals((short) (first * 0.5f), ByteBuffer.wrap(written.get(0)).order(java.nio.ByteOrder.LITTLE_ENDIAN).getShort(80));
            MainActivity.tracks.get(0).steps.get(0).checkBox.setChecked(true);
            written.clear();
            activity.findViewById(R.id.button9).performClick();
            idleFor(300);
            activity.findViewById(R.id.button9).performClick();
            idleFor(200);
            assertFalse(written.isEmpty());
            // Each play writes the whole sample at once, two bytes per sample.
            assertEquals(activity.audioEngine.samples.get(0).length * 2, written.get(0).length);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }
}
