/*
 * Builds the app's settings screen from an XML preference resource and binds each preference to
 * the softphone settings held by SoftphoneManager. onCreate needs both the Linphone connection and
 * core; if either is null it opens LauncherActivity and finishes. Otherwise it removes the groups
 * that the account or device cannot use, keeps some preferences in fields so they can be added
 * back later, and registers this activity as click and change listener. onPreferenceChange
 * dispatches on the preference key to write settings, raise events or call the call forwarding
 * manager, whose DND result comes back through onDNDStatusUpdated. onResume re-reads state that
 * other screens may have changed, and onDestroy drops the event subscription made in onCreate.
 */
package ru.beldavo.rtuprototype;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.atlassian.jconnect.droid.Api;

import org.acra.ACRA;
import org.linphone.core.PayloadType;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.CallForwardingManager;
import ru.beldavo.rtuprototype.core.MusicSelector;
import ru.beldavo.rtuprototype.core.OnCallForwardingUpdatedListener;
import ru.beldavo.rtuprototype.core.SoftphoneEventListener;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.VoicemailService;
import ru.beldavo.rtuprototype.rtuconnection.RtuTerminalInfo;
import ru.beldavo.rtuprototype.ui.AccountPreferences;

/**
 * Acts as its own listener for preference clicks and changes, softphone events, the ringtone
 * removal dialog buttons and call forwarding updates, so each callback below tells its sources
 * apart by key, event number or button.
 */
public class PreferenceSettingsActivity extends SherlockPreferenceActivity implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, SoftphoneEventListener, DialogInterface.OnClickListener, OnCallForwardingUpdatedListener {

    /**
     * Request code for the ringtone picker. It differs from the codec screen's code 1 and from
     * ACCOUNT_PREFERENCES_CODE, so onActivityResult can tell the results apart.
     */
    private static final int SET_RINGTONE_REQUEST_CODE = 0x3EA;
    private static final int ACCOUNT_PREFERENCES_CODE = 10005;

    private SoftphoneManager mSoftphoneManager;

    private CheckBoxPreference mDoNotDisturbPreference;
    private CheckBoxPreference mAlwaysShowNotificationPreference;
    private Preference mRingtoneSetPreference;
    private Preference mRingtoneRemovePreference;
    /**
     * Holds the ringtone group and its children as fields because once a preference is removed,
     * findPreference can no longer find it, and the fields are needed to add it back.
     */
    private PreferenceGroup mRingtoneGroup;
    private PreferenceGroup mNetworkStatusGroup;

    /**
     * These three flags come from the account info in onCreate and stay false when there is no
     * account info. They decide which groups exist, and onResume checks them before it touches
     * those groups.
     */
    private boolean mIsCallForwardAvailable;
    private boolean mIsDNDStatusAvailable;
    private boolean mIsVoicemailBoxAccessAvailable;

    private void updatePreference(final CheckBoxPreference pref, final boolean value) {
        pref.setChecked(value);
    }

    /**
     * Selects the entry at the given index but uses the raw value string as the summary, not the
     * entry label. For example, index 2 makes the summary show the value stored at position 2 of
     * the entry values.
     */
    private void updatePreference(final ListPreference pref, final int value) {
        pref.setValueIndex(value);
        pref.setSummary(pref.getValue());
    }

