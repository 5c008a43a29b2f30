/*
 * An immutable wrapper; getValue and toString both return the stored string, null included.
 */
package app.core.state;

/**
 * One value held in the StateStore.
 */
public class StateValue {

	private final String value;

	public StateValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
