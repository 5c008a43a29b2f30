/*
 * Values keep the order gifter, user, subType, tier, exactly as getValues returns them.
 */
package app.integrations.twitch.events;

public class NewSubscriptionEvent extends TwitchEvent {

	public NewSubscriptionEvent(String gifterName, String userName, int subType, int tier) {
		super(gifterName, userName, subType, tier);
	}
}
