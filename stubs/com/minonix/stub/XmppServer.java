package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * Stand-in for the maker's messaging server (XMPP, spoken by service.xmpp.XMPPManager through
 * Smack 3.2.1), which can't be had. A plain-text XMPP listener on a free loopback port, started
 * with the portal's HTTP side, whose client config names it ("im_server"). It speaks what Smack
 * and XMPPManager use: the stream and its features (no TLS, no SASL), the non-SASL login
 * (jabber:iq:auth) with the device name of a session the portal opened as user name, the roster
 * query, presence, and messages to "&lt;from,fromname,xmpptype parameters&gt;@chat.im.portal.example".
 * xmpptype 0 carries a chat (db.msg.Message JSON): stored in the data's "messages" (see Messages),
 * answered by an xmpptype 3 reply with the same packet id ({result, messageid, timeStamp}) and
 * delivered to the receiver's connections from the sender's parameter address (a chat to a group
 * "b:&lt;boxId&gt;" of Clusters: to its members but the sender, from the group). xmpptype 2 carries
 * a command ({method, params}): carried out on the data and answered likewise. The server's own
 * commands (forceOffline when the account logs in on another device) go out as xmpptype 2.
 */
public class XmppServer {

	static final String SERVICE = "im.portal.example";
	static final String CHAT = "@chat." + SERVICE;

	private final PortalServer portal;
	private final int port;
	private ServerSocket listener;
	private final List<Client> clients = new CopyOnWriteArrayList<Client>();

	XmppServer(PortalServer portal) throws IOException {
		this.portal = portal;
		listen(0);
		port = listener.getLocalPort();
	}

	private void listen(int port) throws IOException {
		listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		ServerSocket socket = listener;
		Thread accept = new Thread(() -> accept(socket), "XmppServer");
		accept.setDaemon(true);
		accept.start();
	}

	public int port() {
		return port;
	}

	void stop() throws IOException {
		setDown(true);
	}

	/** Down: every connection is cut and none is taken, as a server out of reach; up: listens again. */
	public synchronized void setDown(boolean down) throws IOException {
		if (down) {
			listener.close();
			for (Client client : clients) {
				client.close();
			}
		} else if (listener.isClosed()) {
			listen(port);
		}
	}

