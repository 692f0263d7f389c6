/*
 * Holds the list of services reported for a connection and lets callers look a service up by its
 * command name or by its number. Each entry is a ServiceInfo that pairs a command with an optional
 * number. The string constants are the command names that the lookup helpers compare against. The
 * whole list travels between Android components as a Parcelable: it is written with writeList, so
 * each entry goes through ServiceInfo's own parcel methods.
 */
package ru.beldavo.rtuprototype.rtuconnection;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.common.RtuLog;

public class RtuServicesInfo implements Parcelable {
	/**
	 * Kept in insertion order; lookups return the first matching entry, so a later entry with a
	 * duplicate command or number is never returned.
	 */
	private ArrayList<ServiceInfo> services = new ArrayList<RtuServicesInfo.ServiceInfo>();
	
	
	/**
	 * Command names as they appear in ServiceInfo.command; the get helpers below pass them to
	 * findServiceByCommand, and displayName checks VOICEMAILBOXACCESS.
	 */
	public static final String VOICEMAILBOXACCESS = "VoiceMailBoxAccess";
	public static final String VOTEPHONE = "VotePhone";
	public static final String SAVEPROMPT = "SavePrompt";
	public static final String MPTYCONFERENCE = "MptyConference";
	public static final String IVR = "IVR";
	public static final String WEBTOFAX = "WebToFax";
	public static final String INSTANTMESSAGING = "InstantMessaging";
	public static final String CHATROOM_API = "ChatRoom API";
	public static final String VOICEMAILFORWARDING = "VoiceMailForwarding";
	public static final String HOLD = "Hold";
	public static final String QUERYFWD = "QueryFwd";
	public static final String FOLLOWME = "FollowMe";
	public static final String MULTITERMINAL = "MultiTerminal";
	public static final String QUERYALARM = "QueryAlarm";
	public static final String SUBSCRIBERAUTODIALCALLBACK = "SubscriberAutoDialCallBack";
	public static final String DO_NOT_DISTURB = "DoNotDisturb";
	public static final String SUBSCRIBERPICKUP = "SubscriberPickUp";
	public static final String CALLWAITING = "CallWaiting";
	public static final String SPEEDDIAL = "SpeedDial";
	public static final String QUERYSPEEDDIAL = "QuerySpeedDial";
	public static final String CALL_FORWARD = "Forward";
	public static final String CLIP = "CLIP";
	public static final String CLIR = "CLIR";
	public static final String TRANSFER = "Transfer";
	public static final String CONFERENCE = "Conference";
	public static final String WEBCALLBACKORDER = "WebCallbackOrder";
	public static final String REDIAL = "Redial";
	public static final String QUERYSERVICELIST = "QueryServiceList";
	
	public void add(ServiceInfo serviceInfo) {
		RtuLog.d("adding service: " + serviceInfo);
		services.add(serviceInfo);
	}
	
	/**
	 * Linear scan that returns the first entry whose command equals the argument, or null when
	 * none matches or the list is empty.
	 */
	public ServiceInfo findServiceByCommand(String command) {
		ServiceInfo info = null;
		for (ServiceInfo serviceInfo : services) {
			if (serviceInfo.command.equals(command)) {
				info = serviceInfo;
				break;
			}
		}
		return info;
	}

	/**
	 * Entries without a number are skipped, so a null argument never matches and the result is
	 * null; otherwise the first entry with an equal number wins.
	 */
	public ServiceInfo findServiceByNumber(String number) {
		ServiceInfo info = null;
		for (ServiceInfo serviceInfo : services) {
			if (serviceInfo.number != null && serviceInfo.number.equals(number)) {
				info = serviceInfo;
				break;
			}
		}
		return info;
	}
	
	public ServiceInfo getVoicemailBoxAccess() {
		return findServiceByCommand(VOICEMAILBOXACCESS);
	}
	
	public ServiceInfo getVoicemailForwarding() {
		return findServiceByCommand(VOICEMAILFORWARDING);
	}
	
	public ServiceInfo getDoNotDisturb() {
		return findServiceByCommand(DO_NOT_DISTURB);
	}

	public ServiceInfo getCallForward() {
		return findServiceByCommand(CALL_FORWARD);
	}
		
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(services);
	}
	
	public final static Creator<RtuServicesInfo> CREATOR = new Creator<RtuServicesInfo>() {
		@Override
		public RtuServicesInfo createFromParcel(Parcel source) {
			RtuServicesInfo info = new RtuServicesInfo();
			// Replaces the empty list made on construction; this Creator's class loader is used so
			// that the ServiceInfo entries stored by writeList can be rebuilt.
			info.services = source.readArrayList(getClass().getClassLoader());  
			return info;
		}

		@Override
		public RtuServicesInfo[] newArray(int size) {
			return new RtuServicesInfo[size];
		}
	};

	public static class ServiceInfo implements Parcelable {
		public final String command;
		public final String number;
		
		public ServiceInfo(String command, String number) {
			this.command = command;
			this.number = number;
		}
		
		@Override
		public String toString() {
			// For example, command Hold with no number gives { Hold }, and command SpeedDial with
			// number 5 gives { SpeedDial, 5 }.
			return (number == null) ? ("{ " + command + " }") :  ("{ " + command + ", " + number + " }");
		}

		public String displayName(Context context) {
			// Only the voicemail box access service gets a localized label from resources; every
			// other service shows its raw command name.
			return (command.equals(VOICEMAILBOXACCESS)) ? (context.getString(R.string.voicemail)) : command;
		}
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The write order must match the read order in CREATOR: command first, then number,
			// and either may be null.
			dest.writeString(command);
			dest.writeString(number);
		}
		
		public final static Creator<ServiceInfo> CREATOR = new Creator<ServiceInfo>() {
			@Override
			public ServiceInfo createFromParcel(Parcel source) {
				String command = source.readString();  
				String number = source.readString();
				return new ServiceInfo(command, number);
			}

			@Override
			public ServiceInfo[] newArray(int size) {
				return new ServiceInfo[size];
			}
		};
	}


}
