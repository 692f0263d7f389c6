/*
 * Describes one authentication point: a name, a domain, dial prefixes, display flags and an
 * ordered list of RTU server addresses, built from an XML element, from SharedPreferences or from
 * a Parcel. connect probes the server list and stores the first address that answers in
 * mWorkingServer. The remote methods forward to RtuClientConnection with that address and the
 * stored domain, and throw RtuNetworkErrorException while it is null, so connect (or load, which
 * restores a working server) has to run first. save and load keep the node in the "sip_profiles"
 * preferences under keys suffixed with a slot number.
 */
package ru.beldavo.rtuprototype.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.rtuconnection.RTUTerminals;
import ru.beldavo.rtuprototype.rtuconnection.RtuAccountInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuCallForwardingInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuClientConnection;
import ru.beldavo.rtuprototype.rtuconnection.RtuCommandErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuConnectionException;
import ru.beldavo.rtuprototype.rtuconnection.RtuContactInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuGroupInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuNetworkErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuParserErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuServerMissedCallInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuSystemInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuTerminalInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuVoicemailMessageInfo;
import ru.beldavo.rtuprototype.rtuconnection.SIPCredentials;

/**
 * Fields are written to a Parcel in a fixed order that CREATOR reads back in the same order, so a
 * new field needs a matching write and read at the same position.
 */
public class AuthNode implements Parcelable {
	/**
	 * Host with an optional port, parsed from a "host" or "host:port" string; when no port is
	 * given, build() falls back to 8447.
	 */
	public static class ServerInfo implements Parcelable {
		private final boolean mHasPort;
		private final String mHost;
		private final String mPort;

		/**
		 * Used only by CREATOR, to restore the three fields exactly as writeToParcel wrote them
		 * without parsing again.
		 */
		private ServerInfo(String host, boolean hasPort, String port) {
			super();
			mHasPort = hasPort;
			mHost = host;
			mPort = port;
		}

		/**
		 * Splits on the colon and keeps only the first two pieces: "srv:9000" gives host "srv" and
		 * port "9000", while "srv" gives host "srv", no port and a null mPort.
		 */
		public ServerInfo(String server) {
			if (!server.contains(":")) {
				mHasPort = false;
				mHost = server;
				mPort = null;
			} else {
				mHasPort = true;
				final String[] components = server.split("[:]");
				mHost = components[0];
				mPort = components[1];
			}
		}

		public boolean hasPort() {
			return mHasPort;
		}

		/**
		 * An entry without a port is treated as using 8447, so "srv" builds "srv:8447" and
		 * "srv:9000" builds "srv:9000".
		 */
		public String build() {
			return hasPort() ? buildWithPort(mPort) : buildWithPort("8447");
		}

		public String buildWithPort(String port) {
			return mHost + ":" + port;
		}

		public String toString() {
			return build();
		}

		/**
		 * Compares the built strings ignoring case, so "SRV" and "srv:8447" are equal because the
		 * first one gets the 8447 default.
		 */
		public boolean equals(Object obj) {
			if (obj instanceof ServerInfo) {
				ServerInfo anotherServer = (ServerInfo) obj;
				return build().equalsIgnoreCase(anotherServer.build());
			} else
				return false;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The flag is written as one byte because Parcel has no boolean write here; mPort may
			// be null for entries without a port.
			dest.writeByte((byte) (mHasPort ? 1 : 0));
			dest.writeString(mHost);
			dest.writeString(mPort);
		}

		public static final Creator<ServerInfo> CREATOR = new Creator<ServerInfo>() {
			@Override
			public ServerInfo createFromParcel(Parcel source) {
				// Reads in the same order as writeToParcel: flag byte, host, port.
				boolean hasPort = source.readByte() != 0;
				String host = source.readString();
				String port = source.readString();
				return new ServerInfo(host, hasPort, port);
			}

			@Override
			public ServerInfo[] newArray(int size) {
				return new ServerInfo[size];
			}
		};

	}

