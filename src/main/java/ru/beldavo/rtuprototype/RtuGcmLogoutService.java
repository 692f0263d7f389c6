/*
 * Calls unregisterGcmOnRtu on the profile carried in the intent. While that returns false, it
 * restarts itself one minute later with the counter lowered by one. It stops when there is no
 * profile or the counter reaches zero.
 */
package ru.beldavo.rtuprototype;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import ru.beldavo.rtuprototype.model.RtuProfile;

public class RtuGcmLogoutService extends IntentService {

	public static final String PROFILE = "rtu_profile";
	public static final String COUNTER = "counter";

	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	public RtuGcmLogoutService() {
		this(RtuGcmLogoutService.class.getSimpleName());
	}

	public RtuGcmLogoutService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		RtuProfile profile = intent.getParcelableExtra(PROFILE);
		// The default is 60. Counters 60 down to 1 each get one try, which gives 60 tries about a
		// minute apart.
		int counter = intent.getIntExtra(COUNTER, 60);

		if (profile == null || counter <= 0) {
			return;
		}

		if (!profile.unregisterGcmOnRtu()) {
			intent.putExtra(COUNTER, --counter);

			// The restart is posted to the main looper, which outlives this service's worker
			// thread.
			sHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startService(intent);
				}
			}, 60000);
		}
	}
}
