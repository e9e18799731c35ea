/*
 * A TextView that switches between a shrunk height showing mMaxLines lines and an extended height
 * showing every line, with the change optionally animated. Each height is computed as line count
 * times line height plus a small padding and applied through setMaxHeight. The owner must call
 * initExtendableTextView with a handler first. Its posted run measures the view and stores
 * mLineHeight, which later calculations reuse. After the text changes, adjustExtendableTextView
 * marks the view so the next onDraw posts a recalculation. The ready callback fires after each
 * measurement so the owner can query isExtendable and isExtended.
 */
package com.htc.updater.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.htc.updater.util.Const;

public class ExtendableTextView extends TextView {
    private static final String TAG = "UpdaterAPK | " + ExtendableTextView.class.getSimpleName();

    private static final int SHRUNK_PADDING = 4;
    private static final int EXTENDED_PADDING = 6;
    private static final int ANIMATION_DURATION = 200;

    private Handler mUiHandler;
    private ViewReadyCallback mViewReadyCallback;
    /**
     * Only one animator is kept, so starting a new animation can cancel the previous one.
     */
    private ObjectAnimator mObjectAnimator;
    private boolean mHasMaxLines;
    private boolean mIsExtended; 
    private boolean mDoAdjust; // set by adjustExtendableTextView(), consumed by the next onDraw()

    private int mLineCount; // the calculated line number of the text
    private int mLineHeight;
    private int mMaxLines; // how many lines are shown in the shrunk state
    
    /**
     * Pixel heights for the two states; they stay 0 until a posted measurement sets them.
     */
    private int mShrunkHeight;
    private int mExtendedHeight;

    public interface ViewReadyCallback {
        void onViewReady();
    }

    public ExtendableTextView(Context context) {
        this(context, null);
    }

