/*
 * Base class for account sign-in screens. A subclass collects credentials, implements actionSave,
 * and then calls testNodeAndDone. That method connects to the chosen auth node on a cancelable
 * background task and posts the outcome back through a Handler. On success, or on a connection
 * error with code 502, done hands the credentials, the node and the edit-mode flag to the hosting
 * OneAccountCreateActivity and unsubscribes mEventListener from the manager's event manager; other
 * failures become alerts. onAttach must run before these paths, because it sets the application
 * context and the SoftphoneManager they use.
 */
package ru.beldavo.rtuprototype.auth.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.auth.OneAccountCreateActivity;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.SoftphoneEventListener;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.model.AuthNode;
import ru.beldavo.rtuprototype.rtuconnection.RtuConnectionException;
import ru.beldavo.rtuprototype.rtuconnection.RtuNetworkErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuParserErrorException;

public abstract class CustomAuthFragment extends SherlockFragment {

	
	/**
	 * The constructor leaves this null; done unsubscribes it only when both it and the manager are
	 * set.
	 */
	protected SoftphoneEventListener mEventListener;
	
	protected Context mApplicationContext;
	
	private SoftphoneManager mManager;
	
	private Handler mHandler;
	
	/**
	 * done passes this to the activity unchanged; a subclass sets it when an existing profile is
	 * being edited.
	 */
	protected boolean mEditMode;
	
	public CustomAuthFragment(){
		mEventListener = null;
		mApplicationContext = null;
		// A Handler built with no arguments binds to the looper of the thread that constructs the
		// fragment, and runOnUiThread posts there.
		mHandler = new Handler();
	}
	
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		mApplicationContext = activity.getApplicationContext();
		// This replaces any manager set earlier through setSoftphoneManager.
		mManager = SoftphoneManager.get(mApplicationContext);
	}



	public SoftphoneManager getSoftphoneManager(){
		return mManager;
	}
	
	public void setSoftphoneManager(SoftphoneManager manager){
		mManager = manager;
	}

	public abstract void actionSave();
		
	/**
	 * Falls back to the application context once the fragment has no activity; a null message or a
	 * missing context shows nothing.
	 */
	public void error(String message) {
		Context ctx = getActivity();
		if (ctx == null) {
			ctx = mApplicationContext;
		}

		if (ctx != null && message != null) {
			Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Unlike error, this needs a live activity, so after detach the alert is dropped.
	 */
	public final void showAlert(String errMsg) {
		Activity activity = getActivity();
		if (activity != null) {
			Utils.showAlert(activity, errMsg);
		}
	}
	
	public final void runOnUiThread(Runnable action) {
		mHandler.post(action);
	}
	
	protected final void done(final String userName, final String password, final String domain,
			final AuthNode node) {
		// The cast throws ClassCastException if the host activity is any other type.
		final OneAccountCreateActivity activity = (OneAccountCreateActivity) getActivity();
		if (activity != null) {
			activity.done(userName, password, domain, node, mEditMode);
		}

		if (mManager != null && mEventListener != null) {
			mManager.getEventManager().unsubscribe(mEventListener);
		}
	}
	
	protected final void testNodeAndDone(final String userName, final String password,
			final String domain, final AuthNode node) {
		// node.connect runs off the calling thread, and each outcome is posted back through
		// runOnUiThread so that done and showAlert run on the handler's thread.
		Utils.runCancelableBackgroundTask(getActivity(), "", getString(R.string.please_wait),
				new Runnable() {

					@Override
					public void run() {
						try {
							node.connect(userName, password, domain);
							// Thread.interrupted also clears the flag; an interrupted worker posts
							// nothing, neither done nor an alert.
							if (!Thread.interrupted()) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										done(userName, password, domain, node);
									}
								});
							}

						} catch (final RtuConnectionException e) {
							if (Thread.interrupted()) {
								return;
							}
							// the server's error 502 (the password must be changed) still counts as a successful check
							if (e.errorCode == 502) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										done(userName, password, domain, node);
									}
								});
							} else {
								// Any other code shows the exception's own error text.
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										showAlert(e.error);
									}
								});
							}
						} catch (RtuParserErrorException e) {
							if (Thread.interrupted()) {
								return;
							}
							// A reply that fails to parse and a missing reply get fixed resource
							// messages rather than exception text.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									showAlert(mApplicationContext.getString(R.string.invalid_response_from_the_server));
								}
							});

						} catch (RtuNetworkErrorException e) {
							if (Thread.interrupted()) {
								return;
							}
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									showAlert(mApplicationContext.getString(R.string.no_response_from_server));
								}
							});
						}

					}
				});
	}

}
