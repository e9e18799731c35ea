/*
 * Text view that draws a tinted focus highlight on top of its text while it is focused. One
 * drawable and one overlay color are static and shared by all instances of this class. The first
 * constructor loads and tints the drawable. Later constructors re-tint it only when the overlay
 * color resource resolves to another value. onFocusChanged stores the focus state that onDraw
 * reads after the text is drawn.
 */
package com.htc.updater.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.htc.updater.R;
import com.htc.updater.util.Const;

public class HighlightTextView extends TextView {
    private static final String TAG = "UpdaterAPK | " + HighlightTextView.class.getSimpleName();

    private static Drawable sFocusIndicator = null;
    private static int sOverlayColor = 0;
    private boolean mDrawFocusIndicator = false;

    public HighlightTextView(Context context) {
        super(context);
        initFocusIndicator(context);
    }

    public HighlightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFocusIndicator(context);
    }

    public HighlightTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFocusIndicator(context);
    }

    private void initFocusIndicator(Context context) {
        if (Const.LOG) Log.v(TAG, "initFocusIndicator()...");
        final Resources res = getContext().getResources();
        if (sFocusIndicator == null) {
            sFocusIndicator = res.getDrawable(R.drawable.common_focused);
            sOverlayColor = res.getColor(R.color.overlay_color);
            // mutate separates this drawable's state, so the SRC_ATOP filter does not reach other
            // drawables loaded from the same resource.
            sFocusIndicator.mutate();
            sFocusIndicator.setColorFilter(new PorterDuffColorFilter(sOverlayColor, PorterDuff.Mode.SRC_ATOP));
        } else {
            int overlayColor = res.getColor(R.color.overlay_color);
            // Rebuilds the shared filter only when the color differs, and the change then shows in
            // every instance.
            if (sOverlayColor != overlayColor) {
                sOverlayColor = overlayColor;
                sFocusIndicator.mutate();
                sFocusIndicator.setColorFilter(new PorterDuffColorFilter(sOverlayColor, PorterDuff.Mode.SRC_ATOP));
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mDrawFocusIndicator && null != sFocusIndicator) {
            drawIndicatorWhenFocused(canvas);
        }
    }

    private void drawIndicatorWhenFocused(Canvas canvas) {
        // The highlight is stretched to the canvas clip bounds and painted after the text, so it
        // covers it.
        sFocusIndicator.setBounds(canvas.getClipBounds());
        sFocusIndicator.draw(canvas);
    }

    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        if (Const.LOG) Log.v(TAG, "onFocusChanged()... gainFocus = " + gainFocus + ", direction = " + direction);
        // The flag is stored before the superclass runs, so the draw after the focus change sees
        // it.
        mDrawFocusIndicator = gainFocus;
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }
}
