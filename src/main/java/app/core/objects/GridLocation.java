package app.core.objects;

/**
 * A cell of a page's button grid: column x, row y.
 */
public class GridLocation {

	public static final GridLocation EMPTY = new GridLocation(-1, -1);

	public int x;
	public int y;

	public GridLocation(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public GridLocation copy() {
		return new GridLocation(x, y);
	}

	public void copyFrom(GridLocation other) {
		x = other.x;
		y = other.y;
	}

	public void add(GridLocation other) {
		x += other.x;
		y += other.y;
	}

	/**
	 * Keeps x so that a button spanning span columns stays within min..max.
	 */
	public void cropX(int min, int max, int span) {
		x = Math.max(min, Math.min(x, max - span + 1));
	}

	public void cropY(int min, int max, int span) {
		y = Math.max(min, Math.min(y, max - span + 1));
	}

	public boolean isNotSet() {
		return x < 0 || y < 0;
	}

	public boolean isSame(GridLocation other) {
		return other != null && other.x == x && other.y == y;
	}

	@Override
	public String toString() {
		return x + "," + y;
	}
}
