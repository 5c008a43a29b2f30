/*
 * Opens one EventSubSocket against the TwitchStub for the whole class and copies the subscriptions
 * it made on welcome. The tests then push notifications of each type through the stub and check
 * the posted events: their values, eventType, target, data fields and the state they write. Tests
 * share the socket, the session and the fixture's events list, so each check looks up the latest
 * matching event rather than counting from zero. The last test feeds the EventSubMessage samples
 * straight to onMessage.
 */
package app.twitch;

import static app.twitch.TwitchFixture.awaitLog;
import static app.twitch.TwitchFixture.event;
import static app.twitch.TwitchFixture.events;
import static app.twitch.TwitchFixture.keyed;
import static app.twitch.TwitchFixture.state;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.state.StateKeys;
import app.integrations.twitch.events.ChannelPointsLegacyEvent;
import app.integrations.twitch.events.CheerEvent;
import app.integrations.twitch.events.FollowEvent;
import app.integrations.twitch.events.KeyedEvent;
import app.integrations.twitch.events.NewSubscriptionEvent;
import app.integrations.twitch.events.RaidEvent;
import app.integrations.twitch.events.SlowModeEvent;
import app.integrations.twitch.events.SubscriberModeEvent;
import app.integrations.twitch.events.SubscriptionEvent;
import app.integrations.twitch.events.TwitchEvent;
import app.integrations.twitch.events.WhisperEvent;
import app.integrations.twitch.targets.CustomRewardRedeemTarget;
import app.integrations.twitch.targets.FollowTarget;
import app.integrations.twitch.targets.RewardRedeemTarget;
import app.integrations.twitch.targets.SubscribeTarget;

import java.util.List;
import java.util.stream.Collectors;

import javax.websocket.Session;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import twitch.TwitchStub;

/**
 * The EventSub jobs: a real socket subscribed at the stand-in, notifications sent through it.
 */
class EventSubSocketTest {

	static TwitchStub stub;
	static EventSubSocket socket;
	static Session session;
	/**
	 * List.copyOf takes an immutable snapshot after the welcome, so later revokes cannot change
	 * what the first test counts.
	 */
	static List<JSONObject> subscriptions;

	@BeforeAll
	static void connect() throws Exception {
		stub = TwitchFixture.startStub();
		socket = new EventSubSocket();
		// Gives the stub-side session whose id every subscription's transport must carry.
		session = TwitchFixture.subscribedSession(stub);
		subscriptions = List.copyOf(TwitchStub.subscriptions(session));
	}

	/**
	 * Event bodies use single-quoted strings and unquoted keys, which org.json's parser accepts.
	 */
	static void notify(String type, String event) {
		TwitchFixture.notify(stub, type, event);
	}

	@Test
	void welcomeSubscribesEveryTypeWithItsSessionVersionAndCondition() {
		// 39 type-and-condition pairs; channel.raid alone gives two of them.
		assertEquals(39, subscriptions.size());
		for (JSONObject subscription : subscriptions) {
			assertEquals(session.getId(), subscription.getJSONObject("transport").getString("session_id"));
			String type = subscription.getString("type");
			// Only these three types ask for version 2; every other type must ask for version 1.
			String version = type.equals("channel.update") || type.equals("channel.follow")
					|| type.equals("channel.channel_points_automatic_reward_redemption.add") ? "2" : "1";
			assertEquals(version, subscription.getString("version"), type);
		}
		// Raids are subscribed in both directions, to and from the broadcaster, which
		// raidsReceivedAndSent relies on.
		assertEquals("[{\"to_broadcaster_user_id\":\"1337\"}, {\"from_broadcaster_user_id\":\"1337\"}]",
				conditions("channel.raid"));
		// channel.follow also names a moderator, here the same user id 1337.
		assertEquals("[{\"broadcaster_user_id\":\"1337\",\"moderator_user_id\":\"1337\"}]", conditions("channel.follow"));
		// Whispers are conditioned on user_id instead of a broadcaster id.
		assertEquals("[{\"user_id\":\"1337\"}]", conditions("user.whisper.message"));
		// The distinct count equals the size, so no type and condition pair is subscribed twice.
		assertEquals(39, subscriptions.stream().map(s -> s.getString("type") + s.get("condition")).distinct().count());
	}

