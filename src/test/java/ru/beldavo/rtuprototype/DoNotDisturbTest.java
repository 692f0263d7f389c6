/*
 * Drives the app under Robolectric against the stub servers, logging in, opening Settings from the
 * main menu and turning the do-not-disturb switch on through dndOn. Each test then checks the
 * profile's do-not-disturb state, the notifications under the two ids and the registered alarm
 * receivers. Time moves only through until, minute and tick. Each of these runs the main looper or
 * fires the alarm and then calls AppHost.follow, so the app's background work gets to run between
 * assertions. The notification and profile helpers read live state from the shadow
 * NotificationManager and the app-wide SoftphoneManager, so every check sees what the app has done
 * most recently.
 */
package ru.beldavo.rtuprototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.concurrent.Callable;

import rtustub.RtuStubServer;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.model.RtuProfile;
import ru.ibatelecom.phone.R;

/**
 * Do-not-disturb: the Settings switch, its notification, the status refresh on the 60 s alarm and
 * the server's missed calls fetched while it is on.
 */
@RunWith(RobolectricTestRunner.class)
public class DoNotDisturbTest {

	/**
	 * Ids the app posts its notifications under, one for the do-not-disturb status and one for
	 * missed calls; notification(id) looks each up in the shadow NotificationManager.
	 */
	private static final int DND_NOTIFICATION = 1005, MISSED_NOTIFICATION = 1001;

	/**
	 * Wraps every test method in the resource that AppHost.servers() returns, because
	 * ExternalResource runs its before and after steps around each test.
	 */
	@Rule
	public final ExternalResource servers = AppHost.servers();

	@Test
	public void switchSetsTheServerAndMissedCallsAreFetched() throws Exception {
		Activity settings = dndOn();
		// After dndOn the profile reports the switch as enabled, and the status notification
		// carries FLAG_ONGOING_EVENT.
		assertTrue(profile().getDoNotDisturbSettings().isEnabled());
		Notification notification = notification(DND_NOTIFICATION);
		assertEquals(settings.getString(R.string.do_not_disturb_status), notification.extras.getString(Notification.EXTRA_TEXT));
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		// A missed call is queued on the stub server and then a device minute passes. The poll
		// must drain the profile's server missed-call list and post the missed-call notification.
		RtuStubServer.addMissedCall("1001", "1003");
		minute(settings);
		until(settings, () -> profile().getServerMissedCalls().isEmpty() && notification(MISSED_NOTIFICATION) != null);
		assertTrue(notification(MISSED_NOTIFICATION).extras.getString(Notification.EXTRA_TEXT).startsWith(settings.getString(R.string.missed_event)));

		// A second click turns do-not-disturb off, so the status notification goes away and the
		// profile follows.
		click(settings, R.string.key_do_not_disturb_switcher);
		until(settings, () -> notification(DND_NOTIFICATION) == null);
		assertFalse(profile().getDoNotDisturbSettings().isEnabled());
		// With the switch off, another minute leaves one entry in the profile's server missed-call
		// list, whereas with the switch on the list was drained.
		RtuStubServer.addMissedCall("1001", "1004");
		minute(settings);
		assertEquals(1, profile().getServerMissedCalls().size());
	}

	@Test
	public void dismissableNotificationStaysDismissed() throws Exception {
		Activity settings = dndOn();
		// Turning on the always-show preference makes the status notification come back without
		// FLAG_ONGOING_EVENT, and until waits for that.
		click(settings, R.string.key_always_show_notification);
		until(settings, () -> notification(DND_NOTIFICATION) != null
				&& (notification(DND_NOTIFICATION).flags & Notification.FLAG_ONGOING_EVENT) == 0);
		Notification notification = notification(DND_NOTIFICATION);
		// the person swipes it away
		nm().cancel(DND_NOTIFICATION);
		// A swipe both removes the notification and fires its deleteIntent. The test does both by
		// hand, cancelling first and then sending the intent.
		notification.deleteIntent.send();
		AppHost.follow(settings, 500);
		// Even after the app has handled the intent and the alarm has fired once more, the
		// notification must not come back.
		tick(settings);
		assertNull(notification(DND_NOTIFICATION));
	}

