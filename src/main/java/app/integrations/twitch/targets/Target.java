/*
 * The base of the fieldless targets; toString prints the subclass name, for example FollowTarget.
 */
package app.integrations.twitch.targets;

/**
 * What an event is aimed at, so that listeners can tell related events apart. Each subclass has
 * one INSTANCE.
 */
public abstract class Target {

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
