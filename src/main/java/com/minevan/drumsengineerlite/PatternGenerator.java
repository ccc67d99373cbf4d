/*
 * Builds drum patterns over a list of DrumTrack rows by regenerating or randomizing ranges of
 * steps, then unchecking hits that clash. generate stores the fill length, track list, style and
 * step count in fields, rebuilds the active lists from each row's selection, and calls
 * computeWeights on each selected track. applyStyle then reads those fields and chooses
 * whole-range regeneration, scattered hits, or a groove followed by a fill, so it acts on whatever
 * generate last set. Every method except the constructor catches and discards exceptions, so a
 * failure ends that pass silently.
 */
package com.minevan.drumsengineerlite;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class PatternGenerator {

    public Context context;
    /**
     * Fill segment length in steps, used only by the MIXED style; generate overwrites it, as it
     * does tracks, style and steps.
     */
    int fillLength = 16;
    /**
     * refreshActive fills selectedTracks and activeTracks with the same tracks in the same order;
     * computeWeights runs over the first, while generation and conflict pruning run over the
     * second.
     */
    ArrayList selectedTracks = new ArrayList();
    ArrayList tracks;
    ArrayList activeTracks = new ArrayList();
    String style = "GROOVE";
    int steps =16;

    /**
     * These lists are tested with String.contains against a track's instrumentName, so any name
     * that occurs as a substring of a list counts as a member of that group.
     */
    String cymbalNames = "chinesecymbal, crash, crash2";
    String percussionNames = "ride, openhats, closedhats, pedalhihat, tambourine, cowbell, ride2, maracas, mutetriangle, opentriangle, highwoodblock, lowwoodblock, claves, cabasa, lowagogo, highagogo";
    String tomNames = "tom1, tom2, tom3, tom4, floortom, tom5, tom6, hibongo, lowbongo, mutehiconga, openhiconga, lowconga, mutecuica, opencuica, lowtimbale, hightimbale";

    /**
     * Walks MainActivity.stepCount steps, not the steps field, and visits active tracks in list
     * order for each step. Earlier tracks therefore win: once a cymbal, percussion or tom track
     * holds a hit at a step, later tracks of the same group lose theirs. Each setChecked(false)
     * that changes a box fires StepView's listener, which saves that track's steps.
     */
    void resolveConflicts() {
        try {
            for (int s = 0; s < MainActivity.stepCount; s++) {
                boolean accompaniment = false;
                boolean cymbalHit = false;
                boolean tomHit = false;
                int totalLevel = 0;
                int totalMaxLevel = 0;

                for (Iterator<DrumTrack> iterator2 = activeTracks.iterator(); iterator2.hasNext(); ) {
                    DrumTrack t = iterator2.next();
                    if ((cymbalHit) && (cymbalNames.contains(t.instrumentName)))
                    {
                        if (t.steps.get(s).checkBox.isChecked()) {
                            t.steps.get(s).checkBox.setChecked(false);
                        }
                    }
                    if (accompaniment && percussionNames.contains(t.instrumentName)) {
                        if (t.steps.get(s).checkBox.isChecked()) {
                            t.steps.get(s).checkBox.setChecked(false);

                        }
                    }
                    if (tomHit && tomNames.contains(t.instrumentName)) {
                        if (t.steps.get(s).checkBox.isChecked()) {
                            t.steps.get(s).checkBox.setChecked(false);
                        }
                    }

                    // Only hits still standing after the group checks add to the totals.
                    if (t.steps.get(s).checkBox.isChecked()) {
                        totalLevel = totalLevel + t.accentLevel;
                        totalMaxLevel =totalMaxLevel + t.maxAccentLevel;
                    }

                    // At most a combined level of 2 per step
                    if ((totalLevel > 2) || (totalMaxLevel > 2)) {
                        // Example: three checked tracks each with accentLevel 1 give totals 1, 2,
                        // then 3, so the third hit is removed and the totals fall back to 2. An
                        // unchecked step never trips this, because the totals are at most 2 before
                        // it.
                        t.steps.get(s).checkBox.setChecked(false);
                        totalLevel = totalLevel - t.accentLevel;
                        totalMaxLevel = totalMaxLevel - t.maxAccentLevel;
                    }


                    // The flags are set after the level cap, so a hit removed for level does not
                    // block later tracks of its group.
                    accompaniment = percussionNames.contains(t.instrumentName) && (t.steps.get(s).checkBox.isChecked()) ? true : accompaniment;

                    cymbalHit = cymbalNames.contains(t.instrumentName) && (t.steps.get(s).checkBox.isChecked()) ? true : cymbalHit;
                    tomHit = tomNames.contains(t.instrumentName) && (t.steps.get(s).checkBox.isChecked()) ? true : tomHit;

                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Any style other than the three named leaves the tracks as they are. MIXED example: with
     * steps 16 and fillLength 4, the groove covers 0–11 and the fill 12–15. With fillLength 12,
     * grooveEnd is 4, raised to 8, so the groove covers 0–7 and the fill 8–15.
     */
    void applyStyle() {
        try {
            if (style.equals("GROOVE")) {
                applyToAll(0, steps - 1);
            } else if (style.equals("FILL")) {
                scatterHits(0, steps - 1);
            } else if (style.equals("MIXED")) {
                int grooveEnd = steps-fillLength;
                if (grooveEnd < steps / 2) grooveEnd = steps/2;
                applyToAll(0, grooveEnd - 1);
                scatterHits(grooveEnd, steps-1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Splits the inclusive range into equal blocks, one per planned hit. For each block it
     * randomizes one randomly chosen active track and regenerates every track labelled KICK over
     * the same block. The hit count lies between a sixth and a third of the length and is never
     * under 2: for 16 steps, it is 2 to 5.
     */
    void scatterHits(int startIndex, int endIndex) {
        int segmentLength = (endIndex - startIndex) + 1;
        try {
            int minHits = segmentLength / 6;
            if (minHits < 2) {
                minHits = 2;
            }
            int maxHits = segmentLength / 3;
            if (maxHits < 2) {
                maxHits = 2;
            }
            if (maxHits < minHits) {
                maxHits = minHits;
            }
            int totalHits = randomBetween(minHits, maxHits);
            // The loop makes totalHits + 1 passes. With 16 steps and 3 hits the blocks are 5 wide:
            // 0–4, 5–9, 10–14, then 15–19 clamped to 15, which takes the remainder. With 4 hits
            // the fifth block starts at 16 and the loop breaks.
            for (int i = 0; i <= totalHits; i++) {
                // With no active tracks, randomBetween returns 0 and get(0) throws, which the
                // outer catch absorbs, so nothing is scattered.
                int trackIndex = randomBetween(0, activeTracks.size() - 1);
                DrumTrack t = (DrumTrack) activeTracks.get(trackIndex);
                int blockStart = (segmentLength / totalHits) * i + startIndex;
                int blockEnd = (segmentLength / totalHits) * (i + 1) + startIndex - 1;
                if (blockStart < startIndex) {
                    blockStart = startIndex;
                }
                if (blockEnd > endIndex) {
                    blockEnd = endIndex;
                }
                if (blockStart > endIndex) {
                    break;
                }

                t.randomizeRange(blockStart, blockEnd);
                 for (Iterator<DrumTrack> iterator2 = activeTracks.iterator(); iterator2.hasNext(); ) {
                    DrumTrack kick = iterator2.next();
                    if ((kick.label.equals("KICK"))) {
                        kick.regenerateRange(blockStart, blockEnd);
                    }
                }
             }
        } catch (Exception e) {
        }
    }

    /**
     * Regenerates every active track over the same inclusive range, then prunes clashes across all
     * steps with resolveConflicts.
     */
    void applyToAll(int start, int end) {
        try {

            for (Iterator<DrumTrack> iterTrack = activeTracks.iterator(); iterTrack.hasNext(); ) {
                DrumTrack t = iterTrack.next();
                t.regenerateRange(start, end);
            }
            resolveConflicts();
        } catch (Exception e) {
        }
    }

    /**
     * Makes two passes over tracks: the first counts the selected rows, and the second copies
     * either those rows or, when the count is zero, all rows. If tracks is null, the exception is
     * swallowed and both lists stay empty.
     */
    void refreshActive() {
        try {
            selectedTracks.clear();
            activeTracks.clear();
            int totalSelected = 0;
            for (Iterator<DrumTrack> iterTrack = tracks.iterator(); iterTrack.hasNext(); ) {
                DrumTrack t = iterTrack.next();
                // Tracks whose checkbox is ticked form the selection. When none is ticked, every
                // track is used.
                if (t.trackView.selected) {
                    totalSelected++;
                }
            }
            if (totalSelected>0) {
                for (Iterator<DrumTrack> iterTrack = tracks.iterator(); iterTrack.hasNext(); ) {
                    DrumTrack t = iterTrack.next();
                    if (t.trackView.selected) {
                        selectedTracks.add(t);
                        activeTracks.add(t);
                    }
                }
            } else if (totalSelected == 0) {
                for (Iterator<DrumTrack> iterTrack = tracks.iterator(); iterTrack.hasNext(); ) {
                    DrumTrack t = iterTrack.next();
                    selectedTracks.add(t);
                    activeTracks.add(t);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stores its arguments for later calls, rebuilds the active lists and computes weights on each
     * selected track. It builds no pattern itself, so applyStyle must follow it to use these
     * settings.
     */
    void generate(int flen, ArrayList t, String s, int fsteps) {
        try {
            fillLength = flen;
            tracks = t;
            style = s;
            steps = fsteps;
            refreshActive();
            for (Iterator<DrumTrack> iterTrack = selectedTracks.iterator(); iterTrack.hasNext(); ) {
                DrumTrack tt = iterTrack.next();
                tt.computeWeights();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns a value from a to b inclusive. Example: (2, 5) gives 2 + nextInt(4), so one of 2–5.
     * When b < a, nextInt gets a non-positive bound and throws, and a is returned unchanged.
     */
    int randomBetween(int a, int b) {
        try {
            a = a + new Random().nextInt(b + 1 - a);
        } catch (Exception e) {

        }
        return a;
    }

    /**
     * Only the context is stored; tracks stays null until generate supplies it.
     */
    public PatternGenerator(Context cont) {
        context = cont;
    }

}
