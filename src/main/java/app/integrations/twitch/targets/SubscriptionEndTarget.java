/*
 * A stateless marker; the SubscriptionEndEvent in the tests carries this target.
 */
package app.integrations.twitch.targets;

public class SubscriptionEndTarget extends Target {
	public static final SubscriptionEndTarget INSTANCE = new SubscriptionEndTarget();
}
