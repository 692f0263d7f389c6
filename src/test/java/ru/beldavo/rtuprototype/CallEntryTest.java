/*
 * Drives the logged-in app through every way a call can start here, and through what stops one.
 * Each test logs in as 1001, then acts as the user (the dialer), the system (connectivity and
 * phone-state broadcasts, intents from other apps, a stopped service) or Google's side
 * (registration and push broadcasts). Between steps it lets the app run through AppHost.follow,
 * which hands back the screen then in front. Afterwards it checks dialogs, toasts and the calls of
 * the LinphoneCore that SoftphoneManager holds. The core's simulate methods play the remote party,
 * and RtuStubServer plays the RTU side.
 */
package ru.beldavo.rtuprototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rtustub.RtuStubServer;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.gcm.CloudMessage;
import ru.beldavo.rtuprototype.core.gcm.CloudMessagingService;
import ru.beldavo.rtuprototype.model.RtuProfile;
import ru.ibatelecom.phone.R;

/**
 * Where calls come from and what stops them: the number and state checks, a call from another
 * app, a GSM call meanwhile, push registration and push messages, the wake-up link.
 */
@RunWith(RobolectricTestRunner.class)
public class CallEntryTest {

	/**
	 * JUnit wraps every test in this ExternalResource, so each test begins with the servers that
	 * AppHost.servers sets up.
	 */
	@Rule
	public final ExternalResource servers = AppHost.servers();

