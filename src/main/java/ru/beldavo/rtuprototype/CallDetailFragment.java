/*
 * Shows one call-log entry: the other party's number, the contact photo, an add-to-contacts row
 * when the number has no contact, call and video-call buttons, and a list of the individual calls.
 * obtainCallLog picks the entry by position from the call manager's missed or full list, using
 * either the fragment arguments or saved state. onActivityCreated and onResume each reload the
 * entry and refill the views. onSaveInstanceState writes position and flag back under the same
 * keys newInstance uses. The nested adapter renders each call's date, plus an icon and label
 * chosen from its direction, status and reason.
 */
package ru.beldavo.rtuprototype;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCallLog.CallReason;
import org.linphone.core.LinphoneCallLog.CallStatus;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.misc.CustomCallLog;
import ru.beldavo.rtuprototype.integration.InsertNewContact;
import ru.beldavo.rtuprototype.model.AndroidContactOperations;
import ru.beldavo.rtuprototype.model.LocalizationHelper;

/**
 * Classes responsible for obtain call-logs data and showing detail:
 * - phone number and contact photo;
 * - date and type of each call
 */
public class CallDetailFragment extends SherlockFragment {
	
	private final static String TAG = "CallDetailFragment";
	
	/**
	 * Entry being shown; null when no activity is attached, and the views are left untouched while
	 * it is null or holds no calls.
	 */
	CustomCallLog mCustomCallLog;
	
	/**
	 * Index into the list selected by mUseMissed; copied from arguments or saved state and written
	 * back in onSaveInstanceState.
	 */
	private int mPosition;
	private boolean mUseMissed;
	private boolean mIsTwoPaneLayout;

	private ListView mLvCallLogs;
	private TextView mTvContactNumber;
	private ImageView mIvContactPhoto;
	private RelativeLayout mRlAddToContacts;
	private ImageButton mIbCall, mIbVideoCall;
	
	private SoftphoneManager mSoftphoneManager;
	
