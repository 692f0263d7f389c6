/*
 * Drives call screens against the LinphoneCore that SoftphoneManager holds, whose simulate methods
 * play the remote party (incoming call, answer, hangup, call quality). setUp gives every
 * MediaPlayer short media and records each one created, so ringing can look for a started looping
 * player, and it registers two cameras. Tests act through the dialer, the windrose widget, keys
 * and taps. They then let time pass with AppHost.follow or idle before reading texts,
 * notifications and core state. For video, surfaces plays the system's part of creating surfaces,
 * which the video views need before they attach to the core.
 */
package ru.beldavo.rtuprototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog.CallStatus;
import org.linphone.core.LinphoneCore;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import ru.beldavo.rtuprototype.call.CallActivity;
import ru.beldavo.rtuprototype.call.fragment.LoadingFragment;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.ibatelecom.phone.R;

/**
 * Call screens from the app's start: an outgoing audio call from the dialer with its controls, an
 * outgoing video call, and incoming calls the stand-in core's remote party places.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

	/**
	 * Filled by the create listener set in setUp, and scanned by ringing.
	 */
	private final List<MediaPlayer> mPlayers = new ArrayList<MediaPlayer>();

	@Rule
	public final ExternalResource servers = AppHost.servers();

	@Before
	public void setUp() throws Exception {
		// The device's part: it has its sounds (short ones) and two cameras (0 back, 1 front).
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
		for (int i = 0; i < 2; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = i;
			ShadowCamera.addCameraInfo(i, info);
		}
	}

	@Test
	public void outgoingAudioCallFromTheDialer() throws Exception {
		Activity call = dial(AppHost.login("1001", "1001"), "1002", false);
		assertTrue(shows(call, R.string.dialing));
		// Notification 1003 stands while the call runs and is gone once it ends.
		assertNotNull(notification(1003));
		call = AppHost.follow(call, 2000);
		assertTrue(shows(call, R.string.active_call));
		String duration = text(call, R.id.tvDuration);
		call = AppHost.follow(call, 1500);
		// The duration text changes after 1.5 s, so the call timer is running.
		assertNotEquals(duration, text(call, R.id.tvDuration));

		LinphoneCore lc = lc();
		call.findViewById(R.id.ibSpeaker).performClick();
		assertTrue(((AudioManager) call.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
		call.findViewById(R.id.ibMute).performClick();
		assertTrue(lc.isMicMuted());
		call.findViewById(R.id.ibPause).performClick();
		AppHost.follow(call, 300);
		assertEquals(LinphoneCall.State.Paused, lc.getCurrentCall().getState());
		call.findViewById(R.id.ibPause).performClick();
		AppHost.follow(call, 300);
		assertEquals(LinphoneCall.State.StreamsRunning, lc.getCurrentCall().getState());

		call.findViewById(R.id.ibDtmf).performClick();
		call.findViewById(R.id.five).performClick();
		call.findViewById(R.id.pound).performClick();
		// The dial pad shows "5#" at once, and the core has received the same two tones after 600
		// ms.
		assertEquals("5#", text(call, R.id.tvDtmfNumbers));
		AppHost.follow(call, 600);
		assertEquals("5#", lc.getSentDtmf());
		// Back closes the dial pad and leaves the call screen up. The ongoing notification names
		// 1002.
		call.onBackPressed();
		assertEquals(View.GONE, call.findViewById(R.id.dailpadBaseLayout).getVisibility());
		assertTrue(notificationText(1003), notificationText(1003).contains("1002"));

		call.findViewById(R.id.ibDecline).performClick();
		call = AppHost.follow(call, 300);
		// After hangup, the screen shows call_completed followed by the duration in mm:ss.
		assertTrue(text(call, R.id.tvStateCenter).matches(call.getString(R.string.call_completed) + " \\d\\d:\\d\\d"));
		assertNull(notification(1003));

		// A call placed within 3 s of the last one's end keeps its screen in front.
		call.onBackPressed();
		// The same CallActivity instance handles the new call to 1003.
		assertSame(call, dial(AppHost.follow(call, 300), "1003", false));
		AppHost.follow(call, 3000);
		assertTrue(shows(call, R.string.active_call));
		assertFalse(shadowOf(call).isTaskMovedToBack());
		// Of two screens handed to the call screen in one loop turn, only the second stands.
		((CallActivity) call).onNewFragment(new LoadingFragment());
		((CallActivity) call).onNewFragment(new LoadingFragment());
		AppHost.follow(call, 300);
		assertEquals(1, ((ViewGroup) call.findViewById(R.id.fragment_container)).getChildCount());

		lc.simulateRemoteHangup();
		AppHost.follow(call, 3500);
		// After the remote hangup and 3.5 s, the call screen's task moves to the back. A new
		// launch shows two entries in the call log, one per call.
		assertTrue(shadowOf(call).isTaskMovedToBack());
		Activity phone = AppHost.follow(AppHost.launch(), 2500);
		assertEquals(2, ((ListView) phone.findViewById(R.id.lvCallLog)).getCount());
	}

	@Test
	public void outgoingVideoCall() throws Exception {
		Activity main = AppHost.login("1001", "1001");
		LinphoneCore lc = lc();
		// With the delay at -1, the call stays unanswered until simulateRemoteAnswer(true), so the
		// cameras can be checked while it dials.
		lc.setRemoteAnswerDelay(-1);
		Activity call = dial(main, "1002", true);
		// Creating the shown surfaces opens the front camera, id 1. The switch then opens camera
		// 0, and the core's video device follows.
		surfaces(call.getWindow().getDecorView());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		call.findViewById(R.id.ivSwitchCamera).performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertEquals(0, lc.getVideoDevice());

		lc.simulateRemoteAnswer(true);
		call = AppHost.follow(call, 800);
		surfaces(call.getWindow().getDecorView());
		View video = call.findViewById(R.id.videoSurface);
		View preview = call.findViewById(R.id.videoCaptureSurface);
		assertNotNull(lc.getVideoWindow());
		// The core's preview window is the capture SurfaceView itself, and a video window is set
		// as well.
		assertSame(preview, lc.getPreviewWindow());
		View quality = call.findViewById(R.id.qualityStatus);
		// The quality view's mValue starts at 3. Four seconds after the core reports quality 1, it
		// reads 1.
		assertEquals(3, ReflectionHelpers.<Integer>getField(quality, "mValue").intValue());
		lc.simulateCallQuality(1f);
		call = AppHost.follow(call, 4000);
		assertEquals(1, ReflectionHelpers.<Integer>getField(quality, "mValue").intValue());

		// The controls have faded out; the first double tap zooms and shows them again.
		View controls = call.findViewById(R.id.call_controls_base_layout);
		assertEquals(View.INVISIBLE, controls.getVisibility());
		tap(video);
		AppHost.idle(100);
		tap(video);
		AppHost.idle(500);
		// The zoom factor moved away from 1 by more than 0.01.
		assertNotEquals(1f, lc.getCurrentCall().getZoomFactor(), 0.01f);
		assertEquals(View.VISIBLE, controls.getVisibility());

		// ibVideo toggles both the call's camera and the preview view's visibility.
		call.findViewById(R.id.ibVideo).performClick();
		assertFalse(lc.getCurrentCall().cameraEnabled());
		assertEquals(View.GONE, preview.getVisibility());
		call.findViewById(R.id.ibVideo).performClick();
		assertTrue(lc.getCurrentCall().cameraEnabled());
		assertEquals(View.VISIBLE, preview.getVisibility());
		// A tap on the preview switches the camera, and after 600 ms the core's video device is 1
		// again.
		tap(preview);
		AppHost.idle(600);
		assertEquals(1, lc.getVideoDevice());

		// Once the quality has risen to the top level, a camera switch still renegotiates (CallUpdating).
		lc.simulateCallQuality(5f);
		call = AppHost.follow(call, 12000);
		Object clientCall = SoftphoneManager.get(call).getCallManager().getCurrentCall();
		assertEquals(3, ReflectionHelpers.<Integer>getField(clientCall, "mCurrentQuality").intValue());
		// The time of the last call update is kept, so a changed value after the tap shows that an
		// update was sent.
		long updated = ReflectionHelpers.<Long>getField(clientCall, "mLastCallUpdateTime");
		tap(preview);
		AppHost.idle(600);
		assertEquals(0, lc.getVideoDevice());
		assertNotEquals(updated, ReflectionHelpers.<Long>getField(clientCall, "mLastCallUpdateTime").longValue());
	}

	@Test
	public void incomingCallsAnsweredAndDeclinedOnTheWindrose() throws Exception {
		Activity call = ring(AppHost.login("1001", "1001"), false);
		assertTrue(shows(call, R.string.incoming_call));
		assertTrue(ringing());
		// A drag to the right edge answers. The ringing player stops and the screen shows the call
		// as active.
		drag(call, 1, 0);
		call = AppHost.follow(call, 800);
		assertTrue(shows(call, R.string.active_call));
		assertFalse(ringing());
		lc().simulateRemoteHangup();

		// The speaker choice at an answered call's start runs for each answered call and follows
		// that call's own video flag.
		AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
		// With a wired headset, a video call answered by a drag down keeps the speaker off.
		// Without one, the next video call turns it on.
		audio.setWiredHeadsetOn(true);
		call = ring(AppHost.follow(call, 3500), true);
		drag(call, 0, 1);
		call = AppHost.follow(call, 800);
		assertNotNull(call.findViewById(R.id.videoSurface));
		assertTrue(lc().getCurrentCall().getCurrentParamsCopy().getVideoEnabled());
		assertFalse(audio.isSpeakerphoneOn());
		call.findViewById(R.id.ibDecline).performClick();
		audio.setWiredHeadsetOn(false);
		call = ring(AppHost.follow(call, 3500), true);
		drag(call, 0, 1);
		call = AppHost.follow(call, 800);
		assertTrue(audio.isSpeakerphoneOn());
		lc().simulateRemoteHangup();

		call = ring(AppHost.follow(call, 3500), false);
		// A drag to the left edge declines. The screen shows call_completed, and the log entry at
		// index 0 is Declined.
		drag(call, -1, 0);
		call = AppHost.follow(call, 500);
		assertEquals(call.getString(R.string.call_completed), text(call, R.id.tvStateCenter));
		assertEquals(CallStatus.Declined, lc().getCallLogs()[0].getStatus());
	}

	@Test
	public void incomingCallKeysAndMissedCall() throws Exception {
		Activity call = ring(AppHost.login("1001", "1001"), false);
		// Volume up silences the ringer but leaves the call ringing in the core. The headset hook
		// then answers, and play/pause ends the call.
		call.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(ringing());
		assertEquals(LinphoneCall.State.IncomingReceived, lc().getCurrentCall().getState());
		call.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		call = AppHost.follow(call, 800);
		assertTrue(shows(call, R.string.active_call));
		call.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		call = AppHost.follow(call, 500);
		assertEquals(0, lc().getCalls().length);

		call = ring(AppHost.follow(call, 3500), false);
		long t = SystemClock.uptimeMillis();
		// An ACTION_MULTIPLE event for the headset hook with a repeat count of 2 declines the
		// ringing call.
		call.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_HEADSETHOOK, 2));
		call = AppHost.follow(call, 500);
		assertEquals(CallStatus.Declined, lc().getCallLogs()[0].getStatus());

		call = ring(AppHost.follow(call, 3500), false);
		// If the remote side hangs up while the call still rings, notification 1001 reads
		// missed_event with a count of 1.
		lc().simulateRemoteHangup();
		AppHost.follow(call, 1000);
		assertEquals(call.getString(R.string.missed_event) + " (1)", notificationText(1001));
	}

	private static LinphoneCore lc() {
		return SoftphoneManager.get(AppHost.app()).getLC();
	}

	private static Activity dial(Activity phone, String number, boolean video) throws Exception {
		((EditText) phone.findViewById(R.id.edNumber)).setText(number);
		// The video flag picks the video or the audio call button.
		phone.findViewById(video ? R.id.btCallVideo : R.id.btCallAudio).performClick();
		return AppHost.follow(phone, 300);
	}

	/** The remote party calls (from 1002); returns the screen that then stands. */
	private static Activity ring(Activity current, boolean video) throws Exception {
		lc().simulateIncomingCall("1002", video);
		return AppHost.follow(current, 500);
	}

	private boolean ringing() {
		for (MediaPlayer player : mPlayers) {
			// A started player that loops counts as the ringtone, and setUp's listener records
			// every player that could be it.
			if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED && player.isLooping()) {
				return true;
			}
		}
		return false;
	}

	private static boolean shows(Activity activity, int string) {
		return AppHost.texts(activity).contains(activity.getString(string));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Notification notification(int id) {
		NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(id);
	}

	private static String notificationText(int id) {
		return shadowOf(notification(id)).getContentText().toString();
	}

	/** A finger from the windrose's centre to its edge (dx, dy: -1, 0 or 1), then up. */
	private static void drag(Activity call, int dx, int dy) {
		View w = call.findViewById(R.id.incomingCallWidget);
		// The finger starts at the widget's centre and ends at cx + dx·cx, cy + dy·cy. For a
		// 400-pixel width, cx is 200, so dx = 1 ends at x = 400 and dx = -1 at x = 0.
		float cx = w.getWidth() / 2f, cy = w.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
		w.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, cx + dx * cx, cy + dy * cy, 0));
		w.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, cx + dx * cx, cy + dy * cy, 0));
	}

	private static void tap(View v) {
		// Down and up 10 ms apart at (10, 10). Two such taps 100 ms apart make the double tap that
		// videoCall uses.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/**
	 * The system's part for the shown SurfaceViews: their surfaces are created. The GL view's own
	 * renderer thread is left out (no GL here).
	 */
	private static void surfaces(View view) {
		// Hidden views and their children are skipped, so only the shown SurfaceViews get
		// surfaces.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof SurfaceView) {
			ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
			// Iterates over a copy of the callbacks, so a callback that adds or removes callbacks
			// while it handles creation doesn't disturb the loop.
			for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
				if (callback != view) {
					callback.surfaceCreated(holder);
					// Each callback is told that the surface was created and then that it changed
					// to 320×240 with format 0.
					callback.surfaceChanged(holder, 0, 320, 240);
				}
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				surfaces(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
