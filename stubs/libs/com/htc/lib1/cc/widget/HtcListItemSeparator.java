// Stand-in for the UI library's list separator (com.htc.lib1.cc.widget.HtcListItemSeparator): a small
// heading text on a grey band between groups of rows.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class HtcListItemSeparator extends TextView {

    public HtcListItemSeparator(Context context) {
        this(context, null);
    }

    public HtcListItemSeparator(Context context, AttributeSet attrs) {
        super(context, attrs);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                context.getResources().getDisplayMetrics());
        setPadding(2 * padding, padding, 2 * padding, padding);
        setTextAppearance(android.R.style.TextAppearance_Material_Body2);
        setAllCaps(true);
        setBackgroundStyle(0);
    }

    /** Style 0, the only one: dark text on a light grey band. */
    public void setBackgroundStyle(int style) {
        setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));
        setTextColor(Color.rgb(0x42, 0x42, 0x42));
    }

    /** Index 0 is the separator's (left) text, the only one. */
    public void setText(int index, int resId) {
        if (index == 0) setText(resId);
    }
}
