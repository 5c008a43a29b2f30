/*
 * A stateless marker; the CustomRewardRedeemedEvent in the tests carries this target.
 */
package app.integrations.twitch.targets;

public class CustomRewardRedeemTarget extends Target {
	public static final CustomRewardRedeemTarget INSTANCE = new CustomRewardRedeemTarget();
}
