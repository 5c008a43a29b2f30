/*
 * A stateless marker; its toString prints HypeTrainTarget for the logs.
 */
package app.integrations.twitch.targets;

public class HypeTrainTarget extends Target {
	public static final HypeTrainTarget INSTANCE = new HypeTrainTarget();
}
