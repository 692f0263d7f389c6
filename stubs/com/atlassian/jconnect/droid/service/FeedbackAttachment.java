// Stand-in for JIRA Mobile Connect (com.atlassian.jconnect.droid.service): a file sent along with feedback.
package com.atlassian.jconnect.droid.service;

import java.io.File;

public class FeedbackAttachment {
    public final String name;
    public final File file;

    public FeedbackAttachment(String name, File file) {
        this.name = name;
        this.file = file;
    }
}
