/*
 * A stateless marker; every prediction phase event in the tests carries it.
 */
package app.integrations.twitch.targets;

public class PredictionTarget extends Target {
	public static final PredictionTarget INSTANCE = new PredictionTarget();
}
