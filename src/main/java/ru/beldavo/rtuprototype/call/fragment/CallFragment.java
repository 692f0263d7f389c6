/*
 * Base for every call-screen fragment. onCreate reads the call state and the elapsed duration from
 * the arguments. The key, back and event hooks default to doing nothing and returning false, so
 * subclasses override only what they handle.
 */
package ru.beldavo.rtuprototype.call.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragment;

import ru.beldavo.rtuprototype.call.CallContext;
import ru.beldavo.rtuprototype.call.fragment.component.CallComponent;

abstract public class CallFragment extends SherlockFragment implements CallComponent {
    private CallContext.State mState;
    private int mDuration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // A missing duration extra reads as 0, but a missing state extra reads as null. Only
            // the branch with no arguments guarantees State.None.
            mDuration = getArguments().getInt(CallContext.EXTRA_DURATION);
            mState = (CallContext.State) getArguments().getSerializable(CallContext.EXTRA_STATE);
        } else {
            mDuration = 0;
            mState = CallContext.State.None;
        }
    }

    public int getDuration() {
        return mDuration;
    }

    public CallContext.State getState() {
        return mState;
    }

    @Override
    public void onUpdateDuration(int duration) {
        // Stores the latest tick so that a view rebuilt later starts from it through getDuration.
        mDuration = duration;
    }

    public boolean onBackPressed() {
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return false;
    }

    public void onNewEvent(int eventId, Intent data) {
    }
}
