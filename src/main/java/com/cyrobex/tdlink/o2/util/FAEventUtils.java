/*
 * Does nothing: the constructor ignores its context and the class has no members.
 */
package com.cyrobex.tdlink.o2.util;

import android.content.Context;

/**
 * Usage-analytics hook of the screens. No analytics service is part of this build and no event
 * is ever sent, so it holds nothing.
 */
public class FAEventUtils {

    public FAEventUtils(Context context) {
    }
}
