/*
 * Entry point that runs AppHost through JUnit, prints the trace of each failure and exits with 0
 * on success and 1 otherwise.
 */
package com.minonix.iportal.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The start command: runs the app under Robolectric, its host here (see README). */
public class Start {
    public static void main(String[] args) {
        // Set before runClasses, so Robolectric reads it when it builds its environment.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
