/*
 * Base class for screens that use the softphone manager. onCreate gets the manager and, when its
 * Linphone connection or core is null, starts LauncherActivity and finishes. Subclasses register
 * for manager events through subscribeEvents and unsubscribeEvents. A call made before onCreate
 * has set the manager is remembered in a flag: a pending subscribe runs in onCreate and a pending
 * unsubscribe runs in onDestroy. onNewEvent ignores events here.
 */
package ru.beldavo.rtuprototype;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.SoftphoneEventListener;
import ru.beldavo.rtuprototype.core.SoftphoneManager;

public abstract class SoftphoneActivity extends SherlockFragmentActivity
		implements SoftphoneEventListener {

	private SoftphoneManager mSoftphoneManager;
	/**
	 * These flags are never both true. Of two calls made while the manager is null, the later one
	 * sets its flag and clears the other.
	 */
	private boolean mPendingUnsubscribe = false;
	private boolean mPendingSubscribe = false;

	public final SoftphoneManager getSoftphoneManager() {
		return mSoftphoneManager;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSoftphoneManager = SoftphoneManager.get(this);

		// A subscribe that was requested early is replayed before the initialization checks below.
		if (mPendingSubscribe) {
			mPendingSubscribe = false;
			subscribeEvents();
		}

		// If not initialized properly, restart from the launcher and finish
		if (mSoftphoneManager.getLinphoneConnection() == null) {
			RtuLog.e("!!!!! Linphone connection is null !!!! Finish");
			startActivity(new Intent(this, LauncherActivity.class));
			finish();
		} else if (mSoftphoneManager.getLC() == null) {
			RtuLog.e("!!!!! Linphone core is null !!!! Finish");
			startActivity(new Intent(this, LauncherActivity.class));
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// An unsubscribe requested while the manager was null is carried out here.
		if (mPendingUnsubscribe) {
			mPendingUnsubscribe = false;
			unsubscribeEvents();
		}
	}

	@Override
	public void onNewEvent(int eventType, Intent data) {
	}

	protected final void subscribeEvents() {
		if (mSoftphoneManager != null) {
			mSoftphoneManager.getEventManager().subscribe(this);
			mPendingSubscribe = false;
		} else {
			mPendingSubscribe = true;
			mPendingUnsubscribe = false;
		}
	}

	protected final void unsubscribeEvents() {
		if (mSoftphoneManager != null) {
			mSoftphoneManager.getEventManager().unsubscribe(this);
			mPendingUnsubscribe = false;
		} else {
			mPendingSubscribe = false;
			mPendingUnsubscribe = true;
		}
	}
}
