/*
 * Sends a string of DTMF tones through the softphone core one after another, spacing them 200 ms
 * apart with a Handler on the looper of the thread that created the processor.
 */
package ru.beldavo.rtuprototype.core.misc;

import android.content.Context;
import android.os.Handler;

import org.linphone.core.LinphoneCore;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.SoftphoneManager;

public class DtmfProcessor {

    private final SoftphoneManager mSoftphoneManager;
    private final LinphoneCore mLc;
    private Handler mHandler = new Handler();
    private char[] mSavedCodes = new char[]{0, 0};

    public DtmfProcessor(Context context) {
        mSoftphoneManager = SoftphoneManager.get(context);
        // The core is fetched once here, and every later send uses this same instance.
        mLc = mSoftphoneManager.getLC();
    }

    public void sendDtmf(String codes) {
        RtuLog.d("SoftphoneManager: send DTMF " + codes);
        for (int i = 0; i < codes.length(); i++) {
            final char c = codes.charAt(i);
            // Runs at once for every character, before any tone has played, so it does not fall
            // between the delayed tones.
            mLc.stopDtmf();
            // Delay is i*200 ms, so the three tones of "123" go at 0, 200 and 400 ms.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLc.sendDtmf(c);
                }
            }, i*200);
        }
    }

    private void saveCode(char code) {
        // Keeps the last two codes, the newest in slot 1 and the one before it in slot 0, with 0
        // meaning the slot is empty.
        if (mSavedCodes[1] != 0) {
            mSavedCodes[0] = mSavedCodes[1];
            mSavedCodes[1] = code;
        } else {
            mSavedCodes[1] = code;
        }
    }
}
