/*
 * Exercises login and account handling end to end under Robolectric against the stub RTU server,
 * with different logins leading to different outcomes on the server's side. Tests drive the real
 * screens through small helpers: the login form, the terminal selector, the reuse question,
 * Settings and the account screen. They then check the results in three places: the
 * SoftphoneManager's profile and status, the notifications, and the server itself, queried through
 * RtuClientConnection for an account's terminals. setUp records every event type the event manager
 * delivers into mEvents, so tests can assert which events fired. Network changes are simulated by
 * setting the shadow's active network and sending the connectivity broadcast.
 */
package ru.beldavo.rtuprototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ru.beldavo.rtuprototype.auth.OneAccountCreateActivity;
import ru.beldavo.rtuprototype.auth.fragment.DefaultAuthFragment;
import ru.beldavo.rtuprototype.core.ConnectionStatus.Status;
import ru.beldavo.rtuprototype.core.SoftphoneEventListener;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.model.RtuProfile;
import ru.beldavo.rtuprototype.rtuconnection.RtuAccountInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuClientConnection;
import ru.beldavo.rtuprototype.rtuconnection.RtuTerminalInfo;
import ru.beldavo.rtuprototype.ui.AccountPreferences;
import ru.ibatelecom.phone.R;

/** Login, registration with its terminal choice, the account screen and coming back logged out. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * The address the RtuClientConnection calls use to query and change terminals on the stub
	 * server directly, bypassing the app.
	 */
	private static final String RTU = "127.0.0.1:" + AppHost.RTU_PORT;
	/**
	 * Event types seen since setUp, in order of arrival; a test clears the list when it wants only
	 * the events after a given step.
	 */
	private final List<Integer> mEvents = new ArrayList<Integer>();

	@Rule
	public final ExternalResource servers = AppHost.servers();

	@Before
	public void setUp() throws Exception {
		// Subscribes on the app-wide SoftphoneManager before each test, so events from the whole
		// scenario, login included, are captured.
		sm().getEventManager().subscribe(new SoftphoneEventListener() {
			@Override
			public void onNewEvent(int eventType, Intent data) {
				mEvents.add(eventType);
			}
		});
	}

	@Test
	public void firstStartLogsInAndRegistersANewTerminal() throws Exception {
		AppHost.install();
		// The launcher shows content of its own at first; after follow it is finishing, and the
		// login screen with DefaultAuthFragment has taken its place.
		Activity launcher = AppHost.launch();
		assertFalse(launcher.isFinishing());
		assertTrue(((ViewGroup) launcher.findViewById(android.R.id.content)).getChildCount() > 0);
		Activity login = AppHost.follow(launcher, 2500);
		assertTrue(launcher.isFinishing());
		assertTrue(((FragmentActivity) login).getSupportFragmentManager()
				.findFragmentById(R.id.account_settings_container) instanceof DefaultAuthFragment);
		type(login, R.id.edUserName, "1001");
		type(login, R.id.edNewPassword, "1001");
		login.findViewById(R.id.btOk).performClick();
		// The login creates the Android account and starts the service. The single terminal then
		// found on the server carries this device's id and is the profile's selected terminal, so
		// a new terminal was registered and chosen.
		Activity main = AppHost.follow(login, 4000);

		assertEquals(PhoneActivity.class, main.getClass());
		assertEquals("1001", AccountManager.get(main).getAccountsByType(main.getString(R.string.account_type))[0].name);
		assertTrue(RtuProfile.loadAccount(main).isLogged());
		assertTrue(sm().isServiceStarted);
		assertEquals(Status.Connected, sm().getConnectionStatus().getStatus());
		assertTrue(mEvents.contains(1010));
		RtuTerminalInfo terminal = terminals("1001").iterator().next();
		assertEquals(1, terminals("1001").size());
		assertEquals(sm().getUniqueDeviceId(), terminal.deviceId);
		assertEquals(terminal.id, sm().getProfile().getSelectedTerminal());
	}

	@Test
	public void loginFormRules() throws Exception {
		AppHost.install();
		Activity login = AppHost.follow(AppHost.launch(), 2500);
		// a long press of volume down logs in to no account of its own in a build that isn't debuggable
		login.onKeyLongPress(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		// peekNextStartedService is null here, meaning the long press started no service.
		assertNull(shadowOf(AppHost.app()).peekNextStartedService());
		login.findViewById(R.id.btOk).performClick();
		assertEquals(login.getString(R.string.user_name_and_password_cant_be_empty), ShadowToast.getTextOfLatestToast());
		// With login 3001 the node field stays empty, so the form refuses with a toast before
		// contacting any server.
		type(login, R.id.edUserName, "3001");
		type(login, R.id.edNewPassword, "3001");
		login.findViewById(R.id.btOk).performClick();
		assertEquals(login.getString(R.string.auth_node_must_be_selected), ShadowToast.getTextOfLatestToast());

		// Typing login 1001 fills the node field with Local RTU, but the password is still 3001,
		// so the server refuses and its message appears in an alert.
		type(login, R.id.edUserName, "1001");
		assertEquals("Local RTU", text(login, R.id.authNodeSpinner));
		login.findViewById(R.id.btOk).performClick();
		AppHost.follow(login, 1500);
		assertEquals("Wrong login or password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		type(login, R.id.edNewPassword, "1001");
		// Typing an address into the node field, instead of picking a named node, makes the
		// profile's node a user node with that address as its default server.
		type(login, R.id.authNodeSpinner, "localhost:" + AppHost.RTU_PORT);
		login.findViewById(R.id.btOk).performClick();
		assertEquals(PhoneActivity.class, AppHost.follow(login, 4000).getClass());
		assertTrue(sm().getProfile().authNode.isUserNode());
		assertEquals("localhost:" + AppHost.RTU_PORT, sm().getProfile().authNode.getDefaultServer());
	}

	/** The server check fails after the screen went away: its answer finds no screen and breaks nothing. */
	@Test
	public void serverCheckFailsAfterTheScreenWentAway() throws Exception {
		AppHost.install();
		// The screen is built with its own ActivityController, so the test can destroy it while
		// the server check is still pending.
		ActivityController<OneAccountCreateActivity> screen = Robolectric.buildActivity(OneAccountCreateActivity.class).setup();
		Activity login = screen.get();
		type(login, R.id.edUserName, "1001");
		type(login, R.id.edNewPassword, "1001");
		type(login, R.id.authNodeSpinner, "127.0.0.1:1"); // nothing answers there
		login.findViewById(R.id.btOk).performClick();
		Thread.sleep(1500); // the check fails meanwhile, its answer waits for the main thread
		// Finishing and destroying the screen before idle means the queued answer runs with no
		// screen left. No account may be created as a result.
		login.finish();
		screen.pause().stop().destroy();
		AppHost.idle(500);
		assertEquals(0, AccountManager.get(login).getAccountsByType(login.getString(R.string.account_type)).length);
	}

	/** A terminal that the server sends with an empty field is left out, the others load. */
	@Test
	public void terminalWithAnEmptyFieldIsLeftOut() throws Exception {
		// Template for one terminal element. Terminal t1 gets an empty password and t2 has every
		// field filled.
		String terminal = "<terminal><terminal_id>%s</terminal_id><terminal_type>Registerable</terminal_type>"
				+ "<login>%s</login><password>%s</password></terminal>";
		RtuAccountInfo info = new RtuAccountInfo();
		info.loadFromXML("<Root><command><User><id>1</id><user>u</user><password>p</password><user_caller_id>1"
				+ "</user_caller_id><name>u</name><terminals>" + String.format(terminal, "t1", "a", "")
				+ String.format(terminal, "t2", "b", "s") + "</terminals></User></command></Root>", "");
		// Terminals are keyed by terminal_id, and only t2 remains.
		assertEquals(Collections.singleton("t2"), info.getTerminals().keySet());
	}

	@Test
	public void passwordMustBeChangedAfter502() throws Exception {
		// Login 1002 ends on the account screen with a registration error instead of the phone
		// screen.
		Activity screen = AppHost.login("1002", "1002");
		assertEquals(AccountPreferences.class, screen.getClass());
		assertEquals(Status.RtuRegistrationError, sm().getConnectionStatus().getStatus());
		assertTrue(mEvents.contains(1009));
		// a tap on the error notification asks for a new registration: the server still wants a new password
		mEvents.clear();
		// The error notification uses id 1002, the same as the connection notification, and
		// sending its contentIntent stands for the tap.
		notificationManager().getNotification(1002).contentIntent.send();
		screen = AppHost.follow(screen, 2000);
		assertTrue(mEvents.contains(1002));
		assertEquals(AccountPreferences.class, screen.getClass());
		// Each call returns the latest toast. Reusing the current password and a too easy one are
		// refused, and n3wSecret is accepted.
		assertEquals(screen.getString(R.string.account_prefs_password_in_use), changePassword(screen, "1002"));
		assertEquals(screen.getString(R.string.account_prefs_password_too_easy), changePassword(screen, "12345"));
		assertEquals(screen.getString(R.string.account_prefs_password_changed), changePassword(screen, "n3wSecret"));
		// After the change the app reconnects, and the stored account holds the new password.
		AppHost.follow(screen, 2000);
		assertEquals(Status.Connected, sm().getConnectionStatus().getStatus());
		assertEquals("n3wSecret", RtuProfile.loadAccount(screen).password);
	}

	@Test
	public void severalTerminalsAskForOneThenStatusFollows() throws Exception {
		// Login 1003 opens the terminal selector dialog, while the status stays ConnectingRtu and
		// the connection notification says so.
		Activity screen = AppHost.login("1003", "1003");
		assertEquals(TerminalSelectorActivity.class, screen.getClass());
		AlertDialog selector = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.select_terminal), shadowOf(selector).getTitle());
		assertEquals(Status.ConnectingRtu, sm().getConnectionStatus().getStatus());
		assertEquals(screen.getString(R.string.connecting), notification());
		// The text of the second item is what the profile stores as the selected terminal
		// afterwards.
		String chosen = shadowOf(selector).getItems()[1].toString();
		shadowOf(selector).clickOnItem(1);
		AppHost.follow(screen, 2000);
		assertTrue(screen.isFinishing());
		assertEquals(chosen, sm().getProfile().getSelectedTerminal());
		assertEquals(Status.Connected, sm().getConnectionStatus().getStatus());
		// Once the app is connected with a terminal chosen, the connection notification is
		// removed.
		assertNull(notification());

		Activity main = AppHost.follow(AppHost.launch(), 500);
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		// Turning on the ongoing-status preference brings the connection notification back, now
		// reading online.
		clickPreference(AppHost.follow(main, 500), main.getString(R.string.key_enable_ongoing_status));
		AppHost.idle(300);
		assertEquals(main.getString(R.string.online), notification());
		// Each network change moves the status, to Offline and then back to Connected, and the
		// notification text follows it every time.
		network(false);
		assertEquals(Status.Offline, sm().getConnectionStatus().getStatus());
		assertEquals(main.getString(R.string.offline), notification());
		network(true);
		assertEquals(Status.Connected, sm().getConnectionStatus().getStatus());
		assertEquals(main.getString(R.string.online), notification());
		// Reconnecting started no activity and kept the chosen terminal, so the selector is not
		// shown again.
		assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
		assertEquals(chosen, sm().getProfile().getSelectedTerminal());
	}

	@Test
	public void singleTerminalIsReusedThenReplacedWhenBoundElsewhere() throws Exception {
		// Login 1004 reuses the one existing terminal, called Old phone, and a toast says so;
		// afterwards that terminal carries this device's id.
		Activity screen = AppHost.login("1004", "1004");
		assertEquals(screen.getString(R.string.single_terminal_reused, screen.getString(R.string.app_name), "Old phone"),
				ShadowToast.getTextOfLatestToast());
		RtuTerminalInfo mine = terminals("1004").iterator().next();
		assertEquals(sm().getUniqueDeviceId(), mine.deviceId);

		// another device takes the only terminal slot
		RtuClientConnection.deleteUserTerminal(RTU, "1004", "1004", "", mine.id);
		RtuClientConnection.deleteUserTerminal(RTU, "1004", "1004", "", mine.id);
		// The new terminal's description carries another device after the @, and bouncing the
		// network makes the app check its terminal again.
		RtuClientConnection.createUserTerminal(RTU, "1004", "1004", "", "Tablet@other-device", false, null);
		network(false);
		network(true);
		screen = AppHost.follow(screen, 2000);
		// The app asks whether to take over the slot, naming the other terminal (Tablet). The
		// positive answer moves the slot back to this device and selects it.
		assertEquals(ReuseSingleTerminalActivity.class, screen.getClass());
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.single_terminal_warning_question, screen.getString(R.string.app_name),
				"Tablet"), shadowOf(question).getMessage());
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.follow(screen, 2000);
		RtuTerminalInfo replaced = terminals("1004").iterator().next();
		assertEquals(sm().getUniqueDeviceId(), replaced.deviceId);
		assertEquals(replaced.id, sm().getProfile().getSelectedTerminal());
		assertEquals(Status.Connected, sm().getConnectionStatus().getStatus());
	}

	@Test
	public void terminalOfThisDeviceIsFoundByItsId() throws Exception {
		// A terminal created beforehand with this device's id after the @ is found at login. No
		// second terminal is made, and the part before the @ becomes the terminal text.
		RtuClientConnection.createUserTerminal(RTU, "1001", "1001", "", "My phone@" + sm().getUniqueDeviceId(), false, null);
		AppHost.login("1001", "1001");
		assertEquals(1, terminals("1001").size());
		assertEquals("My phone", sm().getProfile().getTerminalText());
		assertEquals(Status.Connected, sm().getConnectionStatus().getStatus());
	}

	@Test
	public void accountScreenRenamesTerminalAndLogsOut() throws Exception {
		// The account screen shows the login and the current terminal text, and tapping the
		// terminal opens a rename dialog.
		PreferenceActivity account = openAccountScreen(AppHost.login("1001", "1001"));
		assertEquals("1001", account.findPreference("account_login").getSummary());
		assertEquals(sm().getProfile().getTerminalText(), account.findPreference("account_terminal").getSummary());
		clickPreference(account, "account_terminal");
		Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.edDescription)).setText("Work phone");
		rename.findViewById(R.id.btOk).performClick();
		AppHost.follow(account, 1000);
		assertEquals("Work phone", account.findPreference("account_terminal").getSummary());

		// Logging out leads to the login screen, stops the service and resets the status to None.
		// The server keeps the renamed terminal for this device with its private
		// enableReceivingCalls field set to false.
		Activity screen = logout(account);
		assertEquals(OneAccountCreateActivity.class, screen.getClass());
		assertFalse(sm().isServiceStarted);
		assertEquals(Status.None, sm().getConnectionStatus().getStatus());
		RtuTerminalInfo terminal = terminals("1001").iterator().next();
		assertEquals("Work phone", terminal.desc);
		assertEquals(sm().getUniqueDeviceId(), terminal.deviceId);
		assertFalse((Boolean) ReflectionHelpers.getField(terminal, "enableReceivingCalls"));
	}

	@Test
	public void comingBackLoggedOutFillsTheFormFromTheProfile() throws Exception {
		// Login 2001 uses the Office RTU node with domain office. After logout, the next launch
		// opens the login screen in ACTION_EDIT mode, filled from the saved profile.
		Activity main = AppHost.login("2001", "2001");
		String terminal = sm().getProfile().getSelectedTerminal();
		logout(openAccountScreen(main));
		Activity login = AppHost.follow(AppHost.launch(), 2500);
		assertEquals(Intent.ACTION_EDIT, login.getIntent().getAction());
		assertEquals("2001", text(login, R.id.edUserName));
		assertEquals("Office RTU", text(login, R.id.authNodeSpinner));
		assertEquals("office", text(login, R.id.edDomain));
		// The domain field is filled but disabled, so only the password has to be typed.
		assertFalse(login.findViewById(R.id.edDomain).isEnabled());
		type(login, R.id.edNewPassword, "2001");
		login.findViewById(R.id.btOk).performClick();
		assertEquals(PhoneActivity.class, AppHost.follow(login, 4000).getClass());
		assertTrue(sm().getProfile().isLogged());
		// Logging in again keeps the terminal that was selected before the logout.
		assertEquals(terminal, sm().getProfile().getSelectedTerminal());
		assertEquals(Status.Connected, sm().getConnectionStatus().getStatus());
	}

	private static SoftphoneManager sm() {
		return SoftphoneManager.get(AppHost.app());
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Asks the server directly, with the login also used as the password, as for every account
	 * this helper is called with.
	 */
	private static Collection<RtuTerminalInfo> terminals(String login) throws Exception {
		return RtuClientConnection.getUserTerminal(RTU, login, login, "").terminals.values();
	}

	/** The text of the connection notification, null when none is shown. */
	private static String notification() {
		Notification n = notificationManager().getNotification(1002);
		return n == null ? null : shadowOf(n).getContentText().toString();
	}

	private static ShadowNotificationManager notificationManager() {
		return shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static void network(boolean up) throws Exception {
		ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The shadow network gets the state, the Wi-Fi type, subtype 0, availability true and
		// connected set to up. The broadcast tells the app, and idle gives it 1.5 s to react.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, up));
		AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHost.idle(1500);
	}

	private static void clickPreference(Activity activity, String key) {
		ListView list = ((PreferenceActivity) activity).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// Clicks the row with no view, passing the adapter's id for that row.
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	/** Settings → Account from the main screen. */
	private static PreferenceActivity openAccountScreen(Activity main) throws Exception {
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		Activity settings = AppHost.follow(main, 500);
		clickPreference(settings, main.getString(R.string.key_account));
		return (PreferenceActivity) AppHost.follow(settings, 500);
	}

	private static Activity logout(PreferenceActivity account) throws Exception {
		clickPreference(account, "account_logout");
		// Confirms the logout question with its positive button before the app moves on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return AppHost.follow(account, 2500);
	}

	/** The account screen's password change; returns the message it shows. */
	private static String changePassword(Activity account, String password) throws Exception {
		// Fills both password fields with the same value, confirms, and gives the server 1 s
		// before reading the toast.
		clickPreference(account, "account_change_password");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edNewPassword)).setText(password);
		((EditText) dialog.findViewById(R.id.edConfirmPassword)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.follow(account, 1000);
		return ShadowToast.getTextOfLatestToast();
	}
}
