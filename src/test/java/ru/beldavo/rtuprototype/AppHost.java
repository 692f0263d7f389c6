package ru.beldavo.rtuprototype;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.SyncResult;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import erstub.ErStubServer;
import host.ContactsProviderStandIn;
import rtustub.RtuStubServer;
import ru.beldavo.rtuprototype.model.AndroidContactOperations;
import ru.beldavo.rtuprototype.wakeup.WakeUpService;
import ru.ibatelecom.phone.R;

/**
 * The host's part of a run under Robolectric: the stand-in servers on loopback, the launcher's
 * start of the app, the activities the app starts, and what a person sees on the screen.
 */
public final class AppHost {

	public static final int RTU_PORT = 8447;
	public static final int ER_PORT = 8448;

	private AppHost() {
	}

	/**
	 * Each test's stand-in servers ({@code @Rule}): started before the test and its own {@code @Before},
	 * stopped after its own {@code @After}.
	 */
	public static ExternalResource servers() {
		return new ExternalResource() {
			@Override
			protected void before() throws Exception {
				startServers();
			}

			@Override
			protected void after() {
				stopServers();
			}
		};
	}

	/** Starts both stand-ins with their first state from the data files under stubs/. */
	private static void startServers() throws Exception {
		// each test is a fresh process: the event bus's singleton keeps no receivers of the tests before
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// nor the contact lookups cached for the whole process (an earlier test's contacts)
		AndroidContactOperations.clearDisplayNameCache();
		ReflectionHelpers.<Map<?, ?>>getStaticField(AndroidContactOperations.class, "mImageUriCache").clear();
		SERVICES.clear();
		OTHER_SERVICES.clear();
		ACTIVITIES.clear();
		sTop = null;
		RtuStubServer.start(RTU_PORT, "stubs/rtustub/rtu_data.xml");
		ErStubServer.start(ER_PORT, new FileInputStream("stubs/erstub/er_data.properties"), "127.0.0.1:" + RTU_PORT);
	}

	/**
	 * Stops both stand-ins. The test's process ends here too: the support library's
	 * LocalBroadcastManager singleton (the app's event bus, with this app's receivers) must not
	 * reach the next test's app.
	 */
	private static void stopServers() {
		// the wake-up service's thread would outlive the test
		ServiceController<? extends Service> wakeUp = SERVICES.remove(WakeUpService.class.getName());
		if (wakeUp != null) {
			wakeUp.destroy();
		}
		RtuStubServer.stop();
		ErStubServer.stop();
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper, with its delayed tasks, while background threads work, for ms. */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		long last = System.currentTimeMillis();
		do {
			// the clock keeps up with the real time even when a step takes long (a busy machine)
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.max(50, now - last)));
			last = now;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * The system's part of installing the app: AccountManager learns the authenticator the
	 * manifest declares for the app's account type; the device's contacts provider is there.
	 */
	public static void install() {
		shadowOf(AccountManager.get(app())).addAuthenticator(app().getString(R.string.account_type));
		if (ShadowContentResolver.getProvider(ContactsContract.AUTHORITY_URI) == null) {
			Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		}
	}

	/**
	 * A person's first start: the login screen, user name and password typed, Sign in; returns
	 * the screen that then stands (the main screen once the login is accepted).
	 */
	public static Activity login(String user, String password) throws Exception {
		install();
		Activity screen = follow(launch(), 2500);
		((EditText) screen.findViewById(R.id.edUserName)).setText(user);
		((EditText) screen.findViewById(R.id.edNewPassword)).setText(password);
		screen.findViewById(R.id.btOk).performClick();
		return follow(screen, 4000);
	}

