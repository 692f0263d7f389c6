/*
 * Sets up the process: initializes the jconnect Api, then ACRA crash reporting, which the
 * annotation sets to report through a notification using the listed strings, then RtuLog. Last, it
 * creates and initializes the single SoftphoneManager that this object holds.
 * destroySoftphoneManager calls destroy on that manager but keeps the reference.
 */
package ru.beldavo.rtuprototype;

import android.app.Application;

import com.atlassian.jconnect.droid.Api;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.SoftphoneManager;

@ReportsCrashes(formKey = "", mode = ReportingInteractionMode.NOTIFICATION, resNotifTickerText = R.string.crash_notification_title, resNotifTitle = R.string.crash_notification_title, resNotifText = R.string.crash_notification_text, resDialogText = R.string.crash_notification_dialog_text, resDialogEmailPrompt = R.string.crash_notification_dialog_request_user_email)
public class SoftphoneApplication extends Application {

	private SoftphoneManager mSoftphoneManager;

	@Override
	public void onCreate() {

		// This call comes before super.onCreate, while ACRA starts after it.
		Api.init(this);

		super.onCreate();
		ACRA.init(this);
		
		RtuLog.create(this);
		
		// The manager is created last, after crash reporting and logging are ready.
		mSoftphoneManager = new SoftphoneManager(this);
		mSoftphoneManager.init();
	}

	public SoftphoneManager getSoftphoneManager() {
		return mSoftphoneManager;
	}
	
	
	public void destroySoftphoneManager(){
		mSoftphoneManager.destroy();
	}
}
