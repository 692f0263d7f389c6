/*
 * Edits one call forwarding rule held in an RtuCallForwardingInfo. The rule is either passed in
 * the launching intent or built as a new template for the condition type given there. onCreate
 * reads the extras and wires the type radio group, the contact picker buttons and the time and day
 * dialogs. onResume calls updateView, which fills the fields from the rule and attaches the text
 * watchers and checkbox listeners. Most listeners write straight into the shared rule and call
 * setIsEdited, which turns the home button into a done button. That button runs saveAndExit, which
 * validates, copies the fields into the rule and puts it at the head of a manager list, while the
 * back key always cancels.
 */
package ru.beldavo.rtuprototype;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.rtuconnection.RtuCallForwardingInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuCallForwardingInfo.CallForwardingCondition;
import ru.beldavo.rtuprototype.rtuconnection.RtuCallForwardingInfo.CallForwardingType;

/**
 * The rule in mCallForwardingInfo is the single model for the whole screen. Views, listeners,
 * onActivityResult and saveAndExit all read and write that one object, and updateView rebuilds the
 * fields from it.
 */
public class CallForwardingEditActivity extends SherlockFragmentActivity {
	
	
	
	// Intent extras
	protected static final String CHOOSE_CONTACT_REQUEST_CODE_EXTRA = "CHOOSE_CONTACT_REQUEST_CODE_EXTRA";
	
	// Constants
		public static final int CHOOSE_CONTACT_FROM_REQUEST_CODE = 101;
		/**
		 * Each contact picker code is passed both as the startActivityForResult request code and
		 * under CHOOSE_CONTACT_REQUEST_CODE_EXTRA. onActivityResult uses the returned code to
		 * decide whether the picked contact fills the "from" field (101) or the "to" field (102).
		 */
		public static final int CHOOSE_CONTACT_TO_REQUEST_CODE = 102;
		
		//Fragment manager
		private FragmentManager mFragmentManager;
		
		//Extras
		/**
		 * The caller's mode from CALL_FORWARDING_REQUEST_CODE_EXTRA. A new rule
		 * (CREATE_CALL_FORWARDING_REQUEST_CODE) opens already marked as edited and always saves; an
		 * existing one (EDIT_CALL_FORWARDING_REQUEST_CODE) saves only after a change.
		 */
		int mRequestCode;
		
		//Context
		private Context mContext = this;
		
		//Flags
		private boolean mIsEdited = false;
		/**
		 * Read once in onCreate from the account info. When false, updateView hides the type radio
		 * group, and onCreate shows a stored voice-mail rule as plain forwarding.
		 */
		private boolean mVoiceMailForwardingAvailable;
		/**
		 * True only when no rule came in the intent and a template was built. saveAndExit then
		 * refuses to save a forwarding-type rule whose "to" field is empty.
		 */
		private boolean mIsEmptyForwardingForbidden = false;
		/**
		 * Set when the "from" field shows a contact name instead of a number, either after a pick
		 * or when updateView finds a name for the stored number. While true, the rule already
		 * holds the real number, so the watcher must not copy the field text into it.
		 */
		private boolean mIsCallFromEditTextWasPicked = false;
		/**
		 * Plays the same role for the "to" field. While it is set, saveAndExit also skips its
		 * empty-target check.
		 */
		private boolean mIsCallToEditTextWasPicked = false;
		
		//Objects
		private RtuCallForwardingInfo mCallForwardingInfo;
		/**
		 * Application-wide manager. It supplies the account's voice-mail flag and the call
		 * forwarding lists that a saved rule is inserted into.
		 */
		private SoftphoneManager mSoftphoneManager;
		
		//Settings
		private int mConditionType;
		