	/**
	 * Lists the conditions of one type in subscription order, for example two entries for
	 * channel.raid.
	 */
	static String conditions(String type) {
		return subscriptions.stream().filter(s -> s.getString("type").equals(type))
				.map(s -> s.getJSONObject("condition").toString()).collect(Collectors.toList()).toString();
	}

	@Test
	void revocationIsLoggedWithStatusAndType() {
		// revoke returns how many subscriptions of that type it revoked; exactly one is expected.
		assertEquals(1, stub.revoke("channel.channel_points_custom_reward.remove"));
		// The warning gives the revocation status, an arrow, then the type, and the text must
		// match word for word.
		awaitLog("[WARN] Twitch: Twitch EventSub subscriptions have partly be revoked: authorization_revoked -> "
				+ "channel.channel_points_custom_reward.remove");
	}

	@Test
	void followSetsLastFollowerAndPostsFollowEvent() {
		notify("channel.follow", "{user_id:'501',user_login:'fan',user_name:'Fan',broadcaster_user_id:'1337'}");
		// The null eventType matches FollowEvent, whose constructor never sets one.
		FollowEvent follow = event(FollowEvent.class, null);
		assertEquals(List.of("Fan"), follow.getValues());
		assertEquals(FollowTarget.INSTANCE, follow.getTarget());
		// EventData keeps insertion order, so the map prints login, name and id in the order the
		// socket put them.
		assertEquals("{follow_user_login=fan, follow_user_name=Fan, follow_user_id=501}", follow.getEventData().toString());
		assertEquals("Fan", state(StateKeys.LAST_FOLLOWER.key));
	}

	@Test
	void subscribeAndSubscriptionEnd() {
		notify("channel.subscribe", "{user_id:'41',user_login:'sub',user_name:'Sub',broadcaster_user_id:'1337',tier:'2000',is_gift:true}");
		// One subscribe notification posts two events: this legacy one keyed
		// ON_TWITCH_NEW_SUB_EVENT, and the SubscriptionEvent below.
		NewSubscriptionEvent legacy = event(NewSubscriptionEvent.class, "ON_TWITCH_NEW_SUB_EVENT");
		// is_gift true gives the gifter Unknown Gifter and subType 3; tier "2000" becomes 2, as
		// parseTier maps it.
		assertEquals(List.of("Unknown Gifter", "Sub", 3, 2), legacy.getValues());
		SubscriptionEvent subscription = event(SubscriptionEvent.class, null);
		assertEquals(List.of("Sub", 3, 2, true), subscription.getValues());
		assertEquals(SubscribeTarget.INSTANCE, subscription.getTarget());
		// Booleans are stored in event data as "1" or "0", here "1" for is_gift true.
		assertEquals("1", subscription.getEventData().get(EventFields.SUB_IS_GIFT.key));
		assertEquals("Sub", state(StateKeys.LAST_SUBSCRIBER.key));

		notify("channel.subscription.end", "{user_id:'42',user_login:'old',user_name:'Old',broadcaster_user_id:'1337',tier:'1000',is_gift:false}");
		// subscription.end arrives as a KeyedEvent keyed SubscriptionEndEvent, whose target prints
		// as SubscriptionEndTarget.
		assertEquals("SubscriptionEndTarget", event(KeyedEvent.class, "SubscriptionEndEvent").getTarget().toString());
		assertEquals("Old", keyed("SubscriptionEndEvent", EventFields.SUB_END_USER_NAME));
		// is_gift false is stored as "0".
		assertEquals("0", keyed("SubscriptionEndEvent", EventFields.SUB_END_IS_GIFT));
	}

	@Test
	void parseTierReadsTheThreeTiers() {
		// "1000", "2000" and "3000" give 1, 2 and 3, in that order.
		assertEquals(List.of(1, 2, 3), List.of(TwitchApi.parseTier("1000"), TwitchApi.parseTier("2000"), TwitchApi.parseTier("3000")));
	}

