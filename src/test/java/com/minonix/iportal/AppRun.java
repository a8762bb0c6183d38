/*
 * Test helpers that drive the app through Robolectric as a user would. A test class calls
 * startServer first; onWifi and launch then prepare the device and open a screen. loop advances
 * the main looper in step with real time so replies from server threads are delivered. next and
 * waitForNext launch whatever the app started, and tap and texts click and read the shown view
 * tree.
 */
package com.minonix.iportal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minonix.iportal.util.MdUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.stub.PortalServer;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app as a user does, for the host and the job tests: the stand-in server (started before
 * the application is created, from a @BeforeClass), activities as the app starts them, the main
 * looper while the server answers, and taps on what is shown.
 */
public class AppRun {

    public static PortalServer startServer() throws Exception {
        // Smack's debugger (XMPPManager turns it on): the console one, as on a phone; this JVM has
        // no display for the Swing one Smack would pick.
        System.setProperty("smack.debuggerClass", "org.jivesoftware.smack.debugger.ConsoleDebugger");
        return PortalServer.startForApp();
    }

    /** The device as the start leaves it for installs: on Wi-Fi (a named network, as a phone reports it), its serial saved (InitUtil.init). */
    public static void onWifi() {
        // A connected Wi-Fi network is made active on the ConnectivityManager shadow; the type
        // name field is written by reflection because newInstance takes no name.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(wifi);
        // Stores the MD5 of the device serial.
        SeuMobileUtil.setUserSerialNoMd5(RuntimeEnvironment.getApplication(),
                MdUtil.MD5_key(SeuMobileUtil.getUserSerialNo(RuntimeEnvironment.getApplication())));
    }

    /**
     * The application the provider was last set up for. Robolectric makes a fresh application for
     * each test, so comparing instances runs the setup once per test.
     */
    private static android.app.Application withProviders;

    /** The provider the system creates when the process starts, once per test app: Picasso takes its context from it. */
    public static void startProviders() {
        if (withProviders != RuntimeEnvironment.getApplication()) {
            withProviders = RuntimeEnvironment.getApplication();
            Robolectric.setupContentProvider(PicassoProvider.class, "com.minonix.iportal.com.squareup.picasso");
        }
    }

    /** Launches an activity as the system does, on a device with its storage mounted, and grants what the start asks for. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        startProviders();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // setup() drives create, start and resume, and makes the Activity visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Runs the main looper for about the given time, so that answers from the server arrive; the
     * looper's clock moves on with the time, so that delayed posts run.
     */
    public static void loop(long millis) throws InterruptedException {
        // Each round sleeps 20 ms of real time, then advances the looper clock by the real time
        // that passed, so posts delayed by that much run. Example: loop(50) runs about three
        // rounds. The do-while always runs at least one round, even for 0.
        long last = System.currentTimeMillis();
        long end = last + millis;
        do {
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last));
            last = now;
        } while (last < end);
    }

    /** The next activity that the app started, launched; null when none was started. */
    @SuppressWarnings("unchecked")
    public static Activity next() throws ClassNotFoundException {
        // Taking the Intent removes it from the shadow's queue, so each started Activity is
        // returned once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        // The class comes from the Intent's explicit component, and the new Activity is built with
        // that same Intent and set up.
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Loops until the app starts another activity (launched and returned), or null after the time. */
    public static Activity waitForNext(long millis) throws Exception {
        // The check runs after every 20 ms step; with a time of zero no check is made and null is
        // returned.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            loop(20);
            Activity next = next();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog counts, and only while it is still showing.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Clicks the first shown view whose text is the given one, or the row around it that takes the
     * touch; only a view that has a size on the screen, as a finger needs, once the frame that
     * lays out what was just shown has been drawn.
     */
    public static boolean tap(View view, String text) {
        // Idling for one frame delay lets the Choreographer lay out and draw newly shown views, so
        // that they get their sizes.
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        return tapSized(view, text);
    }

    /** Shown with a size on the screen, as a finger needs to reach it. */
    public static boolean reachable(View view) {
        return view.isShown() && view.getWidth() > 0 && view.getHeight() > 0;
    }

    private static boolean tapSized(View view, String text) {
        // An unreachable view hides its whole subtree, so children of a hidden or zero-size parent
        // are never tapped.
        if (!reachable(view)) {
            return false;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            // A matching text that is not clickable itself is tapped through its nearest clickable
            // ancestor; the climb stops at the view root.
            while (!view.isClickable() && view.getParent() instanceof ViewGroup) {
                view = (View) view.getParent();
            }
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            // Children are searched depth-first, in order, and the first tap that reports handled
            // ends the search.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapSized(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The texts shown under a view, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Hidden views and their subtrees are skipped, and empty texts are left out; EditText and
        // Button count because they are TextViews.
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
