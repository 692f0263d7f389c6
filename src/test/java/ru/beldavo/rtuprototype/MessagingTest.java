/*
 * Drives the Messaging screen end to end under Robolectric against a local XMPP server: the app
 * logs 1001 in through AppHost, while a second Smack connection logged in as 1002 records the chat
 * messages it receives and the latest presence 1001 sends. Each test opens the screen from the
 * main screen's menu, clicks its status, contact or send buttons, and polls with await until the
 * app's list or the remote's view matches. tearDown destroys the app's softphone manager, then
 * disconnects the remote.
 */
package ru.beldavo.rtuprototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.ibatelecom.phone.R;

/**
 * Messaging from the start: 1001 logs in through the app and opens Messaging from the main
 * screen's menu; the other party, 1002, is a plain XMPP client on the same prosody (.ci/prosody.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

	private static final String HOST = "127.0.0.1";
	private XMPPTCPConnection mRemote;
	private Activity mMain;
	/**
	 * Written by the connection's stanza listener and read by the test thread in remoteSees; only
	 * the latest presence is kept.
	 */
	private volatile Presence mPresence;
	/**
	 * Synchronized because the incoming-message listener adds entries from the connection's thread
	 * while the test reads them.
	 */
	private final List<String> mReceived = Collections.synchronizedList(new ArrayList<String>());

	@Rule
	public final ExternalResource servers = AppHost.servers();

	@Before
	public void setUp() throws Exception {
		// The remote party connects in plain text on port 5222, with TLS switched off.
		mRemote = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setUsernameAndPassword("1002", "1002")
				.setXmppDomain(HOST).setHost(HOST).setPort(5222)
				.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
		ChatManager.getInstanceFor(mRemote).addIncomingListener((from, message, chat) -> mReceived.add(from + ": " + message.getBody()));
		// 1001's presences in the order they come (sessions left by other test classes send none later)
		mRemote.addSyncStanzaListener(p -> mPresence = (Presence) p,
				new AndFilter(StanzaTypeFilter.PRESENCE, FromMatchesFilter.createBare(JidCreate.bareFrom("1001@" + HOST))));
		// Both listeners are registered before login, so presences that arrive straight after
		// login are not lost.
		mRemote.connect().login();
	}

	@After
	public void tearDown() {
		SoftphoneManager.get(AppHost.app()).destroy();
		mRemote.disconnect();
	}

	/** The main screen after the login (the first time), then Messaging from its menu. */
	private ActivityController<MessagingActivity> open() throws Exception {
		// The login runs only once per test; a second open in the same test reuses this main
		// screen.
		if (mMain == null) {
			mMain = AppHost.login("1001", "1001");
		}
		// The click only records the started intent; the activity is then built by hand from that
		// same intent.
		shadowOf(mMain).clickMenuItem(R.id.menu_messaging);
		Intent intent = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(MessagingActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MessagingActivity.class, intent).setup();
	}

	/**
	 * Polls up to 100 times with 50 ms of idling each, about 5 s in all. The final assertTrue
	 * evaluates the condition once more, so a timeout fails the test.
	 */
	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) {
			AppHost.idle(50);
		}
		assertTrue(condition.call());
	}

	/**
	 * Null until a presence arrives, or when the last one is unavailable; otherwise its mode, e.g.
	 * away for an away presence.
	 */
	private Presence.Mode remoteSees() {
		Presence presence = mPresence;
		return presence != null && presence.isAvailable() ? presence.getMode() : null;
	}

	@Test
	public void statusButtonCyclesPresence() throws Exception {
		MessagingActivity screen = open().get();
		// The cycle starts only once the remote sees available, so each press is measured from a
		// known mode.
		await(() -> remoteSees() == Presence.Mode.available);
		// The order one press at a time must produce; it ends back at available.
		for (Presence.Mode mode : new Presence.Mode[] { Presence.Mode.away, Presence.Mode.xa, Presence.Mode.dnd,
				Presence.Mode.chat, Presence.Mode.available }) {
			screen.findViewById(R.id.button_set_status).performClick();
			await(() -> remoteSees() == mode);
		}
	}

	/** Row i of the message list: contact line, time, text. */
	private static String[] row(Activity screen, int i) {
		ListView list = (ListView) screen.findViewById(R.id.messages_list);
		// The row is built from the adapter rather than taken from the ListView's children, so
		// layout is not needed.
		View row = list.getAdapter().getView(i, null, list);
		return new String[] { text(row, R.id.item_contact), text(row, R.id.item_datetime), text(row, R.id.item_content) };
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static int rows(Activity screen) {
		return ((ListView) screen.findViewById(R.id.messages_list)).getAdapter().getCount();
	}

	/** Contacts button, the roster's entry named jid chosen, then the text typed and Send. */
	private static void sendTo(Activity screen, String jid, String message) throws Exception {
		// The button is pressed again on each poll until a dialog exists, because the roster may
		// load after the screen opens.
		await(() -> {
			screen.findViewById(R.id.button_select_contact).performClick();
			return ShadowAlertDialog.getLatestAlertDialog() != null;
		});
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		List<CharSequence> items = Arrays.asList(dialog.getItems());
		// The roster must hold exactly the two entries the tests choose from.
		assertEquals(2, items.size());
		dialog.clickOnItem(items.indexOf(jid));
		// Resetting makes the next sendTo wait for a new dialog instead of finding this one.
		ShadowAlertDialog.reset();
		((EditText) screen.findViewById(R.id.test_message_text)).setText(message);
		screen.findViewById(R.id.test_message_send_button).performClick();
	}

	@Test
	public void chosenContactGetsTheMessage() throws Exception {
		MessagingActivity screen = open().get();
		int n = 0;
		// Only the second recipient is the remote connection, so mReceived must end with exactly
		// one message.
		for (String jid : new String[] { "anna@example.org", "1002@" + HOST }) {
			sendTo(screen, jid, "Hello " + jid);
			// count is an effectively final copy of n for the lambda; row n - 1 is the message
			// just sent.
			int count = ++n;
			await(() -> rows(screen) == count);
			assertEquals("Sent to " + jid, row(screen, n - 1)[0]);
			assertEquals("Hello " + jid, row(screen, n - 1)[2]);
			assertEquals("", ((EditText) screen.findViewById(R.id.test_message_text)).getText().toString());
		}
		await(() -> mReceived.contains("1001@" + HOST + ": Hello 1002@" + HOST));
		assertEquals(1, mReceived.size());
	}

	@Test
	public void incomingMessageIsListedWithItsTime() throws Exception {
		MessagingActivity screen = open().get();
		// Rounded down to a whole second and moved one minute back as a margin. For example,
		// 12:00:05.700 becomes 11:59:05.000.
		long before = System.currentTimeMillis() / 1000 * 1000 - 60000;
		ChatManager.getInstanceFor(mRemote).chatWith(JidCreate.entityBareFrom("1001@" + HOST)).send("Hi from 1002");
		await(() -> rows(screen) == 1);
		String[] row = row(screen, 0);
		assertEquals("Received from 1002@" + HOST, row[0]);
		assertEquals("Hi from 1002", row[2]);
		// The time column is parsed with the default date-time format; text in any other format
		// throws ParseException.
		long time = DateFormat.getDateTimeInstance().parse(row[1]).getTime();
		assertTrue(time >= before && time <= System.currentTimeMillis());
	}

	/** A closed Messaging screen no longer answers events: a presence change is greeted once, not twice. */
	@Test
	public void closedScreenStopsListening() throws Exception {
		ActivityController<MessagingActivity> first = open();
		first.get().onBackPressed();
		assertTrue(first.get().isFinishing());
		// The first screen goes through its whole lifecycle to destroy before the second one
		// opens.
		first.pause().stop().destroy();
		MessagingActivity screen = open().get();
		AppHost.idle(1000);
		// The remote's change to away is what the app greets; one row and one message sent to 1002
		// are expected.
		mRemote.sendStanza(mRemote.getStanzaFactory().buildPresenceStanza().setMode(Presence.Mode.away).build());
		await(() -> rows(screen) >= 1);
		// Extra idling gives a still-listening first screen time to add a second row, which the
		// asserts below would catch.
		AppHost.idle(1500);
		assertEquals(1, rows(screen));
		assertEquals(1, mReceived.size());
	}
}
