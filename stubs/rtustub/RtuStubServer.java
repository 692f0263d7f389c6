// Stand-in for the RTU server (the PBX's HTTP XML API), which this machine lacks. Not the
// real server: a small HTTP server on loopback that keeps accounts, terminals, groups, contacts, forwarding rules,
// missed calls and voicemail in memory, seeded from a data file, and computes every answer from that state.
// Protocol: POST the <commands> request (UTF-8 XML) to any path; the answer is <Root> with one <command> per request
// command, or <Root><Errors><error code reason/></Errors></Root> when the login is refused (502 must change the
// password; with new_password 500 = used before, 501 = too simple). A refused command answers <result>/<reason>.
// It also serves the awake endpoint that its system info names (awake_server:awake_port, TCP, UTF-8 lines with CRLF):
// a link says "AWAKE <sip auth name>", "PING" is answered "PONG", and wake(identity, callId) sends
// "INCOMING_CALL <call id>" on the link of that identity when a call for the terminal is coming.
// Start: java -cp target/classes rtustub.RtuStubServer [port] [datafile]   (defaults 8447, stubs/rtustub/rtu_data.xml)
package rtustub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RtuStubServer {

	private static final String[] DAYS = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};
	private static final String[] STATES = {"Always", "Unanswered", "Unreachable", "Busy"};
	private static final String[] SCHEDULE = {"time_enabled", "time_from", "time_to", "days_enabled", "monday",
			"tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};
	private static final String[] ITEM = {"guid", "service", "source", "priority", "forward", "state", "timeout",
			"enabled"};

	private static HttpServer sServer;
	private static RtuStubServer sStub;
	private static ServerSocket sAwake;
	/** The awake endpoint's open links, each with the identity its AWAKE line gave ("" before that). */
	private static final Map<Socket, String> sLinks = new LinkedHashMap<Socket, String>();

	static class Refusal extends RuntimeException {
		final int code;

		Refusal(int code, String reason) {
			super(reason);
			this.code = code;
		}
	}

	static class Terminal {
		String id, login, password, desc = "", kind = "RTUClient", clientType = "", token = "";
		boolean receiveCalls = true;
	}

	static class Group {
		String guid, name, type;
		long changeTime = System.currentTimeMillis();
	}

	static class Contact {
		String guid, name, number, jid, email, vcard;
		long changeTime = System.currentTimeMillis();
		final Set<String> groups = new LinkedHashSet<String>();
	}

	static class Account {
		String login, password, domain, id, callerId;
		boolean mustChangePassword;
		int maxTerminals;
		int seq;
		final List<String> passwordHistory = new ArrayList<String>();
		final List<String[]> services = new ArrayList<String[]>();
		final List<Terminal> terminals = new ArrayList<Terminal>();
		final List<Group> groups = new ArrayList<Group>();
		final Map<String, Contact> contacts = new LinkedHashMap<String, Contact>();
		/** each rule: field -> text (ITEM, SCHEDULE and "default") */
		final List<Map<String, String>> forwardings = new ArrayList<Map<String, String>>();
		/** {guid, call_id, number, timestamp} */
		final List<String[]> missedCalls = new ArrayList<String[]>();
		/** {guid, folder, sender, duration, date} */
		final List<String[]> voicemails = new ArrayList<String[]>();

		String next(String prefix) {
			return prefix + id + "-" + (++seq);
		}
	}

	private final List<Account> mAccounts = new ArrayList<Account>();
	private final String mVersion, mSipServer, mSipPort, mAwakeServer, mAwakePort;

	public RtuStubServer(String dataFile) throws Exception {
		Element rtu = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dataFile))
				.getDocumentElement();
		mVersion = rtu.getAttribute("version");
		mSipServer = rtu.getAttribute("sip_server");
		mSipPort = rtu.getAttribute("sip_port");
		mAwakeServer = rtu.getAttribute("awake_server");
		mAwakePort = rtu.getAttribute("awake_port");
		for (Element e : children(rtu, "account")) {
			Account a = new Account();
			a.login = e.getAttribute("login");
			a.password = e.getAttribute("password");
			a.domain = e.getAttribute("domain");
			a.id = e.getAttribute("id");
			a.callerId = e.getAttribute("caller_id");
			a.maxTerminals = Integer.parseInt(e.getAttribute("terminals"));
			a.mustChangePassword = "true".equals(e.getAttribute("must_change_password"));
			a.passwordHistory.add(a.password);
			for (Element s : children(e, "service")) {
				a.services.add(new String[] {s.getAttribute("command"), s.getAttribute("number")});
			}
			Group personal = newGroup(a, "Personal", "4");
			Group favorite = newGroup(a, "Favorite", "4");
			for (Element c : children(e, "contact")) {
				Contact contact = newContact(a, null, c.getAttribute("name"), c.getAttribute("number"),
						c.getAttribute("jid"), c.getAttribute("email"), null);
				contact.vcard = vcardOf(contact);
				contact.groups.add(personal.guid);
				if ("true".equals(c.getAttribute("favorite"))) {
					contact.groups.add(favorite.guid);
				}
			}
			for (Element t : children(e, "terminal")) {
				Terminal terminal = new Terminal();
				terminal.id = a.next("T");
				terminal.login = a.next("sip");
				terminal.password = secret();
				terminal.desc = t.getAttribute("desc");
				terminal.clientType = t.getAttribute("client");
				a.terminals.add(terminal);
			}
			for (Element m : children(e, "missed_call")) {
				a.missedCalls.add(new String[] {a.next("M"), String.valueOf(a.seq), m.getAttribute("number"),
						m.getAttribute("timestamp")});
			}
			for (Element v : children(e, "voicemail")) {
				a.voicemails.add(new String[] {a.next("V"), v.getAttribute("folder"), v.getAttribute("sender"),
						v.getAttribute("duration"), v.getAttribute("date")});
			}
			// one default rule per condition, then the do-not-disturb item
			for (String state : STATES) {
				Map<String, String> rule = newRule(a, "Forward", state, "100", "true");
				rule.put("timeout", state.equals("Unanswered") ? "30" : "0");
			}
			newRule(a, "DoNotDisturb", "Always", "999999", "false");
			mAccounts.add(a);
		}
	}

	public static synchronized void start(int port, String dataFile) throws Exception {
		if (sServer != null) {
			return;
		}
		final RtuStubServer stub = new RtuStubServer(dataFile != null ? dataFile : "stubs/rtustub/rtu_data.xml");
		sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		sServer.createContext("/", exchange -> stub.handle(exchange));
		sServer.start();
		sStub = stub;
		if (!stub.mAwakePort.isEmpty()) {
			final ServerSocket awake = new ServerSocket(Integer.parseInt(stub.mAwakePort), 50,
					InetAddress.getByName(stub.mAwakeServer));
			sAwake = awake;
			daemon(() -> acceptLinks(awake));
		}
	}

	public static synchronized void stop() {
		if (sServer != null) {
			sServer.stop(0);
			sServer = null;
			sStub = null;
		}
		if (sAwake != null) {
			close(sAwake);
			sAwake = null;
		}
		synchronized (sLinks) {
			for (Socket link : sLinks.keySet()) {
				close(link);
			}
			sLinks.clear();
		}
	}

	/**
	 * A call for a terminal is coming: "INCOMING_CALL <callId>" goes on the newest link whose AWAKE line named that
	 * identity. False when there is no such link.
	 */
	public static boolean wake(String identity, String callId) {
		Socket found = null;
		synchronized (sLinks) {
			for (Map.Entry<Socket, String> e : sLinks.entrySet()) {
				if (e.getValue().equals(identity)) {
					found = e.getKey();
				}
			}
		}
		return found != null && send(found, "INCOMING_CALL " + callId);
	}

	private static void acceptLinks(ServerSocket awake) {
		try {
			while (true) {
				final Socket link = awake.accept();
				synchronized (sLinks) {
					sLinks.put(link, "");
				}
				daemon(() -> serveLink(link));
			}
		} catch (IOException e) {
			// closed by stop()
		}
	}

	private static void serveLink(Socket link) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream(), StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null;) {
				line = line.trim();
				if (line.startsWith("AWAKE ")) {
					synchronized (sLinks) {
						sLinks.put(link, line.substring("AWAKE ".length()).trim());
					}
				} else if (line.equals("PING")) {
					send(link, "PONG");
				}
			}
		} catch (IOException e) {
			// the link is gone
		}
		synchronized (sLinks) {
			sLinks.remove(link);
		}
		close(link);
	}

	private static boolean send(Socket link, String line) {
		try {
			synchronized (link) {
				link.getOutputStream().write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void close(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "awake");
		t.setDaemon(true);
		t.start();
	}

	/** Test hook: a call to the account that nobody answered. */
	public static void addMissedCall(String login, String number) {
		synchronized (sStub) {
			Account a = sStub.find(login);
			a.missedCalls.add(new String[] {a.next("M"), String.valueOf(a.seq), number,
					String.valueOf(System.currentTimeMillis() / 1000)});
		}
	}

	/** Test hook: a new unheard voicemail message. */
	public static void addVoicemail(String login, String sender, int duration) {
		synchronized (sStub) {
			Account a = sStub.find(login);
			a.voicemails.add(new String[] {a.next("V"), "Unread", sender, String.valueOf(duration),
					new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date())});
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8447;
		start(port, args.length > 1 ? args[1] : null);
		System.out.println("RTU stand-in on 127.0.0.1:" + port);
	}

	private Account find(String login) {
		for (Account a : mAccounts) {
			if (a.login.equals(login)) {
				return a;
			}
		}
		throw new IllegalArgumentException("no account " + login);
	}

	private void handle(HttpExchange exchange) {
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String answer;
			int status = 200;
			try {
				Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new ByteArrayInputStream(body));
				synchronized (this) {
					answer = answer(request.getDocumentElement());
				}
			} catch (org.xml.sax.SAXException e) {
				status = 400;
				answer = "Bad request";
			}
			byte[] out = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			exchange.sendResponseHeaders(status, out.length);
			OutputStream os = exchange.getResponseBody();
			os.write(out);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
			exchange.close();
		}
	}

	private String answer(Element commands) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<Root>");
		Element auth = first(commands, "authorize");
		Account a = null;
		if (auth != null) {
			for (Account candidate : mAccounts) {
				if (candidate.login.equals(text(auth, "login")) && candidate.domain.equals(text(auth, "domain"))) {
					a = candidate;
				}
			}
		}
		if (a == null || !a.password.equals(text(auth, "password"))) {
			return sb.append(error(403, "Wrong login or password")).toString();
		}
		String newPassword = text(auth, "new_password");
		if (newPassword != null) {
			if (a.passwordHistory.contains(newPassword)) {
				return sb.append(error(500, "This password has already been used")).toString();
			}
			if (newPassword.length() < 6 || newPassword.equals(a.login) || newPassword.matches("(.)\\1*")) {
				return sb.append(error(501, "The password is too simple")).toString();
			}
			a.password = newPassword;
			a.passwordHistory.add(newPassword);
			a.mustChangePassword = false;
		} else if (a.mustChangePassword) {
			return sb.append(error(502, "The password must be changed")).toString();
		}
		for (Element command : children(commands, "command")) {
			String name = command.getAttribute("name"), table = command.getAttribute("table");
			sb.append("<command name=\"").append(esc(name)).append("\" table=\"").append(esc(table)).append("\">");
			StringBuilder body = new StringBuilder();
			try {
				command(a, name + "/" + table, command, body);
			} catch (Refusal r) {
				body.setLength(0);
				body.append(el("result", String.valueOf(r.code))).append(el("reason", r.getMessage()));
			}
			sb.append(body).append("</command>\r\n");
		}
		return sb.append("</Root>").toString();
	}

	private void command(Account a, String what, Element cmd, StringBuilder sb) {
		switch (what) {
		case "Get/User":
			sb.append("<User>").append(el("id", a.id)).append(el("user", a.login)).append(el("password", a.password))
					.append(el("user_caller_id", a.callerId)).append(el("name", a.login)).append("<terminals>");
			for (Terminal t : a.terminals) {
				sb.append("<terminal>").append(el("terminal_id", t.id)).append(el("terminal_type", "Registerable"))
						.append(el("login", t.login)).append(el("password", t.password)).append("</terminal>");
			}
			sb.append("</terminals><services>");
			for (String[] s : a.services) {
				sb.append("<service>").append(el("command", s[0])).append(el("number", s[1])).append("</service>");
			}
			sb.append("</services></User>");
			break;
		case "Get/SystemInfo":
			sb.append("<SystemInfo>").append(el("version", mVersion)).append("<ActiveSipListeners><listener server=\"")
					.append(esc(mSipServer)).append("\" port=\"").append(esc(mSipPort)).append("\"/></ActiveSipListeners>")
					.append(el("awake_server", mAwakeServer)).append(el("awake_port", mAwakePort)).append("</SystemInfo>");
			break;
		case "Get/ContactList": {
			List<Element> wanted = children(cmd, "group_guid");
			if (wanted.isEmpty()) {
				for (Group g : a.groups) {
					sb.append("<group guid=\"").append(esc(g.guid)).append("\" name=\"").append(esc(g.name))
							.append("\" change_time=\"").append(time(g.changeTime)).append("\" type=\"")
							.append(esc(g.type)).append("\"/>");
				}
			}
			for (Element w : wanted) {
				Group g = group(a, w.getTextContent().trim());
				sb.append("<group guid=\"").append(esc(g.guid)).append("\">");
				for (Contact c : a.contacts.values()) {
					if (c.groups.contains(g.guid)) {
						sb.append("<contact guid=\"").append(esc(c.guid)).append("\" name=\"").append(esc(c.name))
								.append("\" number=\"").append(esc(c.number)).append("\" jid=\"").append(esc(c.jid))
								.append("\" email=\"").append(esc(c.email)).append("\" rc_change_time=\"")
								.append(time(c.changeTime)).append("\"/>");
					}
				}
				sb.append("</group>");
			}
			break;
		}
		case "Create/GroupContact":
			sb.append(el("guid", newGroup(a, required(cmd, "name"), "4").guid));
			break;
		case "Edit/GroupContact": {
			Group g = group(a, required(cmd, "guid"));
			g.name = required(cmd, "name");
			g.changeTime = System.currentTimeMillis();
			break;
		}
		case "Delete/GroupContact": {
			Group g = group(a, required(cmd, "guid"));
			a.groups.remove(g);
			for (Iterator<Contact> it = a.contacts.values().iterator(); it.hasNext(); ) {
				Contact c = it.next();
				if (c.groups.remove(g.guid) && c.groups.isEmpty()) {
					it.remove();
				}
			}
			break;
		}
		case "Get/VCard":
			sb.append(el("vcard", contact(a, required(cmd, "guid")).vcard));
			break;
		case "Create/Contact": {
			String guid = text(cmd, "guid");
			String groupGuid = text(cmd, "group_guid");
			// Without a group the contact goes to the account's first group, Personal.
			Group g = groupGuid != null ? group(a, groupGuid) : a.groups.get(0);
			Contact c = guid != null ? a.contacts.get(guid) : null;
			if (c == null) {
				c = newContact(a, guid, required(cmd, "name"), required(cmd, "number"), text(cmd, "jid"),
						text(cmd, "email"), text(cmd, "vcard"));
			}
			c.groups.add(g.guid);
			c.changeTime = g.changeTime = System.currentTimeMillis();
			sb.append(el("guid", c.guid));
			break;
		}
		case "Edit/Contact": {
			Contact c = contact(a, required(cmd, "guid"));
			c.name = or(text(cmd, "name"), c.name);
			c.number = or(text(cmd, "number"), c.number);
			c.jid = or(text(cmd, "jid"), c.jid);
			c.email = or(text(cmd, "email"), c.email);
			c.vcard = or(text(cmd, "vcard"), c.vcard);
			c.changeTime = System.currentTimeMillis();
			break;
		}
		case "Delete/Contact": {
			Contact c = contact(a, required(cmd, "guid"));
			String groupGuid = text(cmd, "group_guid");
			if (groupGuid != null) {
				Group g = group(a, groupGuid);
				c.groups.remove(g.guid);
				c.changeTime = g.changeTime = System.currentTimeMillis();
			}
			if (groupGuid == null || c.groups.isEmpty()) {
				a.contacts.remove(c.guid);
			}
			break;
		}
		case "Get/UserTerminal":
			sb.append(el("available_terminals_count", String.valueOf(a.maxTerminals - a.terminals.size())));
			for (Terminal t : a.terminals) {
				sb.append("<terminal>").append(el("terminal_id", t.id)).append(el("terminal_type", "Registerable"))
						.append(el("login", t.login)).append(el("password", t.password)).append(el("ttl", "3600"))
						.append(el("terminal_description", t.desc)).append(el("terminal_kind", t.kind))
						.append(el("rtu_client_type", t.clientType)).append(el("device_token", t.token))
						.append(el("enabled_receiving_call", String.valueOf(t.receiveCalls))).append(codecs())
						.append("</terminal>");
			}
			break;
		case "Create/UserTerminal": {
			if (a.terminals.size() >= a.maxTerminals) {
				throw new Refusal(403, "No free terminal slots");
			}
			Terminal t = new Terminal();
			t.id = a.next("T");
			t.login = a.next("sip");
			t.password = secret();
			t.desc = required(cmd, "terminal_description");
			t.clientType = or(text(cmd, "rtu_client_type"), "");
			setToken(t, cmd);
			a.terminals.add(t);
			sb.append(el("terminal_id", t.id)).append(el("login", t.login)).append(el("password", t.password))
					.append(el("ttl", "3600")).append(codecs());
			break;
		}
		case "Edit/UserTerminal": {
			Terminal t = terminal(a, required(cmd, "terminal_id"));
			t.desc = required(cmd, "terminal_description");
			setToken(t, cmd);
			break;
		}
		case "Delete/UserTerminal": {
			// two steps: an app terminal becomes a plain SIP one with new credentials, then goes away
			Terminal t = terminal(a, required(cmd, "terminal_id"));
			if (t.kind.equals("RTUClient")) {
				t.kind = "LatentRTUClient";
				t.login = a.next("sip");
				t.password = secret();
				t.token = "";
				sb.append(el("login", t.login)).append(el("password", t.password));
			} else {
				a.terminals.remove(t);
			}
			break;
		}
		case "Get/MissedCall":
			for (String[] m : a.missedCalls) {
				sb.append("<call>").append(el("call_id", m[1])).append(el("number", m[2])).append(el("timestamp", m[3]))
						.append(el("guid", m[0])).append("</call>");
			}
			break;
		case "Delete/MissedCall":
			for (Element item : children(cmd, "item")) {
				String guid = text(item, "guid");
				a.missedCalls.removeIf(m -> m[0].equals(guid));
			}
			break;
		case "Get/VoiceMailMessageList":
			for (String[] v : a.voicemails) {
				sb.append("<message>").append(el("guid", v[0])).append(el("folder", v[1])).append(el("sender", v[2]))
						.append(el("duration", v[3])).append(el("date", v[4])).append("</message>");
			}
			break;
		case "Get/AdditionalForwarding":
			for (Map<String, String> rule : a.forwardings) {
				sb.append("<item>");
				for (String field : ITEM) {
					sb.append(el(field, rule.get(field)));
				}
				sb.append("<schedule>");
				for (String field : SCHEDULE) {
					sb.append(el(field, rule.get(field)));
				}
				sb.append("</schedule>").append(el("default", rule.get("default"))).append("</item>");
			}
			break;
		case "Create/AdditionalForwarding":
			for (Element item : children(cmd, "item")) {
				String service = required(item, "service");
				if (!service.equals("Forward") && !service.equals("VoiceMailForwarding") && !service.equals("VoiceMail")) {
					throw new Refusal(400, "Unknown service " + service);
				}
				Map<String, String> rule = newRule(a, service, state(item), "0", "false");
				copyFields(item, rule);
			}
			break;
		case "Edit/AdditionalForwarding":
			for (Element item : children(cmd, "item")) {
				Map<String, String> rule = rule(a, required(item, "guid"));
				if (text(item, "state") != null) {
					state(item);
				}
				copyFields(item, rule);
			}
			break;
		case "Delete/AdditionalForwarding":
			for (Element item : children(cmd, "item")) {
				Map<String, String> rule = rule(a, required(item, "guid"));
				if ("true".equals(rule.get("default")) || rule.get("service").equals("DoNotDisturb")) {
					throw new Refusal(403, "A default rule can't be deleted");
				}
				a.forwardings.remove(rule);
			}
			break;
		default:
			throw new Refusal(400, "Unknown command " + what);
		}
	}

	private static Group newGroup(Account a, String name, String type) {
		Group g = new Group();
		g.guid = a.next("G");
		g.name = name;
		g.type = type;
		a.groups.add(g);
		return g;
	}

	private static Contact newContact(Account a, String guid, String name, String number, String jid, String email,
			String vcard) {
		Contact c = new Contact();
		c.guid = guid != null ? guid : a.next("C");
		c.name = name;
		c.number = number;
		c.jid = or(jid, "");
		c.email = or(email, "");
		c.vcard = vcard;
		a.contacts.put(c.guid, c);
		return c;
	}

	/** A vCard for a seeded contact: its name is "Last First". */
	private static String vcardOf(Contact c) {
		String[] names = (c.name + " ").split("\\s+", 3);
		String first = names.length > 1 ? names[1] : "";
		String card = "BEGIN:VCARD\r\nVERSION:3.0\r\nN:" + names[0] + ";" + first + ";;;\r\nFN:" + (first + " "
				+ names[0]).trim() + "\r\nTEL:" + c.number + "\r\n" + (c.email.isEmpty() ? "" : "EMAIL:" + c.email
				+ "\r\n") + "END:VCARD\r\n";
		return Base64.getEncoder().encodeToString(card.getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> newRule(Account a, String service, String state, String priority,
			String isDefault) {
		Map<String, String> rule = new LinkedHashMap<String, String>();
		rule.put("guid", a.next("F"));
		rule.put("service", service);
		rule.put("source", ".*");
		rule.put("priority", priority);
		rule.put("state", state);
		rule.put("enabled", "false");
		rule.put("time_enabled", "false");
		rule.put("time_from", "00:00");
		rule.put("time_to", "23:59");
		rule.put("days_enabled", "false");
		for (String day : DAYS) {
			rule.put(day, "true");
		}
		rule.put("default", isDefault);
		a.forwardings.add(rule);
		return rule;
	}

	/** Takes every field the item carries (schedule fields included), except guid and service. */
	private static void copyFields(Element item, Map<String, String> rule) {
		for (String field : ITEM) {
			if (!field.equals("guid") && !field.equals("service") && text(item, field) != null) {
				rule.put(field, text(item, field));
			}
		}
		for (String field : SCHEDULE) {
			if (text(item, field) != null) {
				rule.put(field, text(item, field));
			}
		}
	}

	private static String state(Element item) {
		String state = required(item, "state");
		for (String known : STATES) {
			if (known.equals(state)) {
				return state;
			}
		}
		throw new Refusal(400, "Unknown state " + state);
	}

	private static void setToken(Terminal t, Element cmd) {
		if (text(cmd, "device_token") != null) {
			t.token = text(cmd, "device_token");
			t.receiveCalls = !"false".equals(text(cmd, "enabled_receiving_call"));
		}
	}

	private static String codecs() {
		return "<audio><codec>PCMU</codec><codec>PCMA</codec><codec>speex</codec></audio><video><codec>H.264</codec>"
				+ "</video>";
	}

	private static String secret() {
		return UUID.randomUUID().toString().substring(0, 8);
	}

	private static Group group(Account a, String guid) {
		for (Group g : a.groups) {
			if (g.guid.equals(guid)) {
				return g;
			}
		}
		throw new Refusal(404, "Group not found: " + guid);
	}

	private static Contact contact(Account a, String guid) {
		Contact c = a.contacts.get(guid);
		if (c == null) {
			throw new Refusal(404, "Contact not found: " + guid);
		}
		return c;
	}

	private static Terminal terminal(Account a, String id) {
		for (Terminal t : a.terminals) {
			if (t.id.equals(id)) {
				return t;
			}
		}
		throw new Refusal(404, "Terminal not found: " + id);
	}

	private static Map<String, String> rule(Account a, String guid) {
		for (Map<String, String> rule : a.forwardings) {
			if (rule.get("guid").equals(guid)) {
				return rule;
			}
		}
		throw new Refusal(404, "Forwarding not found: " + guid);
	}

	private static String error(int code, String reason) {
		return "<Errors><error code=\"" + code + "\" reason=\"" + esc(reason) + "\"/></Errors></Root>";
	}

	private static String time(long millis) {
		return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date(millis));
	}

	private static String or(String value, String fallback) {
		return value != null ? value : fallback;
	}

	private static String required(Element e, String tag) {
		String value = text(e, tag);
		if (value == null || value.isEmpty()) {
			throw new Refusal(400, "Missing " + tag);
		}
		return value;
	}

	/** Trimmed text of the first descendant with this name, or null. */
	private static String text(Element e, String tag) {
		NodeList list = e.getElementsByTagName(tag);
		return list.getLength() > 0 ? list.item(0).getTextContent().trim() : null;
	}

	private static Element first(Element e, String tag) {
		List<Element> list = children(e, tag);
		return list.isEmpty() ? null : list.get(0);
	}

	private static List<Element> children(Element e, String tag) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeName().equals(tag)) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/** An element with escaped text; nothing for a null or empty value (the app reads no empty elements). */
	private static String el(String tag, String value) {
		return value == null || value.isEmpty() ? "" : "<" + tag + ">" + esc(value) + "</" + tag + ">";
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
}
