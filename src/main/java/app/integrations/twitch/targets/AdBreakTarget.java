/*
 * A stateless marker; equality is identity, so compare against INSTANCE.
 */
package app.integrations.twitch.targets;

public class AdBreakTarget extends Target {
	public static final AdBreakTarget INSTANCE = new AdBreakTarget();
}
