/*
 * Drives the in-call control bar. The decline, video, speaker, DTMF, mute and pause buttons and a
 * twelve-key dialpad all share one click handler, which acts on the call captured at construction.
 * The call state passed to the constructor decides which buttons are shown and enabled. Button
 * icons are refreshed from the call's own flags by updateControls, once after construction and
 * again after each click. Hiding fades the bar out, and the animation listener completes the hide;
 * an optional EventListener hears each click after it has been handled.
 */
package ru.beldavo.rtuprototype.call.fragment.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.call.CallContext;
import ru.beldavo.rtuprototype.call.widget.DialpadButton;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.misc.RtuClientCall;

public class ControlsComponent implements View.OnClickListener, CallComponent, Animation.AnimationListener {
	private final SoftphoneManager mSoftphoneManager;
	private final Context mContext;
	/**
	 * Captured once from the call manager. All toggles, DTMF tones and icon refreshes use this
	 * same object, while decline goes through the call manager instead.
	 */
	private final RtuClientCall mCurrentCall;
	
	private final View mBaseLayout;
	//bottom controls
	private final View mControlsLayout;
	private final ImageView mIbDecline;

	private final View mDialpadBaseLayout;
	private final ImageView mIbVideo;
	private final ImageView mIbSpeaker;
	private final ImageView mIbDtmf;
	private final ImageView mIbMute;
	private final ImageView mIbPause;
	private final TextView mTvDtmfNumbers;

	/**
	 * Loaded once and reused; onAnimationEnd checks for this exact instance before hiding the bar.
	 */
	private final Animation mFadeOutAnimation;

	/**
	 * Optional; when it is null, clicks are still handled but nobody is notified.
	 */
	private EventListener mListener;

	public ControlsComponent(View base, CallContext.State s) {
		mSoftphoneManager = SoftphoneManager.get(base.getContext());
		mContext = base.getContext();
		mCurrentCall = mSoftphoneManager.getCallManager().getCurrentCall();
		
		mBaseLayout = base.findViewById(R.id.call_controls_base_layout);
		mControlsLayout = base.findViewById(R.id.controlsLayout);
		// Only a video call gets the bottom gradient behind the controls.
		if (s == CallContext.State.Video) {
			mControlsLayout.setBackgroundResource(R.drawable.shadow_gradient_bottom);
		}
		mIbDecline = (ImageView) base.findViewById(R.id.ibDecline);
		mIbDecline.setOnClickListener(this);
		
		mDialpadBaseLayout = base.findViewById(R.id.dailpadBaseLayout);
		// The dialpad always starts hidden, whatever the layout declares.
		mDialpadBaseLayout.setVisibility(View.GONE);
		mIbVideo = (ImageView) base.findViewById(R.id.ibVideo);
		mIbVideo.setOnClickListener(this);
		mIbSpeaker = (ImageView) base.findViewById(R.id.ibSpeaker);
		mIbSpeaker.setOnClickListener(this);
		mIbDtmf = (ImageView) base.findViewById(R.id.ibDtmf);
		mIbDtmf.setOnClickListener(this);
		mIbMute = (ImageView) base.findViewById(R.id.ibMute);
		mIbMute.setOnClickListener(this);
		mIbPause = (ImageView) base.findViewById(R.id.ibPause);
		mIbPause.setOnClickListener(this);
		mTvDtmfNumbers = (TextView) base.findViewById(R.id.tvDtmfNumbers);
		// Starts empty, so the line shows only the digits sent through this instance.
		mTvDtmfNumbers.setText("");
        mFadeOutAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
        mFadeOutAnimation.setAnimationListener(this);
        ImageView ibCloseDialpad = (ImageView) base.findViewById(R.id.ibCloseDialpad);
        ibCloseDialpad.setOnClickListener(this);
        
        // Every key uses the same handler, which maps the view id to its DTMF character.
        DialpadButton bt0 = (DialpadButton) base.findViewById(R.id.zero);
        bt0.setOnClickListener(this);
        DialpadButton bt1 = (DialpadButton) base.findViewById(R.id.one);
        bt1.setOnClickListener(this);
        DialpadButton bt2 = (DialpadButton) base.findViewById(R.id.two);
        bt2.setOnClickListener(this);
        DialpadButton bt3 = (DialpadButton) base.findViewById(R.id.three);
        bt3.setOnClickListener(this);
        DialpadButton bt4 = (DialpadButton) base.findViewById(R.id.four);
        bt4.setOnClickListener(this);
        DialpadButton bt5 = (DialpadButton) base.findViewById(R.id.five);
        bt5.setOnClickListener(this);
        DialpadButton bt6 = (DialpadButton) base.findViewById(R.id.six);
        bt6.setOnClickListener(this);
        DialpadButton bt7 = (DialpadButton) base.findViewById(R.id.seven);
        bt7.setOnClickListener(this);
        DialpadButton bt8 = (DialpadButton) base.findViewById(R.id.eight);
        bt8.setOnClickListener(this);
        DialpadButton bt9 = (DialpadButton) base.findViewById(R.id.nine);
        bt9.setOnClickListener(this);
        DialpadButton bt_star = (DialpadButton) base.findViewById(R.id.star);
        bt_star.setOnClickListener(this);
        DialpadButton bt_pound = (DialpadButton) base.findViewById(R.id.pound);
        bt_pound.setOnClickListener(this);
		// Visibility must be set before updateControls runs, because the video icon is refreshed
		// only while the video button is visible.
		initControlsForState(s);
		updateControls();
	}
	
