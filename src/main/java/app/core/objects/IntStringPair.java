package app.core.objects;

/**
 * A numbered option of a combo box; equal by key so that a preselected value matches its item.
 */
public class IntStringPair {

	private final int key;
	private final String value;

	public IntStringPair(int key, String value) {
		this.key = key;
		this.value = value;
	}

	public int getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof IntStringPair && ((IntStringPair) other).key == key;
	}

	@Override
	public int hashCode() {
		return key;
	}

	@Override
	public String toString() {
		return value;
	}
}
