/*
 * Runs ScreenTour through JUnitCore from a plain main. It prints each failure's header and stack
 * trace and a one-line verdict, then exits with 0 on success and 1 otherwise.
 */
package com.ag.tilephone;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Starts the app: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.ag.tilephone.ShowScreen */
public class ShowScreen {
    public static void main(String[] args) {
        // Blocks until the tour ends; failures are collected in the result rather than thrown.
        Result r = JUnitCore.runClasses(ScreenTour.class);
        for (Failure f : r.getFailures()) {
            System.out.println("FAILED: " + f.getTestHeader());
            System.out.println(f.getTrace());
        }
        System.out.println(r.wasSuccessful() ? "screen shown OK" : "screen FAILED");
        // Robolectric leaves a non-daemon thread behind; exec:java would wait for it forever.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