		//Views
		private EditText mCallFromEditText;
		private EditText mCallToEditText;
		private EditText mCallFromTimeEditText;
		private EditText mCallToTimeEditText;
		private EditText mCallDaysEditText;
		private EditText mCallTimerEditText;
		private CheckBox mIsTimeEnabled;
		private CheckBox mIsDaysEnabled;
		private RelativeLayout mEditTimeRelativeLayout;
		private RelativeLayout mEditDaysRelativeLayout;
		private LinearLayout mEditTimerLayout;
		private ImageButton mPickFromContactButton;
		private ImageButton mPickToContactButton;
		private RadioButton mVoiceMailRadioButton;
		private RadioButton mForwardingRadioButton;
		private RadioGroup mForwardingRadioGroup;
		private TextView mCallForwardingDefaultSettingText;
		private RelativeLayout mCallForwardingEditFromLayout;
		private RelativeLayout mCallForwardingEditToLayout;
		private RelativeLayout mCallForwardingEditTimeTitleLayout;
		private RelativeLayout mCallForwardingEditDaysTitleLayout;
		/**
		 * Kept in fields so that the next updateView can detach the watchers it attached on an
		 * earlier resume before it refills the fields.
		 */
		private TextWatcher mCallFromWatcher, mCallToWatcher, mCallTimerWatcher;
		
	
	
	

	