	/**
	 * The keys stored here must match those read in obtainCallLog and written in
	 * onSaveInstanceState.
	 */
	public static CallDetailFragment newInstance(int position, boolean useMissed)
	{
		CallDetailFragment f = new CallDetailFragment();

		Bundle args = new Bundle();
		args.putInt("CALL_LOG", position);
		args.putBoolean("CALL_LOG_USE_MISSED", useMissed);
		f.setArguments(args);

		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mSoftphoneManager = SoftphoneManager.get(getActivity());
		mIsTwoPaneLayout = getResources().getBoolean(R.bool.has_two_panes);		
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.call_detail_fragment, container, false);
		mIvContactPhoto = (ImageView) view.findViewById(R.id.contact_image);
		mRlAddToContacts = (RelativeLayout) view.findViewById(R.id.rlAddToContacts);
		mIbCall = (ImageButton) view.findViewById(R.id.ibCall);
		mIbVideoCall = (ImageButton) view.findViewById(R.id.ibVideoCall);
		mTvContactNumber = (TextView) view.findViewById(R.id.tvNumber);
		mLvCallLogs = (ListView) view.findViewById(R.id.lvCallLog);
		return view;
	}
	
	/**
	 * Fills the number, photo and add-to-contacts row from mCustomCallLog; returns early without
	 * changing anything when there is no entry or it has no calls.
	 */
	private void updateView()
	{
		if ((mCustomCallLog == null) || (mCustomCallLog.getCallsCount() == 0))
		{
			RtuLog.e("Get call detail error: cannot find call data");
			return;
		}
		
		// find data
		String strNumber;
		// For outgoing calls the other party is the callee (getTo); for any other direction it is
		// the caller (getFrom).
		if (mCustomCallLog.getDirection() == CallDirection.Outgoing)
		{
			strNumber = mCustomCallLog.getTo().getClearUserName();
		}
		else
		{
			strNumber = mCustomCallLog.getFrom().getClearUserName();
		}
		// An empty number is only logged and still shown; the call buttons later refuse to dial
		// when this text is empty.
		if (strNumber.isEmpty())
		{
			RtuLog.e("Get call detail error: cannot find contact number");
		}
		
		mTvContactNumber.setText(strNumber);
		
		// find image 
		Uri photoUri = AndroidContactOperations.findImageUriForContactByNumber(getActivity(), strNumber);
		// Without a contact photo for the number, a generic placeholder picture is used.
		if (photoUri != null)
		{
			mIvContactPhoto.setImageURI(photoUri);
		}
		else
		{
			mIvContactPhoto.setImageResource(R.drawable.ic_contact_picture_180_holo_light);
		}
		
		String strLookupKey = AndroidContactOperations.findLookupKeyForContactByNumber(getActivity(), strNumber);
		// No lookup key means the number is not saved as a contact, so the row is shown and opens
		// InsertNewContact with the number as the "phone" extra; otherwise the row is hidden and
		// its listener cleared.
		if ((strLookupKey == null) || (strLookupKey.isEmpty()))
		{
			mRlAddToContacts.setVisibility(View.VISIBLE);			
			mRlAddToContacts.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(getActivity(), InsertNewContact.class).setAction(Intent.ACTION_INSERT);
					// Reads the number from the text view at click time rather than capturing
					// strNumber.
					String strPhone = mTvContactNumber.getText().toString();
					intent.putExtra("phone", strPhone);
		    		startActivity(intent);
				}	
			});
		}
		else
		{
			mRlAddToContacts.setVisibility(View.GONE);
			mRlAddToContacts.setOnClickListener(null);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if (getArguments() != null)
		{		
			// Passing null makes obtainCallLog read the arguments, so each resume refetches the
			// entry at the same index from the call manager's current list.
			obtainCallLog(null);
		}
		
		if ((mCustomCallLog == null) || (mCustomCallLog.getCallsCount() == 0))
		{
			RtuLog.e("Get call detail error: cannot find call data");
			return;
		}

		updateView();
		
		RtuLog.d("set adapter with " + mCustomCallLog.getCallsCount());
		// The adapter is rebuilt on every resume so the list reflects the refetched entry; it
		// replaces the one set in onActivityCreated.
		mLvCallLogs.setAdapter(new CallLogAdapter(getActivity(), R.layout.call_log_detailed_item, mCustomCallLog.getLogs()));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// On first creation savedInstanceState is null and the arguments are used; after
		// recreation the values from onSaveInstanceState are used.
		obtainCallLog(savedInstanceState);
		
		if ((mCustomCallLog == null) || (mCustomCallLog.getCallsCount() == 0))
		{
			RtuLog.e("Get call detail error: cannot find call data");
			return;
		}
		
		updateView();
		
		// The voice and video buttons differ only in the last pendingCall argument (false here,
		// true for video); both finish the host activity once the call is requested.
		mIbCall.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{		
				if (!mTvContactNumber.getText().toString().isEmpty())
				{	
					mSoftphoneManager.getCallManager().pendingCall(mTvContactNumber.getText().toString(),
							getActivity(), true, false);
					getActivity().finish();
				}
				else
				{
					RtuLog.e("CallDetailFragment error: cannot find contact number to place call");
					Utils.showAlert(getActivity(), R.string.cannot_send_new_call);
				}
			}
		});	
		
		// When video is unavailable the button is hidden instead of getting a listener.
		if (mSoftphoneManager.videoAvailable())
		{
			mIbVideoCall.setOnClickListener(new View.OnClickListener()
			{				
				@Override
				public void onClick(View view)
				{				
					if (!mTvContactNumber.getText().toString().isEmpty())
					{						
						mSoftphoneManager.getCallManager().pendingCall(
							mTvContactNumber.getText().toString(), getActivity(), true, true);
						getActivity().finish();
					}
					else
					{
						RtuLog.e("CallDetailFragment error: cannot find contact number to place call");
						Utils.showAlert(getActivity(), R.string.cannot_send_new_call);
					}
				}
			});
		}
		else
		{
			mIbVideoCall.setVisibility(View.GONE);
		}
		
		mLvCallLogs.setAdapter(new CallLogAdapter(getActivity(), R.layout.call_log_detailed_item, mCustomCallLog.getLogs()));
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Same keys as the arguments, so obtainCallLog reads either source identically.
		outState.putInt("CALL_LOG", mPosition);
		outState.putBoolean("CALL_LOG_USE_MISSED", mUseMissed);
	}

	/**
	 * Helper function to retrieve (or recover) passed call log data.
	 * 
	 * Fill 'mCustomCallLog' with CustomCallLog
	 */
	private void obtainCallLog(Bundle savedInstanceState)
	{
		Context activity = getActivity();
		// Without an attached activity the entry is cleared, so callers see the no-data case.
		if (activity == null)
		{
			mCustomCallLog = null;
			return;
		}

		// Retrieve position and missed flag from arguments or saved instance
		if (savedInstanceState == null)
		{
			// Requires arguments when no saved state is given, as newInstance provides.
			mPosition = getArguments().getInt("CALL_LOG");
			mUseMissed = getArguments().getBoolean("CALL_LOG_USE_MISSED");
		}
		else
		{
			mPosition = savedInstanceState.getInt("CALL_LOG");
			mUseMissed = savedInstanceState.getBoolean("CALL_LOG_USE_MISSED");
		}

		// Pick the call log from the missed or full list
		SoftphoneManager softphoneManager = SoftphoneManager.get(activity);
		List<CustomCallLog> listLogs = null;
		
		if (mUseMissed)
		{
			listLogs = softphoneManager.getCallManager().getMissedCalls();
			
		}
		else
		{
			listLogs = softphoneManager.getCallManager().getCalls();
		}
		
		// mPosition must be a valid index in the chosen list; for example, position 2 with the
		// missed flag set picks the third missed-call entry.
		mCustomCallLog = listLogs.get(mPosition);
	}
	
	private class CallLogAdapter extends ArrayAdapter<LinphoneCallLog>
	{
		private List<LinphoneCallLog> mItems = null;
		/**
		 * Full weekday, two-digit day, full month name, year and 24-hour time, formatted in the
		 * default locale.
		 */
		private final SimpleDateFormat mDateFormat = new SimpleDateFormat("EEEE, dd MMMM yyyy HH:mm:ss");
		
		public CallLogAdapter(Context context, int textViewResourceId, List<LinphoneCallLog> objects)
		{
			super(context, textViewResourceId, objects);
			mItems = objects;
		}
		
		/**
		 * Incoming: aborted or missed shows as missed, declined as declined, anything else as
		 * incoming. Other directions: aborted with a reason other than None shows an error icon
		 * and the localized reason, otherwise outgoing.
		 */
		private void setCallType(TextView tView, ImageView iView, LinphoneCallLog item)
		{
			// Invalid arguments are only logged, and the views keep whatever they showed before.
			if (item == null || iView == null || tView == null)
			{
				RtuLog.e("setCallTypeIcon: Invalid params");
				return;
			}
			
			if (item.getDirection() == CallDirection.Incoming)
			{
				if ((item.getStatus() == CallStatus.Aborted) || (item.getStatus() == CallStatus.Missed))
				{
					iView.setImageDrawable(getResources().getDrawable(R.drawable.ic_calllog_missed));
					tView.setText(R.string.missed_call);
				}
				else
				{
					if (item.getStatus() == CallStatus.Declined)
					{
						iView.setImageDrawable(getResources().getDrawable(R.drawable.ic_calllog_declined));
						tView.setText(R.string.declined_call);
					}
					else
					{
						iView.setImageDrawable(getResources().getDrawable(R.drawable.ic_calllog_incoming));
						tView.setText(R.string.incoming_call);
					}
				}
			}
			else
			{
				// Aborted with a reason: show the localized reason
				if ((item.getStatus() == CallStatus.Aborted)
						&& (item.getReason() != CallReason.None))
				{
					iView.setImageDrawable(getResources().getDrawable(R.drawable.ic_calllog_error));
					tView.setText(LocalizationHelper.localizeCallReason(getActivity(), item.getReason()));
				}
				else
				{
					iView.setImageDrawable(getResources().getDrawable(R.drawable.ic_calllog_outgoing));
					tView.setText(R.string.outgoing_call);
				}
			}
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			
			// Recycled rows are reused; only new rows are inflated, without a parent.
			if (v == null)
			{
				LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.call_log_detailed_item, null);
				v.setFocusable(true);
			}
			
			LinphoneCallLog callLog = mItems.get(position);
			
			// A null entry leaves a recycled row showing its previous content.
			if (callLog != null)
			{
				TextView tvInfoType = (TextView) v.findViewById(R.id.tvInfoType);
				TextView tvDate = (TextView) v.findViewById(R.id.tvDate);
				ImageView ivViewCallType = (ImageView) v.findViewById(R.id.ivViewCallType);
				
				// A timestamp of 0 hides the date; otherwise it is taken as milliseconds for Date.
				// Both branches set visibility because rows are recycled.
				if (callLog.getTimestamp() == 0)
				{
					tvDate.setVisibility(View.GONE);
				}
				else
				{
					tvDate.setVisibility(View.VISIBLE);
					Date date = new Date(callLog.getTimestamp());
					tvDate.setText(mDateFormat.format(date));
				}

				setCallType(tvInfoType, ivViewCallType, callLog);
			}
			
			return v;
		}
	}
}
