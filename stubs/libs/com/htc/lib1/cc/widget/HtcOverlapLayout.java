// Stand-in for the UI library's overlap layout (com.htc.lib1.cc.widget.HtcOverlapLayout): the root of
// a screen whose action bar (and, if asked, translucent status bar) overlaps the content; it keeps its
// children below them.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

public class HtcOverlapLayout extends FrameLayout {

    private boolean mInsetStatusBar;

    public HtcOverlapLayout(Context context) {
        this(context, null);
    }

    public HtcOverlapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateInset();
    }

    public void setInsetStatusBar(boolean inset) {
        mInsetStatusBar = inset;
        updateInset();
    }

    private void updateInset() {
        TypedValue value = new TypedValue();
        int top = 0;
        if (getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            top = TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics());
        }
        if (mInsetStatusBar) {
            int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id != 0) top += getResources().getDimensionPixelSize(id);
        }
        setPadding(getPaddingLeft(), top, getPaddingRight(), getPaddingBottom());
    }
}