	@Test
	void chatNotificationsSetGifterAndRecipient() {
		// The common chatter fields with message text hi; each notice below appends its
		// notice_type and its own detail object.
		String chatter = "broadcaster_user_id:'1337',chatter_user_id:'11',chatter_user_name:'Giver',message:{text:'hi'},system_message:'sys',";
		notify("channel.chat.notification", "{" + chatter + "chatter_is_anonymous:false,notice_type:'sub_gift',"
				+ "sub_gift:{sub_tier:'1000',duration_months:1,cumulative_total:5,recipient_user_name:'Lucky'}}");
		// A sub_gift takes the recipient from recipient_user_name and makes the chatter, Giver,
		// the last gifter.
		assertEquals("Lucky", keyed("ChatNotificationsSubEvent", EventFields.NOTIFY_RECIPIENT_NAME));
		assertEquals("Giver", state(StateKeys.LAST_GIFTER.key));
		assertEquals("Lucky", state(StateKeys.LAST_GIFT_RECIPIENT.key));

		notify("channel.chat.notification", "{" + chatter + "chatter_is_anonymous:true,notice_type:'community_sub_gift',"
				+ "community_sub_gift:{id:'g1',total:5,sub_tier:'1000'}}");
		// community_sub_gift passes its total of 5 into NOTIFY_GIFT_TOTAL.
		assertEquals("5", keyed("ChatNotificationsSubEvent", EventFields.NOTIFY_GIFT_TOTAL));
		// chatter_is_anonymous true replaces the chatter id in the data and writes Anonymouse User
		// Login as the gifter state.
		assertEquals("Anonymous User ID", keyed("ChatNotificationsSubEvent", EventFields.NOTIFY_CHATTER_ID));
		assertEquals("Anonymouse User Login", state(StateKeys.LAST_GIFTER.key));

		notify("channel.chat.notification", "{" + chatter + "chatter_is_anonymous:false,notice_type:'resub',"
				+ "resub:{cumulative_months:10,streak_months:4,sub_plan:'2000',is_gift:true,gifter_is_anonymous:true}}");
		// A gifted resub with an anonymous gifter puts Anonymouse User Name in both the data and
		// the gifter state, and makes the chatter Giver the recipient.
		assertEquals("10", keyed("ChatNotificationsSubEvent", EventFields.NOTIFY_CUMULATIVE_MONTHS));
		assertEquals("Anonymouse User Name", keyed("ChatNotificationsSubEvent", EventFields.NOTIFY_GIFTER_NAME));
		assertEquals("Anonymouse User Name", state(StateKeys.LAST_GIFTER.key));
		assertEquals("Giver", state(StateKeys.LAST_GIFT_RECIPIENT.key));

		notify("channel.chat.notification", "{" + chatter + "chatter_is_anonymous:false,notice_type:'resub',"
				+ "resub:{cumulative_months:2,is_gift:false,gifter_is_anonymous:false,gifter_user_name:null}}");
		// cumulative_months 2 overwrites the earlier 10 in the newest event.
		assertEquals("2", keyed("ChatNotificationsSubEvent", EventFields.NOTIFY_CUMULATIVE_MONTHS));
		// A non-gift resub leaves gifter and recipient state as the previous notification set
		// them.
		assertEquals(List.of("Anonymouse User Name", "Giver"),
				List.of(state(StateKeys.LAST_GIFTER.key), state(StateKeys.LAST_GIFT_RECIPIENT.key)));

		notify("channel.chat.notification", "{" + chatter + "chatter_is_anonymous:false,notice_type:'sub',"
				+ "sub:{sub_plan:'1000',is_prime:true,duration_months:3}}");
		// is_prime true is written as "1", and the chatter name comes from chatter_user_name.
		assertEquals("1", keyed("ChatNotificationsSubEvent", EventFields.NOTIFY_IS_PRIME));
		assertEquals("Giver", keyed("ChatNotificationsSubEvent", EventFields.NOTIFY_CHATTER_NAME));

		// An announcement has no sub details and no anonymity flag.
		notify("channel.chat.notification", "{" + chatter + "notice_type:'announcement',announcement:{color:'BLUE'}}");
		KeyedEvent announcement = event(KeyedEvent.class, "ChatNotificationsSubEvent");
		assertEquals("announcement", announcement.getEventData().get(EventFields.NOTIFY_NOTICE_TYPE.key));
		assertEquals("hi", announcement.getEventData().get(EventFields.NOTIFY_MESSAGE.key));
		// No sub plan is put for an announcement, so get returns null rather than an empty string.
		assertNull(announcement.getEventData().get(EventFields.NOTIFY_SUB_PLAN.key));
	}

