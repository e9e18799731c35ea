// Stand-in for the UI library's action bar text (com.htc.lib1.cc.widget.ActionBarText): a
// title text in the action bar.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ActionBarText extends TextView {

    public ActionBarText(Context context) {
        this(context, null);
    }

    public ActionBarText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextAppearance(android.R.style.TextAppearance_Material_Widget_ActionBar_Title);
        setSingleLine(true);
    }

    public void setPrimaryText(int resId) {
        setText(resId);
    }

    public void setPrimaryText(String text) {
        setText(text);
    }
}
