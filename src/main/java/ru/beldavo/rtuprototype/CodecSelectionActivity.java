package ru.beldavo.rtuprototype;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.Arrays;
import java.util.List;

import org.linphone.core.PayloadType;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.model.SettingsContainer;

/**
 * Audio codec settings: automatic selection (the default codec set of R.array.enabled_codecs)
 * or a manual switch per audio codec of the Linphone core. Choices are stored in SettingsContainer,
 * which also applies them to the core.
 */
public class CodecSelectionActivity extends SherlockActivity {

    private SoftphoneManager mSoftphoneManager;
    private SettingsContainer mSettings;
    private Switch mAutoSwitch;
    private TextView mSummary;
    private LinearLayout mCodecList;
    // set while updateViews moves the switches, so that their listeners store nothing
    private boolean mIsUpdating = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSoftphoneManager = SoftphoneManager.get(this);
        // The codec list comes from the core, so there is nothing to show before it exists.
        if (mSoftphoneManager.getLC() == null) {
            finish();
            return;
        }
        mSettings = mSoftphoneManager.getSettings();
        setContentView(R.layout.codec_selection_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mAutoSwitch = (Switch) findViewById(R.id.codecSelectionAutoSwitch);
        mSummary = (TextView) findViewById(R.id.codecSelectionSummary);
        mCodecList = (LinearLayout) findViewById(R.id.codecSelectionList);

        for (final PayloadType payload : mSoftphoneManager.getLC().getAudioCodecs()) {
            Switch codecSwitch = new Switch(this);
            codecSwitch.setText(getCodecName(payload) + ", " + payload.getRate() + " Hz");
            codecSwitch.setMinHeight((int) (48 * getResources().getDisplayMetrics().density));
            codecSwitch.setTag(payload);
            codecSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (mIsUpdating) {
                        return;
                    }
                    mSettings.setCodecEnabled(payload, isChecked);
                    updateViews();
                }
            });
            mCodecList.addView(codecSwitch);
        }

        mAutoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mIsUpdating) {
                    return;
                }
                mSettings.setCodecSelectionMode(isChecked);
                // Automatic selection puts every codec back to its default state; the manual
                // mode starts from whatever is enabled now.
                if (isChecked) {
                    List<String> defaults = Arrays.asList(getResources().getStringArray(R.array.enabled_codecs));
                    for (PayloadType payload : mSoftphoneManager.getLC().getAudioCodecs()) {
                        mSettings.setCodecEnabled(payload, defaults.contains(payload.getMime()));
                    }
                }
                updateViews();
            }
        });
        updateViews();
    }

    private static String getCodecName(PayloadType payload) {
        if (payload.getMime().equals("PCMA")) {
            return "G711.A";
        } else if (payload.getMime().equals("PCMU")) {
            return "G711.U";
        }
        return payload.getMime();
    }

    /**
     * Shows the stored state: the mode, each codec's switch (locked in automatic mode) and the
     * same summary the settings screen shows.
     */
    private void updateViews() {
        boolean isAutomatic = mSettings.getCodecSelectionMode() == 1000;
        mIsUpdating = true;
        mAutoSwitch.setChecked(isAutomatic);
        String codecList = "";
        for (int i = 0; i < mCodecList.getChildCount(); i++) {
            Switch codecSwitch = (Switch) mCodecList.getChildAt(i);
            PayloadType payload = (PayloadType) codecSwitch.getTag();
            boolean isEnabled = mSettings.isEnableCodec(payload);
            codecSwitch.setChecked(isEnabled);
            codecSwitch.setEnabled(!isAutomatic);
            if (isEnabled) {
                codecList += getCodecName(payload) + ", ";
            }
        }
        mIsUpdating = false;
        if (isAutomatic) {
            mSummary.setText(R.string.automatic_selection);
        } else if (!codecList.isEmpty()) {
            mSummary.setText(codecList.substring(0, codecList.length() - 2));
        } else {
            mSummary.setText(R.string.codecs_not_selected);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        setResult(RESULT_OK);
        super.finish();
    }
}