	@Test
	void cheersNamedAndAnonymousKeepTheLastMessage() {
		notify("channel.cheer", "{is_anonymous:false,user_id:'51',user_login:'ch',user_name:'Ch',broadcaster_user_id:'1337',message:'go go',bits:100}");
		// Cheers carry eventType ON_TWITCH_BITS_EVENT, with values name then bits as an Integer,
		// so 100 equals List.of's Integer 100.
		CheerEvent cheer = event(CheerEvent.class, "ON_TWITCH_BITS_EVENT");
		assertEquals(List.of("Ch", 100), cheer.getValues());
		assertEquals("Ch", state(StateKeys.LAST_CHEERER.key));

		// An anonymous cheer with null ids and a single-space message.
		notify("channel.cheer", "{is_anonymous:true,user_id:null,user_login:null,user_name:null,broadcaster_user_id:'1337',message:' ',bits:5}");
		CheerEvent anonymous = event(CheerEvent.class, "ON_TWITCH_BITS_EVENT");
		// The null user_name becomes Anonymous Name in the values.
		assertEquals(List.of("Anonymous Name", 5), anonymous.getValues());
		assertEquals("Anonymous ID", anonymous.getEventData().get(EventFields.CHEER_USER_ID.key));
		assertEquals("1", anonymous.getEventData().get(EventFields.CHEER_IS_ANONYMOUS.key));
		// The blank message leaves LAST_CHEER_MESSAGE at "go go", while the cheerer and bits
		// change to Anonymous Name and "5".
		assertEquals(List.of("Anonymous Name", "5", "go go"), List.of(state(StateKeys.LAST_CHEERER.key),
				state(StateKeys.LAST_CHEER_BITS.key), state(StateKeys.LAST_CHEER_MESSAGE.key)));
	}

	@Test
	void raidsReceivedAndSent() {
		notify("channel.raid", "{from_broadcaster_user_id:'61',from_broadcaster_user_login:'raider',from_broadcaster_user_name:'Raider',"
				+ "to_broadcaster_user_id:'1337',to_broadcaster_user_name:'streamer',viewers:42}");
		// An incoming raid posts a RaidEvent keyed ON_TWITCH_NEW_RAID_EVENT, with the viewer count
		// as the String "42", and sets the raider state.
		assertEquals(List.of("Raider", "42"), event(RaidEvent.class, "ON_TWITCH_NEW_RAID_EVENT").getValues());
		assertEquals(List.of("Raider", "42"), List.of(state(StateKeys.LAST_RAIDER.key), state(StateKeys.LAST_RAID_VIEWERS.key)));

		// An outgoing raid, sent from 1337 to another channel.
		notify("channel.raid", "{from_broadcaster_user_id:'1337',from_broadcaster_user_name:'streamer',"
				+ "to_broadcaster_user_id:'62',to_broadcaster_user_name:'Target',viewers:7}");
		// The outgoing raid's RaidEvent has no eventType, which tells it apart from the incoming
		// one.
		RaidEvent sent = event(RaidEvent.class, null);
		assertEquals("Target", sent.getEventData().get(EventFields.RAID_TO_NAME.key));
		// An outgoing raid leaves LAST_RAIDER at the earlier incoming raider.
		assertEquals("Raider", state(StateKeys.LAST_RAIDER.key));
	}

