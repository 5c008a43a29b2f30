/*
 * Stand-in for Twitch, which can't be reached from here: a small EventSub WebSocket, Helix API
 * and chat server on this machine, plus control calls that play Twitch's side of a channel.
 * It is not Twitch; it is test code, never shipped with the program. Every answer is worked out
 * from what it was sent and from the channel state it keeps.
 */
package twitch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.glassfish.tyrus.server.Server;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the program's settings: access_token, client_id, user_id and username are the ones it
 * accepts, the ports come from eventsub_url, chat_url and helix_url (0 takes a free port, and
 * the setting is rewritten with it) while the paths are Twitch's, and refused_types lists the subscription types it answers
 * 403. Control calls, under /control/ on the Helix port: notify?type=T with the event as body,
 * viewers?count=N, revoke?type=T and close?code=C.
 */
public class TwitchStub {

	static final int KEEPALIVE_SECONDS = 10;
	static final String[] GREETING = { "001 :Welcome, GLHF!", "002 :Your host is tmi.twitch.tv",
			"003 :This server is rather new", "004 :-", "375 :-",
			"372 :You are in a maze of twisty passages, all alike.", "376 :>" };

	/** The stand-in the WebSocket endpoints serve, which the server creates on their own. */
	static TwitchStub running;

	public final Properties settings;
	/** The open EventSub sessions by id; each keeps its subscriptions in its user properties. */
	public final Map<String, Session> sessions = new ConcurrentHashMap<>();
	/** "type status" of every subscription request, in the order answered. */
	public final List<String> subscriptionLog = new CopyOnWriteArrayList<>();
	/** The chat lines received after login. */
	public final List<String> chatLines = new CopyOnWriteArrayList<>();
	/** The channel: followers newest first, live or not, and its viewers. */
	final List<JSONObject> followers = new CopyOnWriteArrayList<>();
	public volatile boolean live;
	public volatile int viewerCount;

	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	private final List<String> refusedTypes;
	private Server eventSubServer;
	private Server chatServer;
	private HttpServer http;

	public TwitchStub(Properties settings) {
		this.settings = settings;
		refusedTypes = Arrays.asList(settings.getProperty("refused_types", "").split("\\s*,\\s*"));
	}

	public static void main(String[] args) throws Exception {
		new TwitchStub(readSettings(Path.of(args[0]))).start();
		Thread.currentThread().join();
	}

	public static Properties readSettings(Path path) throws IOException {
		Properties settings = new Properties();
		try (Reader file = Files.newBufferedReader(path)) {
			settings.load(file);
		}
		return settings;
	}

	public void start() throws Exception {
		running = this;
		eventSubServer = webSocketServer("eventsub_url", EventSubEndpoint.class);
		chatServer = webSocketServer("chat_url", ChatEndpoint.class);
		URI helix = URI.create(settings.getProperty("helix_url"));
		http = HttpServer.create(new InetSocketAddress(helix.getHost(), helix.getPort()), 0);
		http.createContext(helix.getPath() + "/", exchange -> answer(exchange, () -> helix(exchange, helix.getPath())));
		http.createContext("/control/", exchange -> answer(exchange, () -> control(exchange)));
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		rewritePort("helix_url", http.getAddress().getPort());
		// Every session gets a keepalive every 10 seconds, whatever else it was sent. Twitch sends
		// one only when the timeout passes with no other message.
		timer.scheduleAtFixedRate(() -> sessions.values().forEach(s -> send(s, envelope("session_keepalive", null,
				new JSONObject()))), KEEPALIVE_SECONDS, KEEPALIVE_SECONDS, TimeUnit.SECONDS);
		print("ready: EventSub " + settings.getProperty("eventsub_url") + ", chat " + settings.getProperty("chat_url")
				+ ", Helix " + settings.getProperty("helix_url"));
	}

	public void stop() {
		timer.shutdownNow();
		eventSubServer.stop();
		chatServer.stop();
		http.stop(0);
	}

	private Server webSocketServer(String key, Class<?> endpoint) throws Exception {
		URI uri = URI.create(settings.getProperty(key));
		// Tyrus takes -1, not 0, for a free port.
		Server server = new Server(uri.getHost(), uri.getPort() == 0 ? -1 : uri.getPort(), "/", null, endpoint);
		server.start();
		rewritePort(key, server.getPort());
		return server;
	}

	private void rewritePort(String key, int port) {
		URI uri = URI.create(settings.getProperty(key));
		settings.setProperty(key, uri.getScheme() + "://" + uri.getHost() + ":" + port + uri.getPath());
	}

	// ---- EventSub WebSocket

	@ServerEndpoint("/ws")
	public static class EventSubEndpoint {

		@OnOpen
		public void onOpen(Session session) {
			running.welcome(session);
		}

		@OnClose
		public void onClose(Session session) {
			running.sessions.remove(session.getId());
		}
	}

