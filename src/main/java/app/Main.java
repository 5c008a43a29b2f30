/*
 * Wires the integration together: it loads a Properties file named by the first argument into
 * TwitchApi, logs every bus event, opens the first EventSub socket, starts the stats poller, then
 * creates one ChatClient for each non-blank stdin line until input ends. Reconnect requests from
 * the bus run on the single reconnector thread, which replaces the shared eventSub field.
 */
package app;

import app.bus.EventBus;
import app.core.logging.Logger;
import app.integrations.twitch.events.ReconnectEvent;
import app.twitch.ChatClient;
import app.twitch.EventSubSocket;
import app.twitch.StatsPoller;
import app.twitch.TwitchApi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.websocket.DeploymentException;

/**
 * Starts the Twitch integration with the settings file given as the argument: the EventSub
 * connection, the stats thread, and one chat command for each line typed.
 */
public class Main {

	/**
	 * Replaces the EventSub connection away from the socket's own callback thread.
	 */
	private static final ExecutorService reconnector = Executors.newSingleThreadExecutor();
	/**
	 * Volatile because main writes the first socket and the reconnector thread replaces it later.
	 */
	private static volatile EventSubSocket eventSub;

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		// args[0] is required; without an argument this throws ArrayIndexOutOfBoundsException
		// before anything starts.
		try (Reader file = Files.newBufferedReader(Path.of(args[0]))) {
			settings.load(file);
		}
		TwitchApi.configure(settings);
		// Registered before the first socket opens, so that socket's events also reach onEvent.
		EventBus.getInstance().register(Main::onEvent);
		eventSub = new EventSubSocket();
		new StatsPoller().start();

		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		for (String line = input.readLine(); line != null; line = input.readLine()) {
			if (!line.isBlank()) {
				try {
					// A failed chat connection skips only this line, and reading goes on with the
					// next one.
					new ChatClient(line, message -> System.out.println("Chat: " + message));
				} catch (DeploymentException e) {
					// the chat client has logged it
				}
			}
		}
	}

	private static void onEvent(Object event) {
		Logger.getInstance().info("Event", event.toString());
		if (event instanceof ReconnectEvent) {
			// The single thread runs reconnects one at a time, in the order they were requested.
			reconnector.execute(Main::reconnect);
		}
	}

	private static void reconnect() {
		// Closing first keeps at most one socket open, which MainTest checks as one stub session.
		eventSub.close();
		try {
			eventSub = new EventSubSocket();
		} catch (DeploymentException e) {
			// the socket has logged it
		}
	}
}
