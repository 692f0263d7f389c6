/*
 * Creates a contact when opened with ACTION_INSERT, or edits and deletes one when opened with
 * ACTION_VIEW, reading and writing through AndroidContactOperations. onCreate fills the form from
 * the intent's extras or from the contact loaded from the intent's data Uri. A photo picked from
 * the gallery or camera goes through doCrop, which offers the installed crop apps plus a built-in
 * centre-square crop; external results come back through onActivityResult. mImageCaptureUri,
 * mCurrentBitmap and mIsCropDialogWasShown are saved with the instance state, so a recreated
 * screen keeps the photo and can reopen the crop chooser. save validates the form, writes the
 * contact, clears the name and image caches for every number in mAffectedNumbers, and finishes
 * with a result flag.
 */
package ru.beldavo.rtuprototype.integration;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.ContactDetailActivity;
import ru.beldavo.rtuprototype.ContactDetailFragment;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.model.AndroidContactOperations;
import ru.beldavo.rtuprototype.model.RtuClientContact;
import ru.beldavo.rtuprototype.widgets.NumbersEditor;

public class InsertNewContact extends SherlockFragmentActivity {

	/**
	 * Loaded only in the ACTION_VIEW branch of onCreate. The delete button and the update branch
	 * of save both read it; the delete button is hidden for ACTION_INSERT.
	 */
	private RtuClientContact contact;

	private EditText edFirstName;
	private EditText edLastName;

	private EditText edEmail;
	private EditText edJabber;
	private ImageView ivPhoto;
	private EditText edCompany;
	private NumbersEditor numbers;

	/** for camera/crop */
	private static final int TAKE_PICTURE_RETURN_CODE = 1001;
	/**
	 * These request codes route each returned result in onActivityResult: a camera or gallery
	 * result leads to the crop chooser, and a crop result sets the photo.
	 */
	private static final int SELECT_IMAGE_RETURN_CODE = 1002;
	private static final int CROP_IMAGE_RETURN_CODE = 1003;

	private static final String EXTRA_CAPTURED_IMAGE_URI = "EXTRA_CAPTURED_IMAGE_URI";
	private static final String EXTRA_CURRENT_IMAGE = "EXTRA_CURRENT_IMAGE";
	private static final String EXTRA_IS_CROP_DIALOG_WAS_SHOWN = "EXTRA_IS_CROP_DIALOG_WAS_SHOWN";

	/**
	 * Source image for cropping: either the temporary camera file created in onItemClickListener
	 * or the Uri returned by the gallery. doCrop passes it to crop apps, the built-in crop decodes
	 * it, and deleteTempImageFile removes the file at its path.
	 */
	private Uri mImageCaptureUri;

	private Bitmap mCurrentBitmap;

	/**
	 * Set to true only after the crop chooser is shown, and reset by every choice and by cancel.
	 * It is saved so that onRestoreInstanceState can show the chooser again after recreation.
	 */
	private boolean mIsCropDialogWasShown = false;

