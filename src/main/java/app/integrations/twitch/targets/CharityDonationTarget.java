/*
 * A stateless marker; compare a target by identity with INSTANCE.
 */
package app.integrations.twitch.targets;

public class CharityDonationTarget extends Target {
	public static final CharityDonationTarget INSTANCE = new CharityDonationTarget();
}
