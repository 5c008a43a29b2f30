/*
 * Holds only a constant; MainTest expects "7" under this key when the stream is live.
 */
package app.core.state.variables;

/**
 * The state key StatsPoller writes the viewer count to.
 */
public class ViewerCount {
	public static final String KEY = "twitch_viewer_count";
}
