/*
 * Fills the name and number views once, at construction, for an outgoing video call. It keeps no
 * references and ignores duration updates.
 */
package ru.beldavo.rtuprototype.call.fragment.component;

import android.view.View;
import android.widget.TextView;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.misc.RtuClientCall;

public class OutgoingVideoInfoComponent implements CallComponent {
	
	
	public OutgoingVideoInfoComponent(View base) {
		TextView tvNumber = (TextView) base.findViewById(R.id.tvNumber);
		TextView tvDisplayName = (TextView) base.findViewById(R.id.tvDisplayName);
		RtuClientCall call = SoftphoneManager.get(base.getContext()).getCallManager().getCurrentCall();
        Utils.setDisplayNameAndNumber(base.getContext(), call, tvNumber, tvDisplayName);
	}

	@Override
	public void onUpdateDuration(int sec) {
		//do nothing
	}
}
