/*
 * Parses a dotted server version string into major, minor and patch numbers. The isSupport and use
 * methods gate features by comparing these numbers, and the class travels between Android
 * components as a Parcelable.
 */
package ru.beldavo.rtuprototype.model;

import android.os.Parcel;
import android.os.Parcelable;

import ru.beldavo.rtuprototype.common.RtuLog;

public class RtuVersionInfo implements Parcelable {

	public int major;
	public int minor;
	public int patch;
	
    /**
     * An empty string marks the version as unknown: major and minor become -1, patch stays 0, and
     * isEmpty reports true.
     */
    public RtuVersionInfo(String versionString) {
    	if (versionString.isEmpty()) {
    		major = minor = -1;
    		return;
    	} else {
    		// Example: "1.9.1-rc" gives major 1, minor 9, patch 1; the text after "-" is dropped.
    		// "1.8" gives patch 0.
    		String [] versionArray = versionString.split("\\.");
    		try {
    			major = Integer.parseInt(versionArray[0]);
    			minor = Integer.parseInt(versionArray[1]);
    			if(versionArray.length > 2) {
    				String patchStr = versionArray[2];
    				if(patchStr.contains("-")) {
    					String [] patchStrArray = patchStr.split("[-]");
    					patch =  Integer.parseInt(patchStrArray[0]);
    				} else {
    					patch =  Integer.parseInt(patchStr);
    				}
    			}else {
    				patch = 0;
    			} 
    			
    			RtuLog.d("version: " + major +"."+ minor+"."+patch);
    		} catch (NumberFormatException ex) {
    			// A NumberFormatException keeps whatever fields were parsed before it and leaves
    			// the rest at 0.
    			RtuLog.e("Cannot parse RTU version", ex);
    		}
    	}
    }
    
    public boolean isEmpty() {
    	return major == -1;
    }
    
    public boolean isSupportLargeVcard() {
        if (major > 1 || (major == 1 && minor >= 8)) {
            return true;
        } else {
            return false;
        }
    }
    
    // check version is at least 1.8
    public boolean isSupportAdvancedTerminals() {
        if (major > 1 || ( major == 1 && minor > 7)) return true;
        else return false;
    }
    
    // check version is at least 1.9
    public boolean isSupportFavoriteContacts() {
        if (major > 1 || ( major == 1 && minor >= 9)) return true;
        else return false;
    }
    
    public boolean is18() {
        return (major == 1 && minor == 8);
    }
    
    /**
     * True from 1.9.1 on: 1.9.0 is false, while 1.10.0 and 2.0 are true.
     */
    public boolean isSupportGcm() {
        if (major > 1 || ( major == 1 && minor > 9) 
                || (major == 1 && minor == 9 && patch >= 1)) return true;
        else return false;
    }
    
    /**
     * True for every 1.x up to and including 1.8, and false for any other major.
     */
    public boolean useOldVmsString() {
        if( major == 1 && minor <= 8 ) return true;
        else return false;
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written as patch, major, minor; createFromParcel must read in exactly this order.
		dest.writeInt(patch);
		dest.writeInt(major);
		dest.writeInt(minor);
	}
	
	public static final Parcelable.Creator<RtuVersionInfo> CREATOR = new Parcelable.Creator<RtuVersionInfo>() {

		@Override
		public RtuVersionInfo createFromParcel(Parcel source) {
			// Built from "" only to get an instance; all three fields are then overwritten from
			// the parcel.
			RtuVersionInfo v = new RtuVersionInfo("");
			v.patch = source.readInt();
			v.major = source.readInt();
			v.minor = source.readInt();
			return v;
		}

		@Override
		public RtuVersionInfo[] newArray(int size) {
			return new RtuVersionInfo[size];
		}
		
	};
	
	@Override
	public String toString() {
		return major+"."+minor+"."+patch;
	}
}
