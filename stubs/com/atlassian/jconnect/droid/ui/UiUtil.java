// Stand-in for JIRA Mobile Connect (com.atlassian.jconnect.droid.ui): small view helpers.
package com.atlassian.jconnect.droid.ui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

public class UiUtil {
    /** The text of the TextView/EditText with that id, or null when there is no such text view. */
    public static String getTextFromView(Activity activity, int viewId) {
        View view = activity.findViewById(viewId);
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }
}
