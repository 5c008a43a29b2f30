/*
 * Drives single ChatClient instances against the TwitchStub chat. With valid settings the client
 * must log in, send its command once and close after the 376 reply. With a wrong token it must
 * record an error, pass no lines to its consumer and send nothing.
 */
package app.twitch;

import static app.twitch.TwitchFixture.await;
import static app.twitch.TwitchFixture.awaitLog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import twitch.TwitchStub;

/**
 * One chat command through the stand-in's chat.
 */
class ChatClientTest {

	static TwitchStub stub;
	/**
	 * JUnit makes a new instance for each test method, so each test gets an empty list; it is
	 * thread-safe because the client adds to it from its own thread.
	 */
	final List<String> lines = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void startStub() throws Exception {
		stub = TwitchFixture.startStub();
	}

	@Test
	void logsInWaitsFor376SendsTheLineOnceAndClosesOnTheReply() throws Exception {
		// Must come before the constructor, which connects straight away.
		TwitchFixture.configure(stub);
		ChatClient client = new ChatClient("JOIN #streamer", lines::add);
		awaitLog("Command send and feedback, ending socket...");
		await("the client closed", () -> client.closed);
		// Only the command reaches the stub's chatLines, and only once.
		assertEquals(List.of("JOIN #streamer"), stub.chatLines);
		assertEquals(":tmi.twitch.tv 001 streamer :Welcome, GLHF!", lines.get(0));
		// The first line received is the 001 welcome, and the last is the 376 reply that ends the
		// exchange.
		assertEquals(":tmi.twitch.tv 376 streamer :>", lines.get(lines.size() - 1));
	}

	@Test
	void refusedLoginSetsTheErrorAndCloses() throws Exception {
		// Overrides access_token so that the stub refuses the login.
		TwitchFixture.configure(stub, "access_token=wrong");
		ChatClient client = new ChatClient("PRIVMSG #streamer :never", lines::add);
		await("the error message", () -> TwitchApi.getErrorMessage());
		await("the client closed", () -> client.closed);
		assertTrue(lines.isEmpty());
		// After a refused login the command must never reach the stub.
		assertFalse(stub.chatLines.contains("PRIVMSG #streamer :never"));
	}
}
