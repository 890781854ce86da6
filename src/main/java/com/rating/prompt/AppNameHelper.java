package com.rating.prompt;

import android.content.Context;

public final class AppNameHelper {

    private AppNameHelper() {
    }

    /**
     * @return the label of the application, as the launcher shows it
     */
    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
