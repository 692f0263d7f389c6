package ru.beldavo.rtuprototype.integration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.util.List;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.LauncherActivity;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.SoftphoneEventListener;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.model.AndroidContactOperations;

/**
 * Handler for intents to call by Android applications
 *
 * contract:
 * this Activity get Intent with data = Uri to Contact
 * and resend it to Launcher with action Intent.ACTION_CALL,
 * then waits for the registration result and resumes the call
 */
public class CallActionsHandler extends Activity implements SoftphoneEventListener {

	private SoftphoneManager mSoftphoneManager;
	private AlertDialog mDialog;

	/**
	 * Requires the Intent data to hold a contact Uri; without it the activity ends at once and
	 * nothing is called.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSoftphoneManager = SoftphoneManager.get(this);

		RtuLog.i("CallActionsHandler: start activity");
		if (getIntent().getData() == null) {
			RtuLog.i("CallActionsHandler: contact uri in data not found");
			// error, interrupt call, uri to contact not found
			finish();
		} else {
			callOrStartService();
		}
	}

	/**
	 * Re-entered from onNewEvent after registration succeeds. With the service running, a matching
	 * MIME type (or none) dials straight away. Otherwise the call waits for a registration event.
	 */
	public void callOrStartService() {
		RtuLog.i("CallActionsHandler: call process with " + getIntent());

		if (mSoftphoneManager.isServiceStarted) {
			if (getIntent().getType() != null && getIntent().getType().equals(getString(R.string.mime_type_call_action))) {
				call(false);
			} else if (getIntent().getType() == null || getIntent().getType().equals("vnd.android.cursor.item/name")) {
				call(false);
			}
		} else {
			// resume after registration completed
			startRtuClientService();
		}
	}

	/**
	 * The wait dialog's Cancel goes through finish(), which also drops the subscription.
	 * Subscribing happens only here, after mDialog exists, so onNewEvent can dismiss it safely.
	 */
	private void startRtuClientService() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.please_wait));
		dialog.setPositiveButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				finish();
			}
		});
		mDialog = dialog.create();
		mDialog.show();

		RtuLog.i("CallActionsHandler: application not started, start Launcher, suspend call");
		// application not started - start it and its registration, then resume call
		startActivity(new Intent(this, LauncherActivity.class).setAction(Intent.ACTION_CALL));
		mSoftphoneManager.getEventManager().subscribe(this);
	}

	/**
	 * Always called with false here. With no numbers it toasts and finishes, with several it shows
	 * a picker that finishes when done, and with exactly one it hands the number to pendingCall.
	 */
	private void call(boolean video) {
		RtuLog.i("CallActionsHandler: perform call with video = " + video);
		List<String> videoNumbers = AndroidContactOperations.getRtuClientNumber(this.getContentResolver(), getIntent().getData(), getString(R.string.phone_label));

		List<String> numbers;
		if (video) {
			numbers = videoNumbers;
		} else {
			numbers = AndroidContactOperations.getPhoneNumberByDataUri(getContentResolver(), getIntent().getData());
		}

		if (numbers == null || numbers.size() == 0) {
			Toast.makeText(this, getString(R.string.cannot_find_phone_numbers), Toast.LENGTH_SHORT).show();
			RtuLog.i("CallActionsHandler: contact have not phone numbers");
			finish();
		} else if (numbers.size() != 1) {
			RtuLog.i("CallActionsHandler: show SelectNumberDialog");
			AndroidContactOperations.showSelectNumberDialog(this, numbers.toArray(new String[numbers.size()]), new Runnable() {
				public void run() {
					finish();
				}
			});
		} else {
			mSoftphoneManager.getCallManager().pendingCall(numbers.get(0), this, true, video);
			finish();
		}
	}

	@Override
	public void onNewEvent(int eventType, Intent data) {
		// 1010: registration finished without error
		if (eventType == 1010) {

			RtuLog.i("CallActionsHandler: registration ok! resume call");
			mDialog.dismiss();

			// unsubscribe after events from application ended
			mSoftphoneManager.getEventManager().unsubscribe(this);

			callOrStartService();
		}
		// 1009: registration finished with error
		else if (eventType == 1009) {

			RtuLog.i("CallActionsHandler: registration error, break call");
			Toast.makeText(this, getString(R.string.cannot_send_new_call), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * A screen made anew (the device turned) waits for the registration itself; this one no longer
	 * does.
	 */
	@Override
	protected void onDestroy() {
		mSoftphoneManager.getEventManager().unsubscribe(this);
		super.onDestroy();
	}

	@Override
	public void finish() {
		RtuLog.i("CallActionsHandler: finish()");
		if (null != mDialog)
			mDialog.dismiss();

		// unsubscribe after events from application ended
		mSoftphoneManager.getEventManager().unsubscribe(this);

		super.finish();
	}
}
