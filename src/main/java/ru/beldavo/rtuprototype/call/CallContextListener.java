package ru.beldavo.rtuprototype.call;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Callback for <code>CallContext</code>.
 */
public interface CallContextListener {

    /**
     * Requests to stop current CallActivity.
     */
    public void finishCall();

    /**
     * Adds fragment to activity.
     * @param newFragment - fragment.
     */
    public void onNewFragment(SherlockFragment newFragment);
}