	@Test
	public void alarmRefreshesTheStatus() throws Exception {
		Activity settings = dndOn();
		// turned off elsewhere (another terminal of the account)
		profile().editDoNotDisturbSettings(false, profile().getDoNotDisturbSettings().getGuid());
		// Firing the alarm makes the app re-read the status, so the notification follows the
		// profile's changed state: gone when off and back when on.
		tick(settings);
		until(settings, () -> notification(DND_NOTIFICATION) == null);
		profile().editDoNotDisturbSettings(true, profile().getDoNotDisturbSettings().getGuid());
		tick(settings);
		until(settings, () -> notification(DND_NOTIFICATION) != null);
	}

	@Test
	public void aSecondStartKeepsOneAlarmReceiver() throws Exception {
		// The login leaves the alarm receiver registered. Stopping the service, running services
		// and launching twice must not register a second receiver.
		AppHost.login("1001", "1001");
		// the system stopped the service; the person then taps the launcher icon twice
		AppHost.app().stopService(new Intent(AppHost.app(), CustomService.class));
		AppHost.runServices();
		AppHost.launch();
		Activity screen = AppHost.follow(AppHost.launch(), 3000);
		// Counts the receivers, among all those the shadow application holds, whose filter carries
		// the do-not-disturb alarm action; a duplicate registration would make the count 2.
		int receivers = 0;
		for (ShadowApplication.Wrapper wrapper : shadowOf(AppHost.app()).getRegisteredReceivers()) {
			if (wrapper.getIntentFilter().hasAction("DO_NOT_DISTURB_ALARM_FILTER")) {
				receivers++;
			}
		}
		assertEquals(screen.getClass(), PhoneActivity.class);
		assertEquals(1, receivers);
	}

	/** Login, Settings from the main screen's menu, the do-not-disturb switch on. */
	private static Activity dndOn() throws Exception {
		Activity main = AppHost.login("1001", "1001");
		// Opens Settings from the main screen's menu; follow gives the app 1.5 s, and the screen
		// it returns is used as the Settings screen.
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		Activity settings = AppHost.follow(main, 1500);
		// the switch is usable once the server told the current state
		until(settings, () -> ((PreferenceActivity) settings).findPreference(settings.getString(R.string.key_do_not_disturb_switcher)).isEnabled());
		// The first click turns the switch on, and the appearance of the status notification is
		// taken as the sign that it took effect.
		click(settings, R.string.key_do_not_disturb_switcher);
		until(settings, () -> notification(DND_NOTIFICATION) != null);
		return settings;
	}

	/**
	 * Searches the list's adapter items for the preference whose key equals the string resource.
	 * It then clicks that row, building the row view through the adapter. The test fails when no
	 * row has the key.
	 */
	private static void click(Activity settings, int key) {
		ListView list = ((PreferenceActivity) settings).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && settings.getString(key).equals(((Preference) item).getKey())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		throw new AssertionError("no preference " + settings.getString(key));
	}

	/** Runs the app until the condition holds (5 s at most). */
	private static void until(Activity screen, Callable<Boolean> condition) throws Exception {
		// Checks the condition before each step and runs the app for 100 ms at a time, for up to
		// 50 steps, so at most 5 s pass. The last assertTrue fails the test if the condition still
		// does not hold.
		for (int i = 0; i < 50 && !condition.call(); i++) {
			AppHost.follow(screen, 100);
		}
		assertTrue(condition.call());
	}

	/** A minute passes on the device. */
	private static void minute(Activity screen) throws Exception {
		// idleFor moves the main looper's clock 60 s ahead and runs main-thread work that falls
		// due in that time; follow then gives the app 1.5 s to handle the results.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		AppHost.follow(screen, 1500);
	}

	/** The system fires the app's repeating alarm. */
	private static void tick(Activity screen) throws Exception {
		AlarmManager alarms = (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
		// Fires whichever alarm the shadow reports as the next one scheduled, without moving the
		// clock.
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		AppHost.follow(screen, 1500);
	}

	private static NotificationManager nm() {
		return (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static Notification notification(int id) {
		// Returns null when no notification with that id is shown, and the checks above rely on
		// that to mean the notification is gone.
		return shadowOf(nm()).getNotification(id);
	}

	private static RtuProfile profile() {
		return SoftphoneManager.get(AppHost.app()).getProfile();
	}
}
