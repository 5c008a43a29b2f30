/*
 * A stateless marker with one shared INSTANCE, compared by identity.
 */
package app.integrations.twitch.targets;

public class PollTarget extends Target {
	public static final PollTarget INSTANCE = new PollTarget();
}
