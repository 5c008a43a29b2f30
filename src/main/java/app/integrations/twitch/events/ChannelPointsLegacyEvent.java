/*
 * The values list holds the user name first, then the reward title.
 */
package app.integrations.twitch.events;

public class ChannelPointsLegacyEvent extends TwitchEvent {

	public ChannelPointsLegacyEvent(String userName, String rewardTitle) {
		super(userName, rewardTitle);
	}
}
