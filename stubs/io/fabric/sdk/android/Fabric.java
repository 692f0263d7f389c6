// Stand-in for Fabric (io.fabric.sdk.android): starts the given kits in-process; no network.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private final Kit[] mKits;

    private Fabric(Kit[] kits) {
        mKits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) kit.onStart(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        return new Fabric(kits);
    }

    public Kit[] getKits() {
        return mKits.clone();
    }
}
