/*
 * Drives the drum sequencer as a background task. runBeatLoop steps through MainActivity.stepCount
 * steps per measure, triggers each active DrumTrack at every step, and sleeps so that each step
 * lasts one note length at MainActivity.bpm. UI work goes through publishProgress into
 * handleCommand, which highlights the current step, runs melody-hunt composition and reports
 * calibration results. While MainActivity.calibrating is set, the loop measures how late steps end
 * over 16 steps and stores the average as MainActivity.timingCorrection, which later steps add to
 * their measured work time. stopRequested, set by onCancelled, ends the loop at the next step.
 */
package com.minevan.drumsengineerlite;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import tasks.BackgroundTask;

class MetronomeTask extends BackgroundTask {
    private MainActivity activity = null;
    boolean stopRequested = false;
    int measureCount = 0;
    int calibrationBeats = 0;
    int calibrationSum = 0;
    /**
     * Starts at construction time, so the first calibration delta also counts the time from
     * construction to the end of the first step.
     */
    Long lastTickTime = System.currentTimeMillis();
    Long currentTickTime = System.currentTimeMillis();
    int lastDelta = 0;
    boolean running = false;

    public MetronomeTask(MainActivity a) {
        super(a);
        activity = a;

    }

    @Override
    protected void onPreExecute() {
        running = true;
        if (MainActivity.calibrating)
        {
            calibrationBeats = 0;
            Toast.makeText(activity, "Calibration is running. Please wait...", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPostExecute() {
        running = false;
        final Button btndrums=activity.findViewById(R.id.button9);
        btndrums.setText(activity.res.getString(R.string.startdrums));
    }

    @Override
    protected void onCancelled() {
        // runBeatLoop checks this flag at the top of each step, so playback stops at the next step
        // after cancellation.
        stopRequested = true;
        running = false;
    }

    @Override
    protected void onProgressUpdate(Object[] objects) {

        handleCommand((String[]) objects);
    }

    @Override
    protected String doInBackground() {
        try
        {
            runBeatLoop(true);
        } catch (Exception ex) { }
        return null;
    }

    public void runBeatLoop(boolean loop) {
        // priority rises by one each step, is capped at 1,000,000, and is passed to playStep, so
        // later steps carry larger values.
        int priority = 100;
        int loops = 1;
        // With loop true the task plays 100 measures, or 1000 when melody hunt is on; with loop
        // false it plays a single measure.
        if (loop)
        {
            loops = 100;
            if (MainActivity.melodyHuntEnabled)
                loops = 1000;

        }
        measureCount = 0;
        outerLoop: for (int c = 0; c < loops; c++) {
            // Every melodyHuntInterval measures, but never on the first, one melody-hunt command
            // is published, chosen in the order surprise me, auto compose, harmony. The modulo is
            // evaluated even when melody hunt is off, so an interval of 0 throws
            // ArithmeticException on the second measure and ends the loop through doInBackground's
            // catch.
            if (c > 0 && c % MainActivity.melodyHuntInterval == 0) {
                if (MainActivity.melodyHuntEnabled) {
                    measureCount++;
                    if (MainActivity.surpriseMeEnabled)
                        publishProgress(new String[]{"melodyhuntsurpriseme", "", ""});
                    else if (MainActivity.autoComposeEnabled)
                        publishProgress(new String[]{"melodyhuntautocompose", "", ""});
                    else if (MainActivity.harmonyEnabled)
                        publishProgress(new String[]{"melodyhuntharmony", "", ""});
                }
            }
            for (int y = 0; y < MainActivity.stepCount; y++) {
                if (stopRequested) {
                    break outerLoop;
                }

                try {
                    // Sends the step index to handleCommand for highlighting before the tracks
                    // fire.
                    publishProgress(new String[]{String.valueOf(y)});
                    long now = System.currentTimeMillis();
                    // Step length in ms: a beat lasts 60/bpm seconds, and 4000/noteValue scales it
                    // to one note of that value. With bpm 120 and noteValue 16, the step is 0.5 ×
                    // 250 = 125 ms.
                    int dl = (int) ((60.0 / MainActivity.bpm) * (4000 / MainActivity.noteValue));
                    priority++;
                    if (priority >= 1000000)
                        priority = 1000000;
                    try {
                        for (final DrumTrack track : MainActivity.tracks) {
                            if (track.trackView.on) {
                                // Starts one new thread per active track per step. step and
                                // stepPriority are final copies the Runnable can capture.
                                if (MainActivity.threadedPlayback) {
                                    final int step = y;
                                    final int stepPriority = priority;

                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            track.playStep(step, stepPriority);
                                        }
                                    }).start();
                                }
                                else
                                    track.triggerStep(y);
                            }
                        }
                    }
                    catch (Exception ex) {}
                    long end = System.currentTimeMillis();
                    // td starts as the time spent triggering tracks and then has the calibrated
                    // correction added. The last step of a measure also adds measureEndCorrection.
                    int td = (int)(end - now);
                    try
                    {
                        td = td + MainActivity.timingCorrection;
                        if (y == MainActivity.stepCount-1)
                            td = td + MainActivity.measureEndCorrection;

                        // The sleep fills the rest of the step. With dl 125, td 5 and a correction
                        // of 10, the sleep is 125 − 15 = 110 ms. A negative remainder becomes 1
                        // ms, so an overrun step still yields briefly and the next step starts
                        // late.
                        int left = dl - td;
                        if (left < 0) left = 1;
                        SystemClock.sleep(left);
                    }
                    catch (Exception ex) { }

                    if (MainActivity.calibrating) {
                        calibrationBeats++;
                        currentTickTime = System.currentTimeMillis();
                        // lastDelta is how far the time since the previous step's end exceeds the
                        // nominal step length dl.
                        lastDelta = (int) (currentTickTime - lastTickTime) - dl;
                        if (calibrationBeats <= 16) {
                            calibrationSum = calibrationSum + lastDelta;
                        } else {
                            MainActivity.calibrating = false;
                        }
                        if (calibrationBeats == 16) {
                            // Takes the integer mean of the 16 deltas. A sum of 240 gives 15 ms,
                            // which is accepted, while 1300 gives 81, which is rejected. Only
                            // values from 0 to 79 are kept; an accepted value is saved as a string
                            // under timingcorrection1, and calibrate2 is cleared.
                            int result = calibrationSum / 16;
                            if (result >= 0 && result < 80) {
                                MainActivity.timingCorrection = result;
                                MainActivity.calibrating = false;
								SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
								SharedPreferences.Editor editor;
								editor = preferences.edit();
                                editor.putString("timingcorrection1", String.valueOf(MainActivity.timingCorrection));
                                editor.putBoolean("calibrate2", false);
                                editor.commit();
                                publishProgress(new String[]{"calibrate", String.valueOf(result)});
                            }
                            else {
                                MainActivity.calibrating = false;
                                publishProgress(new String[]{"calibrateno", String.valueOf(result)});
                            }

                        }
                        // Taken after the sleep and the calibration work, so the next delta spans
                        // one full step period.
                        lastTickTime = System.currentTimeMillis();
                    }
                } catch (Exception ex) {
                }
            }
        }

    }

