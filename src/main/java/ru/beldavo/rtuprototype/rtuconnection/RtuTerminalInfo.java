/*
 * Describes one terminal registered with the server and builds such descriptions from XML command
 * responses. parseGetTerminals turns a terminal-list response into an RTUTerminals holder with the
 * announced available count plus the terminals keyed by id. parseCreateTerminal turns the reply to
 * a create request into a single terminal whose type, kind and client type are set locally. Both
 * parsers use the same codec rule: each codec element goes into the audio or video list according
 * to the name of its parent element. The whole object, codec lists included, travels between
 * Android components as a Parcelable.
 */
package ru.beldavo.rtuprototype.rtuconnection;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.beldavo.rtuprototype.common.RtuLog;

public class RtuTerminalInfo implements Parcelable {
	/**
	 * Text fields default to empty strings so that unparsed values stay non-null; deviceId stays
	 * null until parseDescAndUniqueId or a parcel restore sets it.
	 */
	public String id = "";
	public String user = "";
	public String password = "";
	public String type = "";
	public String TTL = "";
	public String desc = "";
	public String kind = "";
	public String clientType = "";
	public String deviceId;
	public String deviceToken = "";
	/**
	 * Defaults to true and stays true when a list response omits enabled_receiving_call.
	 */
	private boolean enableReceivingCalls = true;
	/**
	 * Set to true by both parsers and carried through the parcel.
	 */
	private boolean bCreated = false;
	private ArrayList<Codec> audioCodecs = new ArrayList<Codec>();
	private ArrayList<Codec> videoCodecs = new ArrayList<Codec>();
	