	@Test
	void customAndAutomaticRewardRedemptions() {
		// One custom redemption posts three events: the legacy ChannelPointsLegacyEvent,
		// CustomRewardRedeemedV2Event and CustomRewardRedeemedEvent.
		notify("channel.channel_points_custom_reward_redemption.add", "{id:'r1',broadcaster_user_id:'1337',user_id:'21',"
				+ "user_login:'viewer',user_name:'Viewer',user_input:'play it',reward:{id:'rw1',title:'Song',cost:300,prompt:'Pick'}}");
		ChannelPointsLegacyEvent legacy = event(ChannelPointsLegacyEvent.class, "ON_TWITCH_CHANNEL_POINT_REDEEM_EVENT");
		assertEquals(List.of("Viewer", "Song"), legacy.getValues());
		// The legacy data holds the reward title, Song.
		assertEquals("Song", legacy.getEventData().get(EventFields.LEGACY_REDEEM_REWARD.key));
		// The V2 event carries RewardRedeemTarget, while the older keyed event below carries
		// CustomRewardRedeemTarget.
		assertEquals(RewardRedeemTarget.INSTANCE, event(KeyedEvent.class, "CustomRewardRedeemedV2Event").getTarget());
		assertEquals("rw1", keyed("CustomRewardRedeemedV2Event", EventFields.REDEEM_REWARD_ID));
		assertEquals(CustomRewardRedeemTarget.INSTANCE, event(KeyedEvent.class, "CustomRewardRedeemedEvent").getTarget());
		// cost 300 is stored as the string "300".
		assertEquals("300", keyed("CustomRewardRedeemedEvent", EventFields.CUSTOM_REDEEM_REWARD_COST));
		// user_input "play it" becomes LAST_REDEEM_INPUT.
		assertEquals(List.of("Viewer", "play it"), List.of(state(StateKeys.LAST_REDEEM_USER.key), state(StateKeys.LAST_REDEEM_INPUT.key)));

		// An automatic reward has a type instead of a title, and a message object instead of
		// user_input.
		notify("channel.channel_points_automatic_reward_redemption.add", "{broadcaster_user_id:'1337',user_id:'22',"
				+ "user_login:'v2',user_name:'V2',reward:{type:'send_highlighted_message',channel_points:100},message:{text:'look'}}");
		ChannelPointsLegacyEvent automatic = event(ChannelPointsLegacyEvent.class, "ON_TWITCH_CHANNEL_POINT_REDEEM_EVENT");
		// The legacy values show a readable name for send_highlighted_message, while the data
		// keeps the raw type.
		assertEquals(List.of("V2", "Highlight My Message"), automatic.getValues());
		assertEquals("send_highlighted_message", automatic.getEventData().get(EventFields.LEGACY_REDEEM_REWARD.key));
		// channel_points 100 becomes the V2 event's cost.
		assertEquals("100", keyed("CustomRewardRedeemedV2Event", EventFields.REDEEM_REWARD_COST));
		// For automatic rewards, message.text fills the redeem input.
		assertEquals(List.of("V2", "look"), List.of(state(StateKeys.LAST_REDEEM_USER.key), state(StateKeys.LAST_REDEEM_INPUT.key)));
	}

	@Test
	void whisperPostsEventAndState() {
		notify("user.whisper.message", "{from_user_id:'31',from_user_login:'w',from_user_name:'W',to_user_id:'1337',whisper:{text:'psst'}}");
		WhisperEvent whisper = event(WhisperEvent.class, null);
		// whisper.text becomes the message value, after the sender name.
		assertEquals(List.of("W", "psst"), whisper.getValues());
		// The sender id from from_user_id stays in the event data.
		assertEquals("31", whisper.getEventData().get(EventFields.WHISPER_USER_ID.key));
		assertEquals(List.of("W", "psst"), List.of(state(StateKeys.LAST_WHISPER_USER.key), state(StateKeys.LAST_WHISPER_MESSAGE.key)));
	}

	@Test
	void streamOnlineAndOffline() {
		notify("stream.online", "{broadcaster_user_id:'1337',type:'live'}");
		// stream.online gives isLive "1" and stream.offline gives "0", both under the key
		// StreamOnlineOfflineEvent.
		assertEquals("1", event(KeyedEvent.class, "StreamOnlineOfflineEvent").getEventData().get("isLive"));
		notify("stream.offline", "{broadcaster_user_id:'1337'}");
		assertEquals("0", event(KeyedEvent.class, "StreamOnlineOfflineEvent").getEventData().get("isLive"));
	}

