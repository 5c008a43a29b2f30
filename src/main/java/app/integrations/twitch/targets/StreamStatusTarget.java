/*
 * A stateless marker; its toString prints StreamStatusTarget for the logs.
 */
package app.integrations.twitch.targets;

public class StreamStatusTarget extends Target {
	public static final StreamStatusTarget INSTANCE = new StreamStatusTarget();
}
