// Stand-in for the UI library's action bar content (com.htc.lib1.cc.widget.ActionBarContainer): an
// optional back-up button followed by a centre view.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class ActionBarContainer extends LinearLayout {

    private final ImageButton mBackUp;

    public ActionBarContainer(Context context) {
        this(context, null);
    }

    public ActionBarContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mBackUp = new ImageButton(context, null, android.R.attr.actionButtonStyle);
        mBackUp.setImageResource(android.R.drawable.ic_menu_revert);
        mBackUp.setVisibility(View.GONE);
        addView(mBackUp);
    }

    public void addCenterView(View view) {
        addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setBackUpEnabled(boolean enabled) {
        mBackUp.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setBackUpOnClickListener(View.OnClickListener listener) {
        mBackUp.setOnClickListener(listener);
    }
}