	/**
	 * Builds the screen but leaves the fields empty; updateView fills them from onResume, which
	 * runs afterwards. The listeners set up here, and the radio check near the end, can already
	 * change mCallForwardingInfo and the edited state.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.call_forwarding_edit_layout);
		
		// show back icon at the action bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		
		// init softphone manager object
		mSoftphoneManager = SoftphoneManager.get(getApplicationContext());
		
		// VoiceMail forwarding availability
		mVoiceMailForwardingAvailable = mSoftphoneManager.getProfile().getAccountInfo().isVoiceMailForwardingAvailable();

		// Views
		mCallForwardingDefaultSettingText = (TextView) findViewById(R.id.callForwardingDefaultSettingText);
		mCallFromEditText = (EditText) findViewById(R.id.callForwardingEditFromNumber);
		mCallToEditText = (EditText) findViewById(R.id.callForwardingEditToNumber);
		mCallFromTimeEditText = (EditText) findViewById(R.id.callForwardingEditFromTime);
		mCallToTimeEditText = (EditText) findViewById(R.id.callForwardingEditToTime);
		mCallDaysEditText = (EditText) findViewById(R.id.callForwardingEditDaysEditText);
		mCallTimerEditText = (EditText) findViewById(R.id.callForwardingEditTimerEditText);
		mIsTimeEnabled = (CheckBox) findViewById(R.id.callForwardingEditTimeEnabledCheckbox);
		mIsDaysEnabled = (CheckBox) findViewById(R.id.callForwardingEditDaysEnabledCheckbox);
		mEditTimeRelativeLayout = (RelativeLayout) findViewById(R.id.callForwardingEditTimeParentView);
		mEditDaysRelativeLayout = (RelativeLayout) findViewById(R.id.callForwardingEditDaysParentView);
		mEditTimerLayout = (LinearLayout) findViewById(R.id.callForwardingEditTimerParentView);
		mPickFromContactButton = (ImageButton) findViewById(R.id.callForwardingEditFromNumberContactPicker);
		mPickToContactButton = (ImageButton) findViewById(R.id.callForwardingEditToNumberContactPicker);
		mCallForwardingEditFromLayout = (RelativeLayout) findViewById(R.id.callForwardingEditFromLayout);
		mCallForwardingEditToLayout = (RelativeLayout) findViewById(R.id.callForwardingEditToLayout);
		mCallForwardingEditTimeTitleLayout = (RelativeLayout) findViewById(R.id.callForwardingEditTimeTitleLayout);
		mCallForwardingEditDaysTitleLayout = (RelativeLayout) findViewById(R.id.callForwardingEditDaysTitleLayout);
		mVoiceMailRadioButton = (RadioButton) findViewById(R.id.voiceMailRadioButton);
		mForwardingRadioButton = (RadioButton) findViewById(R.id.forwardingRadioButton);
		mForwardingRadioGroup = (RadioGroup) findViewById(R.id.forwardingRadioGroup);

		mFragmentManager = getSupportFragmentManager();

		// Retrieve extras from intent
		if (getIntent() != null && getIntent().hasExtra(CallForwardingListActivity.CALL_FORWARDING_REQUEST_CODE_EXTRA))
			mRequestCode = getIntent().getIntExtra(CallForwardingListActivity.CALL_FORWARDING_REQUEST_CODE_EXTRA, 0);
		// Defaults to 0 when the extra is absent. It picks the condition of a new template here
		// and the list passed to getListByType in saveAndExit.
		if (getIntent() != null && getIntent().hasExtra(CallForwardingListActivity.CALL_FORWARDING_EDIT_ITEM_TYPE_EXTRA))
			mConditionType = getIntent().getIntExtra(CallForwardingListActivity.CALL_FORWARDING_EDIT_ITEM_TYPE_EXTRA, 0);
		if ((getIntent() != null) && (getIntent().hasExtra(CallForwardingListActivity.CALL_FORWARDING_EDIT_ITEM_EXTRA)))
			mCallForwardingInfo = getIntent().getParcelableExtra(CallForwardingListActivity.CALL_FORWARDING_EDIT_ITEM_EXTRA);
		else {
			// no item passed: create a new template forwarding for this condition
			RtuCallForwardingInfo.CallForwardingCondition condition = 
					CallForwardingCondition.getCallForwardingConditionByInteger(mConditionType);
			// A new UNANSWERED rule starts with a timer of 30 and every other condition gets 0.
			// This is harmless because the timer row is only shown and checked for UNANSWERED.
			int timer = 0;
			if (condition == CallForwardingCondition.UNANSWERED)
				timer = 30;
			// The template borrows the priority of the first rule in the manager's list for this
			// condition. That list must therefore hold at least one entry whenever no rule is
			// passed in.
			mCallForwardingInfo = RtuCallForwardingInfo.getNewTemplateCallForwardingInfo(condition,
					mSoftphoneManager.getCallForwardingManager().
					getListByCondition(condition).get(0).getPriority(),
					timer, CallForwardingType.CALL_FORWARDING); 
			mIsEmptyForwardingForbidden = true;
		}
		
		// A type switch counts as an edit only when the type really differs, so checking the
		// button that already matches the rule does not mark it edited. Choosing voice mail hides
		// the "to" row, and saveAndExit never copies that field for a voice-mail rule.
		mForwardingRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(checkedId) {
				case R.id.voiceMailRadioButton:
					if (mCallForwardingInfo.getType() != CallForwardingType.VOICE_MAIL_CALL_FORWARDING)
						setIsEdited(true);
					mCallForwardingInfo.setType(CallForwardingType.VOICE_MAIL_CALL_FORWARDING);
					mCallForwardingEditToLayout.setVisibility(View.GONE);
					break;
				case R.id.forwardingRadioButton:
					if (mCallForwardingInfo.getType() != CallForwardingType.CALL_FORWARDING)
						setIsEdited(true);
					mCallForwardingInfo.setType(CallForwardingType.CALL_FORWARDING);
					mCallForwardingEditToLayout.setVisibility(View.VISIBLE);
					mVoiceMailRadioButton.setChecked(false);
					break;
				}
			}
		});
		
		// The picked contact comes back through onActivityResult. That call runs before onResume,
		// and so before updateView refills the fields.
		mPickFromContactButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// start contact picker to choose the "from" number
				 Intent intent = new Intent(mContext, ContactPickerActivity.class);
				 intent.putExtra(CHOOSE_CONTACT_REQUEST_CODE_EXTRA, CHOOSE_CONTACT_FROM_REQUEST_CODE);
				 startActivityForResult(intent, CHOOSE_CONTACT_FROM_REQUEST_CODE);
			}
		});

		mPickToContactButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// start contact picker to choose the "to" number
				 Intent intent = new Intent(mContext, ContactPickerActivity.class);
				 intent.putExtra(CHOOSE_CONTACT_REQUEST_CODE_EXTRA, CHOOSE_CONTACT_TO_REQUEST_CODE);
				 startActivityForResult(intent, CHOOSE_CONTACT_TO_REQUEST_CODE);
			}
		});

		// launch time picker dialog
		final View.OnClickListener editTimeListener = new View.OnClickListener() {
			
			// One listener serves both time fields. The clicked view's id decides which field's
			// text the dialog starts from, and which of setFromTime or setToTime receives the
			// returned string unchanged.
			@Override
			public void onClick(final View v) {
				final Bundle args = new Bundle();

				// add "from" time to arguments
				if (v.getId() == R.id.callForwardingEditFromTime)
					args.putString(TimePickerFragment.TIME_PICKER_FRAGMENT_TIME_EXTRA, mCallFromTimeEditText.getText().toString());
				// add "to" time to arguments
				else if (v.getId() == R.id.callForwardingEditToTime)
					args.putString(TimePickerFragment.TIME_PICKER_FRAGMENT_TIME_EXTRA, mCallToTimeEditText.getText().toString());

				// listener to be notified when time was set
				OnCallForwardingScheduleChangedListener timeListener = new OnCallForwardingScheduleChangedListener() {

					@Override
					public void onScheduleChanged(String time) {
						if (v.getId() == R.id.callForwardingEditFromTime) {
							mCallFromTimeEditText.setText(time);
							mCallForwardingInfo.setFromTime(time);
						} else if (v.getId() == R.id.callForwardingEditToTime) {
							mCallToTimeEditText.setText(time);
							mCallForwardingInfo.setToTime(time);
						}
								
						// Any confirmed time counts as an edit, even if the same value was chosen
						// again.
						setIsEdited(true);
					}
				};

				TimePickerFragment newFragment = new TimePickerFragment(timeListener);
				newFragment.setArguments(args);
				newFragment.show(mFragmentManager, "TimePickerFragment");
			}
		};
		
		// listener to show date picker dialog 
		View.OnClickListener editDayListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// listener to be notified when date was set
				OnCallForwardingScheduleChangedListener dateListener = new OnCallForwardingScheduleChangedListener() {
					
					@Override
					public void onScheduleChanged(String daysBitMask) {
						// The day dialog returns the mask as a decimal string. It is parsed and
						// stored both as the mask and as the weekday list built from it, so both
						// forms in the rule agree before the text is rebuilt from them.
						int days = Integer.parseInt(daysBitMask);
						mCallForwardingInfo.setCallForwardingDaysBitMask(days);
						mCallForwardingInfo.setCallForwardingWeekDays(RtuCallForwardingInfo.createCallForwardingWeekDays(days));
						mCallDaysEditText.setText(mCallForwardingInfo.getCallForwardingDaysAsString(mContext));
						
						setIsEdited(true);
					}
				};
				
				DialogFragment newFragment = new DatePickerFragment(dateListener);
				Bundle args = new Bundle();
				// The dialog opens on the rule's current mask, so a second visit starts from the
				// last confirmed choice.
				args.putInt(DatePickerFragment.DATE_PICKER_FRAGMENT_DATE_EXTRA, 
						mCallForwardingInfo.getCallForwardingDaysBitMask());
				newFragment.setArguments(args);
				newFragment.show(mFragmentManager, "DatePickerFragment");
				
			}
		};

		// listeners to start time/date picker dialog on click on "from", "to" and days edit text
		mCallFromTimeEditText.setOnClickListener(editTimeListener);
		mCallToTimeEditText.setOnClickListener(editTimeListener);
		mCallDaysEditText.setOnClickListener(editDayListener);
		
		// Checking a button here fires the group listener above. A voice-mail rule stays voice
		// mail only if the account allows it. Otherwise the forwarding button is checked, the
		// listener turns the rule into CALL_FORWARDING and marks it edited, so the home button
		// will then save it.
		if (mCallForwardingInfo.getType() == RtuCallForwardingInfo.CallForwardingType.VOICE_MAIL_CALL_FORWARDING 
				&& mVoiceMailForwardingAvailable) {
			mForwardingRadioGroup.check(R.id.voiceMailRadioButton);
		}
		else
			mForwardingRadioGroup.check(R.id.forwardingRadioButton);
		
		// a new rule starts out marked as edited
		if (mRequestCode == CallForwardingListActivity.CREATE_CALL_FORWARDING_REQUEST_CODE)
			setIsEdited(true);
	}
	
	
	
	/**
	 * The home button is the up arrow until setIsEdited runs, and the done button after. When the
	 * rule is edited it calls saveAndExit, which may keep the screen open if a check fails;
	 * otherwise the screen is cancelled. The method always returns false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case android.R.id.home:
        	if (mIsEdited)
        		saveAndExit();
        	else {
        		setResult(RESULT_CANCELED);
        		finish();
        	}
            break;
		}
		return false;
	}
	
	
	
	/*
	 * Enable or disable time setting views when checkbox checked state changed
	 */
	private void setTimeSettingsVisibility(boolean isChecked) {
		if (isChecked) {
			mEditTimeRelativeLayout.setVisibility(View.VISIBLE);
		}
		else {
			mEditTimeRelativeLayout.setVisibility(View.GONE);
		}
	}
	
	
	
