/*
 * Default sign-in form with user name, password, domain and an editable auth-node field. The node
 * field is filled from a picker dialog, from prefix matching on the user name, or by typing a
 * server address. selectNode and clearSelection keep mCurrentAuthNode, the node text and the
 * domain field in step. mIsSelectorAction tells the node field's watcher that a change came from
 * the code rather than from typing. mIsCurrentUserSelection stops later prefix matches from
 * clearing an explicit pick. actionSave resolves a node from the selection or the typed text and
 * hands it to testNodeAndDone.
 */
package ru.beldavo.rtuprototype.auth.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.UUID;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.model.AuthNode;
import ru.beldavo.rtuprototype.model.RtuProfile;

public class DefaultAuthFragment extends CustomAuthFragment implements View.OnClickListener,
		TextWatcher {
	
	/**
	 * Labels from the auth config; the picker passes the tapped position to
	 * tryToSelectNodeByIndex. When the array is empty, the picker button is hidden and prefix
	 * matching is off.
	 */
	private String[] mItems;
	
	private EditText etUserName,etPassword,etDomain;
	private Button btOk;
	private EditText mAuthNodeSpinner;
	private AuthNode mCurrentAuthNode;
	/**
	 * Set just before the code changes the node text, so the field's watcher keeps the current
	 * node; the watcher clears it again.
	 */
	private boolean mIsSelectorAction;
	/**
	 * True when the current node came from the picker, from edit mode or from a single-node
	 * config, not from a user-name prefix match.
	 */
	private boolean mIsCurrentUserSelection = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View v = inflater.inflate(R.layout.default_account_settings, container, false);


	    etUserName = (EditText)v.findViewById(R.id.edUserName);
	    etPassword = (EditText)v.findViewById(R.id.edNewPassword);
	    etDomain = (EditText)v.findViewById(R.id.edDomain);
	    

	    mAuthNodeSpinner = (EditText)v.findViewById(R.id.authNodeSpinner);
	    mAuthNodeSpinner.addTextChangedListener(new TextWatcher() {
        
    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count) {}
    		
    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    			// Typing in the field while a node is selected drops that node and unlocks the
    			// domain, so save falls back to resolving the typed text. A change made by
    			// selectNode lands in the else branch, which only clears the flag.
    			if (mCurrentAuthNode != null && !mIsSelectorAction) {
    				mCurrentAuthNode = null;
    				etDomain.setEnabled(true);
                } else {
                    mIsSelectorAction = false;
                }
    		}
    		
    		@Override
    		public void afterTextChanged(Editable s) {}
        	
        });
	    
	    etUserName.addTextChangedListener(this);
	    

		
		mItems = getSoftphoneManager().getAuthConfig().makeItemList();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_dropdown_item, mItems);
		adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

		
		
		View btSpinner = v.findViewById(R.id.btSpinner);
		
		btSpinner.setOnClickListener(this);
		
		if (mItems.length == 0) {
			btSpinner.setVisibility(View.GONE);
		}
		
		// With exactly one configured node, it is preselected as an explicit choice. The node row
		// and the domain field are then hidden unless the config or the node allows manual input.
		if (getSoftphoneManager().getAuthConfig().size() == 1) {
            selectNode(getSoftphoneManager().getAuthConfig().get(0), true);
			
			if (!getSoftphoneManager().getAuthConfig().isManualInputAuthPoint()) {
				View llNodeName = v.findViewById(R.id.llNodeName);
				llNodeName.setVisibility(View.GONE);
			}
			
			if (!mCurrentAuthNode.isManualInputDomain()) {
				etDomain.setVisibility(View.GONE);
			}
		}
		
		// Without manual auth-point input the node field cannot be typed into, so a node comes
		// only from the picker or from prefix matching.
		if (!getSoftphoneManager().getAuthConfig().isManualInputAuthPoint()) {
			mAuthNodeSpinner.setEnabled(false);
		}
		
		TextView registrationLink = (TextView) v.findViewById(R.id.reg_link);
		if (getResources().getBoolean(R.bool.use_registration)) {
			registrationLink.setVisibility(View.VISIBLE);
			registrationLink.setMovementMethod(LinkMovementMethod.getInstance());		
		}
		
		btOk = (Button)v.findViewById(R.id.btOk);
		btOk.setOnClickListener(this);
	    
	    return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so the fields that selectNode and setText touch already exist;
		// a stored profile switches the form to edit mode.
		if (getSoftphoneManager().getProfile() != null) {
			setupEditMode();			
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btOk) {
			actionSave();
		} else if (v.getId() == R.id.btSpinner) {
			showSelectAuthNodeDialog();
		}		
	}	

	private void setupEditMode() {
		mEditMode = true;
		RtuProfile profile = getSoftphoneManager().getProfile();
		selectNode(profile.authNode, true);
		// The password is left blank, so saving in edit mode still requires it to be typed again.
		etUserName.setText(profile.userName);
	}

	@Override
	public void actionSave() {
		String userName = etUserName.getText().toString().trim();
		String password = etPassword.getText().toString();
		String domain = etDomain.getText().toString();

		// The user name is trimmed, but the password and domain are taken exactly as typed.
		if (userName.isEmpty() || password.isEmpty()) {
			error(getString(R.string.user_name_and_password_cant_be_empty));
		} else {
			// Resolution order: the selected node, then a config node whose label matches the
			// typed text, then the typed text treated as a server address.
			if (mCurrentAuthNode != null) {
				testNodeAndDone(userName, password, domain, mCurrentAuthNode);
			} else {
				if (mAuthNodeSpinner.getText().toString().isEmpty()) {
					error(getString(R.string.auth_node_must_be_selected));					
				} else {
					final String userNodeInput = mAuthNodeSpinner.getText().toString();
					AuthNode node = getSoftphoneManager().getAuthConfig().findNodeByText(userNodeInput);
					if (node != null) {
						testNodeAndDone(userName, password, domain, node);
					} else {
						AuthNode n = getSoftphoneManager().getAuthConfig().findNodeByServer(userNodeInput);
						// When a config node already lists this server, a fresh user node is still
						// built from the typed server, the entered domain and a random UUID name,
						// and it is tested without checking unrestricted access.
						if (n != null) {
							n = new AuthNode(true);
							n.setDomain(domain);
							n.setName(UUID.randomUUID().toString());
							n.addServer(userNodeInput);
							testNodeAndDone(userName, password, domain, n);
                        } else if (!getSoftphoneManager().getAuthConfig().isEnableUnrestrictedAccess()) {
							error(getString(R.string.unrestricted_access_not_enabled));
						} else {
							n = new AuthNode(true);							
							n.setDomain(domain);
							n.setName(UUID.randomUUID().toString());
							n.addServer(userNodeInput);
							testNodeAndDone(userName, password, domain, n);
						}
					}
				}				
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Each edit of the user name reruns prefix matching; a null result clears the node unless
		// the user picked one explicitly.
		if (mItems.length != 0) { 
			selectNode(getSoftphoneManager().getAuthConfig().tryToSelectNodeByPrefix(etUserName.getText().toString()), false);
		}
		
	}
	
	private void showSelectAuthNodeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.select_auth_node));
		builder.setCancelable(true);
		builder.setItems(mItems, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
                mIsSelectorAction = true;
		    	selectNode(getSoftphoneManager().getAuthConfig().tryToSelectNodeByIndex(item), true);
		    }
		});
		AlertDialog alert = builder.create();

		alert.show();
	}

    private void selectNode(AuthNode curNode, boolean isUserSelection) {
        // Three cases. A null automatic match keeps an explicit pick. A null automatic match
        // clears an automatic selection. Any other call applies the node and records whether it
        // was explicit. Example: the user picks node A, then types a name with no matching prefix,
        // so A stays; had A come from a prefix match, the node and domain would be cleared.
        if (curNode == null && mIsCurrentUserSelection && !isUserSelection) {
            // keep the node the user picked explicitly
        } else if (curNode == null && !mIsCurrentUserSelection && !isUserSelection) {
            RtuLog.d("clearSelection");
            clearSelection();
        } else {
            RtuLog.d("curNode: " + curNode.getDefaultServer() + ", isUserNode = " + curNode.isUserNode());
            mIsCurrentUserSelection = isUserSelection;
            if (curNode.isManualInputDomain()){
                etDomain.setEnabled(true);
            } else {
                etDomain.setEnabled(false);
            }

            // set by the app, not typed: the watcher keeps the node and its domain lock
            mIsSelectorAction = true;
            // Listed, visible config nodes show their label; user-built or hidden nodes show their
            // default server instead.
            if (!curNode.isUserNode() && !curNode.isHidden()) {
                mAuthNodeSpinner.setText(curNode.getText());
            } else {
                mAuthNodeSpinner.setText(curNode.getDefaultServer());
            }
            etDomain.setText(curNode.getDomain());
            mCurrentAuthNode = curNode;
        }
    }

    private void clearSelection() {
        // The node is nulled before the text changes, so the field's watcher takes its else branch
        // and only resets mIsSelectorAction.
        mCurrentAuthNode = null;
        mAuthNodeSpinner.setText("");
        etDomain.setText("");
        mIsCurrentUserSelection = false;
    }
}