	/**
	 * getPrefixList hands out this list itself, and load appends to it through that getter.
	 */
	private List<String> prefixList = new ArrayList<String>();
	/**
	 * Order matters: entry 0 is the default server, and connect probes the entries in this order.
	 */
	private List<ServerInfo> serverList = new ArrayList<AuthNode.ServerInfo>();
	private String domain = "";
	private String name = "";
	private String text = "";
	/**
	 * Defaults to true; parseFromXml and load also fall back to true when no value is present.
	 */
	private boolean manualInputDomain = true;
	private boolean hidden = false;
	/**
	 * True for nodes built by the user and stored in full in preferences; parseFromXml creates
	 * nodes with false, and save stores only a few keys for those.
	 */
	private boolean isUserNode;
	/**
	 * Built "host:port" of the server that last answered connect, or that was restored by load;
	 * null until then, which makes every remote method throw.
	 */
	private String mWorkingServer;

	public boolean isUserNode() {
		return isUserNode;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setManualInputDomain(boolean manualInputDomain) {
		this.manualInputDomain = manualInputDomain;
	}

	public void addPrefix(String prefix) {
		prefixList.add(prefix);
	}

	public void addServer(String server) {
		serverList.add(new ServerInfo(server));
	}

	public List<String> getPrefixList() {
		return prefixList;
	}

	public List<ServerInfo> getServerList() {
		return Collections.unmodifiableList(serverList);
	}

	public String getDomain() {
		return domain;
	}

	public String getWorkingServer() {
		return mWorkingServer;
	}

	public boolean isHidden() {
		return hidden;
	}

	public String getName() {
		return name;
	}

	/**
	 * For user nodes the label is the first server's address, for example server "srv" shows
	 * "srv:8447"; for other nodes it is the stored text.
	 */
	public String getText() {
		return isUserNode() && serverList.size() > 0 ? serverList.get(0).build() : text;
	}

	public boolean isManualInputDomain() {
		return manualInputDomain;
	}

	public AuthNode(boolean isUserNode) {
		this.isUserNode = isUserNode;
	}

	/**
	 * An overload that Object.equals does not call. It matches by name when both names are
	 * non-empty; otherwise it compares default server strings, so two nodes whose server lists are
	 * both empty compare equal.
	 */
	public boolean equals(AuthNode authNode) {
		boolean result = false;

		if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(authNode.name)) {
			result = name.equals(authNode.name);
		} else {
			String firstServer = getDefaultServer();
			String firstServer2 = authNode.getDefaultServer();
			result = firstServer.equals(firstServer2);
		}

		return result;
	}

	/**
	 * Uses the node's own domain.
	 */
	@Nullable
	public RtuAccountInfo connect(@NonNull String userName, @NonNull String password) throws RtuParserErrorException,
			RtuConnectionException, RtuNetworkErrorException {
		return connect(userName, password, domain);
	}