	/*
	 * Enable or disable date setting views when checkbox checked state changed
	 */
	private void setDaysSettingsVisibility(boolean isChecked) {
		if (isChecked) {
			mEditDaysRelativeLayout.setVisibility(View.VISIBLE);
		}
		else {
			mEditDaysRelativeLayout.setVisibility(View.GONE);
		}
	}
	
	
	
	/*
	 * Update views in our activity view
	 */
	private void updateView() {
		// the watchers of an earlier resume would take this refill for an edit
		mCallFromEditText.removeTextChangedListener(mCallFromWatcher);
		mCallToEditText.removeTextChangedListener(mCallToWatcher);
		mCallTimerEditText.removeTextChangedListener(mCallTimerWatcher);
		
		// set unanswered timer view visibility
		if (mCallForwardingInfo.getCondition() == RtuCallForwardingInfo.CallForwardingCondition.UNANSWERED) {
			mEditTimerLayout.setVisibility(View.VISIBLE);
			// Refilled from the rule on each resume. The timer watcher writes every non-empty
			// entry into the rule, so the last non-empty value comes back.
			mCallTimerEditText.setText(String.valueOf(mCallForwardingInfo.getUnansweredTimer()));
		}
		else {
			mEditTimerLayout.setVisibility(View.GONE);
		}
		
		// Hide radio group if Voice Mail Forwarding is not available
		if (!mVoiceMailForwardingAvailable)
			mForwardingRadioGroup.setVisibility(View.GONE);
		
		
		// ".*" is what saveAndExit stores for an empty "from" field, so it is shown as an empty
		// field again.
		if (mCallForwardingInfo.getFromNumber().equals(".*")) {
			mCallFromEditText.setText("");
		} else if (!TextUtils.isEmpty(mCallForwardingInfo.getFromNumber())) {
			// When the number belongs to a known contact, the name is shown and the picked flag is
			// set. The watcher attached later will then not copy the name into the rule as if it
			// were a number.
			String name = Utils.getContactNameByNumber(mCallForwardingInfo.getFromNumber(), getContentResolver());
			if (name == null)
				mCallFromEditText.setText(mCallForwardingInfo.getFromNumber());
			else {
				mCallFromEditText.setText(name);
				mIsCallFromEditTextWasPicked = true;
			}
		}
		
		// The group listener is still active here. For a voice-mail or plain forwarding rule, the
		// checked button matches the rule's type, so no edit is recorded. Unlike onCreate, this
		// check ignores voice-mail availability.
		if (mCallForwardingInfo.getType() == CallForwardingType.VOICE_MAIL_CALL_FORWARDING)
			mForwardingRadioGroup.check(R.id.voiceMailRadioButton);
		else {
			mForwardingRadioGroup.check(R.id.forwardingRadioButton);
			// An empty target clears the field explicitly, so text from an earlier resume cannot
			// linger.
			if (!TextUtils.isEmpty(mCallForwardingInfo.getToNumber())) {
				String name = Utils.getContactNameByNumber(mCallForwardingInfo.getToNumber(), getContentResolver());
				if (name == null)
					mCallToEditText.setText(mCallForwardingInfo.getToNumber());
				else {
					mCallToEditText.setText(name);
					mIsCallToEditTextWasPicked = true;
				}
			} else
				mCallToEditText.setText("");
		}
		
		mCallFromTimeEditText.setText(mCallForwardingInfo.getFromTime());
		mCallToTimeEditText.setText(mCallForwardingInfo.getToTime());
		mCallDaysEditText.setText(mCallForwardingInfo.getCallForwardingDaysAsString(mContext));
		
		// On the first resume the checkbox listeners are not attached yet. On later resumes those
		// listeners have kept the rule equal to the checkbox state, so setChecked causes no change
		// event. Either way the refill records no edit, and visibility is applied by hand.
		mIsTimeEnabled.setChecked(mCallForwardingInfo.isTimeEnabled());
		setTimeSettingsVisibility(mIsTimeEnabled.isChecked());
		
		mIsDaysEnabled.setChecked(mCallForwardingInfo.isDaysEnabled());
		setDaysSettingsVisibility(mIsDaysEnabled.isChecked());
		
		// A default rule offers only its target number: the type choice, the "from" number and the
		// time and day titles are hidden, and the default-setting text is shown. saveAndExit also
		// lets a default rule save with an empty "to" field.
		if (mCallForwardingInfo.isDefault()) {
			mForwardingRadioGroup.setVisibility(View.GONE);
			mCallForwardingEditFromLayout.setVisibility(View.GONE);
			mCallForwardingEditTimeTitleLayout.setVisibility(View.GONE);
			mCallForwardingEditDaysTitleLayout.setVisibility(View.GONE);
			// focus the forwarding number field
			mCallToEditText.requestFocus();
			mCallForwardingDefaultSettingText.setVisibility(View.VISIBLE);
		}
		
		
		/*
		 * Listeners on edit text
		 */
		TextWatcher callFromEditTextwatcher = new TextWatcher() {
			
			// Length of the field just before each change. afterTextChanged uses it to detect the
			// removal of exactly one character.
			int size;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every change counts as an edit, including the setText calls of onActivityResult
				// and of the clearing below. While a contact name is shown, the rule keeps the
				// picked number and the text is not copied.
				setIsEdited(true);
				if (!mIsCallFromEditTextWasPicked)
					mCallForwardingInfo.setFromNumber(s.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				size = mCallFromEditText.getText().toString().length();
			}
			
			@Override
			public void afterTextChanged(Editable s) {
					// A picked name is erased as a whole. For example, "Anna" (4) becoming "Ann"
					// (3 == 4 - 1) clears the field. That inner setText re-enters this watcher
					// while the flag is still true, so the rule keeps its number and length 0 does
					// not match again. Only then is the flag reset, so later typing is copied into
					// the rule.
					if ((mCallFromEditText.getText().toString().length() == size -1) && (mIsCallFromEditTextWasPicked)) {
						mCallFromEditText.setText("");
						mIsCallFromEditTextWasPicked = false;
				}  
				
			}
		};
		
		// Mirrors the "from" watcher. In addition, erasing a picked name turns a voice-mail rule
		// back into plain forwarding.
		TextWatcher callToEditTextwatcher = new TextWatcher() {
			
			int size;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setIsEdited(true);
				if (!mIsCallToEditTextWasPicked)
					mCallForwardingInfo.setToNumber(s.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				size = mCallToEditText.getText().toString().length();
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (( mCallToEditText.getText().toString().length() == size - 1) && (mIsCallToEditTextWasPicked)) {
					mCallToEditText.setText("");
					mIsCallToEditTextWasPicked = false;
					if (mCallForwardingInfo.getType() == CallForwardingType.VOICE_MAIL_CALL_FORWARDING)
						mCallForwardingInfo.setType(CallForwardingType.CALL_FORWARDING);
				}
				
			}
		};
		
		// Only non-empty text reaches the rule, so an emptied field leaves the previous timer in
		// place. saveAndExit then rejects the empty field on its own.
		TextWatcher callTimerEditTextwatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setIsEdited(true);
				if (!TextUtils.isEmpty(s))
					mCallForwardingInfo.setUnansweredTimer(Integer.valueOf(s.toString()));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		};

