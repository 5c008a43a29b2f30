/*
 * A stateless marker; the ShoutOutEvent in the tests carries this target.
 */
package app.integrations.twitch.targets;

public class ShoutoutTarget extends Target {
	public static final ShoutoutTarget INSTANCE = new ShoutoutTarget();
}
