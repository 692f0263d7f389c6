/*
 * Checks the app's missed-call, do-not-disturb and voicemail notifications under Robolectric after
 * logging 1001 in, reusing PhoneScreenTest's static steps for missed calls and settings.
 * Notifications are read by id from the shadow NotificationManager, where null means none is
 * posted. Data held by RtuStubServer reaches the app when a test switches the do-not-disturb or
 * unheard-voicemail setting.
 */
package ru.beldavo.rtuprototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rtustub.RtuStubServer;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.misc.CustomCallLog;
import ru.ibatelecom.phone.R;

/** Missed-call notifications, the server's missed calls under do-not-disturb, voicemail (login 1001). */
@RunWith(RobolectricTestRunner.class)
public class MissedCallsVoicemailTest {

	/**
	 * Notification ids passed to getNotification for the missed-events, ongoing-status and
	 * voicemail notifications.
	 */
	private static final int MISSED = 1001, STATUS = 1002, VOICEMAIL = 1006;

	private Activity phone;
	private SoftphoneManager sm;

	@Rule
	public final ExternalResource servers = AppHost.servers();

	@Test
	public void missedCallsNotificationCountsListsOpensTheLogAndClears() throws Exception {
		AppHost.install();
		PhoneScreenTest.deviceContact("Belova Nina", "7001");
		login();
		missedCallFrom("7001");
		missedCallFrom("7002");
		Notification n = notification(MISSED);
		assertEquals("Missed events (2)", shadowOf(n).getContentText().toString());
		// The expanded view is inflated into a throwaway FrameLayout so that its rows can be read.
		ViewGroup list = (ViewGroup) n.bigContentView.apply(phone, new FrameLayout(phone))
				.findViewById(R.id.missedCallsNotificationListParent);
		assertEquals(2, list.getChildCount());
		// Newest first: 7002 has no contact and shows as the number, while 7001 shows the device
		// contact's name.
		assertEquals("7002", text(list.getChildAt(0), R.id.numberTextView1));
		assertEquals("Belova Nina", text(list.getChildAt(1), R.id.numberTextView1));

		// The tap must open the phone screen on the call log page, index 1.
		n.contentIntent.send();
		Activity log = AppHost.start(shadowOf(AppHost.app()).getNextStartedActivity());
		assertEquals(1, ((ViewPager) log.findViewById(R.id.vpPhonePages)).getCurrentItem());
		// Once the log has shown the calls, the missed notification must be gone.
		AppHost.follow(log, 3000); // the calls are seen
		assertNull(notification(MISSED));

		missedCallFrom("7003");
		// Sending the delete intent stands for a swipe; the app must drop the notification and
		// reset its count to 0.
		notification(MISSED).deleteIntent.send(); // swiped away
		AppHost.follow(phone, 500);
		assertNull(notification(MISSED));
		assertEquals(0, sm.getCallManager().getMissedEventsCount());
	}

	@Test
	public void doNotDisturbBringsTheServersMissedCalls() throws Exception {
		login();
		setting(R.string.key_do_not_disturb_switcher);
		// After the toggle, the log holds exactly one missed call, from 1002, and the profile's
		// server list is empty.
		assertEquals(1, sm.getCallManager().getMissedCalls().size());
		assertEquals("1002", sm.getCallManager().getMissedCalls().get(0).getRemoteClearUserName());
		assertEquals("Missed events (1)", shadowOf(notification(MISSED)).getContentText().toString());
		assertEquals(0, sm.getProfile().getServerMissedCalls().size());
	}

	/** The server's missed call, older than every call in the log, is one call in one group in both lists. */
	@Test
	public void serverMissedCallOlderThanTheLogShowsOnce() throws Exception {
		login();
		missedCallFrom("9517");
		setting(R.string.key_do_not_disturb_switcher);
		// Both lists must hold the same two entries: the newer local call from 9517 first, and the
		// server's older call from 1002 second as a one-call group.
		for (List<CustomCallLog> log : Arrays.asList(sm.getCallManager().getCalls(), sm.getCallManager().getMissedCalls())) {
			assertEquals(2, log.size());
			assertEquals("1002", log.get(1).getRemoteClearUserName());
			assertEquals(1, log.get(1).getCallsCount());
		}
	}

	@Test
	public void voicemailNotificationCountsAndItsTapCallsTheVoicemail() throws Exception {
		RtuStubServer.addVoicemail("1001", "+74957654321", 5);
		login();
		// No voicemail notification appears before the setting is switched on.
		assertNull(notification(VOICEMAIL));
		setting(R.string.key_voicemail_show_unheard);
		Notification n = notification(VOICEMAIL);
		assertEquals("2 new voicemail messages", shadowOf(n).getContentText().toString());
		n.contentIntent.send();
		AppHost.follow(phone, 2500);
		// The tap must dial the voicemail number *90.
		assertEquals("*90", sm.getLC().getCurrentCall().getRemoteAddress().getUserName());
	}

	/** After a missed-call notification, the status notification's tap still opens the phone screen. */
	@Test
	public void missedCallNotificationKeepsTheStatusNotificationsTap() throws Exception {
		login();
		setting(R.string.key_enable_ongoing_status);
		assertEquals("Online", shadowOf(notification(STATUS)).getContentText().toString());
		missedCallFrom("7004");
		notification(STATUS).contentIntent.send();
		// started asserts that the next started activity is the phone screen.
		PhoneScreenTest.started(PhoneActivity.class);
	}

	private void login() throws Exception {
		phone = AppHost.login("1001", "1001");
		assertTrue(phone instanceof PhoneActivity);
		sm = SoftphoneManager.get(phone);
	}

	private void missedCallFrom(String number) throws Exception {
		PhoneScreenTest.missedCallFrom(phone, number);
	}

	private void setting(int key) throws Exception {
		PhoneScreenTest.setting(phone, key);
	}

	/**
	 * Returns null when nothing with that id is posted.
	 */
	private Notification notification(int id) {
		return shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
