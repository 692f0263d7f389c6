/*
 * Exercises the main phone screen, dialer, call log and call detail by imitating a user's taps
 * under Robolectric. The helper steps at the bottom press dialer keys, place and hang up calls on
 * the softphone's LinphoneCore, create missed calls, toggle settings and cover and reshow the
 * screen; the tests then assert on views, started intents and the call manager's lists. Several
 * steps are static so that MissedCallsVoicemailTest can reuse them. Each test calls login first,
 * which sets phone and sm for every other step, and most steps end by idling the looper so that
 * asynchronous view updates land.
 */
package ru.beldavo.rtuprototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

import rtustub.RtuStubServer;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.integration.InsertNewContact;
import ru.ibatelecom.phone.R;

/** Main screen, dialer, call log and call detail, from the start (login 1001). */
@RunWith(RobolectricTestRunner.class)
public class PhoneScreenTest {

	/**
	 * Set by login; every private step reads these, so login must run before them.
	 */
	private Activity phone;
	private SoftphoneManager sm;

	@Rule
	public final ExternalResource servers = AppHost.servers();

	@Test
	public void mainScreenPagesMenuBackAndEditBeforeCall() throws Exception {
		login();
		ViewPager pager = (ViewPager) phone.findViewById(R.id.vpPhonePages);
		assertEquals(0, pager.getCurrentItem());
		((SherlockFragmentActivity) phone).getSupportActionBar().getTabAt(1).select();
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(0);
		assertEquals(0, ((SherlockFragmentActivity) phone).getSupportActionBar().getSelectedNavigationIndex());
		assertStarts(R.id.menu_settings, PreferenceSettingsActivity.class);
		assertStarts(R.id.menu_messaging, MessagingActivity.class);
		assertEquals(Intent.ACTION_INSERT, assertStarts(R.id.menu_add_contact, InsertNewContact.class).getAction());

		// The call leaves one log row for the remove mode and the edit action below.
		call("1003");
		page(1);
		// Remove mode shows the select-all bar and hides Settings; the first back press only
		// leaves that mode, and the second one finishes the screen.
		shadowOf(phone).clickMenuItem(R.id.item_remove_log);
		assertEquals(View.VISIBLE, phone.findViewById(R.id.selectAllButtonLayout).getVisibility());
		assertFalse(menu(phone).findItem(R.id.menu_settings).isVisible());
		phone.onBackPressed();
		assertFalse(phone.isFinishing());
		assertEquals(View.GONE, phone.findViewById(R.id.selectAllButtonLayout).getVisibility());
		assertTrue(menu(phone).findItem(R.id.menu_settings).isVisible());

		// Item 1 of the row's actions puts the number into the field and returns the pager to the
		// dialer page.
		rowAction(0, 1); // edit before call: event 1012
		assertEquals(0, pager.getCurrentItem());
		assertEquals("1003", field().getText().toString());
		phone.onBackPressed();
		assertTrue(phone.isFinishing());
	}

