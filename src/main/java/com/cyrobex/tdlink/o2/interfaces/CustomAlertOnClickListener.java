/*
 * Callback that hands a click handler both the dialog and the view that was clicked.
 */
package com.cyrobex.tdlink.o2.interfaces;

import android.app.Dialog;
import android.view.View;

public interface CustomAlertOnClickListener {
    void onClick(Dialog dialog, View v);
}
