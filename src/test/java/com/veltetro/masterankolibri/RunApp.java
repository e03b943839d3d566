package com.veltetro.masterankolibri;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Runs Robolectric classes outside surefire: mvn -q test-compile exec:java@run-app. */
public final class RunApp {
    /**
     * Arguments are fully qualified test class names, with surrounding spaces trimmed. The exit
     * code is 1 on any failure, 0 otherwise.
     */
    public static void main(final String[] args) throws Exception {
        final Class<?>[] classes = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            classes[i] = Class.forName(args[i].trim());
        }
        final Result result = JUnitCore.runClasses(classes);
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILURE: " + failure.getTestHeader() + "\n" + failure.getTrace());
        }
        // Robolectric leaves a non-daemon main thread running, which would keep Maven waiting.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
