/*
 * Builds a new SoundPool for the drum kit and loads the seventeen raw resources d35 to d51 into it
 * on a background thread. Each returned sample id is recorded in MainActivity.soundIds under its
 * key. Before that, onPreExecute stops a running drum task if the drum button shows the songs
 * label, clears MainActivity.soundsReady and shows the loading text. soundsReady is set again only
 * from the load-complete listener, when the sample whose id is expectedSoundId finishes loading.
 */
package com.minevan.drumsengineerlite;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

class SoundLoadTask extends AsyncTask<Void, Integer, String> {
    /**
     * 17 matches the number of samples loaded below, one per key from 35 to 51.
     */
    int expectedSoundId = 17;
    private MainActivity activity = null;

    public SoundLoadTask(MainActivity a) {
        activity = a;
    }

    @Override
    protected String doInBackground(Void... params) {
        return loadSounds(params);
    }

    @Override
    protected void onPostExecute(String result) {
        onSoundsLoaded(result);
    }

    @Override
    protected void onPreExecute() {
        try {
            final Button btndrums=activity.findViewById(R.id.button9);
            // The songs label is taken to mean playback is running. The drum task is cancelled and
            // flagged to stop before the pool is replaced, and the button returns to its start
            // label.
            if (btndrums.getText().equals(activity.res.getString(R.string.songs)))
            {
                btndrums.setText(activity.res.getString(R.string.startdrums));
                activity.drumTask.cancel(true);
                activity.drumTask.stopRequested=true;
            }
        } catch (Exception ex) { }
        MainActivity.soundsReady = false;
        final TextView progress = activity.findViewById(R.id.tv_DE);
        progress.setText(activity.res.getString(R.string.loadingsounds));
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        onLoadProgress(progress);
    }

    protected void onLoadProgress(Integer... progress) {
    }

    protected void onSoundsLoaded(String result) {

    }


    protected String loadSounds(Void... params) {
        // The stream limit is one per track plus five, so 8 tracks allow 13 simultaneous streams.
        // The legacy constructor is used when it is forced or when the SDK is below
        // soundPoolBuilderMinSdk.
        if (MainActivity.useLegacySoundPool)
            MainActivity.soundPool = new SoundPool(MainActivity.tracks.size()+5, AudioManager.STREAM_MUSIC, 0);
        else {
            if (Build.VERSION.SDK_INT >=MainActivity.soundPoolBuilderMinSdk)
            {
                final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build();
                SoundPool.Builder soundPoolBuilder = new SoundPool.Builder();
                soundPoolBuilder.setAudioAttributes(audioAttributes).setMaxStreams(MainActivity.tracks.size()+5);
                MainActivity.soundPool = soundPoolBuilder.build();
            }
            else
                MainActivity.soundPool = new SoundPool(MainActivity.tracks.size()+5, AudioManager.STREAM_MUSIC, 0);
        }

        MainActivity.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // The listener fires once per finished sample, and only the sample whose id equals
                // expectedSoundId marks the kit ready. If the new pool hands out ids from 1
                // upward, that is the seventeenth load, d51.
                if (sampleId == expectedSoundId) {
                    MainActivity.soundsReady = true;
                    Toast.makeText(activity, MainActivity.soundKitName + " " + activity.res.getString(R.string.readytostart), Toast.LENGTH_SHORT).show();
                    final TextView progress = activity.findViewById(R.id.tv_DE);
                    progress.setText("© Example Studio");
                }

            }
        });
        // Cleared before loading so the map holds only ids from this new pool.
        MainActivity.soundIds.clear();
        for (int i = 35; i <= 51; i++) {
            try {
                // A name that is not found as a raw resource gives id 0, and load throws; the
                // catch skips that key and the loop continues.
                MainActivity.soundIds.put("d" + String.valueOf(i), MainActivity.soundPool.load(activity, activity.getResources().getIdentifier("d" + String.valueOf(i), "raw", activity.getPackageName()), 1));
            } catch (Exception ex) {}
        }




        return null;
    }

}
