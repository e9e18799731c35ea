// Stand-in for the UI library's row icon (com.htc.lib1.cc.widget.HtcListItemColorIcon): an ImageView.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class HtcListItemColorIcon extends ImageView {

    public HtcListItemColorIcon(Context context) {
        super(context);
    }

    public HtcListItemColorIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColorIconImageResource(int resId) {
        setImageResource(resId);
    }

    public void setColorIconImageBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }
}
