/*
 * Models one instrument row of a step sequencer. It holds a list of StepView cells, the
 * instrument's sound key and volume, and the hit-probability and accent settings derived from the
 * instrument name. The constructor resolves the sound key, creates one StepView per step, and then
 * sets probabilities and accents. A pattern persists as stepsText, a space-separated string of 1s
 * and 0s that saveSteps writes and that buildSteps or restoreSteps read back. computeWeights gives
 * each step a beat and a subdivision weight, and regenerateRange combines these with the chance
 * fields to pick hits at random. Sound goes through either activity.sampler or the static
 * MainActivity.soundPool, as MainActivity.soundPoolMode selects.
 */
package com.minevan.drumsengineerlite;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Random;

public class DrumTrack
{
    Context context;
    String instrumentName = "";
    String label = "";
    /**
     * Default size only. The constructor replaces it, and buildSteps resets it to the token count
     * of a non-empty stepsText.
     */
    int stepCount = 16;
    /**
     * Position i holds the StepView whose index is i. The constructor and buildSteps both fill the
     * list in index order.
     */
    ArrayList<StepView> steps = new ArrayList<StepView>();
    /**
     * Read as a percentage. It is divided by 100 for sampler gain and for SoundPool channel
     * volume, so 75 gives 0.75.
     */
    int volume;
    MainActivity activity;
    TrackView trackView;
    String soundKey = "";
    String tag = "";
    int lastHit = 0;
    /**
     * Saved pattern, one token per step with "1" for a hit. For example, "1 0 0 0" is a four-step
     * row with only step 0 on.
     */
    String stepsText = "";
    /**
     * Holds the number after the "d" in soundKey, as set by resolveSoundKey.
     */
    int midiNote = 0;
    int baseOffset=0;
    /**
     * The six chances are percentages that regenerateRange compares against a roll from 0 to 100
     * inclusive. A step passes only when the roll is strictly below the chance for its weight.
     */
    int strongBeatChance = 100;
    int mediumBeatChance = 100;
    int weakBeatChance = 0;
    int strongSubdivChance = 100;
    int mediumSubdivChance = 100;
    int weakSubdivChance = 0;
    int accentLevel = 1;
    int maxAccentLevel = 1;

    /**
     * Sampler slot used by applyGain, triggerStep and playSound in sampler mode.
     */
    int soundIndex = 0;

    int soundId = 0;
    /**
     * Last SoundPool stream started by playStep, or -1 before any play or after a failed one.
     */
    int streamId = -1;

    /**
     * Space-separated per-step values rebuilt by computeWeights. Each value is followed by a
     * space, so the strings end with one.
     */
    String beatWeights = "";
    String subdivWeights = "";
    String accentLevels ="";
    String maxAccents ="";

    /**
     * These lists are searched with String.contains in setProbabilitiesByName, so any name that
     * occurs as a substring of a list counts as a match.
     */
    String crashNames = "chinesecymbal, crash, crash2";
    String hatRideNames = "ride, openhats, closedhats, pedalhihat, tambourine, cowbell, ride2, maracas, mutetriangle, opentriangle, highwoodblock, lowwoodblock, claves, cabasa, lowagogo, highagogo";
    String tomNames = "tom1, tom2, tom3, tom4, floortom, tom5, tom6, hibongo, lowbongo, mutehiconga, openhiconga, lowconga, mutecuica, opencuica, lowtimbale, hightimbale";

    /**
     * Set by configureByName. Of these, randomizeRange passes stepModulus on to fillRandomRange.
     */
    int offset = 0;
    int spacing = 1;
    int phase = 0;
    int stepModulus = 1;
    int dynamicsCap = 10;
    int fallbackHigh = 30;
    int fallbackLow = 10;

    int hitChance = 100;
    /**
     * Field initializers run in order, so these copy 30 and 10 once at construction and do not
     * follow later changes to fallbackHigh or fallbackLow.
     */
    int fallbackHighChance = fallbackHigh;
    int fallbackLowChance = fallbackLow;



