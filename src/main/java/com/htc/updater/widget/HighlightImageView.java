/*
 * Image view that paints a tinted focus highlight over its own image while it holds focus. All
 * instances share one static drawable and one overlay color. The first constructor loads the
 * drawable and applies the color as a SRC_ATOP filter. Later constructors re-tint it only when the
 * color resource resolves to a different value. onFocusChanged records the focus state, which
 * onDraw checks after the image is drawn.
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
import android.widget.ImageView;

import com.htc.updater.R;
import com.htc.updater.util.Const;

public class HighlightImageView extends ImageView {
    private static final String TAG = "UpdaterAPK | " + HighlightImageView.class.getSimpleName();

    /**
     * Static, so a re-tint by any instance changes the highlight for every instance of this class.
     */
    private static Drawable sFocusIndicator = null;
    private static int sOverlayColor = 0;
    private boolean mDrawFocusIndicator = false;

    public HighlightImageView(Context context) {
        super(context);
        initFocusIndicator(context);
    }

    public HighlightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFocusIndicator(context);
    }

    public HighlightImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFocusIndicator(context);
    }

    private void initFocusIndicator(Context context) {
        if (Const.LOG) Log.v(TAG, "initFocusIndicator()...");
        final Resources res = getContext().getResources();
        if (sFocusIndicator == null) {
            sFocusIndicator = res.getDrawable(R.drawable.common_focused);
            sOverlayColor = res.getColor(R.color.overlay_color);
            // mutate gives this drawable its own state, so the filter does not change other
            // drawables loaded from the same resource.
            sFocusIndicator.mutate();
            sFocusIndicator.setColorFilter(new PorterDuffColorFilter(sOverlayColor, PorterDuff.Mode.SRC_ATOP));
        } else {
            int overlayColor = res.getColor(R.color.overlay_color);
            // The cached color is compared so the filter is rebuilt only when a context resolves
            // the color differently.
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
        // The clip bounds size the highlight to the area being drawn. Drawing it after
        // super.onDraw places it on top of the image.
        sFocusIndicator.setBounds(canvas.getClipBounds());
        sFocusIndicator.draw(canvas);
    }

    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        if (Const.LOG) Log.v(TAG, "onFocusChanged()... gainFocus = " + gainFocus + ", direction = " + direction);
        // The flag is set before the superclass handles the change, so the next draw uses the new
        // state.
        mDrawFocusIndicator = gainFocus;
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    public void setFocusable(boolean focused) {
        if (Const.LOG) Log.v(TAG, "setFocusable()... focused = " + focused);
        super.setFocusable(focused);
    }
}
