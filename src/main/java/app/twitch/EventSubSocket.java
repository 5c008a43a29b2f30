/*
 * Runs a Twitch EventSub websocket client that turns server pushes into application events. The
 * constructor connects, onOpen keeps the session, and onMessage routes each frame by its message
 * type. On session_welcome the session id is stored and a fixed list of subscription requests goes
 * out through TwitchApi, each tied to that id, so sessionId must be set before any subscribeWith
 * call. Notifications are routed by subscription type to a handler that reads the event JSON into
 * an EventData map, may update StateStore keys, and posts keyed or legacy events on the EventBus.
 * The closing flag, set by close() or by some subscription failures, decides whether onClose posts
 * a ReconnectEvent.
 */
package app.twitch;

import app.bus.EventBus;
import app.core.data.ChoiceSerializer;
import app.core.data.EventData;
import app.core.logging.Logger;
import app.core.state.StateKeys;
import app.core.state.StateStore;
import app.core.state.StateValue;
import app.integrations.twitch.events.ChannelPointsLegacyEvent;
import app.integrations.twitch.events.CheerEvent;
import app.integrations.twitch.events.EmoteModeEvent;
import app.integrations.twitch.events.FollowEvent;
import app.integrations.twitch.events.FollowerModeEvent;
import app.integrations.twitch.events.KeyedEvent;
import app.integrations.twitch.events.NewSubscriptionEvent;
import app.integrations.twitch.events.RaidEvent;
import app.integrations.twitch.events.ReconnectEvent;
import app.integrations.twitch.events.SlowModeEvent;
import app.integrations.twitch.events.SubscriberModeEvent;
import app.integrations.twitch.events.SubscriptionEvent;
import app.integrations.twitch.events.UniqueChatModeEvent;
import app.integrations.twitch.events.WhisperEvent;
import app.integrations.twitch.targets.AdBreakTarget;
import app.integrations.twitch.targets.BanTarget;
import app.integrations.twitch.targets.CharityCampaignTarget;
import app.integrations.twitch.targets.CharityDonationTarget;
import app.integrations.twitch.targets.ChatNotificationTarget;
import app.integrations.twitch.targets.CustomRewardRedeemTarget;
import app.integrations.twitch.targets.FollowTarget;
import app.integrations.twitch.targets.GoalTarget;
import app.integrations.twitch.targets.HypeTrainTarget;
import app.integrations.twitch.targets.PollTarget;
import app.integrations.twitch.targets.PredictionTarget;
import app.integrations.twitch.targets.RewardRedeemTarget;
import app.integrations.twitch.targets.ShoutoutCreateTarget;
import app.integrations.twitch.targets.ShoutoutTarget;
import app.integrations.twitch.targets.StreamStatusTarget;
import app.integrations.twitch.targets.SubscribeTarget;
import app.integrations.twitch.targets.SubscriptionEndTarget;

import java.io.IOException;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.StringJoiner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.json.JSONArray;
import org.json.JSONObject;

@ClientEndpoint
public class EventSubSocket {
    private final boolean debugEnabled = false;
    /**
     * Set by onOpen and cleared by closeSession, which checks it for null first, so closing before
     * the connection opens or closing twice does nothing to the socket.
     */
    private Session session;
    /**
     * A daemon timer, so its thread does not keep the JVM alive on exit. onClose cancels it, and a
     * cancelled java.util.Timer accepts no new tasks, so after the first close this timer cannot
     * schedule anything for this instance.
     */
    private Timer reconnectTimer = new Timer(true);
    /**
     * Wall-clock milliseconds of the last open or received frame; onOpen and onMessage both
     * refresh it before doing anything else.
     */
    private long lastActivity = System.currentTimeMillis();
    /**
     * Empty until a welcome frame arrives. handleWelcome stores the server's session id here
     * before issuing any subscription, because every createSubscription call passes this value to
     * bind the subscription to this socket.
     */
    private String sessionId = "";
    /**
     * Starts at 10 and is replaced by keepalive_timeout_seconds from the welcome frame; a welcome
     * without that field also yields 10.
     */
    private int keepaliveSeconds = 10;
    /**
     * Filled from reconnect_url in the welcome frame, or left empty when the field is missing.
     */
    private String reconnectUrl = "";
    /**
     * One-way switch: it is set to true and never reset in this class. An AtomicBoolean lets the
     * websocket callback thread that runs onClose see a value set by close() on another thread.
     */
    private AtomicBoolean closing = new AtomicBoolean(false);

