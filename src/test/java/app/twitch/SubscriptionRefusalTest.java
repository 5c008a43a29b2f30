/*
 * Runs EventSubSocket against one stub that answers channel.cheer with 403. The first test checks
 * that a refused scope ends the session with a normal close and no ReconnectEvent. The second test
 * uses a token the stub rejects and checks that the fourth and fifth unauthorized answers, spread
 * over two sockets, end with the same quiet close.
 */
package app.twitch;

import static app.twitch.TwitchFixture.await;
import static app.twitch.TwitchFixture.awaitLog;
import static app.twitch.TwitchFixture.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.integrations.twitch.events.ReconnectEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import twitch.TwitchStub;

/**
 * Helix refusing subscriptions. The stand-in refuses channel.cheer for missing scopes.
 */
class SubscriptionRefusalTest {

	/**
	 * Shared by both tests through BeforeAll, so its sessions and subscriptionLog carry over from
	 * one test to the next.
	 */
	static TwitchStub stub;

	@BeforeAll
	static void startStub() throws Exception {
		stub = TwitchFixture.startStub("refused_types=channel.cheer");
	}

	@Test
	void missingScopesCloseWithoutReconnectAndTheListGoesOn() throws Exception {
		TwitchFixture.configure(stub);
		new EventSubSocket();
		// The stub answers 400 when the session id is no longer in its map or the request fails.
		// This shows that subscription requests went on after the refused one.
		awaitLog("Could not subscribe to 'channel.channel_points_custom_reward.add': (Bad Request)");
		assertTrue(stub.subscriptionLog.contains("channel.cheer 403"));
		assertNotNull(TwitchApi.getErrorMessage());
		await("the session closed", () -> stub.sessions.isEmpty());
		awaitLog("Twitch EventSub closing: NORMAL_CLOSURE");
		// Gives a late ReconnectEvent time to be posted; count covers every event since the
		// fixture loaded, so 0 means none at all.
		Thread.sleep(1000);
		assertEquals(0, count(ReconnectEvent.class));
	}

	@Test
	void fifthUnauthorizedFollowAcrossSocketsClosesWithoutReconnect() throws Exception {
		// The copied settings keep the stub's real token, so the stub answers 401 to every Helix
		// call made with this one.
		TwitchFixture.configure(stub, "access_token=revoked");
		// Preset so that this socket's 401 is the fourth; the next socket's 401 makes the fifth.
		TwitchApi.followUnauthorizedCount.set(3);
		EventSubSocket fourth = new EventSubSocket();
		awaitLog("Subscription 'channel.channel_points_custom_reward.add' answered 401");
		assertEquals(4, TwitchApi.followUnauthorizedCount.get());
		assertEquals(1, stub.sessions.size());
		fourth.close();
		await("the session closed", () -> stub.sessions.isEmpty());

		new EventSubSocket();
		awaitLog("Unauthorized check, stop trying");
		// The count is 2 because the log still holds the fourth socket's line, so this waits for a
		// new one.
		awaitLog("Subscription 'channel.channel_points_custom_reward.add' answered 401", 2);
		await("the session closed", () -> stub.sessions.isEmpty());
		assertEquals(5, TwitchApi.followUnauthorizedCount.get());
		Thread.sleep(1000);
		assertEquals(0, count(ReconnectEvent.class));
	}
}
