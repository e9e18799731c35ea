// Stand-in for the UI library's list (com.htc.lib1.cc.widget.HtcListView): a ListView whose dividers an
// IDividerController may turn off row by row.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class HtcListView extends ListView {

    private IDividerController mDividerController;
    private Drawable mDivider;
    private int mDividerHeight;

    public HtcListView(Context context) {
        super(context);
    }

    public HtcListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** From now on this list draws its divider itself, below each row the controller gives type 1. */
    public void setDividerController(IDividerController controller) {
        if (mDividerController == null) {
            mDivider = getDivider();
            mDividerHeight = Math.max(getDividerHeight(), 1);
            setDivider(null);
        }
        mDividerController = controller;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDividerController == null || mDivider == null) return;
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount() - 1; i++) {
            if (mDividerController.getDividerType(first + i) == 0) continue;
            View child = getChildAt(i);
            mDivider.setBounds(getPaddingLeft(), child.getBottom() - mDividerHeight,
                    getWidth() - getPaddingRight(), child.getBottom());
            mDivider.draw(canvas);
        }
    }
}
