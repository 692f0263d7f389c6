/*
 * Samples the call's quality once per second on the given Handler, smooths it, and nudges the
 * call's quality up or down. Each tick clamps the raw reading and averages it with up to four
 * earlier readings. It then passes the average through an exponential filter and reports the
 * average to the listener. About every five seconds it hands the filtered value to a threshold
 * step that calls increaseQuality or decreaseQuality on the call. start begins the
 * self-rescheduling tick and stop removes the pending one.
 */
package ru.beldavo.rtuprototype.call.misc;

import android.os.Handler;

import java.util.LinkedList;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.misc.RtuClientCall;

public class QualityHandler {

    public static interface OnQualityChangedListener {
        void onQualityChanged(float quality);
    }

    public static final long DELAY_UPDATE_FULL = 25 * 1000;
    /**
     * Compared with mUpdateLightCounter, which grows by DELAY each tick, so it is measured in
     * milliseconds of ticks.
     */
    private static final long DELAY_UPDATE_LIGHT = 5 * 1000;

    /**
     * Weight kept by the previous filtered value; each new average contributes 1 - FILTER_K = 0.2.
     */
    private static final float FILTER_K = 0.8f;

    private static final int N = 5;

    private static final int INCREASE_LEVEL_FOR_UPDATE = 4;
    private static final int DECREASE_LEVEL_FOR_UPDATE = INCREASE_LEVEL_FOR_UPDATE;

    /**
     * Most recent clamped readings, oldest first, never more than N after a tick.
     */
    private final LinkedList<Float> mReadings = new LinkedList<>();

    private static final long DELAY = 1000;

    private final Handler mHandler;
    private final RtuClientCall mCall;
    private final OnQualityChangedListener mListener;
    private int mUpdateLightCounter;
    private int mUpdateFullCounter;

    /**
     * Starts at 0, so the filter climbs toward a steady input: a constant average of 4.0 gives
     * 0.8, then 1.44, then 1.952.
     */
    private float mFilteredQuality;

    /**
     * Both counters move by the same amount in opposite directions and are reset together, so one
     * is always the negative of the other.
     */
    private int mIncreaseCounter;
    private int mDecreaseCounter;

    public QualityHandler(Handler handler, RtuClientCall call, OnQualityChangedListener listener) {
        mHandler = handler;
        mCall = call;
        mListener = listener;
        mIncreaseCounter = 0;
        mDecreaseCounter = 0;
    }

    public void start() {
        mHandler.postDelayed(mHandlerCallback, DELAY);
    }

    private Runnable mHandlerCallback = new Runnable() {
        @Override
        public void run() {
            float currentQuality = mCall.getLinphoneCall().getCurrentQuality();

            // Readings below 0 and readings above 5 are both replaced by 0 before averaging.
            if (currentQuality < 0.0f) {
                currentQuality = 0.0f;
            }
            if (currentQuality > 5.0f) {
                currentQuality = 0.0f;
            }

            float averageQuality = calculateAverage(currentQuality);
            float filteredQuality = filter(averageQuality);

            RtuLog.d("QualityHandler", "raw: " + currentQuality + " average: " + averageQuality + " filtered: " + filteredQuality);

            // The listener gets the moving average, not the filtered value.
            if(mListener != null) {
                mListener.onQualityChanged(averageQuality);
            }

            // The counter is checked before it grows, so the first check passes on the sixth tick
            // (counter 5000) and then on every fifth tick after each reset.
            if(mUpdateLightCounter >= DELAY_UPDATE_LIGHT) {
                tryToUpdateLocalQuality(filteredQuality);
                mUpdateLightCounter = 0;
            }

            if(mUpdateFullCounter >= DELAY_UPDATE_FULL) {
            }

            // increase counter
            mUpdateLightCounter += DELAY;

            mHandler.postDelayed(this, DELAY);
        }
    };

    /**
     * Filtered value below 1 lowers by 2, from 1 to under 2 lowers by 1, above 4.5 raises by 2,
     * above 4.2 raises by 1, and 2 through 4.2 changes nothing; e.g. 4.3 raises by 1.
     */
    private void tryToUpdateLocalQuality(float filteredQuality) {
        RtuLog.d("tryToUpdateLocalQuality: " + filteredQuality);

        if (filteredQuality < 1.0f) {
            decreaseQuality(2);
        } else if (filteredQuality < 2.0f ) {
            decreaseQuality(1);
        } else if (filteredQuality > 4.5f) {
            increaseQuality(2);
        } else if (filteredQuality > 4.2f) {
            increaseQuality(1);
        }
    }

    private void increaseQuality(int value) {
        mIncreaseCounter += value;
        mDecreaseCounter -= value;
        mCall.increaseQuality(value);
    }
    private void decreaseQuality(int value) {
        mIncreaseCounter -= value;
        mDecreaseCounter += value;
        mCall.decreaseQuality(value);
    }

    /**
     * Acts once the net movement in one direction reaches 4, such as four single increases or two
     * double decreases, and zeroes both counters before asking the call to update.
     */
    private void tryToUpdateCall() {
        RtuLog.d("tryToUpdateCall: " + " incC: " + mIncreaseCounter + " decC: " + mDecreaseCounter);

        if (mIncreaseCounter >= INCREASE_LEVEL_FOR_UPDATE || mDecreaseCounter >= DECREASE_LEVEL_FOR_UPDATE) {
            mIncreaseCounter = 0;
            mDecreaseCounter = 0;
            mCall.updateCall();
        }
    }

    private float filter(float avgQuality) {
        mFilteredQuality = (mFilteredQuality * FILTER_K + (1.0f - FILTER_K) * avgQuality);
        return mFilteredQuality;
    }

    /**
     * With fewer than N readings only those are averaged, so the first tick returns the raw value
     * itself.
     */
    private float calculateAverage(float currentQuality) {
        mReadings.add(currentQuality);
        if (mReadings.size() > N) {
            mReadings.remove();
        }

        float sum = 0.0f;

        for (float v : mReadings) {
            sum += v;
        }

        return sum / mReadings.size();
    }

    public void stop() {
        RtuLog.d("stop QualityHandler");
        RtuLog.d("remove callbacks");
        // Only the pending tick is removed; readings, filter and counters keep their values for a
        // later start.
        mHandler.removeCallbacks(mHandlerCallback);
    }
}