		// Attached after every setText above, so nothing filled in by this method passes through
		// them.
		mCallFromEditText.addTextChangedListener(mCallFromWatcher = callFromEditTextwatcher);
		mCallToEditText.addTextChangedListener(mCallToWatcher = callToEditTextwatcher);
		mCallTimerEditText.addTextChangedListener(mCallTimerWatcher = callTimerEditTextwatcher);
		
		// Each toggle is written into the rule and counts as an edit. saveAndExit copies both
		// checkbox states again anyway.
		mIsTimeEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setTimeSettingsVisibility(isChecked);
				setIsEdited(true);
				mCallForwardingInfo.setIsTimeEnabled(isChecked);
			}
		});
		
		mIsDaysEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setDaysSettingsVisibility(isChecked);
				setIsEdited(true);
				mCallForwardingInfo.setIsDaysEnabled(isChecked);
			}
		});
	}
	
	
	
	/*
	 * Change state "is edited" of Call Forwarding activity and update Action Bar
	 */
	private void setIsEdited(boolean isEdited) {
		// Whatever the argument, the action bar switches to the OK title and done icon and the up
		// arrow is turned off, so the home button now means save. Every call in this class passes
		// true, and nothing restores the earlier look.
		getSupportActionBar().setTitle(getString(android.R.string.ok));
		getSupportActionBar().setIcon(R.drawable.ic_done);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		mIsEdited = isEdited;
	}
	
	
	
	/*
	 * Save changes and close activity
	 */
	private void saveAndExit() {
		
		// The checks run in order; the first failure shows a toast and returns before any field is
		// copied, leaving the screen open. This first check applies only to a new template whose
		// forwarding button is checked and whose "to" field is empty.
		if ((mIsEmptyForwardingForbidden) && (mCallToEditText.getText().toString().isEmpty()) && 
				mForwardingRadioButton.isChecked()) {
			Utils.showToast(this, R.string.call_forwarding_empty_forward_number_error);
			return;
		}
		
		if (mCallForwardingInfo.isTimeEnabled()) {
			// With the time window on, the two time texts must differ. They are compared as plain
			// strings, so only identical texts are caught.
			if (mCallFromTimeEditText.getText().toString().equals(mCallToTimeEditText.getText().toString())) {
				Utils.showToast(this, R.string.call_forwarding_equals_time_interval_error);
				return;
			}
		}
		
		// if unanswered timer view is visible, check if user has input something
		if (mEditTimerLayout.getVisibility() == View.VISIBLE) {
			final String timer = mCallTimerEditText.getText().toString();
			// The timer row is visible only for UNANSWERED, and then the value must be positive.
			// For example, "0" or an empty field is refused, while "30" passes.
			if ((TextUtils.isEmpty(timer)) || (Integer.valueOf(timer) <= 0)) {
				Utils.showToast(this, R.string.call_forwarding_unanswered_timer_error);
				return;
			}
		}
		
		// A plain forwarding rule needs a target unless a contact was picked (the rule then
		// already holds its number) or it is the default rule.
		if ((mCallForwardingInfo.getType() != CallForwardingType.VOICE_MAIL_CALL_FORWARDING) && (!mIsCallToEditTextWasPicked) &&
				(mCallToEditText.getText().toString().isEmpty()) && (!mCallForwardingInfo.isDefault()))	{
			Utils.showToast(this, R.string.call_forwarding_forward_field_error);
			return;
		}
					
		// An empty field is stored as ".*". A typed number is copied, and a shown contact name is
		// skipped because the rule already holds the picked number.
		if (mCallFromEditText.getText().toString().equals(""))
			mCallForwardingInfo.setFromNumber(".*");
		else if (!mIsCallFromEditTextWasPicked)
			mCallForwardingInfo.setFromNumber(mCallFromEditText.getText().toString());
		
		if ((mCallForwardingInfo.getType() != CallForwardingType.VOICE_MAIL_CALL_FORWARDING) && (!mIsCallToEditTextWasPicked))
			mCallForwardingInfo.setToNumber(mCallToEditText.getText().toString());
		
		// Copied again so the rule matches the screen even where no listener fired.
		mCallForwardingInfo.setIsTimeEnabled(mIsTimeEnabled.isChecked());
		mCallForwardingInfo.setIsDaysEnabled(mIsDaysEnabled.isChecked());
		mCallForwardingInfo.setFromTime(mCallFromTimeEditText.getText().toString());
		mCallForwardingInfo.setToTime(mCallToTimeEditText.getText().toString());
		
		// The empty case cannot reach this parse, because the timer check above already returned
		// for it.
		if (mEditTimerLayout.getVisibility() == View.VISIBLE)
			mCallForwardingInfo.setUnansweredTimer(
					Integer.parseInt(mCallTimerEditText.getText().toString()));
		
		// An untouched existing rule is not added; the screen just cancels.
		if (mRequestCode == CallForwardingListActivity.EDIT_CALL_FORWARDING_REQUEST_CODE) {
			if (mIsEdited) {
				// The edited rule is inserted at index 0 of the list for mConditionType.
				mSoftphoneManager.getCallForwardingManager().getListByType(mConditionType).add(0, mCallForwardingInfo);
				setResult(RESULT_OK);
				finish();
			}
			else {
				setResult(RESULT_CANCELED);
				finish();
			}
			
		}
		else if (mRequestCode == CallForwardingListActivity.CREATE_CALL_FORWARDING_REQUEST_CODE) {
			// A new rule is always inserted the same way. A request code matching neither branch
			// leaves the method without finishing the screen.
			mSoftphoneManager.getCallForwardingManager().getListByType(mConditionType).add(0, mCallForwardingInfo);
			setResult(RESULT_OK);
			finish();
		}
	}

	
	
	/*
	 * Cancel and close activity on back key
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back always cancels, even after edits, and the event is still passed on to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			finish();
		}
		return super.onKeyUp(keyCode, event);
		}
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful pick is handled, and its values are read under fixed string keys. An
		// error message from the picker is shown as a toast and leaves both fields unchanged.
		if (resultCode == RESULT_OK) {
			String name = data.getStringExtra("CONTACT_NAME_EXTRA");
			if (data.hasExtra("CONTACT_PICKER_ERROR_MESSAGE_EXTRA")) {
				Toast.makeText(mContext, data.getStringExtra("CONTACT_PICKER_ERROR_MESSAGE_EXTRA"), Toast.LENGTH_SHORT).show();
			} else {
				String number = data.getStringExtra("CONTACT_NUMBER_EXTRA");
					if (requestCode == CHOOSE_CONTACT_FROM_REQUEST_CODE) {
						// The flag is raised before setText so the attached watcher, which fires
						// on that call, marks the rule edited but does not overwrite the picked
						// number with the contact name.
						mIsCallFromEditTextWasPicked = true;
						mCallForwardingInfo.setFromNumber(number);
						mCallFromEditText.setText(name);
					} else if (requestCode == CHOOSE_CONTACT_TO_REQUEST_CODE) {
						mIsCallToEditTextWasPicked = true;
						mCallForwardingInfo.setToNumber(number);
						mCallToEditText.setText(name);
					}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including after a return from the contact picker. Each field is
		// rebuilt from mCallForwardingInfo, so only what was written into the rule survives.
		updateView();
	}
	
	
}
