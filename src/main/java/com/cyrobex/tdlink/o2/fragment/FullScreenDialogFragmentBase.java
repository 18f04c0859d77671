/*
 * Gives every subclass a full-screen dialog without a title: the style is set in onCreate and the
 * window size in onStart.
 */
package com.cyrobex.tdlink.o2.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

/**
 * Dialog fragment that covers the whole screen, without a title. Subclasses inflate their page
 * in onCreateView and close it with dismiss().
 */
public class FullScreenDialogFragmentBase extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run before the dialog is created, which happens after onCreate.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // Without a dialog (the fragment is embedded in a layout) nothing is sized; otherwise the
        // window is set to fill the screen each time the dialog starts.
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }
}