	@Test
	public void dialerKeysCallsRedialVideoAndTraceCode() throws Exception {
		// With a camera present, the video call button is visible.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // the device has a camera
		login();
		type("12*#");
		// A long press on 0 types "+".
		longPress(phone.findViewById(R.id.zero));
		assertEquals("12*#+", field().getText().toString());
		phone.findViewById(R.id.btDel).performClick();
		assertEquals("12*#", field().getText().toString());
		// A long press on delete clears the whole field.
		longPress(phone.findViewById(R.id.btDel));
		assertEquals("", field().getText().toString());

		type("1003");
		phone.findViewById(R.id.btCallAudio).performClick();
		assertEquals("", field().getText().toString());
		LinphoneCall call = hangUp(AppHost.follow(phone, 2500));
		assertEquals("1003", call.getRemoteAddress().getUserName());
		assertFalse(call.getCurrentParamsCopy().getVideoEnabled());

		// With an empty field, the first press only refills the last number; the zero calls below
		// confirm that nothing was dialed.
		phone.findViewById(R.id.btCallAudio).performClick(); // redial: the first press fills the field
		assertEquals("1003", field().getText().toString());
		assertEquals(0, sm.getLC().getCalls().length);

		assertEquals(View.VISIBLE, phone.findViewById(R.id.btCallVideo).getVisibility());
		// "4" is appended to the refilled "1003", which gives "10034".
		type("4");
		phone.findViewById(R.id.btCallVideo).performClick();
		call = hangUp(AppHost.follow(phone, 2500));
		assertEquals("10034", call.getRemoteAddress().getUserName());
		assertTrue(call.getCurrentParamsCopy().getVideoEnabled());

		// The starting trace state is read first, so the asserts hold either way; typing the code
		// twice restores it.
		boolean trace = RtuLog.traceEnabled();
		type("*#26011788#");
		assertEquals(trace ? "Trace disabled!" : "Trace enabled!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(!trace, RtuLog.traceEnabled());
		assertEquals("", field().getText().toString());
		type("*#26011788#");
		assertEquals(trace, RtuLog.traceEnabled());
	}

	/** The long press on the 1 key calls the voicemail number and types no "1" into the field. */
	@Test
	public void voicemailKeyCallsTheVoicemailNumber() throws Exception {
		login();
		View one = phone.findViewById(R.id.one);
		// The key's private flag is read by reflection.
		assertTrue((Boolean) ReflectionHelpers.getField(one, "mVoicemailIconVisible"));
		longPress(one);
		assertEquals("", field().getText().toString());
		assertEquals("*90", hangUp(AppHost.follow(phone, 2500)).getRemoteAddress().getUserName());
	}

	@Test
	public void dialerShowsContactMatchesAndAddsTheNumber() throws Exception {
		AppHost.install();
		deviceContact("Orlova Vera", "2001");
		deviceContact("Orlov Ivan", "2002");
		login();
		// The prefix "200" matches both contacts, so the count shows 2.
		type("200");
		AppHost.idle(500);
		assertEquals(View.VISIBLE, phone.findViewById(R.id.rlMatchedContact).getVisibility());
		assertEquals("2", ((TextView) phone.findViewById(R.id.tvCount)).getText().toString());
		String first = ((TextView) phone.findViewById(R.id.tvMatchedNumber)).getText().toString();
		phone.findViewById(R.id.ibViewList).performClick();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Search result", shadowOf(list).getTitle().toString());
		assertEquals(2, list.getListView().getAdapter().getCount());
		shadowOf(list).clickOnItem(1);
		AppHost.idle(500);
		// The test does not fix the list's order, so item 1 is taken as whichever number was not
		// shown first.
		String second = first.equals("2001") ? "2002" : "2001";
		assertEquals(second, field().getText().toString());
		assertEquals(second, ((TextView) phone.findViewById(R.id.tvMatchedNumber)).getText().toString());

		// "2001" or "2002" with a 9 added matches no contact, so the match panel hides, and Add to
		// contacts carries the typed number.
		type("9");
		AppHost.idle(500);
		assertEquals(View.GONE, phone.findViewById(R.id.rlMatchedContact).getVisibility());
		phone.findViewById(R.id.llAddToContacts).performClick();
		assertEquals(second + "9", started(InsertNewContact.class).getStringExtra("phone"));
	}

	/**
	 * A long press on a row offers its actions and opens no detail; a row deleted from the long
	 * press does not stay among the checked ones.
	 */
	@Test
	public void callLogListsRowsOpensDetailAndRowActions() throws Exception {
		AppHost.install();
		deviceContact("Sokolov Oleg", "3001");
		login();
		// Calls to 3003, then 3002 twice, then a missed call from 3001 give three rows, newest
		// first: 3001 (contact Sokolov Oleg, missed), the 3002 group of two, and 3003.
		call("3003");
		call("3002");
		call("3002");
		missedCallFrom("3001");
		// An unseen entry has a grey background; after page 1 is shown and the screen reshown, it
		// turns white.
		assertEquals(0xFFDFDFDF, background(row(R.id.lvCallLog, 0))); // a new entry, not yet seen
		page(1);
		reshow(phone);
		AppHost.idle(1500);
		assertEquals(0xFFFFFFFF, background(row(R.id.lvCallLog, 0)));
		assertEquals(3, count(R.id.lvCallLog));
		assertEquals("Sokolov Oleg", text(row(R.id.lvCallLog, 0), R.id.tvInfo1));
		assertEquals(R.drawable.ic_calllog_missed, icon(row(R.id.lvCallLog, 0), R.id.ivViewCallType1));
		assertEquals(R.drawable.ic_calllog_outgoing, icon(row(R.id.lvCallLog, 1), R.id.ivViewCallType2));
		// Row 1 shows two call-type icons and hides the third, because it groups the two calls to
		// 3002.
		assertEquals(View.GONE, row(R.id.lvCallLog, 1).findViewById(R.id.ivViewCallType3).getVisibility());
		tab(R.id.tbMissedCalls);
		assertEquals(1, count(R.id.lvMissedCallLog));
		tab(R.id.tbAllCalls);

		open(R.id.lvCallLog, 1);
		// The detail's CALL_LOG extra carries the row position, here 1.
		assertEquals(1, started(CallDetailActivity.class).getIntExtra("CALL_LOG", -1));

		// Item 0 creates a contact for a row without one and shows the contact for a row that has
		// one; item 2 deletes the row.
		rowAction(1, 0); // create contact
		assertEquals("3002", started(InsertNewContact.class).getStringExtra("phone"));
		rowAction(0, 0); // show contact
		Intent show = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, show.getAction());
		assertTrue(show.getData().toString().startsWith("content://com.android.contacts/contacts/lookup/"));
		rowAction(0, 2); // delete from call log
		// With the 3001 row gone, the 3002 group moves to the top.
		assertEquals(2, count(R.id.lvCallLog));
		assertEquals("3002", text(row(R.id.lvCallLog, 0), R.id.tvInfo2));

		// then one of the two rows checked and deleted: the other stays
		shadowOf(phone).clickMenuItem(R.id.item_remove_log);
		((CheckBox) row(R.id.lvCallLog, 1).findViewById(R.id.selectLogCheckBox)).setChecked(true);
		// One of two rows checked leaves select-all unchecked.
		assertFalse(((CheckBox) phone.findViewById(R.id.selectAllCheckBox)).isChecked());
		shadowOf(phone).clickMenuItem(R.id.menu_remove_log);
		AppHost.idle(1000);
		// Row 1 (3003) is deleted, so only 3002 remains.
		assertEquals(1, count(R.id.lvCallLog));
		assertEquals("3002", text(row(R.id.lvCallLog, 0), R.id.tvInfo2));
	}

