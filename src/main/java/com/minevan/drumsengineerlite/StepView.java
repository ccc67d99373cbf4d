/*
 * One step cell of a drum track row, inflated from view_step, showing a 1-based step number and a
 * checkbox. Its shading alternates by group and a divider appears at bar ends, both computed from
 * MainActivity's static resolution, beatUnit and beatsPerBar. Checkbox changes are copied into
 * checked and saved through the owning DrumTrack.
 */
package com.minevan.drumsengineerlite;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class StepView extends LinearLayout {

    Context context;
    String firstValue = "-";
    String secondValue = "-";
    String thirdValue = "-";
    String fourthValue = "-";
    String fifthValue = "-";
    String sixthValue = "-";
    String seventhValue = "-";
    boolean checked = false;
    int index = 0;
    int count = 0;
    DrumTrack track;
    boolean firstFlag = false, secondFlag = false, thirdFlag = false;
    int startValue = 1;
    int stepValue = 1;
    int accentLevel = 0;
    int maxAccent = 0;
    int beatWeight = 0;
    int subdivWeight = 0;
    String firstLabel = "-";
    int extraNumber = 0;
    String secondLabel = "-";
    ArrayList extras = new ArrayList();
    int multiplier = 1;
    boolean enabled = true;
    String noteNames = "E3,A3,B3,D4,E4,G4,A4,B4,D5,E5,F#5,G5,B5,E6";
    TextView stepNumber;
    /**
     * PatternGenerator reads and clears this box directly; the checked field is a copy kept in
     * step by the listener.
     */
    CheckBox checkBox;

    /**
     * Paints the cell red until updateAppearance next runs and resets the shade.
     */
    void highlight() {
        setBackgroundColor(Color.RED);
    }

    void updateAppearance() {
        try {

            // Example at resolution 16 and beatUnit 4: index * 4 / 16 is 0 for steps 0–3 and 1 for
            // steps 4–7, so groups of four alternate white and grey. Below resolution 4, single
            // steps alternate.
            if (MainActivity.resolution >= 4) {
                if ((((index) * MainActivity.beatUnit / MainActivity.resolution) % 2 == 0)) {
                    setBackgroundColor(Color.WHITE);
                } else {
                    setBackgroundColor(Color.parseColor("#FFEEEEEE"));
                }
            } else {
                if (index % 2 == 0) {
                    setBackgroundColor(Color.WHITE);
                } else {
                    setBackgroundColor(Color.parseColor("#FFEEEEEE"));
                }
            }

        } catch (Exception e) {
        }
        try {

            LinearLayout vwTrackBottomDivider = findViewById(R.id.vwTrackBottomDivider);
            // With beatUnit 4, resolution 16 and beatsPerBar 4, (index + 1) * 4 must be a multiple
            // of 64, which holds for index 15 and 31. If resolution times beatsPerBar is zero,
            // this divides by zero and the catch leaves the divider's visibility unchanged.
            if (((index + 1) * MainActivity.beatUnit) % (MainActivity.resolution * MainActivity.beatsPerBar) == 0) {
                vwTrackBottomDivider.setVisibility(View.VISIBLE);
            } else {
                vwTrackBottomDivider.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    void refresh() {
        updateAppearance();
    }

    // Used to inflate this class
    void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_step, this);
        setBackgroundColor(Color.WHITE);
        stepNumber = findViewById(R.id.stepNumber);
        stepNumber.setText(String.valueOf(index + 1));
        checkBox = findViewById(R.id.checkBox);
        // The listener also fires on changes made from code, so every setChecked that changes the
        // state saves the whole track.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                checked = checkBox.isChecked();
                track.saveSteps();
            }
        });
    }

    /**
     * index and track are assigned before initView, because it displays index + 1; context is
     * stored afterwards, so initView uses its parameter.
     */
    public StepView(Context context, int index, DrumTrack t) {
        super(context);
        this.index = index;
        this.track = t;
        initView(context);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

    }
}
