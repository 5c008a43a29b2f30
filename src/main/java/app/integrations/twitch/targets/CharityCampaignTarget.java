/*
 * A stateless marker shared through INSTANCE; a new object never equals it.
 */
package app.integrations.twitch.targets;

public class CharityCampaignTarget extends Target {
	public static final CharityCampaignTarget INSTANCE = new CharityCampaignTarget();
}
