package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Play services' PlusOneButton: an empty view that layouts can inflate. With
 * no Play services there is nothing to +1, so initialize only keeps the URL as the view's
 * description.
 */
public class PlusOneButton extends FrameLayout {

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(PlusClient plusClient, String url, int activityRequestCode) {
        setContentDescription(url);
    }
}
