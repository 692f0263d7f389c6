/*
 * Makes sure the profile has a selected terminal, then finishes. It finishes at once when there is
 * no terminal list or when a terminal is already selected. With exactly one terminal, that
 * terminal is chosen automatically. Otherwise a list dialog is shown that cannot be cancelled.
 * Both ways of choosing set the selected terminal id, load the account info from that terminal,
 * save the profile and raise event 1002 with "sipOnly" true, then finish.
 */
package ru.beldavo.rtuprototype;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.model.RtuProfile;

public class TerminalSelectorActivity extends Activity {
	private SoftphoneManager mSoftphoneManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		RtuLog.i("TerminalSelectorActivity: create activity");

		mSoftphoneManager = SoftphoneManager.get(this);

		final RtuProfile profile = mSoftphoneManager.getProfile();
		// When the profile has no terminal list, nothing is selected and the screen closes.
		if (profile.getTerminalsAsTextArray() != null) {
			selectTerminal(profile.getTerminalsAsTextArray());
		} else {
			finish();
		}
	}

	private void selectTerminal(final String[] terminals) {

		final RtuProfile profile = mSoftphoneManager.getProfile();

		// A non-empty selected terminal means the choice was already made, so nothing is changed.
		if (!profile.getSelectedTerminal().isEmpty()) {
			RtuLog.d("TerminalSelectorActivity: terminal already selected");
			finish();
			return;
		}

		// For example, a list holding only "A" selects "A" without showing a dialog.
		if (1 == terminals.length) {
			RtuLog.d("TerminalSelectorActivity: automatic terminal selection, terminal is: "
					+ terminals[0]);
			profile.setSelectedTerminalId(terminals[0]);
			profile.loadAccountInfoFromTerminal(terminals[0]);
			mSoftphoneManager.saveProfile();

			RtuLog.i("RAISE_EVENT",
					"TerminalSelectorActivity -> EVENT_UPDATE_REGISTRATION");
			Intent ev = new Intent();
			ev.putExtra("sipOnly", true);
			mSoftphoneManager.getEventManager().raiseNewEvent(
					1002, ev);

			finish();
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.select_terminal));
		// The dialog cannot be cancelled, so the activity stays open until an item is picked.
		builder.setCancelable(false);
		builder.setItems(terminals, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				RtuLog.d("TerminalSelectorActivity: terminal has selected: "
						+ terminals[item]);
				// item is the index of the clicked row in the same array that was passed to
				// setItems.
				profile.setSelectedTerminalId(terminals[item]);
				profile.loadAccountInfoFromTerminal(terminals[item]);
				mSoftphoneManager.saveProfile();

				dialog.dismiss();

				RtuLog.d("RAISE_EVENT",
						"PhoneActivity -> EVENT_UPDATE_REGISTRATION");
				Intent ev = new Intent();
				ev.putExtra("sipOnly", true);
				mSoftphoneManager.getEventManager().raiseNewEvent(
						1002, ev);

				finish();
			}
		});

		// The activity stays open behind the dialog until the click handler finishes it.
		AlertDialog alert = builder.create();

		alert.show();
	}

}
