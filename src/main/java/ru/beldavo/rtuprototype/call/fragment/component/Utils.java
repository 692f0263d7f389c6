/*
 * Static helpers shared by the call components. One fills the name and number views for the remote
 * party, one formats a duration in seconds, and one shows or hides the contact photo.
 */
package ru.beldavo.rtuprototype.call.fragment.component;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.misc.RtuClientCall;
import ru.beldavo.rtuprototype.model.AndroidContactOperations;
import ru.beldavo.rtuprototype.rtuconnection.RtuServicesInfo;

public class Utils {
    /**
     * The shown name comes first from the address-book contact, then from the call's remote
     * display name, with the number beneath it. With neither, the number view is hidden. The name
     * view then shows the raw number if the call is tracked or no service matches, and otherwise
     * the service's display name.
     */
    public static void setDisplayNameAndNumber(Context context, RtuClientCall currentCall, TextView tvNumber, TextView tvDisplayName) {
        String number = currentCall.getRemoteNumber();
        String contactName = AndroidContactOperations.findDisplayNameForContactByNumber(context, number);
        String displayName = currentCall.getRemoteDisplayName();
        RtuServicesInfo.ServiceInfo serviceInfo = SoftphoneManager.get(context).getProfile().getAccountInfo().findService(number);
        RtuLog.d("dbg", "found serviceInfo" + ((serviceInfo != null) ? serviceInfo : "(null)"));
        if (!TextUtils.isEmpty(contactName) || !TextUtils.isEmpty(displayName)) {
            if (!TextUtils.isEmpty(contactName)) {
                tvDisplayName.setText(contactName);
            } else {
                tvDisplayName.setText(displayName);
            }
            tvNumber.setText(number);
        } else {
			if (currentCall.isTracked() || serviceInfo==null) {
				tvNumber.setVisibility(View.GONE);
				tvDisplayName.setText(number);
			} else {
				tvNumber.setVisibility(View.GONE);
				tvDisplayName.setText(serviceInfo.displayName(context));
			}
        }
    }
    
	/**
	 * Zero gives "00:00", and anything under an hour gives minutes and seconds, e.g. 75 gives
	 * "01:15". An hour or more also shows hours: 3725 splits into 62 minutes and 5 seconds, then 1
	 * hour and 2 minutes, giving "01:02:05".
	 */
	public static String getDuration(int sec) {
		String duration = null;
		if (sec == 0) {
			duration = "00:00";
		} else {
			int min = sec / 60;
			int displaySec = sec % 60;
			int hour = min / 60;
			int displayMin = min % 60;
			if (hour == 0) {
				duration = String.format("%02d:%02d", displayMin, displaySec);
			} else {
				duration = String.format("%02d:%02d:%02d", hour, displayMin, displaySec);
			}
		}
		return duration;
	}
	
	/**
	 * The photo view is hidden when no photo URI is found for the remote number.
	 */
	public static void setContactImage(Context context, RtuClientCall currentCall, ImageView imageView) {
		Uri contactPhotoUri = AndroidContactOperations.findImageUriForContactByNumber(context, currentCall.getRemoteNumber());
		if (contactPhotoUri != null) {
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageURI(contactPhotoUri);
		} else {
			imageView.setVisibility(View.GONE);
		}
	}

}
