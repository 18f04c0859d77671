/*
 * Hosts the license screen: it inflates act_license, whose fragmentLicense slot holds a
 * LicenseFragmentNew, locks the screen to portrait each time the activity becomes visible, and
 * passes results for request 10001 to the GooglePay singleton's helper.
 */
package com.cyrobex.tdlink.o2;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.cyrobex.tdlink.o2.fragment.LicenseFragmentNew;
import com.cyrobex.tdlink.o2.interfaces.OnCallbackListener;
import com.cyrobex.tdlink.o2.util.GooglePay;

public class LicensActNew extends FragmentActivity {

    /**
     * Request code matched in onActivityResult; results with other codes reach only the first
     * super call.
     */
    private static final int REQUEST_GooglePay = 10001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_license);
        LicenseFragmentNew licenseFragNew = (LicenseFragmentNew) getSupportFragmentManager().findFragmentById(R.id.fragmentLicense);
        LicenseFragmentNew.newInstance(new OnCallbackListener() {
            @Override
            public void onCallback() {

                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so portrait is set again each time the activity returns to the
        // foreground.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_GooglePay:
                // The helper gets the result first; only when it returns false is the result
                // passed to super again.
                if (!GooglePay.getInStance().mHelper.handleActivityResult(requestCode, resultCode, data))
                    super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