    public DrumTrack(Context context, int trackIndex, String instrumentName, String label, int steps, int volume)
    {
        this.context = context;
        this.instrumentName = instrumentName;
        this.label = label;
        this.volume = volume;
        this.stepCount = steps;
        // The context must be a MainActivity. Any other Context makes this cast throw
        // ClassCastException, and no track is built.
        activity = (MainActivity)context;
        this.trackView = new TrackView(activity, trackIndex, this);

        // Runs before the steps exist. If the name has no mapping and soundKey holds no number,
        // the parse inside throws, and the constructor fails.
        resolveSoundKey();
        // Replaces the field-initialized list with a fresh one. buildSteps later clears and
        // refills this same list.
        this.steps = new ArrayList<StepView>();
        for (int i = 0; i < steps; i++)
        {
            StepView stepView = new StepView(this.context, i, this);
            this.steps.add(stepView);
        }

        //Set Probability Grooves
        setProbabilitiesByName();
        // setProbabilitiesByName reads MainActivity.stepsPerBar for the snare, so that value is
        // taken as it stands when the track is constructed.
        setAccentByName();
    }

    /**
     * Kick and pedal hi-hat get maxAccentLevel 0 and accentLevel 1; every other branch sets 1 and 0.
     */
    void setAccentByName()
    {
        if (instrumentName.equals("kick") || instrumentName.equals("pedalhihat")) {
            maxAccentLevel = 0;
            accentLevel = 1;
        }
        else if (instrumentName.equals("snare") || instrumentName.equals("openhats") || instrumentName.equals("closedhats") || instrumentName.equals("tom1") || instrumentName.equals("tom2") || instrumentName.equals("floortom") || instrumentName.equals("ride") || instrumentName.equals("crash") || instrumentName.equals("sidestick ") || instrumentName.equals("handclap "))
        {
            maxAccentLevel = 1;
            accentLevel = 0;
        }
        else if (instrumentName.equals("tom3 ") || instrumentName.equals("tom4 ") || instrumentName.equals("tom5 ") || instrumentName.equals("tom6 ") || instrumentName.equals("ridebell ") || instrumentName.equals("chinesecymbal ") || instrumentName.equals("tambourine ") || instrumentName.equals("cowbell ") || instrumentName.equals("vibraslap ") || instrumentName.equals("crash2 ") || instrumentName.equals("ride2 ") || instrumentName.equals("hibongo ") || instrumentName.equals("lowbongo ") || instrumentName.equals("mutehiconga ") || instrumentName.equals("openhiconga ") || instrumentName.equals("lowconga ") || instrumentName.equals("hightimbale ") || instrumentName.equals("lowtimbale ") || instrumentName.equals("highagogo ") || instrumentName.equals("lowagogo ") || instrumentName.equals("cabasa ") || instrumentName.equals("maracas ") || instrumentName.equals("shortwhistle ") || instrumentName.equals("longwhistle ") || instrumentName.equals("shortguiro ") || instrumentName.equals("longguiro ") || instrumentName.equals("claves ") || instrumentName.equals("highwoodblock ") || instrumentName.equals("lowwoodblock ") || instrumentName.equals("mutecuica ") || instrumentName.equals("opencuica ") || instrumentName.equals("mutetriangle ") || instrumentName.equals("opentriangle "))
        {
            maxAccentLevel = 1;
            accentLevel = 0;
        }
        else
        {
            maxAccentLevel = 1;
            accentLevel = 0;
        }
    }