	/** Whether a connection of this user ("u:&lt;id&gt;") has logged in. */
	public boolean isOnline(String address) {
		for (Client client : clients) {
			if (address.equals(client.address)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends a chat as this user (or box, such as "b:1") would over XMPP: stored and delivered;
	 * returns the stored message. One with attributes is a system message (messageType 0).
	 */
	public JSONObject sendAs(String from, String to, int contentType, String content, JSONObject attributes) throws Exception {
		synchronized (portal.data()) {
			JSONObject message = new JSONObject().put("from", from).put("fromName", name(from)).put("to", to)
					.put("toName", name(to)).put("content", content).put("contentType", contentType)
					.put("messageType", attributes == null ? 1 : 0).put("contentVersion", 1)
					.put("attributes", attributes == null ? new JSONObject() : attributes);
			Messages.store(portal.data(), message);
			speaker(message);
			deliver(message);
			return message;
		}
	}

	/** A login on another device puts the user's other connections offline (a server command, xmpptype 2). */
	void signedIn(JSONObject user, String serialNo, String deviceName) throws Exception {
		String device = Sessions.md5(serialNo);
		String body = new JSONObject().put("method", "forceOffline").put("params", new JSONObject()
				.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()))
				.put("fromDeviceName", deviceName)).toString();
		for (Client client : clients) {
			if (("u:" + user.getLong("userId")).equals(client.address) && !device.equals(client.device)) {
				client.send(stanza("from=sys#xmpptype=2", UUID.randomUUID().toString(), body));
			}
		}
	}

	private void accept(ServerSocket listener) {
		while (!listener.isClosed()) {
			try {
				Socket socket = listener.accept();
				Client client = new Client(socket);
				clients.add(client);
				Thread thread = new Thread(() -> serve(client), "XmppClient");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	/** Reads the client's stream: each element under the stream element is one stanza. */
	private void serve(Client client) {
		try {
			XMLStreamReader in = XMLInputFactory.newInstance().createXMLStreamReader(client.socket.getInputStream(), "UTF-8");
			Deque<Node> open = new ArrayDeque<Node>();
			while (in.hasNext()) {
				int event = in.next();
				if (event == XMLStreamConstants.START_ELEMENT) {
					Node node = new Node(in.getLocalName(), in.getNamespaceURI());
					for (int i = 0; i < in.getAttributeCount(); i++) {
						node.attrs.put(in.getAttributeLocalName(i), in.getAttributeValue(i));
					}
					if (open.isEmpty()) {
						client.send("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns='jabber:client'"
								+ " xmlns:stream='http://etherx.jabber.org/streams' from='" + SERVICE + "' id='"
								+ UUID.randomUUID() + "' version='1.0'><stream:features>"
								+ "<auth xmlns='http://jabber.org/features/iq-auth'/></stream:features>");
					} else {
						open.peek().children.add(node);
					}
					open.push(node);
				} else if (event == XMLStreamConstants.CHARACTERS && open.size() > 1) {
					open.peek().text.append(in.getText());
				} else if (event == XMLStreamConstants.END_ELEMENT) {
					Node node = open.pop();
					if (open.isEmpty()) {
						break;
					} else if (open.size() == 1) {
						synchronized (portal.data()) {
							stanza(client, node);
						}
					}
				}
			}
		} catch (Exception e) {
			// the connection ends
		} finally {
			client.close();
		}
	}

	private void stanza(Client client, Node node) throws Exception {
		String id = node.attrs.get("id");
		Node query = node.child("query");
		if ("iq".equals(node.name) && query != null && "jabber:iq:auth".equals(query.namespace)) {
			if ("get".equals(node.attrs.get("type"))) {
				client.send("<iq type='result' id='" + esc(id) + "'><query xmlns='jabber:iq:auth'><username>"
						+ esc(query.text("username")) + "</username><password/><resource/></query></iq>");
			} else if (login(client, query.text("username"), query.text("resource"))) {
				client.send("<iq type='result' id='" + esc(id) + "' to='" + esc(client.jid) + "'/>");
			} else {
				client.send("<iq type='error' id='" + esc(id) + "'><error code='401' type='auth'>"
						+ "<not-authorized xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
			}
		} else if (client.address == null) {
			client.close();
		} else if ("iq".equals(node.name) && query != null && "jabber:iq:roster".equals(query.namespace)) {
			client.send("<iq type='result' id='" + esc(id) + "'><query xmlns='jabber:iq:roster'/></iq>");
		} else if ("iq".equals(node.name) && ("get".equals(node.attrs.get("type")) || "set".equals(node.attrs.get("type")))) {
			client.send("<iq type='error' id='" + esc(id) + "'><error code='501' type='cancel'>"
					+ "<feature-not-implemented xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
		} else if ("message".equals(node.name) && node.attrs.containsKey("to") && node.attrs.get("to").endsWith(CHAT)) {
			String to = node.attrs.get("to");
			Map<String, String> params = parameters(to.substring(0, to.length() - CHAT.length()));
			JSONObject body = new JSONObject(node.text("body"));
			JSONObject answer;
			if ("0".equals(params.get("xmpptype"))) {
				answer = chat(client, body);
			} else if ("2".equals(params.get("xmpptype"))) {
				answer = commandAs(client.address, body.getString("method"), body.optJSONObject("params"));
			} else {
				return;
			}
			client.send(stanza("xmpptype=3", id, answer.toString()));
		}
	}

	/** The user name is the device key (MD5 of the serial number) of a session the portal opened. */
	private boolean login(Client client, String device, String resource) throws Exception {
		JSONObject sessions = portal.data().optJSONObject("sessions");
		for (Iterator<String> it = sessions == null ? null : sessions.keys(); it != null && it.hasNext(); ) {
			JSONObject session = sessions.getJSONObject(it.next());
			if (Sessions.md5(session.optString("serialNo")).equals(device)) {
				client.device = device;
				client.address = "u:" + session.getLong("userId");
				client.jid = device + "@" + SERVICE + "/" + resource;
				return true;
			}
		}
		return false;
	}

	private JSONObject chat(Client client, JSONObject message) throws Exception {
		String to = message.optString("to");
		JSONObject cluster = Clusters.byAddress(portal.data(), to);
		if (cluster != null ? !Clusters.isMember(cluster, client.address)
				: !to.startsWith("u:") || !Friends.userById(portal.data(), Long.parseLong(to.substring(2))).has("userId")) {
			return new JSONObject().put("result", "0").put("code", 2001).put("reason", "接收者不存在");
		}
		message.put("from", client.address).put("fromName", name(client.address));
		Messages.store(portal.data(), message);
		speaker(message);
		deliver(message);
		return new JSONObject().put("result", "1").put("messageid", message.getString("id"))
				.put("timeStamp", String.valueOf(message.getLong("timeStamp")));
	}

	/** A group's message names its speaker, the member who sent it (attributes im_speakerId, im_speakerName). */
	private void speaker(JSONObject message) throws Exception {
		if (Clusters.byAddress(portal.data(), message.getString("to")) != null) {
			message.put("toName", name(message.getString("to")));
			message.getJSONObject("attributes").put("im_speakerId", message.getString("from"))
					.put("im_speakerName", message.optString("fromName"));
		}
	}

	/**
	 * To the receiver's connections, from the sender's parameter address; a group's message to
	 * every member's connections but the sender's, from the group to the member.
	 */
	private void deliver(JSONObject message) throws Exception {
		JSONObject body = new JSONObject(message.toString());
		for (String key : new String[]{"seen", "dealt", "deletedBy", "seenBy"}) {
			body.remove(key);
		}
		String to = message.getString("to");
		JSONObject cluster = Clusters.byAddress(portal.data(), to);
		if (cluster != null) {
			body.put("from", to).put("fromName", message.optString("toName"));
		}
		String from = "from=" + URLEncoder.encode(body.getString("from"), "UTF-8") + "#fromname="
				+ URLEncoder.encode(body.optString("fromName"), "UTF-8") + "#xmpptype=0";
		for (Client client : clients) {
			if (cluster == null ? to.equals(client.address)
					: Clusters.isMember(cluster, client.address) && !message.getString("from").equals(client.address)) {
				body.put("to", client.address).put("toName", name(client.address));
				client.send(stanza(from, UUID.randomUUID().toString(), body.toString()));
			}
		}
	}

	/** Carries out a command (xmpptype 2) as this user sends it; the answer of its xmpptype 3 reply. */
	public JSONObject commandAs(String me, String method, JSONObject params) throws Exception {
		synchronized (portal.data()) {
			return carryOut(me, method, params);
		}
	}

	private JSONObject carryOut(String me, String method, JSONObject params) throws Exception {
		JSONObject data = portal.data();
		JSONObject ok = new JSONObject().put("result", "1");
		long myId = Long.parseLong(me.substring(2));
		if ("setMessageRead".equals(method)) {
			JSONObject message = Messages.byId(data, params.optString("messageId"));
			if (message != null && me.equals(message.getString("to"))) {
				message.put("dealt", true);
			}
			return ok;
		} else if ("applyAddFriend".equals(method)) {
			String target = params.getString("targetUserId");
			if (friend(myId, Long.parseLong(target.substring(2))) != null) {
				return new JSONObject().put("result", "0").put("reason", "对方已是你的好友");
			}
			sendAs("b:1", target, 0, "请求添加你为好友", verify("apply", me, params)
					.put("im_friendVerifyState", "0").put("im_categoryId", params.opt("categoryId"))
					.put("im_noteName", params.optString("noteName")));
			return ok;
		} else if ("acceptAddFriend".equals(method)) {
			String requester = params.getString("targetUserId");
			long requesterId = Long.parseLong(requester.substring(2));
			JSONObject entry = addFriend(myId, params.optLong("categoryId", -1), requesterId, params.optString("noteName"));
			addFriend(requesterId, params.optLong("targetCategoryId", -1), myId, params.optString("targetNoteName"));
			verified(params.optString("messageId"), "1");
			sendAs("b:1", requester, 0, "同意了你的好友请求", verify("agree", me, params).put("im_friendVerifyState", "1"));
			return ok.put("params", Friends.row(data, entry, params.optLong("categoryId", -1)));
		} else if ("rejectAddFriend".equals(method)) {
			verified(params.optString("messageId"), "2");
			sendAs("b:1", params.getString("targetUserId"), 0, "拒绝了你的好友请求", verify("disagree", me, params));
			return ok;
		} else if ("updateNoteName".equals(method)) {
			JSONObject entry = friend(myId, Long.parseLong(params.getString("targetUserId").substring(2)));
			if (entry == null) {
				return new JSONObject().put("result", "0").put("reason", "你们已经不是好友了");
			}
			entry.put("noteName", params.optString("noteName"));
			bump(myId);
			return ok;
		}
		return new JSONObject().put("result", "0").put("reason", "unknown method " + method);
	}

	/** The attributes of a friend-request box message from this user. */
	private JSONObject verify(String command, String from, JSONObject params) throws Exception {
		return new JSONObject().put("im_sysSubtype", "im_friendVerify").put("im_friendVerifyCommand", command)
				.put("im_fromUserId", from).put("im_fromUserName", name(from)).put("im_myReason", params.optString("myReason"));
	}

	private void verified(String messageId, String state) throws Exception {
		JSONObject message = Messages.byId(portal.data(), messageId);
		if (message != null) {
			message.getJSONObject("attributes").put("im_friendVerifyState", state);
		}
	}

	/** The owner's friend entry for a user; null when none. */
	private JSONObject friend(long ownerId, long userId) throws Exception {
		JSONArray groups = Friends.of(portal.data(), ownerId).getJSONArray("groups");
		for (int i = 0; i < groups.length(); i++) {
			JSONArray list = groups.getJSONObject(i).optJSONArray("friends");
			for (int j = 0; list != null && j < list.length(); j++) {
				if (list.getJSONObject(j).getLong("userId") == userId) {
					return list.getJSONObject(j);
				}
			}
		}
		return null;
	}

	/** Adds the user to the owner's group (the default group -1 when there is no such group). */
	private JSONObject addFriend(long ownerId, long groupId, long userId, String noteName) throws Exception {
		JSONArray groups = Friends.of(portal.data(), ownerId).getJSONArray("groups");
		JSONObject group = null;
		for (int i = 0; i < groups.length(); i++) {
			long id = groups.getJSONObject(i).getLong("id");
			if (id == groupId || (group == null && id == -1)) {
				group = groups.getJSONObject(i);
			}
		}
		if (group == null) {
			group = new JSONObject().put("id", -1).put("name", "我的好友").put("sort", 0).put("isSystem", "1")
					.put("isBlackList", "0").put("friends", new JSONArray());
			groups.put(group);
		}
		int id = portal.data().optInt("lastFriendId", 6000) + 1;
		portal.data().put("lastFriendId", id);
		JSONObject entry = new JSONObject().put("id", id).put("userId", userId).put("noteName", noteName);
		group.getJSONArray("friends").put(entry);
		bump(ownerId);
		return entry;
	}

	private void bump(long ownerId) throws Exception {
		JSONObject own = Friends.of(portal.data(), ownerId);
		own.put("version", own.optLong("version", 1) + 1);
	}

	private String name(String address) throws Exception {
		if ("b:1".equals(address)) {
			return "新朋友";
		}
		if (Clusters.byAddress(portal.data(), address) != null) {
			return Clusters.byAddress(portal.data(), address).optString("groupName");
		}
		return Friends.userById(portal.data(), Long.parseLong(address.substring(2))).optString("username");
	}

	private static Map<String, String> parameters(String text) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : text.split("#")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static String stanza(String fromParams, String id, String body) {
		return "<message from='" + esc(fromParams + CHAT) + "' id='" + esc(id) + "'><body>" + esc(body) + "</body></message>";
	}

	private static String esc(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;").replace("\"", "&quot;");
	}

	/** An element as read: name, namespace, attributes, text and child elements. */
	private static class Node {
		final String name;
		final String namespace;
		final Map<String, String> attrs = new HashMap<String, String>();
		final StringBuilder text = new StringBuilder();
		final List<Node> children = new ArrayList<Node>();

		Node(String name, String namespace) {
			this.name = name;
			this.namespace = namespace;
		}

		Node child(String name) {
			for (Node child : children) {
				if (child.name.equals(name)) {
					return child;
				}
			}
			return null;
		}

		String text(String name) {
			Node child = child(name);
			return child == null ? "" : child.text.toString();
		}
	}

	/** One client connection; address and device once it has logged in. */
	private class Client {
		final Socket socket;
		final OutputStream out;
		volatile String address;
		String device;
		String jid;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		synchronized void send(String xml) {
			try {
				out.write(xml.getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			clients.remove(this);
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}
}
