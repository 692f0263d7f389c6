/*
 * Login screen for this vendor's account. actionSave validates the user name and password,
 * subscribes a listener to three response actions and starts an auth request through AuthService.
 * A successful auth response saves the account and creates it with the login, the password, the
 * main and billing tokens and the billing URL. It then starts RTU-parameters and balance requests
 * that reuse the billing URL and token. The RTU-parameters reply supplies the credentials passed
 * to testNodeAndDone, while the balance is only logged. The listener reads mUserName and mPassword
 * as actionSave captured them.
 */
package ru.beldavo.rtuprototype.auth.vendor.er.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.auth.AuthService;
import ru.beldavo.rtuprototype.auth.OneAccountCreateActivity;
import ru.beldavo.rtuprototype.auth.fragment.CustomAuthFragment;
import ru.beldavo.rtuprototype.auth.vendor.VendorAccount;
import ru.beldavo.rtuprototype.auth.vendor.VendorConfig;
import ru.beldavo.rtuprototype.auth.vendor.er.AuthApiCall;
import ru.beldavo.rtuprototype.auth.vendor.er.BalanceApiCall;
import ru.beldavo.rtuprototype.auth.vendor.er.ErAccount;
import ru.beldavo.rtuprototype.auth.vendor.er.ErApiCall;
import ru.beldavo.rtuprototype.auth.vendor.er.ErApiCallFactory;
import ru.beldavo.rtuprototype.auth.vendor.er.ErVendorConfig;
import ru.beldavo.rtuprototype.auth.vendor.er.RtuCredentials;
import ru.beldavo.rtuprototype.auth.vendor.er.RtuParamsApiCall;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.SoftphoneEventListener;

public class ErAuthFragment extends CustomAuthFragment implements View.OnClickListener, TextWatcher {

	private EditText etUserName;
	private EditText etPassword;
	private Button btOk;
	private String mUserName;
	private String mPassword;

	/**
	 * Filled by the instance initializer before the constructor runs, and used when actionSave
	 * subscribes mEventListener.
	 */
	private final IntentFilter mFilter = new IntentFilter();

	{
		mFilter.addAction(AuthApiCall.ACTION_RESPONSE);
		mFilter.addAction(RtuParamsApiCall.ACTION_RESPONSE);
		mFilter.addAction(BalanceApiCall.ACTION_RESPONSE);
	}

