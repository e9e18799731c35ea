// Stand-in for the UI library's footer bar (com.htc.lib1.cc.widget.HtcFooter): a horizontal bar of
// footer buttons, whose order may be reversed in landscape.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class HtcFooter extends LinearLayout {

    private boolean mReverseInLandscape;
    private boolean mReversed;

    public HtcFooter(Context context) {
        this(context, null);
    }

    public HtcFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void ReverseLandScapeSequence(boolean reverse) {
        mReverseInLandscape = reverse;
        applySequence(getResources().getConfiguration());
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applySequence(newConfig);
    }

    private void applySequence(Configuration config) {
        boolean reversed = mReverseInLandscape && config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (reversed == mReversed) return;
        mReversed = reversed;
        for (int i = getChildCount() - 2; i >= 0; i--) {
            View child = getChildAt(i);
            removeViewAt(i);
            addView(child);
        }
    }
}