    public ExtendableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // These fields have no initializers, so anything setMaxLines stored while super(...) ran
        // is kept and seen here.
        if (!mHasMaxLines) { // means no setMaxLines() is called
            mIsExtended = true; // no line limit, so the view starts extended
            mMaxLines = 3; // default line count for the shrunk state
        }
    }

    @Override
    public void setMaxLines(int maxlines) {
        if (Const.LOG)
            Log.d(TAG, "setMaxLines: " + maxlines);

        // Any call to this puts the view in the shrunk state, so a view with a line limit starts
        // shrunk.
        mHasMaxLines = true;
        mIsExtended = false;
        mMaxLines = maxlines;

        super.setMaxLines(maxlines);
    }

    public void extendTextView(boolean hasAnimation) {
        // Does nothing when already extended or when the text fits in mMaxLines lines; mIsExtended
        // flips at once, before any animation ends.
        if (!mIsExtended) {
            if (isExtendable()) {
                if (hasAnimation) {
                    // The animation starts from the stored shrunk height, not from the current max
                    // height.
                    startMaxHeightAnimation(mShrunkHeight, mExtendedHeight);
                } else {
                    setMaxHeight(mExtendedHeight);
                }
                mIsExtended = true;
            }
        }
    }

    public void shrinkTextView(boolean hasAnimation) {
        if (mIsExtended) {
            if (isExtendable()) {
                if (hasAnimation) {
                    startMaxHeightAnimation(mExtendedHeight, mShrunkHeight);
                } else {
                    setMaxHeight(mShrunkHeight);
                }
                mIsExtended = false;
            }
        }
    }

    public void toggleTextView(boolean hasAnimation) {
        if (mIsExtended) {
            shrinkTextView(hasAnimation);
        } else {
            extendTextView(hasAnimation);
        }
    }

    public void setReadyCallback(ViewReadyCallback callback) {
        mViewReadyCallback = callback;
    }

    public void initExtendableTextView(Handler handler, ViewReadyCallback callback) {
        // Nothing is measured unless both the handler and the callback are non-null.
        if (handler == null) {
            if (Const.LOG)
                Log.d(TAG, "initExtendableTextView - ui handler is null");

        } else {
            mUiHandler = handler;

            if (callback == null) {
                if (Const.LOG)
                    Log.d(TAG, "initExtendableTextView - callback is null");

            } else {
                mViewReadyCallback = callback;
                // Posting defers measurement until after the current UI message instead of running
                // it inside this call.
                mUiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mLineCount = getLineCount();
                        mLineHeight = getLineHeight();

                        // The current height is taken as the size of the current state and the
                        // other is computed. For example, shrunk with line height 40 and 10 lines
                        // gives extended = 40*10+6 = 406.
                        if (mIsExtended) {
                            mExtendedHeight = getHeight();
                            mShrunkHeight = mLineHeight * mMaxLines + SHRUNK_PADDING;

                        } else {
                            mShrunkHeight = getHeight();
                            mExtendedHeight = mLineHeight * mLineCount + EXTENDED_PADDING;
                        }

                        if (Const.LOG)
                            Log.d(TAG, "init mShrunkHeight: " + mShrunkHeight
                                    + ", mExtendedHeight: " + mExtendedHeight);

                        if (mViewReadyCallback != null) {
                            mViewReadyCallback.onViewReady();
                        }
                    }

                });
            }
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Clearing the flag first makes each adjust request produce only one recalculation.
        if (mDoAdjust) {
            mDoAdjust = false;
            doAdjustExtendableTextView();

            // set an initial max height until the posted adjustment runs
            if (mIsExtended) {
                // A large cap keeps extended text from being clipped before the posted run sets
                // the exact height.
                setMaxHeight(10000);
            } else {
                // With line height 40 and mMaxLines 3: 2 lines give 40*2+4 = 84, and 5 lines are
                // clamped to 3, giving 124. mLineHeight comes from initExtendableTextView's run.
                int lineCounts = getLineCount();
                if (lineCounts > mMaxLines) {
                    lineCounts = mMaxLines;
                }

                setMaxHeight(mLineHeight * lineCounts + SHRUNK_PADDING);
            }
        }
    }

    public void adjustExtendableTextView() {
        mDoAdjust = true;
    }

    private void doAdjustExtendableTextView() {
        // Without a handler from initExtendableTextView, only the provisional height from onDraw
        // applies.
        if (mUiHandler == null) {
            if (Const.LOG)
                Log.d(TAG, "adjustExtendableTextView - ui handler is null");

        } else {
            mUiHandler.post(new Runnable() {

                @Override
                public void run() {
                    mLineCount = getLineCount();

                    if (mIsExtended) {
                        if (isExtendable()) {
                            mExtendedHeight = mLineHeight * mLineCount + EXTENDED_PADDING; 
                            mShrunkHeight = mLineHeight * mMaxLines + SHRUNK_PADDING;
                            setMaxHeight(mExtendedHeight);

                        } else {
                            // Text that fits gets a shrunk height covering all its lines, and
                            // mExtendedHeight keeps its old value. Extend and shrink then do
                            // nothing because isExtendable is false.
                            mShrunkHeight = mLineHeight * mLineCount + SHRUNK_PADDING;
                            setMaxHeight(mShrunkHeight);
                        }

                    } else {
                        if (isExtendable()) {
                            mExtendedHeight = mLineHeight * mLineCount + EXTENDED_PADDING;
                            mShrunkHeight = mLineHeight * mMaxLines + SHRUNK_PADDING;
                            setMaxHeight(mShrunkHeight);

                        } else {
                            mShrunkHeight = mLineHeight * mLineCount + SHRUNK_PADDING;
                            setMaxHeight(mShrunkHeight);
                        }
                    }

                    if (Const.LOG)
                        Log.d(TAG, "mLineCount: " + mLineCount);

                    if (Const.LOG)
                        Log.d(TAG, "adjust mShrunkHeight: " + mShrunkHeight
                                + ", mExtendedHeight: " + mExtendedHeight);

                    if (mViewReadyCallback != null) {
                        mViewReadyCallback.onViewReady();
                    }
                }
 
            });
        }
    }

    public boolean isExtendable() {
        // mLineCount is refreshed only in posted runs, so this is false until the first one
        // completes.
        return mLineCount > mMaxLines;
    }

    public boolean isExtended() {
        return mIsExtended;
    }

    private void startMaxHeightAnimation(int oldValue, int newValue) {
        if (mObjectAnimator != null) {
            mObjectAnimator.cancel();
        }

        // ObjectAnimator drives the "MaxHeight" property by calling setMaxHeight with each
        // interpolated value over 200 ms.
        mObjectAnimator = ObjectAnimator.ofInt(this, "MaxHeight",
                                               new int[] { oldValue, newValue });
        mObjectAnimator.setDuration(ANIMATION_DURATION);
        mObjectAnimator.start();
    }

}