	public ErAuthFragment() {
		// Dispatches on the Intent action. The only unsubscribe in this code is on an auth error.
		mEventListener = new SoftphoneEventListener() {
			@Override
			public void onNewEvent(int type, Intent intent) {
				if (AuthApiCall.ACTION_RESPONSE.equals(intent.getAction())) {
					onAuth(intent);
				} else if (RtuParamsApiCall.ACTION_RESPONSE.equals(intent.getAction())) {
					onRtuParams(intent);
				} else if (BalanceApiCall.ACTION_RESPONSE.equals(intent.getAction())) {
					onBalance(intent);
				}
			}

			private void onAuth(Intent intent) {
				if (ErApiCall.isError(intent)) {
					// Inside the anonymous class, this is the listener itself. Removing it on
					// failure lets the next actionSave subscribe it again, and the password is
					// cleared.
					getSoftphoneManager().getEventManager().unsubscribe(this);
					error(ErApiCall.getErrorDescription(intent));
					mPassword = "";
				} else {
					// The cast assumes the vendor config is an ErVendorConfig; any other type
					// throws ClassCastException.
					ErVendorConfig cfg = (ErVendorConfig) VendorConfig.getInstance(mApplicationContext);
					VendorAccount.LoginAttribute loginAttr = new VendorAccount.LoginAttribute(mUserName);
					VendorAccount.PasswordAttribute passAttr = new VendorAccount.PasswordAttribute(mPassword);
					ErAccount.MainAccessTokenAttribute mainAccessTokenAttr = new ErAccount.MainAccessTokenAttribute(intent.getStringExtra(AuthApiCall.EXTRA_ACCESS_TOKEN_MAIN));
					ErAccount.MainRefreshTokenAttribute mainRefreshTokenAttr = new ErAccount.MainRefreshTokenAttribute(intent.getStringExtra(AuthApiCall.EXTRA_REFRESH_TOKEN_MAIN));
					ErAccount.BillingAccessTokenAttribute billingAccessTokenAttr = new ErAccount.BillingAccessTokenAttribute(intent.getStringExtra(AuthApiCall.EXTRA_ACCESS_TOKEN_BILLING));
					ErAccount.BillingRefreshTokenAttribute billingRefreshTokenAttr = new ErAccount.BillingRefreshTokenAttribute(intent.getStringExtra(AuthApiCall.EXTRA_REFRESH_TOKEN_BILLING));
					ErAccount.BillingUrlAttribute billingUrlAttr = new ErAccount.BillingUrlAttribute(intent.getStringExtra(AuthApiCall.EXTRA_URL_BILLING));

					ErAccount account = (ErAccount) cfg.getAccount();
					account.save(mApplicationContext);
					account.create(mApplicationContext, loginAttr, passAttr,
							mainAccessTokenAttr, mainRefreshTokenAttr,
							billingAccessTokenAttr, billingRefreshTokenAttr, billingUrlAttr);

					// Both follow-up requests carry the billing URL and billing access token from
					// the auth response. RtuParamsTask sends nothing when that URL is null.
					AuthService.start(mApplicationContext, ErApiCallFactory.createRtuParamsIntent(
							intent.getStringExtra(AuthApiCall.EXTRA_URL_BILLING),
							mUserName,
							intent.getStringExtra(AuthApiCall.EXTRA_ACCESS_TOKEN_BILLING)));

					AuthService.start(mApplicationContext, ErApiCallFactory.createBalanceIntent(
							intent.getStringExtra(AuthApiCall.EXTRA_URL_BILLING),
							mUserName,
							intent.getStringExtra(AuthApiCall.EXTRA_ACCESS_TOKEN_BILLING)));
				}
			}

			private void onRtuParams(Intent intent) {
				if (ErApiCall.isError(intent)) {
					// A null description is replaced by the default message in error().
					error(ErApiCall.getErrorDescription(intent));
				} else {
					RtuCredentials credentials = intent.getParcelableExtra(RtuParamsApiCall.EXTRA_RTU_PARAMS);
					// A response without the credentials extra falls back to the default error
					// message.
					if (credentials == null) {
						error(null);
					} else {
						testNodeAndDone(credentials.getLogin(),
										credentials.getPassword(),
										credentials.getDomain(),
										credentials.toAuthNode());
					}
				}
			}
			
			private void onBalance(Intent intent) {
				// -1 is the default when the extra is absent, so a logged balance of -1 means none
				// was delivered.
				int balance = intent.getIntExtra(BalanceApiCall.EXTRA_BALANCE_IN_KOPECKS, -1);
				RtuLog.d("Balance is " + balance + " kopecks");
			}
			
		};
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.er_account_settings, container, false);
		
		etUserName = (EditText) v.findViewById(R.id.edUserName);
		etPassword = (EditText) v.findViewById(R.id.edNewPassword);
		// Both fields register this fragment as a TextWatcher, but all three callbacks are empty.
		etUserName.addTextChangedListener(this);
		etPassword.addTextChangedListener(this);
		
		btOk = (Button) v.findViewById(R.id.btOk);
		btOk.setOnClickListener(this);

		TextView tvSwapCustomAuth = (TextView) v.findViewById(R.id.auth_type_swap_link);
		// The link for switching the auth type is hidden on this screen.
		tvSwapCustomAuth.setVisibility(View.GONE);
		
		return v;
	}

	@Override
	public void actionSave() {
		// The user name is trimmed but the password is not, so "  bob " becomes "bob" while spaces
		// in a password are kept.
		mUserName = etUserName.getText().toString().trim();
		mPassword = etPassword.getText().toString();
		
		// Empty input is rejected here, before any subscription or request.
		if (mUserName.isEmpty()) {
			error(getString(R.string.vendor_auth_error_empty_login));
		} else if (mPassword.isEmpty()) {
			error(getString(R.string.vendor_auth_error_empty_password));
		} else {
			// The listener is subscribed before the request starts, so a quick response still
			// finds it registered.
			getSoftphoneManager().getEventManager().subscribe(mEventListener, mFilter);

			Context context = getActivity();
			AuthService.start(context, ErApiCallFactory.createAuthIntent(
					context.getString(R.string.vendor_auth_url), context.getString(R.string.vendor_auth_salt), mUserName, mPassword));
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btOk) {
			actionSave();
		} else if (v.getId() == R.id.auth_type_swap_link) {
			((OneAccountCreateActivity) getActivity()).showDefaultAuthFragment();
		}
	}

	@Override
	public void error(String errMsg) {
		// Only null is replaced with the default message; an empty string passes through
		// unchanged.
		super.error(errMsg == null ? mApplicationContext.getString(R.string.vendor_auth_default_error_msg) : errMsg);
	}
}