	/** On the Missed page, select and delete act on the missed calls' list, not on the All list. */
	@Test
	public void selectAndDeleteOnTheMissedPage() throws Exception {
		login();
		call("4001");
		missedCallFrom("4002");
		missedCallFrom("4003");
		page(1);
		tab(R.id.tbMissedCalls);
		// The detail round trip and reshow come first, so selection runs on a screen that was
		// covered and shown again.
		open(R.id.lvMissedCallLog, 0);
		AppHost.follow(phone, 1000).onBackPressed(); // the call's detail, and back
		reshow(phone);
		shadowOf(phone).clickMenuItem(R.id.item_remove_log);
		((android.widget.CheckBox) row(R.id.lvMissedCallLog, 1).findViewById(R.id.selectLogCheckBox)).setChecked(true);
		assertTrue(menu(phone).findItem(R.id.menu_remove_log).isVisible());
		shadowOf(phone).clickMenuItem(R.id.menu_remove_log);
		AppHost.idle(1000);
		assertEquals(2, sm.getCallManager().getCalls().size());
		assertEquals("4003", sm.getCallManager().getMissedCalls().get(0).getRemoteClearUserName());

		shadowOf(phone).clickMenuItem(R.id.item_remove_log);
		// Select all on the Missed page removes only the missed 4003 and keeps the outgoing 4001.
		phone.findViewById(R.id.selectAllButton).performClick();
		shadowOf(phone).clickMenuItem(R.id.menu_remove_log);
		AppHost.idle(1000);
		assertEquals(1, sm.getCallManager().getCalls().size());
		assertEquals("4001", sm.getCallManager().getCalls().get(0).getRemoteClearUserName());
	}