	/**
	 * Both kinds contain RTU_CLIENT as a substring, so the contains check in parseGetTerminals
	 * accepts either one.
	 */
	public static final String LATENT_RTU_CLIENT = "LatentRTUClient";
	public static final String RTU_CLIENT = "RTUClient";
	
	
	public RtuTerminalInfo() {
	}
	
	
	/**
	 * Parses a terminal-list response. A response with zero terminal elements is valid and yields
	 * an empty map together with the announced count.
	 */
	public static RTUTerminals parseGetTerminals(String response) throws RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {
		Map<String, RtuTerminalInfo> mapTerms = new HashMap<String, RtuTerminalInfo>();
		RtuCommandParser cmdParser = new RtuCommandParser(response);
		Element el = cmdParser.getElement();
		// Requires exactly one count element holding an integer; the count is stored as given and
		// is not checked against the number of terminal elements found.
		NodeList lNode = el.getElementsByTagName("available_terminals_count");
		if(lNode == null || lNode.getLength() != 1)
			throw new RtuParserErrorException(response);
		
		String sCount = lNode.item(0).getTextContent();
		if(sCount.isEmpty())
			throw new RtuParserErrorException(response);
		
		int iAvailableTerminalsCount;		
		try{
			iAvailableTerminalsCount = Integer.parseInt(sCount);
		} catch (NumberFormatException e){
			RtuLog.e("Cannot parse available terminals count");
			throw new RtuParserErrorException(response);
		}
		
		// getElementsByTagName searches all descendants, so each field below takes the first
		// matching element anywhere inside the terminal.
		NodeList lNodeTerm = el.getElementsByTagName("terminal");
		if(lNodeTerm != null && lNodeTerm.getLength() > 0){			
			for (int i = 0; i < lNodeTerm.getLength(); i++) {
				RtuTerminalInfo terminal = new RtuTerminalInfo();
				terminal.bCreated = true;
				Element e1 = (Element) lNodeTerm.item(i);
				NodeList nl = e1.getElementsByTagName("terminal_id");
				if(nl != null && nl.getLength() > 0){
					terminal.id = nl.item(0).getTextContent();
				}
				
				nl = e1.getElementsByTagName("terminal_type");
				if(nl != null && nl.getLength() > 0){
					terminal.type = nl.item(0).getTextContent();
				}
				
				nl = e1.getElementsByTagName("login");
				if(nl != null && nl.getLength() > 0){
					terminal.user = nl.item(0).getTextContent();
				}
				
				nl = e1.getElementsByTagName("password");
				if(nl != null && nl.getLength() > 0){
					terminal.password = nl.item(0).getTextContent();
				}
				
				nl = e1.getElementsByTagName("ttl");
				if(nl != null && nl.getLength() > 0){
					// Unlike the fields read with getTextContent, these fields take the value of
					// the element's first child node, so the element must hold text.
					terminal.TTL = nl.item(0).getFirstChild().getNodeValue();
				}
				
				
				nl = e1.getElementsByTagName("terminal_description");
				if(nl != null && nl.getLength() > 0){
					terminal.parseDescAndUniqueId(nl.item(0).getFirstChild().getNodeValue());
				}
				
				nl = e1.getElementsByTagName("terminal_kind");
				if(nl != null && nl.getLength() > 0){
					terminal.kind = nl.item(0).getFirstChild().getNodeValue();
				}
				
				nl = e1.getElementsByTagName("rtu_client_type");
				if(nl != null && nl.getLength() > 0){
					terminal.clientType = nl.item(0).getFirstChild().getNodeValue();
				}
				
				nl = e1.getElementsByTagName("device_token");
				if(nl != null && nl.getLength() > 0){
					terminal.deviceToken = nl.item(0).getFirstChild().getNodeValue();
				}
				
				nl = e1.getElementsByTagName("enabled_receiving_call");
				if(nl != null && nl.getLength() > 0){
					// Only the exact text true enables receiving calls; any other value, such as
					// TRUE or 1, disables it.
					terminal.enableReceivingCalls = nl.item(0).getFirstChild().getNodeValue().equals("true");
				}
				
				// A terminal missing its id, type, login or password, or whose kind does not
				// contain RTUClient, fails the whole response, not just that terminal.
				if(terminal.id == null || terminal.id.isEmpty() || terminal.type == null || terminal.type.isEmpty() ||
					terminal.user == null || terminal.user.isEmpty() ||
					terminal.password == null || terminal.password.isEmpty() ||
					terminal.kind == null || terminal.kind.isEmpty() || !(terminal.kind.contains(RTU_CLIENT)))
				{
					RtuLog.e("Wrong terminal params have been received or parsing error has occurred");
					throw new RtuParserErrorException(response);
				}
				
				NodeList nl1 = e1.getElementsByTagName("codec");
				if(nl1 != null && nl1.getLength() > 0){
					for (int j = 0; j < nl1.getLength(); j++) {
						Element codec = (Element) nl1.item(j);
						String name = codec.getFirstChild().getNodeValue();
						// A codec's kind comes from the name of its parent element: audio for a
						// codec inside audio, video for one inside video, and any other parent
						// rejects the whole response, so Unknown never reaches a list.
						Node nType = nl1.item(j).getParentNode();
						if(nType != null){
							String type = nType.getNodeName();
							if(type == null || type.isEmpty()) continue;
							RtuTerminalInfo.CodecType uCType = RtuTerminalInfo.CodecType.Unknown;
							if(type.equals("audio"))
								uCType = RtuTerminalInfo.CodecType.Audio;
							else if(type.equals("video"))
								uCType = RtuTerminalInfo.CodecType.Video;
							else{
								RtuLog.e("Wrong terminal params have been received or parsing error has occurred");
								throw new RtuParserErrorException(response);
							}
							Codec rtuCodec = new Codec(name, uCType);
							if(rtuCodec.type == RtuTerminalInfo.CodecType.Audio)
								terminal.getAudioCodecs().add(rtuCodec);
							else if(rtuCodec.type == RtuTerminalInfo.CodecType.Video){
								RtuLog.d("dbg","add videocodec: " + rtuCodec.toString());
								terminal.getVideoCodecs().add(rtuCodec);
							}
						}
					}
				}
				
				// Keyed by terminal id, so a later terminal with the same id replaces the earlier
				// one.
				mapTerms.put(terminal.id, terminal);
			}
		}
		
		RTUTerminals res = new RTUTerminals();
		res.availableCount = iAvailableTerminalsCount;
		res.terminals = (mapTerms == null) ? new HashMap<String, RtuTerminalInfo>() : mapTerms;
		
		return res;
	}
	
