// Stand-in for JIRA Mobile Connect (com.atlassian.jconnect.droid.ui): the feedback screen. A text box and
// a Send button; sending hands the text to RemoteFeedbackService, which keeps it.
package com.atlassian.jconnect.droid.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.atlassian.jconnect.droid.service.RemoteFeedbackService;

public class FeedbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Feedback");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText text = new EditText(this);
        text.setHint("Your feedback");
        text.setMinLines(5);
        Button send = new Button(this);
        send.setText("Send");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String feedback = text.getText().toString().trim();
                if (feedback.isEmpty()) {
                    text.setError("Please write something");
                    return;
                }
                startService(new Intent(FeedbackActivity.this, RemoteFeedbackService.class)
                        .putExtra(RemoteFeedbackService.EXTRA_FEEDBACK, feedback));
                finish();
            }
        });
        layout.addView(text, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(send, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        setContentView(layout);
    }
}
