// Stand-in for the UI library's action bar helper (com.htc.lib1.cc.widget.ActionBarExt): it puts an
// ActionBarContainer into the activity's action bar as its custom view and sets the bar's background.
package com.htc.lib1.cc.widget;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

public class ActionBarExt {

    private final Activity mActivity;
    private final ActionBar mActionBar;
    private ActionBarContainer mContainer;

    public ActionBarExt(Activity activity, ActionBar actionBar) {
        mActivity = activity;
        mActionBar = actionBar;
    }

    public ActionBarContainer getCustomContainer() {
        if (mContainer == null) {
            mContainer = new ActionBarContainer(mActivity);
            if (mActionBar != null) {
                mActionBar.setDisplayShowHomeEnabled(false);
                mActionBar.setDisplayShowTitleEnabled(false);
                mActionBar.setDisplayShowCustomEnabled(true);
                mActionBar.setCustomView(mContainer, new ActionBar.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        return mContainer;
    }

    public void setBackgroundDrawable(Drawable drawable) {
        if (mActionBar != null) mActionBar.setBackgroundDrawable(drawable);
    }
}