	// Splits "description@deviceId"; without a usable '@' the whole value is the description.
	public void parseDescAndUniqueId(String desc) {
		// Uses the first '@'. Phone@abc gives desc Phone and deviceId abc, and a@b@c gives desc a
		// and deviceId b@c. Phone@ or Phone keeps the whole text as desc with an empty deviceId.
		int pos = desc.indexOf('@');
		if (pos == (desc.length() - 1) || pos == -1) {
			deviceId = "";
			this.desc = desc;
		} else {
			this.deviceId = desc.substring(pos + 1);
			this.desc = desc.substring(0, pos);
		}
	}
	
	/**
	 * Builds a terminal from a create reply; only the id, login, password, ttl and codecs come
	 * from the response, and the rest comes from the desc argument and fixed values.
	 */
	public static RtuTerminalInfo parseCreateTerminal(String response, String desc) throws RtuParserErrorException, RtuConnectionException, RtuCommandErrorException{
		RtuTerminalInfo terminal = new RtuTerminalInfo();
		RtuCommandParser cmdParser = new RtuCommandParser(response);
		Element el = cmdParser.getElement();
		
		NodeList nl = el.getElementsByTagName("terminal_id");
		if(nl != null && nl.getLength() > 0){
			terminal.id = nl.item(0).getTextContent();
		}
		// These values are set locally rather than read from the reply; kind RTU_CLIENT matches
		// the kind check applied to listed terminals.
		terminal.type = "Registerable";
		terminal.parseDescAndUniqueId(desc);
		terminal.bCreated = true;
		terminal.kind = RTU_CLIENT;
		terminal.clientType = "Android";
		nl = el.getElementsByTagName("login");
		if(nl != null && nl.getLength() > 0){
			terminal.user = nl.item(0).getTextContent();
		}
		nl = el.getElementsByTagName("password");
		if(nl != null && nl.getLength() > 0){
			terminal.password = nl.item(0).getTextContent();
		}
		nl = el.getElementsByTagName("ttl");
		if(nl != null && nl.getLength() > 0){
			terminal.TTL = nl.item(0).getFirstChild().getNodeValue();
		}
		// Type and kind need no check here because they were just assigned; a missing id, login or
		// password rejects the reply.
		if(terminal.id == null || terminal.id.isEmpty() || terminal.user == null || terminal.user.isEmpty() ||
				terminal.password == null || terminal.password.isEmpty()){
			RtuLog.e("Wrong terminal params have been received or parsing error has occurred");
			throw new RtuParserErrorException(response);
		}
		
		// Same parent-name rule as in parseGetTerminals, but here codecs are searched across the
		// whole reply rather than inside a terminal element.
		nl = el.getElementsByTagName("codec");
		if(nl != null && nl.getLength() > 0){
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				String name = e.getFirstChild().getNodeValue();
				Node nType = nl.item(i).getParentNode();
				if(nType != null){
					String type = nType.getNodeName();
					if(type == null || type.isEmpty()) continue;
					RtuTerminalInfo.CodecType uCType = RtuTerminalInfo.CodecType.Unknown;
					if(type.equals("audio"))
						uCType = RtuTerminalInfo.CodecType.Audio;
					else if(type.equals("video"))
						uCType = RtuTerminalInfo.CodecType.Video;
					else{
						RtuLog.e("Wrong terminal params have been received or parsing error has occurred");
						throw new RtuParserErrorException(response);
					}
					Codec rtuCodec = new Codec(name, uCType);
					if(rtuCodec.type == RtuTerminalInfo.CodecType.Audio)
						terminal.getAudioCodecs().add(rtuCodec);
					else if(rtuCodec.type == RtuTerminalInfo.CodecType.Video)
						terminal.getVideoCodecs().add(rtuCodec);
				}
			}
		}
		RtuLog.d("parsed terminal: " + terminal.toString()); 
		return terminal;
	}

	/**
	 * Returns the live list, so callers can add codecs directly, as the parsers do.
	 */
	public ArrayList<Codec> getAudioCodecs() {
		return audioCodecs;
	}
	
	public ArrayList<Codec> getVideoCodecs() {
		return videoCodecs;
	}

	/**
	 * Video counts as enabled when at least one video codec was parsed or restored.
	 */
	public boolean isVideoEnabled(){
		return !videoCodecs.isEmpty();
	}
	
	public boolean isAudioEnabled(){
		return !audioCodecs.isEmpty();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{ ").append("id = ").
				append(id).
				append(", username = ").
				append(user).
				append(", password = ").
				append("***").
				append(", type = ").
				append(type).
				append(", TTL = ").
				append(TTL).
				append(", desc = ").
				append(desc).
				append(", kind = ").
				append(kind).
				append(", clientType = ").
				append(clientType).
				append(", deviceId = ").
				append(deviceId).
				append(", deviceToken: ").
				append(deviceToken).
				append(", enableReceivingCalls: ").
				append(enableReceivingCalls).
				append(" }");
		return sb.toString();
	}
	
	public enum CodecType{
		Audio,
		Video,
		Unknown;
		
		@Override
		public String toString() {
			// Yields the same text as the constant's name for each of the three constants.
			String type = null;
			switch (this) {
			case Audio:
				type = "Audio";
				break;
			case Video:
				type = "Video";
				break;
			case Unknown:
				type = "Unknown";
				break;
			default:
				type = Unknown.toString();
			}
			
			return type;
		}
	}
	
	public static class Codec implements Parcelable {
		public final String name;
		public final CodecType type;
		public Codec(String codecName, CodecType type){
			// Normalizes H.264 to H264; the constructor also runs on a parcel restore, where the
			// name is already normalized.
			this.name = codecName.equals("H.264")? "H264" : codecName;
			this.type = type;
		}
		
		@Override
		public String toString() {
			return "{" + type + ", " + name + "}";
		}
		
		@Override
		public int describeContents() {
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(name);
			// The type travels as its enum name and is rebuilt with valueOf, which throws
			// IllegalArgumentException for text that names no constant.
			dest.writeString(type.name());
		}
		
		public final static Creator<Codec> CREATOR = new Creator<Codec>() {
			@Override
			public Codec createFromParcel(Parcel source) {
				String name = source.readString();
				String type = source.readString();
				return new Codec(name, CodecType.valueOf(type));
			}
			
			@Override
			public Codec[] newArray(int size) {
				return new Codec[size];
			}
		};
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in CREATOR field for field; each boolean goes
		// as one byte, 1 for true and 0 for false.
		dest.writeString(id);
		dest.writeString(user);
		dest.writeString(password);
		dest.writeString(type);
		dest.writeString(TTL);
		dest.writeString(desc);
		dest.writeString(kind);
		dest.writeString(clientType);
		dest.writeString(deviceId);
		dest.writeString(deviceToken);
		dest.writeByte((byte) (enableReceivingCalls ? 1 : 0));
		dest.writeByte((byte) (bCreated ? 1 : 0));
		dest.writeList(audioCodecs);
		dest.writeList(videoCodecs);
	}

	public final static Creator<RtuTerminalInfo> CREATOR = new Creator<RtuTerminalInfo>() {
		@Override
		public RtuTerminalInfo createFromParcel(Parcel source) {
			RtuTerminalInfo info = new RtuTerminalInfo();
			info.id = source.readString();
			info.user = source.readString();
			info.password = source.readString();
			info.type = source.readString();
			info.TTL = source.readString();
			info.desc = source.readString();
			info.kind = source.readString();
			info.clientType = source.readString(); 
			info.deviceId = source.readString();
			info.deviceToken = source.readString();
			info.enableReceivingCalls = source.readByte() == 1;
			info.bCreated = source.readByte() == 1;
			// Replaces the default lists with the ones read back; writeList stored each Codec
			// through its own parcel methods, which are found with this Creator's class loader.
			info.audioCodecs = source.readArrayList(getClass().getClassLoader());
			info.videoCodecs = source.readArrayList(getClass().getClassLoader());
			return info;
		}

		@Override
		public RtuTerminalInfo[] newArray(int size) {
			return new RtuTerminalInfo[size];
		}
	};
	
}
