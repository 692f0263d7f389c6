/*
 * Holds system details received for a connection: the SIP listener endpoints, the parsed server
 * version, and an awake server address and port. It carries them between Android components as a
 * Parcelable. setVersion builds the version object that getFavoriteGroupName later depends on, and
 * writeToParcel and CREATOR must keep the same field order.
 */
package ru.beldavo.rtuprototype.rtuconnection;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import ru.beldavo.rtuprototype.model.RtuVersionInfo;

public class RtuSystemInfo implements Parcelable {	
	/**
	 * One SIP listener endpoint with the port kept as text; its parcel form is the server followed
	 * by the port.
	 */
	public static class SipListener implements Parcelable {
		public String server;
		public String port;
		
		public SipListener(String server, String port) {
			this.server = server;
			this.port = port;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(server);
			dest.writeString(port);
		}
		
		public final static Creator<SipListener> CREATOR = new Creator<SipListener>() {
			@Override
			public SipListener createFromParcel(Parcel source) {
				String server = source.readString();
				String port = source.readString();
				return new SipListener(server, port);
			}

			@Override
			public SipListener[] newArray(int size) {
				return new SipListener[size];
			}
		};
 	};
	
 	private final List<SipListener> mSipListeners = new ArrayList<SipListener>();
 	public RtuVersionInfo rtuVersion;
	public String awakeServer;
	public int awakePort;
	
	public void addNewSipListener(String server, String port) {
		mSipListeners.add(new SipListener(server, port));
	}

	public String getFavoriteGroupName() {
		// Requires rtuVersion to be set first, through setVersion or a parcel restore; the group
		// name is returned only when that version reports favorite-contacts support, and null
		// otherwise.
		if (rtuVersion.isSupportFavoriteContacts()) {
			return "Favorite";
		}
		return null;
	}
	
	public void setVersion(String sVersion) {
		rtuVersion = new RtuVersionInfo(sVersion);
	}
	
	public List<SipListener> getSipListeners() {
		// Returns the internal list itself, so changes made by callers affect this object.
		return mSipListeners;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(mSipListeners);
		dest.writeParcelable(rtuVersion, 0);
		dest.writeString(awakeServer);
		dest.writeInt(awakePort);
	}
	
	public final static Creator<RtuSystemInfo> CREATOR = new Creator<RtuSystemInfo>() {
		@Override
		public RtuSystemInfo createFromParcel(Parcel source) {
			RtuSystemInfo info = new RtuSystemInfo();
			// The list field is final, so the parceled entries are appended to it rather than
			// assigned; the reads follow the exact write order of writeToParcel.
			info.mSipListeners.addAll((ArrayList<SipListener>) source.readArrayList(getClass().getClassLoader()));
			info.rtuVersion = source.readParcelable(getClass().getClassLoader());
			info.awakeServer = source.readString();
			info.awakePort = source.readInt();
			return info;
		}

		@Override
		public RtuSystemInfo[] newArray(int size) {
			return new RtuSystemInfo[size];
		}
	};

}