    /**
     * Maps each known instrument name to a key of the form "d" plus a number. An unlisted name
     * leaves soundKey as it was before the call.
     */
    void resolveSoundKey()
    {
        if(instrumentName.equals("kick")){
            soundKey = "d35";
        }else if(instrumentName.equals("snare")) {
            soundKey = "d38";
        }else if(instrumentName.equals("openhats")){
            soundKey = "d46";
        }else if(instrumentName.equals("closedhats")){
            soundKey = "d42";
        }else if(instrumentName.equals("floortom")) {
            soundKey = "d41";
        }
        else if(instrumentName.equals("tom1")){
            soundKey = "d48";
        }else if(instrumentName.equals("tom2")) {
            soundKey = "d50";
        }else if(instrumentName.equals("crash")){
            soundKey = "d49";
        }else if(instrumentName.equals("ride")){
            soundKey = "d51";
        }else if(instrumentName.equals("sidestick")){
            soundKey = "d37";
        }else if(instrumentName.equals("handclap")) {
            soundKey = "d39";
        }else if(instrumentName.equals("pedalhihat")) {
            soundKey = "d44";
        }else if(instrumentName.equals("tom3")) {
            soundKey = "d41";
        }else if(instrumentName.equals("tom4")) {
            soundKey = "d43";
        }else if(instrumentName.equals("tom5")) {
            soundKey = "d45";
        }else if(instrumentName.equals("tom6")) {
            soundKey = "d47";
        }else if(instrumentName.equals("ridebell")) {
            soundKey = "d53";
        }else if(instrumentName.equals("chinesecymbal")) {
            soundKey = "d52";
        }else if(instrumentName.equals("tambourine")) {
            soundKey = "d54";
        }else if(instrumentName.equals("cowbell")) {
            soundKey = "d56";
        }else if(instrumentName.equals("vibraslap")) {
            soundKey = "d58";
        }else if(instrumentName.equals("crash2")) {
            soundKey = "d57";
        }else if(instrumentName.equals("ride2")) {
            soundKey = "d59";
        }else if(instrumentName.equals("hibongo")) {
            soundKey = "d60";
        }else if(instrumentName.equals("lowbongo")) {
            soundKey = "d61";
        }else if(instrumentName.equals("mutehiconga")) {
            soundKey = "d62";
        }else if(instrumentName.equals("openhiconga")) {
            soundKey = "d63";
        }else if(instrumentName.equals("lowconga")) {
            soundKey = "d64";
        }else if(instrumentName.equals("hightimbale")) {
            soundKey = "d65";
        }else if(instrumentName.equals("lowtimbale")) {
            soundKey = "d66";
        }else if(instrumentName.equals("highagogo")) {
            soundKey = "d67";
        }else if(instrumentName.equals("lowagogo")) {
            soundKey = "d68";
        }else if(instrumentName.equals("cabasa")) {
            soundKey = "d69";
        }else if(instrumentName.equals("maracas")) {
            soundKey = "d70";
        }else if(instrumentName.equals("shortwhistle")) {
            soundKey = "d71";
        }else if(instrumentName.equals("longwhistle")) {
            soundKey = "d72";
        }else if(instrumentName.equals("shortguiro")) {
            soundKey = "d73";
        }else if(instrumentName.equals("longguiro")) {
            soundKey = "d74";
        }else if(instrumentName.equals("claves")) {
            soundKey = "d75";
        }else if(instrumentName.equals("highwoodblock")) {
            soundKey = "d76";
        }else if(instrumentName.equals("lowwoodblock")) {
            soundKey = "d77";
        }else if(instrumentName.equals("mutecuica")) {
            soundKey = "d78";
        }else if(instrumentName.equals("opencuica")) {
            soundKey = "d79";
        }else if(instrumentName.equals("mutetriangle")) {
            soundKey = "d80";
        }else if(instrumentName.equals("opentriangle")) {
            soundKey = "d81";
        }


        // The key's number becomes both values. For example, "d38" gives midiNote 38 and
        // soundIndex 3.
        midiNote = Integer.parseInt(soundKey.replace("d", ""));
        // Counts from the lowest key, so "d35" gives slot 0 and "d81" gives slot 46.
        soundIndex = Integer.parseInt(soundKey.replace("d", "")) - 35;
    }


