/*
 * Two callbacks for touch-down and touch-up actions on the video.
 */
package ru.beldavo.rtuprototype.call.fragment.component;

public interface VideoCallFragmentListener {

	public void onVideoTouchDownAction();
	public void onVideoTouchUpAction();
}
