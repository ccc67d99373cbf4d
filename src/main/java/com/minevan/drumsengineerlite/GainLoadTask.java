/*
 * Rebuilds the drum sample table on a background thread. It loads the seventeen raw resources d35
 * to d51 into activity.audioEngine, each with a volume and gain read from static fields of
 * MainActivity. onPreExecute clears MainActivity.soundsReady and shows the loading text.
 * doInBackground hands off to computeGains, which clears MainActivity.soundIds and calls applyGain
 * once per drum. onPostExecute reaches onGainsApplied, which sets soundsReady again and restores
 * the footer text, so while the task runs soundIds is only partly filled and soundsReady is false.
 */
package com.minevan.drumsengineerlite;

import android.os.AsyncTask;
import android.widget.TextView;

class GainLoadTask extends AsyncTask<Void, Integer, String> {
    int expectedGainId = 18;
    /**
     * Supplies the audio engine, resources and views. It must be non-null before execute, because
     * every callback dereferences it.
     */
    private MainActivity activity = null;

    public GainLoadTask(MainActivity a) {
        activity = a;
    }

    @Override
    protected String doInBackground(Void... params) {
        return computeGains(params);
    }

    /**
     * Loads one raw sample into engine slot newid, applies its gain, then maps key to that slot in
     * soundIds. result starts true, so it stays true if loadSample throws. An exception after the
     * load keeps the load's result but skips the later steps, so the key can be missing from
     * soundIds. computeGains ignores the return value.
     */
    boolean applyGain(String key, int resid, int newid, float volumeFactor, float gainFactor) {
        boolean result = true;
        try {
            result = activity.audioEngine.loadSample(resid, newid, volumeFactor);
            activity.audioEngine.setGain(newid, gainFactor);
            MainActivity.soundIds.put(key, newid);
        } catch (Exception ex)
        {}
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        onGainsApplied(result);
    }

    @Override
    protected void onPreExecute() {
        // Cleared before any sample is touched, so other code reading the flag sees the kit as not
        // ready until onGainsApplied runs.
        MainActivity.soundsReady = false;
        final TextView progress = activity.findViewById(R.id.tv_DE);
        progress.setText(activity.res.getString(R.string.loadingsounds));
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        onGainProgress(progress);
    }

    protected void onGainProgress(Integer... progress) {
    }

    protected void onGainsApplied(String result){
        try {
            // Set before the view lookup, so the kit counts as ready even if the text update below
            // throws and is swallowed.
            MainActivity.soundsReady = true;
            final TextView progress = activity.findViewById(R.id.tv_DE);
            progress.setText("© Example Studio");
        } catch (Exception ex) { }
    }