    /**
     * The first matching branch wins, so the order of the tests decides overlapping names.
     */
    void setProbabilitiesByName()
    {
        if(instrumentName.equals("kick") || instrumentName.equals("openhats")){
            strongBeatChance = 100;
            mediumBeatChance = 100;
            weakBeatChance = 5;
            strongSubdivChance = 100;
            mediumSubdivChance = 30;
            weakSubdivChance = 10;
        }
        else if(instrumentName.equals("snare")) {
            strongBeatChance = 0;
            mediumBeatChance = 0;
            weakBeatChance = 100;
            strongSubdivChance = 100;
            mediumSubdivChance = 50;
            weakSubdivChance = 10;

            // Reads the current stepsPerBar. A snare built or reset while the bar has 4 steps gets
            // weakSubdivChance 50 instead of 10.
            if(MainActivity.stepsPerBar == 4)
            {
                weakSubdivChance = 50;
            }

        }
        else if(instrumentName.equals("closedhats") || (instrumentName.contains("ride")))
        {
            strongBeatChance = 100;
            mediumBeatChance = 100;
            weakBeatChance = 100;
            strongSubdivChance = 100;
            mediumSubdivChance = 80;
            weakSubdivChance = 0;
        }
        else if(instrumentName.contains("crash"))
        {
            strongBeatChance = 30;
            mediumBeatChance = 15;
            weakBeatChance = 0;
            strongSubdivChance = 100;
            mediumSubdivChance = 0;
            weakSubdivChance = 0;
        }
        else if(instrumentName.contains("cowbell"))
        {
            strongBeatChance = 0;
            mediumBeatChance = 0;
            weakBeatChance = 100;
            strongSubdivChance = 0;
            mediumSubdivChance = 70;
            weakSubdivChance = 50;
        }
        else if(tomNames.contains(instrumentName))
        {
            strongBeatChance = 0;
            mediumBeatChance = 0;
            weakBeatChance = 5;
            strongSubdivChance = 0;
            mediumSubdivChance = 5;
            weakSubdivChance = 5;
        }
        else if(crashNames.contains(instrumentName))
        {
            strongBeatChance = 30;
            mediumBeatChance = 15;
            weakBeatChance = 0;
            strongSubdivChance = 100;
            mediumSubdivChance = 0;
            weakSubdivChance = 0;
        }
        else if(hatRideNames.contains(instrumentName))
        {
            strongBeatChance = 100;
            mediumBeatChance = 100;
            weakBeatChance = 100;
            strongSubdivChance = 100;
            mediumSubdivChance = 80;
            weakSubdivChance = 0;
        }
        else
        {
            strongBeatChance = 0;
            mediumBeatChance = 0;
            weakBeatChance = 5;
            strongSubdivChance = 0;
            mediumSubdivChance = 10;
            weakSubdivChance = 10;
        }

    }




    /**
     * Rebuilds the step list from stepsText. When stepsText is blank, stepCount unchecked steps
     * are created. Otherwise each token makes one step, checked when it is "1". For example, "1 0
     * 0 0 1 0 0 0" yields eight steps with steps 0 and 4 on. Any exception is swallowed and can
     * leave the list partly built. The new views are not placed in a layout here.
     */
    void buildSteps()
    {
        try
        {
            if(stepsText.trim().equals(""))
            {
                steps.clear();
                for (int i = 0; i < stepCount; i++)
                {
                    StepView stepView = new StepView(context, i, this);
                    steps.add(stepView);
                }
            }
            else
            {
                // Splitting on single spaces means a doubled space yields an empty token, which
                // becomes an extra unchecked step.
                String[] s = stepsText.split(" ");
                this.stepCount = s.length;
                steps.clear();

                //Create Base Steps
                for (int i = 0; i < stepCount; i++)
                {
                    StepView stepView = new StepView(context, i, this);
                    steps.add(stepView);
                }

                //Import Saved Steps
                for (int i = 0; i < stepCount; i++)
                {
                    StepView step = steps.get(i);
                    if(s[i].equals("1"))
                    {
                        step.checkBox.setChecked(true);
                    }
                    else
                    {
                        step.checkBox.setChecked(false);
                    }
                }
            }
        }
        catch (Exception e) { }
    }