	/**
	 * First retries the remembered server. If that yields nothing, it walks serverList in order,
	 * stops at the first account returned and records that address. Network errors are swallowed
	 * by test, so the loop moves on to the next candidate. A connection or parser error stops the
	 * loop and is rethrown. If nothing answers, the result is RtuNetworkErrorException(-1), so a
	 * returned value is never null.
	 */
	@Nullable
	public RtuAccountInfo connect(@NonNull String userName, @NonNull String password, String currDomain)
			throws RtuConnectionException, RtuParserErrorException, RtuNetworkErrorException {
		RtuAccountInfo account = null;
		RtuLog.d("dbg", "connect: ");

		if (mWorkingServer != null) {
			account = test(mWorkingServer, userName, password, currDomain);
		}
		if (account == null) {
			for (int i = 0; i < serverList.size(); i++) {
				ServerInfo currServer = serverList.get(i);
				String server = null;
				try {
					if (currServer.hasPort()) {
						server = currServer.build();
						account = test(server, userName, password, currDomain);
					} else {
						// An entry without a port is tried on two ports: "srv" is probed as
						// "srv:8447" and then as "srv:8444".
						server = currServer.buildWithPort("8447");

						account = test(server, userName, password, currDomain);
						if (account == null) {
							server = currServer.buildWithPort("8444");
							account = test(server, userName, password, currDomain);
						}
					}

					if (account != null) {
						mWorkingServer = server;
						break;
					}
				} catch (RtuConnectionException e) {
					// The address that raised the error is still recorded as the working server
					// before the rethrow, so later remote calls target it instead of failing the
					// null check.
					RtuLog.e("Connection error " + e.error + ", " + e.response, e);
					mWorkingServer = server;
					throw e;
				} catch (RtuParserErrorException e) {
					RtuLog.e("Parser error " + e.response);
					mWorkingServer = server;
					throw e;
				}
			}
		}
		if (account == null)
			throw new RtuNetworkErrorException(-1);

		return account;
	}

	/**
	 * Turns a network error into null so connect can try the next address; connection and parser
	 * errors still propagate.
	 */
	@Nullable
	private RtuAccountInfo test(String server, String userName, String password, String domain)
			throws RtuParserErrorException, RtuConnectionException {
		RtuAccountInfo account = null;
		try {
			account = RtuClientConnection.getAccountInformation(server, userName, password, domain);
		} catch (RtuNetworkErrorException e) {
			// To make graceful decline without exception throwing
		}

		return account;
	}

	@NonNull
	public RtuAccountInfo changePassword(@NonNull String userName, @NonNull String oldPassword,
			@NonNull String newPassword, @NonNull Context context) throws RtuConnectionException,
			RtuParserErrorException, RtuNetworkErrorException {
		// Uses error code 1000 when no server is remembered, where the other remote methods use
		// -1.
		if (mWorkingServer == null)
			throw new RtuNetworkErrorException(1000);
		return RtuClientConnection.getAccountInformationWithNewPassword(mWorkingServer, userName, oldPassword, domain,
				newPassword, context);
	}

	@NonNull
	public List<RtuGroupInfo> getGroupList(@NonNull String userName, @NonNull String password)
			throws RtuNetworkErrorException, RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {
		// The same guard opens each remote method below: without a prior connect or load there is
		// no address to send to.
		if (mWorkingServer == null)
			throw new RtuNetworkErrorException(-1);

		return RtuClientConnection.getGroupList(mWorkingServer, userName, password, domain);
	}

	@NonNull
	public List<RtuContactInfo> getContactList(@NonNull String userName, @NonNull String password,
			@NonNull List<RtuGroupInfo> groupInfoList) throws RtuNetworkErrorException, RtuParserErrorException {
		if (mWorkingServer == null)
			throw new RtuNetworkErrorException(-1);

		// Contacts are requested for the groups in the given list only.
		return RtuClientConnection.getContactListForGroups(mWorkingServer, userName, password, domain, groupInfoList);
	}

	@NonNull
	public String createGroupContact(@NonNull String userName, @NonNull String password, @NonNull String title)
			throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
		if (mWorkingServer == null)
			throw new RtuNetworkErrorException(-1);