	void welcome(Session session) {
		session.getUserProperties().put("subscriptions", new CopyOnWriteArrayList<JSONObject>());
		sessions.put(session.getId(), session);
		send(session, envelope("session_welcome", null, new JSONObject().put("session", new JSONObject()
				.put("id", session.getId())
				.put("status", "connected")
				.put("connected_at", Instant.now().toString())
				.put("keepalive_timeout_seconds", KEEPALIVE_SECONDS)
				.put("reconnect_url", JSONObject.NULL))));
		timer.schedule(() -> {
			if (session.isOpen() && subscriptions(session).isEmpty()) {
				close(session, 4003);
			}
		}, 10, TimeUnit.SECONDS);
	}

	@SuppressWarnings("unchecked")
	public static List<JSONObject> subscriptions(Session session) {
		return (List<JSONObject>) session.getUserProperties().get("subscriptions");
	}

	static String envelope(String messageType, JSONObject subscription, JSONObject payload) {
		JSONObject metadata = new JSONObject()
				.put("message_id", UUID.randomUUID().toString())
				.put("message_type", messageType)
				.put("message_timestamp", Instant.now().toString());
		if (subscription != null) {
			metadata.put("subscription_type", subscription.get("type"))
					.put("subscription_version", subscription.get("version"));
		}
		return new JSONObject().put("metadata", metadata).put("payload", payload).toString();
	}

	/**
	 * Delivers the event to each subscription of the type whose condition it fits: every
	 * condition key the event also carries has the same value. Returns how many got it.
	 */
	public int notify(String type, JSONObject event) {
		if (type.equals("channel.follow")) {
			followers.add(0, new JSONObject().put("user_id", event.optString("user_id"))
					.put("user_login", event.optString("user_login"))
					.put("user_name", event.optString("user_name"))
					.put("followed_at", event.optString("followed_at", Instant.now().toString())));
		} else if (type.startsWith("stream.")) {
			live = type.equals("stream.online");
		}
		int delivered = 0;
		for (Session session : sessions.values()) {
			for (JSONObject subscription : subscriptions(session)) {
				if (subscription.getString("type").equals(type) && fits(subscription.getJSONObject("condition"), event)) {
					send(session, envelope("notification", subscription,
							new JSONObject().put("subscription", subscription).put("event", event)));
					delivered++;
				}
			}
		}
		print("notification " + type + " delivered " + delivered + " time(s)");
		return delivered;
	}

	private static boolean fits(JSONObject condition, JSONObject event) {
		for (String key : condition.keySet()) {
			if (event.has(key) && !String.valueOf(event.get(key)).equals(String.valueOf(condition.get(key)))) {
				return false;
			}
		}
		return true;
	}

	/** Drops every subscription of the type, telling its session with a revocation. */
	public int revoke(String type) {
		int revoked = 0;
		for (Session session : sessions.values()) {
			for (JSONObject subscription : subscriptions(session)) {
				if (subscription.getString("type").equals(type)) {
					subscriptions(session).remove(subscription);
					subscription.put("status", "authorization_revoked");
					send(session, envelope("revocation", subscription, new JSONObject().put("subscription", subscription)));
					revoked++;
				}
			}
		}
		return revoked;
	}

	public int closeAll(int code) {
		int closed = sessions.size();
		sessions.values().forEach(session -> close(session, code));
		return closed;
	}

	private void close(Session session, int code) {
		try {
			session.close(new CloseReason(CloseReason.CloseCodes.getCloseCode(code), "closed by the stand-in"));
		} catch (IOException e) {
			print("close failed: " + e);
		}
		print("EventSub session " + session.getId() + " closed with " + code);
	}

	static void send(Session session, String text) {
		synchronized (session) {
			try {
				session.getBasicRemote().sendText(text);
			} catch (IOException | IllegalStateException e) {
				print("send failed: " + e);
			}
		}
	}

	// ---- Helix and control

	private record Reply(int status, JSONObject body) {
	}

	private interface Call {
		Reply reply() throws Exception;
	}