	/**
	 * Numbers which contain before call changes (addition/change) and every changes in this Activity used to clear DisplayName Cache only for affected numbers
	 */
	private HashSet<String> mAffectedNumbers = new HashSet<String>();

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The bitmap itself goes into the bundle. onCreate reads it back before the ACTION_VIEW
		// branch runs, and that branch then leaves the contact's stored photo unused.
		if (mCurrentBitmap != null) outState.putParcelable(EXTRA_CURRENT_IMAGE, mCurrentBitmap);
		if (mImageCaptureUri != null) outState.putString(EXTRA_CAPTURED_IMAGE_URI, mImageCaptureUri.toString());
		outState.putBoolean(EXTRA_IS_CROP_DIALOG_WAS_SHOWN, mIsCropDialogWasShown);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The Uri must be restored before doCrop runs, because doCrop sets it as the crop intent's
		// data.
		if (savedInstanceState.containsKey(EXTRA_CAPTURED_IMAGE_URI)) {
			String tmpUri = savedInstanceState.getString(EXTRA_CAPTURED_IMAGE_URI);
			if (tmpUri != null) {
				mImageCaptureUri = Uri.parse(tmpUri);

				// additional crop dialog
				if (savedInstanceState.getBoolean(EXTRA_IS_CROP_DIALOG_WAS_SHOWN)) {
					doCrop();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.new_contact);

		edFirstName = (EditText) findViewById(R.id.edFirstName);
		edLastName = (EditText) findViewById(R.id.edLastName);
		numbers = (NumbersEditor) findViewById(R.id.neNumbers);
		ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
		edEmail = (EditText) findViewById(R.id.edEmail);
		edJabber = (EditText) findViewById(R.id.edJabber);
		edCompany = (EditText) findViewById(R.id.edCompany);
		View btDelete = findViewById(R.id.btDelete);

		mCurrentBitmap = null;
		if (savedInstanceState != null) {
			mCurrentBitmap = savedInstanceState.getParcelable(EXTRA_CURRENT_IMAGE);
			if (mCurrentBitmap != null) ivPhoto.setImageBitmap(mCurrentBitmap);
		}

		AccountManager accountManager = AccountManager.get(this);
		// Without an account of this app's type the screen closes at once, before the intent's
		// action is even read.
		if (accountManager.getAccountsByType(getString(R.string.account_type)).length == 0) {
			Toast.makeText(this, getString(R.string.account_not_found), Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// save later calls getIntent().getAction().equals(...), so an intent with no action is
		// turned away here.
		if (getIntent().getAction() == null) {
			finish();
			return;
		}

		// default fields
		if (getIntent().getAction().equals(Intent.ACTION_INSERT)) {
			if (getIntent().getExtras() != null) {
				String name = getIntent().getStringExtra(ContactsContract.Intents.Insert.NAME);
				String number = getIntent().getStringExtra(ContactsContract.Intents.Insert.PHONE);
				if (name != null) edFirstName.setText(name);
				if (number != null) {
					// The incoming number is added to the affected set so that its cached display
					// name is cleared once a save succeeds.
					numbers.setMainNumber(number);
					mAffectedNumbers.add(number);
				}
			}
			btDelete.setVisibility(View.GONE);
		} else if (getIntent().getAction().equals(Intent.ACTION_VIEW)) {
			contact = AndroidContactOperations.getRtuClientContact(this, getIntent().getData());

			edFirstName.setText(contact.firstName);
			edLastName.setText(contact.lastName);

			numbers.setMainNumber(contact.number);
			numbers.setAdditionalNumber(contact.additionalNumbers);

			edEmail.setText(contact.email);
			edJabber.setText(contact.jid);
			edCompany.setText(contact.company);

			// The full photo is preferred and the thumbnail is the fallback. Neither replaces the
			// photo restored from saved state (the one picked or deleted before recreation).
			if (savedInstanceState == null && contact.photo != null) {
				mCurrentBitmap = contact.photo;
				ivPhoto.setImageBitmap(mCurrentBitmap);
			} else if (savedInstanceState == null && contact.thumbnailPhoto != null) {
				mCurrentBitmap = contact.thumbnailPhoto;
				ivPhoto.setImageBitmap(mCurrentBitmap);
			}

			btDelete.setVisibility(View.VISIBLE);

			// The contact's numbers from before editing are recorded now. Cache entries for
			// numbers removed or changed in the form are then still cleared on save.
			mAffectedNumbers.add(contact.number);
			mAffectedNumbers.addAll(contact.additionalNumbers);
		}
	}

	public void onClick(View v) {
		if (v.getId() == R.id.ivPhoto) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.contacts_photo);
			if (mCurrentBitmap == null) {
				// Both item arrays are handled by onItemClickListener by index: 0 is the gallery,
				// 1 is the camera, and any other index deletes the photo.
				builder.setItems(R.array.select_photo_items, onItemClickListener);
			} else {
				builder.setItems(R.array.select_photo_items_with_delete, onItemClickListener);
			}
			final AlertDialog alert = builder.create();
			alert.show();
		} else if (v.getId() == R.id.btDelete) {
			// Deleting marks the raw contact and clears the display-name cache for its numbers,
			// then returns FLAG_DELETED to the caller.
			AndroidContactOperations.markToDeleteContact(this, contact.rawId);
			AndroidContactOperations.clearDisplayNameCacheByNumbers(mAffectedNumbers);
			mAffectedNumbers.clear();

			// return result
			Intent data = new Intent();
			data.putExtra(ContactDetailFragment.EXTRA_FLAG, ContactDetailFragment.FLAG_DELETED);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	private DialogInterface.OnClickListener onItemClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(final DialogInterface dialog, int item) {

			if (item == 0) {
				// from Gallery
				Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, SELECT_IMAGE_RETURN_CODE);
			} else if (item == 1) {
				// from Camera
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes the full-size image to this file in external storage, named
				// with the current time. On success, doCrop reads it back through the same Uri.
				mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "tmp_avatar_" +
						String.valueOf(System.currentTimeMillis()) + ".jpg"));
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
				try {
					intent.putExtra("return-data", true);
					startActivityForResult(intent, TAKE_PICTURE_RETURN_CODE);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				// delete
				mCurrentBitmap = null;
				ivPhoto.setImageResource(R.drawable.ic_contact_picture_180_holo_light);
			}
			dialog.dismiss();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, and mImageCaptureUri keeps its last value.
		if (resultCode != RESULT_OK) return;

		switch (requestCode) {
			case TAKE_PICTURE_RETURN_CODE:
				doCrop();
				break;
			case SELECT_IMAGE_RETURN_CODE:
				// The gallery's Uri replaces the capture Uri, so both cropping paths read the
				// picked image.
				mImageCaptureUri = data.getData();
				doCrop();
				break;
			case CROP_IMAGE_RETURN_CODE:
				System.gc();
				// The crop app returns the bitmap under "data" because doCrop asked for
				// return-data. The temporary file is deleted even when no extras arrive.
				Bundle extras = data.getExtras();
				if (extras != null) {
					Bitmap photo = extras.getParcelable("data");
					mCurrentBitmap = photo;
					ivPhoto.setImageBitmap(photo);
				}
				deleteTempImageFile();
				break;
		}
	}

	private void doCrop() {
		final ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();

		// Only apps that answer this crop action for image types are listed. With none installed,
		// a toast is shown and no chooser appears.
		final Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");

		List<ResolveInfo> list = this.getPackageManager().queryIntentActivities(intent, 0);

		int size = list.size();

		if (size == 0) {
			Toast.makeText(this, R.string.cant_find_crop_app, Toast.LENGTH_SHORT).show();
			mIsCropDialogWasShown = false;
			return;
		} else {
			intent.setData(mImageCaptureUri);

			// The crop apps are asked for a 128×128 square, scaled to fit and returned in the
			// result data, which matches the size the built-in crop produces.
			intent.putExtra("outputX", 128);
			intent.putExtra("outputY", 128);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("scale", true);
			intent.putExtra("return-data", true);

			for (ResolveInfo res : list) {
				final CropOption co = new CropOption();

				co.title = this.getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
				co.icon = this.getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
				// Each app gets its own copy of the base intent, made explicit with that app's
				// component, so the options do not share one intent.
				co.appIntent = new Intent(intent);
				co.appIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

				cropOptions.add(co);
			}

			// The "no crop" option is appended last and has no appIntent. The dialog recognises it
			// only by that last position.
			CropOption co = new CropOption();
			co.title = getResources().getString(R.string.no_crop);
			co.icon = getResources().getDrawable(R.drawable.ic_launcher);
			cropOptions.add(co);

			final CropOptionAdapter adapter = new CropOptionAdapter(getApplicationContext(), cropOptions);

			createCropDialogAndShow(cropOptions, adapter);
		}
	}

	private void createCropDialogAndShow(final ArrayList<CropOption> cropOptions, final CropOptionAdapter adapter) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.choose_crop_app);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int item) {
				// The last item is the built-in crop; any other item starts the matching app's
				// intent.
				if (item == cropOptions.size() - 1) {
					System.gc();
					Bitmap finalBitmap = null;

					try {
						InputStream in = getContentResolver().openInputStream(mImageCaptureUri);
						BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(in, false);
						in.close();

						int w = decoder.getWidth();
						int h = decoder.getHeight();

						// The crop takes the centred square whose side is the shorter dimension.
						// For example, w=300 and h=500 give Rect(0, 100, 300, 400), and w=800 and
						// h=600 give Rect(100, 0, 700, 600).
						if (w < h)
							finalBitmap = decoder.decodeRegion(new Rect(0, h / 2 - w / 2, w, h / 2 + w / 2), null);
						else
							finalBitmap = decoder.decodeRegion(new Rect(w / 2 - h / 2, 0, w / 2 + h / 2, h), null);
						decoder.recycle();

					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					System.gc();

					if (finalBitmap != null) {
						// The square is scaled to 128×128, the same size requested from the
						// external crop apps.
						finalBitmap = Bitmap.createScaledBitmap(finalBitmap, 128, 128, true);

						// testing Orientation
						try {
							// A gallery's content Uri is no file: its EXIF is read from the stream
							// where the platform can (API 24).
							final ExifInterface exif;
							if (Build.VERSION.SDK_INT >= 24) {
								InputStream in = getContentResolver().openInputStream(mImageCaptureUri);
								exif = new ExifInterface(in);
								in.close();
							} else {
								exif = new ExifInterface(mImageCaptureUri.getPath());
							}

							// The orientation comes from the source image and is applied to the
							// cropped bitmap. Only the 90, 180 and 270 rotation tags are handled;
							// every other value leaves the bitmap unchanged.
							final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
							switch (orientation) {
								case ExifInterface.ORIENTATION_NORMAL:
									// no need rotate
									break;
								case ExifInterface.ORIENTATION_ROTATE_180:
									finalBitmap = Utils.rotateImage(finalBitmap, 180);
									break;
								case ExifInterface.ORIENTATION_ROTATE_270:
									finalBitmap = Utils.rotateImage(finalBitmap, 270);
									break;
								case ExifInterface.ORIENTATION_ROTATE_90:
									finalBitmap = Utils.rotateImage(finalBitmap, 90);
									break;
								default:
									break;
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						// end testing

						mCurrentBitmap = finalBitmap;

						ivPhoto.setImageBitmap(finalBitmap);
						deleteTempImageFile();
					} else {
						// If decoding failed, the photo is cleared and the placeholder is shown
						// instead of keeping the previous photo.
						mCurrentBitmap = null;
						ivPhoto.setImageResource(R.drawable.ic_contact_picture_180_holo_light);
					}
				} else {
					startActivityForResult(cropOptions.get(item).appIntent, CROP_IMAGE_RETURN_CODE);
				}
				mIsCropDialogWasShown = false;
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mImageCaptureUri != null) deleteTempImageFile();
				mIsCropDialogWasShown = false;
			}
		});

		final AlertDialog alert = builder.create();
		alert.show();
		// The flag is set only after show(), so it is true exactly while the chooser is on screen.
		mIsCropDialogWasShown = true;
	}

	private class CropOptionAdapter extends ArrayAdapter<CropOption> {
		private ArrayList<CropOption> mOptions;
		private LayoutInflater mInflater;

		public CropOptionAdapter(Context context, ArrayList<CropOption> options) {
			super(context, R.layout.crop_selector, options);
			mOptions = options;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup group) {
			// A recycled row view is reused. A null entry in the list yields a null view.
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.crop_selector, null);

			CropOption item = mOptions.get(position);

			if (item != null) {
				((ImageView) convertView.findViewById(R.id.iv_icon)).setImageDrawable(item.icon);
				((TextView) convertView.findViewById(R.id.tv_name)).setText(item.title);

				return convertView;
			}

			return null;
		}
	}

	private class CropOption {
		public CharSequence title;
		public Drawable icon;
		public Intent appIntent;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.new_contact, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item other than cancel saves the form.
		if (item.getItemId() == R.id.menu_cancel)
			finish();
		else
			save();
		return true;
	}

	private void deleteTempImageFile() {
		// Nothing happens if no file exists at the Uri's path.
		final File file = new File(mImageCaptureUri.getPath());
		if (file.exists()) file.delete();
	}

	private void save() {

		final String firstName = edFirstName.getText().toString();
		final String lastName = edLastName.getText().toString();
		final String company = edCompany.getText().toString();
		String number = numbers.getMainNumber();
		final String email = edEmail.getText().toString();
		final String jabber = edJabber.getText().toString();

		// if main phone number is empty - move first additional number to main
		if (number.equals("") && numbers.getAdditionalNumbers().size() != 0 && !numbers.getAdditionalNumbers().get(0).equals("")) {
			numbers.setMainNumber(numbers.getAdditionalNumbers().get(0));
			number = numbers.getAdditionalNumbers().get(0);
			List<EditText> edNumbers = numbers.getAllViews();
			for (int i = 1; i < edNumbers.size(); i++) {
				if (!edNumbers.get(i).getText().toString().equals("")) {
					edNumbers.get(i).setText("");
					break;
				}
			}
		}

		// Validation runs after the move, so a promoted additional number satisfies the
		// empty-main-number check.
		String showMessage = getCheckInputErrorString();
		if (showMessage != null) {
			Utils.showAlert(this, showMessage);
		} else {
			if (getIntent().getAction().equals(Intent.ACTION_INSERT)) {
				// If creation fails, a toast is shown and the screen stays with the entered data.
				final RtuClientContact contact = new RtuClientContact(firstName, lastName, number, mCurrentBitmap, email, jabber, company,
						numbers.getAdditionalNumbers());

				RtuLog.d("save contact: " + contact);
				final Uri uri = AndroidContactOperations.createContact(this, contact, false);
				if (uri == null) {
					Toast.makeText(this, R.string.error_during_contact_creation, Toast.LENGTH_LONG).show();
					return;
				} else {
					// After a successful insert, the cached display names for every new number,
					// plus any number that arrived with the intent, are cleared.
					mAffectedNumbers.add(number);
					mAffectedNumbers.addAll(numbers.getAdditionalNumbers());
					AndroidContactOperations.clearDisplayNameCacheByNumbers(mAffectedNumbers);
					mAffectedNumbers.clear();

					startActivity(new Intent(this, ContactDetailActivity.class).setData(uri));
				}
			} else if (getIntent().getAction().equals(Intent.ACTION_VIEW)) {
				RtuLog.d("update with jabber " + jabber + " email " + email);

				// The old values are copied before update changes the contact, because the
				// cache-clearing checks below compare them with the new ones.
				String oldNumber = contact.number, oldFirstName = contact.firstName, oldLastName = contact.lastName;

				contact.update(firstName, lastName, number, mCurrentBitmap, email, jabber, company, numbers.getAdditionalNumbers());

				contact.mark = 1002;

				AndroidContactOperations.updateContact(this, contact);

				mAffectedNumbers.add(number);
				mAffectedNumbers.addAll(numbers.getAdditionalNumbers());
				AndroidContactOperations.clearDisplayNameCacheByNumbers(mAffectedNumbers);
				// Editing can change the photo, so the image cache is cleared for every affected
				// number, not only the name cache.
				AndroidContactOperations.clearImageUriCacheByNumbers(mAffectedNumbers);
				mAffectedNumbers.clear();

				// if main number changed, clear image cache for both old and new numbers
				if (oldNumber != null && number != null && !oldNumber.equals(number)) {
					AndroidContactOperations.clearImageUriCacheByNumber(oldNumber);
					AndroidContactOperations.clearImageUriCacheByNumber(number);
				}

				// if first or last name changed - clear display name cache
				if (!firstName.equals(oldFirstName) || !lastName.equals(oldLastName)) {
					AndroidContactOperations.clearDisplayNameCacheByNumber(oldNumber);
					AndroidContactOperations.clearDisplayNameCacheByNumber(number);
				}
			}

			// return result
			Intent data = new Intent();
			// FLAG_EDITED is returned after both a successful insert and an update.
			data.putExtra(ContactDetailFragment.EXTRA_FLAG, ContactDetailFragment.FLAG_EDITED);
			setResult(RESULT_OK, data);

			finish();
		}
	}

	private String getCheckInputErrorString() {
		// The checks run in a fixed order: main number, then name or company, then email, then
		// jabber. Only the first failing message is returned.
		if (TextUtils.isEmpty(numbers.getMainNumber())) {
			return getString(R.string.empty_phone_number_error_string);
		} else if (!TextUtils.isEmpty(numbers.getMainNumber()) && TextUtils.isEmpty(edFirstName.getText().toString())
				&& TextUtils.isEmpty(edLastName.getText().toString()) && TextUtils.isEmpty(edCompany.getText().toString())) {
			return getString(R.string.empty_name_or_company_error_string);
		}

		else if (!validateEmailField(edEmail)) return getString(R.string.wrong_email_format_error_string);
		else if (!validateEmailField(edJabber)) return getString(R.string.wrong_jabber_format_error_string);
		else
			return null;

	}

	private boolean validateEmailField(EditText editText) {
		// An empty field passes. A non-empty one must fully match Patterns.EMAIL_ADDRESS, and the
		// jabber field is checked with the same pattern.
		if (!TextUtils.isEmpty(editText.getText().toString())) {
			Pattern pattern = Patterns.EMAIL_ADDRESS;
			if (!pattern.matcher(editText.getText().toString()).matches()) {
				return false;
			}
		}
		return true;
	}
}