    /**
     * For each step, beatWeight comes from where the step falls within the bar, using the time
     * signature, and subdivWeight comes from its position in the step grid. The try sits inside
     * the loop, so a failing position is skipped and the rest are still weighted.
     */
    void computeWeights()
    {

        int k=MainActivity.stepsPerBar;
        for(int pos=0;pos<steps.size();pos++)
        {
            try {
                if (MainActivity.timeSignatureTop % 2 == 0) //Even Time Signature: 4/4,6/8
                {
                    // Splits the bar into quarters. With k = 16, pos % 16 of 0 to 3 gives 4, 4 to
                    // 7 gives 0, 8 to 11 gives 2, and 12 to 15 gives 0.
                    if (k > 4)
                    {
                        if (pos % k < k / 4) {
                            steps.get(pos).beatWeight = 4;
                        } else if (pos % k < (k * 2 / 4)) {
                            steps.get(pos).beatWeight = 0;
                        } else if (pos % k < (k * 3 / 4)) {
                            steps.get(pos).beatWeight = 2;
                        } else if (pos % k < (k * 4 / 4)) {
                            steps.get(pos).beatWeight = 0;
                        }


                    } else if (k == 4) {
                        if (pos % k == 0) {
                            steps.get(pos).beatWeight = 4;
                        } else if (pos % k == 1) {
                            steps.get(pos).beatWeight = 0;
                        } else if (pos % k == 2) {
                            steps.get(pos).beatWeight = 2;
                        } else {
                            steps.get(pos).beatWeight = 0;
                        }

                    } else if (k == 2) {
                        if (pos % k == 0) {
                            steps.get(pos).beatWeight = 4;
                        } else {
                            steps.get(pos).beatWeight = 0;
                        }
                    } else if (k == 1) {
                        steps.get(pos).beatWeight = 4;
                    }
                } else //Odd time signatures 3/4, 7/4
                {
                    if (k > MainActivity.timeSignatureBottom)
                    {
                        // Steps in one bar of the signature. With 3/4 and k = 16, m is (3*16)/4 =
                        // 12, and the first 16/4 = 4 steps of every 12 get weight 4.
                        int m = (MainActivity.timeSignatureTop * k) / MainActivity.timeSignatureBottom;
                        if (pos % m < k / MainActivity.timeSignatureBottom) {
                            steps.get(pos).beatWeight = 4;
                        } else {
                            steps.get(pos).beatWeight = 0;
                        }
                    } else {
                        // With 3/4 and k = 4, the period is (3*4)/4 = 3, so steps 0, 3, 6 and so
                        // on get weight 4.
                        if (pos % ((MainActivity.timeSignatureTop * k) / MainActivity.timeSignatureBottom) == 0) {
                            steps.get(pos).beatWeight = 4;
                        } else {
                            steps.get(pos).beatWeight = 0;
                        }
                    }
                }

                // k >= 16 gives weights 4, 2 or 0 by pos%4 and pos%2; k = 8 alternates 4 and 2; k
                // <= 4 gives 4 everywhere. Any other k, such as 12, leaves subdivWeight as it was.
                if (k >= 16) {
                    if (pos % 4 == 0) {
                        steps.get(pos).subdivWeight = 4;
                    } else if (pos % 2 == 0) {
                        steps.get(pos).subdivWeight = 2;
                    } else {
                        steps.get(pos).subdivWeight = 0;
                    }

                } else if (k == 8) {
                    if (pos % 2 == 0) {
                        steps.get(pos).subdivWeight = 4;
                    } else {
                        steps.get(pos).subdivWeight = 2;
                    }
                } else if (k <= 4) {
                    steps.get(pos).subdivWeight = 4;
                }
            }
            catch (Exception e){}
        }

        //Highest accent level across each step's span
        for(int i=0;i<steps.size();i++) {

            // A multiplier of -1 means the step has no span. Otherwise maxAccent becomes the
            // largest accentLevel over steps i to i+multiplier-1. This requires i + multiplier <=
            // steps.size(), because nothing here catches an out-of-range index.
            if (steps.get(i).multiplier != -1) {

                int highest = steps.get(i).accentLevel;

                // For example, multiplier 3 at i = 2 scans steps 2, 3 and 4.
                for(int j=i;j<=i+steps.get(i).multiplier-1;j++)
                {
                    if(steps.get(j).accentLevel>highest)
                    {
                        highest = steps.get(j).accentLevel;
                    }
                }
                //Set Max Accent for this step
                steps.get(i).maxAccent = highest;
            }
        }


            // The strings are reset before rebuilding, so repeated calls do not append onto
            // earlier output.
            beatWeights = "";
            subdivWeights = "";
            accentLevels = "";
            maxAccents = "";

            for (int i = 0; i < steps.size(); i++) {
                beatWeights += String.valueOf(steps.get(i).beatWeight) + " ";
                subdivWeights += String.valueOf(steps.get(i).subdivWeight) + " ";
                accentLevels += String.valueOf(steps.get(i).accentLevel) + " ";
                maxAccents += String.valueOf(steps.get(i).maxAccent) + " ";
            }


    }


    /**
     * Only the check boxes are set here. The checked field, which saveSteps and playback read, is
     * not assigned directly by this method.
     */
    void uncheckAll()
    {
        for(StepView stepView : steps)
        {
            stepView.checkBox.setChecked(false);
        }
    }