    protected String computeGains(Void... params) {

        // Cleared first so keys from an earlier load don't survive; each drum that loads below
        // puts its key back.
        MainActivity.soundIds.clear();
        // Visits the seventeen keys 35 to 51. The engine slot is i-35, so d35 goes to slot 0 and
        // d51 to slot 16.
        for (int i = 35; i <= 51; i++) {
            // A key with no branch below keeps these defaults. In 35 to 51 that is d36, which
            // ends up with gain factor 0.01 and volume factor 0.
            float sgain = 1.0f;
            int volume = 0;
            if (i == 35) {
                sgain = MainActivity.gain35;
                volume = MainActivity.volume35;
            } else if (i == 38) {
                sgain = MainActivity.gain38;
                volume = MainActivity.volume38;
            } else if (i == 46) {
                sgain = MainActivity.gain46;
                volume = MainActivity.volume46;
            } else if (i == 42) {
                sgain = MainActivity.gain42;
                volume = MainActivity.volume42;
            } else if (i == 48) {
                sgain = MainActivity.gain48;
                volume = MainActivity.volume48;
            } else if (i == 50) {
                sgain = MainActivity.gain50;
                volume = MainActivity.volume50;
            } else if (i == 41) {
                sgain = MainActivity.gain41;
                volume = MainActivity.volume41;
            } else if (i == 51) {
                sgain = MainActivity.gain51;
                volume = MainActivity.volume51;
            } else if (i == 49) {
                sgain = MainActivity.gain49;
                volume = MainActivity.volume49;
            } else if (i == 37) {
                sgain = MainActivity.gain37;
                volume = MainActivity.volume37;
            } else if (i == 39) {
                sgain = MainActivity.gain39;
                volume = MainActivity.volume39;
            } else if (i == 44) {
                sgain = MainActivity.gain44;
                volume = MainActivity.volume44;
            } else if (i == 40) {
                // Key 40 reads the gain41Alt and volume41Alt pair rather than fields named for 40.
                sgain = MainActivity.gain41Alt;
                volume = MainActivity.volume41Alt;
            } else if (i == 43) {
                sgain = MainActivity.gain43;
                volume = MainActivity.volume43;
            } else if (i == 45) {
                sgain = MainActivity.gain45;
                volume = MainActivity.volume45;
            } else if (i == 47) {
                sgain = MainActivity.gain47;
                volume = MainActivity.volume47;
            } else if (i == 52) {
                sgain = MainActivity.gain52;
                volume = MainActivity.volume52;
            } else if (i == 54) {
                sgain = MainActivity.gain54;
                volume = MainActivity.volume54;
            } else if (i == 56) {
                sgain = MainActivity.gain56;
                volume = MainActivity.volume56;
            } else if (i == 58) {
                sgain = MainActivity.gain58;
                volume = MainActivity.volume58;
            } else if (i == 57) {
                sgain = MainActivity.gain57;
                volume = MainActivity.volume57;
            } else if (i == 59) {
                sgain = MainActivity.gain59;
                volume = MainActivity.volume59;
            } else if (i == 60) {
                sgain = MainActivity.gain60;
                volume = MainActivity.volume60;
            } else if (i == 61) {
                sgain = MainActivity.gain61;
                volume = MainActivity.volume61;
            } else if (i == 62) {
                sgain = MainActivity.gain62;
                volume = MainActivity.volume62;
            } else if (i == 63) {
                sgain = MainActivity.gain63;
                volume = MainActivity.volume63;
            } else if (i == 64) {
                sgain = MainActivity.gain64;
                volume = MainActivity.volume64;
            } else if (i == 65) {
                sgain = MainActivity.gain65;
                volume = MainActivity.volume65;
            } else if (i == 66) {
                sgain = MainActivity.gain66;
                volume = MainActivity.volume66;
            } else if (i == 67) {
                sgain = MainActivity.gain67;
                volume = MainActivity.volume67;
            } else if (i == 68) {
                sgain = MainActivity.gain68;
                volume = MainActivity.volume68;
            } else if (i == 69) {
                sgain = MainActivity.gain69;
                volume = MainActivity.volume69;
            } else if (i == 70) {
                sgain = MainActivity.gain70;
                volume = MainActivity.volume70;
            } else if (i == 71) {
                sgain = MainActivity.gain71;
                volume = MainActivity.volume71;
            } else if (i == 72) {
                sgain = MainActivity.gain72;
                volume = MainActivity.volume72;
            } else if (i == 73) {
                sgain = MainActivity.gain73;
                volume = MainActivity.volume73;
            } else if (i == 74) {
                sgain = MainActivity.gain74;
                volume = MainActivity.volume74;
            } else if (i == 75) {
                sgain = MainActivity.gain75;
                volume = MainActivity.volume75;
            } else if (i == 76) {
                sgain = MainActivity.gain76;
                volume = MainActivity.volume76;
            } else if (i == 77) {
                sgain = MainActivity.gain77;
                volume = MainActivity.volume77;
            } else if (i == 78) {
                sgain = MainActivity.gain78;
                volume = MainActivity.volume78;
            } else if (i == 79) {
                sgain = MainActivity.gain79;
                volume = MainActivity.volume79;
            } else if (i == 80) {
                sgain = MainActivity.gain80;
                volume = MainActivity.volume80;
            } else if (i == 81) {
                sgain = MainActivity.gain81;
                volume = MainActivity.volume81;
            }
            // Both scales use float division, so the int volume is not truncated. For example, a
            // gain of 80 gives gainFactor 0.8, and a volume of 45 gives volumeFactor 0.5; a volume
            // of 90 maps to 1.0.
            float gainFactor = sgain / 100.0f;
            float volumeFactor =  volume / 90.0f;

            try {
                // The resource id comes from looking up raw/d<i> by name in this package, and
                // getIdentifier returns 0 when no such resource exists. Any exception here is
                // swallowed, so one failing drum doesn't stop the others.
                applyGain("d" + String.valueOf(i), activity.getResources().getIdentifier("d" + String.valueOf(i), "raw", activity.getPackageName()), i-35, volumeFactor, gainFactor);
            } catch (Exception ex) {}

        }

        // The result passed to onPostExecute is always null, and onGainsApplied does not use it.
        return null;
    }

}
