/*
 * Holds only a constant, a key string in the twitch_ family.
 */
package app.core.state.variables;

/**
 * The state key StatsPoller writes the follower total to.
 */
public class FollowerTotal {
	public static final String KEY = "twitch_follower_total";
}