	/** Sends the reply the call works out; a call that fails is answered 400. */
	private static void answer(HttpExchange exchange, Call call) throws IOException {
		Reply reply;
		try {
			reply = call.reply();
		} catch (Exception e) {
			reply = error(400, "Bad Request", String.valueOf(e.getMessage()));
		}
		byte[] body = reply.body().toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(reply.status(), body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static Reply error(int status, String error, String message) {
		return new Reply(status, new JSONObject().put("error", error).put("status", status).put("message", message));
	}

	private Reply helix(HttpExchange exchange, String base) throws IOException {
		if (!("Bearer " + settings.getProperty("access_token")).equals(exchange.getRequestHeaders().getFirst("Authorization"))
				|| !settings.getProperty("client_id").equals(exchange.getRequestHeaders().getFirst("Client-Id"))) {
			return error(401, "Unauthorized", "Invalid OAuth token");
		}
		String userId = settings.getProperty("user_id");
		switch (exchange.getRequestURI().getPath().substring(base.length())) {
			case "/eventsub/subscriptions":
				return subscribe(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			case "/streams":
				JSONArray streams = new JSONArray();
				// Without a matching user_id this stub answers with no streams, unlike Twitch's
				// Get Streams, which with no filter lists live streams from other channels.
				if (live && userId.equals(query(exchange, "user_id"))) {
					streams.put(new JSONObject().put("user_id", userId).put("user_login", settings.getProperty("username"))
							.put("type", "live").put("viewer_count", viewerCount));
				}
				return new Reply(200, new JSONObject().put("data", streams).put("pagination", new JSONObject()));
			case "/channels/followers":
				JSONArray data = userId.equals(query(exchange, "broadcaster_id")) ? new JSONArray(followers) : new JSONArray();
				// All followers come back in one page with empty pagination, and the total is that
				// page's length. Twitch pages the data and gives the total across all pages.
				return new Reply(200, new JSONObject().put("total", data.length()).put("data", data).put("pagination", new JSONObject()));
			default:
				return error(404, "Not Found", exchange.getRequestURI().getPath());
		}
	}

	private Reply subscribe(JSONObject request) {
		String type = request.getString("type");
		Session session = sessions.get(request.getJSONObject("transport").optString("session_id"));
		Reply answer;
		if (session == null) {
			answer = error(400, "Bad Request", "websocket transport session does not exist or has already disconnected");
		} else if (refusedTypes.contains(type)) {
			answer = error(403, "Forbidden", "subscription missing proper authorization");
		} else {
			JSONObject subscription = new JSONObject()
					.put("id", UUID.randomUUID().toString())
					.put("status", "enabled")
					.put("type", type)
					.put("version", request.getString("version"))
					.put("condition", request.getJSONObject("condition"))
					.put("transport", request.getJSONObject("transport"))
					.put("created_at", Instant.now().toString())
					.put("cost", 0);
			// Duplicates are accepted and a session has no cap here, while Twitch answers 409 for
			// a subscription that already exists and limits how many a connection holds.
			subscriptions(session).add(subscription);
			answer = new Reply(202, new JSONObject().put("data", new JSONArray().put(subscription))
					.put("total", subscriptions(session).size()).put("total_cost", 0).put("max_total_cost", 10000));
		}
		subscriptionLog.add(type + " " + answer.status());
		print("subscription " + type + " v" + request.optString("version") + " " + request.optJSONObject("condition")
				+ ": " + answer.status());
		return answer;
	}

	private Reply control(HttpExchange exchange) throws IOException {
		switch (exchange.getRequestURI().getPath()) {
			case "/control/notify":
				String event = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				return new Reply(200, new JSONObject().put("delivered", notify(query(exchange, "type"), new JSONObject(event))));
			case "/control/viewers":
				viewerCount = Integer.parseInt(query(exchange, "count"));
				return new Reply(200, new JSONObject().put("viewer_count", viewerCount));
			case "/control/revoke":
				return new Reply(200, new JSONObject().put("revoked", revoke(query(exchange, "type"))));
			case "/control/close":
				return new Reply(200, new JSONObject().put("closed", closeAll(Integer.parseInt(query(exchange, "code")))));
			default:
				return error(404, "Not Found", exchange.getRequestURI().getPath());
		}
	}

	private static String query(HttpExchange exchange, String name) {
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] parts = pair.split("=", 2);
			if (parts[0].equals(name) && parts.length == 2) {
				return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
			}
		}
		return "";
	}

	// ---- Chat

	@ServerEndpoint("/")
	public static class ChatEndpoint {

		private String pass = "";
		private String nick;

		@OnMessage
		public void onMessage(Session session, String text) {
			// A CAP request gets no ACK here as it does from Twitch. Lines other than PASS, NICK
			// and PING are dropped until a login is accepted.
			for (String line : text.split("\r?\n")) {
				if (line.startsWith("PASS ")) {
					pass = line.substring(5);
				} else if (line.startsWith("NICK ")) {
					nick = running.login(session, pass, line.substring(5)) ? line.substring(5) : null;
				} else if (line.startsWith("PING")) {
					send(session, "PONG" + line.substring(4));
				} else if (nick != null) {
					running.chatLines.add(line);
					print("chat from " + nick + ": " + line);
					if (line.startsWith("JOIN ")) {
						// A JOIN gets only its echo here; Twitch follows it with the name list
						// replies 353 and 366.
						send(session, ":" + nick + "!" + nick + "@" + nick + ".tmi.twitch.tv " + line);
					}
				}
			}
		}
	}

	/** Greets a login with the token and username it accepts; refuses any other. */
	boolean login(Session session, String pass, String nick) {
		boolean accepted = pass.equals("oauth:" + settings.getProperty("access_token"))
				&& nick.equalsIgnoreCase(settings.getProperty("username"));
		if (accepted) {
			for (String line : GREETING) {
				send(session, ":tmi.twitch.tv " + line.replaceFirst(" ", " " + nick + " "));
			}
		} else {
			send(session, ":tmi.twitch.tv NOTICE * :Login authentication failed");
		}
		print("chat login of " + nick + (accepted ? " accepted" : " refused"));
		return accepted;
	}

	static void print(String line) {
		System.out.println("[Twitch stand-in] " + line);
	}
}
