/*
 * Runs Main.main once against a TwitchStub that reports a live stream with 7 viewers, with stdin
 * holding one chat command. The tests then check the typed line, event logging, the viewer count
 * in state and reconnects after a close code or reward changes. All tests share one running
 * program and the stub's sessions, so counts are compared with values taken at the start of each
 * test.
 */
package app;

import static app.twitch.TwitchFixture.await;
import static app.twitch.TwitchFixture.awaitLog;
import static app.twitch.TwitchFixture.count;
import static app.twitch.TwitchFixture.state;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import app.core.state.variables.ViewerCount;
import app.integrations.twitch.events.ReconnectEvent;
import app.twitch.TwitchFixture;

import java.io.ByteArrayInputStream;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.websocket.Session;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import twitch.TwitchStub;

/**
 * The program started with a settings file and one typed line, against the stand-in.
 */
class MainTest {

	static TwitchStub stub;

	@BeforeAll
	static void start() throws Exception {
		stub = TwitchFixture.startStub();
		// Set before main starts StatsPoller, which later has to write 7 under ViewerCount.KEY.
		stub.live = true;
		stub.viewerCount = 7;
		Path settings = Files.createTempFile("twitch", ".properties");
		try (Writer file = new FileWriter(settings.toFile(), StandardCharsets.UTF_8)) {
			// The stub's own settings are written to a temporary file, so main loads them through
			// its normal file path.
			stub.settings.store(file, null);
		}
		// Replacing stdin before main gives its read loop one line and then end of input, so main
		// returns after one ChatClient.
		System.setIn(new ByteArrayInputStream("PRIVMSG #streamer :hello\n".getBytes(StandardCharsets.UTF_8)));
		Main.main(new String[] { settings.toString() });
	}

	@Test
	void startLogsSubscribesPollsAndSendsTypedLines() {
		await("the typed line at the stand-in", () -> stub.chatLines.contains("PRIVMSG #streamer :hello"));
		// The 376 reply reaches this log through the chat consumer that main passes, which prints
		// "Chat: " plus the line.
		awaitLog("Chat: :tmi.twitch.tv 376 streamer :>");
		TwitchFixture.subscribedSession(stub);
		TwitchFixture.notify(stub, "channel.follow", "{user_id:'501',user_login:'fan',user_name:'Fan',broadcaster_user_id:'1337'}");
		// The prefix shows that Main.onEvent logged a FollowEvent with FollowTarget and values
		// [Fan].
		awaitLog("[INFO] Event: FollowEvent type=null target=FollowTarget values=[Fan] data={follow_user_login=fan, ");
		await("the viewer count in state", () -> "7".equals(state(ViewerCount.KEY)));
	}

	@Test
	void closeCodeBringsOneNewConnection() {
		Session before = TwitchFixture.subscribedSession(stub);
		long reconnects = count(ReconnectEvent.class);
		// closeAll returns how many sessions it closed; exactly one EventSub session should be
		// open.
		assertEquals(1, stub.closeAll(4000));
		// Close code 4000 must be logged together with its reason text.
		awaitLog("EventSub Closed (4000) - Twitch Server issues");
		assertOneNewConnection(before, reconnects);
	}

	@Test
	void rewardChangesReconnectOnceAfterADelay() {
		Session before = TwitchFixture.subscribedSession(stub);
		long reconnects = count(ReconnectEvent.class);
		// Two reward changes sent back to back; assertOneNewConnection then requires exactly one
		// added ReconnectEvent.
		stub.notify("channel.channel_points_custom_reward.update", new JSONObject("{broadcaster_user_id:'1337'}"));
		stub.notify("channel.channel_points_custom_reward.add", new JSONObject("{broadcaster_user_id:'1337'}"));
		assertOneNewConnection(before, reconnects);
	}

	/** Waits for the connection that replaced the one before and checks it came from one reconnect. */
	static void assertOneNewConnection(Session before, long reconnects) {
		// The supplier gives null while the stub still knows the old session, and gives the new
		// subscribed session once the old one is gone.
		Session after = await("a new subscribed session", () -> stub.sessions.containsKey(before.getId()) ? null
				: TwitchFixture.subscribedSession(stub));
		assertNotEquals(before.getId(), after.getId());
		// One session shows the old socket was closed, not merely joined by a second one.
		assertEquals(1, stub.sessions.size());
		// ReconnectEvent counts add up across tests, hence the comparison with the count taken
		// before.
		assertEquals(reconnects + 1, count(ReconnectEvent.class));
	}
}
