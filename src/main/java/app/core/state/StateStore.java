/*
 * A process-wide map from key to StateValue that many threads can share through ConcurrentHashMap.
 */
package app.core.state;

import app.core.logging.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The named values the integration keeps up to date, such as the last follower. Each write is
 * logged.
 */
public class StateStore {

	private static final StateStore instance = new StateStore();

	private final Map<String, StateValue> values = new ConcurrentHashMap<>();

	public static StateStore getInstance() {
		return instance;
	}

	public void set(String key, String value) {
		// Each set replaces the earlier value; a null key throws NullPointerException, while a
		// null value is stored inside its StateValue.
		values.put(key, new StateValue(value));
		Logger.getInstance().info("State", key + " = " + value);
	}

	/**
	 * Returns null for a key never set.
	 */
	public StateValue get(String key) {
		return values.get(key);
	}
}
