/*
 * Decodes WAV resources into per-id sample arrays and plays each one through a new static
 * AudioTrack. playSound reads samples and rates for the id, so loadSample must first have
 * succeeded for it. setGain may be called before or after loading, because the gain is applied at
 * play time on top of the volumeFactor applied at load. The playing map keeps the last track
 * started per id, so that stopSound can stop and release it.
 */
package com.minevan.drumsengineerlite;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/**
 * The sampler behind MainActivity.audioEngine and MainActivity.sampler: keeps each raw 16-bit mono
 * WAV's PCM in memory under an id and plays it at that id's gain through AudioTrack.
 */
public class AudioEngine {
    Context context;
    /**
     * PCM per id, already multiplied by the load-time volumeFactor.
     */
    HashMap<Integer, short[]> samples = new HashMap<Integer, short[]>();
    /**
     * Sample rate per id, taken from the fmt chunk, or 44100 when the data chunk comes first.
     */
    HashMap<Integer, Integer> rates = new HashMap<Integer, Integer>();
    HashMap<Integer, Float> gains = new HashMap<Integer, Float>();
    /**
     * Most recent track per id; a second playSound on the same id replaces the entry.
     */
    HashMap<Integer, AudioTrack> playing = new HashMap<Integer, AudioTrack>();

    public AudioEngine(Context context) {
        this.context = context;
    }

    /**
     * Reads the WAV's data chunk, scaled by volumeFactor; false when it has none or can't be read.
     */
    boolean loadSample(int resid, int id, float volumeFactor) {
        try {
            InputStream in = context.getResources().openRawResource(resid);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            in.close();
            ByteBuffer wav = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            int rate = 44100;
            // Walks the RIFF chunks after the 12-byte header. Each chunk is a 4-byte id, a 4-byte
            // little-endian size, then data padded to an even length. A 16-byte fmt chunk at 12
            // moves pos to 12+8+16 = 36; a 7-byte chunk would add 8+7+1.
            for (int pos = 12; pos + 8 <= wav.limit(); pos += 8 + wav.getInt(pos + 4) + (wav.getInt(pos + 4) & 1)) {
                String chunk = new String(wav.array(), pos, 4, "US-ASCII");
                if (chunk.equals("fmt "))
                    rate = wav.getInt(pos + 12);
                if (chunk.equals("data")) {
                    // Clamps to the bytes actually present: a declared size of 1000 with only 600
                    // bytes left gives 300 samples.
                    short[] pcm = new short[Math.min(wav.getInt(pos + 4), wav.limit() - pos - 8) / 2];
                    for (int i = 0; i < pcm.length; i++)
                        pcm[i] = (short) (wav.getShort(pos + 8 + 2 * i) * volumeFactor);
                    samples.put(id, pcm);
                    rates.put(id, rate);
                    return true;
                }
            }
        } catch (Exception e) { }
        // Reached on any exception or when there is no data chunk; nothing is stored for the id.
        return false;
    }

    void setGain(int id, float gain) {
        gains.put(id, gain);
    }

    void playSound(int id) {
        short[] pcm = samples.get(id);
        Float gain = gains.get(id);
        ByteBuffer scaled = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short sample : pcm)
            scaled.putShort((short) (sample * (gain == null ? 1.0f : gain)));
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, rates.get(id), AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, pcm.length * 2, AudioTrack.MODE_STATIC);
        track.write(scaled.array(), 0, pcm.length * 2);
        track.play();
        playing.put(id, track);
    }

    void stopSound(int id) {
        AudioTrack track = playing.remove(id);
        if (track != null) {
            track.stop();
            track.release();
        }
    }
}
