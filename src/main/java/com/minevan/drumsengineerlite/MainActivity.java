/*
 * Builds the drum machine screen and keeps, in statics, the tempo, step grid, calibration values
 * and sound state that the tracks and background tasks read. onCreate checks the signing
 * certificate, reads the saved calibration preferences and wires the tempo picker. It then creates
 * nine DrumTrack rows in a fixed order and starts loading sounds, either through SoundPool or
 * through AudioEngine. soundsReady gates PlaySound, which starts a MetronomeTask or stops the
 * running one; the button label records which of the two a click does.
 */
package com.minevan.drumsengineerlite;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.SoundPool;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The one screen: a row per drum track, the start/stop button, the tempo picker and the status
 * lines. Its statics are the settings that the tracks and tasks read.
 */
public class MainActivity extends Activity {
    /**
     * Steps per track; composeMelody passes a quarter of it.
     */
    static int stepCount = 16;
    static int stepsPerBar = 16;
    static int resolution = 16;
    static int beatUnit = 4;
    static int beatsPerBar = 4;
    static int timeSignatureTop = 4;
    static int timeSignatureBottom = 4;
    static int noteValue = 16;
    /**
     * Beats per minute; the picker keeps user changes within 40–240.
     */
    static int bpm = 120;
    static float masterVolume = 1.0f;
    static int previewVolume = 100;
    /**
     * Chooses the loading and playback path in onCreate. threadedPlayback copies it here and again
     * there, so a change made before the activity is created is picked up.
     */
    static boolean soundPoolMode = true;
    static boolean threadedPlayback = soundPoolMode;
    static boolean useLegacySoundPool = false;
    static int soundPoolBuilderMinSdk = 21;
    static boolean useSecondSignature = false;
    /**
     * PlaySound starts nothing until this is true.
     */
    static boolean soundsReady = false;
    /**
     * Read from calibrate2 in onCreate; true makes the next playback a calibration run.
     */
    static boolean calibrating = false;
    /**
     * Milliseconds, read from timingcorrection1; shown on screen only when above zero.
     */
    static int timingCorrection = 0;
    static int measureEndCorrection = 0;
    static boolean melodyHuntEnabled = true;
    static boolean autoComposeEnabled = true;
    static boolean surpriseMeEnabled = false;
    static boolean harmonyEnabled = false;
    static int melodyHuntInterval = 4;
    static String melodyStyle = "GROOVE";
    static String soundKitName = "Drum kit";
    static SoundPool soundPool;
    /**
     * Filled as SoundPool loads; the test helper waits for 17 entries, one per raw sound d35 to
     * d51.
     */
    static HashMap<String, Integer> soundIds = new HashMap<String, Integer>();
    /**
     * Rebuilt in every onCreate, so it always holds the latest activity's rows, in the order of
     * the names array.
     */
    static ArrayList<DrumTrack> tracks = new ArrayList<DrumTrack>();
    // Per-sound gains (100 is unity) and volumes (90 is unity) that GainLoadTask applies.
    static int gain35 = 100, gain37 = 100, gain38 = 100, gain39 = 100, gain41 = 100, gain41Alt = 100,
            gain42 = 100, gain43 = 100, gain44 = 100, gain45 = 100, gain46 = 100, gain47 = 100,
            gain48 = 100, gain49 = 100, gain50 = 100, gain51 = 100, gain52 = 100, gain54 = 100,
            gain56 = 100, gain57 = 100, gain58 = 100, gain59 = 100, gain60 = 100, gain61 = 100,
            gain62 = 100, gain63 = 100, gain64 = 100, gain65 = 100, gain66 = 100, gain67 = 100,
            gain68 = 100, gain69 = 100, gain70 = 100, gain71 = 100, gain72 = 100, gain73 = 100,
            gain74 = 100, gain75 = 100, gain76 = 100, gain77 = 100, gain78 = 100, gain79 = 100,
            gain80 = 100, gain81 = 100;
    static int volume35 = 90, volume37 = 90, volume38 = 90, volume39 = 90, volume41 = 90, volume41Alt = 90,
            volume42 = 90, volume43 = 90, volume44 = 90, volume45 = 90, volume46 = 90, volume47 = 90,
            volume48 = 90, volume49 = 90, volume50 = 90, volume51 = 90, volume52 = 90, volume54 = 90,
            volume56 = 90, volume57 = 90, volume58 = 90, volume59 = 90, volume60 = 90, volume61 = 90,
            volume62 = 90, volume63 = 90, volume64 = 90, volume65 = 90, volume66 = 90, volume67 = 90,
            volume68 = 90, volume69 = 90, volume70 = 90, volume71 = 90, volume72 = 90, volume73 = 90,
            volume74 = 90, volume75 = 90, volume76 = 90, volume77 = 90, volume78 = 90, volume79 = 90,
            volume80 = 90, volume81 = 90;

