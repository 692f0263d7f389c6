/*
 * Reads the account balance from the balance tag nested in the result element. It stores the
 * balance as a whole number of kopecks, which the getters split back into rubles and kopecks.
 */
package ru.beldavo.rtuprototype.auth.vendor.er.api;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.beldavo.rtuprototype.common.XmlUtils;

public class BalanceResponse extends GenericResponse {

	protected static final String TAG_BALANCE = "balance";

	protected static final XmlMapper<BalanceResponse> BALANCE_MAPPER = new XmlMapper<BalanceResponse>(
			XmlPullParser.START_TAG, TAG_RESULT) {

		@Override
		public void map(XmlPullParser xml, BalanceResponse response) throws XmlPullParserException, IOException {
			// Without a balance tag, the result element is skipped and the balance stays 0.
			if (!XmlUtils.xmlDrainToNested(xml, TAG_BALANCE)) {
				XmlUtils.xmlDrainTag(xml);
				return;
			}
			String balanceString = XmlUtils.xmlReadSimpleTextData(xml, TAG_BALANCE);

			// The text must hold exactly one dot, and only the first two fraction digits count:
			// -12.50 gives 100 * -12 - 50 = -1250, and 12.345 gives 1234.
			String[] balanceStringSplit = balanceString.split("\\.");
			if (balanceStringSplit.length != 2) {
				throw new XmlPullParserException(String.format("Invalid number: %s", balanceString), xml, null);
			}

			int rubles = Integer.valueOf(balanceStringSplit[0].trim());
			int kopecks = Integer.valueOf(balanceStringSplit[1].trim().substring(0, 2));

			// save balance in kopecks; the kopecks of a negative balance are negative too
			response.mBalance = 100 * rubles + (balanceStringSplit[0].trim().startsWith("-") ? -kopecks : kopecks);

			XmlUtils.xmlDrainTag(xml);
		}
	};

	private int mBalance; // balance in kopecks

	public BalanceResponse() {
		super();

		mRegistry.register(TAG_RESULT, BALANCE_MAPPER);
	}

	public int getBalance() {
		return mBalance;
	}

	/**
	 * Java division truncates toward zero, so -1250 gives -12 rubles and -50 kopecks.
	 */
	public int getRubles() {
		return mBalance / 100;
	}

	public int getKopecks() {
		return mBalance % 100;
	}
}
