package com.cyrobex.tdlink.o2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.vending.billing.IInAppBillingService;
import com.cyrobex.tdlink.o2.constant.PreferenceKey;
import com.cyrobex.tdlink.o2.googleplay.IabHelper;
import com.cyrobex.tdlink.o2.util.DbHelper;
import com.cyrobex.tdlink.o2.util.SharePreferencesUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import webstub.WebServiceStub;

/**
 * What the device does for the app and Robolectric leaves out, and the steps the tests share.
 */
final class AppHost {
    private AppHost() {
    }

    /**
     * Creates the content providers the manifest declares (FileProvider, FirebaseInitProvider,
     * which sets up Firebase from the app's project values), as the device does before the first screen.
     * First the external storage root is put where Robolectric keeps the public folders, as a device
     * lays them out, so that FileProvider's external-path roots hold them.
     */
    static void installProviders() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        Context app = RuntimeEnvironment.getApplication();
        // Without GET_PROVIDERS the providers array of the returned PackageInfo is not filled in.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            // Passing the manifest's ProviderInfo gives each provider its declared authority, as
            // the system does when it attaches providers.
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
                    .create(provider);
        }
    }

    /** As a device's Play Store does: the billing service's bind intent reaches the given billing service. */
    static void serveBilling(IInAppBillingService.StandIn billing) {
        // The intent is built from IabHelper's own action and package constants, so the app's bind
        // request with that action and package gets billing as its binder.
        Intent bind = new Intent(IabHelper.BILLING_SERVICE_ACTION).setPackage(IabHelper.BILLING_SERVICE_PACKAGE);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(IabHelper.BILLING_SERVICE_PACKAGE, "BillingService"), billing);
    }

    /**
     * A signed-in user, on the web-service stand-in and in the settings. Not a first start: the
     * documents bundle was fetched before, with nothing stored from it.
     */
    static String signIn(String email) {
        Context app = RuntimeEnvironment.getApplication();
        String userId = WebServiceStub.registerUser(email);
        // Values are written with the types the app reads them with: the two Strings, and the
        // Integer 7, which must be read with an Integer default.
        SharePreferencesUtils.setValueToSharedPreferences(app, "USER_ID", userId);
        SharePreferencesUtils.setValueToSharedPreferences(app, "MailAccount", email);
        SharePreferencesUtils.setValueToSharedPreferences(app, "app_manual_ver", 7);
        // This is a static field that survives between tests, and AppScreensTest.setUp resets it
        // to 0, so signIn has to run after setUp.
        PreferenceKey.Login_FirstShow_Type = 1;
        return userId;
    }

    /** Ends a test: its activity (if any), the web-service stand-in and the database helper. */
    static void finish(ActivityController<?> controller) throws Exception {
        if (controller != null) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyFinished) {
                // the test finished it
            }
        }
        WebServiceStub.stop();
        closeDb();
    }

    /** The database helper is a per-process singleton; each test has a new application and data folder. */
    static void closeDb() throws Exception {
        // sDbHelper is private, so reflection is used to reach it.
        Field f = DbHelper.class.getDeclaredField("sDbHelper");
        f.setAccessible(true);
        DbHelper helper = (DbHelper) f.get(null);
        if (helper != null) {
            helper.close();
        }
        // Clearing the field makes the next test's helper open its database in that test's new
        // data folder instead of reusing a closed helper.
        f.set(null, null);
    }

    /**
     * Takes alternating names and values: params("a","1","b","2") gives two pairs. An odd count
     * throws ArrayIndexOutOfBoundsException at kv[i + 1].
     */
    static List<NameValuePair> params(String... kv) {
        List<NameValuePair> list = new ArrayList<>();
        for (int i = 0; i < kv.length; i += 2) {
            list.add(new BasicNameValuePair(kv[i], kv[i + 1]));
        }
        return list;
    }

    /** The page shown in the main content frame. */
    static Fragment currentPage(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    static void click(View v) {
        assertNotNull(v);
        // Idling after the click runs the posted callbacks and fragment transactions the click
        // started, so the next assertion sees their result.
        v.performClick();
        idle();
    }

    static void idle() {
        // Runs every task on the paused main looper that is due now, but not delayed tasks that
        // are due later.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls for at most 15 s, running main-looper work and sleeping 20 ms between checks. If
        // time runs out, fail throws an AssertionError.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached in time");
    }
}