    Resources res;
    MetronomeTask drumTask;
    AudioEngine audioEngine;
    /**
     * Set to the same AudioEngine as audioEngine; both stay null in SoundPool mode.
     */
    AudioEngine sampler;
    LinearLayout labelsLayout;
    LinearLayout stepsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any view is set up. Per MainActivityTest, a certificate that doesn't match
        // ends the process unless the app is debuggable.
        new IntegrityChecker(this).verifySignatures(this);
        setContentView(R.layout.activity_main);
        res = getResources();

        // The first playback calibrates until calibrate2 has been saved as false.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so a fresh install calibrates on its first playback.
        calibrating = preferences.getBoolean("calibrate2", true);
        // Stored as a string, hence the parse; the default of 0 keeps the correction line hidden.
        timingCorrection = Integer.parseInt(preferences.getString("timingcorrection1", "0"));
        if (timingCorrection > 0) {
            TextView tvct = findViewById(R.id.tvDCT);
            tvct.setVisibility(View.VISIBLE);
            tvct.setText("Timing correction: " + String.valueOf(timingCorrection) + "ms");
        }

        NumberPicker picker = findViewById(R.id.bpmPicker);
        picker.setMinValue(40);
        picker.setMaxValue(240);
        picker.setValue(bpm);
        // Writes the static bpm, which stepLengthFollowsTheTempo shows MetronomeTask uses for its
        // step length.
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
                bpm = newValue;
            }
        });

        labelsLayout = findViewById(R.id.labelsLayout);
        stepsLayout = findViewById(R.id.stepsLayout);
        // A new list replaces any rows from an earlier activity.
        tracks = new ArrayList<DrumTrack>();
        String[] names = {"kick", "snare", "openhats", "closedhats", "floortom", "tom1", "tom2", "crash", "ride"};
        for (int i = 0; i < names.length; i++) {
            // Each row gets index i and the uppercase label; kick is index 0 and ride is index 8,
            // which the tests rely on.
            DrumTrack track = new DrumTrack(this, i, names[i], names[i].toUpperCase(), stepCount, 100);
            tracks.add(track);
            track.addToActivity();
        }

        // Recomputed because the static initializer ran only once, before any later change to
        // soundPoolMode.
        threadedPlayback = soundPoolMode;
        if (soundPoolMode) {
            new SoundLoadTask(this).execute();
        } else {
            audioEngine = new AudioEngine(this);
            // sampler and audioEngine name one object.
            sampler = audioEngine;
            new GainLoadTask(this).execute();
        }
    }

    /**
     * button9's handler: starts playback when the sounds are ready, or stops it while it plays.
     */
    public void PlaySound(View view) {
        final Button btndrums = findViewById(R.id.button9);
        // The label doubles as the play state. It reads the songs string only after a
        // MetronomeTask was created, so drumTask is non-null in this branch.
        if (btndrums.getText().equals(res.getString(R.string.songs))) {
            btndrums.setText(res.getString(R.string.startdrums));
            drumTask.cancel(true);
            drumTask.stopRequested = true;
        } else if (soundsReady) {
            // A fresh task for every start.
            drumTask = new MetronomeTask(this);
            drumTask.execute();
            btndrums.setText(res.getString(R.string.songs));
        }
    }

    /**
     * Generates a new pattern in melodyStyle over the selected tracks, or all when none is selected.
     */
    void composeMelody() {
        PatternGenerator generator = new PatternGenerator(this);
        // stepCount / 4 is 4 with the default 16 steps.
        generator.generate(stepCount / 4, tracks, melodyStyle, stepCount);
        generator.applyStyle();
    }
}
