// Stand-in for the UI library's property lookup (com.htc.lib1.cc.widget.HtcProperty): common sizes
// taken from the context's theme.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.TypedValue;

public class HtcProperty {

    /** "HtcListItemHeight": the theme's preferred list item height in pixels. Other names: null. */
    public static Object getProperty(Context context, String name) {
        if (!"HtcListItemHeight".equals(name)) return null;
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, value, true);
        return (int) value.getDimension(context.getResources().getDisplayMetrics());
    }
}
