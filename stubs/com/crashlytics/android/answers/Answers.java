/*
 * Stand-in for Fabric Answers, which is not served here. Analytics is a service that is not
 * rebuilt: events are dropped.
 */
package com.crashlytics.android.answers;

public final class Answers {

    private static final Answers INSTANCE = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logContentView(ContentViewEvent event) {
    }
}
