/*
 * A stateless marker; compare it against INSTANCE, never against a new object.
 */
package app.integrations.twitch.targets;

public class GoalTarget extends Target {
	public static final GoalTarget INSTANCE = new GoalTarget();
}
