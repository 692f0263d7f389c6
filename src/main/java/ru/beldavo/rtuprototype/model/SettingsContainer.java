/*
 * Wraps the private "sip_profiles" SharedPreferences in typed getters and setters. Each getter
 * supplies a default when the key is unset. Each setter writes through one editor and commits
 * synchronously. The echo-limiter and codec setters also push the new value to the live core
 * returned by SoftphoneManager.getLC(), while the other settings take effect only where callers
 * read them.
 */
package ru.beldavo.rtuprototype.model;

import android.content.Context;
import android.content.SharedPreferences;

import org.linphone.core.LinphoneCoreException;
import org.linphone.core.PayloadType;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.core.SoftphoneManager;

public class SettingsContainer {
    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditor;
    private SoftphoneManager mSoftphoneManager;
    private final Context mContext;
    
    public SettingsContainer(Context context, SoftphoneManager softphoneManager) {
        mPreferences = context.getSharedPreferences("sip_profiles", Context.MODE_PRIVATE);
        // One editor, made once and reused by every setter; each setter commits before returning.
        mEditor = mPreferences.edit();
        mSoftphoneManager = softphoneManager;
        mContext = context;
    }
    
    public void setEnableVideo(boolean val) {
        mEditor.putBoolean("enable_video_key", val);
        mEditor.commit();
    }
    
    public boolean getEnableVideo() {
        return mPreferences.getBoolean("enable_video_key", true);
    }
    
    public int getRegistrationTimeout() {
    	return mPreferences.getInt("registration_timeout_key", 60);
    }
    
    public boolean getEchoLimiterEnabled() {
    	return mPreferences.getBoolean("echo_limiter_enabled_key", true);
    }
    
	public void setEchoLimiterEnabled(boolean val) {
		mEditor.putBoolean("echo_limiter_enabled_key", val);
	    mEditor.commit();
		// The value is stored first and then applied to the running core, so getLC() must return a
		// core at this point.
		mSoftphoneManager.getLC().enableEchoLimiter(val);
	}
	
	public boolean isEnableCodec(PayloadType payload) {
	    // The key joins mime type and clock rate, e.g. "PCMU" at 8000 gives "codec:PCMU8000". The
	    // default depends only on the mime type, so it applies at every rate.
	    return mPreferences.getBoolean("codec:"+payload.getMime()+payload.getRate(), isCodecEnabledByDefault(payload));
	}
	
	private boolean isCodecEnabledByDefault(PayloadType payload) {
		final String enabledCodecs[] = mContext.getResources().getStringArray(R.array.enabled_codecs);
		for (String codec : enabledCodecs) {
			if (codec.equals(payload.getMime()))
				return true;
		}
		return false;
	}
	
	public void setCodecEnabled(PayloadType payload, boolean val) {
        mEditor.putBoolean("codec:"+payload.getMime()+payload.getRate(), val);
        mEditor.commit();
        try {
			// If the core rejects the change, the trace is printed and the stored preference keeps
			// the new value anyway.
			mSoftphoneManager.getLC().enablePayloadType(payload, val);
		} catch (LinphoneCoreException e) {
			e.printStackTrace();
		}
    }
	
	public boolean getUseWifiOnly() {
		return mPreferences.getBoolean("use_wifi_only", false);
	}
	
	public void setUseWifiOnly(boolean val) {
		mEditor.putBoolean("use_wifi_only", val);
        mEditor.commit();
	}
	
	/**
	 * Read-and-clear: the first call after install returns true and stores false, so every later
	 * call returns false. Callers must ask only once per start.
	 */
	public boolean isFirstStart(){
	    boolean val;
	    val = mPreferences.getBoolean("is_first_start", true);
	    if (val){
	        mEditor.putBoolean("is_first_start", false);
	        mEditor.commit();
	    }
	    return val;
	}
	
	public boolean getEnableDiagnostic() {
        return true;
    }
    
    public void setEnableDiagnostic(boolean val) {
        mEditor.putBoolean("ENABLE_DIAGNOSTIC", val);
        mEditor.commit();
    }
    
    public int getCrashNotifications() {
        return mPreferences.getInt("crash_notification_key", 1);
    }
    
    public void setCrashNotifications(int val) {
        mEditor.putInt("crash_notification_key", val);
        mEditor.commit();
    }
    
    public int getCodecSelectionMode() {
        // Default 1000, the value setCodecSelectionMode(true) stores.
        return mPreferences.getInt("codec_selection", 1000);
    }
    
    public void setCodecSelectionMode(boolean value) {
        // true stores 1000 and false stores 1001; the getter returns the raw int.
        if(value)
            mEditor.putInt("codec_selection", 1000);
        else
            mEditor.putInt("codec_selection", 1001);
        mEditor.commit();
    }
    
    public boolean useAlternativeDisplayName() {
        return mPreferences.getBoolean("use_alternative_display_name", false);
    }
    
    public void setUseAlternativeDisplayName(boolean value) {
        mEditor.putBoolean("use_alternative_display_name", value);
        mEditor.commit();
    }
    
    public boolean getDoNotDisturbOption() {
    	// The option and the enabled state of do-not-disturb are kept under separate keys,
    	// DO_NOT_DESTURB_OPTION_KEY and DND_ENABLED_KEY, and are read and written independently.
    	return mPreferences.getBoolean("DO_NOT_DESTURB_OPTION_KEY", false);
    }
    
	public boolean getAlwaysShowState() {
		return mPreferences.getBoolean("ALWAYS_SHOW_STATE_KEY", true);
	}

	public void setDoNotDisturbOption(boolean value) {
		mEditor.putBoolean("DO_NOT_DESTURB_OPTION_KEY", value);
		mEditor.commit();
	}

	public void setAlwaysShowState(boolean value) {
		mEditor.putBoolean("ALWAYS_SHOW_STATE_KEY", value);
		mEditor.commit();
	}
	
	public boolean getIsDNDNotificationClosedManually() {
    	return mPreferences.getBoolean("DND_NOTIFICATION_CLOSED_MANUALLY_KEY", false);
    }
	
	public void setIsDNDNotificationClosedManually(boolean value) {
		mEditor.putBoolean("DND_NOTIFICATION_CLOSED_MANUALLY_KEY", value);
		mEditor.commit();
	}
	
	public boolean getOngoingStatusEnabled() {
	    return mPreferences.getBoolean("ONGOING_STATUS_KEY", false);
	}
	
	public void setOngoingStatusEnabled(boolean value) {
		mEditor.putBoolean("ONGOING_STATUS_KEY", value);
		mEditor.commit();
	}
	
	public boolean getIsDNDEnabled() {
        return mPreferences.getBoolean("DND_ENABLED_KEY", false);
    }
    
    public void setIsDNDEnabled(boolean value) {
        mEditor.putBoolean("DND_ENABLED_KEY", value);
        mEditor.commit();
    }
    
    /**
     * Off by default, like the other status-display flags below the DND option.
     */
    public boolean getUnheardVoicemailStatusEnabled() {
        return mPreferences.getBoolean("VOICEMAIL_SHOW_UNHEARD_KEY", false);
    }
    
    public void setUnheardVoicemailStatusEnabled(boolean value) {
        mEditor.putBoolean("VOICEMAIL_SHOW_UNHEARD_KEY", value);
        mEditor.commit();
    }
}
