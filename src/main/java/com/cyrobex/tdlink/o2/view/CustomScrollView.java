/*
 * A horizontal scroll view whose scrolling can be switched off with a flag. When it is disabled,
 * the view neither intercepts its children's touches nor consumes its own, so gestures go to the
 * children or pass up to the parent.
 */
package com.cyrobex.tdlink.o2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class CustomScrollView extends HorizontalScrollView {
    private boolean enableScrolling = true;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isEnableScrolling() {
        return enableScrolling;
    }

    public void setEnableScrolling(boolean enableScrolling) {
        this.enableScrolling = enableScrolling;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false while disabled leaves the whole gesture with the child views, so their
        // taps and their own scrolling keep working.
        if(isEnableScrolling()) {
            return super.onInterceptTouchEvent(ev);
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while disabled reports the event as unhandled, so it passes up to the
        // parent.
        if(isEnableScrolling()) {
            return super.onTouchEvent(event);
        } else {
            return false;
        }
    }
}
