/*
 * Holds only a constant; KEY shares the twitch_ prefix that StateKeys uses.
 */
package app.core.state.variables;

/**
 * The state key StatsPoller writes the follower count to.
 */
public class FollowerCount {
	public static final String KEY = "twitch_follower_count";
}
