/*
 * A static holder for the loaded settings and the HTTP calls to Helix. The getters read settings
 * with defaults, createSubscription posts one EventSub subscription for a socket session, refresh
 * caches the stream and follower response bodies for later readers, and scheduleReload debounces
 * tasks on a daemon timer. configure must run before any request is built; otherwise the empty
 * default settings send a blank token, client id and user id. All of this state is static and
 * shared by every socket and thread.
 */
package app.twitch;

import app.core.logging.Logger;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * The Twitch settings and the calls to Twitch's Helix API. The settings keys are access_token,
 * username, user_id, client_id, helix_url, eventsub_url and chat_url.
 */
public class TwitchApi {

	/**
	 * Unauthorized channel.follow subscriptions, counted across all EventSub sockets.
	 */
	public static final AtomicInteger followUnauthorizedCount = new AtomicInteger();
	/**
	 * How each poll choice and prediction outcome is written, {field} taking the item's value.
	 */
	public static String pollChoiceFormat = "{title}: {votes} votes";
	public static String predictionOutcomeFormat = "{title}: {channel_points} points";

	/**
	 * Two seconds; a second scheduleReload inside this window cancels the first task.
	 */
	private static final long RELOAD_DELAY_MILLIS = 2000;
	private static final HttpClient http = HttpClient.newHttpClient();
	/**
	 * A daemon timer, so a pending reload never keeps the JVM running.
	 */
	private static final Timer reloadTimer = new Timer("Twitch reload", true);

	/**
	 * Replaced whole by configure; volatile so that other threads read the new Properties.
	 */
	private static volatile Properties settings = new Properties();
	/**
	 * Empty until the first refresh, and empty again after a failed request.
	 */
	private static volatile String streamData = "";
	private static volatile String followerData = "";
	private static volatile String errorMessage;
	/**
	 * Read and written only inside the synchronized scheduleReload, under the class lock.
	 */
	private static TimerTask pendingReload;

	public static void configure(Properties twitchSettings) {
		settings = twitchSettings;
	}

	public static String getAccessToken() {
		return settings.getProperty("access_token", "");
	}

	public static String getUsername() {
		return settings.getProperty("username", "");
	}

	public static String getUserId() {
		return settings.getProperty("user_id", "");
	}

	public static String getEventSubUrl() {
		return settings.getProperty("eventsub_url", "wss://eventsub.wss.twitch.tv/ws");
	}

	public static String getChatUrl() {
		return settings.getProperty("chat_url", "wss://irc-ws.chat.twitch.tv:443");
	}

	/**
	 * Returns the response body for every status. A request that fails returns an error object
	 * saying so, since the caller reads "error" and "status" from the answer.
	 */
	public static String createSubscription(String sessionId, String type, String version, JSONObject condition) {
		// The transport ties the subscription to this session id; EventSubSocketTest checks every
		// session_id against the socket's session.
		JSONObject body = new JSONObject()
				.put("type", type)
				.put("version", version)
				.put("condition", condition)
				.put("transport", new JSONObject().put("method", "websocket").put("session_id", sessionId));
		try {
			HttpResponse<String> response = http.send(helixRequest("/eventsub/subscriptions")
					.header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
					HttpResponse.BodyHandlers.ofString());
			// The status is only logged; the body is returned for every status.
			Logger.getInstance().info("Twitch", "Subscription '" + type + "' answered " + response.statusCode());
			return response.body();
		} catch (Exception e) {
			// Any send failure, interruption included, gives {"error":"Request
			// failed","message":...} with no status key.
			return new JSONObject().put("error", "Request failed").put("message", e.toString()).toString();
		}
	}

	/**
	 * Fetches the stream and follower figures for getStreamData, getFollowerData and
	 * getFollowerTotalData. A failed request leaves an empty answer.
	 */
	public static void refresh() {
		// Both requests run one after the other on the caller's thread, so refresh returns only
		// after both finish.
		streamData = helixGet("/streams?user_id=" + getUserId());
		followerData = helixGet("/channels/followers?broadcaster_id=" + getUserId());
	}

	public static String getStreamData() {
		return streamData;
	}

	public static String getFollowerData() {
		return followerData;
	}

	public static String getFollowerTotalData() {
		// Returns the same followers response body as getFollowerData.
		return followerData;
	}

	/**
	 * "1000", "2000" and "3000" give tiers 1, 2 and 3.
	 */
	public static int parseTier(String tier) {
		// Any other string, "1000" included, maps to tier 1; a null tier throws
		// NullPointerException from the switch.
		return switch (tier) {
			case "2000" -> 2;
			case "3000" -> 3;
			default -> 1;
		};
	}

	/**
	 * Runs the task once after a short delay. A task still pending is replaced, so a burst of
	 * changes reloads once.
	 */
	public static synchronized void scheduleReload(TimerTask task) {
		// Cancelling a task that has already run does nothing; for example, two calls 500 ms apart
		// cancel the first, and the second runs 2000 ms after its own call.
		if (pendingReload != null) {
			pendingReload.cancel();
		}
		pendingReload = task;
		// Timer.schedule throws IllegalStateException for a task that was already scheduled or
		// cancelled, so every call needs a fresh TimerTask.
		reloadTimer.schedule(task, RELOAD_DELAY_MILLIS);
	}

	public static void onMissingScopes() {
		setErrorMessage("Twitch refused an EventSub subscription for missing scopes. Please re-authenticate with Twitch.");
	}

	public static void setErrorMessage(String message) {
		// Kept for getErrorMessage; ChatClientTest waits for it to become non-null after a refused
		// login.
		errorMessage = message;
		Logger.getInstance().error("Twitch", message);
	}

	public static String getErrorMessage() {
		return errorMessage;
	}

	private static String helixGet(String path) {
		try {
			// Returns the body whatever the status; only an exception gives the empty string.
			return http.send(helixRequest(path).GET().build(), HttpResponse.BodyHandlers.ofString()).body();
		} catch (Exception e) {
			Logger.getInstance().error("Twitch", "Helix request " + path + " failed: " + e);
			return "";
		}
	}

	private static HttpRequest.Builder helixRequest(String path) {
		// Every Helix call carries the bearer token and the client id from the settings; missing
		// keys send blank values.
		return HttpRequest.newBuilder(URI.create(settings.getProperty("helix_url", "https://api.twitch.tv/helix") + path))
				.header("Authorization", "Bearer " + getAccessToken())
				.header("Client-Id", settings.getProperty("client_id", ""));
	}
}
