package ru.beldavo.rtuprototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.ibatelecom.phone.R;

/** The vendor ("ertelecom") build: the dialer's call-cost line from the vendor's billing (-Pertelecom). */
@RunWith(RobolectricTestRunner.class)
public class ErDialerTest {

	@Rule
	public final ExternalResource servers = AppHost.servers();

	@Test
	public void dialerShowsTheCallCost() throws Exception {
		Activity phone = AppHost.login("74951234567", "secret1"); // the vendor login screen has the same fields
		assertTrue(phone instanceof PhoneActivity);
		TextView cost = (TextView) phone.findViewById(R.id.tvCdrInfo);
		type(phone, "7495123456");
		assertEquals(View.GONE, cost.getVisibility()); // too short to ask
		type(phone, "7");
		AppHost.follow(phone, 1500);
		assertEquals(View.VISIBLE, cost.getVisibility());
		assertEquals("Moscow: 1.50 per minute", cost.getText().toString());
		assertEquals(View.GONE, phone.findViewById(R.id.pbCdr).getVisibility()); // the request's spinner went with the answer

		phone.findViewById(R.id.btDel).performClick();
		assertEquals(View.GONE, cost.getVisibility());
		PhoneScreenTest.longPress(phone.findViewById(R.id.btDel));
		type(phone, "19999999999"); // no tariff for it: the billing's error is shown
		AppHost.follow(phone, 1500);
		assertEquals("No tariff for 19999999999", cost.getText().toString());
	}

	private static void type(Activity phone, String digits) {
		int[] keys = { R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven,
				R.id.eight, R.id.nine };
		for (char c : digits.toCharArray()) {
			phone.findViewById(keys[c - '0']).performClick();
		}
	}
}