    /**
     * Resets the spacing settings for this instrument, then sets hits at random in the inclusive
     * index range start to end. It then unchecks steps in that range, each with a roll of 15 or
     * less, which is 16 of 101 outcomes. Existing hits are kept unless the clearing pass removes
     * them. configureByName sets stepModulus to 1 in every branch, so every step in the range is a
     * candidate. Errors are swallowed.
     */
    void randomizeRange(int start, int end)
    {
        try
        {
            configureByName();
            fillRandomRange(start, end, 0, stepModulus, hitChance);
            clearRandomRange(start, end, 0, 1, 15);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Rerolls each step in the inclusive range from its beat and subdivision weights. When the
     * range spans more than one bar, every step from the second bar on copies the step one bar
     * earlier.
     */
    void regenerateRange(int start, int end)
    {
        int p = 0;
        // With 16 steps per bar, a range of 0 to 31 gives 31 > 16, so p is 1. A range of 0 to 15
        // gives 15, so p stays 0.
        if ((end - start) > MainActivity.stepsPerBar)
        {
            p = 1;
        }

        int stepOrder = 0;

        for (StepView stepView : steps)
        {
            if (stepView.index >= start && stepView.index <= end)
            {
                int probabilityBeatPercent = randomInRange(0, 100);

                // The copy source is one bar earlier in list order, and the loop runs forward.
                // Step 16 therefore copies step 0 as it was already rerolled in this same pass.
                if (p == 1 && (p==0 ||stepOrder >= MainActivity.stepsPerBar))
                {
                    stepView.checkBox.setChecked(steps.get(stepOrder - MainActivity.stepsPerBar).checkBox.isChecked());
                    stepView.checked = steps.get(stepOrder - MainActivity.stepsPerBar).checked;
                }
                else
                {
                    // A two-stage test: the beat weight selects the first chance, and only a pass
                    // there rolls against the subdivision chance. For example, a kick step with
                    // beatWeight 0 passes the first stage only on rolls 0 to 4.
                    if (stepView.beatWeight == 0 && probabilityBeatPercent < weakBeatChance
                            || stepView.beatWeight == 2 && probabilityBeatPercent < mediumBeatChance
                            || stepView.beatWeight == 4 && probabilityBeatPercent < strongBeatChance)
                    {
                        int probabilitySubdivPercent = randomInRange(0, 100);
                        if (stepView.subdivWeight == 0 && probabilitySubdivPercent < weakSubdivChance
                                || stepView.subdivWeight == 2 && probabilitySubdivPercent < mediumSubdivChance
                                || stepView.subdivWeight == 4 && probabilitySubdivPercent < strongSubdivChance)
                        {
                            // The check box and the checked field are set together, so saveSteps
                            // and playback see the same state as the screen.
                            stepView.checkBox.setChecked(true);
                            stepView.checked = true;
                        }
                        else
                        {
                            stepView.checkBox.setChecked(false);
                            stepView.checked = false;
                        }
                    }
                    else
                    {
                        stepView.checkBox.setChecked(false);
                        stepView.checked = false;
                    }
                }
            }

            // Incremented for every step, including those outside the range, so stepOrder equals
            // the step's position in the list.
            stepOrder++;
        }
    }

    /**
     * Sets the defaults first, then overrides them per name. With 16 steps per bar, a kick gets
     * spacing 8, a snare gets offset 4 and spacing 8, and closed hats get spacing 2.
     */
    void configureByName()
    {
        try
        {
            this.offset = 0;
            this.spacing = (MainActivity.stepsPerBar) / 4;
            this.phase = 0;
            this.stepModulus = 1;
            this.dynamicsCap = 10;
            this.hitChance = 100;

            if(this.instrumentName.equals("kick"))
            {
                this.offset = 0;
                this.spacing = (MainActivity.stepsPerBar) / 2;
                this.phase = 0;
                this.stepModulus = 1;
                this.dynamicsCap = 100;
                this.hitChance = 100;
            }

            if(this.instrumentName.equals("snare"))
            {
                this.offset = (MainActivity.stepsPerBar) / 4;
                // Below 4 steps per bar, the integer division gives 0, so the snare offset is
                // forced to at least 1.
                if(this.offset==0) this.offset = 1;
                this.spacing = (MainActivity.stepsPerBar) / 2;
                this.phase = 0;
                this.stepModulus = 1;
                this.dynamicsCap = 100;
                this.hitChance = 100;
            }

            if(this.instrumentName.equals("closedhats"))
            {
                this.spacing = (MainActivity.stepsPerBar) / 8;
                this.offset = 0;
                this.stepModulus = 1;
                this.phase = 0;
                this.dynamicsCap = 100;
                this.hitChance = 100;
            }

            if(this.instrumentName.equals("crash"))
            {
                this.hitChance = 50;
                this.spacing = (MainActivity.stepsPerBar) / 8;
                this.offset = 0;
                this.stepModulus = 1;
                this.phase = 0;
                this.dynamicsCap = 10;

            }

            if(this.instrumentName.equals("ride"))
            {
                this.spacing = (MainActivity.stepsPerBar) / 8;
                this.offset = 0;
                this.stepModulus = 1;
                this.phase = 0;
                this.dynamicsCap = 10;
                this.hitChance = 50;
            }

            // startsWith matches tom1 to tom6 but not floortom.
            if(this.instrumentName.startsWith("tom"))
            {
                this.spacing = (MainActivity.stepsPerBar) / 4;
                this.offset = (MainActivity.stepsPerBar)/8;
                this.stepModulus = 1;
                this.phase = 0;
                this.dynamicsCap = 10;
                this.hitChance = 100;
            }

            if(this.stepModulus < 1)
            {
                this.stepModulus = 1;
            }

            // Spacing computed from a small bar can fall to 0 or 1. For example, closed hats at 4
            // steps per bar get 4/8 = 0, which is raised to 2 here.
            if(this.spacing < 2)
            {
                this.spacing = 2;
            }

        }
        catch(Exception e)
        {
            this.offset = 0;
            this.spacing = 2;
            this.phase = 0;
            this.stepModulus = 1;
        }
    }

    /**
     * Checks steps whose index lies in the inclusive range start to end and satisfies (index +
     * offset) % stepModulus == 0, each with a roll at or below probabilityPercent. It never
     * unchecks. A probability of 100 always passes because rolls top out at 100. A stepModulus of
     * 0 throws ArithmeticException, which ends the whole loop silently.
     */
    void fillRandomRange(int start, int end, int offset, int stepModulus, int probabilityPercent)
    {
        try
        {
            for (StepView stepView : steps)
            {
                if (stepView.index >= start && stepView.index <= end)
                {
                    if (((stepView.index + offset) % stepModulus) == 0)
                    {
                        int p = randomInRange(0, 100);
                        if (p <= probabilityPercent)
                        {
                            stepView.checkBox.setChecked(true);
                        }
                    }
                }
            }
        }
        catch (Exception e){}
    }


    /**
     * Mirror of fillRandomRange: eligible steps are unchecked with a roll at or below
     * probabilityPercent, and it never checks a step.
     */
    void clearRandomRange(int start, int end, int offset, int stepModulus, int probabilityPercent)
    {
        try
        {
            for (StepView stepView : steps)
            {
                if(stepView.index >= start && stepView.index <= end)
                {
                    if (((stepView.index + offset) % stepModulus) ==0)
                    {
                        int p = randomInRange(0, 100);

                        if(p <= probabilityPercent)
                        {
                            stepView.checkBox.setChecked(false);
                        }
                    }
                }
            }
        }
        catch (Exception e){}
    }

    /**
     * Returns a value from start to end inclusive, so (0, 100) has 101 outcomes. If end is below
     * start, nextInt rejects the bound, and start is returned.
     */
    int randomInRange(int start, int end)
    {
        int result = start;
        try
        {
            result = start + new Random().nextInt(end + 1 - start);
        }
        catch (Exception e){ }
        return result;
    }

    /**
     * Reapplies stepsText to the existing views without rebuilding them. It loops over stepCount,
     * so a shorter stepsText throws on the missing token, and the later steps stay as they were.
     * Extra tokens are ignored.
     */
    void restoreSteps()
    {
        try
        {
            if(!stepsText.trim().equals(""))
            {
                String[] s = stepsText.split(" ");
                for (int i = 0; i < stepCount; i++)
                {
                    StepView step = steps.get(i);
                    if (s[i].equals("1"))
                    {
                        step.checkBox.setChecked(true);
                    } else
                    {
                        step.checkBox.setChecked(false);
                    }
                }
            }
        }
        catch (Exception e) { }
    }

    /**
     * Puts the step views in a new row in activity.stepsLayout and the TrackView in
     * activity.labelsLayout, then refreshes the steps. A second call without removing the views
     * makes addView throw IllegalStateException, because each view already has a parent.
     */
    void addToActivity()
    {
        // 50dp in pixels. The step row and the label row share this height so they line up.
        int grooveTrackHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0F,activity.getResources().getDisplayMetrics());

        //Adding Groove to Display
        LinearLayout grooveTrackLayout = new LinearLayout(activity);
        grooveTrackLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, grooveTrackHeight));
        grooveTrackLayout.setOrientation(LinearLayout.HORIZONTAL);
        grooveTrackLayout.setGravity(Gravity.CENTER);
        activity.stepsLayout.addView(grooveTrackLayout);
        for (StepView s : steps)
        {
            grooveTrackLayout.addView(s);
        }

