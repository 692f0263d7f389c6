// Stand-in for Fabric (io.fabric.sdk.android): starts the given kits in-process; no network.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) kit.onStart(context);
        return new Fabric();
    }
}
