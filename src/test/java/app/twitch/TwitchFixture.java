/*
 * Holds what the Twitch tests share within one JVM. A static block collects every EventBus event
 * and copies System.out into a log, so tests can wait on work done on other threads. startStub and
 * configure build settings with key=value changes and hand them to TwitchApi. The await methods
 * poll every 50 ms for up to 30 s. The log is never cleared, and events are cleared only by
 * notify, so counts and log matches include earlier tests.
 */
package app.twitch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import app.bus.EventBus;
import app.core.state.StateStore;
import app.core.state.StateValue;
import app.integrations.twitch.events.KeyedEvent;
import app.integrations.twitch.events.TwitchEvent;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.websocket.Session;

import org.json.JSONObject;

import twitch.TwitchStub;

/**
 * What the tests share: the stand-in on free ports with TwitchApi pointed at it, the events
 * posted on the EventBus, the log, and waiting for what arrives on other threads.
 */
public class TwitchFixture {

	/**
	 * Copy-on-write because the bus adds events from other threads while tests stream over the
	 * list.
	 */
	public static final List<Object> events = new CopyOnWriteArrayList<>();
	public static final StringBuffer log = new StringBuffer();

	static {
		EventBus.getInstance().register(events::add);
		PrintStream out = System.out;
		// Keeps the real stdout so output is still shown; autoflush is on. write(int) goes through
		// the array form so each byte is both printed and logged.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] bytes, int offset, int length) {
				out.write(bytes, offset, length);
				log.append(new String(bytes, offset, length, StandardCharsets.UTF_8));
			}
		}, true));
	}

	/**
	 * Starts the stand-in with the shipped settings, on free ports, with the given key=value
	 * changes; TwitchApi takes the same settings.
	 */
	public static TwitchStub startStub(String... changes) throws Exception {
		Properties settings = TwitchStub.readSettings(Path.of("stubs/twitch.properties"));
		for (String key : List.of("helix_url", "eventsub_url", "chat_url")) {
			settings.setProperty(key, settings.getProperty(key).replaceFirst(":\\d+", ":0"));
		}
		TwitchStub stub = new TwitchStub(change(settings, changes));
		stub.start();
		// start has rewritten these settings with the bound ports, so TwitchApi gets the real
		// ones.
		TwitchApi.configure(stub.settings);
		return stub;
	}

	/** Points TwitchApi at the stand-in with the given key=value changes to its settings. */
	public static void configure(TwitchStub stub, String... changes) {
		Properties settings = new Properties();
		// A copy, so a change such as a different access_token reaches TwitchApi while the stub
		// still checks against its own value.
		settings.putAll(stub.settings);
		TwitchApi.configure(change(settings, changes));
	}

	private static Properties change(Properties settings, String... changes) {
		for (String change : changes) {
			// A limit of 2 lets a value contain '='. A change without '=' throws
			// ArrayIndexOutOfBoundsException.
			String[] pair = change.split("=", 2);
			settings.setProperty(pair[0], pair[1]);
		}
		return settings;
	}

	/** Waits for the EventSub session that holds all 39 subscriptions and returns it. */
	public static Session subscribedSession(TwitchStub stub) {
		// Yields null while no session has that many subscriptions, which keeps await polling.
		return await("a subscribed session", () -> stub.sessions.values().stream()
				.filter(session -> TwitchStub.subscriptions(session).size() == 39).findFirst().orElse(null));
	}

	/** Sends a notification through the stand-in, which must deliver it once. */
	public static void notify(TwitchStub stub, String type, String event) {
		// Cleared first so that event() finds only what this notification caused; exactly one
		// matching subscription must receive it.
		events.clear();
		assertEquals(1, stub.notify(type, new JSONObject(event)), type + " delivered");
	}

	/** Waits until the probe gives something other than null or false. */
	public static <T> T await(String what, Supplier<T> probe) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			T value = probe.get();
			// A Boolean probe waits for true; any other probe waits for a non-null value.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			// The deadline is checked after probing, so a value that arrives late still wins. fail
			// throws, which ends the loop.
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				fail(e);
			}
		}
	}

	/** Waits for the first posted event of the class with the event type (null: any). */
	public static <T extends TwitchEvent> T event(Class<T> type, String eventType) {
		return await(type.getSimpleName() + " " + eventType, () -> events.stream().filter(type::isInstance)
				.map(type::cast).filter(e -> eventType == null || eventType.equals(e.getEventType()))
				.findFirst().orElse(null));
	}

	/** Waits for the keyed event and returns one value of its event data. */
	public static String keyed(String key, EventFields field) {
		return event(KeyedEvent.class, key).getEventData().get(field.key);
	}

	public static void awaitLog(String line) {
		awaitLog(line, 1);
	}

	public static void awaitLog(String line, int times) {
		// The line is quoted so it matches as plain text. A limit of -1 keeps trailing empty
		// parts, so n occurrences give n+1 parts: two occurrences give 3 parts, and 3 > 2 passes
		// for times 2.
		await(times + " times in the log: " + line, () -> log.toString().split(Pattern.quote(line), -1).length > times);
	}

	public static long count(Class<?> type) {
		return events.stream().filter(type::isInstance).count();
	}

	public static String state(String key) {
		StateValue value = StateStore.getInstance().get(key);
		// Null when the store has no value for the key.
		return value == null ? null : value.getValue();
	}
}
