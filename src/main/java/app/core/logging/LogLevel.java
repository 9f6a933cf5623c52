/*
 * Pairs a numeric id with a label; toString returns the label, so lists show it.
 */
package app.core.logging;

public class LogLevel {

	private final int id;
	private final String label;

	public LogLevel(int id, String label) {
		this.id = id;
		this.label = label;
	}

	public int getId() {
		return id;
	}

	@Override
	public String toString() {
		return label;
	}
}
