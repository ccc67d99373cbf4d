/*
 * Header row for one DrumTrack, inflated from view_track. Tapping the label plays the track's
 * sound. The checkbox feeds the selected flag that PatternGenerator reads to choose which tracks
 * to generate. A toggle button and the turnOn and turnOff methods switch the on flag along with
 * the button's text and colour.
 */
package com.minevan.drumsengineerlite;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TrackView extends LinearLayout {
    int index;
    Context context;
    TextView label;
    CheckBox checkBox;
    boolean on = true;
    /**
     * selected starts false, so until a box is ticked PatternGenerator treats every row as chosen.
     * on starts true and is written only by turnOn, turnOff and the toggle listener.
     */
    boolean selected = false;
    Button toggleButton;
    DrumTrack track;

    void turnOn() {
        on = true;
        toggleButton.setText("ON");
        toggleButton.setBackgroundColor(Color.parseColor("#FF00EE00"));
    }
    void turnOff() {
        on = false;
        toggleButton.setText("OFF");
        toggleButton.setBackgroundColor(Color.parseColor("#FF00AA00"));
    }

    // Used to inflate this class
    void initView(Context context) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_track, this);

        label = findViewById(R.id.label);
        // track must be assigned before initView runs, since the label text is read from it.
        label.setText(track.label);
        label.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
             track.playSound();
            }
        });
        checkBox = findViewById(R.id.checkBox);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // selected mirrors the checkbox on every change, including changes made from code.
                selected = checkBox.isChecked();
            }
        });

        toggleButton = findViewById(R.id.buttonTest);
        toggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branch follows the button's text rather than on, so the text and the flag
                // agree only while every change goes through this listener or through turnOn and
                // turnOff.
                if (toggleButton.getText().equals("OFF")) {
                    on=true;
                    toggleButton.setText("ON");
                    toggleButton.setBackgroundColor(Color.parseColor("#FF00EE00"));
                } else {
                    on=false;
                    toggleButton.setText("OFF");
                    toggleButton.setBackgroundColor(Color.parseColor("#FF00AA00"));
                }
            }
        });


    }

    /**
     * index and track are set before initView, which needs track; context is stored after it
     * returns.
     */
    public TrackView(Context context, int index, DrumTrack track) {
        super(context);
        this.index = index;
        this.track = track;
        initView(context);
        this.context = context;
    }

}
