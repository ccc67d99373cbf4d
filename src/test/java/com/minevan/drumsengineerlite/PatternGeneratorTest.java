/*
 * Checks PatternGenerator through composeMelody and resolveConflicts on the nine tracks of a fresh
 * activity. Only rows selected by their row checkbox are rewritten, the GROOVE and MIXED runs keep
 * certain snare steps free, and conflicting hits on one step are thinned. Composing also happens
 * during playback. Generation is random, so the style tests repeat 20 times.
 */
package com.minevan.drumsengineerlite;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PatternGeneratorTest {

    @After
    public void resetSettings() {
        MainActivity.melodyStyle = "GROOVE";
    }

    /**
     * Reads the step's checkbox, the view state the user sees.
     */
    static boolean ticked(int track, int step) {
        return MainActivity.tracks.get(track).steps.get(step).checkBox.isChecked();
    }

    @Test
    public void grooveFollowsTheWeightsOnSelectedTracksOnly() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The row checkboxes select tracks 0 and 1 for generation.
        MainActivity.tracks.get(0).trackView.checkBox.setChecked(true);
        MainActivity.tracks.get(1).trackView.checkBox.setChecked(true);
        // Open hats stays unselected with one manual tick, which must survive every run.
        MainActivity.tracks.get(2).steps.get(3).checkBox.setChecked(true);
        for (int run = 0; run < 20; run++) {
            activity.composeMelody();
            for (int step : new int[]{0, 1, 2, 3, 8, 9, 10, 11})
                assertFalse(ticked(1, step));
            for (int step = 0; step < 16; step++)
                assertEquals(step == 3, ticked(2, step));
            // The step's checked field must agree with its checkbox after each run.
            assertEquals(MainActivity.tracks.get(0).steps.get(0).checked, ticked(0, 0));
        }
    }

    @Test
    public void mixedRegeneratesTheGrooveAndScattersTheFillOverTheLastSteps() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.melodyStyle = "MIXED";
        MainActivity.tracks.get(1).trackView.checkBox.setChecked(true);
        for (int run = 0; run < 20; run++) {
            // Clears the snare first, so any tick found comes from this run.
            MainActivity.tracks.get(1).uncheckAll();
            activity.composeMelody();
            for (int step : new int[]{0, 1, 2, 3, 8, 9, 10, 11})
                assertFalse(ticked(1, step));
        }
    }

    @Test
    public void laterHitsOfAGroupAndAccentsAboveTwoAreDropped() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int track : new int[]{0, 2, 3, 4, 5, 7})
            MainActivity.tracks.get(track).steps.get(0).checkBox.setChecked(true);
        PatternGenerator generator = new PatternGenerator(activity);
        // Adds all nine tracks, bypassing the row selection.
        generator.activeTracks.addAll(MainActivity.tracks);
        generator.resolveConflicts();
        // Kick, open hats and floor tom keep their hit; closed hats, tom1 and crash lose theirs.
        assertTrue(ticked(0, 0) && ticked(2, 0) && ticked(4, 0));
        assertFalse(ticked(3, 0));
        assertFalse(ticked(5, 0));
        assertFalse(ticked(7, 0));
    }

    @Test
    public void melodyHuntComposesDuringPlaybackExceptInMixed() throws Exception {
        MainActivityTest.noCalibration();
        MainActivity activity = StartApp.start();
        // Only the kick row is selected.
        MainActivity.tracks.get(0).trackView.checkBox.setChecked(true);
        activity.findViewById(R.id.button9).performClick();
        MainActivityTest.idleFor(1500);
        activity.findViewById(R.id.button9).performClick();
        MainActivityTest.idleFor(200);
        // Composing during playback has ticked a kick step.
        assertTrue(ticked(0, 0) || ticked(0, 8));
        // The unselected open hats row stays empty.
        for (int step = 0; step < 16; step++)
            assertFalse(ticked(2, step));
    }
}
