/*
 * Runs the app from its launcher activity with no assertions and prints what a user would see.
 * After launch it polls for a fixed 100 rounds. In each round it prints the texts of a newly shown
 * dialog, taps 同意 in it when that text is present, and prints any activity started since the last
 * round. shown holds the last dialog printed, so each dialog is reported once.
 */
package com.minonix.iportal.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.WelcomeActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of the start (Start runs it; not a test): starts the stand-in portal server on a
 * loopback port, launches the launcher activity, lets the main looper run, and prints each screen
 * and dialog it reaches, following the activities that each one starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    static final String AGREE = "同意";

    @BeforeClass
    public static void startServer() throws Exception {
        AppRun.startServer();
    }

    @Test
    public void start() throws Exception {
        Activity activity = AppRun.launch(WelcomeActivity.class, new Intent());
        print(activity);
        Dialog shown = null;
        // The run ends after these rounds, whatever screen is current then.
        for (int round = 0; round < 100; round++) {
            AppRun.loop(50);
            Dialog dialog = AppRun.shownDialog();
            if (dialog != null && dialog != shown) {
                shown = dialog;
                System.out.println("  dialog: " + AppRun.texts(dialog.getWindow().getDecorView()));
                // As the user: agree to the privacy agreement.
                if (AppRun.tap(dialog.getWindow().getDecorView(), AGREE)) {
                    System.out.println("  tapped: " + AGREE);
                }
            }
            Activity next = AppRun.next();
            if (next != null) {
                print(next);
            }
        }
    }

    static void print(Activity activity) {
        System.out.println("screen: " + activity.getClass().getName());
        System.out.println("  texts: " + AppRun.texts(activity.getWindow().getDecorView()));
    }
}
