/*
 * Shows the caller's name, number, elapsed time and a call-quality indicator on the video screen,
 * with no controls. The constructor fills the labels once and starts a QualityHandler for the
 * current call. After that, onUpdateDuration refreshes the time, and onQualityChanged maps each
 * reported score to one of five indicator levels. The quality updates stop only when onDestroy is
 * called.
 */
package ru.beldavo.rtuprototype.call.fragment.component;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.call.misc.QualityHandler;
import ru.beldavo.rtuprototype.call.widget.QualityStatus;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.misc.RtuClientCall;

public class VideoInfoComponent implements
        CallComponent,
        QualityHandler.OnQualityChangedListener {
    private final Context mContext;

    private final TextView mTvDisplayName;
    private final TextView mTvNumber;
    private final TextView mTvDuration;

    private final QualityHandler mQualityHandler;
    private final QualityStatus mQualityStatus;

    public VideoInfoComponent(View root, int duration) {
        mContext = root.getContext();

        mTvDisplayName = (TextView) root.findViewById(R.id.tvDisplayName);
        mTvNumber = (TextView) root.findViewById(R.id.tvNumber);
        mTvDuration = (TextView) root.findViewById(R.id.tvDuration);

        // Fetched once; the quality handler stays bound to this call object.
        RtuClientCall currentCall = SoftphoneManager.get(mContext).getCallManager().getCurrentCall();

        mQualityHandler = new QualityHandler(new Handler(), currentCall, this);
        mQualityHandler.start();

        mQualityStatus = (QualityStatus) root.findViewById(R.id.qualityStatus);

        // Sets the name, number and starting duration before any timer tick arrives.
        update(currentCall, duration);
    }

    private void update(RtuClientCall call, int duration) {
        Utils.setDisplayNameAndNumber(mContext, call, mTvNumber, mTvDisplayName);
        mTvDuration.setText(Utils.getDuration(duration));
    }


    @Override
    public void onUpdateDuration(int duration) {
        mTvDuration.setText(Utils.getDuration(duration));
    }

    public void onDestroy() {
        // Stops the quality updates started in the constructor.
        mQualityHandler.stop();
    }

    @Override
    public void onQualityChanged(float quality) {
        // Same banding as the control bar: 1.5 gives 1, 3 gives 2, 4.5 gives 3 and 4.6 gives 4,
        // while 0 or less, above 5 or NaN gives 0.
        if (quality > 0 && quality < 2) {
            mQualityStatus.update(1);

        } else if (quality >= 2 && quality <= 3) {
            mQualityStatus.update(2);

        } else if (quality > 3 && quality <= 4.5f) {
            mQualityStatus.update(3);

        } else if (quality > 4.5f && quality <= 5f) {
            mQualityStatus.update(4);

        } else {
            mQualityStatus.update(0);
        }
    }
}