        //Description Labels
        LinearLayout labelLayout = new LinearLayout(activity);
        labelLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, grooveTrackHeight));
        labelLayout.setOrientation(LinearLayout.VERTICAL);
        labelLayout.setGravity(Gravity.CENTER);
        activity.labelsLayout.addView(labelLayout);
        labelLayout.addView(trackView);
        // Runs after the views are attached, so every step draws its current state.
        refreshAll();
    }

    /**
     * One failing updateAppearance stops the loop, and the steps after it are not refreshed.
     */
    void refreshAll()
    {
        try
        {
            for (StepView stepView : steps)
            {
                stepView.updateAppearance();
            }
        }
        catch (Exception e) { }
    }

    /**
     * Reads the checked field, not the check box. The trim drops the trailing space, so buildSteps
     * gets exactly one token per step on the split.
     */
    void saveSteps()
    {
        try
        {
            stepsText = "";
            for (StepView stepView : steps)
            {
                stepsText += stepView.checked ? "1 " : "0 ";
            }
            stepsText = stepsText.trim();
        }
        catch (Exception e) { }
    }

    /**
     * Applies only in sampler mode. In SoundPool mode the volume is applied on each play call
     * instead.
     */
    void applyGain()
    {
        try
        {
            if (!MainActivity.soundPoolMode)
            {
                activity.sampler.setGain(soundIndex, (float) volume / 100);
            }
        }
        catch (Exception e){}
    }

    /**
     * Stopping the slot before playing restarts the sound rather than layering it. An index out of
     * range is caught, and nothing plays.
     */
    void triggerStep(int step)
    {
        try
        {
            if (steps.get(step).checked)
            {
                activity.sampler.stopSound(soundIndex);
                activity.sampler.playSound(soundIndex);
            }
        }
        catch (Exception e){}
    }

    /**
     * Plays this step through the shared SoundPool when it is checked, using the track volume
     * scaled by masterVolume and the given stream priority.
     */
    int playStep(int step,int priority)
    {
        try
        {
            if (steps.get(step).checked)
            {
                try
                {
                    // The previous stream is stopped only below Android 10 (API 29). On those
                    // versions, a track's hits cut each other off. The first call passes -1 as the
                    // stream id.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                    {
                        MainActivity.soundPool.stop(streamId);
                    }
                }
                catch (Exception e){}

                soundId = MainActivity.soundIds.get(soundKey);
                // Loop 0 plays once and rate 1.0 is normal pitch. Volume 80 with masterVolume 0.5
                // gives 0.4 on both channels. The result is the new stream id, or -1 when the step
                // is unchecked or anything fails, including a soundKey missing from soundIds.
                return streamId = MainActivity.soundPool.play(soundId, (float) this.volume / 100 * MainActivity.masterVolume, (float) this.volume / 100 * MainActivity.masterVolume, priority, 0, 1.0f);
            }
        }
        catch (Exception e){}

        return -1;
    }

    /**
     * Previews the instrument whether or not any step is checked. In SoundPool mode it uses
     * previewVolume instead of the track volume, at priority 1.
     */
    void playSound()
    {
        try
        {
            if (!MainActivity.soundPoolMode)
            {
                activity.sampler.stopSound(soundIndex);
                activity.sampler.playSound(soundIndex);
            }
            else
            {
                // This local soundId hides the field, so a preview leaves the field and streamId
                // unchanged.
                int soundId = MainActivity.soundIds.get(soundKey);
                MainActivity.soundPool.play(soundId, MainActivity.previewVolume / 100.0f * MainActivity.masterVolume, MainActivity.previewVolume / 100.0f * MainActivity.masterVolume, 1, 0, 1.0f);
            }
        }
        catch (Exception e){}
    }
}