	@Test
	void shoutoutsAdBreakBanAndUnban() {
		notify("channel.shoutout.create", "{broadcaster_user_id:'1337',to_broadcaster_user_id:'71',to_broadcaster_user_name:'Friend'}");
		// A shoutout sent by the broadcaster is keyed ShoutoutCreatedEvent and records the
		// destination name.
		assertEquals("Friend", keyed("ShoutoutCreatedEvent", EventFields.SHOUTOUT_CREATED_USER_NAME));
		notify("channel.shoutout.receive", "{broadcaster_user_id:'1337',from_broadcaster_user_name:'Pal',viewer_count:9}");
		// A received shoutout is keyed ShoutOutEvent, and viewer_count 9 becomes "9".
		assertEquals("9", keyed("ShoutOutEvent", EventFields.SHOUTOUT_VIEWER_COUNT));
		assertEquals("ShoutoutTarget", event(KeyedEvent.class, "ShoutOutEvent").getTarget().toString());
		notify("channel.ad_break.begin", "{broadcaster_user_id:'1337',requester_user_name:'Mod',duration_seconds:60,is_automatic:true}");
		// duration_seconds 60 and is_automatic true are stored as "60" and "1".
		assertEquals(List.of("60", "1"), List.of(keyed("AdBreakEvent", EventFields.AD_BREAK_DURATION),
				keyed("AdBreakEvent", EventFields.AD_BREAK_IS_AUTOMATIC)));
		notify("channel.ban", "{broadcaster_user_id:'1337',user_name:'Troll',moderator_user_name:'Mod',reason:'spam',is_permanent:true}");
		// is_permanent true gives "1", next to the user name and the reason.
		assertEquals(List.of("Troll", "spam", "1"), List.of(keyed("ChannelBanEvent", EventFields.BAN_USER_NAME),
				keyed("ChannelBanEvent", EventFields.BAN_REASON), keyed("ChannelBanEvent", EventFields.BAN_IS_PERMANENT)));
		notify("channel.unban", "{broadcaster_user_id:'1337',user_name:'Troll',moderator_user_name:'Mod'}");
		// An unban reuses BanTarget and the ban moderator field.
		assertEquals("BanTarget", event(KeyedEvent.class, "ChannelUnbanEvent").getTarget().toString());
		assertEquals("Mod", keyed("ChannelUnbanEvent", EventFields.BAN_MODERATOR_NAME));
	}

	@Test
	void pollsAndPredictionsWriteTheirChoices() {
		// Both voting objects are present; channel_points_voting is empty.
		String poll = "{broadcaster_user_id:'1337',id:'p1',title:'Best?',bits_voting:{is_enabled:true,amount_per_vote:10},"
				+ "channel_points_voting:{},choices:[{title:'Yes',votes:3},{title:'No',votes:1}]}";
		for (String phase : List.of("begin", "progress", "end")) {
			// Builds PollBeginEvent, PollProgressEvent and PollEndEvent by capitalising the
			// phase's first letter.
			String key = "Poll" + Character.toUpperCase(phase.charAt(0)) + phase.substring(1) + "Event";
			notify("channel.poll." + phase, poll);
			// The choices match pollChoiceFormat applied to each choice and joined by ", ".
			assertEquals("Yes: 3 votes, No: 1 votes", keyed(key, EventFields.POLL_CHOICES));
			// Two choices; bits voting on gives "1" and 10 per vote; the empty
			// channel_points_voting object counts as off, "0".
			assertEquals(List.of("2", "1", "10", "0"), List.of(keyed(key, EventFields.POLL_CHOICE_COUNT),
					keyed(key, EventFields.POLL_BITS_ENABLED), keyed(key, EventFields.POLL_BITS_PER_VOTE),
					keyed(key, EventFields.POLL_CHANNEL_POINTS_ENABLED)));
		}
		String prediction = "{broadcaster_user_id:'1337',id:'q1',title:'Win?',outcomes:[{title:'Win',channel_points:500},{title:'Lose',channel_points:0}]}";
		// Predictions have a fourth phase, lock, keyed PredictionLockEvent.
		for (String phase : List.of("begin", "progress", "lock", "end")) {
			String key = "Prediction" + Character.toUpperCase(phase.charAt(0)) + phase.substring(1) + "Event";
			notify("channel.prediction." + phase, prediction);
			// predictionOutcomeFormat applied to each outcome: 500 and 0 channel points.
			assertEquals("Win: 500 points, Lose: 0 points", keyed(key, EventFields.PREDICTION_OUTCOMES));
			assertEquals("PredictionTarget", event(KeyedEvent.class, key).getTarget().toString());
		}
	}

