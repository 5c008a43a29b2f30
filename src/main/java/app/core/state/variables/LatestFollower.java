/*
 * Holds only a constant; its key uses the same twitch_ prefix.
 */
package app.core.state.variables;

/**
 * The state key StatsPoller writes the latest follower to.
 */
public class LatestFollower {
	public static final String KEY = "twitch_latest_follower";
}
