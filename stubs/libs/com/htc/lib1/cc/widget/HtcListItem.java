// Stand-in for the UI library's list row (com.htc.lib1.cc.widget.HtcListItem): a horizontal row of
// components, at least a list item high; the last component may be aligned to the row's end.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class HtcListItem extends LinearLayout {

    private boolean mLastComponentAlign;

    public HtcListItem(Context context) {
        this(context, null);
    }

    public HtcListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight((Integer) HtcProperty.getProperty(context, "HtcListItemHeight"));
    }

    public void setLastComponentAlign(boolean align) {
        mLastComponentAlign = align;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!mLastComponentAlign || getChildCount() == 0) return;
        View last = getChildAt(getChildCount() - 1);
        int offset = (r - l - getPaddingRight()) - last.getRight();
        if (offset > 0) last.offsetLeftAndRight(offset);
    }
}
