/*
 * Checks the vendor login screen's form rules and a full vendor login against the stub servers,
 * then the Android account it stores, and tests the parsing of the vendor's balance answers. The
 * login test starts at the launcher, provokes each error toast in turn (empty login, empty
 * password, wrong password) and then logs in. After that it reads the profile, the connection
 * status and the AccountManager data. balanceAndErrorAnswers needs no running app, because parse
 * feeds UTF-8 XML straight into a BalanceResponse.
 */
package ru.beldavo.rtuprototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;

import ru.beldavo.rtuprototype.auth.vendor.er.api.BalanceResponse;
import ru.beldavo.rtuprototype.auth.vendor.er.fragment.ErAuthFragment;
import ru.beldavo.rtuprototype.core.ConnectionStatus.Status;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.ibatelecom.phone.R;

/** The vendor ("ertelecom" flavor) login, and the vendor API's answers. */
@RunWith(RobolectricTestRunner.class)
public class ErLoginTest {

	/**
	 * Wraps every test method in the resource from AppHost.servers(), which runs before and after
	 * each test.
	 */
	@Rule
	public final ExternalResource servers = AppHost.servers();

	@Test
	public void agreementLoginGoesThroughTheVendorToTheRtuServer() throws Exception {
		// install followed by launch runs the app as on a first start, and the fragment in the
		// container shows which login form this build uses.
		AppHost.install();
		Activity login = AppHost.follow(AppHost.launch(), 2500);
		assertTrue(((FragmentActivity) login).getSupportFragmentManager()
				.findFragmentById(R.id.account_settings_container) instanceof ErAuthFragment);
		// The empty-field checks need no server, so the toast is read right after the click. The
		// wrong password needs follow so that the vendor's answer can arrive.
		login.findViewById(R.id.btOk).performClick();
		assertEquals(login.getString(R.string.vendor_auth_error_empty_login), ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.edUserName)).setText("74951234567");
		login.findViewById(R.id.btOk).performClick();
		assertEquals(login.getString(R.string.vendor_auth_error_empty_password), ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.edNewPassword)).setText("wrong");
		login.findViewById(R.id.btOk).performClick();
		AppHost.follow(login, 1500);
		assertEquals("Wrong agreement number or password", ShadowToast.getTextOfLatestToast());

		((EditText) login.findViewById(R.id.edNewPassword)).setText("secret1");
		login.findViewById(R.id.btOk).performClick();
		assertEquals(PhoneActivity.class, AppHost.follow(login, 5000).getClass());
		SoftphoneManager sm = SoftphoneManager.get(login);
		// The profile holds the RTU user 1001, while the Android account is named after the
		// agreement number that was typed.
		assertEquals("1001", sm.getProfile().userName);
		assertEquals(Status.Connected, sm.getConnectionStatus().getStatus());
		AccountManager am = AccountManager.get(login);
		// The stored account keeps the vendor credentials as its name and password, and keeps the
		// RTU credentials, the billing URL and the tokens as user data.
		Account account = am.getAccountsByType(login.getString(R.string.account_type))[0];
		assertEquals("74951234567", account.name);
		assertEquals("secret1", am.getPassword(account));
		assertEquals("1001", am.getUserData(account, "rtu_login"));
		assertEquals("1001", am.getUserData(account, "rtu_password"));
		assertTrue(am.getUserData(account, "billing_url").endsWith("/er/billing"));
		for (String token : new String[] {"access_token_main", "refresh_token_main", "refresh_token_billing"}) {
			assertNotNull(am.getUserData(account, token));
		}
		// The loop checks three token keys for presence, and here the main and billing access
		// tokens must differ.
		assertNotEquals(am.getUserData(account, "access_token_main"), am.getUserData(account, "access_token_billing"));
	}

	@Test
	public void balanceAndErrorAnswers() throws Exception {
		// The balance is kept in kopecks with its sign on both parts: -5.50 gives -550, split into
		// -5 rubles and -50 kopecks, and 152.40 gives 15240.
		BalanceResponse balance = parse("<data>\n  <status>1</status>\n  <result>\n    <balance>-5.50</balance>\n  </result>\n</data>\n");
		assertFalse(balance.isError());
		assertEquals(-550, balance.getBalance());
		assertEquals(-5, balance.getRubles());
		assertEquals(-50, balance.getKopecks());
		assertEquals(15240, parse("<data>\n  <status>1</status>\n  <result>\n    <balance>152.40</balance>\n  </result>\n</data>\n").getBalance());

		// Status 0 marks an error, and the code and text inside messages become getError and
		// getErrorDescription.
		BalanceResponse error = parse("<data>\n  <status>0</status>\n  <messages><code>401</code><text>Invalid access token</text></messages>\n</data>\n");
		assertTrue(error.isError());
		assertEquals("401", error.getError());
		assertEquals("Invalid access token", error.getErrorDescription());

		// the result is read after a message and after a block of unknown elements side by side
		assertEquals(100, parse("<data><status>1</status><messages><text>Hello</text></messages><result><balance>1.00"
				+ "</balance></result></data>").getBalance());
		assertEquals(100, parse("<data><status>1</status><info><a>1</a><b>2</b></info><result><balance>1.00</balance>"
				+ "</result></data>").getBalance());
	}

	/**
	 * Parses a string as a vendor answer, passing the bytes and their encoding (UTF-8) explicitly.
	 */
	private static BalanceResponse parse(String answer) throws Exception {
		BalanceResponse response = new BalanceResponse();
		response.parse(new ByteArrayInputStream(answer.getBytes("UTF-8")), "UTF-8");
		return response;
	}
}