	@Test
	void charityAmountsScaleByDecimalPlaces() {
		String campaign = "{broadcaster_user_id:'1337',charity_name:'Aid',current_amount:{value:12345,decimal_places:2,currency:'USD'},"
				+ "target_amount:{value:500,decimal_places:0,currency:'EUR'}}";
		// The notification suffixes start, progress and stop map to the key words Begin, Progress
		// and End.
		for (String[] phase : new String[][] { { "start", "Begin" }, { "progress", "Progress" }, { "stop", "End" } }) {
			String key = "CharityCampaign" + phase[1] + "Event";
			notify("channel.charity_campaign." + phase[0], campaign);
			// An amount is its value divided by 10 to the power decimal_places: 12345 with 2
			// places gives "123.45 USD" and 123.45, while 500 with 0 places gives "500 EUR" as
			// text but "500.0" as the numeric field.
			assertEquals(List.of("123.45 USD", "123.45", "500 EUR", "500.0"), List.of(keyed(key, EventFields.CHARITY_CURRENT_AMOUNT),
					keyed(key, EventFields.CHARITY_CURRENT_VALUE), keyed(key, EventFields.CHARITY_TARGET_AMOUNT),
					keyed(key, EventFields.CHARITY_TARGET_VALUE)));
		}
		notify("channel.charity_campaign.donate", "{broadcaster_user_id:'1337',user_name:'Kind',amount:{value:1050,decimal_places:2,currency:'USD'}}");
		// 1050 with 2 places: the text keeps two decimals, "10.50 USD", while the numeric field
		// drops the trailing zero, "10.5".
		assertEquals(List.of("10.50 USD", "10.5", "Kind"), List.of(keyed("CharityCampaignDonationEvent", EventFields.DONATION_AMOUNT),
				keyed("CharityCampaignDonationEvent", EventFields.DONATION_AMOUNT_VALUE),
				keyed("CharityCampaignDonationEvent", EventFields.DONATION_USER_NAME)));
	}

	@Test
	void goalsAndHypeTrains() {
		for (String phase : List.of("Begin", "Progress", "End")) {
			notify("channel.goal." + phase.toLowerCase(), "{broadcaster_user_id:'1337',type:'follower',current_amount:5,target_amount:10,is_achieved:false}");
			// Amounts 5 and 10 become strings, and is_achieved false becomes "0".
			assertEquals(List.of("follower", "5", "10", "0"), List.of(keyed("Goal" + phase + "Event", EventFields.GOAL_TYPE),
					keyed("Goal" + phase + "Event", EventFields.GOAL_CURRENT_AMOUNT),
					keyed("Goal" + phase + "Event", EventFields.GOAL_TARGET_AMOUNT),
					keyed("Goal" + phase + "Event", EventFields.GOAL_IS_ACHIEVED)));
		}
		// The top contributions stay as their JSON text, so the expected value is the same string.
		String top = "[{\"total\":500}]";
		for (String phase : List.of("Begin", "Progress", "End")) {
			notify("channel.hype_train." + phase.toLowerCase(), "{broadcaster_user_id:'1337',level:2,total:700,top_contributions:" + top
					+ ",last_contribution:{user_id:'9',user_login:'fan',user_name:'Fan',type:'bits',total:500}}");
			// The last contribution is flattened to id,login,name,type,total, giving
			// "9,fan,Fan,bits,500"; level 2 becomes "2".
			assertEquals(List.of("9,fan,Fan,bits,500", top, "2"), List.of(
					keyed("HypeTrain" + phase + "Event", EventFields.HYPE_TRAIN_LAST_CONTRIBUTION),
					keyed("HypeTrain" + phase + "Event", EventFields.HYPE_TRAIN_TOP_CONTRIBUTIONS),
					keyed("HypeTrain" + phase + "Event", EventFields.HYPE_TRAIN_LEVEL)));
		}
		notify("channel.hype_train.end", "{broadcaster_user_id:'1337',level:3,top_contributions:[]}");
		// Without last_contribution, each of its five parts becomes "-".
		assertEquals("-,-,-,-,-", keyed("HypeTrainEndEvent", EventFields.HYPE_TRAIN_LAST_CONTRIBUTION));
	}

