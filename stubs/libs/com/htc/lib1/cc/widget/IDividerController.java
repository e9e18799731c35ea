// Stand-in for the UI library's divider controller (com.htc.lib1.cc.widget.IDividerController): tells
// an HtcListView, per list position, whether a divider goes below that row (1) or not (0).
package com.htc.lib1.cc.widget;

public interface IDividerController {
    int getDividerType(int position);
}
