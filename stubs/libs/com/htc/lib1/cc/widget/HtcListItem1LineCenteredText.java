// Stand-in for the UI library's one-line row text (com.htc.lib1.cc.widget.HtcListItem1LineCenteredText):
// a text centred in its row.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class HtcListItem1LineCenteredText extends TextView {

    public HtcListItem1LineCenteredText(Context context) {
        this(context, null);
    }

    public HtcListItem1LineCenteredText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextAppearance(android.R.style.TextAppearance_Material_Subhead);
    }
}