    /**
     * Creates a new EventSubSocket for Twitch eventsub
     */
    public EventSubSocket() throws DeploymentException {
        Logger.getInstance().info("Twitch", "Start Twitch EventSub websocket..."); //$NON-NLS-1$
        URI uri;
        try {
            // The endpoint address comes from TwitchApi. A malformed address throws
            // URISyntaxException, which is not a DeploymentException and so lands in the generic
            // catch below, where it is only logged.
            uri = new URI(TwitchApi.getEventSubUrl()); //$NON-NLS-1$
            final WebSocketContainer container = ContainerProvider.getWebSocketContainer();
            // The idle timeout is in milliseconds, so 300000 is five minutes. It is set on the
            // container before connecting so the session created by connectToServer takes it as
            // its default.
            container.setDefaultMaxSessionIdleTimeout(300000);
            // Passing this makes the instance itself the endpoint, so the annotated callbacks of
            // this object receive the open, message, error and close events of the session.
            container.connectToServer(this, uri);
        } catch (DeploymentException e1) {
            Logger.getInstance().error("Twitch",
                    "Connecting Twitch EventSub WebSocket: " + e1.getMessage()); //$NON-NLS-1$ $NON-NLS-2$
            // Only DeploymentException is rethrown, so the caller learns that the connection could
            // not be set up; other exceptions and Errors are logged and swallowed, leaving an
            // object whose session may still be null.
            throw e1;
        } catch (Exception e) {
            Logger.getInstance().error("Twitch",
                    "Twitch PubSub WebSocket execption error: " + e.getMessage()); //$NON-NLS-1$ $NON-NLS-2$
        } catch (Error err) {
            Logger.getInstance().error("Twitch",
                    "Twitch PubSub WebSocket error: " + err.getMessage()); //$NON-NLS-1$ $NON-NLS-2$
        }
        // Logged on every path that does not rethrow, including the ones where a failure was just
        // logged above.
        Logger.getInstance().info("Twitch", "Start Twitch EventSub websocket... done!"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @OnOpen
    public void onOpen(Session session) {
        Logger.getInstance().info("Twitch", "Twitch EventSub connection opened...");
        // Keeps the session so closeSession can close it later.
        this.session = session;
        lastActivity = System.currentTimeMillis();
    }

    @OnError
    public void onError(Session session, Throwable e) {
        // Only logs the cause; it does not close the session or request a reconnect itself, so
        // recovery depends on onClose being called.
        Logger.getInstance().info("Twitch", "Twitch EventSub error: " + e.getMessage());
    }

    @OnClose
    public void onClose(Session session, CloseReason reason) {
        // Close codes 4000 through 4007 each get a fixed explanation in the log; any other code
        // logs the raw close code and the reason phrase on two lines. This switch only chooses the
        // log text and has no effect on the reconnect decision below.
        switch (reason.getCloseCode().getCode()) {
            case 4000:
                Logger.getInstance().info("Twitch", "EventSub Closed (4000) - Twitch Server issues (" + reason.getReasonPhrase() + ")");
                break;
            case 4001:
                Logger.getInstance().info("Twitch", "EventSub Closed (4001) - Twitch received custom messages which is not allowed. (" + reason.getReasonPhrase() + ")");
                break;
            case 4002:
                Logger.getInstance().info("Twitch", "EventSub Closed (4002) - Twitch did not receive ping pong commmunication. (" + reason.getReasonPhrase() + ")");
                break;
            case 4003:
                Logger.getInstance().info("Twitch", "EventSub Closed (4003) - Twitch did not receive subscription within timeframe. (" + reason.getReasonPhrase() + ")");
                break;
            case 4004:
                Logger.getInstance().info("Twitch", "EventSub Closed (4004) - This connection has been disconnected within the reconnect procedure. (" + reason.getReasonPhrase() + ")");
                break;
            case 4005:
                Logger.getInstance().info("Twitch", "EventSub Closed (4005) - Transient network timeout. (" + reason.getReasonPhrase() + ")");
                break;
            case 4006:
                Logger.getInstance().info("Twitch", "EventSub Closed (4006) - Transient network error. (" + reason.getReasonPhrase() + ")");
                break;
            case 4007:
                Logger.getInstance().info("Twitch", "EventSub Closed (4007) - Reconnect URL is invalid. (" + reason.getReasonPhrase() + ")");
                break;
            default:
                Logger.getInstance().info("Twitch", "Twitch EventSub closing: " + reason.getCloseCode()); //$NON-NLS-1$
                Logger.getInstance().info("Twitch", "Twitch EventSub closing: " + reason.getReasonPhrase()); //$NON-NLS-1$
                break;
        }
        // The timer is cancelled whether or not a reconnect is requested, so a reconnect has to
        // come from whoever handles ReconnectEvent, not from this object.
        reconnectTimer.cancel();
        // closing only ever becomes true, from close() or from subscribeWith on a 403 or on the
        // fifth unauthorized channel.follow response. After that this instance never asks for a
        // reconnect again, whatever the close code.
        if (!closing.get()) {
            // Try to reconnect unless we are deliberately closing the connection.
            EventBus.getInstance().post(new ReconnectEvent());
        }
    }

    /**
     * Closes the connection on purpose, so that its close asks for no reconnect.
     */
    public void close() {
        // The flag is set before the session is closed, so when the runtime calls onClose as a
        // result of this close, the flag already reads true and no ReconnectEvent is posted.
        // Swapping these two lines could let that close request a reconnect.
        closing.set(true);
        closeSession();
    }

    private void closeSession() {
        try {
            // An IOException while closing is ignored, and the reference is cleared below either
            // way, so later calls see null and skip the close.
            if (session != null) session.close();
        } catch (IOException ex) {
            // Ignore
        }
        session = null;
    }

    @OnMessage
    public void onMessage(String message) {
        // Every frame, keepalives included, refreshes the activity time before it is parsed or
        // dispatched.
        lastActivity = System.currentTimeMillis();
        // The raw text frame is wrapped once; its message type picks the branch below and its
        // payload is what the handlers read.
        EventSubMessage eventMessage = new EventSubMessage(message);

        // session_keepalive and session_reconnect frames do nothing beyond the activity update
        // above, and unknown types are dropped. Only notification, revocation and session_welcome
        // frames lead to further work.
        switch (eventMessage.getMessageType()) {
            case "session_keepalive":
                break;
            case "notification":
                handleNotification(eventMessage);
                break;
            case "revocation":
                handleRevocation(eventMessage);
                break;
            case "session_reconnect":
                break;
            case "session_welcome":
                handleWelcome(eventMessage);
                break;
            default:
                // Do nothing
                break;
        }
    }

    /**
     * Stores the session data from the welcome payload, then sends the whole subscription list in
     * order. Returns true after the list is issued and false, after logging the full frame, when
     * the payload or its session object is missing; in those cases nothing is subscribed.
     */
    private boolean handleWelcome(EventSubMessage eventMessage) {
        JSONObject payload = eventMessage.getPayload();
        if (payload != null) {
            JSONObject session = payload.optJSONObject("session");
            if (session != null) {
                // Must be stored before the first subscribe call below, since subscribeWith passes
                // sessionId to TwitchApi.createSubscription for each request.
                this.sessionId = session.optString("id");
                // optInt falls back to 10 when the field is absent or not a number.
                this.keepaliveSeconds = session.optInt("keepalive_timeout_seconds", 10);
                this.reconnectUrl = session.optString("reconnect_url", "");
                // Version strings sent with each subscription request; channel.update,
                // channel.follow and the automatic reward redemption use version 2, the others
                // version 1.
                final String EVENTSUB_VERSION_1 = "1";
                final String EVENTSUB_VERSION_2 = "2";

                // User Updated
                subscribe("channel.update", EVENTSUB_VERSION_2);

                // channel.follow
                subscribeWith("channel.follow", EVENTSUB_VERSION_2, new JSONObject() //$NON-NLS-1$
                        .put("broadcaster_user_id", TwitchApi.getUserId()) //$NON-NLS-1$
                        .put("moderator_user_id", TwitchApi.getUserId())); //$NON-NLS-1$

                // CHANNEL.HYPE_TRAIN.BEGIN
                subscribe("channel.hype_train.begin", EVENTSUB_VERSION_1);

                // CHANNEL.HYPE_TRAIN.PROGRESS
                subscribe("channel.hype_train.progress", EVENTSUB_VERSION_1);

                // CHANNEL.HYPE_TRAIN.END
                subscribe("channel.hype_train.end", EVENTSUB_VERSION_1);

                // CHANNEL.GOAL.BEGIN
                subscribe("channel.goal.begin", EVENTSUB_VERSION_1);

                // CHANNEL.GOAL.PROGRESS
                subscribe("channel.goal.progress", EVENTSUB_VERSION_1);

                // CHANNEL.GOAL.END
                subscribe("channel.goal.end", EVENTSUB_VERSION_1);

                // CHANNEL.CHARITY_CAMPAIGN.START
                subscribe("channel.charity_campaign.start", EVENTSUB_VERSION_1);

                // CHANNEL.CHARITY_CAMPAIGN.PROGRESS
                subscribe("channel.charity_campaign.progress", EVENTSUB_VERSION_1);

                // CHANNEL.CHARITY_CAMPAIGN.STOP
                subscribe("channel.charity_campaign.stop", EVENTSUB_VERSION_1);

                // CHANNEL.CHARITY_CAMPAIGN.DONATE
                subscribe("channel.charity_campaign.donate", EVENTSUB_VERSION_1);

                // CHANNEL.PREDICTION.BEGIN
                subscribe("channel.prediction.begin", EVENTSUB_VERSION_1);

                // CHANNEL.PREDICTION.PROGRESS
                subscribe("channel.prediction.progress", EVENTSUB_VERSION_1);

                // CHANNEL.PREDICTION.LOCK
                subscribe("channel.prediction.lock", EVENTSUB_VERSION_1);

                // CHANNEL.PREDICTION.END
                subscribe("channel.prediction.end", EVENTSUB_VERSION_1);

                // CHANNEL.POLL.BEGIN
                subscribe("channel.poll.begin", EVENTSUB_VERSION_1);

                // CHANNEL.POLL.PROGRESS
                subscribe("channel.poll.progress", EVENTSUB_VERSION_1);

                // CHANNEL.POLL.END
                subscribe("channel.poll.end", EVENTSUB_VERSION_1);

                // CHANNEL.UNBAN
                subscribe("channel.unban", EVENTSUB_VERSION_1);

                // CHANNEL.BAN
                subscribe("channel.ban", EVENTSUB_VERSION_1);

                // CHANNEL.CHEER
                subscribe("channel.cheer", EVENTSUB_VERSION_1);

                // CHANNEL.RAID
                subscribeWith("channel.raid", EVENTSUB_VERSION_1, new JSONObject() //$NON-NLS-1$
                        .put("to_broadcaster_user_id", TwitchApi.getUserId())); //$NON-NLS-1$
                // channel.raid is requested twice: the first condition matches raids this channel
                // receives, this one raids it sends. Both deliver to handleRaid, which tells them
                // apart by comparing the to_broadcaster id with the own user id.
                subscribeWith("channel.raid", EVENTSUB_VERSION_1, new JSONObject() //$NON-NLS-1$
                        .put("from_broadcaster_user_id", TwitchApi.getUserId())); //$NON-NLS-1$

                // CHANNEL.AD_BREAK.BEGIN
                subscribe("channel.ad_break.begin", EVENTSUB_VERSION_1);

                // CHANNEL.SHOUTOUT.RECEIVE
                subscribeWith("channel.shoutout.receive", EVENTSUB_VERSION_1, new JSONObject() //$NON-NLS-1$
                        .put("broadcaster_user_id", TwitchApi.getUserId()) //$NON-NLS-1$
                        .put("moderator_user_id", TwitchApi.getUserId())); //$NON-NLS-1$

                // CHANNEL.SUBSCRIBE
                subscribe("channel.subscribe", EVENTSUB_VERSION_1);

                // CHANNEL.SUBSCRIPTION.END
                subscribe("channel.subscription.end", EVENTSUB_VERSION_1);

                // CHANNEL.CHAT_SETTINGS.UPDATE
                subscribeWith("channel.chat_settings.update", EVENTSUB_VERSION_1, new JSONObject() //$NON-NLS-1$
                        .put("broadcaster_user_id", TwitchApi.getUserId()) //$NON-NLS-1$
                        .put("user_id", TwitchApi.getUserId())); //$NON-NLS-1$

                // CHANNEL.CHAT.NOTIFICATION
                subscribeWith("channel.chat.notification", EVENTSUB_VERSION_1, new JSONObject() //$NON-NLS-1$
                        .put("broadcaster_user_id", TwitchApi.getUserId()) //$NON-NLS-1$
                        .put("user_id", TwitchApi.getUserId())); //$NON-NLS-1$

                // USER.WHISPER.MESSAGE
                subscribeWith("user.whisper.message", EVENTSUB_VERSION_1, new JSONObject() //$NON-NLS-1$
                        .put("user_id", TwitchApi.getUserId())); //$NON-NLS-1$

                // CHANNEL.CHANNEL_POINTS_CUSTOM_REWARD_REDEMPTION.ADD
                subscribe("channel.channel_points_custom_reward_redemption.add", EVENTSUB_VERSION_1);

                // CHANNEL.CHANNEL_POINTS_AUTOMATIC_REWARD_REDEMPTION.ADD
                subscribe("channel.channel_points_automatic_reward_redemption.add", EVENTSUB_VERSION_2);

                // CHANNEL.SHOUTOUT.CREATE
                subscribeWith("channel.shoutout.create", EVENTSUB_VERSION_1, new JSONObject() //$NON-NLS-1$
                        .put("broadcaster_user_id", TwitchApi.getUserId()) //$NON-NLS-1$
                        .put("moderator_user_id", TwitchApi.getUserId())); //$NON-NLS-1$

                // STREAM.ONLINE
                subscribe("stream.online", EVENTSUB_VERSION_1);

                // STREAM.OFFLINE
                subscribe("stream.offline", EVENTSUB_VERSION_1);

                // Custom reward definition changes
                subscribe("channel.channel_points_custom_reward.remove", EVENTSUB_VERSION_1);
                // The remove, update and add reward-definition subscriptions all route to
                // scheduleEventSubRefresh in handleNotification rather than to a redeem handler.
                subscribe("channel.channel_points_custom_reward.update", EVENTSUB_VERSION_1);
                subscribe("channel.channel_points_custom_reward.add", EVENTSUB_VERSION_1);
                // true is returned once the list has been issued, whatever the individual results
                // were: subscribeWith logs failures and returns normally. A 403 or the fifth
                // unauthorized follow closes the session inside subscribeWith, yet the remaining
                // calls in this list still run.
                return true;
            } else {
                // Reached when the payload has no session object; the whole frame is logged and no
                // subscription is sent.
                Logger.getInstance().error("Twitch",
                        "Twitch EventSub welcome message does not have a session object. Received:\n" + eventMessage.toString()); //$NON-NLS-1$
            }
        } else {
            // Reached when the frame has no payload at all; the method then returns false below
            // without subscribing.
            Logger.getInstance().error("Twitch",
                    "Twitch EventSub welcome message does not have a payload. Received:\n" + eventMessage.toString()); //$NON-NLS-1$
        }
        // Reached only from the two error branches above.
        return false;
    }

    /**
     * Shorthand for the common case whose condition holds just broadcaster_user_id set to the
     * authenticated user's id; types that need other condition fields call subscribeWith directly.
     */
    private void subscribe(String subType, String version) {
        subscribeWith(subType, version, new JSONObject() //$NON-NLS-1$
                .put("broadcaster_user_id", TwitchApi.getUserId())); //$NON-NLS-1$
    }

    /**
     * Sends one subscription request and reacts to a JSON error reply. Replies without an "error"
     * key count as success and are not inspected further. A 403 ends the connection for good, a
     * 401 on channel.follow counts toward giving up, a 401 on any other type is dropped silently,
     * and other errors are logged.
     */
    private void subscribeWith(String subType, String version, JSONObject condition) {
        // The reply text from TwitchApi is parsed below; this call itself sits outside the try, so
        // an exception thrown by it is not caught here.
        String result = TwitchApi.createSubscription(sessionId, subType, version, condition); //$NON-NLS-1$
        try {
            // A reply that is not a JSON object text makes this constructor throw, which the catch
            // at the end turns into a log line naming the subscription type.
            JSONObject jsonResponse = new JSONObject(result);
            if (jsonResponse.has("error")) {
                // A reply with "error" but no numeric status gets 0 here and so falls through to
                // the generic log branch.
                int status = jsonResponse.optInt("status", 0);

                // 403 means the token lacks a scope. TwitchApi is told through onMissingScopes,
                // the flag is raised before the session closes so onClose posts no reconnect, and
                // the user is asked to re-authenticate.
                if (status == 403) {
                    TwitchApi.onMissingScopes();
                    Logger.getInstance().error("Twitch",
                            "Could not subscribe to '" + subType + "'. " + //$NON-NLS-1$ $NON-NLS-2$
                            "The proper scopes are missing in the connection details. Please re-authenticate with Twitch in the settings."); //$NON-NLS-1$
                    // Stop the connection without reconnecting
                    closing.set(true);
                    // The session is closed right away; later calls in the welcome sequence still
                    // send their requests with the stored sessionId.
                    closeSession();
                } else if (status == 401) {
                    // Count unauthorized follow subscriptions and give up after too many
                    if (subType.equalsIgnoreCase("channel.follow")) {
                        // followUnauthorizedCount is a counter held by TwitchApi, not by this
                        // instance, and it is not reset in this class, so failures add up across
                        // reconnects. Trace: the first four 401 replies on channel.follow return 1
                        // to 4 and keep going; the fifth returns 5, which passes the check below.
                        int tryCount = TwitchApi.followUnauthorizedCount.incrementAndGet();
                        Logger.getInstance().info("Twitch", "Subscription Failed, Unauthorized, try count: " + tryCount);
                        // More than 4 means the fifth unauthorized follow reply; the flag is
                        // raised before closing so the resulting onClose requests no reconnect.
                        if (tryCount > 4) {
                            Logger.getInstance().info("Twitch", "Unauthorized check, stop trying");
                            closing.set(true);
                            closeSession();
                        }
                    }
                } else {
                    // Other errors are logged with the reply's error and message fields, each
                    // shown as "-" when missing; the connection stays open.
                    Logger.getInstance().error("Twitch",
                            "Could not subscribe to '" + subType + "': (" + //$NON-NLS-1$ $NON-NLS-2$
                            jsonResponse.optString("error", "-") + ") " + //$NON-NLS-1$ $NON-NLS-2$
                            jsonResponse.optString("message", "-")); //$NON-NLS-1$ $NON-NLS-2$
                }
            }
        } catch (Exception e) {
            // Catches JSON parse failures and other exceptions thrown while reading the reply, so
            // one bad reply does not stop the remaining subscriptions in handleWelcome.
            Logger.getInstance().error("Twitch", "Could not subscribe to '" + subType + "': " + e.getMessage()); //$NON-NLS-1$ $NON-NLS-2$
        }
    }

    /**
     * Revocations are logged and nothing else: no resubscribe happens, so the revoked type stops
     * delivering on this session.
     */
    private void handleRevocation(EventSubMessage eventMessage) {
        JSONObject payload = eventMessage.getPayload();
        if (payload != null) {
            JSONObject subscription = payload.optJSONObject("subscription");
            if (subscription != null) {
                String subscriptionStatus = subscription.optString("status", "Unknown Status");
                String subscriptionType = subscription.optString("type", "Unknown Type");
                // Logged as a warning with the subscription status and type, or with placeholder
                // text when either field is missing.
                Logger.getInstance().warn("Twitch", "Twitch EventSub subscriptions have partly be revoked: " + subscriptionStatus + " -> " + subscriptionType);
                return;
            } else {
                Logger.getInstance().error("Twitch", "Twitch EventSub revoke message does not have a subscription object. Received:\n" + eventMessage.toString());
            }
        } else {
            Logger.getInstance().error("Twitch", "Twitch EventSub revoke message does not have a payload. Received:\n" + eventMessage.toString());
        }
    }

    /**
     * Routes a notification to the handler for its subscription type. Both payload.event and
     * payload.subscription must be objects; otherwise the frame is logged and dropped. The handler
     * receives only the event object, and a type with no case is ignored.
     */
    private void handleNotification(EventSubMessage eventMessage) {
        JSONObject payload = eventMessage.getPayload();
        if (payload != null) {
            JSONObject subscription = payload.optJSONObject("subscription");
            JSONObject event = payload.optJSONObject("event");
            if (event != null) {
                if (subscription != null) {
                    String subscriptionType = subscription.optString("type", "Unknown Type");
                    // The type string here must match the one sent in handleWelcome; a
                    // subscription added there needs a case here, or its notifications are dropped
                    // by the default branch.
                    switch (subscriptionType) {
                        // The three reward-definition change types fall through to one case and
                        // share a single refresh request.
                        case "channel.channel_points_custom_reward.remove":
                        case "channel.channel_points_custom_reward.update":
                        case "channel.channel_points_custom_reward.add":
                            scheduleEventSubRefresh(event);
                            break;
                        case "user.whisper.message":
                            handleWhisper(event);
                            break;
                        case "channel.follow":
                            handleFollow(event);
                            break;
                        case "channel.channel_points_automatic_reward_redemption.add":
                            handleRewardRedeem(event);
                            break;
                        case "channel.channel_points_custom_reward_redemption.add":
                            handleCustomRewardRedeem(event);
                            break;
                        case "stream.online":
                            handleStreamOnline(event);
                            break;
                        case "stream.offline":
                            handleStreamOffline(event);
                            break;
                        case "channel.cheer":
                            handleCheer(event);
                            break;
                        case "channel.subscribe":
                            handleSubscribe(event);
                            break;
                        case "channel.subscription.end":
                            handleSubscriptionEnd(event);
                            break;
                        case "channel.shoutout.create":
                            handleShoutoutCreate(event);
                            break;
                        case "channel.raid":
                            handleRaid(event);
                            break;
                        case "channel.shoutout.receive":
                            handleShoutout(event);
                            break;
                        case "channel.ad_break.begin":
                            handleAdBreak(event);
                            break;
                        case "channel.ban":
                            handleBan(event);
                            break;
                        case "channel.unban":
                            handleUnban(event);
                            break;
                        case "channel.poll.begin":
                            handlePollBegin(event);
                            break;
                        case "channel.poll.progress":
                            handlePollProgress(event);
                            break;
                        case "channel.poll.end":
                            handlePollEnd(event);
                            break;
                        case "channel.prediction.begin":
                            handlePredictionBegin(event);
                            break;
                        case "channel.prediction.progress":
                            handlePredictionProgress(event);
                            break;
                        case "channel.prediction.lock":
                            handlePredictionLock(event);
                            break;
                        case "channel.prediction.end":
                            handlePredictionEnd(event);
                            break;
                        case "channel.charity_campaign.start":
                            handleCharityBegin(event);
                            break;
                        case "channel.charity_campaign.progress":
                            handleCharityProgress(event);
                            break;
                        case "channel.charity_campaign.stop":
                            handleCharityEnd(event);
                            break;
                        case "channel.charity_campaign.donate":
                            handleCharityDonation(event);
                            break;
                        case "channel.goal.begin":
                            handleGoalBegin(event);
                            break;
                        case "channel.goal.progress":
                            handleGoalProgress(event);
                            break;
                        case "channel.goal.end":
                            handleGoalEnd(event);
                            break;
                        case "channel.hype_train.begin":
                            handleHypeTrainBegin(event);
                            break;
                        case "channel.hype_train.progress":
                            handleHypeTrainProgress(event);
                            break;
                        case "channel.hype_train.end":
                            handleHypeTrainEnd(event);
                            break;
                        case "channel.update":
                            handleChannelUpdate(event);
                            break;
                        case "channel.chat_settings.update":
                            handleChatSettings(event);
                            break;
                        case "channel.chat.notification":
                            handleChatNotification(event);
                            break;
                        // Unmatched types, including the placeholder used when the subscription
                        // has no type, end here without a log line.
                        default:
                            break;
                    }
                } else {
                    Logger.getInstance().error("Twitch", "Twitch EventSub revoke message does not have a subscription object. Received:\n" + eventMessage.toString());
                }
            } else {
                Logger.getInstance().error("Twitch", "Twitch EventSub revoke message does not have an event object. Received:\n" + eventMessage.toString());
            }
        } else {
            Logger.getInstance().error("Twitch", "Twitch EventSub notification message does not have a payload. Received:\n" + eventMessage.toString());
        }
    }

    /**
     * Reads a field as text for fields that may arrive as string, integer or boolean. A String
     * comes back unchanged, an Integer as its decimal text, a Boolean as "1" or "0"; a missing
     * key, JSON null, a Long, a Double or a nested object all give "". Example:
     * {"sub_tier":"1000"} gives "1000", {"x":true} gives "1".
     */
    private String stringValueOf(JSONObject json, String key) {
        if (json.has(key)) {
            Object o = json.opt(key);
            if (o == null) return "";
            else if (o instanceof Integer) return "" + o;
            else if (o instanceof Boolean) return (Boolean) o ? "1" : "0";
            else if (o instanceof String) return (String) o;
        }
        return "";
    }

    /**
     * Builds one EventData for a chat notification: type-specific sub fields first, then the
     * fields common to every notice type, then posts it once as ChatNotificationsSubEvent. Along
     * the way it updates the last gifter and last gift recipient state for gift-related notices.
     */
    private void handleChatNotification(JSONObject jsonEvent) {
        String noticeType = jsonEvent.optString("notice_type", "");

        // A missing or blank notice_type ends here with nothing posted and no state touched.
        if (noticeType.isBlank()) {
            return;
        }

        EventData eventData = new EventData();
        // Local code for which sub block was read: 0 sub, 1 resub, 2 sub_gift, 3
        // community_sub_gift. It stays -1 for other notice types and when the named block is
        // missing; those still post with the common fields only.
        int subType = -1;
        switch (noticeType) {
            // Arrow cases do not fall through, so exactly one block runs per notice type.
            case "sub" -> {
                if (jsonEvent.has("sub")) {
                    subType = 0;
                    JSONObject subJson = jsonEvent.optJSONObject("sub");
                    if (subJson != null) {
                        String tier = stringValueOf(subJson, "sub_tier");
                        String plan = stringValueOf(subJson, "sub_plan");
                        // Booleans are flattened to "1" or "0" strings, with a missing is_prime
                        // counted as "0".
                        String isPrime = subJson.optBoolean("is_prime", false) ? "1" : "0";
                        // optInt gives 0 when duration_months is missing or not numeric, so the
                        // stored value is then "0".
                        String duration = "" + subJson.optInt("duration_months");

                        eventData.put(EventFields.NOTIFY_SUB_TIER.key, tier);
                        eventData.put(EventFields.NOTIFY_SUB_PLAN.key, plan);
                        eventData.put(EventFields.NOTIFY_IS_PRIME.key, isPrime);
                        eventData.put(EventFields.NOTIFY_DURATION_MONTHS.key, duration);
                    }
                }
            }
            // Resub carries the most fields: gift and streak data plus the gifter identity. The
            // gifter state keys are written only for anonymous or gifted resubs, so a plain resub
            // leaves LAST_GIFTER untouched.
            case "resub" -> {
                if (jsonEvent.has("resub")) {
                    subType = 1;
                    JSONObject resubJson = jsonEvent.optJSONObject("resub");
                    if (resubJson != null) {
                        String tier = stringValueOf(resubJson, "sub_tier");
                        String plan = stringValueOf(resubJson, "sub_plan");
                        String isPrime = resubJson.optBoolean("is_prime", false) ? "1" : "0";
                        String duration = "" + resubJson.optInt("duration_months");
                        String isGift = resubJson.optBoolean("is_gift", false) ? "1" : "0";
                        // cumulative_months and streak_months each become "0" when missing.
                        String cumulative = "" + resubJson.optInt("cumulative_months");
                        String streak = "" + resubJson.optInt("streak_months");
                        // Read into "1"/"0" first because the branch below tests this string, not
                        // the raw boolean.
                        String gifterAnonymous = resubJson.optBoolean("gifter_is_anonymous", false) ? "1" : "0";

                        eventData.put(EventFields.NOTIFY_SUB_TIER.key, tier);
                        eventData.put(EventFields.NOTIFY_SUB_PLAN.key, plan);
                        eventData.put(EventFields.NOTIFY_IS_PRIME.key, isPrime);
                        eventData.put(EventFields.NOTIFY_DURATION_MONTHS.key, duration);
                        eventData.put(EventFields.NOTIFY_IS_GIFT.key, isGift);
                        eventData.put(EventFields.NOTIFY_CUMULATIVE_MONTHS.key, cumulative);
                        eventData.put(EventFields.NOTIFY_STREAK_MONTHS.key, streak);
                        eventData.put(EventFields.NOTIFY_GIFTER_ANONYMOUS.key, gifterAnonymous);

                        // An anonymous gifter gets fixed placeholder strings in both the event
                        // data and the gifter state key, so listeners never receive an empty
                        // gifter name for anonymous resubs. The recipient is the resubscriber,
                        // the chatter.
                        if (gifterAnonymous.equals("1")) {
                            // The three placeholder strings are put under the gifter id, login and
                            // name fields instead of the payload's gifter fields.
                            eventData.put(EventFields.NOTIFY_GIFTER_ID.key, "Anonymous User ID");
                            eventData.put(EventFields.NOTIFY_GIFTER_LOGIN.key, "Anonymouse User Login");
                            eventData.put(EventFields.NOTIFY_GIFTER_NAME.key, "Anonymouse User Name");

                            // Update state keys
                            StateStore.getInstance().set(StateKeys.LAST_GIFTER.key, "Anonymouse User Name");
                            // The recipient comes from the top-level chatter_user_name, not from
                            // the resub block.
                            StateStore.getInstance().set(StateKeys.LAST_GIFT_RECIPIENT.key, jsonEvent.optString("chatter_user_name"));
                        } else {
                            // Non-anonymous gifter fields are copied as given; for a resub that is
                            // not a gift they are typically empty, since optString returns "" for
                            // missing keys.
                            eventData.put(EventFields.NOTIFY_GIFTER_ID.key, resubJson.optString("gifter_user_id"));
                            eventData.put(EventFields.NOTIFY_GIFTER_LOGIN.key, resubJson.optString("gifter_user_login"));
                            eventData.put(EventFields.NOTIFY_GIFTER_NAME.key, resubJson.optString("gifter_user_name"));

                            // Update state keys, for a gifted resub only
                            if (isGift.equals("1")) {
                                // Written only when is_gift is true, so LAST_GIFTER and
                                // LAST_GIFT_RECIPIENT keep their previous values after an ordinary
                                // resub.
                                StateStore.getInstance().set(StateKeys.LAST_GIFTER.key, resubJson.optString("gifter_user_name"));
                                StateStore.getInstance().set(StateKeys.LAST_GIFT_RECIPIENT.key, jsonEvent.optString("chatter_user_name"));
                            }
                        }
                    }
                }
            }
            // For a single gifted sub the recipient comes from the sub_gift block and is stored
            // here, while the gifter is the chatter and is stored after the common fields are
            // read.
            case "sub_gift" -> {
                if (jsonEvent.has("sub_gift")) {
                    subType = 2;
                    JSONObject giftJson = jsonEvent.optJSONObject("sub_gift");
                    if (giftJson != null) {
                        String tier = stringValueOf(giftJson, "sub_tier");
                        String plan = stringValueOf(giftJson, "sub_plan");
                        String duration = "" + giftJson.optInt("duration_months");
                        // cumulative_total becomes "0" when missing or null, because optInt falls
                        // back to 0.
                        String cumulative = "" + giftJson.optInt("cumulative_total");
                        String recipientUserId = giftJson.optString("recipient_user_id");
                        String recipientUserLogin = giftJson.optString("recipient_user_login");
                        String recipientUserName = giftJson.optString("recipient_user_name");
                        // Put under the same community gift id field that community_sub_gift fills
                        // from its own id, so the two notice types share that key.
                        String communityGiftId = giftJson.optString("community_gift_id");

                        eventData.put(EventFields.NOTIFY_SUB_TIER.key, tier);
                        eventData.put(EventFields.NOTIFY_SUB_PLAN.key, plan);
                        eventData.put(EventFields.NOTIFY_DURATION_MONTHS.key, duration);
                        eventData.put(EventFields.NOTIFY_CUMULATIVE_TOTAL.key, cumulative);
                        eventData.put(EventFields.NOTIFY_RECIPIENT_ID.key, recipientUserId);
                        eventData.put(EventFields.NOTIFY_RECIPIENT_LOGIN.key, recipientUserLogin);
                        eventData.put(EventFields.NOTIFY_RECIPIENT_NAME.key, recipientUserName);
                        eventData.put(EventFields.NOTIFY_COMMUNITY_GIFT_ID.key, communityGiftId);

                        // Update state keys
                        StateStore.getInstance().set(StateKeys.LAST_GIFT_RECIPIENT.key, giftJson.optString("recipient_user_name"));
                    }
                }
            }
            // A community gift has no single recipient, so only LAST_GIFTER is updated for it,
            // further down.
            case "community_sub_gift" -> {
                if (jsonEvent.has("community_sub_gift")) {
                    subType = 3;
                    JSONObject commGiftJson = jsonEvent.optJSONObject("community_sub_gift");
                    if (commGiftJson != null) {
                        String tier = stringValueOf(commGiftJson, "sub_tier");
                        String plan = stringValueOf(commGiftJson, "sub_plan");
                        // total is the count of gifted subs in this notice, stored as text; a
                        // missing field gives "0".
                        String total = "" + commGiftJson.optInt("total");
                        String communityGiftId = commGiftJson.optString("id");
                        String cumulativeTotal = "" + commGiftJson.optInt("cumulative_total");

                        eventData.put(EventFields.NOTIFY_SUB_TIER.key, tier);
                        eventData.put(EventFields.NOTIFY_SUB_PLAN.key, plan);
                        eventData.put(EventFields.NOTIFY_GIFT_TOTAL.key, total);
                        eventData.put(EventFields.NOTIFY_COMMUNITY_GIFT_ID.key, communityGiftId);
                        eventData.put(EventFields.NOTIFY_CUMULATIVE_TOTAL.key, cumulativeTotal);
                    }
                }
            }
            // Other notice types add no type-specific fields; they still get the common fields
            // below.
            default -> {
            }
        }

        // The notice type is stored for every notice that passed the blank check, including the
        // types this switch does not know.
        eventData.put(EventFields.NOTIFY_NOTICE_TYPE.key, noticeType);

        String userId = jsonEvent.optString("chatter_user_id");
        String userName = jsonEvent.optString("chatter_user_name");
        String anonymous = jsonEvent.optBoolean("chatter_is_anonymous", false) ? "1" : "0";

        // For an anonymous chatter the id and name are replaced by fixed strings; the name gets
        // the login-style placeholder. The replaced name is also what the log line and the gifter
        // state below receive.
        if (anonymous.equals("1")) {
            userId = "Anonymous User ID";
            userName = "Anonymouse User Login";
        }

        // The anonymous flag goes out as "1" or "0" next to the possibly replaced id and name.
        eventData.put(EventFields.NOTIFY_CHATTER_ID.key, userId);
        eventData.put(EventFields.NOTIFY_CHATTER_NAME.key, userName);
        eventData.put(EventFields.NOTIFY_CHATTER_ANONYMOUS.key, anonymous);

        // Some cases we want to set this one instead
        if (subType == 2) {
            // For sub_gift and community_sub_gift the chatter is the gifter. Example: an anonymous
            // community gift sets LAST_GIFTER to the anonymous login placeholder chosen above, not
            // to an empty name.
            StateStore.getInstance().set(StateKeys.LAST_GIFTER.key, userName);
        } else if (subType == 3) {
            StateStore.getInstance().set(StateKeys.LAST_GIFTER.key, userName);
        }

        // The message stays "" unless the event has a message object with a text field; a message
        // that is not an object leaves it empty as well.
        String message = "";
        if (jsonEvent.has("message")) {
            JSONObject messageJson = jsonEvent.optJSONObject("message");
            if (messageJson != null && messageJson.has("text")) {
                message = messageJson.optString("text");
            }
        }
        eventData.put(EventFields.NOTIFY_MESSAGE.key, message);

        // optString gives "" when system_message is missing.
        String systemMessage = jsonEvent.optString("system_message");
        eventData.put(EventFields.NOTIFY_SYSTEM_MESSAGE.key, systemMessage);

        // Posted once per notification under the single key ChatNotificationsSubEvent; listeners
        // tell notice types apart through the notice type field.
        EventBus.getInstance().post(new KeyedEvent("ChatNotificationsSubEvent",
                ChatNotificationTarget.INSTANCE, eventData)); //$NON-NLS-1$

        // The log shows the possibly replaced chatter name.
        Logger.getInstance().info("Twitch",
                "Chat Notification (Notify ID = " + noticeType + ")\n" + //$NON-NLS-1$
                "          Chatter Name:    " + userName); //$NON-NLS-1$
    }

    /**
     * Stores the sender name and text as the last whisper in StateStore, then posts a WhisperEvent
     * carrying the same values in its EventData.
     */
    private void handleWhisper(JSONObject jsonEvent) {
        // Sender id, login and name fall back to "" when missing.
        String userId = jsonEvent.optString("from_user_id", "");
        String userLogin = jsonEvent.optString("from_user_login", "");
        String userName = jsonEvent.optString("from_user_name", "");
        String whisperMessage = "";

        if (jsonEvent.has("whisper")) {
            // getJSONObject throws a JSONException when "whisper" is present but not an object;
            // only a missing key leaves the text empty here.
            JSONObject whisperJson = jsonEvent.getJSONObject("whisper");
            if (whisperJson != null) {
                whisperMessage = whisperJson.optString("text");
            }
        }

        // State is written before the event is posted, so a listener that reads these keys while
        // handling the event sees this whisper.
        StateStore.getInstance().set(StateKeys.LAST_WHISPER_USER.key, userName);
        StateStore.getInstance().set(StateKeys.LAST_WHISPER_MESSAGE.key, whisperMessage);

        EventData eventData = new EventData();
        eventData.put(EventFields.WHISPER_USER_ID.key, userId);
        eventData.put(EventFields.WHISPER_USER_LOGIN.key, userLogin);
        eventData.put(EventFields.WHISPER_USER_NAME.key, userName);
        eventData.put(EventFields.WHISPER_MESSAGE.key, whisperMessage);

        // The event gets the sender name and text directly and the fuller map through
        // setEventData.
        WhisperEvent event = new WhisperEvent(userName, whisperMessage);
        event.setEventData(eventData);
        EventBus.getInstance().post(event);
        Logger.getInstance().info("Twitch",
                "Whisper received from " + userName + " with message: " + whisperMessage);
    }

    /**
     * Handles automatic (built-in) channel point rewards. Nothing happens when the event has no
     * reward object. The reward type serves as the reward id and the cost comes from
     * channel_points, defaulting to -1; the result goes out as the V2 keyed event and then as a
     * legacy event sharing the same map.
     */
    private void handleRewardRedeem(JSONObject jsonEvent) {
        if (jsonEvent.has("reward")) {
            String userId = jsonEvent.optString("user_id", "");
            String userLogin = jsonEvent.optString("user_login", "");
            String userName = jsonEvent.optString("user_name", "");
            String userInput = "";

            // getJSONObject throws if reward is present but not an object; the has check above
            // covers only a missing key.
            JSONObject rewardEvent = jsonEvent.getJSONObject("reward");
            String rewardId = rewardEvent.optString("type", "Unknown");
            int cost = rewardEvent.optInt("channel_points", -1);

            // Known reward types are matched without regard to case and mapped to readable titles;
            // any other type is used as its own title. Example: "SEND_HIGHLIGHTED_MESSAGE" becomes
            // "Highlight My Message", and an unknown "foo_reward" stays "foo_reward".
            String rewardTitle = "-";
            if (rewardId.equalsIgnoreCase("single_message_bypass_sub_mode")) {
                rewardTitle = "Send a Message in Sub Only Mode";
            } else if (rewardId.equalsIgnoreCase("send_highlighted_message")) {
                rewardTitle = "Highlight My Message";
            } else if (rewardId.equalsIgnoreCase("random_sub_emote_unlock")) {
                rewardTitle = "Unlock Random Sub Emote";
            } else if (rewardId.equalsIgnoreCase("chosen_sub_emote_unlock")) {
                rewardTitle = "Choose an Emote to Unlock";
            } else if (rewardId.equalsIgnoreCase("chosen_modified_sub_emote_unlock")) {
                rewardTitle = "Modify a Single Emote";
            } else {
                rewardTitle = rewardId;
            }

            // LAST_REDEEM_USER is shared with handleCustomRewardRedeem, so it holds whichever kind
            // of redemption came last.
            StateStore.getInstance().set(StateKeys.LAST_REDEEM_USER.key, userName);

            // Automatic rewards carry user text in message.text, unlike custom rewards which use
            // user_input; getJSONObject throws if message is not an object.
            if (jsonEvent.has("message")) {
                userInput = jsonEvent.getJSONObject("message").optString("text");
            }

            // Written even when no message arrived, so an empty input replaces the previous redeem
            // input.
            StateStore.getInstance().set(StateKeys.LAST_REDEEM_INPUT.key, userInput);

            EventData eventData = new EventData();
            eventData.put(EventFields.REDEEM_USER_ID.key, userId);
            eventData.put(EventFields.REDEEM_USER_LOGIN.key, userLogin);
            eventData.put(EventFields.REDEEM_USER_NAME.key, userName);
            eventData.put(EventFields.REDEEM_USER_INPUT.key, userInput);
            eventData.put(EventFields.REDEEM_REWARD_ID.key, rewardId);
            eventData.put(EventFields.REDEEM_REWARD_TITLE.key, rewardTitle);
            // Automatic rewards carry no prompt here, so the prompt field is present but empty.
            eventData.put(EventFields.REDEEM_REWARD_PROMPT.key, "");
            // Numbers are stored as text; a missing channel_points shows as "-1".
            eventData.put(EventFields.REDEEM_REWARD_COST.key, "" + cost);

            // -- LEGACY EVENT COMPATIBILITY
            eventData.put(EventFields.LEGACY_REDEEM_USER_LOGIN.key, userLogin);
            // The legacy keys repeat the same values so older listeners keep working off this one
            // map.
            eventData.put(EventFields.LEGACY_REDEEM_USER_NAME.key, userName);
            eventData.put(EventFields.LEGACY_REDEEM_TITLE.key, rewardTitle);
            eventData.put(EventFields.LEGACY_REDEEM_COST.key, "" + cost);
            eventData.put(EventFields.LEGACY_REDEEM_INPUT.key, userInput);
            // Here the legacy reward field holds the reward type id, whereas
            // handleCustomRewardRedeem puts the reward title there.
            eventData.put(EventFields.LEGACY_REDEEM_REWARD.key, rewardId);

            // Same key and target as the custom redeem's V2 post, so a listener of
            // CustomRewardRedeemedV2Event receives both automatic and custom redemptions.
            EventBus.getInstance().post(new KeyedEvent("CustomRewardRedeemedV2Event",
                    RewardRedeemTarget.INSTANCE, eventData)); //$NON-NLS-1$

            // The log reads its values back from the map, so it shows exactly what was posted.
            Logger.getInstance().info("Twitch",
                    "Default Reward Triggered (id = " + eventData.get(EventFields.REDEEM_REWARD_ID.key) + ")\n" + //$NON-NLS-1$
                    "          Reward Title: " + eventData.get(EventFields.REDEEM_REWARD_TITLE.key) + "\n" + //$NON-NLS-1$
                    "          User Name:    " + eventData.get(EventFields.REDEEM_USER_NAME.key)); //$NON-NLS-1$

            // LEGACY EVENT ################
            try {
                // The legacy post comes after the V2 post; a failure here is logged and does not
                // undo or block the V2 event already sent.
                ChannelPointsLegacyEvent event = new ChannelPointsLegacyEvent(userName, rewardTitle);
                event.setEventType("ON_TWITCH_CHANNEL_POINT_REDEEM_EVENT");
                event.setEventData(eventData);
                EventBus.getInstance().post(event); //$NON-NLS-1$
            } catch (Exception e) {
                Logger.getInstance().error("Twitch", "Failed to trigger old event for channel points");
            }
        }
    }

    /**
     * Handles channel.subscribe: stores the last subscriber, fills the sub fields, then posts a
     * legacy NewSubscriptionEvent and a targeted SubscriptionEvent with the same map. Each post
     * has its own empty catch, so a failure in the first does not stop the second.
     */
    private void handleSubscribe(JSONObject jsonEvent) {
        EventData eventData = new EventData();

        String userId = jsonEvent.optString("user_id", "");
        String userLogin = jsonEvent.optString("user_login", "");
        String userName = jsonEvent.optString("user_name", "");
        // The tier string is stored as given; parseTier below turns it into the number the event
        // objects carry.
        String tier = jsonEvent.optString("tier", "");
        boolean isGift = jsonEvent.optBoolean("is_gift", false);
        int tierNum = 0;
        // An empty or missing tier skips parseTier and leaves tierNum at 0.
        if ((tier != null) && (!tier.isEmpty())) {
            tierNum = TwitchApi.parseTier(tier);
        }

        // Written before either event is posted.
        StateStore.getInstance().set(StateKeys.LAST_SUBSCRIBER.key, userName);

        // Sub type code sent to both events: 3 for a gifted sub, 1 otherwise. Example: is_gift
        // true gives SUB_TYPE "3" and SUB_IS_GIFT "1"; false gives "1" and "0".
        int subType = isGift ? 3 : 1;
        String giftSub = isGift ? "1" : "0";
        eventData.put(EventFields.SUB_IS_GIFT.key, giftSub);
        eventData.put(EventFields.SUB_TIER.key, tier);
        eventData.put(EventFields.SUB_TYPE.key, "" + subType);
        eventData.put(EventFields.SUB_USER_NAME.key, userName);
        eventData.put(EventFields.SUB_USER_LOGIN.key, userLogin);
        eventData.put(EventFields.SUB_USER_ID.key, userId);

        // LEGACY EVENT ################
        // Check the legacy handler, using the legacy event values
        try {
            // The payload fields read here hold no gifter, so the legacy event gets the fixed text
            // "Unknown Gifter".
            NewSubscriptionEvent newSubscriptionEvent = new NewSubscriptionEvent("Unknown Gifter", userName, subType, tierNum);
            newSubscriptionEvent.setEventType("ON_TWITCH_NEW_SUB_EVENT");
            newSubscriptionEvent.setEventData(eventData);
            EventBus.getInstance().post(newSubscriptionEvent); //$NON-NLS-1$
        } catch (Exception e) {
        }

        // NEW 'KEY' BASED EVENT ####################################
        // Targeted subscription event
        try {
            // The targeted event carries the raw gift flag as well as the sub type code.
            SubscriptionEvent subscriptionEvent = new SubscriptionEvent(userName, subType, tierNum, isGift);
            subscriptionEvent.setTarget(SubscribeTarget.INSTANCE);
            subscriptionEvent.setEventData(eventData);
            EventBus.getInstance().post(subscriptionEvent); //$NON-NLS-1$
        } catch (Exception e) {
        }

        // Appends " (Gift)" to the log text for gifted subs only.
        String gift = isGift ? " (Gift)" : "";
        Logger.getInstance().info("Twitch", "New Subscription" + gift + " from " + userName + " (Tier = " + tierNum + ") "); //$NON-NLS-1$
    }

    /**
     * Called when a custom reward definition is added, updated or removed. The task handed to
     * TwitchApi.scheduleReload posts a ReconnectEvent when it runs; when, and whether repeated
     * changes merge into one run, is decided by scheduleReload.
     */
    private void scheduleEventSubRefresh(JSONObject jsonEvent) {
        // Custom reward definitions changed: hand a reload task to the API
        TwitchApi.scheduleReload(new TimerTask() {
            @Override
            public void run() {
                // Reconnecting means a new session and a fresh welcome, which repeats the whole
                // subscription list.
                EventBus.getInstance().post(new ReconnectEvent());
            }
        });
    }

    /**
     * Online and offline post the same key and target and differ only in the isLive value, "0"
     * here. The field key is a plain string, not an EventFields constant.
     */
    private void handleStreamOffline(JSONObject jsonEvent) {
        EventData eventData = new EventData();
        eventData.put("isLive", "0");
        EventBus.getInstance().post(new KeyedEvent("StreamOnlineOfflineEvent",
                StreamStatusTarget.INSTANCE, eventData));

    }

    /**
     * Counterpart of handleStreamOffline with isLive "1"; the event payload itself is not read.
     */
    private void handleStreamOnline(JSONObject jsonEvent) {
        EventData eventData = new EventData();
        eventData.put("isLive", "1");
        EventBus.getInstance().post(new KeyedEvent("StreamOnlineOfflineEvent",
                StreamStatusTarget.INSTANCE, eventData));
    }

    /**
     * Handles a shoutout this channel gives: the to_broadcaster fields name the channel that was
     * shouted out and are stored under the created-shoutout keys.
     */
    private void handleShoutoutCreate(JSONObject jsonEvent) {
        EventData eventData = new EventData();
        String userId = jsonEvent.optString("to_broadcaster_user_id", "");
        String userLogin = jsonEvent.optString("to_broadcaster_user_login", "");
        String userName = jsonEvent.optString("to_broadcaster_user_name", "");

        eventData.put(EventFields.SHOUTOUT_CREATED_USER_ID.key, userId);
        eventData.put(EventFields.SHOUTOUT_CREATED_USER_LOGIN.key, userLogin);
        eventData.put(EventFields.SHOUTOUT_CREATED_USER_NAME.key, userName);

        // Make sure to queue the event
        EventBus.getInstance().post(new KeyedEvent("ShoutoutCreatedEvent",
                ShoutoutCreateTarget.INSTANCE, eventData)); //$NON-NLS-1$
    }

    /**
     * Handles custom channel point rewards with three posts from one reading of the event: the
     * shared V2 keyed event, a CustomRewardRedeemedEvent with its own CUSTOM_ keys, and a legacy
     * event whose map holds both legacy and V2 keys. Nothing happens when reward is missing.
     */
    private void handleCustomRewardRedeem(JSONObject jsonEvent) {
        if (jsonEvent.has("reward")) {
            String userId = jsonEvent.optString("user_id", "");
            String userLogin = jsonEvent.optString("user_login", "");
            String userName = jsonEvent.optString("user_name", "");
            // Custom rewards carry user text in user_input, not in message.text as automatic
            // rewards do.
            String userInput = jsonEvent.optString("user_input", "");
            JSONObject rewardEvent = jsonEvent.getJSONObject("reward");
            // Missing reward id, title or prompt become "Unknown" and a missing cost becomes -1.
            String rewardId = rewardEvent.optString("id", "Unknown");
            String rewardTitle = rewardEvent.optString("title", "Unknown");
            String rewardPrompt = rewardEvent.optString("prompt", "Unknown");
            int cost = rewardEvent.optInt("cost", -1);

            // These state keys are shared with automatic rewards, so they reflect the most recent
            // redemption of either kind.
            StateStore.getInstance().set(StateKeys.LAST_REDEEM_USER.key, userName);
            StateStore.getInstance().set(StateKeys.LAST_REDEEM_INPUT.key, userInput);

            EventData eventData = new EventData();
            eventData.put(EventFields.REDEEM_USER_ID.key, userId);
            eventData.put(EventFields.REDEEM_USER_LOGIN.key, userLogin);
            eventData.put(EventFields.REDEEM_USER_NAME.key, userName);
            eventData.put(EventFields.REDEEM_USER_INPUT.key, userInput);
            eventData.put(EventFields.REDEEM_REWARD_ID.key, rewardId);
            eventData.put(EventFields.REDEEM_REWARD_TITLE.key, rewardTitle);
            eventData.put(EventFields.REDEEM_REWARD_PROMPT.key, rewardPrompt);
            eventData.put(EventFields.REDEEM_REWARD_COST.key, "" + cost);

            // NEW 'KEY' BASED EVENT ####################################
            // Default redeem event
            EventBus.getInstance().post(new KeyedEvent("CustomRewardRedeemedV2Event",
                    RewardRedeemTarget.INSTANCE, eventData)); //$NON-NLS-1$

            Logger.getInstance().info("Twitch",
                    "Custom Reward Triggered (id = " + eventData.get(EventFields.REDEEM_REWARD_ID.key) + ")\n" + //$NON-NLS-1$
                    "          Reward Title:          " + eventData.get(EventFields.REDEEM_REWARD_TITLE.key) + "\n" + //$NON-NLS-1$
                    "          User Input:  " + eventData.get(EventFields.REDEEM_USER_INPUT.key) + "\n" + //$NON-NLS-1$
                    "          User Name:  " + eventData.get(EventFields.REDEEM_USER_NAME.key)); //$NON-NLS-1$

            // A second map is built because this target reads different keys; the values are the
            // same as in the V2 map.
            EventData customEventData = new EventData();
            customEventData.put(EventFields.CUSTOM_REDEEM_USER_ID.key, userId);
            customEventData.put(EventFields.CUSTOM_REDEEM_USER_LOGIN.key, userLogin);
            customEventData.put(EventFields.CUSTOM_REDEEM_USER_NAME.key, userName);
            customEventData.put(EventFields.CUSTOM_REDEEM_USER_INPUT.key, userInput);
            customEventData.put(EventFields.CUSTOM_REDEEM_REWARD_ID.key, rewardId);
            customEventData.put(EventFields.CUSTOM_REDEEM_REWARD_TITLE.key, rewardTitle);
            customEventData.put(EventFields.CUSTOM_REDEEM_REWARD_PROMPT.key, rewardPrompt);
            customEventData.put(EventFields.CUSTOM_REDEEM_REWARD_COST.key, "" + cost);

            // NEW 'KEY' BASED EVENT ####################################
            // This triggers a target event and provides additional information
            // that can be used to distinguish between multiple reward events.
            EventBus.getInstance().post(new KeyedEvent("CustomRewardRedeemedEvent",
                    CustomRewardRedeemTarget.INSTANCE, customEventData)); //$NON-NLS-1$

            // LEGACY EVENT ################
            // Check the legacy handler, using the legacy event values
            EventData legacyEventData = new EventData();
            // The legacy map is also separate from the V2 map, so listeners of one event cannot
            // alter the data seen by another.
            legacyEventData.put(EventFields.LEGACY_REDEEM_USER_LOGIN.key, userLogin);
            legacyEventData.put(EventFields.LEGACY_REDEEM_USER_NAME.key, userName);
            legacyEventData.put(EventFields.LEGACY_REDEEM_TITLE.key, rewardTitle);
            legacyEventData.put(EventFields.LEGACY_REDEEM_COST.key, "" + cost);
            legacyEventData.put(EventFields.LEGACY_REDEEM_INPUT.key, userInput);
            // Unlike the automatic-reward handler, the legacy reward field holds the title here,
            // not the reward id.
            legacyEventData.put(EventFields.LEGACY_REDEEM_REWARD.key, rewardTitle);
            // Adding same values as the v2 events
            legacyEventData.put(EventFields.REDEEM_USER_ID.key, userId);
            legacyEventData.put(EventFields.REDEEM_USER_LOGIN.key, userLogin);
            legacyEventData.put(EventFields.REDEEM_USER_NAME.key, userName);
            legacyEventData.put(EventFields.REDEEM_USER_INPUT.key, userInput);
            legacyEventData.put(EventFields.REDEEM_REWARD_ID.key, rewardId);
            legacyEventData.put(EventFields.REDEEM_REWARD_TITLE.key, rewardTitle);
            legacyEventData.put(EventFields.REDEEM_REWARD_PROMPT.key, rewardPrompt);
            legacyEventData.put(EventFields.REDEEM_REWARD_COST.key, "" + cost);

            // This legacy post is not wrapped in a try, so an exception from it leaves this method
            // after the two keyed events were already posted.
            ChannelPointsLegacyEvent event = new ChannelPointsLegacyEvent(userName, rewardTitle);
            event.setEventType("ON_TWITCH_CHANNEL_POINT_REDEEM_EVENT");
            event.setEventData(legacyEventData);
            EventBus.getInstance().post(event); //$NON-NLS-1$
        }
    }

    /**
     * Handles channel.subscription.end: copies user and tier fields, with is_gift flattened to "1"
     * or "0", and posts one keyed event; no state key is changed.
     */
    private void handleSubscriptionEnd(JSONObject jsonEvent) {
        String userId = jsonEvent.optString("user_id", "");
        String userLogin = jsonEvent.optString("user_login", "");
        String userName = jsonEvent.optString("user_name", "");
        String tier = jsonEvent.optString("tier", "");
        boolean isGift = jsonEvent.optBoolean("is_gift", false);
        String isGiftStr = isGift ? "1" : "0";

        EventData eventData = new EventData();
        eventData.put(EventFields.SUB_END_USER_ID.key, userId);
        eventData.put(EventFields.SUB_END_USER_LOGIN.key, userLogin);
        eventData.put(EventFields.SUB_END_USER_NAME.key, userName);
        eventData.put(EventFields.SUB_END_TIER.key, tier);
        eventData.put(EventFields.SUB_END_IS_GIFT.key, isGiftStr);

        EventBus.getInstance().post(new KeyedEvent("SubscriptionEndEvent",
                SubscriptionEndTarget.INSTANCE, eventData)); //$NON-NLS-1$

        Logger.getInstance().info("Twitch", userName + "'s subscription Ended "); //$NON-NLS-1$
    }

    /**
     * Handles shoutouts received from another channel; a missing viewer_count is stored and logged
     * as -1.
     */
    private void handleShoutout(JSONObject jsonEvent) {
        String fromBroadcasterId = jsonEvent.optString("from_broadcaster_user_id", "");
        String fromBroadcasterLogin = jsonEvent.optString("from_broadcaster_user_login", "");
        String fromBroadcasterName = jsonEvent.optString("from_broadcaster_user_name", "");
        int viewerCount = jsonEvent.optInt("viewer_count", -1);
        String startedAt = jsonEvent.optString("started_at", "");

        EventData eventData = new EventData();
        eventData.put(EventFields.SHOUTOUT_USER_ID.key, fromBroadcasterId);
        eventData.put(EventFields.SHOUTOUT_USER_LOGIN.key, fromBroadcasterLogin);
        eventData.put(EventFields.SHOUTOUT_USER_NAME.key, fromBroadcasterName);
        eventData.put(EventFields.SHOUTOUT_STARTED_AT.key, startedAt);
        eventData.put(EventFields.SHOUTOUT_VIEWER_COUNT.key, "" + viewerCount);

        // Trigger a target event
        EventBus.getInstance().post(new KeyedEvent("ShoutOutEvent",
                ShoutoutTarget.INSTANCE, eventData)); //$NON-NLS-1$
        Logger.getInstance().info("Twitch", "Shout Out from " + fromBroadcasterName + " with " + viewerCount + " viewers.");
    }

    /**
     * Handles ad breaks: the requester fields may be empty for automatic breaks since optString
     * falls back to "". The event timestamp is stored as the start time and a missing duration
     * becomes -1.
     */
    private void handleAdBreak(JSONObject jsonEvent) {
        String userId = jsonEvent.optString("requester_user_id", "");
        String userLogin = jsonEvent.optString("requester_user_login", "");
        String userName = jsonEvent.optString("requester_user_name", "");
        int duration = jsonEvent.optInt("duration_seconds", -1);
        String startedAt = jsonEvent.optString("timestamp", "");
        String isAuto = jsonEvent.optBoolean("is_automatic", false) ? "1" : "0";

        EventData eventData = new EventData();
        eventData.put(EventFields.AD_BREAK_REQUESTER_ID.key, userId);
        eventData.put(EventFields.AD_BREAK_REQUESTER_LOGIN.key, userLogin);
        eventData.put(EventFields.AD_BREAK_REQUESTER_NAME.key, userName);
        eventData.put(EventFields.AD_BREAK_STARTED_AT.key, startedAt);
        eventData.put(EventFields.AD_BREAK_DURATION.key, "" + duration);
        eventData.put(EventFields.AD_BREAK_IS_AUTOMATIC.key, isAuto);

        EventBus.getInstance().post(new KeyedEvent("AdBreakEvent",
                AdBreakTarget.INSTANCE, eventData)); //$NON-NLS-1$
        Logger.getInstance().info("Twitch", "Ad Break started of " + duration + " seconds by " + userName);
    }

    /**
     * Handles both raid subscriptions. Fields are copied as given, so for a raid this channel
     * sends, the "from" side is this channel; only a raid it receives sets LAST_RAIDER.
     */
    private void handleRaid(JSONObject jsonEvent) {
        String toBroadcasterId = jsonEvent.optString("to_broadcaster_user_id", "");
        String toBroadcasterLogin = jsonEvent.optString("to_broadcaster_user_login", "");
        String toBroadcasterName = jsonEvent.optString("to_broadcaster_user_name", "");
        String fromBroadcasterId = jsonEvent.optString("from_broadcaster_user_id", "");
        String fromBroadcasterLogin = jsonEvent.optString("from_broadcaster_user_login", "");
        String fromBroadcasterName = jsonEvent.optString("from_broadcaster_user_name", "");

        // Viewer count is kept as text and defaults to "0" when missing.
        String viewerCount = "" + jsonEvent.optInt("viewers", 0);

        // Incoming only when the to_broadcaster id equals the own user id exactly. Example: own id
        // "42" and to id "42" stores the from name and viewer count as last raider; for a raid
        // this channel sends, to id differs and state is untouched.
        boolean incoming = toBroadcasterId.equals(TwitchApi.getUserId());
        if (incoming) {
            StateStore.getInstance().set(StateKeys.LAST_RAIDER.key, fromBroadcasterName);
            StateStore.getInstance().set(StateKeys.LAST_RAID_VIEWERS.key, viewerCount);
        }

        EventData eventData = new EventData();
        eventData.put(EventFields.RAID_FROM_ID.key, fromBroadcasterId);
        eventData.put(EventFields.RAID_FROM_LOGIN.key, fromBroadcasterLogin);
        eventData.put(EventFields.RAID_FROM_NAME.key, fromBroadcasterName);
        eventData.put(EventFields.RAID_TO_ID.key, toBroadcasterId);
        eventData.put(EventFields.RAID_TO_LOGIN.key, toBroadcasterLogin);
        eventData.put(EventFields.RAID_TO_NAME.key, toBroadcasterName);
        eventData.put(EventFields.RAID_VIEWERS.key, viewerCount);

        Logger.getInstance().info("Twitch", (incoming ? "Incoming" : "Outgoing") + " Raid ");
        Logger.getInstance().info("Twitch", "    from " + fromBroadcasterLogin + " (id=" + fromBroadcasterId + ") (name=" + fromBroadcasterName + ")");
        Logger.getInstance().info("Twitch", "    to   " + toBroadcasterLogin + " (id=" + toBroadcasterId + ") (name=" + toBroadcasterName + ")");
        Logger.getInstance().info("Twitch", "    Viewers count: " + viewerCount);
        // The raw event JSON is logged too, for checking the direction logic against the payload.
        Logger.getInstance().info("Twitch", "    Raw Message: " + jsonEvent.toString());

        // LEGACY EVENT ################
        RaidEvent raidEvent = new RaidEvent(fromBroadcasterName, viewerCount);
        raidEvent.setEventType("ON_TWITCH_NEW_RAID_EVENT");
        raidEvent.setEventData(eventData);
        EventBus.getInstance().post(raidEvent); //$NON-NLS-1$
    }

    /**
     * Handles channel.cheer: fills the cheer fields, updates the last cheerer state, and posts a
     * CheerEvent. A missing bits value becomes -1 everywhere, in the map, the state and the event.
     */
    private void handleCheer(JSONObject jsonEvent) {
        String userId = jsonEvent.optString("user_id", "");
        String userLogin = jsonEvent.optString("user_login", "");
        String userName = jsonEvent.optString("user_name", "");
        String message = jsonEvent.optString("message", "");
        int bits = jsonEvent.optInt("bits", -1);
        String isAnonymous = jsonEvent.optBoolean("is_anonymous", false) ? "1" : "0";

        EventData eventData = new EventData();

        // Anonymous cheers have their id, login and name replaced before anything is stored, so
        // LAST_CHEERER and the event both get the anonymous name placeholder.
        if (isAnonymous.equalsIgnoreCase("1")) {
            userId = "Anonymous ID";
            userLogin = "Anonymous Login";
            userName = "Anonymous Name";
        }

        eventData.put(EventFields.CHEER_USER_ID.key, userId);
        eventData.put(EventFields.CHEER_USER_LOGIN.key, userLogin);
        eventData.put(EventFields.CHEER_USER_NAME.key, userName);
        eventData.put(EventFields.CHEER_BITS.key, "" + bits);
        eventData.put(EventFields.CHEER_MESSAGE.key, message);
        eventData.put(EventFields.CHEER_IS_ANONYMOUS.key, isAnonymous);

        StateStore.getInstance().set(StateKeys.LAST_CHEERER.key, userName);
        StateStore.getInstance().set(StateKeys.LAST_CHEER_BITS.key, "" + bits);
        try {
            // A blank cheer message leaves LAST_CHEER_MESSAGE as it was, so after a silent cheer
            // that key can still hold an earlier cheer's text while LAST_CHEERER names the new
            // one.
            if (!message.isBlank()) StateStore.getInstance().set(StateKeys.LAST_CHEER_MESSAGE.key, message);
        } catch (Exception e) {
        }

        // The event gets the possibly replaced name plus the bits count; setEventType labels it
        // for the legacy handlers.
        CheerEvent cheerEvent = new CheerEvent(userName, bits);
        cheerEvent.setEventData(eventData);
        cheerEvent.setEventType("ON_TWITCH_BITS_EVENT");
        EventBus.getInstance().post(cheerEvent); //$NON-NLS-1$

        Logger.getInstance().info("Twitch", userName + " cheered with " + bits + " bits");
    }

    /**
     * Handles channel.ban: moderator and target user fields, reason, times and a "1"/"0" permanent
     * flag go into one keyed event; no state key changes.
     */
    private void handleBan(JSONObject jsonEvent) {
        String moderatorUserId = jsonEvent.optString("moderator_user_id", "");
        String moderatorUserLogin = jsonEvent.optString("moderator_user_login", "");
        String moderatorUserName = jsonEvent.optString("moderator_user_name", "");
        String userId = jsonEvent.optString("user_id", "");
        String userLogin = jsonEvent.optString("user_login", "");
        String userName = jsonEvent.optString("user_name", "");
        String reason = jsonEvent.optString("reason", "");
        String bannedAt = jsonEvent.optString("banned_at", "");
        String endsAt = jsonEvent.optString("ends_at", "");
        // is_permanent counts as false when missing, giving "0".
        String isPermanent = jsonEvent.optBoolean("is_permanent", false) ? "1" : "0";

        EventData eventData = new EventData();
        eventData.put(EventFields.BAN_MODERATOR_ID.key, moderatorUserId);
        eventData.put(EventFields.BAN_MODERATOR_LOGIN.key, moderatorUserLogin);
        eventData.put(EventFields.BAN_MODERATOR_NAME.key, moderatorUserName);
        eventData.put(EventFields.BAN_USER_ID.key, userId);
        eventData.put(EventFields.BAN_USER_LOGIN.key, userLogin);
        eventData.put(EventFields.BAN_USER_NAME.key, userName);
        eventData.put(EventFields.BAN_REASON.key, reason);
        eventData.put(EventFields.BAN_BANNED_AT.key, bannedAt);
        eventData.put(EventFields.BAN_ENDS_AT.key, endsAt);
        eventData.put(EventFields.BAN_IS_PERMANENT.key, isPermanent);

        EventBus.getInstance().post(new KeyedEvent("ChannelBanEvent",
                BanTarget.INSTANCE, eventData)); //$NON-NLS-1$

        Logger.getInstance().info("Twitch", moderatorUserName + " banned " + userName + " because of reason: " + reason);
    }

    /**
     * Unban reuses the BAN_ field keys and BanTarget under a different event key, and fills only
     * the moderator and user fields, so reason, times and the permanent flag are absent from its
     * map.
     */
    private void handleUnban(JSONObject jsonEvent) {
        String moderatorUserId = jsonEvent.optString("moderator_user_id", "");
        String moderatorUserLogin = jsonEvent.optString("moderator_user_login", "");
        String moderatorUserName = jsonEvent.optString("moderator_user_name", "");
        String userId = jsonEvent.optString("user_id", "");
        String userLogin = jsonEvent.optString("user_login", "");
        String userName = jsonEvent.optString("user_name", "");

        EventData eventData = new EventData();
        eventData.put(EventFields.BAN_MODERATOR_ID.key, moderatorUserId);
        eventData.put(EventFields.BAN_MODERATOR_LOGIN.key, moderatorUserLogin);
        eventData.put(EventFields.BAN_MODERATOR_NAME.key, moderatorUserName);
        eventData.put(EventFields.BAN_USER_ID.key, userId);
        eventData.put(EventFields.BAN_USER_LOGIN.key, userLogin);
        eventData.put(EventFields.BAN_USER_NAME.key, userName);

        EventBus.getInstance().post(new KeyedEvent("ChannelUnbanEvent",
                BanTarget.INSTANCE, eventData)); //$NON-NLS-1$

        Logger.getInstance().info("Twitch", moderatorUserName + " unbanned " + userName);
    }

    /**
     * Shared reader for the three poll events. It expects bits_voting, channel_points_voting and
     * choices in the event. The choices array is turned into one string by ChoiceSerializer using
     * TwitchApi.pollChoiceFormat, and its length becomes the choice count.
     */
    private EventData parsePoll(JSONObject jsonEvent) {
        String id = jsonEvent.optString("id", "");
        String title = jsonEvent.optString("title", "");
        String startedAt = jsonEvent.optString("started_at", "");
        String endsAt = jsonEvent.optString("ends_at", "");

        JSONObject bitsVotingJson = jsonEvent.optJSONObject("bits_voting");
        String bitsIsEnabled = "0";
        String bitsAmountPerVote = "1";
        // When a voting block lacks is_enabled its values stay at disabled ("0") and 1 per vote;
        // when present, a missing amount_per_vote also gives 1.
        if (bitsVotingJson.has("is_enabled")) {
            bitsIsEnabled = bitsVotingJson.optBoolean("is_enabled", false) ? "1" : "0";
            bitsAmountPerVote = "" + bitsVotingJson.optInt("amount_per_vote", 1);
        }

        JSONObject channelPointsVotingJson = jsonEvent.optJSONObject("channel_points_voting");
        String cpIsEnabled = "0";
        String cpAmountPerVote = "1";
        if (channelPointsVotingJson.has("is_enabled")) {
            cpIsEnabled = channelPointsVotingJson.optBoolean("is_enabled", false) ? "1" : "0";
            cpAmountPerVote = "" + channelPointsVotingJson.optInt("amount_per_vote", 1);
        }

        JSONArray choicesJson = jsonEvent.optJSONArray("choices");
        // The count comes from the array length, so an empty choices array gives "0".
        int choicesCount = choicesJson.length();

        EventData eventData = new EventData();
        eventData.put(EventFields.POLL_ID.key, id);
        eventData.put(EventFields.POLL_TITLE.key, title);
        eventData.put(EventFields.POLL_STARTED_AT.key, startedAt);
        eventData.put(EventFields.POLL_ENDS_AT.key, endsAt);
        eventData.put(EventFields.POLL_CHOICE_COUNT.key, "" + choicesCount);

        eventData.put(EventFields.POLL_CHOICES.key,
                new ChoiceSerializer(choicesJson, TwitchApi.pollChoiceFormat).toString());

        eventData.put(EventFields.POLL_BITS_ENABLED.key, bitsIsEnabled);
        eventData.put(EventFields.POLL_BITS_PER_VOTE.key, bitsAmountPerVote);
        eventData.put(EventFields.POLL_CHANNEL_POINTS_ENABLED.key, cpIsEnabled);
        eventData.put(EventFields.POLL_CHANNEL_POINTS_PER_VOTE.key, cpAmountPerVote);

        return eventData;
    }

    /**
     * Begin, progress and end share parsePoll and differ only in the event key and the log header.
     */
    private void handlePollBegin(JSONObject jsonEvent) {
        EventData eventData = parsePoll(jsonEvent);

        EventBus.getInstance().post(new KeyedEvent("PollBeginEvent",
                PollTarget.INSTANCE, eventData)); //$NON-NLS-1$

        Logger.getInstance().info("Twitch",
                "Poll Begin (id = " + eventData.get(EventFields.POLL_ID.key) + ")\n" + //$NON-NLS-1$
                "          Title:          " + eventData.get(EventFields.POLL_TITLE.key) + "\n" + //$NON-NLS-1$
                "          Choice count:  " + eventData.get(EventFields.POLL_CHOICE_COUNT.key)); //$NON-NLS-1$
    }

    private void handlePollProgress(JSONObject jsonEvent) {
        EventData eventData = parsePoll(jsonEvent);

        EventBus.getInstance().post(new KeyedEvent("PollProgressEvent",
                PollTarget.INSTANCE, eventData)); //$NON-NLS-1$

        Logger.getInstance().info("Twitch",
                "Poll Progress (id = " + eventData.get(EventFields.POLL_ID.key) + ")\n" + //$NON-NLS-1$
                "          Title:          " + eventData.get(EventFields.POLL_TITLE.key) + "\n" + //$NON-NLS-1$
                "          Choice count:  " + eventData.get(EventFields.POLL_CHOICE_COUNT.key)); //$NON-NLS-1$
    }

    private void handlePollEnd(JSONObject jsonEvent) {
        EventData eventData = parsePoll(jsonEvent);

        EventBus.getInstance().post(new KeyedEvent("PollEndEvent",
                PollTarget.INSTANCE, eventData)); //$NON-NLS-1$

        Logger.getInstance().info("Twitch",
                "Poll End (id = " + eventData.get(EventFields.POLL_ID.key) + ")\n" + //$NON-NLS-1$
                "          Title:          " + eventData.get(EventFields.POLL_TITLE.key) + "\n" + //$NON-NLS-1$
                "          Choice count:  " + eventData.get(EventFields.POLL_CHOICE_COUNT.key)); //$NON-NLS-1$
    }

    /**
     * Shared reader for the four prediction events; outcomes must be present as an array. A
     * missing title becomes "Unknown Prediction Title" and missing times become "".
     */
    private EventData parsePrediction(JSONObject jsonEvent) {
        String id = jsonEvent.optString("id", "");
        String title = jsonEvent.optString("title", "Unknown Prediction Title");
        String startedAt = jsonEvent.optString("started_at", "");
        String locksAt = jsonEvent.optString("locks_at", "");
        String lockedAt = jsonEvent.optString("locked_at", "");
        String outcomeId = jsonEvent.optString("winning_outcome_id", "-1");

        JSONArray outcomesJson = jsonEvent.optJSONArray("outcomes");
        // The outcome count is the array length; the outcomes are serialized by ChoiceSerializer
        // with TwitchApi.predictionOutcomeFormat.
        int outcomeCount = outcomesJson.length();

        EventData eventData = new EventData();
        eventData.put(EventFields.PREDICTION_ID.key, id);
        eventData.put(EventFields.PREDICTION_TITLE.key, title);
        eventData.put(EventFields.PREDICTION_STARTED_AT.key, startedAt);
        eventData.put(EventFields.PREDICTION_LOCKS_AT.key, locksAt);
        eventData.put(EventFields.PREDICTION_LOCKED_AT.key, lockedAt);
        eventData.put(EventFields.PREDICTION_OUTCOME_COUNT.key, "" + outcomeCount);

        eventData.put(EventFields.PREDICTION_OUTCOMES.key,
                new ChoiceSerializer(outcomesJson, TwitchApi.predictionOutcomeFormat).toString());

        return eventData;
    }

    /**
     * Begin, progress, lock and end share parsePrediction and differ only in event key and log
     * header.
     */
    private void handlePredictionBegin(JSONObject jsonEvent) {
        EventData eventData = parsePrediction(jsonEvent);

        EventBus.getInstance().post(new KeyedEvent("PredictionBeginEvent",
                PredictionTarget.INSTANCE, eventData)); //$NON-NLS-1$

        Logger.getInstance().info("Twitch",
                "Prediction Begin (id = " + eventData.get(EventFields.PREDICTION_ID.key) + ")\n" + //$NON-NLS-1$
                "          Title:          " + eventData.get(EventFields.PREDICTION_TITLE.key) + "\n" + //$NON-NLS-1$
                "          Outcome count:  " + eventData.get(EventFields.PREDICTION_OUTCOME_COUNT.key)); //$NON-NLS-1$
    }

    private void handlePredictionProgress(JSONObject jsonEvent) {
        EventData eventData = parsePrediction(jsonEvent);

        EventBus.getInstance().post(new KeyedEvent("PredictionProgressEvent",
                PredictionTarget.INSTANCE, eventData)); //$NON-NLS-1$

        Logger.getInstance().info("Twitch",
                "Prediction Progress (id = " + eventData.get(EventFields.PREDICTION_ID.key) + ")\n" + //$NON-NLS-1$
                "          Title:          " + eventData.get(EventFields.PREDICTION_TITLE.key) + "\n" + //$NON-NLS-1$
                "          Outcome count:  " + eventData.get(EventFields.PREDICTION_OUTCOME_COUNT.key)); //$NON-NLS-1$
    }

    private void handlePredictionLock(JSONObject jsonEvent) {
        EventData eventData = parsePrediction(jsonEvent);

        EventBus.getInstance().post(new KeyedEvent("PredictionLockEvent",
                PredictionTarget.INSTANCE, eventData)); //$NON-NLS-1$

        Logger.getInstance().info("Twitch",
                "Prediction Lock (id = " + eventData.get(EventFields.PREDICTION_ID.key) + ")\n" + //$NON-NLS-1$
                "          Title:          " + eventData.get(EventFields.PREDICTION_TITLE.key) + "\n" + //$NON-NLS-1$
                "          Outcome count:  " + eventData.get(EventFields.PREDICTION_OUTCOME_COUNT.key)); //$NON-NLS-1$
    }

    private void handlePredictionEnd(JSONObject jsonEvent) {
        EventData eventData = parsePrediction(jsonEvent);

        EventBus.getInstance().post(new KeyedEvent("PredictionEndEvent",
                PredictionTarget.INSTANCE, eventData)); //$NON-NLS-1$

        Logger.getInstance().info("Twitch",
                "Prediction End (id = " + eventData.get(EventFields.PREDICTION_ID.key) + ")\n" + //$NON-NLS-1$
                "          Title:          " + eventData.get(EventFields.PREDICTION_TITLE.key) + "\n" + //$NON-NLS-1$
                "          Outcome count:  " + eventData.get(EventFields.PREDICTION_OUTCOME_COUNT.key)); //$NON-NLS-1$
    }

    /**
     * Handles a single charity donation: copies charity and donor fields, turns the amount into a
     * number and a display string, and posts one keyed event. Without an amount object both amount
     * fields keep their defaults, "0.0" and "".
     */
    private void handleCharityDonation(JSONObject jsonEvent) {
        String charityName = jsonEvent.optString("charity_name");
        String charityDescription = jsonEvent.optString("charity_description");
        String charityLogo = jsonEvent.optString("charity_logo");
        String charityWebsite = jsonEvent.optString("charity_website");
        String userId = jsonEvent.optString("user_id");
        String userLogin = jsonEvent.optString("user_login");
        String userName = jsonEvent.optString("user_name");

        String amountStr = "";
        double originalValue = 0;

        JSONObject amount = jsonEvent.optJSONObject("amount");

        if (amount != null) {
            String currency = amount.optString("currency", "?");
            // A missing value becomes 1 and missing decimal_places becomes 2, so an amount object
            // with neither field yields 0.01.
            int value = amount.optInt("value", 1);
            int decimals = amount.optInt("decimal_places", 2);

            try {
                // Calculate the AMOUNT value
                originalValue = value / Math.pow(10, decimals);
                DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
                // The decimal separator is forced to '.', so the display string does not depend on
                // the machine's locale separator.
                symbols.setDecimalSeparator('.');

                // Create pattern to format amount value using the same amount as decimal values
                StringBuilder sb = new StringBuilder();
                // The pattern has exactly as many fraction zeros as decimal_places. Example: 2
                // builds "#0.00", so 12.34 formats as "12.34" and 5 as "5.00"; 0 builds "#0" with
                // no separator.
                sb.append("#0");
                if (decimals > 0) sb.append(".");
                for (int i = 0; i < decimals; i++) {
                    sb.append("0");
                }
                DecimalFormat df = new DecimalFormat(sb.toString(), symbols);
                // Grouping is turned off so 1234567.00 prints without thousands separators.
                df.setGroupingUsed(false);
                // Currency follows the number after a space, for example "12.34 EUR"; a missing
                // currency shows as "?".
                amountStr = df.format(originalValue) + " " + currency;
            } catch (Exception ex) {
                Logger.getInstance().error("Twitch", "|EventSub| Could not parse charity campaign current amount. " + ex.getMessage());
            }
        }

        EventData eventData = new EventData();
        eventData.put(EventFields.DONATION_CHARITY_NAME.key, charityName);
        eventData.put(EventFields.DONATION_CHARITY_DESCRIPTION.key, charityDescription);
        eventData.put(EventFields.DONATION_CHARITY_LOGO.key, charityLogo);
        eventData.put(EventFields.DONATION_CHARITY_WEBSITE.key, charityWebsite);
        eventData.put(EventFields.DONATION_USER_LOGIN.key, userLogin);
        eventData.put(EventFields.DONATION_USER_NAME.key, userName);
        eventData.put(EventFields.DONATION_USER_ID.key, userId);
        // The raw double goes out through string concatenation, so 12.34 becomes "12.34" and the
        // default 0 becomes "0.0".
        eventData.put(EventFields.DONATION_AMOUNT_VALUE.key, "" + originalValue);
        eventData.put(EventFields.DONATION_AMOUNT.key, amountStr);

        EventBus.getInstance().post(new KeyedEvent("CharityCampaignDonationEvent",
                CharityDonationTarget.INSTANCE, eventData)); //$NON-NLS-1$

        Logger.getInstance().info("Twitch",
                "Charity Donation!\n" + //$NON-NLS-1$
                "          User:           " + userName + "\n" + //$NON-NLS-1$
                "          Amount:         " + amountStr); //$NON-NLS-1$
    }

    /**
     * Shared reader for the charity campaign start, progress and stop events. current_amount and
     * target_amount are converted the same way as a donation amount, each in its own block so
     * their locals do not clash; either may be missing, leaving "" and 0.0.
     */
    private EventData parseCharityCampaign(JSONObject jsonEvent) {
        String charityName = jsonEvent.optString("charity_name");
        String charityDescription = jsonEvent.optString("charity_description");
        String charityLogo = jsonEvent.optString("charity_logo");
        String charityWebsite = jsonEvent.optString("charity_website");
        String startedAt = jsonEvent.optString("started_at");
        String stoppedAt = jsonEvent.optString("stopped_at");

        String currentAmountStr = "";
        double originalValue = 0;
        {
            JSONObject amount = jsonEvent.optJSONObject("current_amount");
            if (amount != null) {
                String currency = amount.optString("currency", "?");
                // Same defaults as a donation: value 1 and 2 decimal places, giving 0.01 when both
                // fields are missing.
                int value = amount.optInt("value", 1);
                int decimals = amount.optInt("decimal_places", 2);

                try {
                    // Calculate the AMOUNT value
                    originalValue = value / Math.pow(10, decimals);
                    DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
                    symbols.setDecimalSeparator('.');

                    // Create pattern to format amount value using the same amount as decimal values
                    StringBuilder sb = new StringBuilder();
                    sb.append("#0");
                    if (decimals > 0) sb.append(".");
                    for (int i = 0; i < decimals; i++) {
                        sb.append("0");
                    }
                    DecimalFormat df = new DecimalFormat(sb.toString(), symbols);
                    df.setGroupingUsed(false);
                    currentAmountStr = df.format(originalValue) + " " + currency;
                } catch (Exception ex) {
                    Logger.getInstance().error("Twitch", "|EventSub| Could not parse charity campaign current amount. " + ex.getMessage());
                }
            }
        }

        String targetAmountStr = "";
        double targetValue = 0;
        {
            // The target amount goes through the same scaling and pattern. Example: value 500000
            // with decimal_places 2 gives 5000.00 and the string "5000.00" plus the currency.
            JSONObject amount = jsonEvent.optJSONObject("target_amount");
            if (amount != null) {
                String currency = amount.optString("currency", "?");
                int value = amount.optInt("value", 1);
                int decimals = amount.optInt("decimal_places", 2);

                try {
                    // Calculate the AMOUNT value
                    targetValue = value / Math.pow(10, decimals);
                    DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
                    symbols.setDecimalSeparator('.');

                    // Create pattern to format amount value using the same amount as decimal values
                    StringBuilder sb = new StringBuilder();
                    sb.append("#0");
                    if (decimals > 0) sb.append(".");
                    for (int i = 0; i < decimals; i++) {
                        sb.append("0");
                    }

                    DecimalFormat df = new DecimalFormat(sb.toString(), symbols);
                    df.setGroupingUsed(false);
                    targetAmountStr = df.format(targetValue) + " " + currency;
                } catch (Exception ex) {
                    Logger.getInstance().error("Twitch", "|EventSub| Could not parse charity campaign target amount. " + ex.getMessage());
                }
            }
        }

        EventData eventData = new EventData();
        eventData.put(EventFields.CHARITY_NAME.key, charityName);
        eventData.put(EventFields.CHARITY_DESCRIPTION.key, charityDescription);
        eventData.put(EventFields.CHARITY_LOGO.key, charityLogo);
        eventData.put(EventFields.CHARITY_WEBSITE.key, charityWebsite);
        eventData.put(EventFields.CHARITY_STARTED_AT.key, startedAt);
        eventData.put(EventFields.CHARITY_STOPPED_AT.key, stoppedAt);
        // Both numeric values go out as Java double text, e.g. "12.34", and "0.0" when the amount
        // was missing or failed to parse.
        eventData.put(EventFields.CHARITY_CURRENT_VALUE.key, "" + originalValue);
        eventData.put(EventFields.CHARITY_CURRENT_AMOUNT.key, currentAmountStr);
        eventData.put(EventFields.CHARITY_TARGET_VALUE.key, "" + targetValue);
        eventData.put(EventFields.CHARITY_TARGET_AMOUNT.key, targetAmountStr);

        return eventData;
    }

    /**
     * Start and stop log name, logo, website and progress; progress logs only the name and
     * progress.
     */
    private void handleCharityBegin(JSONObject jsonEvent) {
        EventData eventData = parseCharityCampaign(jsonEvent);

        EventBus.getInstance().post(new KeyedEvent("CharityCampaignBeginEvent",
                CharityCampaignTarget.INSTANCE, eventData)); //$NON-NLS-1$

        Logger.getInstance().info("Twitch",
                "Charity Campaign Start\n" + //$NON-NLS-1$
                "          Name:         " + eventData.get(EventFields.CHARITY_NAME.key) + "\n" + //$NON-NLS-1$
                "          Logo:         " + eventData.get(EventFields.CHARITY_LOGO.key) + "\n" + //$NON-NLS-1$
                "          Website:      " + eventData.get(EventFields.CHARITY_WEBSITE.key) + "\n" + //$NON-NLS-1$
                "          Progress      " + eventData.get(EventFields.CHARITY_CURRENT_AMOUNT.key) + "/" + eventData.get(EventFields.CHARITY_TARGET_AMOUNT.key)); //$NON-NLS-1$
    }

    private void handleCharityProgress(JSONObject jsonEvent) {
        EventData eventData = parseCharityCampaign(jsonEvent);

        EventBus.getInstance().post(new KeyedEvent("CharityCampaignProgressEvent",
                CharityCampaignTarget.INSTANCE, eventData)); //$NON-NLS-1$

        Logger.getInstance().info("Twitch",
                "Charity Campaign Progress\n" + //$NON-NLS-1$
                "          Name:         " + eventData.get(EventFields.CHARITY_NAME.key) + "\n" + //$NON-NLS-1$
                "          Progress      " + eventData.get(EventFields.CHARITY_CURRENT_AMOUNT.key) + "/" + eventData.get(EventFields.CHARITY_TARGET_AMOUNT.key)); //$NON-NLS-1$
    }

    private void handleCharityEnd(JSONObject jsonEvent) {
        EventData eventData = parseCharityCampaign(jsonEvent);

        EventBus.getInstance().post(new KeyedEvent("CharityCampaignEndEvent",
                CharityCampaignTarget.INSTANCE, eventData)); //$NON-NLS-1$

        Logger.getInstance().info("Twitch",
                "Charity Campaign Stop\n" + //$NON-NLS-1$
                "          Name:         " + eventData.get(EventFields.CHARITY_NAME.key) + "\n" + //$NON-NLS-1$
                "          Logo:         " + eventData.get(EventFields.CHARITY_LOGO.key) + "\n" + //$NON-NLS-1$
                "          Website:      " + eventData.get(EventFields.CHARITY_WEBSITE.key) + "\n" + //$NON-NLS-1$
                "          Progress      " + eventData.get(EventFields.CHARITY_CURRENT_AMOUNT.key) + "/" + eventData.get(EventFields.CHARITY_TARGET_AMOUNT.key)); //$NON-NLS-1$
    }

    /**
     * Goal begin, progress and end read the same fields and differ only in the event key and log
     * header. A missing is_achieved counts as false, current_amount as 0 and target_amount as 1.
     */
    private void handleGoalBegin(JSONObject jsonEvent) {
        String goalType = jsonEvent.optString("type");
        String goalDesc = jsonEvent.optString("description");
        boolean isAchieved = jsonEvent.optBoolean("is_achieved");
        int current = jsonEvent.optInt("current_amount", 0);
        int target = jsonEvent.optInt("target_amount", 1);
        String startedAt = jsonEvent.optString("started_at");
        // ended_at is what the log labels "Expires at"; it is "" when missing.
        String endedAt = jsonEvent.optString("ended_at");

        EventData eventData = new EventData();
        eventData.put(EventFields.GOAL_TYPE.key, goalType);
        eventData.put(EventFields.GOAL_DESCRIPTION.key, goalDesc);
        eventData.put(EventFields.GOAL_IS_ACHIEVED.key, (isAchieved ? "1" : "0"));
        eventData.put(EventFields.GOAL_CURRENT_AMOUNT.key, "" + current);
        eventData.put(EventFields.GOAL_TARGET_AMOUNT.key, "" + target);
        eventData.put(EventFields.GOAL_STARTED_AT.key, startedAt);
        eventData.put(EventFields.GOAL_ENDED_AT.key, endedAt);

        EventBus.getInstance().post(new KeyedEvent("GoalBeginEvent",
                GoalTarget.INSTANCE, eventData)); //$NON-NLS-1$

        Logger.getInstance().info("Twitch",
                "Goal Start\n" + //$NON-NLS-1$
                "          Type:            " + goalType + "\n" + //$NON-NLS-1$
                "          Progress         " + current + "/" + target + "\n" + //$NON-NLS-1$
                "          Expires at:      " + endedAt); //$NON-NLS-1$
    }

    private void handleGoalProgress(JSONObject jsonEvent) {
        String goalType = jsonEvent.optString("type");
        String goalDesc = jsonEvent.optString("description");
        boolean isAchieved = jsonEvent.optBoolean("is_achieved");
        int current = jsonEvent.optInt("current_amount", 0);
        int target = jsonEvent.optInt("target_amount", 1);
        String startedAt = jsonEvent.optString("started_at");
        String endedAt = jsonEvent.optString("ended_at");

        EventData eventData = new EventData();
        eventData.put(EventFields.GOAL_TYPE.key, goalType);
        eventData.put(EventFields.GOAL_DESCRIPTION.key, goalDesc);
        eventData.put(EventFields.GOAL_IS_ACHIEVED.key, (isAchieved ? "1" : "0"));
        eventData.put(EventFields.GOAL_CURRENT_AMOUNT.key, "" + current);
        eventData.put(EventFields.GOAL_TARGET_AMOUNT.key, "" + target);
        eventData.put(EventFields.GOAL_STARTED_AT.key, startedAt);
        eventData.put(EventFields.GOAL_ENDED_AT.key, endedAt);

        EventBus.getInstance().post(new KeyedEvent("GoalProgressEvent",
                GoalTarget.INSTANCE, eventData)); //$NON-NLS-1$

        Logger.getInstance().info("Twitch",
                "Goal Progress\n" + //$NON-NLS-1$
                "          Type:            " + goalType + "\n" + //$NON-NLS-1$
                "          Progress         " + current + "/" + target + "\n" + //$NON-NLS-1$
                "          Expires at:      " + endedAt);//$NON-NLS-1$
    }

    private void handleGoalEnd(JSONObject jsonEvent) {
        String goalType = jsonEvent.optString("type");
        String goalDesc = jsonEvent.optString("description");
        boolean isAchieved = jsonEvent.optBoolean("is_achieved");
        int current = jsonEvent.optInt("current_amount", 0);
        int target = jsonEvent.optInt("target_amount", 1);
        String startedAt = jsonEvent.optString("started_at");
        String endedAt = jsonEvent.optString("ended_at");

        EventData eventData = new EventData();
        eventData.put(EventFields.GOAL_TYPE.key, goalType);
        eventData.put(EventFields.GOAL_DESCRIPTION.key, goalDesc);
        eventData.put(EventFields.GOAL_IS_ACHIEVED.key, (isAchieved ? "1" : "0"));
        eventData.put(EventFields.GOAL_CURRENT_AMOUNT.key, "" + current);
        eventData.put(EventFields.GOAL_TARGET_AMOUNT.key, "" + target);
        eventData.put(EventFields.GOAL_STARTED_AT.key, startedAt);
        eventData.put(EventFields.GOAL_ENDED_AT.key, endedAt);

        EventBus.getInstance().post(new KeyedEvent("GoalEndEvent",
                GoalTarget.INSTANCE, eventData)); //$NON-NLS-1$

        Logger.getInstance().info("Twitch",
                "Goal End\n" + //$NON-NLS-1$
                "          Type:            " + goalType + "\n" + //$NON-NLS-1$
                "          Progress         " + current + "/" + target + "\n" + //$NON-NLS-1$
                "          Expires at:      " + endedAt); //$NON-NLS-1$
    }

    /**
     * Hype train begin and progress read the same fields; numeric fields default to -1. Unlike
     * handleHypeTrainEnd, these two expect last_contribution and top_contributions to be present.
     */
    private void handleHypeTrainBegin(JSONObject jsonEvent) {
        int total = jsonEvent.optInt("total", -1);
        int progress = jsonEvent.optInt("progress", -1);
        int goal = jsonEvent.optInt("goal", -1);
        int level = jsonEvent.optInt("level", -1);
        String startTime = jsonEvent.optString("started_at");
        String endTime = jsonEvent.optString("expires_at");

        JSONArray contribArr = jsonEvent.optJSONArray("top_contributions");
        JSONObject contrib = jsonEvent.optJSONObject("last_contribution");
        // optString turns a numeric field into its text, so a numeric total still lands in the
        // joined string; each missing part becomes "-".
        String userId = contrib.optString("user_id", "-");
        String userLogin = contrib.optString("user_login", "-");
        String userName = contrib.optString("user_name", "-");
        String contribType = contrib.optString("type", "-");
        String contribTotal = contrib.optString("total", "-");
        // The last contributor is flattened as "user_id,user_login,user_name,type,total", with "-"
        // for any missing part. Example: "123,somelogin,SomeName,bits,500".
        String lastContributor = userId + "," + userLogin + "," + userName + "," + contribType + "," + contribTotal;

        EventData eventData = new EventData();
        eventData.put(EventFields.HYPE_TRAIN_TOTAL.key, "" + total);
        eventData.put(EventFields.HYPE_TRAIN_PROGRESS.key, "" + progress);
        eventData.put(EventFields.HYPE_TRAIN_GOAL.key, "" + goal);
        eventData.put(EventFields.HYPE_TRAIN_LEVEL.key, "" + level);
        eventData.put(EventFields.HYPE_TRAIN_STARTED_AT.key, startTime);
        eventData.put(EventFields.HYPE_TRAIN_EXPIRES_AT.key, endTime);
        eventData.put(EventFields.HYPE_TRAIN_LAST_CONTRIBUTION.key, lastContributor);
        // The top contributions go out as the array's raw JSON text, not flattened like the last
        // contribution.
        eventData.put(EventFields.HYPE_TRAIN_TOP_CONTRIBUTIONS.key, contribArr.toString());

        EventBus.getInstance().post(new KeyedEvent("HypeTrainBeginEvent",
                HypeTrainTarget.INSTANCE, eventData)); //$NON-NLS-1$

        Logger.getInstance().info("Twitch",
                "Hypetrain Start\n" + //$NON-NLS-1$
                "          Progress         " + progress + "/" + goal + " at level " + level + "\n" + //$NON-NLS-1$
                "          Total:           " + total + "\n" + //$NON-NLS-1$
                "          Expires at:      " + endTime); //$NON-NLS-1$
    }

    /**
     * Same reading as handleHypeTrainBegin, posted under the progress key.
     */
    private void handleHypeTrainProgress(JSONObject jsonEvent) {
        int total = jsonEvent.optInt("total", -1);
        int progress = jsonEvent.optInt("progress", -1);
        int goal = jsonEvent.optInt("goal", -1);
        int level = jsonEvent.optInt("level", -1);
        String startTime = jsonEvent.optString("started_at");
        String endTime = jsonEvent.optString("expires_at");

        JSONArray contribArr = jsonEvent.optJSONArray("top_contributions");
        JSONObject contrib = jsonEvent.optJSONObject("last_contribution");
        String userId = contrib.optString("user_id", "-");
        String userLogin = contrib.optString("user_login", "-");
        String userName = contrib.optString("user_name", "-");
        String contribType = contrib.optString("type", "-");
        String contribTotal = contrib.optString("total", "-");
        // Same five-part comma format as the begin handler, so listeners parse one layout for
        // both.
        String lastContributor = userId + "," + userLogin + "," + userName + "," + contribType + "," + contribTotal;

        EventData eventData = new EventData();
        eventData.put(EventFields.HYPE_TRAIN_TOTAL.key, "" + total);
        eventData.put(EventFields.HYPE_TRAIN_PROGRESS.key, "" + progress);
        eventData.put(EventFields.HYPE_TRAIN_GOAL.key, "" + goal);
        eventData.put(EventFields.HYPE_TRAIN_LEVEL.key, "" + level);
        eventData.put(EventFields.HYPE_TRAIN_STARTED_AT.key, startTime);
        eventData.put(EventFields.HYPE_TRAIN_EXPIRES_AT.key, endTime);
        eventData.put(EventFields.HYPE_TRAIN_LAST_CONTRIBUTION.key, lastContributor);
        eventData.put(EventFields.HYPE_TRAIN_TOP_CONTRIBUTIONS.key, contribArr.toString());

        EventBus.getInstance().post(new KeyedEvent("HypeTrainProgressEvent",
                HypeTrainTarget.INSTANCE, eventData)); //$NON-NLS-1$

        Logger.getInstance().info("Twitch",
                "Hypetrain Progress\n" + //$NON-NLS-1$
                "          Progress         " + progress + "/" + goal + " at level " + level + "\n" + //$NON-NLS-1$
                "          Total:           " + total + "\n" + //$NON-NLS-1$
                "          Expires at:      " + endTime); //$NON-NLS-1$
    }

    /**
     * End of a hype train: same fields as begin, but a missing last_contribution is allowed.
     */
    private void handleHypeTrainEnd(JSONObject jsonEvent) {
        int total = jsonEvent.optInt("total", -1);
        int progress = jsonEvent.optInt("progress", -1);
        int goal = jsonEvent.optInt("goal", -1);
        int level = jsonEvent.optInt("level", -1);
        String startTime = jsonEvent.optString("started_at");
        String endTime = jsonEvent.optString("expires_at");

        JSONArray contribArr = jsonEvent.optJSONArray("top_contributions");

        // Default used when last_contribution is absent: five "-" parts in the same comma layout,
        // so a listener parsing five parts still gets five.
        String lastContributor = "-,-,-,-,-";
        JSONObject contrib = jsonEvent.optJSONObject("last_contribution");
        if (contrib != null) {
            String userId = contrib.optString("user_id", "-");
            String userLogin = contrib.optString("user_login", "-");
            String userName = contrib.optString("user_name", "-");
            String contribType = contrib.optString("type", "-");
            String contribTotal = contrib.optString("total", "-");
            lastContributor = userId + "," + userLogin + "," + userName + "," + contribType + "," + contribTotal;
        }

        EventData eventData = new EventData();
        eventData.put(EventFields.HYPE_TRAIN_TOTAL.key, "" + total);
        eventData.put(EventFields.HYPE_TRAIN_PROGRESS.key, "" + progress);
        eventData.put(EventFields.HYPE_TRAIN_GOAL.key, "" + goal);
        eventData.put(EventFields.HYPE_TRAIN_LEVEL.key, "" + level);
        eventData.put(EventFields.HYPE_TRAIN_STARTED_AT.key, startTime);
        eventData.put(EventFields.HYPE_TRAIN_EXPIRES_AT.key, endTime);
        eventData.put(EventFields.HYPE_TRAIN_LAST_CONTRIBUTION.key, lastContributor);
        eventData.put(EventFields.HYPE_TRAIN_TOP_CONTRIBUTIONS.key, contribArr.toString());

        EventBus.getInstance().post(new KeyedEvent("HypeTrainEndEvent",
                HypeTrainTarget.INSTANCE, eventData)); //$NON-NLS-1$

        // The end log shows only the final level and total.
        Logger.getInstance().info("Twitch",
                "Hypetrain End\n" + //$NON-NLS-1$
                "          End Level        " + level + "\n" + //$NON-NLS-1$
                "          Total:           " + total); //$NON-NLS-1$
    }

    /**
     * Handles channel.update: copies title, language and category, and joins
     * content_classification_labels with commas, e.g. ["a","b"] becomes "a,b" and an empty array
     * "". Labels must be present as an array of strings; getString throws on a non-string element.
     */
    private void handleChannelUpdate(JSONObject jsonEvent) {
        String title = jsonEvent.optString("title");
        String language = jsonEvent.optString("language");
        String categoryId = jsonEvent.optString("category_id");
        String categoryName = jsonEvent.optString("category_name");

        JSONArray classificationLabels = jsonEvent.optJSONArray("content_classification_labels");
        StringJoiner sj = new StringJoiner(",");
        for (int i = 0; i < classificationLabels.length(); i++) {
            sj.add(classificationLabels.getString(i));
        }
        String classifications = sj.toString();

        EventData eventData = new EventData();
        eventData.put(EventFields.CHANNEL_TITLE.key, title);
        eventData.put(EventFields.CHANNEL_LANGUAGE.key, language);
        eventData.put(EventFields.CHANNEL_CATEGORY_ID.key, categoryId);
        eventData.put(EventFields.CHANNEL_CATEGORY_NAME.key, categoryName);
        eventData.put(EventFields.CHANNEL_CLASSIFICATIONS.key, classifications);

        // Posted with the two-argument KeyedEvent constructor, without a target, unlike the other
        // keyed events here.
        EventBus.getInstance().post(new KeyedEvent("ChannelUpdateEvent",
                eventData)); //$NON-NLS-1$

        Logger.getInstance().info("Twitch",
                "Channel Info Updated\n" + //$NON-NLS-1$
                "          Title:           " + title + "\n" + //$NON-NLS-1$
                "          Language:        " + language + "\n" + //$NON-NLS-1$
                "          Category Id:     " + categoryId + "\n" + //$NON-NLS-1$
                "          Category Name:   " + categoryName + "\n" + //$NON-NLS-1$
                "          Classifications: " + classifications); //$NON-NLS-1$
    }

    /**
     * Applies the four change-detecting chat modes first, then subscriber mode. Subscriber mode is
     * written to state and posted on every settings update, changed or not, while the other four
     * post only on a change or when no earlier value is stored.
     */
    private void handleChatSettings(JSONObject jsonEvent) {
        this.applyFollowerMode(jsonEvent);
        this.applyEmoteMode(jsonEvent);
        this.applySlowMode(jsonEvent);
        this.applyUniqueChatMode(jsonEvent);

        // A missing subscriber_mode counts as off and is stored as "Off".
        boolean isNow = jsonEvent.optBoolean("subscriber_mode", false);
        StateStore.getInstance().set(EventFields.SUBSCRIBER_MODE.stateKey, (isNow ? "On" : "Off"));

        EventBus.getInstance().post(new SubscriberModeEvent(isNow)); //$NON-NLS-1$
        Logger.getInstance().info("Twitch", "Channel Setting Updated - Subscriber Mode: " + isNow);
    }

    /**
     * Posts a UniqueChatModeEvent only when the new value differs from the stored one, or when
     * nothing is stored yet, which forces a first event. Example: stored "Off" and
     * unique_chat_mode true stores "On" and posts; stored "On" and true changes nothing.
     */
    private void applyUniqueChatMode(JSONObject jsonEvent) {
        boolean isNow = jsonEvent.optBoolean("unique_chat_mode", false);
        StateValue stored = StateStore.getInstance().get(EventFields.UNIQUE_CHAT_MODE.stateKey);

        if (stored != null) {
            // The comparison ignores case, so "on" and "ON" both count as on.
            boolean isBefore = stored.getValue().equalsIgnoreCase("On");
            if (isNow != isBefore) {
                // State is written before the event is posted, so the next update compares against
                // this new value.
                StateStore.getInstance().set(EventFields.UNIQUE_CHAT_MODE.stateKey, (isNow ? "On" : "Off"));
                EventBus.getInstance().post(new UniqueChatModeEvent(isNow)); //$NON-NLS-1$
                Logger.getInstance().info("Twitch", "Channel Setting Updated - Unique Chat Mode: " + isNow);
            }
        } else {
            // First update with no stored value: the value is stored and posted with a "(forced)"
            // log line.
            StateStore.getInstance().set(EventFields.UNIQUE_CHAT_MODE.stateKey, (isNow ? "On" : "Off"));
            EventBus.getInstance().post(new UniqueChatModeEvent(isNow)); //$NON-NLS-1$
            Logger.getInstance().info("Twitch", "Channel Setting Updated (forced) - Unique Chat Mode: " + isNow);
        }
    }

    /**
     * Same change check as unique chat mode, on slow_mode and the SLOW_MODE state key; the stored
     * text is compared without regard to case.
     */
    private void applySlowMode(JSONObject jsonEvent) {
        boolean isNow = jsonEvent.optBoolean("slow_mode", false);
        StateValue stored = StateStore.getInstance().get(EventFields.SLOW_MODE.stateKey);

        if (stored != null) {
            boolean isBefore = stored.getValue().equalsIgnoreCase("On");
            if (isNow != isBefore) {
                StateStore.getInstance().set(EventFields.SLOW_MODE.stateKey, (isNow ? "On" : "Off"));
                EventBus.getInstance().post(new SlowModeEvent(isNow)); //$NON-NLS-1$
                Logger.getInstance().info("Twitch", "Channel Setting Updated - Slow Mode: " + isNow);
            }
        } else {
            StateStore.getInstance().set(EventFields.SLOW_MODE.stateKey, (isNow ? "On" : "Off"));
            EventBus.getInstance().post(new SlowModeEvent(isNow)); //$NON-NLS-1$
            Logger.getInstance().info("Twitch", "Channel Setting Updated (forced) - Slow Mode: " + isNow);
        }
    }

    /**
     * Same change check, on emote_mode and the EMOTE_MODE state key.
     */
    private void applyEmoteMode(JSONObject jsonEvent) {
        boolean isNow = jsonEvent.optBoolean("emote_mode", false);
        StateValue stored = StateStore.getInstance().get(EventFields.EMOTE_MODE.stateKey);

        if (stored != null) {
            boolean isBefore = stored.getValue().equalsIgnoreCase("On");
            if (isNow != isBefore) {
                StateStore.getInstance().set(EventFields.EMOTE_MODE.stateKey, (isNow ? "On" : "Off"));
                EventBus.getInstance().post(new EmoteModeEvent(isNow)); //$NON-NLS-1$
                Logger.getInstance().info("Twitch", "Channel Setting Updated - Emote Mode: " + isNow);
            }
        } else {
            StateStore.getInstance().set(EventFields.EMOTE_MODE.stateKey, (isNow ? "On" : "Off"));
            EventBus.getInstance().post(new EmoteModeEvent(isNow)); //$NON-NLS-1$
            Logger.getInstance().info("Twitch", "Channel Setting Updated (forced) - Emote Mode: " + isNow);
        }
    }

    /**
     * Same change check, on follower_mode and the FOLLOWER_MODE state key; only the on/off flag is
     * read, not any follow duration.
     */
    private void applyFollowerMode(JSONObject jsonEvent) {
        boolean isNow = jsonEvent.optBoolean("follower_mode", false);
        StateValue stored = StateStore.getInstance().get(EventFields.FOLLOWER_MODE.stateKey);

        if (stored != null) {
            boolean isBefore = stored.getValue().equalsIgnoreCase("On");
            if (isNow != isBefore) {
                StateStore.getInstance().set(EventFields.FOLLOWER_MODE.stateKey, (isNow ? "On" : "Off"));
                EventBus.getInstance().post(new FollowerModeEvent(isNow)); //$NON-NLS-1$
                Logger.getInstance().info("Twitch", "Channel Setting Updated - Follower Mode: " + isNow);
            }
        } else {
            StateStore.getInstance().set(EventFields.FOLLOWER_MODE.stateKey, (isNow ? "On" : "Off"));
            EventBus.getInstance().post(new FollowerModeEvent(isNow)); //$NON-NLS-1$
            Logger.getInstance().info("Twitch", "Channel Setting Updated (forced) - Follower Mode: " + isNow);
        }
    }

    /**
     * Handles channel.follow: stores the follower name as LAST_FOLLOWER before posting, logs the
     * raw event, then posts a targeted FollowEvent carrying id, login and name.
     */
    private void handleFollow(JSONObject jsonEvent) {
        String userId = jsonEvent.optString("user_id");
        String userLogin = jsonEvent.optString("user_login");
        String userName = jsonEvent.optString("user_name");

        // A missing user_name stores "", replacing the previous last follower.
        StateStore.getInstance().set(StateKeys.LAST_FOLLOWER.key, userName);

        EventData eventData = new EventData();
        eventData.put(EventFields.FOLLOW_USER_LOGIN.key, userLogin);
        eventData.put(EventFields.FOLLOW_USER_NAME.key, userName);
        eventData.put(EventFields.FOLLOW_USER_ID.key, userId);

        Logger.getInstance().info("Twitch", "Received Twitch Follow event: " + jsonEvent.toString());

        // Make sure to queue the event
        FollowEvent eventObj = new FollowEvent(userName);
        eventObj.setEventData(eventData);
        // The target tells the bus which listeners receive this follow; the event map carries the
        // three user fields.
        eventObj.setTarget(FollowTarget.INSTANCE);
        EventBus.getInstance().post(eventObj);
    }
}