	@Test
	public void callDetailCallsBackAddsContactAndGoesUp() throws Exception {
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		login();
		call("5001");
		// An outgoing call and a missed call from 5001 share row 0; the detail lists them newest
		// first.
		missedCallFrom("5001");
		page(1);
		open(R.id.lvCallLog, 0);
		Activity detail = AppHost.follow(phone, 1000);
		assertTrue(detail instanceof CallDetailActivity);
		assertEquals("5001", ((TextView) detail.findViewById(R.id.tvNumber)).getText().toString());
		List<String> texts = AppHost.texts(detail);
		assertTrue(texts.indexOf("Missed call") < texts.indexOf("Outgoing call")); // newest first
		detail.findViewById(R.id.rlAddToContacts).performClick();
		assertEquals("5001", shadowOf(AppHost.app()).getNextStartedActivity().getStringExtra("phone"));
		// Up (home) finishes the detail screen.
		shadowOf(detail).clickMenuItem(android.R.id.home);
		assertTrue(detail.isFinishing());

		open(R.id.lvCallLog, 0);
		detail = AppHost.follow(phone, 1000);
		// The call button finishes the detail screen and dials 5001.
		detail.findViewById(R.id.ibCall).performClick();
		assertTrue(detail.isFinishing());
		assertEquals("5001", hangUp(AppHost.follow(detail, 2500)).getRemoteAddress().getUserName());
		reshow(phone);
		open(R.id.lvCallLog, 0);
		detail = AppHost.follow(phone, 1000);
		detail.findViewById(R.id.ibVideoCall).performClick();
		assertTrue(hangUp(AppHost.follow(detail, 2500)).getCurrentParamsCopy().getVideoEnabled());
	}

	/**
	 * A server missed call that falls inside a group of calls splits it, and the newer part stays
	 * newest first.
	 */
	@Test
	public void serverMissedCallSplitsAGroupNewestFirst() throws Exception {
		login();
		call("6001");
		// The server's missed call from 6002 is recorded between the first call to 6001 and the
		// last two.
		RtuStubServer.addMissedCall("1001", "6002");
		call("6001");
		call("6001");
		setting(phone, R.string.key_do_not_disturb_switcher);
		page(1);
		// After the do-not-disturb fetch, row 0 holds the two later 6001 calls, row 1 the server's
		// 6002, and the earlier 6001 call comes after it.
		assertEquals("6001", text(row(R.id.lvCallLog, 0), R.id.tvInfo2));
		assertEquals("6002", text(row(R.id.lvCallLog, 1), R.id.tvInfo2));
		List<org.linphone.core.LinphoneCallLog> group = sm.getCallManager().getCalls().get(0).getCalls();
		assertEquals(2, group.size());
		assertTrue(group.get(0).getTimestamp() > group.get(1).getTimestamp());
	}

	// ------------------------------------------------------------------ a person's steps

	private void login() throws Exception {
		phone = AppHost.login("1001", "1001");
		assertTrue(phone instanceof PhoneActivity);
		sm = SoftphoneManager.get(phone);
	}

	private EditText field() {
		return (EditText) phone.findViewById(R.id.edNumber);
	}

	/**
	 * Indexed by digit value, so DIGITS[7] is the seven key.
	 */
	private static final int[] DIGITS = { R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six,
			R.id.seven, R.id.eight, R.id.nine };

	private void type(String keys) {
		for (char c : keys.toCharArray()) {
			// '*' and '#' have their own keys; any other character is taken as a digit via c -
			// '0', e.g. '7' - '0' = 7, so a character such as '+' gives an out-of-range index and
			// throws.
			phone.findViewById(c == '*' ? R.id.star : c == '#' ? R.id.pound : DIGITS[c - '0']).performClick();
		}
	}

	/** Dials the number, the remote side answers and hangs up; the main screen shows again. */
	private void call(String number) throws Exception {
		type(number);
		phone.findViewById(R.id.btCallAudio).performClick();
		// The call screen gets 2.5 s to open before the remote hangs up.
		hangUp(AppHost.follow(phone, 2500));
		reshow(phone);
	}

	private LinphoneCall hangUp(Activity callScreen) throws Exception {
		// Captured before the hang-up so the call can be returned for checks afterwards.
		LinphoneCall call = sm.getLC().getCurrentCall();
		sm.getLC().simulateRemoteHangup();
		AppHost.follow(callScreen, 1500);
		return call;
	}

	private void missedCallFrom(String number) throws Exception {
		missedCallFrom(phone, number);
	}

