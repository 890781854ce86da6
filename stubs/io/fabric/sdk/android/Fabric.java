/*
 * Stand-in for Fabric, which is not served here. Crash reporting is a service that is not
 * rebuilt: with() only hands back nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return null;
    }
}
