/*
 * Callback that reports a view's new and previous scroll coordinates, x and y for each.
 */
package com.cyrobex.tdlink.o2.interfaces;

import android.view.View;

public interface ScrollViewListener {

    void onScrollChanged(View scrollView, int x, int y ,int oldx, int oldy);
}
