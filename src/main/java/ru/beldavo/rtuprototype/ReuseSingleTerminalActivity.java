/*
 * Asks the user whether to reuse the account's first terminal, which is named in a dialog that
 * must be answered. The activity has no layout of its own. OK runs a background task that fully
 * deletes that terminal, creates a new one from the device's unique id, loads the account info
 * from it, saves the profile and raises event 1002 with "sipOnly" set. Cancel logs the account
 * out. An exception in the task shows an error toast and then logs out. The activity finishes on
 * every path.
 */
package ru.beldavo.rtuprototype;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.auth.vendor.VendorConfig;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.rtuconnection.RtuTerminalInfo;

public class ReuseSingleTerminalActivity extends SherlockActivity {

	private RtuTerminalInfo mTerminal;
	private SoftphoneManager mSoftphoneManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSoftphoneManager = SoftphoneManager.get(this);
		// This is read once. The same object is named in the message and later deleted.
		mTerminal = mSoftphoneManager.getProfile().getAccountInfo()
				.firstTerminal();
		buildDialog().show();
	}

	private AlertDialog buildDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled, so the user has to choose OK or Cancel.
		builder.setCancelable(false);
		builder.setMessage(String.format(
				getString(R.string.single_terminal_warning_question),
				getString(R.string.app_name), mTerminal.desc));
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						reuseThisTerminal();
					}
				});
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						logout();
					}
				});

		return builder.create();
	}

	private void logout() {
		// The activity finishes first, then the account logs out with this activity as its
		// context.
		finish();
		VendorConfig.getInstance(ReuseSingleTerminalActivity.this).getAccount()
				.logout(ReuseSingleTerminalActivity.this);
	}

	private void reuseThisTerminal() {
		final ReuseSingleTerminalActivity activity = ReuseSingleTerminalActivity.this;

		Utils.runBackgroundTask(this, "",
				getString(R.string.please_wait), new Runnable() {
					@Override
					public void run() {
						// The steps run in order. If one throws, the later steps are skipped and
						// control goes to the catch.
						try {
							// delete this terminal
							mSoftphoneManager.getProfile().fullDeleteTerminal(
									mTerminal);

							// create new one
							RtuTerminalInfo newTerminal = mSoftphoneManager
									.getProfile()
									.createUserTerminalAutomatically(
											mSoftphoneManager
													.getUniqueDeviceId());
							mSoftphoneManager.getProfile()
									.loadAccountInfoFromTerminal(newTerminal);
							mSoftphoneManager.getProfile().save(activity);
							// raise registering
							mSoftphoneManager.getEventManager().raiseNewEvent(
									1002,
									new Intent().putExtra("sipOnly", true));
						} catch (Exception e) {
							RtuLog.e("Error: " + e);
							// The toast and the logout run on the UI thread, not on the background
							// task's thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Utils.showToast(activity,
											R.string.terminal_operation_error);
									logout();
								}
							});
						} finally {
							// This runs after both success and failure, so on error the activity
							// may finish before the posted logout runs.
							ReuseSingleTerminalActivity.this.finish();
						}
					}
				});
	}
}