	/**
	 * The system's SyncManager running the contacts sync adapter the manifest declares, once, for
	 * the app's account: binds the service, startSync through ISyncAdapter, waits for onFinished;
	 * returns the adapter's result.
	 */
	public static SyncResult syncContacts() throws Exception {
		Account account = AccountManager.get(app()).getAccountsByType(app().getString(R.string.account_type))[0];
		Intent intent = new Intent("android.content.SyncAdapter").setPackage(app().getPackageName());
		ServiceInfo info = app().getPackageManager().resolveService(intent, 0).serviceInfo;
		@SuppressWarnings("unchecked")
		IBinder binder = Robolectric.buildService((Class<? extends Service>) Class.forName(info.name), intent).create().get()
				.onBind(intent);
		final CountDownLatch finished = new CountDownLatch(1);
		final SyncResult[] outcome = new SyncResult[1];
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
			@Override
			public void sendHeartbeat() {
			}

			@Override
			public void onFinished(SyncResult result) {
				outcome[0] = result;
				finished.countDown();
			}
		}, ContactsContract.AUTHORITY, account, new Bundle());
		ShadowBinder.reset();
		long end = System.currentTimeMillis() + 20000;
		while (finished.getCount() > 0 && System.currentTimeMillis() < end) {
			idle(50);
		}
		idle(100);
		return outcome[0];
	}

	/** Starts the manifest's LAUNCHER activity as the launcher does. */
	public static Activity launch() throws Exception {
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return start(intent);
	}

	/**
	 * Creates, starts and resumes the activity the intent names. As the system does, a live
	 * singleTask/singleInstance activity (or a singleTop one on top, or any one the intent
	 * reorders to the front) gets the intent through onNewIntent instead, between onPause and
	 * onResume.
	 */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) throws Exception {
		String name = intent.getComponent().getClassName();
		int mode = app().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
		ActivityController<? extends Activity> controller = ACTIVITIES.get(name);
		boolean live = controller != null && !controller.get().isFinishing() && !controller.get().isDestroyed();
		if (live && (mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
				|| (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0
				|| (mode == ActivityInfo.LAUNCH_SINGLE_TOP && controller == sTop))) {
			controller.pause().newIntent(intent).resume();
		} else {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
			controller = Robolectric.buildActivity(cls, intent).setup();
			ACTIVITIES.put(name, controller);
		}
		sTop = controller;
		return controller.get();
	}

	private static final Map<String, ActivityController<? extends Activity>> ACTIVITIES = new HashMap<String, ActivityController<? extends Activity>>();

	/** The controller that runs an activity start() made (for the system's part: pause, recreate...). */
	public static ActivityController<? extends Activity> controller(Activity activity) {
		ActivityController<? extends Activity> controller = ACTIVITIES.get(activity.getClass().getName());
		return controller != null && controller.get() == activity ? controller : null;
	}
	private static ActivityController<? extends Activity> sTop;

	/**
	 * Follows the activities the app starts, for up to ms, and returns the last one standing
	 * (the one a person sees).
	 */
	public static Activity follow(Activity current, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			idle(100);
			runServices();
			// Robolectric hands out the last started activity first: start them in their order.
			List<Intent> started = new ArrayList<Intent>();
			for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
				started.add(0, next);
			}
			for (Intent next : started) {
				if (next.getComponent() != null && next.getComponent().getPackageName().equals(app().getPackageName())) {
					current = start(next);
				}
			}
		}
		return current;
	}

	/** A contact of the phone's own (another app's), with its phone rows; returns the first phone row. */
	public static Uri deviceContact(String name, String... numbers) throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, name).build());
		for (String number : numbers) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER, number).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
		}
		return app().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops)[2].uri;
	}

	/** Does the system's part for the services the app starts and stops. */
	@SuppressWarnings("unchecked")
	public static void runServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app().getPackageName())) {
				OTHER_SERVICES.add(intent);
				continue;
			}
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = SERVICES.get(name);
			if (controller == null) {
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				SERVICES.put(name, controller);
			}
			controller.withIntent(intent).startCommand(0, ++sStartId);
		}
		while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
			ServiceController<? extends Service> controller = intent.getComponent() == null ? null
					: SERVICES.remove(intent.getComponent().getClassName());
			if (controller != null) {
				controller.destroy();
			}
		}
	}

	/** What the app asked of other apps' services (hosts this machine lacks, e.g. Google services). */
	public static final List<Intent> OTHER_SERVICES = new ArrayList<Intent>();
	private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<String, ServiceController<? extends Service>>();
	private static int sStartId;

	/**
	 * The system's part of navigating up (Activity.navigateUpTo, which Robolectric leaves undone):
	 * the parent comes to the front, the screen finishes. Applied to every test (robolectric.properties).
	 */
	@Implements(Activity.class)
	public static class ShadowNavigateUp extends ShadowActivity {
		@RealObject
		private Activity mActivity;

		@Implementation
		protected boolean navigateUpTo(Intent upIntent) {
			mActivity.startActivity(new Intent(upIntent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			mActivity.finish();
			return true;
		}
	}

	/** The title and every visible text (hints of empty fields too) of the activity's screen. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		if (activity.getTitle() != null) {
			texts.add(activity.getTitle().toString());
		}
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if ((text == null || text.length() == 0) && view instanceof EditText) {
				text = ((EditText) view).getHint();
			}
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Draws the activity's window into a PNG file (needs GraphicsMode NATIVE). */
	public static void screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		int w = 480, h = 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
