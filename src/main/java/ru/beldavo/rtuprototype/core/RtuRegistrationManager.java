/*
 * Runs registration against the RTU server for one profile at a time and reports each outcome
 * through an RtuEventsListener. updateRegistration starts a RegistrationTask only when no task is
 * pending and the network is up; the task loads account and terminal data in the background, then
 * tryToSelectTerminal picks or creates a terminal. The mRegistrationTask field is the shared lock
 * between these: it is set before execute and cleared in onPostExecute or onCancelled, and
 * updateRegistration keeps re-posting itself every second while it is set. Password changes run
 * separately in UpdatePasswordTask and report through their own PasswordChangeEventListener.
 */
package ru.beldavo.rtuprototype.core;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.model.RtuProfile;
import ru.beldavo.rtuprototype.model.RtuVersionInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuCommandErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuConnectionException;
import ru.beldavo.rtuprototype.rtuconnection.RtuNetworkErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuParserErrorException;

public class RtuRegistrationManager {
    public interface RtuEventsListener {
        void registrationFailed(RtuProfile profile, int errorCode, String errorStr);

        void registrationCompleted(RtuProfile profile);

        void registrationProgress(RtuProfile profile);

        void needToSelectTerminal(RtuProfile profile);

        void requestToReplaceSingleTerminal(RtuProfile profile);

        void singleTerminalReused(RtuProfile profile, String sipURI);

        void needToChangePassword(RtuProfile profile);
    }

    public interface PasswordChangeEventListener {
        void passwordHasChangedCorrectly(RtuProfile profile);

        void passwordTooEasy(RtuProfile profile);

        void passwordInUse(RtuProfile profile);

        void requestDone(RtuProfile profile);

        void internalError(RtuProfile profile);
    }

    private final Context mContext;
    private final SoftphoneManager mSoftphoneManager;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this manager, so every
     * delayed retry posted below runs on that thread, not on the worker thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Written from the worker thread in doInBackground and read through isRegistered from any
     * caller.
     */
    private boolean mIsRegistered;
    private final RtuEventsListener mListener;

    /**
     * Non-null from just before execute until the task finishes or is cancelled;
     * updateRegistration treats non-null as busy.
     */
    private RegistrationTask mRegistrationTask;

    public RtuRegistrationManager(Context context, RtuEventsListener eventsListener) {
        mContext = context;
        mListener = eventsListener;
        mSoftphoneManager = SoftphoneManager.get(mContext);
    }

    public boolean isRegistered() {
        return mIsRegistered;
    }

    /**
     * Tries four ways to settle on a terminal in a fixed order, and the first that succeeds
     * reports registrationCompleted: the saved selection, a terminal matching this device's unique
     * id, reuse of a single existing terminal, then automatic creation. The listener is handed to
     * tryToReuseSingleTerminal so the profile can report through it. If all four fail, an account
     * with exactly one terminal gets requestToReplaceSingleTerminal; otherwise the user must pick
     * one. Runs on the registration worker thread, and any server error propagates to
     * doInBackground's handlers.
     */
    private void tryToSelectTerminal(RtuProfile profile) throws RtuConnectionException, RtuCommandErrorException, RtuNetworkErrorException, RtuParserErrorException
    {
		RtuLog.d("dbg", "tryToSelectTerminal:");
        if (profile.checkSavedSelectedTerminal()) {
            if (mListener != null)
                mListener.registrationCompleted(profile);
        } else {
            if (profile.checkTerminalByDeviceId(mSoftphoneManager.getUniqueDeviceId())) {
                if (mListener != null)
                    mListener.registrationCompleted(profile);
            } else {
                if (profile.tryToReuseSingleTerminal(mSoftphoneManager.getUniqueDeviceId(), mListener)) {
                    if (mListener != null)
                        mListener.registrationCompleted(profile);
                } else {
                    if (profile.tryToCreateTerminalAutomatically(mSoftphoneManager.getUniqueDeviceId())) {
                        if (mListener != null)
                            mListener.registrationCompleted(profile);
                    }
                    else {
						// Exactly one terminal leads to the replace request; zero or two or more
						// fall through to manual selection.
						if (profile.getAccountInfo().hasTerminals() &&
							 profile.getAccountInfo().getTerminals().size() == 1){
								RtuLog.d("dbg", "requestToReplaceSingleTerminal(): ");
								if (mListener  != null)
									mListener.requestToReplaceSingleTerminal(profile);
						} else {
							RtuLog.i("RtuRegistrationManager: need to select terminal");
							if (mListener != null)
							{
								// The stale selection is cleared only when there is a listener to
								// ask for a new one.
								profile.clearSelectedTerminal();
								mListener.needToSelectTerminal(profile);
							}
						}
					}
                }
            }
        }

    }

