/*
 * Shows the unsupported-processor message over its layout and, through
 * Utils.showAlertAndRunActionAfter, then runs finalization and calls System.exit(0), ending the
 * whole app process rather than just this activity.
 */
package ru.beldavo.rtuprototype;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.common.Utils;

public class IncompatibleProcessorActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.incompatible_processor);
		Utils.showAlertAndRunActionAfter(
				this,
				getString(R.string.incompatible_processor),
				new Runnable() {

					@Override
					public void run() {
						System.runFinalization();
						System.exit(0);
					}
				});
	}

}
