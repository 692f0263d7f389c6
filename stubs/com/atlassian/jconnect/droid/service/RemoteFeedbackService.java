// Stand-in for JIRA Mobile Connect (com.atlassian.jconnect.droid.service): instead of posting feedback to
// a JIRA server it appends it (with the attachment names) to files/feedback.txt and logs it.
// Bound through Binding, or started with the text in extra EXTRA_FEEDBACK.
package com.atlassian.jconnect.droid.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class RemoteFeedbackService extends Service {
    public static final String EXTRA_FEEDBACK = "feedback";

    public class Binding extends Binder {
        public RemoteFeedbackService getService() {
            return RemoteFeedbackService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binding();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_FEEDBACK)) {
            createFeedback(intent.getStringExtra(EXTRA_FEEDBACK), null, true);
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    public synchronized void createFeedback(String feedback, Iterable<FeedbackAttachment> attachments, boolean showAlerts) {
        StringBuilder text = new StringBuilder(new Date() + "\n" + feedback + "\n");
        if (attachments != null) {
            for (FeedbackAttachment a : attachments) text.append("attachment: ").append(a.name).append('\n');
        }
        Log.i("JMC", "feedback: " + text);
        try (FileWriter out = new FileWriter(new File(getFilesDir(), "feedback.txt"), true)) {
            out.write(text.append('\n').toString());
        } catch (IOException e) {
            Log.e("JMC", "cannot keep feedback", e);
        }
        if (showAlerts) Toast.makeText(this, "Feedback sent", Toast.LENGTH_SHORT).show();
    }
}
