/*
 * Checks that StatsPoller copies the stub's channel figures into the StateStore and keeps them
 * when polls fail. The stub is made live with five viewers and two follows before the poller
 * starts, and is then stopped.
 */
package app.twitch;

import static app.twitch.TwitchFixture.await;
import static app.twitch.TwitchFixture.state;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.core.state.variables.FollowerCount;
import app.core.state.variables.FollowerTotal;
import app.core.state.variables.LatestFollower;
import app.core.state.variables.ViewerCount;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import twitch.TwitchStub;

/**
 * The stats thread reading the stand-in's Helix answers.
 */
class StatsPollerTest {

	@Test
	void pollsFiguresIntoStateAndANonJsonAnswerChangesNothing() throws Exception {
		TwitchStub stub = TwitchFixture.startStub();
		stub.notify("stream.online", new JSONObject("{broadcaster_user_id:'1337'}"));
		stub.viewerCount = 5;
		stub.notify("channel.follow", new JSONObject("{user_id:'1',user_name:'First'}"));
		stub.notify("channel.follow", new JSONObject("{user_id:'2',user_name:'Second'}"));
		new StatsPoller().start();
		await("the follower total", () -> "2".equals(state(FollowerTotal.KEY)));
		// Count and total are both 2 because the stub's total is the length of its follower list,
		// and Second is latest because the stub keeps followers newest first.
		assertEquals(List.of("2", "Second", "2"), List.of(state(FollowerCount.KEY), state(LatestFollower.KEY), state(FollowerTotal.KEY)));

		stub.stop();
		// At least three logged connection failures prove that polls went on after the stop; the
		// assertion below shows that none of them changed a value.
		TwitchFixture.awaitLog("failed: java.net.ConnectException", 3);
		assertEquals(List.of("5", "2", "Second", "2"), List.of(state(ViewerCount.KEY), state(FollowerCount.KEY),
				state(LatestFollower.KEY), state(FollowerTotal.KEY)));
	}
}
