package ru.beldavo.rtuprototype.core;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * Lets the user pick a sound for a ringtone. The result's getData() is the picked content uri.
 */
public class MusicSelector {

    public static void startActivityForResult(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(createIntent(), requestCode);
    }

    public static void startActivityForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(createIntent(), requestCode);
    }

    private static Intent createIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The chooser also tells the user when no app can pick a sound.
        return Intent.createChooser(intent, null);
    }
}
