/*
 * Shows the call state text and running duration on the audio call screen. The state is applied
 * once in the constructor. Afterwards only onUpdateDuration changes the screen, and it rewrites
 * just the duration text.
 */
package ru.beldavo.rtuprototype.call.fragment.component;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.call.CallContext;

public class AudioInfoComponent implements CallComponent {
	
	private Context mContext;
	//upper
	private TextView mTvStateTop;
	//main
	private TextView mTvStateCenter;
	private TextView mTvDuration;


	public AudioInfoComponent(View base, CallContext.State s, int sec) {
		mContext = base.getContext();
		mTvStateTop = (TextView) base.findViewById(R.id.tvStateTop);
		mTvStateCenter = (TextView) base.findViewById(R.id.tvStateCenter);
		mTvDuration = (TextView) base.findViewById(R.id.tvDuration);
		update(s, sec);
	}
	
	/**
	 * Any state other than these four leaves the views as the layout declares them. Only the
	 * active Audio state shows the duration in its own view and hides the centre text.
	 */
	private void update(CallContext.State s, int sec) {
        if (s == CallContext.State.OutgoingAudio) {
            mTvStateCenter.setText(R.string.dialing);
            mTvStateTop.setVisibility(TextView.GONE);
            mTvDuration.setVisibility(TextView.GONE);
        } else if (s == CallContext.State.Incoming) {
            mTvStateCenter.setText(R.string.incoming_call);
            mTvStateTop.setVisibility(TextView.GONE);
            mTvDuration.setVisibility(TextView.GONE);
        } else if (s == CallContext.State.Audio) {
            mTvStateTop.setText(R.string.active_call);
            mTvDuration.setVisibility(TextView.VISIBLE);
            mTvStateCenter.setVisibility(TextView.GONE);
            mTvDuration.setText(Utils.getDuration(sec));
        } else if (s == CallContext.State.End) {
            // A completed call with a non-zero duration gets it appended after a space. For
            // example, 75 seconds shows the completed text followed by "01:15"; zero seconds shows
            // the plain text only.
            if (sec != 0) {
            	mTvStateCenter.setText(mContext.getString(R.string.call_completed) + " " + Utils.getDuration(sec));
            } else {
            	mTvStateCenter.setText(R.string.call_completed);
            }
            mTvStateTop.setVisibility(TextView.GONE);
            mTvDuration.setVisibility(TextView.GONE);
        }
	}

	@Override
	public void onUpdateDuration(int sec) {
        // Writes the text even when the duration view is hidden, as it is in every state except
        // Audio.
        mTvDuration.setText(Utils.getDuration(sec));
	}

    public void recycle() {
    	mContext = null;
    	mTvStateTop = null;
    	mTvStateCenter = null;
    	mTvDuration = null;
    }
}
