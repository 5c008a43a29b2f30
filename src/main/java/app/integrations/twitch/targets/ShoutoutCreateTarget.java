/*
 * A stateless marker; compare a target by identity with INSTANCE.
 */
package app.integrations.twitch.targets;

public class ShoutoutCreateTarget extends Target {
	public static final ShoutoutCreateTarget INSTANCE = new ShoutoutCreateTarget();
}
