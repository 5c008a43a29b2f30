/*
 * A stateless marker; FollowEvent carries this target in the tests.
 */
package app.integrations.twitch.targets;

public class FollowTarget extends Target {
	public static final FollowTarget INSTANCE = new FollowTarget();
}
