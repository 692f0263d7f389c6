// Stand-in for JIRA Mobile Connect (com.atlassian.jconnect.droid): in-app feedback without a JIRA server.
// The feedback screen is ui.FeedbackActivity; sent feedback is kept by service.RemoteFeedbackService.
package com.atlassian.jconnect.droid;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.atlassian.jconnect.droid.ui.FeedbackActivity;

public class Api {
    public static void init(Application application) {
        Log.i("JMC", "feedback for " + application.getPackageName() + " is kept on the device");
    }

    public static Intent createFeedbackIntent(Context context) {
        return new Intent(context, FeedbackActivity.class);
    }
}