    public void setListener(EventListener listener) {
        this.mListener = listener;
    }
	
	/**
	 * Incoming, End and any other state match no branch, so the buttons stay as the layout
	 * declares them. In both outgoing states every button is shown but only the speaker is
	 * enabled. In active Audio the video button is hidden yet still marked enabled.
	 */
	private void initControlsForState(CallContext.State s) {
        if (s == CallContext.State.Audio) {
        	//audio active call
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
        } else if (s == CallContext.State.Video) {
        	//video active call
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
        } else if (s == CallContext.State.OutgoingAudio) {
        	//audio outgoing call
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
        } else if (s == CallContext.State.OutgoingVideo) {
        	//video outgoing call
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
     * A disabled view stays on screen, dimmed to 20% opacity, and stops taking clicks; enabling it
     * restores full opacity.
     */
    private void enable(View view, boolean status) {
        view.setEnabled(status);
        if (!status) {
            view.setAlpha(0.2f);
        } else {
            view.setAlpha(1.0f);
        }
    }
    
    /**
     * Leaves the decline button and the dialpad keys alone, so the call can still be ended while
     * the other controls are disabled.
     */
    private void enableAll(boolean enable) {
    	enable(mIbVideo, enable);
    	enable(mIbSpeaker, enable);
    	enable(mIbDtmf, enable);
    	enable(mIbMute, enable);
    	enable(mIbPause, enable);
    }
    
    /**
     * Each icon shows the opposite of the current flag, i.e. what a tap would switch to. For
     * example, an active microphone shows ic_mic_off and a paused call shows ic_play.
     */
    private void updateControls() {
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
    
    private Drawable getDrawable(int resId) {
    	return mContext.getResources().getDrawable(resId);
    }

	/**
	 * Toggle buttons read the call's current flag and request the opposite value.
	 */
	@Override
	public void onClick(View v) {
        if (v.getId() == R.id.ibDecline) {
        	// Ends the call through the call manager rather than through the captured call object.
        	mSoftphoneManager.getCallManager().endCall();
        } else if (v.getId() == R.id.ibDtmf) {
        	showDialpad();
	    } else if (v.getId() == R.id.ibVideo) {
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
	    } else if (v.getId() == R.id.zero) {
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
		// Runs after every click, including dialpad keys and closing the dialpad, so the icons
		// follow the flags as read right after the action. The listener is told last.
		updateControls();
        if (mListener != null) {
        	mListener.onControlClicked(v);
        }
	}
	
	private void sendDtmf(char c) {
		// Appends the digit to the shown text before sending the tone; for example, pressing 1 and
		// then # shows "1#".
		mTvDtmfNumbers.setText(mTvDtmfNumbers.getText() + String.valueOf(c));
		mCurrentCall.sendDtmf(c);
	}

	@Override
	public void onUpdateDuration(int sec) {
		//do nothing
	}
	
	/**
	 * The bar stays visible while it fades and is set INVISIBLE only when the animation ends, so
	 * it keeps its layout space.
	 */
	public void hide() {
        mBaseLayout.startAnimation(mFadeOutAnimation);
	}
	
	/**
	 * Shows the bar at once, with no animation.
	 */
	public void show() {
        this.mBaseLayout.setVisibility(View.VISIBLE);
	}

    /**
     * Returns true only when the dialpad was open and has just been closed, telling the caller
     * that the back press was consumed; otherwise it returns false.
     */
    public boolean onBackPressed() {
        return this.hideDialpad();
    }
    
    private boolean hideDialpad() {
    	boolean result = false;
        if (this.mDialpadBaseLayout.getVisibility() != View.GONE) {
            this.mDialpadBaseLayout.setVisibility(View.GONE);
            result = true;
        }
        return result;
    }

    private void showDialpad() {
        this.mDialpadBaseLayout.setVisibility(View.VISIBLE);
    }
    
    /**
     * Goes through callOnClick, so the normal onClick path runs: the call is toggled, the icons
     * are refreshed and the listener is notified.
     */
    public void pressPauseResume() {
        this.mIbPause.callOnClick();
    }

    /**
     * Same path as pressPauseResume, but for the microphone toggle.
     */
    public void pressMute() {
        this.mIbMute.callOnClick();
    }
    
    /**
     * Affects only the five toggle buttons, not decline or the dialpad.
     */
    public void setEnabled(boolean enable) {
    	this.enableAll(enable);
    }
    
    @Override
    public void onAnimationStart(Animation a)
    {
        // nothing to do
    }

    @Override
    public void onAnimationEnd(Animation a)
    {
        if (a == mFadeOutAnimation)
        {
        	mBaseLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation a)
    {
        // nothing to do
    }
    
    public interface EventListener {
    	public void onControlClicked(View v);
    }
}
