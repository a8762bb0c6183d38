package com.minonix.iportal.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minonix.stub.PortalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of the start (Start runs it; not a test): starts the stand-in portal server on a
 * loopback port, launches the launcher activity, lets
 * the main looper run, and prints each screen and dialog it reaches, following the activities
 * that each one starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    static final String LAUNCHER = "com.minonix.iportal.WelcomeActivity";
    static final String AGREE = "同意";

    @BeforeClass
    public static void startServer() throws Exception {
        // Before the application is created, so that Urls takes the server's address.
        PortalServer.startForApp();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_PHONE_STATE");
        Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(LAUNCHER)).setup().get();
        print(activity);
        Dialog shown = null;
        for (int round = 0; round < 200; round++) {
            runLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != shown && dialog.isShowing()) {
                shown = dialog;
                System.out.println("  dialog: " + texts(dialog.getWindow().getDecorView()));
                // As the user: agree to the privacy agreement.
                if (tap(dialog.getWindow().getDecorView(), AGREE)) {
                    System.out.println("  tapped: " + AGREE);
                }
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                Class<Activity> type = (Class<Activity>) Class.forName(next.getComponent().getClassName());
                activity = Robolectric.buildActivity(type, next).setup().get();
                print(activity);
            }
        }
    }

    static void runLooper() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void print(Activity activity) {
        System.out.println("screen: " + activity.getClass().getName());
        System.out.println("  texts: " + texts(activity.getWindow().getDecorView()));
    }

    /** Clicks the first shown view whose text is the given one. */
    static boolean tap(View view, String text) {
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
