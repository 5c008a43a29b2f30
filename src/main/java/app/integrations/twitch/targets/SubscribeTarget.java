/*
 * A stateless marker; the SubscriptionEvent in the tests carries this target.
 */
package app.integrations.twitch.targets;

public class SubscribeTarget extends Target {
	public static final SubscribeTarget INSTANCE = new SubscribeTarget();
}