    /**
     * Summarises the enabled audio codecs as a comma-separated list, or shows a fixed text when
     * automatic selection or no codec is in effect.
     */
    private void updateAudioCodecs(final Preference pref) {
        // 1000 means automatic codec selection
        if (mSoftphoneManager.getSettings().getCodecSelectionMode() == 1000) {
            pref.setSummary(R.string.automatic_selection);
            return;
        }
        String codecList = "";
        // Walks the core's audio codec list in its own order and keeps only the codecs the
        // settings have enabled. PCMA and PCMU are shown with G711 names and every other codec by
        // its MIME name.
        for (PayloadType payload : mSoftphoneManager.getLC().getAudioCodecs()) {
            if (mSoftphoneManager.getSettings().isEnableCodec(payload)) {
                if (payload.getMime().equals("PCMA")) {
                    codecList += "G711.A, ";
                } else if (payload.getMime().equals("PCMU")) {
                    codecList += "G711.U, ";
                } else {
                    codecList += payload.getMime() + ", ";
                }
            }
        }
        // Each name is added with a trailing ", ", so the last two characters are cut. For
        // example, "G711.A, GSM, " becomes "G711.A, GSM".
        if (!codecList.isEmpty()) {
            pref.setSummary(codecList.substring(0, codecList.length() - 2));
        } else {
            RtuLog.e("updateAudioCodecs: cannot find any codec");
            pref.setSummary(R.string.codecs_not_selected);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        addPreferencesFromResource(R.xml.settings_preference);
        mSoftphoneManager = SoftphoneManager.get(this);

        // Every later step uses the connection and the core. When either is missing the screen is
        // replaced by the launcher, and none of the preferences are bound.
        if (mSoftphoneManager.getLinphoneConnection() == null) {
            RtuLog.e("!!!!! Linphone connection is null !!!! Finish");
            startActivity(new Intent(this, LauncherActivity.class));
            finish();
        } else if (mSoftphoneManager.getLC() == null) {
            RtuLog.e("!!!!! Linphone core is null !!!! Finish");
            startActivity(new Intent(this, LauncherActivity.class));
            finish();
        } else {
            // Subscribes for events so that onNewEvent can close this screen. onDestroy
            // unsubscribes.
            mSoftphoneManager.getEventManager().subscribe(this);

            mIsCallForwardAvailable = false;
            mIsDNDStatusAvailable = false;
            mIsVoicemailBoxAccessAvailable = false;
            if (mSoftphoneManager.getProfile().getAccountInfo() != null) {
                mIsCallForwardAvailable = mSoftphoneManager.getProfile().getAccountInfo().isCallForwardAvailable();
                mIsDNDStatusAvailable = mSoftphoneManager.getProfile().getAccountInfo().isDnDAvailable();
                mIsVoicemailBoxAccessAvailable = mSoftphoneManager.getProfile().getAccountInfo().isVoicemailBoxAccessAvailable();
            }

            final Preference oneAccPref = findPreference(getResources().getString(R.string.key_account));
            oneAccPref.setOnPreferenceClickListener(this);

            final CheckBoxPreference useWifiOnly = (CheckBoxPreference) findPreference(getString(R.string.key_use_wifi_only));
            useWifiOnly.setChecked(mSoftphoneManager.getSettings().getUseWifiOnly());
            useWifiOnly.setOnPreferenceChangeListener(this);

            final CheckBoxPreference enableOngoingStatus = (CheckBoxPreference) findPreference(getString(R.string.key_enable_ongoing_status));
            enableOngoingStatus.setChecked(mSoftphoneManager.getSettings().getOngoingStatusEnabled());
            enableOngoingStatus.setOnPreferenceChangeListener(this);

            // The network status group is looked up even when DND is unavailable, because the else
            // branch needs the reference to remove it from the screen.
            mNetworkStatusGroup = (PreferenceGroup) findPreference(getResources().getString(R.string.key_network_status_group));
            if (mIsDNDStatusAvailable) {
                mDoNotDisturbPreference = (CheckBoxPreference) findPreference(getString(R.string.key_do_not_disturb_switcher));
                mDoNotDisturbPreference.setOnPreferenceChangeListener(this);
                mAlwaysShowNotificationPreference = (CheckBoxPreference) findPreference(getString(R.string.key_always_show_notification));
                mAlwaysShowNotificationPreference.setOnPreferenceChangeListener(this);
                // Must run after both DND checkboxes are stored in fields, since it may remove the
                // always-show preference, and after that only the field can reach it.
                setNetworkStatusPrefsVisibility();
            } else {
                getPreferenceScreen().removePreference(mNetworkStatusGroup);
            }

            if (mIsCallForwardAvailable) {
                final Preference callForwardingSetupPreference = findPreference(getResources().getString(R.string.key_call_forwarding_setup));
                callForwardingSetupPreference.setOnPreferenceClickListener(this);
            } else {
                final PreferenceGroup callForwardingPref = (PreferenceGroup) findPreference(getString(R.string.key_call_forwarding));
                getPreferenceScreen().removePreference(callForwardingPref);
            }
            
            if (mIsVoicemailBoxAccessAvailable) {
                final CheckBoxPreference enableVoicemailStatus = (CheckBoxPreference) findPreference(getString(R.string.key_voicemail_show_unheard));
            	enableVoicemailStatus.setChecked(mSoftphoneManager.getSettings().getUnheardVoicemailStatusEnabled());
            	enableVoicemailStatus.setOnPreferenceChangeListener(this);
            } else {
            	final PreferenceGroup voicemailPref = (PreferenceGroup) findPreference(getString(R.string.key_voicemail_category));
            	getPreferenceScreen().removePreference(voicemailPref);
            }            

            final ListPreference displayNameMode = (ListPreference) findPreference(getString(R.string.key_display_name_mode));
            displayNameMode.setOnPreferenceChangeListener(this);
            // Sets the summary to the human-readable entry label. onPreferenceChange does the same
            // again after each change.
            displayNameMode.setSummary(displayNameMode.getEntry());

            final PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.key_feedback));
			final ListPreference crashNotificationPref = (ListPreference) findPreference(getString(R.string.key_crash_notification));
			// The crash notification setting is stored as an index into the list's values; see
			// updatePreference(ListPreference, int).
			updatePreference(crashNotificationPref, mSoftphoneManager.getSettings().getCrashNotifications());
			crashNotificationPref.setOnPreferenceChangeListener(this);

            final Preference sendReport = findPreference(getString(R.string.key_send_feedback));
            sendReport.setOnPreferenceClickListener(this);
            // The diagnostic checkbox has no initial state set here, so its checked state comes
            // only from the preference XML or saved preferences.
            findPreference(getString(R.string.key_enable_diagnostic)).setOnPreferenceChangeListener(this);

            final CheckBoxPreference echoLimPref = (CheckBoxPreference) findPreference(getString(R.string.key_echo_limiter));
            updatePreference(echoLimPref, mSoftphoneManager.getSettings().getEchoLimiterEnabled());
            // The change listener is set even if the echo limiter is removed just below. In that
            // case it simply never fires.
            echoLimPref.setOnPreferenceChangeListener(this);
            
            final Preference audioCodecs = findPreference(getString(R.string.key_audio_codecs));
            audioCodecs.setOnPreferenceClickListener(this);
            updateAudioCodecs(audioCodecs); 
            
            final CheckBoxPreference autoSync = (CheckBoxPreference) findPreference(getString(R.string.key_enable_sync));
            autoSync.setOnPreferenceChangeListener(this);
            updatePreference(autoSync, mSoftphoneManager.getProfile().isAutoSyncEnabled(this));            

            final PreferenceGroup generalGroup = (PreferenceGroup) findPreference(
                    getResources().getString(R.string.key_general_group));
            // When the device reports hardware echo cancellation, the echo limiter and then its
            // whole general group are removed from the screen.
            if (Utils.isHwAecAvailable()) {
                generalGroup.removePreference(echoLimPref);
                getPreferenceScreen().removePreference(generalGroup);
            }
            
            if (!Utils.isDisplayNameModesAvailable()) { 
                final PreferenceGroup contactsGroup = (PreferenceGroup) findPreference(
                        getResources().getString(R.string.key_contacts_group));
                getPreferenceScreen().removePreference(contactsGroup);
			}          

            mRingtoneGroup = (PreferenceGroup) findPreference(getResources().getString(
                    R.string.key_custom_ringtone));
            mRingtoneSetPreference = findPreference(getResources().getString(
                    R.string.key_custom_ringtone_set));
            mRingtoneRemovePreference = findPreference(getResources().getString(
                    R.string.key_custom_ringtone_remove));
            // Visibility is set before the summary so that the remove option and the set/change
            // title match the stored ringtone. Both are refreshed again in onResume.
            setRingtonePrefsVisibility();
            setRingtoneFileName();
            mRingtoneSetPreference.setOnPreferenceClickListener(this);
            mRingtoneRemovePreference.setOnPreferenceClickListener(this);
            
    		// Without video support the video category is removed. Otherwise the enable-video
    		// checkbox is loaded from settings and watched for changes.
    		if (!mSoftphoneManager.hasVideoSupport()) {
    			final PreferenceCategory videoCategory = (PreferenceCategory) findPreference(getString(R.string.key_video_category));
    			getPreferenceScreen().removePreference(videoCategory);
    		} else {
    	        final CheckBoxPreference enableVideo = (CheckBoxPreference) findPreference(getString(R.string.key_enable_video));
    	        updatePreference(enableVideo, mSoftphoneManager.getSettings().getEnableVideo());
    	        enableVideo.setOnPreferenceChangeListener(this);            
    	    }            
        }
    }

    /**
     * Shows the stored ringtone's file name as the summary. With no stored ringtone the summary is
     * left unchanged, so callers that clear the ringtone must clear the summary themselves.
     */
    private void setRingtoneFileName() {
        final String ringtoneUriString = Utils.getGeneralRingtone(getApplicationContext());
        if (ringtoneUriString != null) {
            final String fileName = Utils.getFileName(getApplicationContext(),
                    Uri.parse(ringtoneUriString));
            mRingtoneSetPreference.setSummary(fileName);
        }
    }

    /**
     * The dialog's buttons report to onClick in this activity, which removes the ringtone on the
     * positive button.
     */
    private void showRemoveRingtoneDialog() {
        final AlertDialog.Builder adb = new AlertDialog.Builder(this)
                .setTitle(R.string.remove_ringtone_dialog_title).setPositiveButton(android.R.string.yes, this)
                .setNegativeButton(android.R.string.no, this)
                .setMessage(R.string.remove_ringtone_dialog_message);
        final AlertDialog alertDialog = adb.create();
        alertDialog.show();
    }

    /**
     * Shows the remove option and a "change" title when a custom ringtone is stored; otherwise it
     * hides the remove option and shows a "set" title. It is called again after every set or
     * remove.
     */
    private void setRingtonePrefsVisibility() {
        if (Utils.getGeneralRingtone(getApplicationContext()) != null) {
            mRingtoneGroup.addPreference(mRingtoneRemovePreference);
            mRingtoneSetPreference.setTitle(getString(R.string.custom_ringtone_change));
        } else {
            mRingtoneGroup.removePreference(mRingtoneRemovePreference);
            mRingtoneSetPreference.setTitle(getString(R.string.custom_ringtone_set));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Enables the network status group only when the settings say DND is enabled, then asks
        // the call forwarding manager for the current DND status. The answer arrives in
        // onDNDStatusUpdated.
        if (mIsDNDStatusAvailable) {
            mNetworkStatusGroup.setEnabled(mSoftphoneManager.getSettings().getIsDNDEnabled());
            mSoftphoneManager.getCallForwardingManager().updateDNDStatus(this);
        }
        if (mIsVoicemailBoxAccessAvailable) {
            // This lookup only succeeds when voicemail access is available; otherwise onCreate
            // removed the category, which the flag check guards against.
            final CheckBoxPreference voicemail = (CheckBoxPreference) findPreference(getString(R.string.key_voicemail_show_unheard));
            updatePreference(voicemail, mSoftphoneManager.getSettings().getUnheardVoicemailStatusEnabled());
        }
        final Preference terminalPref = findPreference(getResources().getString(R.string.key_terminal));
        // The terminal preference may not be on the screen, hence the null check. The summary
        // prefers the terminal description and falls back to its id when the description is empty.
        if (terminalPref != null) {
            final RtuTerminalInfo terminal = mSoftphoneManager.getProfile().findSelectedTerminal();
            if (terminal != null) {
                if (!TextUtils.isEmpty(terminal.desc)) {
                    terminalPref.setSummary(terminal.desc);
                } else {
                    terminalPref.setSummary(terminal.id);
                }
            }
        }
        setRingtonePrefsVisibility();
        setRingtoneFileName();
        
        // The auto-sync checkbox is re-read from the profile on each resume so that it matches the
        // stored value after other screens change it.
        final CheckBoxPreference autoSync = (CheckBoxPreference) findPreference(getString(R.string.key_enable_sync));
        updatePreference(autoSync, mSoftphoneManager.getProfile().isAutoSyncEnabled(this));        
    }

    /**
     * Loads both DND checkboxes from settings and shows the always-show option only while
     * do-not-disturb is checked. It is called after each DND status update so the UI follows the
     * stored state.
     */
    private void setNetworkStatusPrefsVisibility() {
        if (mIsDNDStatusAvailable) {
            mAlwaysShowNotificationPreference.setChecked(mSoftphoneManager.getSettings().getAlwaysShowState());
            mDoNotDisturbPreference.setChecked(mSoftphoneManager.getSettings().getDoNotDisturbOption());
            if (mDoNotDisturbPreference.isChecked()) {
                mNetworkStatusGroup.addPreference(mAlwaysShowNotificationPreference);
            } else {
                mNetworkStatusGroup.removePreference(mAlwaysShowNotificationPreference);
            }
        }
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        // Dispatches on the clicked preference's key. Screens that report back use
        // startActivityForResult with codes that onActivityResult checks, and the others use plain
        // startActivity.
        if (preference.getKey().equals(getString(R.string.key_audio_codecs))) {
            startActivityForResult(new Intent(this, CodecSelectionActivity.class).putExtra("codec_type",
                    1), 1);
        } else if (preference.getKey().equals(getString(R.string.key_account))) {
            startActivityForResult(new Intent(this, AccountPreferences.class), ACCOUNT_PREFERENCES_CODE);
        } else if (preference.getKey().equals(
                getResources().getString(R.string.key_send_feedback))) {
            startActivity(Api.createFeedbackIntent(this));
        } else if (preference.getKey().equals(
                getResources().getString(R.string.key_custom_ringtone_set))) {
            MusicSelector.startActivityForResult(this, SET_RINGTONE_REQUEST_CODE);
        } else if (preference.getKey().equals(
                getResources().getString(R.string.key_custom_ringtone_remove))) {
            showRemoveRingtoneDialog();
		} else if (preference.getKey().equals(
				getResources().getString(R.string.key_call_forwarding_setup))){
			startActivity(new Intent(mSoftphoneManager.getContext(), CallForwardingConditionsActivity.class));
        }
        // Returns false for every key, handled or not.
        return false;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 1 comes from the codec screen. After it closes, the codec summary is
        // rebuilt whatever the result code, because the selection may have changed.
        switch (requestCode) {
            case 1:
                final Preference audioCodecs = findPreference(getString(R.string.key_audio_codecs));
                audioCodecs.setOnPreferenceClickListener(this);
                updateAudioCodecs(audioCodecs);
                break;
            case SET_RINGTONE_REQUEST_CODE:
                // The ringtone is stored only on RESULT_OK. The remove option is then shown and
                // the summary is set to the picked file's name. Results for other request codes,
                // including the account screen's, are ignored.
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    Utils.storeGeneralRingtone(getApplicationContext(), uri);
                    setRingtonePrefsVisibility();
                    mRingtoneSetPreference.setSummary(Utils.getFileName(getApplicationContext(), uri));
                    Toast.makeText(getApplicationContext(), R.string.set_ringtone_toast_message,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        // Returning true at the end lets the framework store newValue, so each branch acts on
        // newValue rather than on the preference's current state.
        if (preference.getKey().equals(getString(R.string.key_echo_limiter))) {
            mSoftphoneManager.getSettings().setEchoLimiterEnabled((Boolean) newValue);
        } else  if (preference.getKey().equals(getString(R.string.key_use_wifi_only))) {
            mSoftphoneManager.getSettings().setUseWifiOnly((Boolean) newValue);
            RtuLog.i("RAISE_EVENT", "PreferenceSettingsActivity -> EVENT_CONNECTIVITY_CHANGED");
            // After the Wi-Fi-only setting is written, event 1026 is raised on the event manager,
            // which the log line tags as a connectivity change.
            mSoftphoneManager.getEventManager().raiseNewEvent(1026);
        } else if (preference.getKey().equals(getString(R.string.key_enable_diagnostic))) {
            mSoftphoneManager.getSettings().setEnableDiagnostic((Boolean) newValue);
		} else if (preference.getKey().equals(getString(R.string.key_display_name_mode))) {
			final ListPreference displayNameMode = (ListPreference) preference; 
			String value = (String)newValue;                
			// The value is set explicitly so that getEntry returns the new label before the
			// summary is updated. Only the value "0" turns the alternative display name off; any
			// other value turns it on.
			displayNameMode.setValue(value);
			if (value.equals("0")) {
				mSoftphoneManager.getSettings().setUseAlternativeDisplayName(false);				
			} else {				
				mSoftphoneManager.getSettings().setUseAlternativeDisplayName(true);												
			}			
			displayNameMode.setSummary(displayNameMode.getEntry());			
		} else if (preference.getKey().equals(getString(R.string.key_crash_notification))) {
			final ListPreference pref = (ListPreference) preference;
			// Turns the chosen value into its list index. If the value is not in the list,
			// findIndexOfValue gives -1, which falls into the default case.
			int iNotify = pref.findIndexOfValue((String) newValue);
			pref.setSummary((String) newValue);
			mSoftphoneManager.getSettings().setCrashNotifications(iNotify);

			final SharedPreferences prefs = ACRA.getACRASharedPreferences();
			final SharedPreferences.Editor acraPrefEditor = prefs.edit();
			// All three ACRA flags are reset to false first, so no flag from an earlier choice
			// carries over. Then index 0 disables reporting, 1 enables it with always-accept, 2
			// enables it alone, and any other index enables it with always-accept.
			acraPrefEditor.putBoolean("acra.disable", false);
			acraPrefEditor.putBoolean("acra.enable", false);
			acraPrefEditor.putBoolean("acra.alwaysaccept", false);
			switch (iNotify) {
				case 0:
					acraPrefEditor.putBoolean("acra.disable", true);
					break;
				case 1:
					acraPrefEditor.putBoolean("acra.enable", true);
					acraPrefEditor.putBoolean("acra.alwaysaccept", true);
					break;
				case 2:
					acraPrefEditor.putBoolean("acra.enable", true);
					break;
				default:
					acraPrefEditor.putBoolean("acra.enable", true);
					acraPrefEditor.putBoolean("acra.alwaysaccept", true);
					break;
			}
			acraPrefEditor.commit();
		} else if (preference.getKey().equals(getString(R.string.key_do_not_disturb_switcher))) {
            mSoftphoneManager.getSettings().setIsDNDNotificationClosedManually(false);
            mNetworkStatusGroup.setEnabled(false);
            // This listener runs before the checkbox toggles, so "not checked" means the user is
            // turning DND on. The group stays disabled until onDNDStatusUpdated re-enables it.
            if (!((CheckBoxPreference) preference).isChecked()) {
                mSoftphoneManager.getCallForwardingManager().editDNDStatus(true, this);
                mSoftphoneManager.scheduleRefreshMissedCallsTask();
            } else {
                mSoftphoneManager.getCallForwardingManager().editDNDStatus(false, this);
                mSoftphoneManager.cancelRefreshMissedCallsTask();
            }
        } else if (preference.getKey().equals(getString(R.string.key_always_show_notification))) {
            mSoftphoneManager.getSettings().setIsDNDNotificationClosedManually(false);
            mSoftphoneManager.getSettings().setAlwaysShowState((Boolean) newValue);
            final Intent intent = new Intent();
            // Raises event 1070 with extras saying DND is not enabled and that the notification
            // type changed. The always-show value has already been saved to settings.
            intent.putExtra("IS_DO_NOT_DISTURB_ENABLED_EXTRA", false);
            intent.putExtra("CHANGE_NOTIFICATION_TYPE_EXTRA", true);
            mSoftphoneManager.getEventManager().raiseNewEvent(1070, intent);
        } else if (preference.getKey().equals(getString(R.string.key_enable_sync))) {
        	mSoftphoneManager.getProfile().setAutoSync(this, (Boolean)newValue);
        } else if (preference.getKey().equals(getString(R.string.key_enable_ongoing_status))) {
            mSoftphoneManager.getSettings().setOngoingStatusEnabled((Boolean)newValue);
            // After the ongoing-status setting is saved, event 1071 is raised so that subscribers
            // can react.
            mSoftphoneManager.getEventManager().raiseNewEvent(1071);
        } else if (preference.getKey().equals(getString(R.string.key_enable_video))) {
            mSoftphoneManager.getSettings().setEnableVideo((Boolean)newValue);
		} else if (preference.getKey().equals(getString(R.string.key_voicemail_show_unheard))) {
			mSoftphoneManager.getSettings().setUnheardVoicemailStatusEnabled((Boolean)newValue);
			// Turning the unheard voicemail status on asks the voicemail service for the messages,
			// and turning it off asks it for a notification instead.
			if ((Boolean)newValue) {
				VoicemailService.requestVoicemailMessages(this);
			} else {
				VoicemailService.requestVoicemailNotification(this);
			}
		}
        return true;
    }

    @Override
    protected void onStop() {
        // On stop, the DND status is refreshed through the overload that takes no listener.
        mSoftphoneManager.getCallForwardingManager().updateDNDStatus();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSoftphoneManager.getEventManager().unsubscribe(this);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onNewEvent(final int eventType, final Intent data) {
        // Only event 1024, which the log tags as finish-all, closes this screen. Every other event
        // number is ignored.
        if (eventType == 1024) {
            RtuLog.i("RECEIVE_EVENT", "PreferenceSettingsActivity <- EVENT_FINISH_ALL");
            finish();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            // Remove
            case DialogInterface.BUTTON_POSITIVE:
                Utils.removeGeneralRingtone(getApplicationContext());
                Toast.makeText(getApplicationContext(), R.string.remove_ringtone_toast_message,
                        Toast.LENGTH_SHORT).show();
                // The summary is cleared by hand because setRingtoneFileName leaves it unchanged
                // when no ringtone is stored.
                mRingtoneSetPreference.setSummary("");
                setRingtonePrefsVisibility();
                break;
            // Cancel
            case DialogInterface.BUTTON_NEGATIVE:
                dialog.dismiss();
                break;
            default:
                // do nothing
                break;
        }
    }

    @Override
    public void onDNDStatusUpdated(final boolean isUpdated) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // On failure an error toast is shown. Either way the group disabled during the
                // request is enabled again, and the checkboxes are reloaded from settings, so a
                // failed change shows the stored state again.
                if (!isUpdated) {
                    CallForwardingManager.showDNDErrorToast(mSoftphoneManager.getContext());
                }
                mNetworkStatusGroup.setEnabled(true);
                setNetworkStatusPrefsVisibility();
            }
        });
    }

	@Override
	public void onCallForwardingsUpdated(boolean isUpdated) {
	}
}
