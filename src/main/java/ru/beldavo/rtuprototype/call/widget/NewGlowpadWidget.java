/*
 * Wraps the inflated windrose layout and turns its trigger targets into answer and decline
 * callbacks on a GlowpadListener. An inner timer pings the windrose once a second while the window
 * is visible. onWindowVisibilityChanged starts the timer when the window is shown and stops it
 * when hidden. showVideoTarget swaps the target and background resource arrays between the video
 * and audio sets.
 */
package ru.beldavo.rtuprototype.call.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import ru.ibatelecom.phone.R;

public class NewGlowpadWidget extends LinearLayout {

    private WindroseWidget mWindrose = null;

    /**
     * Its Handler is created while the view is constructed, so ticks run on the looper of the
     * constructing thread.
     */
    private UpdateTimer mUpdateTimer = new UpdateTimer();

    public interface GlowpadListener {
        void acceptCallAudio();
        void acceptCallVideo();
        void declineCall();
    }

    private GlowpadListener listener;
    /**
     * The listener is called without a null check, so it has to be set before any target can
     * trigger.
     */
    public void setListener(GlowpadListener listener) {
        this.listener = listener;
    }

    public NewGlowpadWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with attachToRoot false and then added explicitly, so the layout's root becomes
        // a child of this view.
        View view = inflater.inflate(R.layout.windrose, this, false);

        addView(view);
        mWindrose = (WindroseWidget)findViewById(R.id.incomingCallWidget);
        mWindrose.setOnTriggerListener(new WindroseWidget.OnTriggerListener() {
            @Override
            public void onGrabbed(View v, int handle) {

            }

            @Override
            public void onReleased(View v, int handle) {

            }

            @Override
            public void onTrigger(View v, int target) {
                // Target 0 accepts audio, 2 declines and 3 accepts video; 1 and any other index do
                // nothing.
                if(target==0) {
                    listener.acceptCallAudio();
                } else if(target==2) {
                    listener.declineCall();
                } else if(target==3) {
                    listener.acceptCallVideo();
                }
            }

            @Override
            public void onGrabbedStateChange(View v, int handle) {

            }

            @Override
            public void onFinishFinalAnimation() {

            }
        });
    }

    public void showVideoTarget(boolean visible) {
        if(visible) {
            mWindrose.setTargetResources(R.array.incoming_call_widget_video_targets);
            mWindrose.setTargetBkgResources(R.array.incoming_call_widget_video_targets_bkg);
        } else {
            mWindrose.setTargetResources(R.array.incoming_call_widget_audio_targets);
            mWindrose.setTargetBkgResources(R.array.incoming_call_widget_audio_targets_bkg);
        }
    }

    class UpdateTimer {

        boolean active = false;
        Handler mHandler = new Handler();

        public UpdateTimer() {

        }

        /**
         * Each run pings and, if still active, calls startTimer again, forming a one-second chain
         * of single delayed posts.
         */
        public void startTimer() {

            active = true;

            if (mHandler != null) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // stopTimer also drops the pending tick, so a restart runs one chain.
                        if(active==true) {
                            mWindrose.ping();
                        }
                        if(active==true)
                            startTimer(); // Keep checking...
                    }
                }, 1000);
            }
        }

        public void stopTimer() {
            active = false;
            // Dropping every pending message removes the next tick, so the flag alone is not what
            // ends the chain.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Any state other than VISIBLE, such as GONE or INVISIBLE, stops the pinging.
        if(visibility==View.VISIBLE) {
            mUpdateTimer.startTimer();
        } else {
            mUpdateTimer.stopTimer();
        }
    }
}
