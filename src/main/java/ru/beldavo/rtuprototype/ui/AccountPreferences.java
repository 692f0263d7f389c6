/*
 * Account settings screen that reads the profile from SoftphoneManager when created and closes at
 * once if there is none. It fills the login and terminal summaries and routes clicks on three
 * preferences to the rename, password-change and logout flows. Renaming calls the server on a
 * background task and updates the terminal summary on the UI thread. A password change shows a
 * progress dialog and hands the request to RtuRegistrationManager with this activity as listener;
 * the listener callbacks post toasts and dismiss that dialog back on the UI thread.
 */
package ru.beldavo.rtuprototype.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.RenameTerminalDialog;
import ru.beldavo.rtuprototype.auth.vendor.VendorConfig;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.RtuRegistrationManager;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.model.RtuProfile;
import ru.beldavo.rtuprototype.rtuconnection.RtuTerminalInfo;

/**
 * Account screen (Settings -> Account): shows the login and the terminal, renames the terminal,
 * changes the RTU password and logs out.
 */
public class AccountPreferences extends SherlockPreferenceActivity implements
        Preference.OnPreferenceClickListener, RtuRegistrationManager.PasswordChangeEventListener {

    /**
     * onCreate looks these keys up with findPreference, so each must exist in
     * R.xml.account_preferences or the setSummary and listener calls on the result fail;
     * onPreferenceClick compares the clicked key against them.
     */
    private static final String KEY_LOGIN = "account_login";
    private static final String KEY_TERMINAL = "account_terminal";
    private static final String KEY_CHANGE_PASSWORD = "account_change_password";
    private static final String KEY_LOGOUT = "account_logout";

    private SoftphoneManager mSoftphoneManager;
    private RtuProfile mProfile;
    private Preference mTerminalPref;
    /**
     * Set when a password request starts and cleared by requestDone; onDestroy dismisses it if it
     * is still showing, so a dialog is not left on a finished activity.
     */
    private ProgressDialog mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.account);
        addPreferencesFromResource(R.xml.account_preferences);

        mSoftphoneManager = SoftphoneManager.get(this);
        mProfile = mSoftphoneManager.getProfile();
        // With no profile there is nothing to show, so the screen closes; the return keeps the
        // code below from dereferencing the null profile.
        if (mProfile == null) {
            finish();
            return;
        }

        String login = VendorConfig.getInstance(this).getAccount().getLogin();
        // The vendor login is preferred; a null or empty login falls back to the profile's user
        // name.
        findPreference(KEY_LOGIN).setSummary(TextUtils.isEmpty(login) ? mProfile.userName : login);

        mTerminalPref = findPreference(KEY_TERMINAL);
        mTerminalPref.setSummary(mProfile.getTerminalText());
        // Old RTU versions show the terminal id and have no description to rename.
        mTerminalPref.setEnabled(mProfile.hasTerminals() && mProfile.findSelectedTerminal() != null
                && mProfile.getAccountInfo().systemInfo.rtuVersion.isSupportAdvancedTerminals());

        mTerminalPref.setOnPreferenceClickListener(this);
        findPreference(KEY_CHANGE_PASSWORD).setOnPreferenceClickListener(this);
        findPreference(KEY_LOGOUT).setOnPreferenceClickListener(this);
    }

    @Override
    protected void onDestroy() {
        if (mProgress != null) {
            mProgress.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // All three preferences share this listener, so the key decides which flow runs.
        if (KEY_TERMINAL.equals(preference.getKey())) {
            showRenameDialog();
        } else if (KEY_CHANGE_PASSWORD.equals(preference.getKey())) {
            showPasswordDialog();
        } else if (KEY_LOGOUT.equals(preference.getKey())) {
            // Logout needs confirmation; only OK logs out through the vendor account and closes
            // the screen, while cancel has no listener and just closes the dialog.
            new AlertDialog.Builder(this).setMessage(R.string.account_prefs_logout_question)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            VendorConfig.getInstance(AccountPreferences.this).getAccount()
                                    .logout(AccountPreferences.this);
                            finish();
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
        }
        // Returns true for every click, so any click on these preferences counts as handled.
        return true;
    }

    private void showRenameDialog() {
        // The same terminal checks as the enabled state set in onCreate; with no selected terminal
        // the dialog is not shown.
        final RtuTerminalInfo terminal = mProfile.hasTerminals() ? mProfile.findSelectedTerminal() : null;
        if (terminal == null) {
            return;
        }
        new RenameTerminalDialog(this, terminal.desc, 0, new RenameTerminalDialog.RenameTerminalDialogListener() {
            @Override
            public void onOk(DialogInterface dialog, int mode, String desc) {
                dialog.dismiss();
                // A blank or whitespace-only name, or text equal to the current description, sends
                // nothing; otherwise the trimmed text is sent.
                if (!TextUtils.isEmpty(desc.trim()) && !desc.equals(terminal.desc)) {
                    renameTerminal(terminal, desc.trim());
                }
            }

            @Override
            public void onCancel(DialogInterface dialog, int mode) {
                dialog.dismiss();
            }
        }, terminal.desc.length()).show();
    }

    private void renameTerminal(final RtuTerminalInfo terminal, final String desc) {
        // A terminal with no stored device id is sent with this device's unique id instead.
        final String deviceId = TextUtils.isEmpty(terminal.deviceId)
                ? mSoftphoneManager.getUniqueDeviceId() : terminal.deviceId;
        Utils.runBackgroundTask(this, "", getString(R.string.please_wait), new Runnable() {
            @Override
            public void run() {
                // Stays false when the call throws, so an exception and a false result both end in
                // the same error toast; the profile is saved only after a successful rename.
                boolean renamed = false;
                try {
                    renamed = mProfile.editUserTerminal(terminal.id, desc, deviceId);
                    if (renamed) {
                        mProfile.save(AccountPreferences.this);
                    }
                } catch (Exception e) {
                    RtuLog.e("AccountPreferences: rename terminal error: " + e);
                }
                // Copied into a final local so the UI-thread runnable can read the result.
                final boolean done = renamed;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (done) {
                            // The summary is rebuilt from the profile, which editUserTerminal has
                            // just updated and which has been saved.
                            mTerminalPref.setSummary(mProfile.getTerminalText());
                        } else {
                            Utils.showToast(AccountPreferences.this, R.string.terminal_operation_error);
                        }
                    }
                });
            }
        });
    }

    private void showPasswordDialog() {
        final View view = getLayoutInflater().inflate(R.layout.account_preferences_password, null);
        final EditText newPassword = (EditText) view.findViewById(R.id.edNewPassword);
        final EditText confirmPassword = (EditText) view.findViewById(R.id.edConfirmPassword);
        new AlertDialog.Builder(this).setTitle(R.string.account_prefs_change_password).setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String password = newPassword.getText().toString();
                        // Input is checked here, before any request; on an empty or mismatched
                        // password the toast is shown and the dialog still closes, so the user
                        // opens it again to retry.
                        if (password.length() == 0) {
                            Utils.showToast(AccountPreferences.this, R.string.account_prefs_password_empty);
                        } else if (!password.equals(confirmPassword.getText().toString())) {
                            Utils.showToast(AccountPreferences.this, R.string.account_prefs_password_mismatch);
                        } else {
                            // The final false makes the progress dialog not cancelable, so it
                            // stays until requestDone dismisses it.
                            mProgress = ProgressDialog.show(AccountPreferences.this, "",
                                    getString(R.string.please_wait), true, false);
                            // This activity receives the outcome callbacks, and exactly those
                            // callbacks drive the toasts and the dismissal of mProgress.
                            new RtuRegistrationManager(getApplicationContext(), null)
                                    .updatePassword(mProfile, password, AccountPreferences.this);
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    // PasswordChangeEventListener: called on the task's worker thread.

    private void showResult(final int messageId) {
        // Callbacks arrive on a worker thread, so the toast is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AccountPreferences.this, messageId, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void passwordHasChangedCorrectly(RtuProfile profile) {
        // The success toast and the registration update are posted separately to the UI thread and
        // run in the order they were posted.
        showResult(R.string.account_prefs_password_changed);
        // A registration refused for the old password (502) goes on with the new one.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSoftphoneManager.updateRegistration(false);
            }
        });
    }

    @Override
    public void passwordTooEasy(RtuProfile profile) {
        showResult(R.string.account_prefs_password_too_easy);
    }

    @Override
    public void passwordInUse(RtuProfile profile) {
        showResult(R.string.account_prefs_password_in_use);
    }

    @Override
    public void internalError(RtuProfile profile) {
        showResult(R.string.account_prefs_password_error);
    }

    @Override
    public void requestDone(RtuProfile profile) {
        // Dismissal runs on the UI thread; setting mProgress to null afterwards keeps a later
        // onDestroy, or a second requestDone, from dismissing the same dialog again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgress != null) {
                    mProgress.dismiss();
                    mProgress = null;
                }
            }
        });
    }
}