	/** A call from the number that nobody answers; then the main screen shows again. */
	static void missedCallFrom(Activity phone, String number) throws Exception {
		LinphoneCore lc = SoftphoneManager.get(phone).getLC();
		lc.simulateIncomingCall(number, false);
		// The incoming-call screen is followed for 1 s, then the caller hangs up unanswered.
		Activity screen = AppHost.follow(phone, 1000);
		lc.simulateRemoteHangup();
		AppHost.follow(screen, 1500);
		reshow(phone);
	}

	/** Settings → the check box with this key, then back to the main screen. */
	static void setting(Activity phone, int key) throws Exception {
		shadowOf(phone).clickMenuItem(R.id.menu_settings);
		PreferenceActivity settings = (PreferenceActivity) AppHost.follow(phone, 1000);
		// Clicking the preference toggles its check box; follow then gives the app 2.5 s to act on
		// it.
		settings.findPreference(settings.getString(key)).performClick(settings.getPreferenceScreen());
		AppHost.follow(settings, 2500);
		settings.onBackPressed();
		reshow(phone);
	}

	private void page(int index) {
		((ViewPager) phone.findViewById(R.id.vpPhonePages)).setCurrentItem(index);
		AppHost.idle(300);
	}

	/** The All / Missed switch above the call log. */
	private void tab(int id) {
		phone.findViewById(id).performClick();
		AppHost.idle(300);
	}

	private void open(int list, int position) {
		row(list, position).findViewById(R.id.contactInfo).performClick();
	}

	/** A long press on the call log's row, and an item of the actions it offers. */
	private void rowAction(int position, int item) {
		longPress(row(R.id.lvCallLog, position).findViewById(R.id.contactInfo));
		assertNull(shadowOf(AppHost.app()).getNextStartedActivity()); // no detail opened
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		AppHost.idle(1000);
	}

	private int count(int list) {
		return ((ListView) phone.findViewById(list)).getAdapter().getCount();
	}

	private View row(int list, int position) {
		// getChildAt counts only laid-out child views, so rows must be laid out first, which is
		// what the idling and reshow steps are for.
		return ((ListView) phone.findViewById(list)).getChildAt(position);
	}

	private Intent assertStarts(int menuItem, Class<?> screen) {
		shadowOf(phone).clickMenuItem(menuItem);
		return started(screen);
	}

	/** The screen the app started last. */
	static Intent started(Class<?> screen) {
		Intent intent = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int icon(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static int background(View row) {
		return ((ColorDrawable) row.findViewById(R.id.callLogItemView).getBackground()).getColor();
	}

	/** A finger held on the view past the long-press time, then lifted. */
	static void longPress(View view) {
		// Down and up share the down time t, and the 800 ms held between them exceeds the
		// platform's long-press timeout.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		AppHost.idle(800);
		view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		AppHost.idle(100);
	}

	/** The screen goes to the background (another screen covers it) and comes to the front again. */
	static void reshow(Activity activity) {
		// The shadow's own controller is taken by reflection, so the very same activity instance
		// goes through pause, stop, restart, start and resume.
		ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
		controller.pause().stop();
		controller.restart().start().resume();
		AppHost.idle(1500);
	}

	/** The options menu the window shows (the action bar's and the overflow's items). */
	static Menu menu(Activity activity) {
		// Invalidating first makes the menu reflect the screen's current mode, such as remove
		// mode.
		activity.invalidateOptionsMenu();
		AppHost.idle(100);
		// Panel 0 is the window's options panel; its menu field holds both the action bar's and
		// the overflow's items.
		Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
				ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false));
		return ReflectionHelpers.getField(panel, "menu");
	}

	/** A contact in the device's address book. */
	static void deviceContact(String name, String number) {
		ContentResolver resolver = AppHost.app().getContentResolver();
		// An empty raw contact is inserted first; its id links the name row and the phone row to
		// it.
		long raw = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, raw);
		values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.DISPLAY_NAME, name);
		resolver.insert(Data.CONTENT_URI, values);
		// The same ContentValues object is reused for the phone row after clearing.
		values.clear();
		values.put(Data.RAW_CONTACT_ID, raw);
		values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, number);
		resolver.insert(Data.CONTENT_URI, values);
	}
}
