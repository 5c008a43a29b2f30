/*
 * A stateless marker; CustomRewardRedeemedV2Event in the tests carries this target.
 */
package app.integrations.twitch.targets;

public class RewardRedeemTarget extends Target {
	public static final RewardRedeemTarget INSTANCE = new RewardRedeemTarget();
}