    /**
     * The first element selects the action, and anything not matched falls through to be read as a
     * step index. melodyhuntsurpriseme has no branch of its own, so it lands there,
     * Integer.valueOf throws, and the catches swallow the exception.
     */
    protected void handleCommand(String... params)
    {
        if (params[0].equals("melodyhuntautocompose"))
        {
            try {
                // Auto compose is skipped when melodyStyle is MIXED. A null style makes equals
                // throw, and the catch absorbs it.
                if (!MainActivity.melodyStyle.equals("MIXED"))
                    activity.composeMelody();
            } catch (Exception ex) {}
        }
        else if (params[0].equals("melodyhuntharmony"))
        {
        }
        else if (params[0].equals("calibrate"))
        {
            try {
                TextView tvct = activity.findViewById(R.id.tvDCT);
                // Both calibration outcomes show tvDCT only when the stored correction is
                // positive, then call PlaySound(null) before the toast.
                if (MainActivity.timingCorrection > 0) {
                    tvct.setVisibility(View.VISIBLE);
                    tvct.setText("Timing correction: " + String.valueOf(MainActivity.timingCorrection) + "ms");
                } else
                    tvct.setVisibility(View.GONE);
                activity.PlaySound(null);
                Toast.makeText(activity, "Calibration finished. Timing correction set to " + params[1] + "ms\nThe app is ready to start.", Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
            }
        }
        else if (params[0].equals("calibrateno"))
        {
            try {
                TextView tvct = activity.findViewById(R.id.tvDCT);
                if (MainActivity.timingCorrection > 0) {
                    tvct.setVisibility(View.VISIBLE);
                    tvct.setText("Timing correction: " + String.valueOf(MainActivity.timingCorrection) + "ms");
                } else
                    tvct.setVisibility(View.GONE);
                activity.PlaySound(null);
                Toast.makeText(activity, "Calibration is unsuccessfull. Please try again.", Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
            }
        }
        else {
            try {
                params[0].equals("-");
            } catch (Exception ex) {}

            try {
                for (DrumTrack track : MainActivity.tracks) {
                    // Highlights step params[0] on every track. A bad index throws on the first
                    // track and skips the rest of this loop.
                    track.steps.get(Integer.valueOf(params[0])).highlight();
                }
            } catch (Exception ex) {
            }

            try {
                for (DrumTrack track : MainActivity.tracks) {
                    // Refreshes the previous step so its highlight clears. At step 0 the index −1
                    // throws on the first track, so nothing is refreshed; at step 1 both step 0
                    // and the last step are refreshed.
                    track.steps.get(Integer.valueOf(params[0]) - 1).refresh();
                    if (Integer.valueOf(params[0]) - 1 == 0)
                        track.steps.get(track.steps.size() - 1).refresh();
                }
            } catch (Exception ex) {
            }
        }

    }

}