		return RtuClientConnection.createGroupContact(mWorkingServer, userName, password, domain, title);
	}

	public boolean deleteGroupContact(@NonNull String userName, @NonNull String password, @NonNull String guid)
			throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
		if (mWorkingServer == null)
			throw new RtuNetworkErrorException(-1);

		return RtuClientConnection.deleteGroupContact(mWorkingServer, userName, password, domain, guid);
	}

	public boolean editGroupContact(@NonNull String userName, @NonNull String password, @NonNull String guid,
			@NonNull String title) throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
		if (mWorkingServer == null)
			throw new RtuNetworkErrorException(-1);

		return RtuClientConnection.editGroupContact(mWorkingServer, userName, password, domain, guid, title);
	}

	@NonNull
	public String getVCard(@NonNull String userName, @NonNull String password, @NonNull String guid)
			throws RtuCommandErrorException, RtuParserErrorException, RtuNetworkErrorException {
		if (mWorkingServer == null)
			throw new RtuNetworkErrorException(-1);

		return RtuClientConnection.getVCard(mWorkingServer, userName, password, domain, guid);
	}

	@NonNull
	public String createContact(@NonNull String user, @NonNull String password, @NonNull String contactGuid,
			@NonNull String groupGuid, @NonNull String name, @NonNull String number, @NonNull String email,
			@NonNull String jid, @Nullable String vCard) throws RtuNetworkErrorException, RtuParserErrorException,
			RtuCommandErrorException {
		if (mWorkingServer == null)
			throw new RtuNetworkErrorException(-1);

		// vCard is the only argument allowed to be null here.
		return RtuClientConnection.createContact(mWorkingServer, user, password, domain, contactGuid, groupGuid, name,
				number, email, jid, vCard);
	}

	public boolean addContactToGroup(@NonNull String userName, @NonNull String password, @NonNull String contactGuid,
			@NonNull String groupGuid) throws RtuCommandErrorException, RtuParserErrorException,
			RtuNetworkErrorException {
		if (mWorkingServer == null)
			throw new RtuNetworkErrorException(-1);

		return RtuClientConnection.addContactToGroup(mWorkingServer, userName, password, domain, contactGuid, groupGuid);
	}

	public boolean deleteContact(@NonNull String user, @NonNull String password, @NonNull String groupGuid,
			@NonNull String contactGuid) throws RtuNetworkErrorException, RtuParserErrorException,
			RtuCommandErrorException {
		if (mWorkingServer == null)
			throw new RtuNetworkErrorException(-1);

		return RtuClientConnection.deleteContact(mWorkingServer, user, password, domain, groupGuid, contactGuid);
	}

	public boolean editContact(@NonNull String user, @NonNull String password, @NonNull String contactGuid,
			@NonNull String name, @NonNull String number, @NonNull String email, @NonNull String jid,
			@Nullable String vCard) throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
		if (mWorkingServer == null)
			throw new RtuNetworkErrorException(-1);

		return RtuClientConnection.editContact(mWorkingServer, user, password, domain, contactGuid, name, number, email,
				jid, vCard);
	}

	@NonNull
	public RTUTerminals getUserTerminals(@NonNull String user, @NonNull String password)
			throws RtuNetworkErrorException, RtuConnectionException, RtuParserErrorException, RtuCommandErrorException {
		if (mWorkingServer == null)
			throw new RtuNetworkErrorException(-1);
		return RtuClientConnection.getUserTerminal(mWorkingServer, user, password, domain);
	}

	@NonNull
	public RtuTerminalInfo createUserTerminal(@NonNull String userName, @NonNull String password,
			@NonNull String desc, boolean receivePush, @Nullable String deviceToken) throws RtuNetworkErrorException,
			RtuConnectionException, RtuParserErrorException, RtuCommandErrorException {
		if (mWorkingServer == null)
			throw new RtuNetworkErrorException(-1);
		// deviceToken may be null, for example when receivePush is false and no token exists.
		return RtuClientConnection.createUserTerminal(mWorkingServer, userName, password, domain, desc, receivePush,
				deviceToken);
	}

	public boolean editUserTerminal(@NonNull String userName,@NonNull String password, @NonNull String id,
			@NonNull String nickname, boolean sendPush,String deviceToken) throws RtuNetworkErrorException,
			RtuConnectionException, RtuParserErrorException, RtuCommandErrorException {
		if (mWorkingServer == null)
			throw new RtuNetworkErrorException(-1);
		return RtuClientConnection.editUserTerminal(mWorkingServer, userName, password, domain, id, nickname, sendPush,
				deviceToken);
	}

	/**
	 * Deleting a terminal returns SIP credentials from the server instead of a success flag.
	 */
	@NonNull
	public SIPCredentials deleteUserTerminal(@NonNull String user, @NonNull String password, @NonNull String id)
			throws RtuNetworkErrorException, RtuConnectionException, RtuParserErrorException, RtuCommandErrorException {
		if (mWorkingServer == null)
			throw new RtuNetworkErrorException(-1);

		return RtuClientConnection.deleteUserTerminal(mWorkingServer, user, password, domain, id);
	}

	@NonNull
	public ArrayList<RtuServerMissedCallInfo> getServerMissedCalls(@NonNull String userName,@NonNull String password)
			throws RtuNetworkErrorException, RtuConnectionException, RtuParserErrorException, RtuCommandErrorException {
		if (mWorkingServer == null)
			throw new RtuNetworkErrorException(-1);

		return RtuClientConnection.getServerMissedCalls(mWorkingServer, userName, password, domain);
	}

	public void deleteServerMissedCalls(@NonNull String userName,@NonNull String password, @NonNull ArrayList<String> guids)
			throws RtuNetworkErrorException, RtuConnectionException, RtuParserErrorException, RtuCommandErrorException {
		if (mWorkingServer == null)
			throw new RtuNetworkErrorException(-1);

		RtuClientConnection.deleteServerMissedCalls(mWorkingServer, userName, password, domain, guids);
	}

	/**
	 * Keys are suffixed with the slot number, so slot 2 stores "auth_node_name2" and its second
	 * server goes to "server_value2_1". Servers are stored as built strings, so a portless "srv"
	 * is saved as "srv:8447". After load it is an entry with an explicit port, and connect then
	 * tries only 8447, no longer 8444.
	 */
	public void save(Context context, int num) {
		RtuLog.d("dbg", "save node for offset " + num);
		final SharedPreferences pref = context.getSharedPreferences("sip_profiles", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("is_user_node" + num, isUserNode());
		editor.putString("auth_node_name" + num, getName());
		editor.putString("auth_domain" + num, getDomain());
		RtuLog.d("dbgwp", "save working server: " + getWorkingServer());
		// A null working server is stored as an empty string, because load treats empty as "fall
		// back to the default server".
		editor.putString("auth_node_working_server" + num, getWorkingServer() == null ? "" : getWorkingServer());

		RtuLog.d("dbg", "save auth point: { " + getName() + ", " + isUserNode() + ", " + getDomain() + ", "
				+ getDefaultServer() + " }");

		// If auth node is from XML, we need to save only a few parameters
		if (!isUserNode()) {
			// commit() writes synchronously, so the values are on disk when save returns.
			editor.commit();
		} else {
			editor.putString("auth_node_text" + num, getText());
			editor.putBoolean("is_hidden" + num, isHidden());
			editor.putBoolean("is_manual_input_domain" + num, isManualInputDomain());
			editor.putInt("prefix_count" + num, getPrefixList().size());
			editor.putInt("server_count" + num, getServerList().size());

			for (int j = 0; j < getPrefixList().size(); j++) {
				String prefix = getPrefixList().get(j);
				editor.putString("prefix_value" + num + "_" + j, prefix);
			}

			for (int j = 0; j < getServerList().size(); j++) {
				String server = getServerList().get(j).build();
				editor.putString("server_value" + num + "_" + j, server);
			}

			editor.commit();
		}
	}

	/**
	 * Returns null when the slot has no name, which is also the result for a slot that was never
	 * saved. A missing user flag counts as a user node.
	 */
	public static AuthNode load(Context context, int num) {
		RtuLog.d("dbg", "load node from offset " + num);
		final SharedPreferences pref = context.getSharedPreferences("sip_profiles", Context.MODE_PRIVATE);

		boolean isUserNode = pref.getBoolean("is_user_node" + num, true);
		final String authNodeName = pref.getString("auth_node_name" + num, "");
		AuthNode node;

		if (TextUtils.isEmpty(authNodeName)) {
			return null;
		}
		// Nodes that come from XML are looked up in the auth config by name, and only the domain
		// and working server are applied from preferences. If the name is no longer in the config,
		// the code falls through and builds a node from whatever keys the slot holds.
		if (!isUserNode) {
			SoftphoneManager softphoneManager = SoftphoneManager.get(context);
			node = softphoneManager.getAuthConfig().findNodeByName(authNodeName);
			if (node != null) {
				node.setDomain(pref.getString("auth_domain" + num, ""));
				node.setWorkingServer(pref.getString("auth_node_working_server" + num, ""));
				RtuLog.d("dbgwp", "load working server: " + node.getWorkingServer());
				RtuLog.d("dbg", "load auth point FROM XML: { " + node.getName() + ", " + node.isUserNode() + ", "
						+ node.getDomain() + ", " + node.getDefaultServer() + " }");
				return node;
			}
		}

		node = new AuthNode(isUserNode);
		node.setName(authNodeName);
		node.setText(pref.getString("auth_node_text" + num, ""));
		node.setDomain(pref.getString("auth_domain" + num, ""));
		// The working server is set before any servers are added below, so the getDefaultServer
		// fallback in setWorkingServer sees an empty list at this point.
		node.setWorkingServer(pref.getString("auth_node_working_server" + num, ""));
		RtuLog.d("dbgwp", "load working server: " + node.getWorkingServer());
		node.setHidden(pref.getBoolean("is_hidden" + num, false));
		node.setManualInputDomain(pref.getBoolean("is_manual_input_domain" + num, true));

		// The counts saved by save bound these loops; a missing count is 0, which leaves the list
		// empty.
		int prefixCount = pref.getInt("prefix_count" + num, 0);

		for (int j = 0; j < prefixCount; j++) {
			String prefix = pref.getString("prefix_value" + num + "_" + j, "");
			node.getPrefixList().add(prefix);
		}

		final int serverCount = pref.getInt("server_count" + num, 0);
		for (int j = 0; j < serverCount; j++) {
			String server = pref.getString("server_value" + num + "_" + j, "");
			node.addServer(server);
		}

		RtuLog.d("dbg", "load auth point FROM PREFERENCES: { " + node.getName() + ", " + node.isUserNode() + ", "
				+ node.getDomain() + ", " + node.getDefaultServer() + " }");
		return node;
	}

	/**
	 * A null or empty value falls back to getDefaultServer(), the first server's built address.
	 */
	private void setWorkingServer(String server) {
		if (TextUtils.isEmpty(server))
			mWorkingServer = getDefaultServer();
		else
			mWorkingServer = server;
	}

	/**
	 * Reads the Name, Text, Hidden and ManualInputDomain attributes and the RTUDomain, Prefix and
	 * RTUServer elements. Per DOM, getAttribute returns an empty string for a missing attribute,
	 * and getElementsByTagName matches all descendants, not only direct children.
	 */
	public static AuthNode parseFromXml(@NonNull Element authNodeElement) {
		AuthNode authNode = new AuthNode(false);

		String authNodeName = authNodeElement.getAttribute("Name");
		authNode.name = authNodeName;

		String nodeText = authNodeElement.getAttribute("Text");
		if (nodeText != null)
			authNode.text = nodeText;
		else
			authNode.text = "";

		String hidden = authNodeElement.getAttribute("Hidden");
		// A missing or "0" Hidden attribute means visible; any other value, for example "1" or
		// "yes", hides the node.
		if (hidden == null || hidden.isEmpty())
			authNode.hidden = false;
		else if (hidden.equals("0"))
			authNode.hidden = false;
		else
			authNode.hidden = true;

		String manualInputDomain = authNodeElement.getAttribute("ManualInputDomain");
		RtuLog.d("dbg", "manualInputDomain is " + manualInputDomain + ", " + authNodeName);
		// The default is the reverse of Hidden: a missing value means true, only "0" gives false,
		// and any other value gives true.
		if (manualInputDomain == null || manualInputDomain.isEmpty())
			authNode.manualInputDomain = true;
		else if (manualInputDomain.equals("0"))
			authNode.manualInputDomain = false;
		else
			authNode.manualInputDomain = true;

		NodeList domainsList = authNodeElement.getElementsByTagName("RTUDomain");

		// Only the first RTUDomain element is used; any later ones are ignored.
		if (domainsList.getLength() == 0) {
			authNode.domain = "";
		} else {
			String domain = domainsList.item(0).getTextContent();
			authNode.domain = domain;
		}

		NodeList prefixesList = authNodeElement.getElementsByTagName("Prefix");
		for (int j = 0; j < prefixesList.getLength(); j++) {

			String prefix = prefixesList.item(j).getTextContent();
			authNode.prefixList.add(prefix);
		}

		NodeList rtuServerList = authNodeElement.getElementsByTagName("RTUServer");
		for (int j = 0; j < rtuServerList.getLength(); j++) {

			String rtuServer = rtuServerList.item(j).getTextContent();
			// Each server string goes through the parsing constructor, so a "host:port" entry
			// keeps its port and a bare host gets the 8447 default when built.
			authNode.serverList.add(new ServerInfo(rtuServer));
		}

		return authNode;
	}

	@NonNull
	public String getDefaultServer() {
		// Returns the first server in its built form, with the port filled in, or an empty string
		// when the list is empty.
		return getServerList().isEmpty() ? "" : getServerList().get(0).build();
	}

	/**
	 * Replaces entry 0 in place, so the rest of the list keeps its order; on an empty list the
	 * server becomes the only entry.
	 */
	public void setDefaultServer(@NonNull String server) {
		if (getServerList().isEmpty())
			addServer(server);
		else
			serverList.set(0, new ServerInfo(server));
	}

	@Override
	public String toString() {
		// Braces around getText(), so a user node shows its first server's address.
		return "{" + getText() + "}";
	}

	public RtuCallForwardingInfo getDoNotDisturbSettings(String username, String password)
			throws RtuNetworkErrorException, RtuConnectionException, RtuParserErrorException, RtuCommandErrorException {

		if (mWorkingServer == null)
			throw new RtuNetworkErrorException(-1);

		return RtuClientConnection.getDoNotDisturbSettings(mWorkingServer, username, password, domain);
	}

	/**
	 * version is passed on unchanged; RtuClientConnection uses it to build the request.
	 */
	public ArrayList<RtuCallForwardingInfo> getCallForwardingSettings(String username, String password, RtuVersionInfo version)
			throws RtuNetworkErrorException, RtuConnectionException, RtuParserErrorException, RtuCommandErrorException {

		if (mWorkingServer == null)
			throw new RtuNetworkErrorException(-1);

		return RtuClientConnection.getCallForwardingSettings(mWorkingServer, username, password, domain, version);
	}

	public boolean editDoNotDisturbSettings(String username, String password, boolean isEnabled, String guid)
			throws RtuNetworkErrorException, RtuConnectionException, RtuParserErrorException, RtuCommandErrorException {

		if (mWorkingServer == null)
			throw new RtuNetworkErrorException(-1);

		return RtuClientConnection.editDoNotDisturbSettings(mWorkingServer, username, password, domain, isEnabled, guid);
	}

	/**
	 * Both the version and the whole list are forwarded in one call; the boolean is the server's
	 * success result.
	 */
	public boolean createCallForwardingSettings(String username, String password, ArrayList<RtuCallForwardingInfo> infoList,
			RtuVersionInfo version) throws RtuNetworkErrorException, RtuConnectionException, RtuParserErrorException, RtuCommandErrorException {

		if (mWorkingServer == null)
			throw new RtuNetworkErrorException(-1);

		return RtuClientConnection.createCallForwardingSettings(mWorkingServer, username, password, domain, infoList, version);
	}

	public boolean deleteCallForwardingSettings(String username, String password, ArrayList<RtuCallForwardingInfo> infoList)
			throws RtuNetworkErrorException, RtuConnectionException, RtuParserErrorException, RtuCommandErrorException {

		if (mWorkingServer == null)
			throw new RtuNetworkErrorException(-1);

		return RtuClientConnection.deleteCallForwardingSettings(mWorkingServer, username, password, domain, infoList);
	}

	public boolean editCallForwardingSettings(String username, String password, ArrayList<RtuCallForwardingInfo> infoList)
			throws RtuNetworkErrorException, RtuConnectionException, RtuParserErrorException, RtuCommandErrorException {

		if (mWorkingServer == null)
			throw new RtuNetworkErrorException(-1);

		return RtuClientConnection.editCallForwardingSettings(mWorkingServer, username, password, domain, infoList);
	}

	/**
	 * This method declares only the network exception, unlike its neighbours.
	 */
	@NonNull
	public RtuSystemInfo getSystemInfo(@NonNull String user, @NonNull String password) throws RtuNetworkErrorException {
		if (mWorkingServer == null)
			throw new RtuNetworkErrorException(-1);

		return RtuClientConnection.getSystemInfo(mWorkingServer, user, password, domain);
	}

	@NonNull
	public ArrayList<RtuVoicemailMessageInfo> getVoicemailMessages(@NonNull String username, @NonNull String password)
			throws RtuNetworkErrorException, RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {

		if (mWorkingServer == null)
			throw new RtuNetworkErrorException(-1);

		return RtuClientConnection.getVoicemailMessages(mWorkingServer, username, password, domain);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// serverList goes through writeList, which stores each ServerInfo as a Parcelable, so
		// reading it back needs a class loader that can find ServerInfo.
		dest.writeStringList(prefixList);
		dest.writeList(serverList);
		dest.writeString(domain);
		dest.writeString(name);
		dest.writeString(text);
		dest.writeByte((byte) (manualInputDomain ? 1 : 0));
		dest.writeByte((byte) (hidden ? 1 : 0));
		dest.writeByte((byte) (isUserNode ? 1 : 0));
		dest.writeString(mWorkingServer);
	}

	public static final Creator<AuthNode> CREATOR = new Creator<AuthNode>() {
		@Override
		public AuthNode createFromParcel(Parcel source) {
			List<String> prefixList = new ArrayList<String>();
			List<ServerInfo> serverList = new ArrayList<AuthNode.ServerInfo>();
			source.readStringList(prefixList);
			// The class loader of the anonymous Creator belongs to this app, so it can load
			// AuthNode.ServerInfo for readList.
			source.readList(serverList, getClass().getClassLoader());
			String domain = source.readString();
			String name = source.readString();
			String text = source.readString();
			boolean manualInputDomain = source.readByte() != 0;
			boolean hidden = source.readByte() != 0;
			boolean isUserNode = source.readByte() != 0;
			String workingServer = source.readString();
			// Fields are assigned directly instead of through setWorkingServer, so a null working
			// server stays null and gets no default-server fallback, unlike load.
			AuthNode node = new AuthNode(isUserNode);
			node.prefixList = prefixList;
			node.serverList = serverList;
			node.domain = domain;
			node.name = name;
			node.text = text;
			node.manualInputDomain = manualInputDomain;
			node.hidden = hidden;
			node.mWorkingServer = workingServer;

			return node;
		}

		@Override
		public AuthNode[] newArray(int size) {
			return new AuthNode[size];
		}
	};

}
