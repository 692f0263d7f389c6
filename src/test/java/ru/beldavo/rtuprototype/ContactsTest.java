/*
 * Robolectric tests drive the app's contact screens as a user would: log in through AppHost, open
 * the editor from the main screen's menu, fill its fields, save through the options menu, then
 * check the screen that opens and the rows in the Contacts provider. The helpers at the end chain
 * these steps. openEditor, save and editor pick up the next activity each screen starts. menu
 * reaches the window's own options panel by reflection, so click and the visibility checks act on
 * the same Menu a user opens. answer and returned deliver activity results by hand. The sync tests
 * run AppHost.syncContacts and read the server's list back through the app's RtuProfile in
 * server().
 */
package ru.beldavo.rtuprototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LruCache;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.integration.CallActionsHandler;
import ru.beldavo.rtuprototype.integration.InsertNewContact;
import ru.beldavo.rtuprototype.model.RtuProfile;
import ru.beldavo.rtuprototype.rtuconnection.RtuContactInfo;
import rtustub.RtuStubServer;
import ru.ibatelecom.phone.R;

/**
 * Contacts from the app's start: adding one and its detail screen, editing and deleting it, the
 * sync with the RTU stand-in through the system sync adapter, the contact picker.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	/**
	 * Rule from AppHost applied to every test here. Two tests stop RtuStubServer themselves, and
	 * one restarts it on AppHost.RTU_PORT with other data.
	 */
	@Rule
	public final ExternalResource servers = AppHost.servers();

	/**
	 * Native graphics make Bitmap.createBitmap, JPEG compression and getPixel work on real pixels.
	 * The colour checks on the saved photo depend on this.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void addContactWithPhotoShowsItsDetail() throws Exception {
		Activity insert = openEditor(AppHost.login("1001", "1001"));
		fill(insert, "Ivan", "Petrov", "ACME", "ivan@example.org", "ivan@jabber.example.org", "1003");
		// Each tap on btAddNumber adds a row to llAdditionalNumbers, so child 0 is the row this
		// tap added.
		insert.findViewById(R.id.btAddNumber).performClick();
		ViewGroup extra = (ViewGroup) insert.findViewById(R.id.llAdditionalNumbers);
		((EditText) extra.getChildAt(0).findViewById(R.id.edAdditionalNumber)).setText("+7 495 000-11-22");

		// The gallery gives a picture and the device offers its crop app besides "Don't crop".
		ShadowPackageManager pm = shadowOf(AppHost.app().getPackageManager());
		ComponentName crop = new ComponentName("com.android.gallery3d", "com.android.gallery3d.CropActivity");
		pm.addActivityIfNotPresent(crop);
		IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
		filter.addDataType("image/*");
		pm.addIntentFilterForActivity(crop, filter);
		// The gallery's photo: a JPEG, red above and blue below, whose EXIF says to turn it by 90 degrees.
		Uri picture = Uri.parse("content://media/external/images/media/7");
		// The picture is 60 wide and 80 tall. The first 60 * 40 = 2400 pixels, the top 40 rows,
		// are red; the bottom 40 rows are blue.
		int[] pixels = new int[60 * 80];
		Arrays.fill(pixels, 0, 60 * 40, Color.RED);
		Arrays.fill(pixels, 60 * 40, pixels.length, Color.BLUE);
		// Written to a real file because ExifInterface edits the orientation tag in place on a
		// path before the bytes are read back.
		File jpeg = new File("target/picture.jpg");
		try (FileOutputStream out = new FileOutputStream(jpeg)) {
			Bitmap.createBitmap(pixels, 60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		ExifInterface exif = new ExifInterface(jpeg.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		byte[] bytes = Files.readAllBytes(jpeg.toPath());
		// The supplier builds a new stream on each call, so every time the app opens the picture
		// URI it reads the whole JPEG again.
		shadowOf(AppHost.app().getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(bytes));
		// Tapping the photo opens a list dialog. Entry 0 starts an activity for a result, which
		// answer() then answers with the picture's URI.
		insert.findViewById(R.id.ivPhoto).performClick();
		pick(0);
		answer(insert, new Intent().setData(picture));
		// The dialog offers the crop app and "Don't crop". No result is answered after pick(1), so
		// the chosen entry is handled inside the app, and the crop checked below comes from it.
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, choice.getListView().getAdapter().getCount());
		pick(1);

		Activity detail = save(insert);
		assertTrue(detail instanceof ContactDetailActivity);
		List<String> texts = AppHost.texts(detail);
		for (String text : new String[] { "Ivan Petrov", "1003", "+7 495 000-11-22", "ACME", "ivan@example.org",
				"ivan@jabber.example.org" }) {
			assertTrue(text + " in " + texts, texts.contains(text));
		}
		// The icon is visible on the detail screen of a contact created through the app's editor.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.rtuclient_icon).getVisibility());
		// The picture's middle square, scaled to 128 by 128 and turned (red now on the right), in
		// place of the 48 by 48 placeholder; the screen's image cache counts its bytes.
		AppHost.idle(300);
		assertEquals(128, ((ImageView) detail.findViewById(R.id.contact_image)).getDrawable().getIntrinsicWidth());
		// Worked example: the middle square of 60 by 80 is 60 by 60 (rows 10 to 70), red above row
		// 40 and blue below. After the quarter turn, red is on the right half. Scaled to 128,
		// pixel (16, 32) falls on the left and is blue, and pixel (112, 96) falls on the right and
		// is red.
		Bitmap photo = BitmapFactory.decodeStream(resolver().openInputStream(
				Uri.withAppendedPath(detail.getIntent().getData(), Contacts.Photo.DISPLAY_PHOTO)));
		assertEquals(128, photo.getWidth());
		assertEquals(128, photo.getHeight());
		assertTrue(Color.blue(photo.getPixel(16, 32)) > 200 && Color.red(photo.getPixel(16, 32)) < 50);
		assertTrue(Color.red(photo.getPixel(112, 96)) > 200 && Color.blue(photo.getPixel(112, 96)) < 50);
		Object loader = ReflectionHelpers.getField(((FragmentActivity) detail).getSupportFragmentManager()
				.findFragmentById(android.R.id.content), "mImageLoader");
		// The cache is sized in bytes. One 128 by 128 ARGB_8888 bitmap is 128 * 128 * 4 = 65536,
		// so the cache holds this photo and nothing else.
		assertEquals(128 * 128 * 4, ReflectionHelpers.<LruCache<?, ?>>getField(loader, "mMemoryCache").size());

		// Saved unchanged, the contact keeps one photo; deleted and the screen turned before Save, none.
		save(editor(detail).get());
		assertEquals(1, count(Data.CONTENT_URI, Data.MIMETYPE + " = ?", Photo.CONTENT_ITEM_TYPE));
		// Entry 2 of the photo dialog removes the photo. recreate() acts as a screen rotation
		// before Save, so the removal must outlive the saved-state round trip, or the Photo row
		// would stay.
		ActivityController<InsertNewContact> edit = editor(detail);
		edit.get().findViewById(R.id.ivPhoto).performClick();
		pick(2);
		edit.recreate();
		save(edit.get());
		assertEquals(0, count(Data.CONTENT_URI, Data.MIMETYPE + " = ?", Photo.CONTENT_ITEM_TYPE));
	}

	@Test
	public void editorRefusesIncompleteInput() throws Exception {
		Activity insert = openEditor(AppHost.login("1001", "1001"));
		// The checks follow a fixed order: number, then name or company, then e-mail, then Jabber.
		// Each fill keeps the fields before it valid, so only the next rule fails.
		assertRefused(insert, R.string.empty_phone_number_error_string);
		fill(insert, "", "", "", "", "", "1003");
		assertRefused(insert, R.string.empty_name_or_company_error_string);
		fill(insert, "", "", "ACME", "ivan@", "", "1003");
		assertRefused(insert, R.string.wrong_email_format_error_string);
		fill(insert, "", "", "ACME", "ivan@example.org", "ivan", "1003");
		assertRefused(insert, R.string.wrong_jabber_format_error_string);
		// None of the refused saves wrote a contact.
		assertEquals(0, count(Contacts.CONTENT_URI));
	}

	@Test
	public void editorWithoutAccountSaysSoAndCloses() throws Exception {
		// No login happens here, and Data row 5 is not there. The editor must report the missing
		// account and close instead of opening an empty form.
		AppHost.install();
		// The account is gone, and its contacts' rows with it; another app opens one of them.
		Activity edit = AppHost.start(new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(Data.CONTENT_URI, 5))
				.setClass(AppHost.app(), InsertNewContact.class));
		assertEquals(edit.getString(R.string.account_not_found), ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isFinishing());
	}

	@Test
	public void detailMenuStarsSetsRingtoneAndDeletes() throws Exception {
		Activity detail = addContact(AppHost.login("1001", "1001"), "Ivan", "Petrov", "1003");
		Uri contact = detail.getIntent().getData();
		// The same Menu object is kept for the whole test. The visibility checks after each click
		// show that the screen updates its items in place.
		Menu menu = menu(detail);
		assertTrue(menu.findItem(R.id.menu_favorite).isVisible());
		click(detail, R.id.menu_favorite);
		assertEquals("1", column(contact, Contacts.STARRED));
		assertFalse(menu.findItem(R.id.menu_favorite).isVisible());
		assertTrue(menu.findItem(R.id.menu_unfavorite).isVisible());
		click(detail, R.id.menu_unfavorite);
		assertEquals("0", column(contact, Contacts.STARRED));

		// The ringtone item's title changes from "set" to "change" once a ringtone is stored, and
		// the remove item is visible only while one is.
		assertEquals(detail.getString(R.string.menu_set_ringtone), menu.findItem(R.id.menu_change_ringtone).getTitle().toString());
		click(detail, R.id.menu_change_ringtone);
		answer(detail, new Intent().setData(Uri.parse("content://media/internal/audio/media/5")));
		assertEquals("content://media/internal/audio/media/5", column(contact, Contacts.CUSTOM_RINGTONE));
		assertEquals(detail.getString(R.string.menu_change_ringtone), menu.findItem(R.id.menu_change_ringtone).getTitle().toString());
		assertTrue(menu.findItem(R.id.menu_remove_ringtone).isVisible());
		click(detail, R.id.menu_remove_ringtone);
		assertNull(column(contact, Contacts.CUSTOM_RINGTONE));
		assertFalse(menu.findItem(R.id.menu_remove_ringtone).isVisible());

		// Deleting hides the contact from Contacts but only marks its raw contact DELETED = 1,
		// leaving the row for the sync to report to the server.
		click(detail, R.id.menu_delete_contact);
		assertTrue(detail.isFinishing());
		assertEquals(0, count(Contacts.CONTENT_URI));
		assertEquals("1", column(RawContacts.CONTENT_URI, RawContacts.DELETED));

		// The address book's call action on a contact's row that is gone meanwhile: no number to call.
		Activity call = AppHost.start(new Intent(Intent.ACTION_VIEW).setDataAndType(ContentUris.withAppendedId(Data.CONTENT_URI,
				999), detail.getString(R.string.mime_type_call_action)).setClass(AppHost.app(), CallActionsHandler.class));
		assertEquals(call.getString(R.string.cannot_find_phone_numbers), ShadowToast.getTextOfLatestToast());
		assertTrue(call.isFinishing());
	}

	@Test
	public void editAndDeleteThroughTheEditor() throws Exception {
		Activity main = AppHost.login("1001", "1001");
		Activity detail = addContact(main, "Ivan", "Petrov", "1003");
		Activity other = addContact(main, "Anna", "Sidorova", "1004");
		// The contact is starred before editing, so the check at the end shows that saving it
		// leaves the other contact's STARRED at 0.
		click(detail, R.id.menu_favorite);
		click(detail, R.id.menu_edit_contact);
		Activity edit = AppHost.follow(detail, 300);
		assertTrue(edit instanceof InsertNewContact);
		assertEquals("Petrov", ((EditText) edit.findViewById(R.id.edLastName)).getText().toString());
		assertEquals("1003", ((EditText) edit.findViewById(R.id.edMainNumber)).getText().toString());
		((EditText) edit.findViewById(R.id.edLastName)).setText("Smirnov");
		save(edit);
		// The editor reports what it did in the "flag" extra of its result. returned() hands that
		// result to the detail screen, which then shows the new name.
		assertEquals("edited", shadowOf(edit).getResultIntent().getStringExtra("flag"));
		returned(detail, edit);
		assertEquals("Ivan Smirnov", detail.getTitle().toString());
		// Saving a starred contact stars no other one.
		assertEquals("0", column(other.getIntent().getData(), Contacts.STARRED));

		click(detail, R.id.menu_edit_contact);
		edit = AppHost.follow(detail, 300);
		// btDelete ends the editor with flag "deleted", and the detail screen closes on receiving
		// it. Only Anna's contact remains.
		edit.findViewById(R.id.btDelete).performClick();
		assertEquals("deleted", shadowOf(edit).getResultIntent().getStringExtra("flag"));
		returned(detail, edit);
		assertTrue(detail.isFinishing());
		assertEquals(1, count(Contacts.CONTENT_URI));
	}

	@Test
	public void contactsSyncBothWays() throws Exception {
		Activity main = AppHost.login("1001", "1001");
		// The first sync pulls the server's two contacts. Sorted by display name, each row is read
		// as name plus STARRED as text.
		AppHost.syncContacts();
		Cursor c = resolver().query(Contacts.CONTENT_URI, new String[] { Contacts.DISPLAY_NAME, Contacts.STARRED }, null, null,
				Contacts.DISPLAY_NAME);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("Anna Sidorova 0", c.getString(0) + " " + c.getString(1));
		c.moveToNext();
		assertEquals("Petr Petrov 1", c.getString(0) + " " + c.getString(1));
		c.close();
		// The phone lookup by this number must resolve to the synced contact.
		assertEquals("Anna Sidorova", column(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, "+74951234567"),
				PhoneLookup.DISPLAY_NAME));

		// A contact of the phone's own (no account) is there during the syncs.
		AppHost.deviceContact("Oleg Ivanov", "1009");
		Activity detail = addContact(main, "Ivan", "Petrov", "1003");
		click(detail, R.id.menu_favorite);
		AppHost.syncContacts();
		// The server stores the name last name first.
		RtuContactInfo ivan = server("1003");
		assertEquals("Petrov Ivan", ivan.name);
		assertTrue(ivan.isFavorite());

		click(detail, R.id.menu_edit_contact);
		Activity edit = AppHost.follow(detail, 300);
		((EditText) edit.findViewById(R.id.edMainNumber)).setText("1005");
		save(edit);
		returned(detail, edit);
		click(detail, R.id.menu_unfavorite);
		AppHost.syncContacts();
		assertNull(server("1003"));
		assertFalse(server("1005").isFavorite());
		// The changed number replaces the old one in the server's vCard too.
		String vcard = new String(Base64.decode(SoftphoneManager.get(main).getProfile().getVCard(server("1005").guid),
				Base64.DEFAULT), "UTF-8");
		assertTrue(vcard, vcard.contains("1005"));
		assertFalse(vcard, vcard.contains("1003"));

		click(detail, R.id.menu_delete_contact);
		AppHost.syncContacts();
		assertNull(server("1005"));
		assertEquals(4, count(RawContacts.CONTENT_URI));

		// Every contact deleted on the phone (raw contacts only marked deleted): the server keeps none.
		resolver().delete(RawContacts.CONTENT_URI, null, null);
		AppHost.syncContacts();
		assertNull(server("1002"));
		assertNull(server("+74951234567"));

		// The server out of reach: the sync tells the system it failed (so the system tries again).
		RtuStubServer.stop();
		// syncContacts returns the sync's result; hasError() is the signal the system uses to
		// retry.
		assertTrue(AppHost.syncContacts().hasError());
	}

	@Test
	public void favouritesStayHiddenWhereTheServerLacksThem() throws Exception {
		RtuStubServer.stop();
		// The server data is copied with its version attribute changed from 1.9.1 to 1.8, and the
		// server is restarted on the same port with that copy.
		File data = new File("target/rtu_data_1.8.xml");
		Files.write(data.toPath(), new String(Files.readAllBytes(Paths.get("stubs/rtustub/rtu_data.xml")), "UTF-8")
				.replace("version=\"1.9.1\"", "version=\"1.8\"").getBytes("UTF-8"));
		RtuStubServer.start(AppHost.RTU_PORT, data.getPath());
		Activity insert = openEditor(AppHost.login("1001", "1001"));
		fill(insert, "Ivan", "Petrov", "", "", "", "1003");
		// The detail screen is built through a controller so its lifecycle can be driven below.
		shadowOf(insert).clickMenuItem(R.id.menu_save);
		AppHost.idle(100);
		ActivityController<ContactDetailActivity> detail = Robolectric.buildActivity(ContactDetailActivity.class,
				shadowOf(AppHost.app()).getNextStartedActivity()).setup();
		AppHost.idle(500);
		assertFalse(menu(detail.get()).findItem(R.id.menu_favorite).isVisible());
		// The sound picker comes over the screen and goes.
		click(detail.get(), R.id.menu_change_ringtone);
		// Pause, stop, restart, start and resume, as when the sound picker covers the screen and
		// then leaves. The favourite items must stay hidden after the screen comes back.
		detail.pause().stop().restart().start().resume();
		AppHost.idle(100);
		assertFalse(menu(detail.get()).findItem(R.id.menu_favorite).isVisible());
		assertFalse(menu(detail.get()).findItem(R.id.menu_unfavorite).isVisible());
	}

	@Test
	public void pickerGivesAContactsNumberOrTheError() throws Exception {
		Activity main = AppHost.login("1001", "1001");
		AppHost.syncContacts();
		// The phone's own address book has a contact with a name and an e-mail only.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// A raw contact with no account type. The back reference to operation 0 gives each data
		// row the ID of the raw contact inserted first in the same batch.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, null).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.GIVEN_NAME, "Boris").build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, "boris@example.org").build());
		resolver().applyBatch(ContactsContract.AUTHORITY, ops);

		// Started for a result as the call forwarding rule's screen starts it.
		main.startActivityForResult(new Intent(main, ContactPickerActivity.class), CallForwardingEditActivity.CHOOSE_CONTACT_TO_REQUEST_CODE);
		Activity picker = AppHost.follow(main, 300);
		ListView contacts = (ListView) picker.findViewById(R.id.lvPickerContacts);
		assertEquals(3, contacts.getAdapter().getCount());
		// The click passes a new row view from the adapter with position and id 0. The picker
		// finishes with the contact's name and number as extras.
		contacts.performItemClick(contacts.getAdapter().getView(0, null, contacts), 0, 0);
		assertTrue(picker.isFinishing());
		assertEquals("Anna Sidorova", shadowOf(picker).getResultIntent().getStringExtra("CONTACT_NAME_EXTRA"));
		assertEquals("+74951234567", shadowOf(picker).getResultIntent().getStringExtra("CONTACT_NUMBER_EXTRA"));

		main.startActivityForResult(new Intent(main, ContactPickerActivity.class), CallForwardingEditActivity.CHOOSE_CONTACT_TO_REQUEST_CODE);
		picker = AppHost.follow(main, 300);
		contacts = (ListView) picker.findViewById(R.id.lvPickerContacts);
		// Entry 1 has no phone number, so the result carries the error message extra and no number
		// extra.
		contacts.performItemClick(contacts.getAdapter().getView(1, null, contacts), 1, 1);
		assertEquals(picker.getString(R.string.cannot_find_phone_numbers),
				shadowOf(picker).getResultIntent().getStringExtra("CONTACT_PICKER_ERROR_MESSAGE_EXTRA"));
		assertFalse(shadowOf(picker).getResultIntent().hasExtra("CONTACT_NUMBER_EXTRA"));
	}

	// ---- the screens a person goes through ------------------------------------------------

	/** A contact added through the editor; returns its detail screen. */
	private static Activity addContact(Activity main, String first, String last, String number) throws Exception {
		// Company, e-mail and Jabber are left empty, which the checks in
		// editorRefusesIncompleteInput allow once a name and number are set.
		Activity insert = openEditor(main);
		fill(insert, first, last, "", "", "", number);
		return save(insert);
	}

	/** The detail menu's Edit: the editor it starts for a result. */
	private static ActivityController<InsertNewContact> editor(Activity detail) {
		click(detail, R.id.menu_edit_contact);
		// Built through a controller rather than followed, so the caller can recreate the editor
		// before saving.
		return Robolectric.buildActivity(InsertNewContact.class, shadowOf(AppHost.app()).getNextStartedActivity()).setup();
	}

	/** The call log page's "Create contact" on the main screen. */
	private static Activity openEditor(Activity main) throws Exception {
		assertTrue(main instanceof PhoneActivity);
		((PhoneActivity) main).getSupportActionBar().setSelectedNavigationItem(1);
		shadowOf(main).clickMenuItem(R.id.menu_add_contact);
		Activity insert = AppHost.follow(main, 300);
		assertTrue(insert instanceof InsertNewContact);
		return insert;
	}

	/**
	 * Every field is set, including to empty strings, so text left by an earlier fill never
	 * carries over.
	 */
	private static void fill(Activity insert, String first, String last, String company, String email, String jabber,
			String number) {
		((EditText) insert.findViewById(R.id.edFirstName)).setText(first);
		((EditText) insert.findViewById(R.id.edLastName)).setText(last);
		((EditText) insert.findViewById(R.id.edCompany)).setText(company);
		((EditText) insert.findViewById(R.id.edEmail)).setText(email);
		((EditText) insert.findViewById(R.id.edJabber)).setText(jabber);
		((EditText) insert.findViewById(R.id.edMainNumber)).setText(number);
	}

	private static Activity save(Activity editor) throws Exception {
		shadowOf(editor).clickMenuItem(R.id.menu_save);
		// The longer wait covers the save and the start of the screen that follows.
		return AppHost.follow(editor, 500);
	}

	private static void assertRefused(Activity insert, int message) throws Exception {
		// A refused save shows a dialog with the message and leaves the editor open.
		shadowOf(insert).clickMenuItem(R.id.menu_save);
		AppHost.idle(50);
		assertEquals(insert.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(insert.isFinishing());
	}

	/** The options menu the screen's window holds, as a person opens it. */
	private static Menu menu(Activity activity) {
		// Reads the window's options panel state through reflection and returns the menu the
		// activity filled. This is the Menu that onPrepareOptionsMenu updates.
		Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
				ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
		return ReflectionHelpers.getField(panel, "menu");
	}

	/** A tap on a visible item of the screen's options menu. */
	private static void click(Activity activity, int item) {
		Menu menu = menu(activity);
		// Checking visibility first keeps a test from tapping an item a user could not see.
		assertTrue(menu.findItem(item).isVisible());
		menu.performIdentifierAction(item, 0);
		AppHost.idle(100);
	}

	/** A tap on an entry of the list dialog that stands. */
	private static void pick(int index) {
		// Acts on the latest dialog shown, so it must be called right after the dialog opens.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		AppHost.idle(50);
	}

	/** The other app (gallery, sound picker) a screen started for a result answers it. */
	private static void answer(Activity caller, Intent data) {
		// Takes the next start-for-result request from the queue, so each answer pairs with one
		// start, in order.
		Intent asked = shadowOf(caller).getNextStartedActivityForResult().intent;
		shadowOf(caller).receiveResult(asked, Activity.RESULT_OK, data);
		AppHost.idle(50);
	}

	/** The system's part when the app's own screen started for a result finishes. */
	private static void returned(Activity caller, Activity callee) {
		// Passing the callee's own intent lets the shadow match the request code the caller used
		// to start it.
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
		AppHost.idle(100);
	}

	private static ContentResolver resolver() {
		return AppHost.app().getContentResolver();
	}

	/** The server's contact with this number, through the app's own RTU requests. */
	private static RtuContactInfo server(String number) throws Exception {
		// Goes through the app's own profile, so the list is what the server returns, not the
		// phone's rows.
		RtuProfile profile = SoftphoneManager.get(AppHost.app()).getProfile();
		// The contact list is loaded for the server's groups. The first contact whose number
		// matches exactly is returned, or null if none does.
		for (RtuContactInfo contact : profile.loadContactList(profile.loadGroupList())) {
			if (number.equals(contact.number)) {
				return contact;
			}
		}
		return null;
	}

	/** The column of the first row the uri gives. */
	private static String column(Uri uri, String column) {
		Cursor c = resolver().query(uri, new String[] { column }, null, null, null);
		try {
			// Fails if the URI gives no row. A NULL value comes back as null, which the ringtone
			// check relies on.
			assertTrue(c.moveToFirst());
			return c.getString(0);
		} finally {
			c.close();
		}
	}

	private static int count(Uri uri) {
		return count(uri, null);
	}

	private static int count(Uri uri, String selection, String... args) {
		// A null projection asks for all columns. With count(uri), the selection and its arguments
		// are both empty, so every row is counted.
		Cursor c = resolver().query(uri, null, selection, args, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}
}
