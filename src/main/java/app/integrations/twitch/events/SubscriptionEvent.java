/*
 * The values list holds the user name, subType, tier and gift flag, in that order.
 */
package app.integrations.twitch.events;

public class SubscriptionEvent extends TwitchEvent {

	public SubscriptionEvent(String userName, int subType, int tier, boolean isGift) {
		super(userName, subType, tier, isGift);
	}
}
