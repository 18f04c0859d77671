/*
 * Boots the app's launcher activity under Robolectric with the web service and billing service in
 * place. It then lets the main looper run for three simulated seconds and walks the visible view
 * tree into an indented text dump. The dump is written to target/first-screen.txt and printed. The
 * web service is stopped in the finally block whether or not the launch succeeds.
 */
package com.cyrobex.tdlink.o2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.android.vending.billing.IInAppBillingService;
import com.cyrobex.tdlink.o2.view.LabelledImageButton;

import webstub.WebServiceStub;

/**
 * The start command (README): launches the app under Robolectric, its host, through the manifest's
 * launcher, beside the web-service and billing stand-ins, and leaves the first screen as a view dump in
 * target/first-screen.txt. Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        WebServiceStub.start();
        try {
            AppHost.installProviders();
            AppHost.serveBilling(new IInAppBillingService.StandIn());
            Context ctx = RuntimeEnvironment.getApplication();
            // The launcher is found from the manifest rather than named, so whichever activity the
            // package declares as its launch entry is the one built.
            Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            // asSubclass throws ClassCastException if the component class is not an Activity,
            // ending the run before any view is built.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // Idling for three seconds of simulated time runs tasks the first screen posts with
            // delays, so their views are in place when the tree is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            StringBuilder dump = new StringBuilder(launcher.getName()).append('\n');
            dump(activity.getWindow().getDecorView(), "", dump);
            Files.createDirectories(Path.of("target"));
            Files.writeString(Path.of("target", "first-screen.txt"), dump);
            System.out.println(dump);
        } finally {
            WebServiceStub.stop();
        }
    }

    /**
     * Walks the tree depth first, one line per view: class name, then resource id name, WebView
     * URL, button word or non-empty text where present. Each level indents two more spaces. An
     * invisible view returns early, so its whole subtree is left out.
     */
    private static void dump(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException noName) {
                // a generated id
            }
        }
        if (view instanceof WebView) {
            out.append(' ').append(((WebView) view).getUrl());
        }
        if (view instanceof LabelledImageButton) {
            out.append(" \"").append(((LabelledImageButton) view).getWord()).append('"');
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), indent + "  ", out);
        }
    }
}
