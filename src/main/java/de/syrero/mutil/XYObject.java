package de.syrero.mutil;

/**
 * A pair of ints. Equal when x and y are, whatever the subclass, so it keys maps and lists.
 */
public class XYObject {
	public int x;
	public int y;

	public XYObject(int x, int y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof XYObject && ((XYObject) o).x == x && ((XYObject) o).y == y;
	}

	@Override
	public int hashCode() {
		return 31 * x + y;
	}
}
