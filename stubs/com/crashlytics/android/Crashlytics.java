/*
 * Stand-in for Crashlytics, which is not served here. Crash reporting is a service that is not
 * rebuilt: this kit does nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
