// Stand-in for the UI library's footer button (com.htc.lib1.cc.widget.HtcFooterButton): a borderless
// Button of a footer bar.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class HtcFooterButton extends Button {

    public HtcFooterButton(Context context) {
        this(context, null);
    }

    public HtcFooterButton(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.buttonBarButtonStyle);
    }
}
