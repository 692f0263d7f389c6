/*
 * Drives the in-call control bar: decline, video, speaker, DTMF, mute and pause buttons, a dialpad
 * panel, the caller's name, number and duration, and a call-quality indicator. Every click goes
 * through onClick, which acts on the current call, then redraws all icons from the call's state
 * via updateControls, and finally tells the EventListener. Which buttons are shown and enabled is
 * set once from the initial call state, and setEnabled can change that later. A QualityHandler
 * started in the constructor feeds onQualityChanged until onDestroy stops it. hide fades the bar
 * out, and show restores it at once.
 */
package ru.beldavo.rtuprototype.call.fragment.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.call.CallContext;
import ru.beldavo.rtuprototype.call.misc.QualityHandler;
import ru.beldavo.rtuprototype.call.widget.DialpadButton;
import ru.beldavo.rtuprototype.call.widget.QualityStatus;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.misc.RtuClientCall;

public class VideoControlsComponent implements
        View.OnClickListener,
        CallComponent,
        Animation.AnimationListener,
        QualityHandler.OnQualityChangedListener {

    private final Context mContext;
    /**
     * Captured at construction; every toggle and icon refresh acts on this same call object.
     */
    private final RtuClientCall mCurrentCall;
    private final SoftphoneManager mSoftphoneManager;

    private final View mBaseLayout;
    private final View mControlsLayout;

    private final ImageView mIbDecline;
    private final ImageView mIbVideo;
    private final ImageView mIbSpeaker;
    private final ImageView mIbDtmf;
    private final ImageView mIbMute;
    private final ImageView mIbPause;

    private final View mDialpadBaseLayout;
    private final TextView mTvDtmfNumbers;

    private final TextView mTvDisplayName;
    private final TextView mTvNumber;
    private final TextView mTvDuration;

    private EventListener mListener;
    /**
     * Its listener is attached only while a hide is pending; show detaches it.
     */
    private final Animation mFadeOutAnimation;

    private final QualityHandler mQualityHandler;
    private final QualityStatus mQualityStatus;



    public VideoControlsComponent(View root, CallContext.State initialState, int duration) {
        mSoftphoneManager  = SoftphoneManager.get(root.getContext());
        mContext = root.getContext();
        mCurrentCall = mSoftphoneManager.getCallManager().getCurrentCall();

        mBaseLayout = root.findViewById(R.id.call_controls_base_layout);
        mControlsLayout = root.findViewById(R.id.controlsLayout);

        // Only calls that start as video get the bottom shadow behind the controls.
        if (initialState == CallContext.State.Video) {
            mControlsLayout.setBackgroundResource(R.drawable.shadow_gradient_bottom);
        }

        mIbDecline = (ImageView) root.findViewById(R.id.ibDecline);
        mIbDecline.setOnClickListener(this);

        mDialpadBaseLayout = root.findViewById(R.id.dailpadBaseLayout);
        // The dialpad starts hidden; the DTMF button opens it, and the close button or a back
        // press hides it.
        mDialpadBaseLayout.setVisibility(View.GONE);


        mIbVideo = (ImageView) root.findViewById(R.id.ibVideo);
        mIbVideo.setOnClickListener(this);

        mIbSpeaker = (ImageView) root.findViewById(R.id.ibSpeaker);
        mIbSpeaker.setOnClickListener(this);

        mIbDtmf = (ImageView) root.findViewById(R.id.ibDtmf);
        mIbDtmf.setOnClickListener(this);

        mIbMute = (ImageView) root.findViewById(R.id.ibMute);
        mIbMute.setOnClickListener(this);

        mIbPause = (ImageView) root.findViewById(R.id.ibPause);
        mIbPause.setOnClickListener(this);


        mTvDtmfNumbers = (TextView) root.findViewById(R.id.tvDtmfNumbers);
        // Digits typed during the call accumulate here; this is the only place the text is
        // cleared.
        mTvDtmfNumbers.setText("");

        mFadeOutAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
        mFadeOutAnimation.setAnimationListener(this);

        ImageView ibCloseDialpad = (ImageView) root.findViewById(R.id.ibCloseDialpad);
        ibCloseDialpad.setOnClickListener(this);

        // All twelve keys share onClick, which maps each view id to its DTMF character.
        DialpadButton bt0 = (DialpadButton) root.findViewById(R.id.zero);
        bt0.setOnClickListener(this);

        DialpadButton bt1 = (DialpadButton) root.findViewById(R.id.one);
        bt1.setOnClickListener(this);

        DialpadButton bt2 = (DialpadButton) root.findViewById(R.id.two);
        bt2.setOnClickListener(this);

        DialpadButton bt3 = (DialpadButton) root.findViewById(R.id.three);
        bt3.setOnClickListener(this);

        DialpadButton bt4 = (DialpadButton) root.findViewById(R.id.four);
        bt4.setOnClickListener(this);

        DialpadButton bt5 = (DialpadButton) root.findViewById(R.id.five);
        bt5.setOnClickListener(this);

        DialpadButton bt6 = (DialpadButton) root.findViewById(R.id.six);
        bt6.setOnClickListener(this);

        DialpadButton bt7 = (DialpadButton) root.findViewById(R.id.seven);
        bt7.setOnClickListener(this);

        DialpadButton bt8 = (DialpadButton) root.findViewById(R.id.eight);
        bt8.setOnClickListener(this);

        DialpadButton bt9 = (DialpadButton) root.findViewById(R.id.nine);
        bt9.setOnClickListener(this);

        DialpadButton bt_star = (DialpadButton) root.findViewById(R.id.star);
        bt_star.setOnClickListener(this);

        DialpadButton bt_pound = (DialpadButton) root.findViewById(R.id.pound);
        bt_pound.setOnClickListener(this);

        // initControlsForState must run before updateControls, because updateControls sets the
        // video icon only when that button is visible.
        initControlsForState(initialState);
        updateControls();
        mTvDisplayName = (TextView) root.findViewById(R.id.tvDisplayName);
        mTvNumber = (TextView) root.findViewById(R.id.tvNumber);
        mTvDuration = (TextView) root.findViewById(R.id.tvDuration);

        // The Handler is bound to the constructing thread's looper; quality reports arrive through
        // onQualityChanged until onDestroy.
        mQualityHandler = new QualityHandler(new Handler(), mCurrentCall, this);
        mQualityHandler.start();
        mQualityStatus = (QualityStatus) root.findViewById(R.id.qualityStatus);

        // Fills the name, number and elapsed time once; later times arrive through
        // onUpdateDuration.
        update(mCurrentCall, duration);
    }

    private void update(RtuClientCall call, int duration) {
        Utils.setDisplayNameAndNumber(mContext, call, mTvNumber, mTvDisplayName);
        mTvDuration.setText(Utils.getDuration(duration));
    }


    public void setListener(EventListener eventListener) {
        mListener = eventListener;
    }

    /**
     * Audio shows every button except video. Video shows and enables all five. Both outgoing
     * states show the buttons but enable only the speaker. Any other state leaves visibility and
     * enablement as the layout defined them.
     */
    private void initControlsForState(CallContext.State state) {
        if (state == CallContext.State.Audio) {
            mIbVideo.setVisibility(View.GONE);
            mIbSpeaker.setVisibility(View.VISIBLE);
            mIbDtmf.setVisibility(View.VISIBLE);
            mIbMute.setVisibility(View.VISIBLE);
            mIbPause.setVisibility(View.VISIBLE);
            enable(mIbVideo, true);
            enable(mIbSpeaker, true);
            enable(mIbDtmf, true);
            enable(mIbMute, true);
            enable(mIbPause, true);
        } else if (state == CallContext.State.Video) {
            mIbVideo.setVisibility(View.VISIBLE);
            mIbSpeaker.setVisibility(View.VISIBLE);
            mIbDtmf.setVisibility(View.VISIBLE);
            mIbMute.setVisibility(View.VISIBLE);
            mIbPause.setVisibility(View.VISIBLE);
            enable(mIbVideo, true);
            enable(mIbSpeaker, true);
            enable(mIbDtmf, true);
            enable(mIbMute, true);
            enable(mIbPause, true);
        } else if (state == CallContext.State.OutgoingAudio) {
            mIbVideo.setVisibility(View.GONE);
            mIbSpeaker.setVisibility(View.VISIBLE);
            mIbDtmf.setVisibility(View.VISIBLE);
            mIbMute.setVisibility(View.VISIBLE);
            mIbPause.setVisibility(View.VISIBLE);
            enable(mIbVideo, false);
            enable(mIbSpeaker, true);
            enable(mIbDtmf, false);
            enable(mIbMute, false);
            enable(mIbPause, false);
        } else if (state == CallContext.State.OutgoingVideo) {
            mIbVideo.setVisibility(View.VISIBLE);
            mIbSpeaker.setVisibility(View.VISIBLE);
            mIbDtmf.setVisibility(View.VISIBLE);
            mIbMute.setVisibility(View.VISIBLE);
            mIbPause.setVisibility(View.VISIBLE);
            enable(mIbVideo, false);
            enable(mIbSpeaker, true);
            enable(mIbDtmf, false);
            enable(mIbMute, false);
            enable(mIbPause, false);
        }

    }

    /**
     * A disabled button stays visible but is faded to 20% opacity and ignores clicks.
     */
    private void enable(View v, boolean enable) {
        v.setEnabled(enable);
        if (!enable) {
            v.setAlpha(0.2f);
        } else {
            v.setAlpha(1.0f);
        }
    }

    private void enableAll(boolean enable) {
        enable(mIbVideo, enable);
        enable(mIbSpeaker, enable);
        enable(mIbDtmf, enable);
        enable(mIbMute, enable);
        enable(mIbPause, enable);
    }


    /**
     * Each icon is chosen from the call's state as read now, not from the click itself, so it
     * matches whatever the call actually applied.
     */
    private void updateControls() {
        // A hidden video button keeps whatever drawable it already had.
        if (mIbVideo.getVisibility() == View.VISIBLE) {
            if (mCurrentCall.isVideoStreamEnabled()) {
                mIbVideo.setImageDrawable(getDrawable(R.drawable.ic_video_off));
            } else {
                mIbVideo.setImageDrawable(getDrawable(R.drawable.ic_video_on));
            }
        }
        if (mCurrentCall.isSpeakerDisabled()) {
            mIbSpeaker.setImageDrawable(getDrawable(R.drawable.ic_loud_on));
        } else {
            mIbSpeaker.setImageDrawable(getDrawable(R.drawable.ic_loud_off));
        }

        if (mCurrentCall.isMicEnabled()) {
            mIbMute.setImageDrawable(getDrawable(R.drawable.ic_mic_off));
        } else {
            mIbMute.setImageDrawable(getDrawable(R.drawable.ic_mic_on));
        }

        if (mCurrentCall.isNotPaused()) {
            mIbPause.setImageDrawable(getDrawable(R.drawable.ic_pause));
        } else {
            mIbPause.setImageDrawable(getDrawable(R.drawable.ic_play));
        }
    }

    private Drawable getDrawable(int id) {
        return mContext.getResources().getDrawable(id);
    }

    /**
     * Every click, including dialpad digits, decline and closing the dialpad, ends with an icon
     * refresh and then a listener callback. The listener therefore sees the view only after the
     * call's state has been changed.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ibDecline) {
            mSoftphoneManager.getCallManager().endCall();

        } else if (v.getId() == R.id.ibDtmf) {
            showDialpad();

        } else if (v.getId() == R.id.ibVideo) {
            // This and the following toggles read the current state and request the opposite.
            if (mCurrentCall.isVideoStreamEnabled()) {
                mCurrentCall.enableVideoStream(false);
            } else {
                mCurrentCall.enableVideoStream(true);
            }

        } else if (v.getId() == R.id.ibSpeaker) {
            if (mCurrentCall.isSpeakerDisabled()) {
                mCurrentCall.enableSpeaker(true);
            } else {
                mCurrentCall.enableSpeaker(false);
            }

        } else if (v.getId() == R.id.ibMute) {
            if (mCurrentCall.isMicEnabled()) {
                mCurrentCall.muteMic(true);
            } else {
                mCurrentCall.muteMic(false);
            }

        } else if (v.getId() == R.id.ibPause) {
            if (mCurrentCall.isNotPaused()) {
                mCurrentCall.pauseCall();
            } else {
                mCurrentCall.resumeCall();
            }

        } else if (v.getId() == R.id.ibCloseDialpad) {
            hideDialpad();
        }

        // DTMF
        else if (v.getId() == R.id.zero) {
            sendDtmf('0');
        } else if (v.getId() == R.id.one) {
            sendDtmf('1');
        } else if (v.getId() == R.id.two) {
            sendDtmf('2');
        } else if (v.getId() == R.id.three) {
            sendDtmf('3');
        } else if (v.getId() == R.id.four) {
            sendDtmf('4');
        } else if (v.getId() == R.id.five) {
            sendDtmf('5');
        } else if (v.getId() == R.id.six) {
            sendDtmf('6');
        } else if (v.getId() == R.id.seven) {
            sendDtmf('7');
        } else if (v.getId() == R.id.eight) {
            sendDtmf('8');
        } else if (v.getId() == R.id.nine) {
            sendDtmf('9');
        } else if (v.getId() == R.id.star) {
            sendDtmf('*');
        } else if (v.getId() == R.id.pound) {
            sendDtmf('#');

        }

        updateControls();

        if (mListener != null) {
            mListener.onControlClicked(v);
        }
    }

    private void sendDtmf(char dtmf) {
        // The digit is shown first, appended to every digit typed so far, and then sent on the
        // call.
        mTvDtmfNumbers.setText(mTvDtmfNumbers.getText() + String.valueOf(dtmf));
        mCurrentCall.sendDtmf(dtmf);
    }

    @Override
    public void onUpdateDuration(int duration) {
        mTvDuration.setText(Utils.getDuration(duration));
    }

    /**
     * The bar becomes INVISIBLE only when the fade ends. show() makes it visible at once, without
     * any animation, and stops a fade still running, whose end then no longer hides the bar.
     */
    public void hide() {
        // Re-attaching is needed because show() detaches the listener; without it, this fade would
        // end with the bar still visible.
        mFadeOutAnimation.setAnimationListener(this);
        mBaseLayout.startAnimation(mFadeOutAnimation);
    }

    public void show() {
        mFadeOutAnimation.setAnimationListener(null);
        mBaseLayout.clearAnimation();
        mBaseLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true when a visible dialpad was just closed, so the caller can consume the back
     * press; false lets the press go on.
     */
    public boolean onBackPressed() {
        return hideDialpad();
    }

    private boolean hideDialpad() {
        boolean res = false;
        if (mDialpadBaseLayout.getVisibility() != View.GONE) {
            mDialpadBaseLayout.setVisibility(View.GONE);
            res = true;
        }
        return res;
    }

    private void showDialpad() {
        mDialpadBaseLayout.setVisibility(View.VISIBLE);
    }

    public void pressPause() {
        // Goes through onClick like a real tap, so the call is toggled, the icons are refreshed
        // and the listener is notified.
        mIbPause.callOnClick();
    }

    public void pressMute() {
        mIbMute.callOnClick();
    }

    /**
     * Affects only the five toggle buttons; decline and the dialpad keys stay usable.
     */
    public void setEnabled(boolean isEnabled) {
        enableAll(isEnabled);
    }

    public interface EventListener {
        public void onControlClicked(View v);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Only the fade-out hides the bar; other animations ending on it change nothing.
        if (animation == mFadeOutAnimation) {
            mBaseLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    public void onDestroy() {
        // Stops the quality updates started in the constructor.
        mQualityHandler.stop();
    }

    @Override
    public void onQualityChanged(float quality) {
        // Scores map to five indicator levels: 1.5 gives 1, both 2 and 3 give 2, 3.1 and 4.5 give
        // 3, 4.6 and 5 give 4, and 0, negative values, values above 5 and NaN all fall through to
        // 0.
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