	@Test
	public void badNumberAndCallsThatCannotBePlaced() throws Exception {
		Activity phone = AppHost.login("1001", "1001");
		// "abc" is no number, so no call screen comes up, only the incorrect_number alert. It is
		// dismissed before the next step.
		dial(phone, "abc");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(phone.getString(R.string.incorrect_number), shadowOf(alert).getMessage().toString());
		alert.dismiss();

		// The 1002 call is up after 2 s. Back leaves its screen while the call goes on, so the
		// dial to 1003 is refused with a toast.
		Activity call = AppHost.follow(dial(phone, "1002"), 2000);
		call.onBackPressed();
		phone = AppHost.follow(call, 300);
		dial(phone, "1003");
		assertEquals(phone.getString(R.string.cannot_send_new_call), ShadowToast.getTextOfLatestToast());
		// The 3.5 s wait runs past the end of the 1002 call before the network part begins.
		lc().simulateRemoteHangup();
		AppHost.follow(phone, 3500);

		// Both refusals show the same text. Without this reset, the toast from the busy case would
		// make the next assertion pass on its own.
		ShadowToast.reset();
		ConnectivityManager cm = (ConnectivityManager) phone.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is reported as a disconnected Wi-Fi and the connectivity broadcast is
		// sent, so the app sees itself offline when the dial comes.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		phone.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHost.follow(phone, 500);
		dial(phone, "1003");
		assertEquals(phone.getString(R.string.cannot_send_new_call), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void callFromAnotherApp() throws Exception {
		AppHost.login("1001", "1001");
		// Ivan has one number and Olga two, which gives the single-number and the picker paths.
		Uri one = AppHost.deviceContact("Ivan", "1002");
		Uri two = AppHost.deviceContact("Olga", "1003", "1004");
		// An ACTION_CALL on a contact with two numbers opens a picker that lists both. Picking
		// 1004 places the call to that number, as the core's remote user name shows.
		Activity handler = fromOtherApp(new Intent(Intent.ACTION_CALL, two));
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		List<CharSequence> numbers = Arrays.asList(shadowOf(picker).getItems());
		assertEquals(2, numbers.size());
		assertTrue(numbers.contains("1003") && numbers.contains("1004"));
		shadowOf(picker).clickOnItem(numbers.indexOf("1004"));
		Activity call = AppHost.follow(handler, 1000);
		assertEquals("1004", lc().getCurrentCall().getRemoteAddress().getUserName());
		lc().simulateRemoteHangup();
		AppHost.follow(call, 3500);

		// One number calls. The system stopped the app's service: the call waits for its start and
		// registration.
		stopApp();
		handler = fromOtherApp(new Intent(Intent.ACTION_CALL, one));
		// The please_wait dialog stands while the service starts. The 4 s wait lets it start and
		// register before the call to 1002 goes out.
		assertEquals(handler.getString(R.string.please_wait), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		call = AppHost.follow(handler, 4000);
		assertEquals("1002", lc().getCurrentCall().getRemoteAddress().getUserName());
		lc().simulateRemoteHangup();
		AppHost.follow(call, 3500);

		// Once more, the device turns meanwhile (the screen is made anew) and the wait is cancelled: nothing calls.
		stopApp();
		ShadowToast.reset();
		handler = fromOtherApp(new Intent(Intent.ACTION_CALL, one));
		// After recreate, the dialog then shown belongs to the new screen, and its positive button
		// cancels the wait.
		AppHost.controller(handler).recreate();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.follow(handler, 4000);
		assertEquals(0, lc().getCalls().length);
		// No toast either: a cancelled wait is not reported the way the failed start further down
		// is.
		assertEquals(0, ShadowToast.shownToastCount());

		// Once more, and meanwhile the account's password was changed elsewhere: the start fails.
		stopApp();
		// A temporary copy of the server data gives login 1001 a different password, so the stored
		// one no longer matches. The server is restarted on the same port with that copy.
		File data = File.createTempFile("rtu_data", ".xml");
		data.deleteOnExit();
		String xml = new String(Files.readAllBytes(Paths.get("stubs/rtustub/rtu_data.xml")), "UTF-8");
		Files.write(data.toPath(), xml.replace("login=\"1001\" password=\"1001\"", "login=\"1001\" password=\"other\"").getBytes("UTF-8"));
		RtuStubServer.stop();
		RtuStubServer.start(AppHost.RTU_PORT, data.getPath());
		// The start fails, so the handler shows cannot_send_new_call, finishes, and places no
		// call.
		handler = AppHost.follow(fromOtherApp(new Intent(Intent.ACTION_CALL, one)), 4000);
		assertEquals(handler.getString(R.string.cannot_send_new_call), ShadowToast.getTextOfLatestToast());
		assertTrue(handler.isFinishing());
		assertEquals(0, lc().getCalls().length);
	}

	@Test
	public void gsmCallHoldsDeclinesAndRestores() throws Exception {
		Activity phone = AppHost.login("1001", "1001");
		TelephonyManager tm = (TelephonyManager) phone.getSystemService(Context.TELEPHONY_SERVICE);
		LinphoneCore lc = lc();
		Activity call = AppHost.follow(dial(phone, "1002"), 2000);
		// A ringing GSM call puts the SIP call on hold: mic muted, playback paused, the call
		// Paused, and the mute button disabled so it can't be toggled meanwhile.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "+74950000000");
		AppHost.follow(call, 500);
		assertTrue(lc.isMicMuted());
		assertTrue(lc.isPlaybackPaused());
		assertEquals(LinphoneCall.State.Paused, lc.getCurrentCall().getState());
		assertFalse(call.findViewById(R.id.ibMute).isEnabled());
		// Off-hook, then idle, ends the GSM call, and the SIP call comes back: unmuted, streams
		// running, mute enabled again.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "+74950000000");
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		AppHost.follow(call, 500);
		assertFalse(lc.isMicMuted());
		assertFalse(lc.isPlaybackPaused());
		assertEquals(LinphoneCall.State.StreamsRunning, lc.getCurrentCall().getState());
		assertTrue(call.findViewById(R.id.ibMute).isEnabled());
		call.findViewById(R.id.ibDecline).performClick();
		AppHost.follow(call, 3500);

		// A SIP call that is still ringing is dropped when a GSM call starts to ring, so no call
		// is left in the core.
		lc.simulateIncomingCall("1002", false);
		AppHost.follow(call, 500);
		assertEquals(LinphoneCall.State.IncomingReceived, lc.getCurrentCall().getState());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "+74950000000");
		AppHost.follow(call, 500);
		assertEquals(0, lc.getCalls().length);

		// A SIP call during a GSM call is turned away without a screen, as a missed call.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "+74950000000");
		AppHost.follow(call, 3500);
		lc.simulateIncomingCall("1003", false);
		AppHost.follow(call, 500);
		assertFalse(AppHost.texts(call).contains(call.getString(R.string.incoming_call)));
		assertEquals(0, lc.getCalls().length);
		assertEquals(1, SoftphoneManager.get(call).getCallManager().getMissedEventsCount());

		// The call screen is away when the call is answered, and a GSM call rings before it shows again.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		// With the delay set to -1, the answer comes from simulateRemoteAnswer below. It arrives
		// while the call screen is paused.
		lc.setRemoteAnswerDelay(-1);
		call = AppHost.follow(dial(phone, "1004"), 500);
		AppHost.controller(call).pause();
		lc.simulateRemoteAnswer(false);
		AppHost.follow(call, 500);
		// The GSM call rings while the screen is away. Once resumed, the screen still shows the
		// call as active.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "+74950000000");
		AppHost.follow(call, 500);
		AppHost.controller(call).resume();
		AppHost.follow(call, 500);
		assertTrue(AppHost.texts(call).contains(call.getString(R.string.active_call)));
	}

	@Test
	public void pushRegistrationAndPushMessage() throws Exception {
		Activity phone = AppHost.login("1001", "1001");
		SoftphoneManager sm = SoftphoneManager.get(phone);
		// Before any registration answer, the stored registration id is empty.
		assertEquals("", CloudMessagingService.loadRegistrationId(phone));
		// The register request goes out as a service start, recorded in AppHost.OTHER_SERVICES.
		// Its sender extra is the gcm_sender_id string, and get() fails the test if no such
		// request went out.
		Intent request = AppHost.OTHER_SERVICES.stream()
				.filter(i -> CloudMessagingService.ACTION_REGISTER.equals(i.getAction())).findFirst().get();
		assertEquals(phone.getString(R.string.gcm_sender_id), request.getStringExtra("sender"));

		// Google services' part: the answer to the request, then a push for an incoming call.
		phone.sendBroadcast(new Intent(CloudMessagingService.ACTION_REGISTRATION).addCategory(phone.getPackageName())
				.putExtra("registration_id", "REG-1"));
		AppHost.follow(phone, 2000);
		assertEquals("REG-1", CloudMessagingService.loadRegistrationId(phone));
		assertTrue(sm.isGcmAvailable());
		RtuProfile profile = sm.getProfile();
		profile.loadTerminalsListAndAccountInfo(phone);
		profile.loadAdvancedTerminals();
		assertEquals("REG-1", profile.getAccountInfo().getTerminals().get(profile.getSelectedTerminal()).deviceToken);

		// With push the core sleeps: a call reaches the app only once the push wakes it.
		lc().simulateIncomingCall("1002", false);
		// After 1 s, the phone screen is still the one in front, so the simulated call has not
		// reached the app.
		assertSame(phone, AppHost.follow(phone, 1000));
		// The push carries call_id, an aps alert of INCOMING_CALL_ACTION and the callee, and only
		// then does the incoming call screen show.
		phone.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(phone.getPackageName())
				.putExtra("call_id", "c1").putExtra("aps", "{\"alert\":\"INCOMING_CALL_ACTION\"}").putExtra("to", "1001"));
		Activity call = AppHost.follow(phone, 1000);
		assertTrue(AppHost.texts(call).contains(call.getString(R.string.incoming_call)));
	}

	@Test
	public void wakeUpLinkWithoutPush() throws Exception {
		Activity phone = AppHost.login("1001", "1001");
		SoftphoneManager sm = SoftphoneManager.get(phone);
		// Collects the CloudMessage carried by each event of type 2000, so the test can check what
		// the wake-up delivered.
		List<CloudMessage> messages = new ArrayList<CloudMessage>();
		sm.getEventManager().subscribe((type, data) -> {
			if (type == 2000) {
				messages.add((CloudMessage) data.getParcelableExtra("extra_cloud_message"));
			}
		});
		// The RTU stand-in's awake endpoint finds the app's link by the identity its AWAKE line gave: the terminal's.
		boolean woken = false;
		// The test polls up to 50 times, 100 ms apart (5 s in all), because wake returns false
		// until the app's link is open.
		for (int i = 0; i < 50 && !woken; i++) {
			AppHost.follow(phone, 100);
			woken = RtuStubServer.wake(sm.getProfile().getAuthName(), "c7");
		}
		assertTrue(woken);
		// then the call the server woke the app for
		lc().simulateIncomingCall("1002", false);
		Activity call = AppHost.follow(phone, 1000);
		assertTrue(AppHost.texts(call).contains(call.getString(R.string.incoming_call)));
		// Exactly one message arrived, and it carries the call id given to wake, c7, and the
		// incoming-call action.
		assertEquals(1, messages.size());
		assertEquals("c7", messages.get(0).getCallId());
		assertEquals(CloudMessage.INCOMING_CALL_ACTION, messages.get(0).getAction());
	}

	/**
	 * The core is fetched anew at each use, so checks after stopApp reach whatever core the
	 * manager holds then.
	 */
	private static LinphoneCore lc() {
		return SoftphoneManager.get(AppHost.app()).getLC();
	}

	/** The system stops the app's service (and so its core). */
	private static void stopApp() throws Exception {
		AppHost.app().stopService(new Intent(AppHost.app(), CustomService.class));
		AppHost.runServices();
	}

	/**
	 * The result is the call screen when the call is placed, or the dialer itself when the call is
	 * refused.
	 */
	private static Activity dial(Activity phone, String number) throws Exception {
		((EditText) phone.findViewById(R.id.edNumber)).setText(number);
		phone.findViewById(R.id.btCallAudio).performClick();
		return AppHost.follow(phone, 300);
	}

	/**
	 * The system's part for another app's intent: it finds the activity by the manifest's filters
	 * (with the data's type, as the system resolves it) and starts it with the intent as sent.
	 */
	private static Activity fromOtherApp(Intent intent) throws Exception {
		// A copy of the intent is given the MIME type the content resolver reports for the contact
		// URI, because the manifest's filters match on type. The intent that is started is the
		// original, as sent.
		Intent typed = new Intent(intent).setDataAndType(intent.getData(),
				AppHost.app().getContentResolver().getType(intent.getData()));
		ResolveInfo target = AppHost.app().getPackageManager().resolveActivity(typed, 0);
		// The test fails here if no activity's filter takes the intent.
		assertNotNull(target);
		intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
		// FLAG_ACTIVITY_NEW_TASK is set as for a start from another app. The Application context
		// can't start an activity without it.
		return AppHost.start(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
