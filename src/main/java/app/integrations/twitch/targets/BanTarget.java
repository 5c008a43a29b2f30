/*
 * A stateless marker; ChannelUnbanEvent in the tests carries this target.
 */
package app.integrations.twitch.targets;

public class BanTarget extends Target {
	public static final BanTarget INSTANCE = new BanTarget();
}
