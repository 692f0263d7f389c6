/*
 * Fills the caller name, number and contact photo on the audio call screen, using the call that is
 * current at construction. The information is not refreshed afterwards, and duration ticks are
 * ignored.
 */
package ru.beldavo.rtuprototype.call.fragment.component;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.misc.RtuClientCall;

public class AudioComponent implements CallComponent {
	
	private Context mContext;
	private SoftphoneManager mSoftphoneManager;
	
	private ImageView mIvAvatar;
	private TextView mTvNumber;
	private TextView mTvDisplayName;

	public AudioComponent(View base) {
		mContext = base.getContext();
		mSoftphoneManager = SoftphoneManager.get(mContext);
		mIvAvatar = (ImageView) base.findViewById(R.id.ivAvatar);
		mTvNumber = (TextView) base.findViewById(R.id.tvNumber);
		mTvDisplayName = (TextView) base.findViewById(R.id.tvDisplayName);
		RtuClientCall call = mSoftphoneManager.getCallManager().getCurrentCall();
		update(call);
	}
	
	private void update(RtuClientCall currentCall) {
        Utils.setDisplayNameAndNumber(mContext, currentCall, mTvNumber, mTvDisplayName);
        Utils.setContactImage(mContext, currentCall, mIvAvatar);
	}

	@Override
	public void onUpdateDuration(int sec) {
	}

    /**
     * Drops every held reference so the context and views can be collected. Nothing reads them
     * again, because update only runs from the constructor.
     */
    public void recycle() {
    	mContext = null;
    	mSoftphoneManager = null;
    	mIvAvatar = null;
    	mTvNumber = null;
    	mTvDisplayName = null;
    }
}
