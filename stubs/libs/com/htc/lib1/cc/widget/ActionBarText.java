// Stand-in for the UI library's action bar text (com.htc.lib1.cc.widget.ActionBarText): a
// title text in the action bar, as ActionBarDropDown shows it.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ActionBarText extends ActionBarDropDown {

    public ActionBarText(Context context) {
        this(context, null);
    }

    public ActionBarText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
