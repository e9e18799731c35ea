/*
 * Lets a TextView collapse to a fixed number of lines and expand to show all of its text, by
 * setting its maximum height directly or through an animator. initExtendableTextView must run
 * first: it stores the UI handler and, in a posted pass, measures the line count and line height
 * to derive the shrunk and extended heights. Later text changes go through
 * adjustExtendableTextView, which the next onDraw turns into an immediate height cap and a delayed
 * remeasure. extend, shrink and toggle switch between the two stored heights, and the ready
 * callback fires after each measurement.
 */
package com.htc.updater.ui;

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
	
	/**
	 * Extra pixels added to a line-based height; for example, 3 lines of 40 px shrink to 3*40+4 =
	 * 124.
	 */
	private static final int SHRUNK_PADDING = 4;
	private static final int EXTENDED_PADDING = 6;
	private static final int ANIMATION_DURATION = 200;

	private boolean mHasMaxLines;
	private int mMaxLines;
	
	private int mLineCount; // real lines count if TextView expands
	private int mLineHeight;
	private int mExtendedHeight;
	private int mShrunkHeight;
	
	private boolean mIsExtended;
	private boolean mDoAdjust; // true if need to adjust extendable text view, mLineCount, mHeight etc.
	
	private Handler mUiHandler; // main thread handler
	private ViewReadyCallback mViewReadyCallback; // callback on view already set up
	
	private ObjectAnimator mObjectAnimator;
	
	public ExtendableTextView(Context context) {
		this(context, null);
	}
	
    public ExtendableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// mHasMaxLines has no initializer, so if setMaxLines ran during the super constructor its
		// flag survives to here; otherwise the view starts extended and will later collapse to 3
		// lines.
		if (!mHasMaxLines) { // set extended default
			mIsExtended = true;
			mMaxLines = 3;
		}
    }
    
    // Override this function to initialize mHasMaxLines
    @Override
    public void setMaxLines(int maxlines) {
    	if (Const.LOG) Log.d(TAG, "setMaxLines: " + maxlines);
    	
    	mHasMaxLines = true;
    	mIsExtended = false; // in this case the view starts in shrunk status
    	mMaxLines = maxlines;
    	
    	super.setMaxLines(maxlines);
    }
    
    public void extendTextView(boolean hasAnimation) {
    	// Does nothing when already extended or when the text fits within mMaxLines, so
    	// mIsExtended only flips when the height actually changes.
    	if (!mIsExtended && isExtendable()) {
    		if (hasAnimation) {
    			startMaxHeightAnimation(mShrunkHeight, mExtendedHeight);
    		} else {
    			this.setMaxHeight(mExtendedHeight);
    		}
    		
    		mIsExtended = true;
    	}
    }
    
    public void shrinkTextView(boolean hasAnimation) {
    	// Before any measurement mLineCount is 0, so isExtendable is false and this call, like
    	// extendTextView, does nothing.
    	if (mIsExtended && isExtendable()) {
    		if (hasAnimation) {
    			startMaxHeightAnimation(mExtendedHeight, mShrunkHeight);
    		} else {
    			this.setMaxHeight(mShrunkHeight);
    		}
    		
    		mIsExtended = false;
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
    
    /**
     * A null handler or a null callback returns before any measuring, so the heights stay unset
     * and extend and shrink stay inert.
     */
    public void initExtendableTextView(Handler uiHandler, ViewReadyCallback callback) {
    	if (uiHandler == null) {
    		if (Const.LOG) Log.d(TAG, "initExtendableTextView - ui handler is null");
    		return;
    	}
    	
    	mUiHandler = uiHandler;
    	
    	if (callback == null) {
    		if (Const.LOG) Log.d(TAG, "initExtendableTextView - callback is null");
    		return;
    	}
    	
    	mViewReadyCallback = callback;
    	
    	// The measurement is posted rather than run inline, so it happens after the current UI
    	// message, when layout has normally produced a line count and a height.
    	mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				mLineCount = getLineCount();
				mLineHeight = getLineHeight();
				// The starting state is measured directly and the other height is computed; for
				// example, starting shrunk with 40 px lines and 10 lines gives an extended height
				// of 10*40+6 = 406.
				if (mIsExtended) { // TextView is initiated in extended status
					mExtendedHeight = getHeight();
					mShrunkHeight = (mLineHeight * mMaxLines) + SHRUNK_PADDING;
				} else {
					mShrunkHeight = getHeight(); // include padding, line extra (between lines)
					mExtendedHeight = (mLineHeight * mLineCount) + EXTENDED_PADDING;
				}
				
				if (Const.LOG) Log.d(TAG, "init mShrunkHeight: " + mShrunkHeight + ", mExtendedHeight: " + mExtendedHeight);
				
				if (mViewReadyCallback != null) {
					mViewReadyCallback.onViewReady();
				}
			}
		});
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	
    	if (mDoAdjust) {
    		mDoAdjust = false;
			
    		doAdjustExtendableTextView();
			
			if (mIsExtended) {
				// Lifting the cap lets the text lay out every line, so the delayed pass can count
				// them.
				this.setMaxHeight(10000); // just extend it big enough
			} else {
				int lineCount = getLineCount();
				// The line count is capped at mMaxLines; with 2 lines and mMaxLines 3 the height
				// is 2*40+4 = 84 px.
				lineCount = (lineCount > mMaxLines) ? mMaxLines : lineCount;
				this.setMaxHeight((mLineHeight * lineCount) + SHRUNK_PADDING);
			}
    	}
    }
    
    public void adjustExtendableTextView() {
    	mDoAdjust = true;
    }
    
    private void doAdjustExtendableTextView() {
    	if (mUiHandler == null) {
    		if (Const.LOG) Log.d(TAG, "adjustExtendableTextView - ui handler is null");
    		return;
    	}
    	
		// recalculate the heights after a short delay
    	mUiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The line height is reused from init, so only the line count is refreshed; text
				// that no longer exceeds mMaxLines gets a shrunk height fitted to its own lines.
				mLineCount = getLineCount();
				if (mIsExtended) {
					if (isExtendable()) {
						mExtendedHeight = (mLineHeight * mLineCount) + EXTENDED_PADDING;
						mShrunkHeight = (mLineHeight * mMaxLines) + SHRUNK_PADDING;
						setMaxHeight(mExtendedHeight);
					} else {
						mShrunkHeight = (mLineHeight * mLineCount) + SHRUNK_PADDING;
						setMaxHeight(mShrunkHeight);
					}
				} else {
					if (isExtendable()) {
						mExtendedHeight = (mLineHeight * mLineCount) + EXTENDED_PADDING;
						mShrunkHeight = (mLineHeight * mMaxLines) + SHRUNK_PADDING;
						setMaxHeight(mShrunkHeight);
					} else {
						mShrunkHeight = (mLineHeight * mLineCount) + SHRUNK_PADDING;
						setMaxHeight(mShrunkHeight);
					}
				}
				
				if (Const.LOG) Log.d(TAG, "mLineCount: " + mLineCount);
				if (Const.LOG) Log.d(TAG, "adjust mShrunkHeight: " + mShrunkHeight + ", mExtendedHeight: " + mExtendedHeight);
				
				if (mViewReadyCallback != null) {
					mViewReadyCallback.onViewReady();
				}
			}
		}, 300);
    }
    
    public boolean isExtendable() {
    	// Strictly greater, so text of exactly mMaxLines lines is not extendable.
    	return mLineCount > mMaxLines;
    }
    
    public boolean isExtended() {
    	return mIsExtended;
    }
    
    private void startMaxHeightAnimation(int oldValue, int newValue) {
    	// Cancelling first stops an earlier animation from writing the height after the new one
    	// starts.
    	if (mObjectAnimator != null) {
    		mObjectAnimator.cancel();
    	}
    	
    	// The property name maps to setMaxHeight, which the animator calls on each frame with
    	// values running from oldValue to newValue over 200 ms.
    	mObjectAnimator = ObjectAnimator.ofInt(ExtendableTextView.this, "MaxHeight", new int[] {oldValue, newValue});
    	mObjectAnimator.setDuration(ANIMATION_DURATION);
    	mObjectAnimator.start();
    }
    
    /**
     * Called on the UI handler after each measurement pass, once the heights and isExtendable are
     * current.
     */
    public interface ViewReadyCallback {
    	public void onViewReady();
    }
}
