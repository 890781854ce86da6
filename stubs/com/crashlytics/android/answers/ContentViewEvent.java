/*
 * Stand-in for Fabric Answers' ContentViewEvent, which is not served here. It only lets the
 * callers chain their calls; Answers drops the event.
 */
package com.crashlytics.android.answers;

public class ContentViewEvent {

    public ContentViewEvent putContentName(String contentName) {
        return this;
    }

    public ContentViewEvent putContentType(String contentType) {
        return this;
    }

    public ContentViewEvent putContentId(String contentId) {
        return this;
    }
}
