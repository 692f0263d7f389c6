/*
 * Routes each launch to one destination. An unsupported CPU goes to IncompatibleProcessorActivity,
 * no saved profile goes to account creation, and a logged-out profile goes to account editing. A
 * stopped service gets CustomService started; otherwise the call screen for the current call state
 * opens. When the launch is not a logout and the service is not yet running, a splash layout is
 * shown, and the overridden finish, startActivity and startService each wait 1500 ms so the splash
 * stays visible.
 */
package ru.beldavo.rtuprototype;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.actionbarsherlock.app.SherlockActivity;

import org.linphone.core.LinphoneCall;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.auth.OneAccountCreateActivity;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.model.RtuProfile;

/**
 * Runs quickly to decide where the user needs to go. Either to the phone dialer
 * or to the login screen.
 */
public class LauncherActivity extends SherlockActivity
{
	private SoftphoneManager mSoftphoneManager;
	/**
	 * Set in onCreate before any routing call, because the three overrides read it to decide
	 * whether to delay.
	 */
	private boolean mShowSplash;

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		if (!Utils.checkCpuCompatibility()) {
			startActivity(new Intent(this, IncompatibleProcessorActivity.class));
			finish();
		}
		else {
			boolean bLogout = false;
			Intent launchIntent = getIntent();
			if (launchIntent != null) {
				bLogout = launchIntent.getBooleanExtra("logout", false);
			}

			mSoftphoneManager = SoftphoneManager.get(this);
			// A logout launch or an already running service skips the splash, so routing happens
			// at once.
			if (!bLogout && !mSoftphoneManager.isServiceStarted) {
				setContentView(R.layout.main);
				mShowSplash = true;
			}

			RtuProfile profile = RtuProfile.loadAccount(this);

			if (profile == null) {
				startActivity(new Intent(this, OneAccountCreateActivity.class));
			} else if (!profile.isLogged()) {
				Intent intent = new Intent(this, OneAccountCreateActivity.class);
				intent.setAction(Intent.ACTION_EDIT);
				startActivity(intent);
			} else if (!mSoftphoneManager.isServiceStarted) {
				RtuLog.i("LauncherActivity: start main service");

                // Passes the launch action on to the service, defaulting to ACTION_MAIN when the
                // intent has none.
                String action = getIntent().getAction() == null ? Intent.ACTION_MAIN : getIntent().getAction();
                startService(new Intent(this, CustomService.class).setAction(action));
			}
			else {
				RtuLog.i("LauncherActivity: start PhoneActivity or some other, if we have a call");
				final LinphoneCall.State state = mSoftphoneManager.getCallManager().getCurrentCallState();

			    Intent intent = Utils.getCallActivityIntentForState(this, state, false);

				startActivity(intent);
			}

			// Under the splash, this is delayed by the same 1500 ms as the start call made just
			// before it.
			finish();
		}
	}

	@Override
	public void finish()
	{
		if (mShowSplash) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					LauncherActivity.super.finish();
				}
			}, 1500);
		}
		else {
			super.finish();
		}
	}

	@Override
	public void startActivity(final Intent intent)
	{
		if (mShowSplash) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					LauncherActivity.super.startActivity(intent);
				}
			}, 1500);
		}
		else {
			super.startActivity(intent);
		}
	}

	@Override
	public ComponentName startService(final Intent intent) {
		// When the start is delayed, the service has not been started yet, so callers get null
		// instead of its component name.
		ComponentName result = null;

		if (mShowSplash) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					LauncherActivity.super.startService(intent);
				}
			}, 1500);
		}
		else {
			result = super.startService(intent);
		}

		return result;
	}
}
