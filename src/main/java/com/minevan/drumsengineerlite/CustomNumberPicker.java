/*
 * Shrinks the text of each EditText child added through the three overridden addView overloads to
 * size 12, leaving all other picker behaviour to NumberPicker.
 */
package com.minevan.drumsengineerlite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

public class CustomNumberPicker extends NumberPicker {
    int childCount = 0;

    public CustomNumberPicker(Context context, AttributeSet attrs) {

        super(context, attrs);

    }

        /**
         * setTextSize with a bare number uses scaled pixels, so 12 follows the user's font scale;
         * views of other types are left unchanged.
         */
        private void applyEditTextSize(View view){
        if(view instanceof EditText){
            ((EditText) view).setTextSize(12);

        }
    }

    @Override
    public void addView(View child) {
        // The superclass attaches the child first, and only then is its text resized.
        super.addView(child);
        applyEditTextSize(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        applyEditTextSize(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        applyEditTextSize(child);
    }
}
