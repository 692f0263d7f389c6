/*
 * Drives a phone dialpad screen in which key presses edit the number field at the caret or
 * selection. Every text change restarts a contacts loader that filters phone numbers by the typed
 * text, and checkData shows the result as one matched contact, a match count with a picker dialog,
 * or an add-to-contacts prompt. Digit and delete presses also send a rate lookup through the
 * vendor API, and its answer comes back as a softphone event that is shown only while the field
 * still holds the number that was asked about. mTextNumber mirrors the field text and feeds both
 * the query and the edit helpers. The fragment stays subscribed to softphone events for its whole
 * life to refresh the voicemail key and video button, while the rate listener is subscribed only
 * for each view's lifetime.
 */
package ru.beldavo.rtuprototype;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.auth.AuthService;
import ru.beldavo.rtuprototype.auth.vendor.ApiCallFactory;
import ru.beldavo.rtuprototype.auth.vendor.VendorConfig;
import ru.beldavo.rtuprototype.call.widget.DialpadButton;
import ru.beldavo.rtuprototype.common.Attribute;
import ru.beldavo.rtuprototype.common.ListImageLoader;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.SoftphoneEventListener;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.integration.InsertNewContact;

public class DialerFragment extends SherlockFragment implements
		View.OnClickListener, TextWatcher, View.OnLongClickListener,
		LoaderManager.LoaderCallbacks<Cursor>, DialogInterface.OnClickListener,
		SoftphoneEventListener {

	/**
	 * Constants for the one query against the phone-number table; the column index constants at
	 * the end must follow the order of PROJECTION.
	 */
	public interface ContactsQuery {

		// An identifier for the loader
		final static int QUERY_ID = 1;

		// A content URI for the Contacts table
		Uri CONTENT_URI = Phone.CONTENT_URI;

		// The search/filter query Uri
		Uri FILTER_URI = Phone.CONTENT_FILTER_URI;

		// The selection clause for the CursorLoader query. The search criteria
		// defined here
		// restrict results to contacts that have a display name.
		// Notice that the search on the string provided by the user is
		// implemented by appending
		// the search string to CONTENT_FILTER_URI.
		@SuppressLint("InlinedApi")
		final static String SELECTION = Contacts.DISPLAY_NAME + "<>''";

		// The desired sort order for the returned Cursor. In Android 3.0 and
		// later, the
		// primary sort key allows for localization. In earlier versions,. use
		// the display
		// name as the sort key.
		@SuppressLint("InlinedApi")
		final static String SORT_ORDER = Utils.hasHoneycomb() ? Contacts.SORT_KEY_PRIMARY
				: Contacts.DISPLAY_NAME;

		// The query projection (columns to fetch from the provider)
		@SuppressLint("InlinedApi")
		final static String[] PROJECTION = {

		Phone._ID,

		Phone.LOOKUP_KEY,

		Utils.hasHoneycomb() ? Phone.DISPLAY_NAME_PRIMARY
				: Phone.DISPLAY_NAME,
				Phone.NUMBER,

				Utils.hasHoneycomb() ? Phone.PHOTO_THUMBNAIL_URI
						: Phone.CONTACT_ID,
				SORT_ORDER,
		};

		// The query column numbers which map to each value in the projection
		final static int ID = 0;
		final static int LOOKUP_KEY = 1;
		final static int DISPLAY_NAME = 2;
		final static int PHONE = 3;
		/**
		 * Before Honeycomb this column holds the contact id rather than a thumbnail URI, and
		 * loadContactPhotoThumbnail builds the photo URI from that id.
		 */
		final static int PHOTO_THUMBNAIL_DATA = 4;
		/**
		 * Index 5 is the SORT_ORDER column, which the adapter's AlphabetIndexer reads to place
		 * rows into letter sections.
		 */
		final static int SORT_KEY = 5;

	}

	private static final String TAG = "DialerFragment";
	private EditText mEdNumber;
	ImageButton btDel;
	private TextView tvCdrInfo;
	private ProgressBar pbCdr;
	LinearLayout llAddToContacts;
	RelativeLayout rlMatchedContact;
	TextView tvMatchedName;
	TextView tvMatchedNumber;
	TextView tvMatchedCount;
	ImageView ibViewList;
	View vDivider;
	ImageView ivAvatar;
	LinearLayout mMatchContactLayout;
	/**
	 * Loads avatars for the matched-contact bar and the picker rows; processBitmap hands each URI
	 * to loadContactPhotoThumbnail.
	 */
	private ListImageLoader mImageLoader;
	private ContactsAdapter mAdapter;
	/**
	 * Posts the delayed loader restart scheduled in onResume; onPause removes it again.
	 */
	Handler mHandler = new Handler();

	/**
	 * Restarting the loader makes onCreateLoader build a new query from the current mTextNumber.
	 */
	Runnable mRestartReloaderTask = new Runnable() {
		@Override
		public void run() {
			getLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null,
					DialerFragment.this);
		}
	};

	private SoftphoneManager mSoftphoneManager;
	/**
	 * Number dialled by a long press on key 1; it is empty whenever the profile has no voicemail
	 * number.
	 */
	private String mVoiceMailNumber = "";
	private DialpadButton mButton1;

	/**
	 * Always hides the progress bar; a null errMsg hides the rate line as well, while any other
	 * value is shown in its place.
	 */
	private void hideCdr(String errMsg) {
		pbCdr.setVisibility(View.GONE);
		if (errMsg == null) {
			tvCdrInfo.setVisibility(View.GONE);
		} else {
			tvCdrInfo.setVisibility(View.VISIBLE);
			tvCdrInfo.setText(errMsg);
		}
	}

	/**
	 * Called with all nulls right after a request is sent, which only shows the spinner, since the
	 * trimmed field can never equal null. With a real response it writes destination and rate only
	 * if the trimmed field still equals the number answered, so answers for an older prefix are
	 * dropped; for example, a response for 7495 while the field holds 74951 changes nothing.
	 */
	private void showCdr(String number, String destination, String rate) {
		if (number == null) {
			pbCdr.setVisibility(View.VISIBLE);
		}
		if (mEdNumber.getText().toString().trim().equals(number)
				&& getActivity() != null) {
			tvCdrInfo.setText(getActivity().getString(R.string.vendor_cdr_fmt,
					destination, rate));
			tvCdrInfo.setVisibility(View.VISIBLE);
			pbCdr.setVisibility(View.GONE);
		}
	}

	/**
	 * The subscription made here lasts until onDestroy. The loader starts from the initial empty
	 * mTextNumber.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSoftphoneManager = SoftphoneManager.get(getActivity());
		mSoftphoneManager.getEventManager().subscribe(this);
		setHasOptionsMenu(true);

		mAdapter = new ContactsAdapter(getActivity());
		Drawable defaultAvatar = getResources().getDrawable(
				R.drawable.ic_contact_picture_holo_light);

		mImageLoader = new ListImageLoader(getActivity(), defaultAvatar) {
			@Override
			protected Bitmap processBitmap(Object data) {
				return loadContactPhotoThumbnail((Uri) data);
			}
		};
		getLoaderManager().initLoader(ContactsQuery.QUERY_ID, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialer_tab, container, false);

		// The non-commercial notice is removed when the resource integer is 0.
		if (getResources().getInteger(R.integer.show_noncommercial_text) == 0) {
			View tvNCT = v.findViewById(R.id.tvNCV);
			tvNCT.setVisibility(View.GONE);
		}

		DialpadButton bt0 = (DialpadButton) v.findViewById(R.id.zero);
		bt0.setOnClickListener(this);
		// A long press on 0 inserts "+" (see onLongClick).
		bt0.setOnLongClickListener(this);

		mButton1 = (DialpadButton) v.findViewById(R.id.one);
		mButton1.setOnClickListener(this);
		// The voicemail icon starts out visible; updateVoiceMailView hides it again when the
		// profile has no voicemail number.
		mButton1.setVoiceMailIconVisibility(true);

		DialpadButton bt2 = (DialpadButton) v.findViewById(R.id.two);
		bt2.setOnClickListener(this);

		DialpadButton bt3 = (DialpadButton) v.findViewById(R.id.three);
		bt3.setOnClickListener(this);

		DialpadButton bt4 = (DialpadButton) v.findViewById(R.id.four);
		bt4.setOnClickListener(this);

		DialpadButton bt5 = (DialpadButton) v.findViewById(R.id.five);
		bt5.setOnClickListener(this);

		DialpadButton bt6 = (DialpadButton) v.findViewById(R.id.six);
		bt6.setOnClickListener(this);

		DialpadButton bt7 = (DialpadButton) v.findViewById(R.id.seven);
		bt7.setOnClickListener(this);

		DialpadButton bt8 = (DialpadButton) v.findViewById(R.id.eight);
		bt8.setOnClickListener(this);

		DialpadButton bt9 = (DialpadButton) v.findViewById(R.id.nine);
		bt9.setOnClickListener(this);

		DialpadButton bt_star = (DialpadButton) v.findViewById(R.id.star);
		bt_star.setOnClickListener(this);

		DialpadButton bt_pound = (DialpadButton) v.findViewById(R.id.pound);
		bt_pound.setOnClickListener(this);

		btDel = (ImageButton) v.findViewById(R.id.btDel);
		btDel.setOnClickListener(this);
		btDel.setOnLongClickListener(this);
		// The delete key stays hidden until the field has text; onTextChanged toggles it.
		btDel.setVisibility(View.INVISIBLE);

		View btCallAudio = v.findViewById(R.id.btCallAudio);
		View btCallVideo = v.findViewById(R.id.btCallVideo);
		btCallAudio.setOnClickListener(this);
		btCallVideo.setOnClickListener(this);

		mMatchContactLayout = (LinearLayout) v
				.findViewById(R.id.matchContactLayout);

		mEdNumber = (EditText) v.findViewById(R.id.edNumber);
		mEdNumber.addTextChangedListener(this);
		// TYPE_NULL keeps the soft keyboard from opening so that digits come only from the
		// dialpad, and the long-click listener consumes long presses so the field's own long-press
		// handling does not run.
		mEdNumber.setInputType(InputType.TYPE_NULL);
		mEdNumber.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});

		// The profile is read later by onResume and updateVoiceMailView.
		if (mSoftphoneManager.getProfile() == null) {
			mSoftphoneManager.loadProfile();
		}

		llAddToContacts = (LinearLayout) v.findViewById(R.id.llAddToContacts);
		llAddToContacts.setOnClickListener(this);

		rlMatchedContact = (RelativeLayout) v
				.findViewById(R.id.rlMatchedContact);
		tvMatchedName = (TextView) v.findViewById(R.id.tvMatchedName);
		tvMatchedNumber = (TextView) v.findViewById(R.id.tvMatchedNumber);
		vDivider = v.findViewById(R.id.view1);
		ivAvatar = (ImageView) v.findViewById(R.id.ivAvatar);
		tvMatchedName.setOnClickListener(this);
		tvMatchedNumber.setOnClickListener(this);
		ivAvatar.setOnClickListener(this);
		tvMatchedCount = (TextView) v.findViewById(R.id.tvCount);
		ibViewList = (ImageView) v.findViewById(R.id.ibViewList);
		ibViewList.setOnClickListener(this);
		tvMatchedCount.setOnClickListener(this);

		tvCdrInfo = (TextView) v.findViewById(R.id.tvCdrInfo);
		pbCdr = (ProgressBar) v.findViewById(R.id.pbCdr);
		hideCdr(null);
		// Only rate responses pass mFilter; onDestroyView unsubscribes this listener so it does
		// not touch the views of a destroyed layout.
		mSoftphoneManager.getEventManager().subscribe(mEventListener, mFilter);

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mSoftphoneManager.getEventManager().unsubscribe(mEventListener);
	}

	/**
	 * Digits 0 to 9 and delete start a rate lookup for the new text, while * and # only edit it.
	 * After every click the field is compared with a fixed service code, so the key press that
	 * completes that code toggles trace logging and clears the field.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.one:
			addToText("1");
			performCdrRequest();
			break;
		case R.id.two:
			addToText("2");
			performCdrRequest();
			break;
		case R.id.three:
			addToText("3");
			performCdrRequest();
			break;
		case R.id.four:
			addToText("4");
			performCdrRequest();
			break;
		case R.id.five:
			addToText("5");
			performCdrRequest();
			break;
		case R.id.six:
			addToText("6");
			performCdrRequest();
			break;
		case R.id.seven:
			addToText("7");
			performCdrRequest();
			break;
		case R.id.eight:
			addToText("8");
			performCdrRequest();
			break;
		case R.id.nine:
			addToText("9");
			performCdrRequest();
			break;
		case R.id.star:
			addToText("*");
			break;
		case R.id.zero:
			addToText("0");
			performCdrRequest();
			break;
		case R.id.pound:
			addToText("#");
			break;

		case R.id.btDel:
			deleteText();
			performCdrRequest();
			break;
		case R.id.llAddToContacts:
			// The current field text is passed as the "phone" extra to the contact insert screen.
			Intent add = new Intent(getActivity(), InsertNewContact.class)
					.setAction(Intent.ACTION_INSERT);
			String phone = mEdNumber.getText().toString();
			add.putExtra("phone", phone);
			startActivity(add);
			break;
		// Tapping the matched contact copies its number into the field with the caret at the end;
		// setText fires onTextChanged, so the query runs again.
		case R.id.tvMatchedName:
		case R.id.tvMatchedNumber:
		case R.id.ivAvatar:
			String number = tvMatchedNumber.getText().toString();
			if (!number.isEmpty()) {
				mEdNumber.setText(number);
				mEdNumber.setSelection(number.length());
			}
			break;
		case R.id.ibViewList:
		case R.id.tvCount:
			// The dialog lists the loader's current rows through mAdapter, and the chosen row is
			// handled by onClick(DialogInterface, int).
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());
			builder.setTitle(getString(R.string.search_result));
			builder.setCancelable(true);
			builder.setAdapter(mAdapter, this);
			AlertDialog alert = builder.create();
			alert.show();
			break;
		case R.id.btCallAudio:
			performCall(false);
			break;
		case R.id.btCallVideo:
			performCall(true);
			break;
		}

		// The comparison ignores case.
		if (mEdNumber.getText().toString().equalsIgnoreCase("*#26011788#")) {
			if (!RtuLog.traceEnabled()) {
				mSoftphoneManager.getReportManager().startTraceLog();
				Utils.showAlert(getActivity(), "Trace enabled!");
			} else {
				Utils.showAlert(getActivity(), "Trace disabled!");
				mSoftphoneManager.getReportManager().stopTraceLog();
			}
			mEdNumber.setText("");
		}
	}

	/**
	 * An empty field is filled with the call manager's last number instead of placing a call, so
	 * the second press dials it; addToText ignores a null last number. Otherwise the field is
	 * cleared only when pendingCall returns true, which keeps the number after a refusal.
	 */
	private void performCall(boolean video) {
		if (mEdNumber.getText().toString().isEmpty()) {
			addToText(mSoftphoneManager.getCallManager().getLastNumber());
		} else {
			if (mSoftphoneManager.getCallManager().pendingCall(
					mEdNumber.getText().toString(), getActivity(), true, video))
				mEdNumber.setText("");
		}
	}

	private final IntentFilter mFilter = new IntentFilter(
			"Api.agnostic.cdr.ACTION.RESPONSE");
	/**
	 * An error shows the response's message, or the default text when there is none and the
	 * fragment is attached; if both are missing the null makes hideCdr hide the line. A success
	 * passes number, destination and rate on to showCdr, which checks whether they still match.
	 */
	private final SoftphoneEventListener mEventListener = new SoftphoneEventListener() {
		@Override
		public void onNewEvent(int eventType, Intent data) {
			boolean isError = data.getBooleanExtra(
					"Api.agnostic.common.EXTRA.out.is_error", false);
			if (isError) {
				String errMsg = data
						.getStringExtra("Api.agnostic.common.EXTRA.out.error_message");
				if (errMsg == null && getActivity() != null)
					errMsg = getActivity().getString(
							R.string.vendor_cdr_default_error_msg);
				hideCdr(errMsg);
			} else {
				showCdr(data.getStringExtra("Api.agnostic.cdr.EXTRA.inout.number"),
						data.getStringExtra("Api.agnostic.cdr.EXTRA.out.destination"),
						data.getStringExtra("Api.agnostic.cdr.EXTRA.out.rate"));
			}
		}
	};

	/**
	 * VendorConfig decides from the trimmed number whether a lookup applies. If it does, an API
	 * intent carrying the number goes to AuthService and the spinner is shown; if not, the rate
	 * line is hidden so an old rate does not stay on screen. Nothing happens while the fragment is
	 * detached.
	 */
	private void performCdrRequest() {
		if (getActivity() != null) {
			final String number = mEdNumber.getText().toString().trim();
			if (VendorConfig.getInstance(getActivity()).isCdrEnabledForNumber(
					number)) {
				ApiCallFactory factory = VendorConfig.getInstance(getActivity())
						.getApiCallFactory();
				Intent intent = factory.createApiCallIntent("Api.agnostic.cdr.ACTION",
						new Attribute.StringAttribute(
								"Api.agnostic.cdr.EXTRA.inout.number", number));
				AuthService.start(getActivity(), intent);
				showCdr(null, null, null);// pb show
			} else {
				hideCdr(null);
			}
		}
	}

	/**
	 * Edits mTextNumber using the field's selection. With a collapsed caret it removes the
	 * character before the caret, so "123" with the caret at 2 becomes "13" with the caret at 1.
	 * With a range selected it removes the range and leaves the caret at the range's start. A
	 * caret at 0 or empty text does nothing.
	 */
	private void deleteText() {
		if (!mTextNumber.isEmpty()) {
			int selStart = mEdNumber.getSelectionStart();
			int selEnd = mEdNumber.getSelectionEnd();
			if (selStart == selEnd) {
				if (selStart == 0)
					return;
				mTextNumber = mTextNumber.substring(0, selStart - 1)
						+ mTextNumber.substring(selStart, mTextNumber.length());
			} else {
				mTextNumber = mTextNumber.substring(0, selStart)
						+ mTextNumber.substring(selEnd, mTextNumber.length());
			}
			// setText fires onTextChanged, which copies the text back into mTextNumber, and it
			// resets the selection, so the caret is restored afterwards from the positions taken
			// before the edit.
			mEdNumber.setText(mTextNumber);
			if (selStart != 0) {
				if (selStart == selEnd) {
					mEdNumber.setSelection(selStart - 1);
				} else {
					mEdNumber.setSelection(selStart);
				}
			} else {
				mEdNumber.setSelection(selStart);
			}
		}

	}

	/**
	 * Replaces the selection with num, or inserts num at the caret, and puts the caret after it.
	 * For example, "1234" with "23" selected plus "9" gives "194" with the caret at 2. A null num
	 * is ignored. mTextNumber must match the field text, because the indices come from the field.
	 */
	private void addToText(String num) {
		if (num == null)
			return;
		int selStart = mEdNumber.getSelectionStart();
		int selEnd = mEdNumber.getSelectionEnd();

		StringBuilder text = new StringBuilder();
		text.append(mTextNumber.subSequence(0, selStart));
		text.append(num);
		text.append(mTextNumber.subSequence(selEnd, mTextNumber.length()));
		mEdNumber.setText(text.toString());
		mEdNumber.setSelection(num.length() + selStart);
	}

	/**
	 * After the clear the caret sits at 0, so the result is exactly num with the caret at its end,
	 * or an empty field if num is null.
	 */
	public void setEditNumber(String num) {
		mEdNumber.setText("");
		addToText(num);
	}

	/**
	 * Copy of the field text, updated by onTextChanged and onResume and read by onCreateLoader,
	 * checkData and the edit helpers.
	 */
	private String mTextNumber = "";

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * Every change restarts the contacts query at once with the new filter text; the delete key is
	 * visible only while there is text.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		mTextNumber = s.toString();
		getLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null, this);
		if (mTextNumber.length() > 0) {
			btDel.setVisibility(View.VISIBLE);
		} else {
			btDel.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * A long press on delete clears the field. The method returns true for every view, so the long
	 * press is consumed and no click follows it.
	 */
	@Override
	public boolean onLongClick(View v) {
		if (v.getId() == R.id.btDel) {
			mEdNumber.setText("");
		} else if (v.getId() == R.id.zero) {
			addToText("+");
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Drops a delayed loader restart that has not run yet.
		mHandler.removeCallbacks(mRestartReloaderTask);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The match bar is 70 dp tall when the font scale is above 1.21 and 60 dp otherwise.
		// mTextNumber is synced with the field, and the query is rerun 3000 ms later.
		if (getUserVisibleHint() && isAdded()) {
			if (getResources().getConfiguration().fontScale > 1.21) {
				mMatchContactLayout.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, Utils
								.dipToPixels(getActivity(), 70)));
			} else {
				mMatchContactLayout.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, Utils
								.dipToPixels(getActivity(), 60)));
			}

			mTextNumber = mEdNumber.getText().toString();
			mHandler.postDelayed(mRestartReloaderTask, 3000);
		}

		updateVideoButton();

		// The voicemail key is refreshed only once account info has loaded; event 1010 in
		// onNewEvent covers later changes.
		if (mSoftphoneManager.getProfile() != null && mSoftphoneManager.getProfile().getAccountInfo() != null)
			updateVoiceMailView();
	}
	
	/**
	 * Shows or hides the video call button and its divider according to videoAvailable. The
	 * divider is null-checked, and nothing happens while there is no view.
	 */
	private void updateVideoButton() {
		if (!isAdded() || getView() == null)
			return;
		View btCallVideo = getView().findViewById(R.id.btCallVideo);
		View ivAudioVideoCallDivider = getView().findViewById(R.id.ivAudioVideoCallDivider);
		if (!mSoftphoneManager.videoAvailable()) {
			if (ivAudioVideoCallDivider != null)
				ivAudioVideoCallDivider.setVisibility(View.GONE);
			btCallVideo.setVisibility(View.GONE);
		} else {
			if (ivAudioVideoCallDivider != null)
				ivAudioVideoCallDivider.setVisibility(View.VISIBLE);
			btCallVideo.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * On Honeycomb and later the argument is already the thumbnail URI. Earlier, it holds the
	 * contact id, which is appended to the contacts URI followed by the photo directory. Returns
	 * null when there is no photo file or the fragment is detached.
	 */
	private Bitmap loadContactPhotoThumbnail(Uri phoneUri) {
		if (!isAdded()) {
			return null;
		}
		if (getActivity() == null)
			return null;
		Bitmap bitmap = null;
		// Opens a stream to the thumbnail and decodes it.
		try {
			Uri photoUri = phoneUri;
			if (!Utils.hasHoneycomb()) {
				photoUri = Uri.withAppendedPath(Uri.withAppendedPath(
						Contacts.CONTENT_URI, phoneUri.toString()),
						Contacts.Photo.CONTENT_DIRECTORY);
			}
			InputStream in = getActivity().getContentResolver()
					.openInputStream(photoUri);
			bitmap = ListImageLoader.decodeBitmapFromStream(in);
		} catch (FileNotFoundException e) {
			;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Appends the encoded mTextNumber to the phone filter URI, so the provider matches phone rows
	 * against the typed text. Only rows with a non-empty display name are kept, sorted by
	 * SORT_ORDER. Any other id is logged and yields a null loader.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// If this is the loader for finding contacts in the Contacts Provider
		Loader<Cursor> loader = null;
		if (id == ContactsQuery.QUERY_ID) {

			Uri contentUri;

			if (mTextNumber == null) {
				contentUri = ContactsQuery.CONTENT_URI;
			} else {
				contentUri = Uri.withAppendedPath(ContactsQuery.FILTER_URI,
						Uri.encode(mTextNumber));
			}
			loader = new CursorLoader(getActivity(), contentUri,
					ContactsQuery.PROJECTION, ContactsQuery.SELECTION, null,
					ContactsQuery.SORT_ORDER);
		} else {
			Log.e(TAG, "onCreateLoader - incorrect ID provided (" + id + ")");
		}
		return loader;
	}

	/**
	 * Swaps the cursor into the adapter and picks one of four states. Text with no match shows the
	 * add-to-contacts prompt, and no text with no match hides both areas. Text with matches shows
	 * one row; any other case is logged and hides both. With selectedPosition at -1 the first row
	 * is shown, and when there is more than one match the count and list button appear too, so 3
	 * matches for "12" shows the first row and "3". A chosen position shows that row with no
	 * count.
	 */
	private void checkData(Cursor cursor, int selectedPosition) {
		mAdapter.swapCursor(cursor);
		// A null cursor counts as zero matches.
		int count = cursor != null ? cursor.getCount() : 0;
		tvMatchedCount.setText(String.valueOf(count));
		if (count == 0 && !mTextNumber.isEmpty()) {
			rlMatchedContact.setVisibility(View.GONE);
			llAddToContacts.setVisibility(View.VISIBLE);
		} else if (count == 0 && mTextNumber.isEmpty()) {
			rlMatchedContact.setVisibility(View.GONE);
			llAddToContacts.setVisibility(View.GONE);
		} else if (count > 0 && !mTextNumber.isEmpty()) {
			rlMatchedContact.setVisibility(View.VISIBLE);
			llAddToContacts.setVisibility(View.GONE);
			if (count == 1 || selectedPosition != -1) {
				vDivider.setVisibility(View.INVISIBLE);
				tvMatchedCount.setVisibility(View.GONE);
				ibViewList.setVisibility(View.GONE);
			} else {
				vDivider.setVisibility(View.VISIBLE);
				tvMatchedCount.setVisibility(View.VISIBLE);
				ibViewList.setVisibility(View.VISIBLE);
			}
			// The cursor is positioned before any columns are read.
			if (selectedPosition == -1)
				cursor.moveToFirst();
			else if (cursor.getCount() >= selectedPosition)
				cursor.moveToPosition(selectedPosition);
			String photoData = cursor
					.getString(ContactsQuery.PHOTO_THUMBNAIL_DATA);
			String name = cursor.getString(ContactsQuery.DISPLAY_NAME);
			String number = cursor.getString(ContactsQuery.PHONE);
			// With no thumbnail value, null is passed to the image loader for this avatar.
			if (photoData != null) {
				mImageLoader.displayImage(Uri.parse(photoData), ivAvatar);
			} else {
				mImageLoader.displayImage(null, ivAvatar);
			}
			if (name != null && !name.isEmpty()) {
				tvMatchedName.setText(name);
			} else {
				tvMatchedName.setText("");
			}
			if (number != null && !number.isEmpty()) {
				tvMatchedNumber.setText(number);
			} else {
				tvMatchedNumber.setText("");
			}
		} else {
			RtuLog.e(TAG, "contacts load failed");
			rlMatchedContact.setVisibility(View.GONE);
			llAddToContacts.setVisibility(View.GONE);
		}
	}

	/**
	 * Set after a row is picked in the dialog. Picking changes the field, which restarts the
	 * loader, and the next finished load is skipped once so the chosen row is not replaced by the
	 * first row of the new results.
	 */
	private boolean selectedFromList = false;

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// This swaps the new cursor into the adapter.
		if (loader.getId() == ContactsQuery.QUERY_ID) {
			if (selectedFromList) {
				selectedFromList = false;
			} else {
				checkData(cursor, -1);
			}
		}
	}

	/**
	 * Removes the cursor from the adapter, and through swapCursor from the indexer, before the
	 * loader closes it.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Delete the reference to the existing Cursor
		if (loader.getId() == ContactsQuery.QUERY_ID)
			mAdapter.swapCursor(null);
	}

	/**
	 * Adapter for the picker dialog that shows name, number and avatar per row. It also offers
	 * letter sections from the SORT_KEY column through an AlphabetIndexer whose cursor follows
	 * swapCursor.
	 */
	private class ContactsAdapter extends CursorAdapter implements
			SectionIndexer {

		private LayoutInflater mInflater;

		private AlphabetIndexer mAlphabetIndexer;

		/**
		 * Starts with no cursor; the alphabet string resource is chosen by API level.
		 */
		public ContactsAdapter(Context context) {
			super(context, null, 0);
			mInflater = LayoutInflater.from(context);
			String alphabet;
			if (Utils.hasJellyBeanMR2()) {
				alphabet = context.getString(R.string.alphabet);
			} else {
				alphabet = context.getString(R.string.alphabet_old);
			}

			mAlphabetIndexer = new AlphabetIndexer(null,
					ContactsQuery.SORT_KEY, alphabet);
		}

		/**
		 * Each row caches its child views in a ViewHolder stored as the view's tag, so bindView
		 * skips repeated lookups.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			final View itemLayout = mInflater.inflate(
					R.layout.dialer_contact_selector, viewGroup, false);
			ViewHolder vHolder = new ViewHolder();
			vHolder.name = (TextView) itemLayout.findViewById(R.id.tvName);
			vHolder.number = (TextView) itemLayout
					.findViewById(R.id.tvNumber);
			vHolder.name.setEllipsize(TextUtils.TruncateAt.END);
			vHolder.number.setEllipsize(TextUtils.TruncateAt.END);
			vHolder.avatar = (ImageView) itemLayout
					.findViewById(R.id.ivAvatar);
			itemLayout.setTag(vHolder);
			return itemLayout;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();
			String photoData = cursor
					.getString(ContactsQuery.PHOTO_THUMBNAIL_DATA);
			String name = cursor.getString(ContactsQuery.DISPLAY_NAME);
			String number = cursor.getString(ContactsQuery.PHONE);

			holder.name
					.setText(name);
			holder.number.setText(number);
			if (photoData != null) {
				mImageLoader.displayImage(Uri.parse(photoData), holder.avatar);
			} else {
				mImageLoader.displayImage(null, holder.avatar);
			}
		}

		/**
		 * Keeps the indexer on the same cursor as the adapter so that section positions refer to
		 * the rows actually shown.
		 */
		@Override
		public Cursor swapCursor(Cursor newCursor) {
			mAlphabetIndexer.setCursor(newCursor);
			return super.swapCursor(newCursor);
		}

		@Override
		public int getCount() {
			// Zero rows while there is no cursor.
			return getCursor() == null ? 0 : super.getCount();
		}

		@Override
		public Object[] getSections() {
			return mAlphabetIndexer.getSections();
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			// With no cursor every section maps to position 0.
			return getCursor() == null ? 0 : mAlphabetIndexer
					.getPositionForSection(sectionIndex);
		}

		@Override
		public int getSectionForPosition(int position) {
			return getCursor() == null ? 0 : mAlphabetIndexer
					.getSectionForPosition(position);
		}

		private class ViewHolder {
			TextView name;
			TextView number;
			ImageView avatar;
		}

	}

	/**
	 * Resolves the theme's preferred list item height and converts it to pixels with the default
	 * display's metrics.
	 */
	private int getListPreferredItemHeight() {
		final TypedValue typedValue = new TypedValue();

		// Resolve list item preferred height theme attribute into typedValue
		getActivity().getTheme().resolveAttribute(
				android.R.attr.listPreferredItemHeight, typedValue, true);

		// Create a new DisplayMetrics object
		final DisplayMetrics metrics = new DisplayMetrics();

		// Populate the DisplayMetrics
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);

		// Return theme value based on DisplayMetrics
		return (int) typedValue.getDimension(metrics);
	}

	/**
	 * which is the picked row's index. Its number is copied into the field with the caret at the
	 * end and the row is shown through checkData. selectedFromList is then set so the reload
	 * started by setText does not overwrite the row. Rows with an empty number are ignored.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Cursor cursor = mAdapter.getCursor();
		if (cursor != null && cursor.getCount() >= which) {
			cursor.moveToPosition(which);
			String number = cursor.getString(ContactsQuery.PHONE);
			if (!number.isEmpty()) {
				mEdNumber.setText(number);
				mEdNumber.setSelection(number.length());
				checkData(cursor, which);
				selectedFromList = true;
			}
		}

	}

	/**
	 * Events are ignored until the softphone core has started; type 1010 refreshes the voicemail
	 * key and the video button.
	 */
	@Override
	public void onNewEvent(int eventType, Intent data) {
		if (!mSoftphoneManager.getLinphoneConnection().isLinphoneStarted())
			return;
		switch (eventType) {
		case 1010:
			updateVoiceMailView();
			updateVideoButton();
		default:
			break;
		}
	}

	/**
	 * When the profile has a voicemail number, key 1 shows its icon and a long press places an
	 * audio call to that number. Otherwise the icon is hidden, the number cleared and the long
	 * press removed. The listener reads mVoiceMailNumber at press time.
	 */
	private void updateVoiceMailView() {
		String voicemail = null;
		if (mSoftphoneManager.getProfile() != null)
			voicemail = mSoftphoneManager.getProfile().getVoicemailNumber();
		if (mButton1 != null) {
			if (!TextUtils.isEmpty(voicemail)) {
				mButton1.setVoiceMailIconVisibility(true);
				mVoiceMailNumber = voicemail;
				mButton1.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						mSoftphoneManager.getCallManager().pendingCall(
								mVoiceMailNumber, getActivity(), false, false);
						return true;
					}
				});
			} else {
				mButton1.setVoiceMailIconVisibility(false);
				mVoiceMailNumber = "";
				mButton1.setOnLongClickListener(null);
			}
		}

	}

	@Override
	public void onDestroy() {
		// Ends the subscription made in onCreate.
		mSoftphoneManager.getEventManager().unsubscribe(this);
		super.onDestroy();
	}
}