    /**
     * Serialises registration runs: while a task is pending, the same call is re-posted every 1000
     * ms until onPostExecute or onCancelled clears mRegistrationTask. With no network connection
     * the call just returns, with no retry and no listener callback.
     */
    public void updateRegistration(final RtuProfile profile, final boolean sipOnly) {
        if (mRegistrationTask != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateRegistration(profile, sipOnly);
                }
            }, 1000);
        } else {
            mSoftphoneManager.logNetworkState();
            if(Utils.isNetworkConnected(mContext)) {
                RtuLog.i("UPDATE REGISTRATION - network connected - update");
                // The field is assigned before execute so a second call arriving at once sees the
                // task as busy.
                mRegistrationTask = new RegistrationTask(sipOnly);
                mRegistrationTask.execute(profile);
            }
        }
    }

    /**
     * Unlike registration, password tasks are not tracked, so overlapping calls each run their own
     * request.
     */
    public void updatePassword(RtuProfile profile, String newPassword, PasswordChangeEventListener listener) {
        UpdatePasswordTask passwordTask = new UpdatePasswordTask();
        passwordTask.execute(new UpdatePasswordArgs(profile, newPassword, listener));
    }

    public void cancelRegistrationTask() {
        if (mRegistrationTask != null) {
            // Passing true lets the running worker thread be interrupted; the field is cleared
            // later in onCancelled, not here.
            mRegistrationTask.cancel(true);
        }
    }

    /**
     * Bundles the three inputs into one object because the AsyncTask takes a single parameter
     * type; only the first element of the params array is read.
     */
    public class UpdatePasswordArgs {
        public final RtuProfile profile;
        public final String newPassword;
        public final PasswordChangeEventListener listener;

        public UpdatePasswordArgs(RtuProfile profile, String newPassword, PasswordChangeEventListener listener) {
            this.profile = profile;
            this.newPassword = newPassword;
            this.listener = listener;
        }
    }

    /**
     * One registration pass for params[0]. All listener callbacks are made from the background
     * thread, not the UI thread.
     */
    public class RegistrationTask extends AsyncTask<RtuProfile, Void, Void> {
        /**
         * When true and the profile already has a registration, the server round trip is skipped
         * and the pass reports completion at once.
         */
        boolean mSipOnly = false;

        public RegistrationTask(boolean onlySip) {
            mSipOnly = onlySip;
        }

        @Override
        protected Void doInBackground(final RtuProfile... params) {
            RtuLog.i("RtuRegistrationManager: update registration");

            // Reset first so isRegistered reads false for the whole time the pass is running.
            mIsRegistered = false;
            final RtuProfile profile = params[0];

            if (mListener != null) {
                mListener.registrationProgress(profile);
            }

            try {
                if (mSipOnly && profile.hasRegistration()) {
                    RtuLog.d("RtuRegistrationManager: update only SIP registration");
                    mIsRegistered = true;
                    if (mListener != null) {
                        mListener.registrationCompleted(profile);
                    }
                } else {
                    RtuLog.i("RtuRegistrationManager: load terminals and account info");
                    profile.loadTerminalsListAndAccountInfo(mContext);
                    // A null terminal array is taken as a server without multi-terminal support,
                    // so registration completes without choosing a terminal.
                    if (profile.getTerminalsAsTextArray() == null) {
                        RtuLog.d("RtuRegistrationManager: RTU Server not support multiterminals, use old behavior");
                        mIsRegistered = true;
                        if (mListener != null) {
                            mListener.registrationCompleted(profile);
                        }
                    } else {
                        RtuVersionInfo rtuVersionInfo = profile.getAccountInfo().systemInfo.rtuVersion;
                        if (rtuVersionInfo.isSupportAdvancedTerminals()) {
                            profile.loadAdvancedTerminals();
                        }
                        // Set before terminal selection, so the flag stays true even when the pass
                        // ends by asking the user to select or replace a terminal.
                        mIsRegistered = true;
                        tryToSelectTerminal(profile);
                    }
                }
            } catch (RtuConnectionException e) {
                mIsRegistered = false;
                // Code 502 sends the user to change the password instead of reporting a failure.
                if (e.errorCode == 502) {
                    RtuLog.e("RtuRegistrationManager: need to change password");
                    if (mListener != null) {
                        mListener.needToChangePassword(profile);
                    }
                } else {
                    RtuLog.e("RtuRegistrationManager: response: " + e.response, e);
                    RtuLog.e("RtuRegistrationManager: registration error for " + profile.userName + "@" + profile.authNode.getName());
                    RtuLog.e("RtuRegistrationManager: network error (" + e.errorCode + ") " + e.error, e);
                    if (mListener != null) {
                        mListener.registrationFailed(profile, e.errorCode, e.error);
                    }
                }
            } catch (RtuParserErrorException e) {
                mIsRegistered = false;
                RtuLog.e("RtuParserErrorException");
                RtuLog.e("RtuRegistrationManager: response: " + e.response);
                RtuLog.e("RtuRegistrationManager: reason: " + e.response, e);
                if (mListener != null) {
                    // Parser errors are reported with code -1 and the localised server error text
                    // instead of the raw response.
                    mListener.registrationFailed(profile, -1, mContext.getString(R.string.server_error));
                }
            } catch (RtuNetworkErrorException e) {
                mIsRegistered = false;
                RtuLog.e("RtuRegistrationManager: network exception", e);
                // Retry the registration after a short delay
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateRegistration(profile, mSipOnly);
                    }
                }, 1000);
            } catch (RtuCommandErrorException e) {
                mIsRegistered = false;
                RtuLog.e("RtuRegistrationManager: command error exception");
                RtuLog.e("RtuRegistrationManager: response: " + e.response);
                RtuLog.e("RtuRegistrationManager: reason: " + e.reason);
                RtuLog.e("RtuRegistrationManager: ", e);
                if (mListener != null) {
                    // Command errors use code -1 with the server's reason text.
                    mListener.registrationFailed(profile, -1, e.reason);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread after doInBackground returns and frees the slot so waiting
            // updateRegistration calls can start a new task.
            mRegistrationTask = null;
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onCancelled(Void aVoid) {
            // A cancelled task never reaches onPostExecute, so release it here
            mRegistrationTask = null;
            super.onCancelled(aVoid);
        }
    }


    /**
     * Changes the password on the server and saves the profile only if that call succeeds. After
     * any outcome callback it always sends requestDone, so a caller can treat requestDone as the
     * end of the request. Callbacks run on the background thread.
     */
    public class UpdatePasswordTask extends AsyncTask<UpdatePasswordArgs, Void, Void> {

        @Override
        protected Void doInBackground(UpdatePasswordArgs... params) {
            final UpdatePasswordArgs args = params[0];
            try {
                args.profile.changePassword(args.newPassword, mContext);
                // Reached only after changePassword returns normally, so a rejected password is
                // never stored locally.
                args.profile.save(mContext);
                if (args.listener != null) {
                    args.listener.passwordHasChangedCorrectly(args.profile);
                }
            } catch (RtuConnectionException e) {
                RtuLog.i("RtuRegistrationManager: response: " + e.response);
                RtuLog.e("RtuRegistrationManager: connection error: ", e);
                // 501 goes to passwordTooEasy and 500 to passwordInUse. Any other code is reported
                // as internalError.
                if (e.errorCode == 501) {
                    if (args.listener != null) {
                        args.listener.passwordTooEasy(args.profile);
                    }
                } else if (e.errorCode == 500) {
                    if (args.listener != null) {
                        args.listener.passwordInUse(args.profile);
                    }
                } else {
                    if (args.listener != null) {
                        args.listener.internalError(args.profile);
                    }
                }
            } catch (RtuParserErrorException e) {
                RtuLog.i("RtuRegistrationManager: response: " + e.response);
                if (args.listener != null) {
                    args.listener.internalError(args.profile);
                }
            } catch (RtuNetworkErrorException e) {
                RtuLog.i("RtuRegistrationManager: network error: " + e.errorCode);
                if (args.listener != null) {
                    args.listener.internalError(args.profile);
                }
            }
            RtuLog.i("RtuRegistrationManager: request done ");

            if (args.listener != null) {
                args.listener.requestDone(args.profile);
            }
            return null;
        }
    }
}
