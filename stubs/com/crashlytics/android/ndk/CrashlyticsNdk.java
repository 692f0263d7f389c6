// Stand-in for Crashlytics NDK (com.crashlytics.android.ndk): native crash reporting kit; this app has
// no native code of its own here, so the kit has nothing to add.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
