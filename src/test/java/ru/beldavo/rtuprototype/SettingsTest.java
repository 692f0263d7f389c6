package ru.beldavo.rtuprototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.RingtoneManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Switch;
import android.widget.TextView;

import org.acra.ACRA;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import rtustub.RtuStubServer;

import ru.beldavo.rtuprototype.core.ConnectionStatus;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.ui.AccountPreferences;
import ru.ibatelecom.phone.R;

/** The settings screen's jobs, from the main screen's menu after a login. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * The settings screen the last openSettings call reached; it stays null until then, so find
	 * and click(int) fail before it.
	 */
	private PreferenceSettingsActivity mSettings;

	@Rule
	public final ExternalResource servers = AppHost.servers();

	@Test
	public void upAccountAndSignOutClosesSettings() throws Exception {
		Activity main = openSettings();
		assertNotNull(find(R.string.key_network_status_group));
		assertNotNull(find(R.string.key_call_forwarding));
		shadowOf(mSettings).clickMenuItem(android.R.id.home);
		// Read straight from the app's queue of started activities rather than through follow, so
		// the up intent is still there to check.
		assertEquals(PhoneActivity.class.getName(), nextActivity().getComponent().getClassName());
		assertTrue(mSettings.isFinishing());

		// The first settings screen has finished, so this menu tap makes AppHost.start build a new
		// settings activity.
		openSettings(main);
		assertEquals("Android robolectric robolectric", find(R.string.key_terminal).getSummary());
		click(R.string.key_account);
		Activity account = AppHost.follow(mSettings, 300);
		assertTrue(account instanceof AccountPreferences);
		// The sign-out row is looked up by a literal key, not a string resource.
		click((PreferenceActivity) account, "account_logout");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming sign-out is expected to finish the settings screen underneath as well, not
		// only the account screen.
		AppHost.follow(account, 1000);
		assertTrue(mSettings.isFinishing());
	}

	@Test
	public void wifiOnlyReregisters() throws Exception {
		openSettings();
		// The login must have registered the account before the switch is tapped, or the Offline
		// check below would prove nothing.
		assertEquals(ConnectionStatus.Status.Connected, manager().getConnectionStatus().getStatus());
		click(R.string.key_use_wifi_only);
		AppHost.follow(mSettings, 1000);
		assertTrue(manager().getSettings().getUseWifiOnly());
		// With wifi-only on, the core sees no reachable network and registration drops to Offline;
		// the second tap brings it back, with 2000 ms left for the new registration.
		assertFalse(manager().getLC().isNetworkReachable());
		assertEquals(ConnectionStatus.Status.Offline, manager().getConnectionStatus().getStatus());
		click(R.string.key_use_wifi_only);
		AppHost.follow(mSettings, 2000);
		assertTrue(manager().getLC().isNetworkReachable());
		assertEquals(ConnectionStatus.Status.Connected, manager().getConnectionStatus().getStatus());
	}

	@Test
	public void ongoingStatusNotification() throws Exception {
		openSettings();
		assertNull(notification(1002));
		click(R.string.key_enable_ongoing_status);
		AppHost.follow(mSettings, 500);
		Notification online = notification(1002);
		assertEquals("Online", online.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The ongoing flag keeps the status notification from being swiped away.
		assertTrue((online.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		click(R.string.key_enable_ongoing_status);
		AppHost.follow(mSettings, 500);
		assertNull(notification(1002));
	}

	@Test
	public void unheardVoicemail() throws Exception {
		openSettings();
		click(R.string.key_voicemail_show_unheard);
		AppHost.follow(mSettings, 1500);
		assertNotNull(notification(1006));
		click(R.string.key_voicemail_show_unheard);
		AppHost.follow(mSettings, 1000);
		assertNull(notification(1006));
	}

	@Test
	public void displayNameModeAndCrashNotifications() throws Exception {
		openSettings();
		click(R.string.key_display_name_mode);
		// pick taps an entry of the list dialog the row tap just opened; entry 1 is the second
		// mode.
		pick(1);
		assertTrue(manager().getSettings().useAlternativeDisplayName());
		assertEquals("Last name first", find(R.string.key_display_name_mode).getSummary());

		String[] modes = mSettings.getResources().getStringArray(R.array.crash_notification_modes);
		click(R.string.key_crash_notification);
		pick(0);
		assertEquals(modes[0], find(R.string.key_crash_notification).getSummary());
		assertEquals(0, manager().getSettings().getCrashNotifications());
		// Each default is the opposite of the expected value, so a key that was never written
		// fails the assertion: acra.disable must be stored as true and acra.enable as false.
		assertTrue(ACRA.getACRASharedPreferences().getBoolean("acra.disable", false));
		assertFalse(ACRA.getACRASharedPreferences().getBoolean("acra.enable", true));
		click(R.string.key_crash_notification);
		// Entry 2 turns reports back on but leaves acra.alwaysaccept stored as false.
		pick(2);
		assertFalse(ACRA.getACRASharedPreferences().getBoolean("acra.disable", true));
		assertTrue(ACRA.getACRASharedPreferences().getBoolean("acra.enable", false));
		assertFalse(ACRA.getACRASharedPreferences().getBoolean("acra.alwaysaccept", true));
	}

	@Test
	public void sendFeedback() throws Exception {
		openSettings();
		click(R.string.key_send_feedback);
		Activity feedback = AppHost.follow(mSettings, 300);
		assertFalse(feedback instanceof PreferenceSettingsActivity);
		((EditText) first(feedback.getWindow().getDecorView(), EditText.class)).setText("No sound on hold");
		first(feedback.getWindow().getDecorView(), Button.class).performClick();
		AppHost.follow(feedback, 300);
		String sent = new String(Files.readAllBytes(new File(AppHost.app().getFilesDir(), "feedback.txt").toPath()), "UTF-8");
		assertTrue(sent.contains("No sound on hold"));
	}

	@Test
	public void echoLimiterAppliedToCore() throws Exception {
		openSettings();
		assertTrue(manager().getLC().isEchoLimiterEnabled());
		click(R.string.key_echo_limiter);
		// No follow is needed: click already idles the looper for 50 ms, and the core's echo
		// limiter is expected to change before then.
		assertFalse(manager().getLC().isEchoLimiterEnabled());
		assertFalse(manager().getSettings().getEchoLimiterEnabled());
	}

	@Test
	public void audioCodecs() throws Exception {
		openSettings();
		assertEquals(mSettings.getString(R.string.automatic_selection), find(R.string.key_audio_codecs).getSummary());
		click(R.string.key_audio_codecs);
		Activity codecs = AppHost.follow(mSettings, 300);
		assertTrue(codecs instanceof CodecSelectionActivity);
		((Switch) codecs.findViewById(R.id.codecSelectionAutoSwitch)).performClick();
		ViewGroup list = (ViewGroup) codecs.findViewById(R.id.codecSelectionList);
		assertEquals(manager().getLC().getAudioCodecs().length, list.getChildCount());
		assertEquals("G711.U, 8000 Hz", ((Switch) list.getChildAt(0)).getText().toString());
		assertEquals("G711.A, 8000 Hz", ((Switch) list.getChildAt(1)).getText().toString());
		assertEquals("G722, 8000 Hz", ((Switch) list.getChildAt(2)).getText().toString());
		list.getChildAt(2).performClick();
		assertFalse(manager().getLC().isPayloadTypeEnabled(manager().getLC().findPayloadType("G722", 8000)));
		// After G722 is turned off, the summary lists only the codecs still enabled.
		assertEquals("G711.U, G711.A, speex, GSM", ((TextView) codecs.findViewById(R.id.codecSelectionSummary)).getText().toString());
		shadowOf(codecs).clickMenuItem(android.R.id.home);
		assertTrue(codecs.isFinishing());
		// Robolectric does not return results by itself; this passes the codecs screen's result
		// code to the settings screen so it refreshes the codecs summary.
		shadowOf(mSettings).receiveResult(shadowOf(mSettings).getNextStartedActivityForResult().intent,
				shadowOf(codecs).getResultCode(), null);
		assertEquals("G711.U, G711.A, speex, GSM", find(R.string.key_audio_codecs).getSummary());
	}

	@Test
	public void contactAutoSync() throws Exception {
		openSettings();
		Account account = AccountManager.get(AppHost.app()).getAccountsByType(AppHost.app().getString(R.string.account_type))[0];
		// The check uses whatever the flag was before the tap, so it holds for either default.
		boolean before = ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY);
		assertEquals(before, ((CheckBoxPreference) find(R.string.key_enable_sync)).isChecked());
		click(R.string.key_enable_sync);
		assertEquals(!before, ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
	}

	@Test
	public void customRingtoneSetUsedAndRemoved() throws Exception {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Every data source gets empty media info, so players can prepare a file with no real
		// audio, and each player created is recorded in players.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		File sound = new File(AppHost.app().getFilesDir(), "bell.ogg");
		Files.write(sound.toPath(), new byte[] {1, 2, 3});
		Uri soundUri = Uri.fromFile(sound);

		openSettings();
		assertNull(find(R.string.key_custom_ringtone_remove));
		click(R.string.key_custom_ringtone_set);
		// Setting a ringtone opens a chooser for a result; the test answers it with the file's
		// URI.
		Intent picker = shadowOf(mSettings).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
		shadowOf(mSettings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(soundUri));
		AppHost.idle(50);
		// Once a sound is chosen, the summary becomes the file name, the title switches to the
		// change text and the remove row appears.
		assertEquals("bell.ogg", find(R.string.key_custom_ringtone_set).getSummary());
		assertEquals(mSettings.getString(R.string.custom_ringtone_change), find(R.string.key_custom_ringtone_set).getTitle());
		assertNotNull(find(R.string.key_custom_ringtone_remove));

		ShadowMediaPlayer ringer = ring(players);
		assertEquals(DataSource.toDataSource(AppHost.app(), soundUri), ringer.getDataSource());

		click(R.string.key_custom_ringtone_remove);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(50);
		assertNull(find(R.string.key_custom_ringtone_remove));
		// After removal the summary is empty and ringing falls back to the system's default
		// ringtone.
		assertEquals("", find(R.string.key_custom_ringtone_set).getSummary());
		ringer = ring(players);
		assertEquals(DataSource.toDataSource(AppHost.app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
				ringer.getDataSource());
	}

	@Test
	public void enableVideo() throws Exception {
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Registering a front-facing camera is what makes video available before the switch turns
		// it off.
		ShadowCamera.addCameraInfo(0, front);
		openSettings();
		assertTrue(manager().videoAvailable());
		click(R.string.key_enable_video);
		assertFalse(manager().getSettings().getEnableVideo());
		assertFalse(manager().videoAvailable());
	}

	/** An account without do-not-disturb, forwarding and voicemail box; a device with its own echo canceller and no camera. */
	@Test
	public void groupsHiddenWithoutServiceOrFeature() throws Exception {
		String data = new String(Files.readAllBytes(new File("stubs/rtustub/rtu_data.xml").toPath()), "UTF-8");
		// replaceFirst takes a regex, so the doubled backslash escapes the star: the pattern
		// matches a literal *90 in that service's number attribute.
		for (String service : new String[] {"VoiceMailBoxAccess\" number=\"\\*90", "DoNotDisturb", "Forward"}) {
			data = data.replaceFirst("<service command=\"" + service + "\"/>", "");
		}
		File file = File.createTempFile("rtu_data", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), data.getBytes("UTF-8"));
		RtuStubServer.stop();
		RtuStubServer.start(AppHost.RTU_PORT, file.getPath());
		// The device's own echo canceller is offered through AudioEffect; with it, and with no
		// camera registered, the general and video groups are expected to be absent.
		ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_AEC.toString(),
				UUID.randomUUID().toString(), AudioEffect.EFFECT_INSERT, "AEC", "device"));

		openSettings();
		assertNull(find(R.string.key_network_status_group));
		assertNull(find(R.string.key_call_forwarding));
		assertNull(find(R.string.key_voicemail_category));
		assertNull(find(R.string.key_general_group));
		assertNull(find(R.string.key_video_category));
		assertNotNull(find(R.string.key_contacts_group));
	}

	@Test
	public void diagnosticSwitch() throws Exception {
		openSettings();
		click(R.string.key_enable_diagnostic);
		// The default passed is true, so false proves the switch stored false in the sip_profiles
		// preferences.
		assertFalse(AppHost.app().getSharedPreferences("sip_profiles", Context.MODE_PRIVATE).getBoolean("ENABLE_DIAGNOSTIC", true));
	}

	// ---------------------------------------------------------------- helpers

	/** The remote party calls; returns the player that rings, after the caller has hung up. */
	private ShadowMediaPlayer ring(List<ShadowMediaPlayer> players) {
		// Cleared so that only players created for this call are counted.
		players.clear();
		manager().getLC().simulateIncomingCall("1002", false);
		AppHost.idle(400);
		// Exactly one player must be created and started by the incoming call.
		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		// The remote hangup ends the call, so the next ring starts from an idle phone.
		manager().getLC().simulateRemoteHangup();
		AppHost.idle(400);
		return players.get(0);
	}

	private static SoftphoneManager manager() {
		return SoftphoneManager.get(AppHost.app());
	}

	private Activity openSettings() throws Exception {
		Activity main = AppHost.login("1001", "1001");
		openSettings(main);
		return main;
	}

	private void openSettings(Activity main) throws Exception {
		assertTrue(main instanceof PhoneActivity);
		// clickMenuItem reports whether the menu item was handled, so a missing settings item
		// fails here.
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_settings));
		mSettings = (PreferenceSettingsActivity) AppHost.follow(main, 300);
	}

	private Preference find(int keyRes) {
		return mSettings.findPreference(mSettings.getString(keyRes));
	}

	private void click(int keyRes) {
		click(mSettings, mSettings.getString(keyRes));
	}

	/** A tap on the preference's row in the screen's list. */
	private static void click(PreferenceActivity screen, String key) {
		AppHost.idle(50);
		// The root adapter flattens categories and their children into list rows, so its index is
		// the row position in the list view.
		ListAdapter adapter = screen.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Preferences are compared by identity: the row must hold the very object
			// findPreference returns.
			if (adapter.getItem(i) == screen.findPreference(key)) {
				screen.getListView().performItemClick(null, i, adapter.getItemId(i));
				AppHost.idle(50);
				return;
			}
		}
		// Reached when the preference is absent or hidden, as the tests of hidden groups expect
		// for some keys.
		throw new AssertionError("not on the screen: " + key);
	}

	/** A tap on an entry of the list dialog that stands. */
	private static void pick(int index) {
		// Always acts on the most recently shown dialog, so it must follow the click that opened
		// it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		AppHost.idle(50);
	}

	private static Intent nextActivity() {
		return shadowOf(AppHost.app()).getNextStartedActivity();
	}

	private static Notification notification(int id) {
		NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(id);
	}

	/**
	 * Searches depth-first, the view itself before its children in child order, and returns null
	 * when no view of the type exists.
	 */
	private static View first(View view, Class<?> type) {
		if (type.isInstance(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = first(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