	@Test
	void channelUpdateAndChatSettingsPostedOnChange() {
		notify("channel.update", "{broadcaster_user_id:'1337',title:'New',language:'en',category_name:'Games',"
				+ "content_classification_labels:['Gambling','ProfanityVulgarity']}");
		KeyedEvent update = event(KeyedEvent.class, "ChannelUpdateEvent");
		// channel.update gets no target.
		assertNull(update.getTarget());
		// The classification labels are joined with commas and no spaces.
		assertEquals("Gambling,ProfanityVulgarity", update.getEventData().get(EventFields.CHANNEL_CLASSIFICATIONS.key));

		// A chat settings template in which only slow_mode changes between sends.
		String settings = "{broadcaster_user_id:'1337',emote_mode:false,follower_mode:true,slow_mode:%s,subscriber_mode:true,unique_chat_mode:false}";
		notify("channel.chat_settings.update", String.format(settings, false));
		// The first notification posts all five mode events, in this order.
		assertEquals("[FollowerModeEvent, EmoteModeEvent, SlowModeEvent, UniqueChatModeEvent, SubscriberModeEvent]", chatModeEvents());
		notify("channel.chat_settings.update", String.format(settings, false));
		// The same settings again post only SubscriberModeEvent; the unchanged modes are skipped.
		assertEquals("[SubscriberModeEvent]", chatModeEvents());
		notify("channel.chat_settings.update", String.format(settings, true));
		// slow_mode turning true brings back SlowModeEvent, followed by the subscriber event.
		assertEquals("[SlowModeEvent, SubscriberModeEvent]", chatModeEvents());
		// A mode event carries the new setting as a Boolean value.
		assertEquals(List.of(true), event(SlowModeEvent.class, null).getValues());
		// State holds "On" or "Off" for each mode under that field's stateKey; emote mode stays
		// "Off".
		assertEquals(List.of("On", "On", "Off", "On"), List.of(state(EventFields.SLOW_MODE.stateKey),
				state(EventFields.FOLLOWER_MODE.stateKey), state(EventFields.EMOTE_MODE.stateKey),
				state(EventFields.SUBSCRIBER_MODE.stateKey)));
	}

	/** The chat mode events of one chat_settings notification, of which subscriber mode comes last. */
	static String chatModeEvents() {
		event(SubscriberModeEvent.class, null);
		// Reports the events list as simple class names, for example [SubscriberModeEvent].
		return events.stream().map(e -> e.getClass().getSimpleName()).collect(Collectors.toList()).toString();
	}

	@Test
	void messageTypeOfEnvelopes() {
		// With no metadata object, or a null one, the type is "error".
		assertEquals("error", new EventSubMessage("{}").getMessageType());
		assertEquals("error", new EventSubMessage("{metadata:null}").getMessageType());
		// An empty metadata object gives the empty string, not "error".
		assertEquals("", new EventSubMessage("{metadata:{}}").getMessageType());
		assertEquals("session_keepalive", new EventSubMessage("{metadata:{message_type:'session_keepalive'}}").getMessageType());
	}

	@Test
	void everySampleFedToTheSocketGivesItsEvent() {
		// Each sample is a raw envelope kept on EventSubMessage; the expected text must be a
		// substring of one posted event's toString, for example a gift subscribe giving subType 3
		// and tier 2, and the text variant of a whisper giving an empty message.
		Object[][] samples = {
				{ EventSubMessage.whisperSecret, "WhisperEvent type=null target=null values=[glowillig, a secret]" },
				{ EventSubMessage.whisperSecondMessage, "values=[glowillig, a second message of text]" },
				{ EventSubMessage.whisperTextVariant, "values=[glowillig, ]" },
				{ EventSubMessage.subscribeSample, "SubscriptionEvent type=null target=SubscribeTarget values=[Cool_User, 1, 1, false]" },
				{ EventSubMessage.subscribeGiftSample, "SubscriptionEvent type=null target=SubscribeTarget values=[Cool_User, 3, 2, true]" },
				{ EventSubMessage.cheerSample, "CheerEvent type=ON_TWITCH_BITS_EVENT target=null values=[James, 67001]" },
				{ EventSubMessage.cheerAnonymousSample, "CheerEvent type=ON_TWITCH_BITS_EVENT target=null values=[Anonymous Name, 500]" },
				{ EventSubMessage.redemptionSample, "ChannelPointsLegacyEvent type=ON_TWITCH_CHANNEL_POINT_REDEEM_EVENT target=null values=[Cooler_User, title]" },
				{ EventSubMessage.redemptionDuplicateSample, "values=[Cooler_User, title]" },
				{ EventSubMessage.resubNotificationSample, "notify_cumulative_months=10" },
				{ EventSubMessage.subNotificationSample, "notify_message=Deze heeft wel een message. Even kijken of het werkt?" } };
		for (Object[] sample : samples) {
			// Cleared for each sample, so a match cannot come from an earlier sample's event.
			events.clear();
			// The assertion below does not wait, so it relies on onMessage posting its events
			// before it returns.
			socket.onMessage(sample[0].toString());
			assertTrue(events.stream().map(TwitchEvent.class::cast).anyMatch(e -> e.toString().contains((String) sample[1])),
					sample[1] + " in " + events);
		}
	}
}
