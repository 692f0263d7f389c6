/*
 * Screen where the user enters or edits the single account's credentials. onCreate shows any
 * stored authentication error, sets the layout and action bar, then asks the vendor config to put
 * its custom auth fragment into the settings container. The action bar home button makes that
 * fragment save, and the fragment reports back through done. done forces the status to offline,
 * then either creates a new account or updates and recreates the existing profile. Both paths
 * start CustomService with ACTION_MAIN and finish the activity. In debuggable builds, a long press
 * on volume down creates a preset test account.
 */
package ru.beldavo.rtuprototype.auth;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.CustomService;
import ru.beldavo.rtuprototype.auth.fragment.CustomAuthFragment;
import ru.beldavo.rtuprototype.auth.vendor.VendorConfig;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.ConnectionStatus;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.model.AuthNode;
import ru.beldavo.rtuprototype.model.RtuProfile;

public class OneAccountCreateActivity extends SherlockFragmentActivity {

    private SoftphoneManager mSoftphoneManager;
    private VendorConfig mVendorConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // обработка ошибок аутентификации
        String errorMsg = Utils.loadError(this);
        // When no error is stored, loadError returns null and no alert is shown.
        if (errorMsg != null) {
            Utils.showAlert(this, errorMsg);
        }

        mSoftphoneManager = SoftphoneManager.get(this);
        // The layout must be set before any fragment is added, because it supplies
        // R.id.account_settings_container.
        setContentView(R.layout.account_settings);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setLogo(R.drawable.ic_done);
        getSupportActionBar().setTitle(this.getString(R.string.account));

        // Must be assigned before showCustomAuthFragment, which uses it.
        mVendorConfig = VendorConfig.getInstance(this);

        showCustomAuthFragment();
    }

    public void showDefaultAuthFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The vendor config decides what goes into the container. This method commits the
        // transaction after the vendor has added its changes.
        mVendorConfig.showDefaultAuthFragment(fragmentManager, ft, R.id.account_settings_container);
        ft.commit();
    }

    public void showCustomAuthFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        mVendorConfig.showCustomAuthFragment(fragmentManager, ft, R.id.account_settings_container);
        ft.commit();
    }

    public void done(String userName, String password, String domain, AuthNode authNode, boolean isEditMode) {

        // при сохранении настроек статус - офлайн
        mSoftphoneManager.getConnectionStatus().escalateStatus(ConnectionStatus.Status.Offline);

        // false means first launch: no account exists yet.
        if (isEditMode == false) {

            // В случае, когда мы стартуем приложение первый раз, то создаем новый аккаунт
            startApplication(userName, password, domain, authNode);

        } else {

            // В случае, когда уже существует один аккаунт, и мы хотим его изменить
            editProfileAndBack(userName, password, domain, authNode);
        }
    }

    /**
     * В случае, когда уже существует один аккаунт, и мы хотим его изменить,
     * то в этом случае мы изменяем имеющийся профиль, и переходим на стартовую форму.
     */
    private void editProfileAndBack(String userName, String password, String domain, AuthNode authNode) {

        // Edits the live profile object held by the manager in place.
        RtuProfile profile = mSoftphoneManager.getProfile();
        profile.authNode = authNode;
        profile.userName = userName;
        profile.password = password;
        // The node is replaced first, so the domain is set on the new node and not on the previous
        // one.
        profile.authNode.setDomain(domain);

        // CustomService is started, and the activity closed, only once recreation reports
        // completion. The rtuUsernameChanged value is not used.
        mSoftphoneManager.getProfile().recreate(this, new RtuProfile.RecreateOperationListener() {
            @Override
            public void onOperationCompleted(boolean rtuUsernameChanged) {

                Intent customServiceIntent = new Intent(
                        OneAccountCreateActivity.this,
                        CustomService.class
                ).setAction(Intent.ACTION_MAIN);
                startService(customServiceIntent);

                OneAccountCreateActivity.this.finish();
            }
        });
    }

    /**
     * Стартуем приложение создав новый аккаунт.
     */
    private void startApplication(String userName, String password, String domain, AuthNode authNode) {

        // The domain is set before newAccount, so it is stored along with the node.
        authNode.setDomain(domain);

        RtuProfile.newAccount(mSoftphoneManager.getContext(), userName, password, authNode);

        RtuLog.d("dbg", "CurrentAuthNode: { "
                + authNode.getName() + ", "
                + authNode.getDomain() + ", "
                + authNode.getDefaultServer() + " }");

        // Reloads the profile so the manager sees the account just written before CustomService
        // starts.
        mSoftphoneManager.loadProfile();

        Intent customServiceIntent = new Intent(
                OneAccountCreateActivity.this,
                CustomService.class
        ).setAction(Intent.ACTION_MAIN);
        startService(customServiceIntent);

        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {

        boolean result = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // the test account is for debuggable builds only
                if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
                    result = super.onKeyLongPress(keyCode, event);
                    break;
                }
                AuthNode authNode = new AuthNode(true);
                authNode.setDefaultServer("192.168.131.170");
                // Creates the account with an empty domain and a fixed default server, then goes
                // through the same start path as a first launch.
                startApplication("6131", "6131", "", authNode);
                break;
            default:
                result = super.onKeyLongPress(keyCode, event);
                break;
        }

        return result;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // true consumes the home press. Any other item is passed to the superclass.
        boolean result = true;

        if (item.getItemId() == android.R.id.home) {
            // Precondition: the container must hold a CustomAuthFragment, because the cast fails
            // for any other fragment type.
            CustomAuthFragment authFragment = (CustomAuthFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.account_settings_container);
            authFragment.actionSave();
        } else {
            result = super.onMenuItemSelected(featureId, item);
        }

        return result;
    }

}
