/*
 * Walks the call-forwarding screens the way a user does, keeping its own stack of
 * ActivityControllers in mScreens to play the system's part. next pushes the screen just started
 * and pauses the one under it. finished pops a finishing screen, destroys it, hands its result
 * down and resumes the one below. Tests reach a condition's rule list through settings, conditions
 * and rules, then change rows by touch, long click and the edit screen. Pressing the Done button
 * of the action mode syncs, and answered waits for the server's reply. server and added then read
 * the rules back from the RtuProfile, filtered by condition number.
 */
package ru.beldavo.rtuprototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import rtustub.RtuStubServer;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.model.RtuProfile;
import ru.beldavo.rtuprototype.rtuconnection.RtuCallForwardingInfo;
import ru.ibatelecom.phone.R;

/**
 * Call forwarding from Settings: the conditions, the rules of one condition, the edit screen, and
 * what reaches the RTU stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CallForwardingTest {

	/**
	 * These values serve both as row positions in the conditions list (rules clicks that row) and
	 * as the numbers that server compares with getCallForwardingCondition.
	 */
	private static final int ALWAYS = 0, UNANSWERED = 1;

	/** The screens the test opened, top first, with their controllers (the system's side). */
	private final ArrayDeque<ActivityController<? extends Activity>> mScreens = new ArrayDeque<ActivityController<? extends Activity>>();

	@Rule
	public final ExternalResource servers = AppHost.servers();

	@Test
	public void conditionsShowTheServerRules() throws Exception {
		Activity conditions = conditions(settings());
		answered(conditions, R.id.callForwardingConditionsProgressLayout);
		List<String> texts = AppHost.texts(conditions);
		// Four conditions are checked. Each localized title must be followed in the screen's texts
		// by the summary formatted with 0 and 1.
		for (int i = 0; i < 4; i++) {
			String title = RtuCallForwardingInfo.CallForwardingCondition.getCallForwardingConditionByInteger(i)
					.getConditionAsLocalizedString(conditions);
			assertEquals(conditions.getString(R.string.call_forwarding_condition_summary, 0, 1), texts.get(texts.indexOf(title) + 1));
		}
	}

	@Test
	public void rulesAreAddedReorderedEnabledAndSynced() throws Exception {
		Activity list = rules(ALWAYS);
		// A fresh condition shows one row, the default rule, marked every day.
		assertEquals(1, rows(list).getChildCount());
		assertEquals(list.getString(R.string.call_forwarding_every_day), rowText(list, 0, R.id.callForwardingDaysTextView));
		// the default rule forwards nowhere yet: it can't be enabled
		row(list, 0).findViewById(R.id.callForwardingEnabledCheckBox).performClick();
		assertEquals(list.getString(R.string.call_forwarding_empty_forward_number_error), ShadowToast.getTextOfLatestToast());
		// A refused enable changes nothing, so no action mode with its Cancel opens.
		assertFalse(modeOpen(list));

		// The new rule is put on top as row 0. Dragging it onto row 1 moves it under the default
		// rule.
		addRule(list, "1002");
		assertEquals("1002", rowText(list, 0, R.id.callForwardingCallToNumberTextView));
		drag(list, 0, 1);
		assertEquals("1002", rowText(list, 1, R.id.callForwardingCallToNumberTextView));
		// the default rule, now on the row the added one had, offers no delete
		Dialog before = ShadowDialog.getLatestDialog();
		row(list, 0).findViewById(R.id.callForwardingInfoLayout).performLongClick();
		// If no new dialog became the latest, the long click on the default rule opened no menu.
		assertSame(before, ShadowDialog.getLatestDialog());
		// The added rule's checkbox is clicked here, and the server later holds that rule as not
		// enabled.
		row(list, 1).findViewById(R.id.callForwardingEnabledCheckBox).performClick();
		close(list);
		assertEquals(list.getString(R.string.call_forwarding_sync_success), ShadowToast.getTextOfLatestToast());
		// The sync sent both rules. The added one carries to-number 1002 and priority 100.
		assertEquals(2, server(ALWAYS).size());
		RtuCallForwardingInfo added = added(ALWAYS);
		assertEquals("1002", added.getToNumber());
		assertFalse(added.isEnabled());
		assertEquals(100, added.getPriority());
	}

	@Test
	public void ruleIsDeletedAndBackAsksFirst() throws Exception {
		Activity list = rules(ALWAYS);
		addRule(list, "1002");
		close(list);
		assertEquals(2, server(ALWAYS).size());

		// A long click on the top row opens its menu, and item 0 deletes it, leaving only the
		// default rule.
		delete(list, 0);
		assertEquals(1, rows(list).getChildCount());
		// Back with an unsynced change opens a dialog asking first.
		back(list);
		// a dialog closed by back or an outside tap asks again at the next back
		ShadowDialog.getLatestDialog().cancel();
		back(list);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The negative answer drops the change: the deleted row is back and the action mode is
		// closed.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, rows(list).getChildCount());
		assertFalse(modeOpen(list));
		delete(list, 0);
		back(list);
		// The positive answer syncs the deletion, and only the default rule remains on the server.
		press(DialogInterface.BUTTON_POSITIVE);
		answered(list, R.id.callForwardingsListProgressLayout);
		assertEquals(1, server(ALWAYS).size());
		// a later change that is cancelled reloads the stored rules: the deleted one stays gone
		addRule(list, "1003");
		list.getWindow().getDecorView().findViewById(R.id.menu_cancel).performClick();
		AppHost.idle(100);
		assertEquals(1, rows(list).getChildCount());
		// the Done bar went with the dialog: back now leaves the screen
		back(list);
		assertTrue(list.isFinishing());
	}

	@Test
	public void backingOutOfAnEditKeepsTheRuleWhenAnotherIsAdded() throws Exception {
		Activity list = rules(ALWAYS);
		// Opens the default rule and backs out of its edit screen without a change, before a rule
		// is added.
		row(list, 0).findViewById(R.id.callForwardingInfoLayout).performClick();
		back(next());
		finished();
		addRule(list, "1002");
		assertEquals(2, rows(list).getChildCount());
	}

	@Test
	public void syncedEditsReachTheLocalStore() throws Exception {
		Activity list = rules(ALWAYS);
		// The default rule's to-number becomes 1003. Up saves it into the list, and Done sends it.
		Activity edit = open(list, 0);
		type(edit, R.id.callForwardingEditToNumber, "1003");
		up(edit);
		finished();
		close(list);
		assertEquals("1003", server(ALWAYS).get(0).getToNumber());
		// a change then Cancel reloads the rules from the local store
		drag(list, 0, 0);
		list.getWindow().getDecorView().findViewById(R.id.menu_cancel).performClick();
		AppHost.idle(100);
		assertEquals("1003", rowText(list, 0, R.id.callForwardingCallToNumberTextView));
	}

	@Test
	public void failedSyncIsOfferedAgain() throws Exception {
		Activity list = rules(UNANSWERED);
		addRule(list, "1002");
		// With the server stopped, Done fails: the list shows sync_error and finishes, which
		// finished checks.
		RtuStubServer.stop();
		close(list);
		assertEquals(list.getString(R.string.call_forwarding_sync_error), ShadowToast.getTextOfLatestToast());
		finished();
		back(mScreens.peek().get());
		finished();
		RtuStubServer.start(AppHost.RTU_PORT, "stubs/rtustub/rtu_data.xml");

		// Opening the conditions again offers the unsent change in a dialog, and its positive
		// button sends it once the server is back.
		Activity conditions = conditions(mScreens.peek().get());
		press(DialogInterface.BUTTON_POSITIVE);
		answered(conditions, R.id.callForwardingConditionsProgressLayout);
		assertEquals(conditions.getString(R.string.call_forwarding_sync_success), ShadowToast.getTextOfLatestToast());
		List<RtuCallForwardingInfo> server = server(UNANSWERED);
		assertEquals(2, server.size());
		// Both rules come back with a timer of 30, the value the edit screen shows for the default
		// rule, because the added rule was given no timer.
		for (RtuCallForwardingInfo rule : server) {
			assertEquals(30, rule.getUnansweredTimer());
		}
	}

	@Test
	public void ruleWithContactTimeWindowDaysAndTimerReachesTheServer() throws Exception {
		Activity list = rules(UNANSWERED);
		AppHost.deviceContact("Petrov Petr", "1002");
		Activity edit = add(list);
		type(edit, R.id.callForwardingEditFromNumber, "1005");
		edit.findViewById(R.id.callForwardingEditToNumberContactPicker).performClick();
		ListView contacts = (ListView) next().findViewById(R.id.lvPickerContacts);
		// Waits up to 50 rounds of 100 ms, because the contact picker's list fills only some time
		// after it opens.
		for (int i = 0; i < 50 && contacts.getChildCount() == 0; i++) {
			AppHost.idle(100);
		}
		contacts.performItemClick(contacts.getChildAt(0), 0, 0);
		finished();
		// The field shows the contact's name, while the server later receives the contact's
		// number, 1002.
		assertEquals("Petrov Petr", ((EditText) edit.findViewById(R.id.callForwardingEditToNumber)).getText().toString());
		edit.findViewById(R.id.callForwardingEditTimeEnabledCheckbox).performClick();
		time(edit, R.id.callForwardingEditFromTime, 9, 0);
		time(edit, R.id.callForwardingEditToTime, 18, 30);
		edit.findViewById(R.id.callForwardingEditDaysEnabledCheckbox).performClick();
		edit.findViewById(R.id.callForwardingEditDaysEditText).performClick();
		AppHost.idle(100);
		AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
		// Unchecking Saturday and Sunday leaves Monday to Friday. The row shows those days, and
		// the server stores the bitmask as 31.
		days.findViewById(R.id.datePickerCheckBoxSat).performClick();
		days.findViewById(R.id.datePickerCheckBoxSun).performClick();
		days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		type(edit, R.id.callForwardingEditTimerEditText, "45");
		up(edit);
		finished();
		assertEquals("Petrov Petr", rowText(list, 0, R.id.callForwardingCallToNumberTextView));
		// The row joins the time window with an en dash (U+2013), while the server's times are
		// checked joined with "-".
		assertEquals("09:00\u201318:30, Mon, Tue, Wed, Thu, Fri", rowText(list, 0, R.id.callForwardingDaysTextView));
		close(list);
		RtuCallForwardingInfo added = added(UNANSWERED);
		assertEquals("1005", added.getFromNumber());
		assertEquals("1002", added.getToNumber());
		assertTrue(added.isTimeEnabled() && added.isDaysEnabled());
		assertEquals("09:00-18:30", added.getFromTime() + "-" + added.getToTime());
		assertEquals(31, added.getCallForwardingDaysBitMask());
		assertEquals(45, added.getUnansweredTimer());
	}

	@Test
	public void defaultRuleEditsOnlyItsNumberAndFieldsAreChecked() throws Exception {
		Activity list = rules(UNANSWERED);
		Activity edit = open(list, 0);
		// For the default rule, the from-number, the forwarding type, the time window and the days
		// are hidden. Only its number, a default note and the timer, set to 30, remain.
		for (int id : new int[] {R.id.callForwardingEditFromLayout, R.id.forwardingRadioGroup,
				R.id.callForwardingEditTimeTitleLayout, R.id.callForwardingEditDaysTitleLayout}) {
			assertFalse(edit.findViewById(id).isShown());
		}
		assertTrue(edit.findViewById(R.id.callForwardingDefaultSettingText).isShown());
		assertEquals("30", ((EditText) edit.findViewById(R.id.callForwardingEditTimerEditText)).getText().toString());
		back(edit);
		finished();

		// Up on a new rule checks its fields in turn, and each failure shows a toast while keeping
		// the screen open: an empty to-number, then a timer of 0, then a time window whose start,
		// set alone to 23:59, gives the equal-interval error.
		edit = add(list);
		up(edit);
		assertEquals(edit.getString(R.string.call_forwarding_empty_forward_number_error), ShadowToast.getTextOfLatestToast());
		type(edit, R.id.callForwardingEditToNumber, "1002");
		type(edit, R.id.callForwardingEditTimerEditText, "0");
		up(edit);
		assertEquals(edit.getString(R.string.call_forwarding_unanswered_timer_error), ShadowToast.getTextOfLatestToast());
		type(edit, R.id.callForwardingEditTimerEditText, "20");
		edit.findViewById(R.id.callForwardingEditTimeEnabledCheckbox).performClick();
		time(edit, R.id.callForwardingEditFromTime, 23, 59);
		up(edit);
		assertEquals(edit.getString(R.string.call_forwarding_equals_time_interval_error), ShadowToast.getTextOfLatestToast());
		edit.findViewById(R.id.callForwardingEditTimeEnabledCheckbox).performClick();
		// With the time window off and voice mail chosen, the rule needs no to-number. Up saves it
		// and the screen finishes.
		edit.findViewById(R.id.voiceMailRadioButton).performClick();
		up(edit);
		assertTrue(edit.isFinishing());
		finished();
		close(list);
		RtuCallForwardingInfo added = added(UNANSWERED);
		assertEquals(RtuCallForwardingInfo.CallForwardingType.VOICE_MAIL_CALL_FORWARDING, added.getType());
		assertEquals(20, added.getUnansweredTimer());

		// an existing rule can't lose its number
		edit = open(list, 0);
		// The voice-mail rule reopened as row 0 is switched to forwarding with no number, which Up
		// refuses with forward_field_error.
		edit.findViewById(R.id.forwardingRadioButton).performClick();
		up(edit);
		assertEquals(edit.getString(R.string.call_forwarding_forward_field_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void returningToTheEditScreenIsNoEdit() throws Exception {
		Activity list = rules(ALWAYS);
		Activity edit = open(list, 0);
		// Opens the contact picker and backs out without choosing. Up on the edit screen then
		// finds no edit, so the list opens no action mode.
		edit.findViewById(R.id.callForwardingEditToNumberContactPicker).performClick();
		Activity picker = next();
		back(picker);
		finished();
		up(edit);
		finished();
		assertFalse(modeOpen(list));
	}

	@Test
	public void pickerDialogsCloseWhenTheScreenTurns() throws Exception {
		// Both picker dialogs are opened, then the edit screen is recreated. Neither fragment can
		// be found by its tag afterwards.
		Activity edit = add(rules(ALWAYS));
		edit.findViewById(R.id.callForwardingEditDaysEnabledCheckbox).performClick();
		edit.findViewById(R.id.callForwardingEditDaysEditText).performClick();
		edit.findViewById(R.id.callForwardingEditTimeEnabledCheckbox).performClick();
		edit.findViewById(R.id.callForwardingEditFromTime).performClick();
		AppHost.idle(100);
		mScreens.peek().recreate();
		AppHost.idle(100);
		assertNull(((FragmentActivity) mScreens.peek().get()).getSupportFragmentManager().findFragmentByTag("DatePickerFragment"));
		assertNull(((FragmentActivity) mScreens.peek().get()).getSupportFragmentManager().findFragmentByTag("TimePickerFragment"));
	}

	// ---- the screens a person goes through -------------------------------------------------

	/** Login, then Settings from the main screen's menu. */
	private Activity settings() throws Exception {
		// After login, Settings comes from the main screen's menu. next takes it from the recorded
		// start as the first entry on mScreens.
		Activity main = AppHost.login("1001", "1001");
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		AppHost.idle(200);
		return next();
	}

	/** Settings, call forwarding setup: the conditions screen. */
	private Activity conditions(Activity settings) throws Exception {
		// Searches the adapter for the preference with the call-forwarding key. It clicks that
		// position with a view the adapter makes, so no laid-out child is needed.
		ListView list = ((PreferenceActivity) settings).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && settings.getString(R.string.key_call_forwarding_setup).equals(((Preference) item).getKey())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		return next();
	}

	/** The rules of one condition, once the conditions screen has the server's rules. */
	private Activity rules(int condition) throws Exception {
		Activity conditions = conditions(settings());
		answered(conditions, R.id.callForwardingConditionsProgressLayout);
		// The condition doubles as the row position, so getChildAt relies on the list showing its
		// rows from position 0.
		ListView list = (ListView) conditions.findViewById(R.id.callForwardingConditionsList);
		list.performItemClick(list.getChildAt(condition), condition, condition);
		return next();
	}

	private static ViewGroup rows(Activity list) {
		// The rule list is found through R.id.drugNDropList, and row and rowText read its laid-out
		// children by position.
		return (ViewGroup) list.findViewById(R.id.drugNDropList);
	}

	private static View row(Activity list, int position) {
		return rows(list).getChildAt(position);
	}

	private static String rowText(Activity list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	private Activity open(Activity list, int position) throws Exception {
		row(list, position).findViewById(R.id.callForwardingInfoLayout).performClick();
		return next();
	}

	/** Add in the action bar (or in the Done bar). */
	private Activity add(Activity list) throws Exception {
		// The add button is looked up in the window's decor view, since it sits in the action bar
		// or the Done bar rather than in the content layout.
		list.getWindow().getDecorView().findViewById(R.id.menu_add).performClick();
		return next();
	}

	private void addRule(Activity list, String number) throws Exception {
		Activity edit = add(list);
		((EditText) edit.findViewById(R.id.callForwardingEditToNumber)).setText(number);
		up(edit);
		// A valid rule closes the edit screen at once, so finished can pop it straight away.
		assertTrue(edit.isFinishing());
		finished();
	}

	/** Drags a row by its handle onto another row's place. */
	private static void drag(Activity list, int from, int to) {
		// The handle's drawing rect is moved into the list's coordinates, so the touch starts on
		// the handle's centre.
		ListView rows = (ListView) rows(list);
		View handle = row(list, from).findViewById(R.id.dragHandler);
		Rect r = new Rect();
		handle.getDrawingRect(r);
		rows.offsetDescendantRectToMyCoords(handle, r);
		View target = row(list, to);
		touch(rows, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
		// The finger moves to the target row's vertical centre and lifts there. For example, a row
		// spanning 100 to 200 gives y = 150.
		touch(rows, MotionEvent.ACTION_MOVE, r.centerX(), (target.getTop() + target.getBottom()) / 2);
		touch(rows, MotionEvent.ACTION_UP, r.centerX(), (target.getTop() + target.getBottom()) / 2);
		AppHost.idle(100);
	}

	private static void touch(View view, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same uptime, which is enough for these single, short
		// gestures.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** The Done button of the bar that a change opens, then the sync's answer. */
	private static void close(Activity list) {
		// The Done button is a platform view, so its id is looked up by name in the system's
		// resources rather than in the app's R.
		View done = list.getWindow().getDecorView().findViewById(
				Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android"));
		assertNotNull(done);
		done.performClick();
		answered(list, R.id.callForwardingsListProgressLayout);
	}

	/** Runs the app until the screen's progress overlay is gone: the server has answered. */
	private static void answered(Activity screen, int progress) {
		// Waits 100 ms, then up to 100 rounds of 50 ms (5 s) while the overlay is visible. It
		// returns even if the overlay is still up, so a missing reply shows up in the assertions
		// that follow.
		AppHost.idle(100);
		for (int i = 0; i < 100 && screen.findViewById(progress).getVisibility() == View.VISIBLE; i++) {
			AppHost.idle(50);
		}
		AppHost.idle(100);
	}

	private static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	/** The action bar's home (Up, or OK once edited). */
	private static void up(Activity activity) {
		((View) activity.getWindow().getDecorView().findViewById(android.R.id.home).getParent().getParent()).performClick();
		AppHost.idle(100);
	}

	private static void delete(Activity list, int position) {
		row(list, position).findViewById(R.id.callForwardingInfoLayout).performLongClick();
		// Item 0 of the menu that the long click opens is taken as delete, as the tests use it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppHost.idle(100);
	}

	private static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		AppHost.idle(100);
	}

	/** The back key: its release goes to a dialog that its press opened. */
	private static void back(Activity activity) {
		Dialog before = ShadowDialog.getLatestDialog();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog opened = ShadowDialog.getLatestDialog();
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// A dialog that was already up before the press, or that has already closed, gets no
		// release. The release then goes to the activity, where back acts on release.
		if (opened != before && opened.isShowing()) {
			opened.dispatchKeyEvent(up);
		} else {
			activity.dispatchKeyEvent(up);
		}
		AppHost.idle(100);
	}

	private static boolean modeOpen(Activity list) {
		View cancel = list.getWindow().getDecorView().findViewById(R.id.menu_cancel);
		// menu_cancel is shown only while a change's action mode is open. A missing view counts as
		// closed.
		return cancel != null && cancel.isShown();
	}

	/** Picks a time in the dialog the time field opens. */
	private static void time(Activity edit, int field, int hour, int minute) {
		edit.findViewById(field).performClick();
		AppHost.idle(100);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		TimePicker picker = (TimePicker) dialog.findViewById(R.id.timePicker);
		// setHour and setMinute set the picker directly, and the positive button applies the time
		// to the field.
		picker.setHour(hour);
		picker.setMinute(minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(100);
	}

	/** The system's part of a start: the top screen pauses, the started one comes up. */
	@SuppressWarnings("unchecked")
	private Activity next() throws Exception {
		// Takes the oldest recorded start that has not been taken yet, and fails if the last
		// action started nothing.
		Intent intent = shadowOf(AppHost.app()).getNextStartedActivity();
		assertNotNull(intent);
		if (!mScreens.isEmpty()) {
			mScreens.peek().pause();
		}
		// The activity is built from the intent's component class and brought up to resumed with
		// setup, the way the system would.
		mScreens.push(Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup());
		AppHost.idle(200);
		return mScreens.peek().get();
	}

	/** The system's part of a finish: the screen goes, the one below gets its result and resumes. */
	private void finished() {
		ActivityController<? extends Activity> top = mScreens.pop();
		Activity done = top.get();
		// Fails unless the screen finished itself, so a refused Up or Back is caught here.
		assertTrue(done.isFinishing());
		top.pause().stop().destroy();
		if (!mScreens.isEmpty()) {
			// The finished screen's own intent is passed as the request, so the screen below
			// receives its result code and data as after startActivityForResult.
			shadowOf(mScreens.peek().get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
					shadowOf(done).getResultIntent());
			mScreens.peek().resume();
		}
		AppHost.idle(200);
	}

	/** The server's rule of the condition that isn't its default one. */
	private static RtuCallForwardingInfo added(int condition) throws Exception {
		// Returns the first rule that isn't the default one, or null if there is none, in which
		// case the caller's checks fail.
		for (RtuCallForwardingInfo rule : server(condition)) {
			if (!rule.isDefault()) {
				return rule;
			}
		}
		return null;
	}

	private static List<RtuCallForwardingInfo> server(int condition) throws Exception {
		// Reads the rules the RtuProfile holds and keeps those whose condition number matches, in
		// the profile's order.
		RtuProfile profile = SoftphoneManager.get(AppHost.app()).getProfile();
		List<RtuCallForwardingInfo> rules = new ArrayList<RtuCallForwardingInfo>();
		for (RtuCallForwardingInfo rule : profile.getCallForwardingSettings()) {
			if (rule.getCondition().getCallForwardingCondition() == condition) {
				rules.add(rule);
			}
		}
		return rules;
	}
}
