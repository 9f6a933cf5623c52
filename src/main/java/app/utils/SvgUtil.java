package app.utils;

import javafx.geometry.Point2D;
import javafx.scene.shape.ArcTo;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.QuadCurveTo;

/**
 * Static helpers that describe each shape twice: as SVG path-data strings and as elements appended
 * to a JavaFX Path. When one variant of a shape changes, the other must change with it.
 */
public class SvgUtil {
	/**
	 * Converts the given parameters into an SVG line.
	 * @param size
	 * @param x
	 * @param y
	 * @param x2
	 * @param y2
	 * @param horizontalDirection
	 * @param verticalDirection
	 * @return
	 */
	public static String getLine(int size, int x, int y, int x2, int y2, int horizontalDirection, int verticalDirection) {
		// The line is thickened by shifting both ends by direction times size, which gives a
		// closed four-sided band. Example: size 4, directions (0, 1), from (0,0) to (10,0) gives M
		// 0 0 L 10 0 L 10 4 L 0 4 Z.
		final int xOffset = horizontalDirection * size;
		final int yOffset = verticalDirection * size;
		return new StringBuilder(" M ").append(x).append(" ").append(y)
				.append(" L ").append(x2).append(" ").append(y2)
				.append(" L ").append(x2 + xOffset).append(" ").append(y2 + yOffset)
				.append(" L ").append(x + xOffset).append(" ").append(y + yOffset).append(" Z ").toString();
	}
	
	/**
	 * Corner selectors for getRoundCorner and addRoundedCornerShape. Any other value yields an
	 * empty string or adds nothing.
	 */
	public static final int CORNER_TOP_LEFT = 1;
	public static final int CORNER_TOP_RIGHT = 2;
	public static final int CORNER_BOTTOM_RIGHT = 3;
	public static final int CORNER_BOTTOM_LEFT = 4;
	
	/**
	 * Returns an SVG rounded corner shape for the given corner type.
	 * 
	 * @param cornerType
	 * @param size
	 * @param length
	 * @param roundness
	 * @param x
	 * @param y
	 * @return shape
	 */
	public static String getRoundCorner(int cornerType, int size, int length, int roundness, int x, int y) {
		String css = "";
		
		// Each case draws an L-shaped band of thickness size and arm length length, with the outer
		// corner curved by roundness. Top-left uses neither x nor y, top-right uses x as the right
		// edge, bottom-left uses y as the bottom edge, and bottom-right uses both.
		switch (cornerType) {
			case CORNER_TOP_LEFT:
				// Example: size 4, length 20, roundness 6 gives M 20 0 L 6 0 Q 0 0 0 6 L 0 20 L 4
				// 20 L 4 6 Q 4 4 6 4 L 20 4 Z.
				css =	new StringBuilder(" M ").append(length).append(" 0 L ").append(roundness).append(" 0 Q 0 0 0 ").append(roundness).append(" ")
						.append("L 0 ").append(length).append(" L ").append(size).append(" ").append(length).append(" ")
						.append("L ").append(size).append(" ").append(roundness).append(" ")
						.append("Q ").append(size).append(" ").append(size).append(" ").append(roundness).append(" ").append(size).append(" ")
						.append("L ").append(length).append(" ").append(size).append(" Z ").toString();
				break;
				
			case CORNER_TOP_RIGHT:
				css =	new StringBuilder(" M ").append(x - length).append(" 0 L ").append(x-roundness).append(" 0 ")
						.append("Q ").append(x).append(" 0 ").append(x).append(" ").append(roundness).append(" L ").append(x).append(" ").append(length).append(" ")
						.append("L ").append(x-size).append(" ").append(length).append(" L ").append(x-size).append(" ").append(roundness).append(" ")
						.append("Q ").append(x-size).append(" ").append(size).append(" ").append(x-roundness).append(" ").append(size).append(" L ").append(x-length).append(" ").append(size).append(" Z ").toString();
				break;
				
			case CORNER_BOTTOM_RIGHT:
				css =	new StringBuilder(" M ").append(x-length).append(" ").append(y).append(" ")
						.append("L ").append(x-roundness).append(" ").append(y).append(" ")
						.append("Q ").append(x).append(" ").append(y).append(" ").append(x).append(" ").append(y-roundness).append(" ")
						.append("L ").append(x).append(" ").append(y-length).append(" ")
						.append("L ").append(x-size).append(" ").append(y-length).append(" ")
						.append("L ").append(x-size).append(" ").append(y-roundness).append(" ")
						.append("Q ").append(x-size).append(" ").append(y-size).append(" ").append(x-roundness).append(" ").append(y-size).append(" ")
						.append("L ").append(x-length).append(" ").append(y-size).append(" Z ").toString();
				break;

			case CORNER_BOTTOM_LEFT:
				css =	new StringBuilder(" M ").append(length).append(" ").append(y).append(" ")
						.append("L ").append(roundness).append(" ").append(y).append(" ")
						.append("Q 0 ").append(y).append(" 0 ").append(y-roundness).append(" ")
						.append("L 0 ").append(y-length).append(" ")
						.append("L ").append(size).append(" ").append(y-length).append(" ")
						.append("L ").append(size).append(" ").append(y-roundness).append(" ")
						.append("Q ").append(size).append(" ").append(y-size).append(" ").append(roundness).append(" ").append(y-size).append(" ")
						.append("L ").append(length).append(" ").append(y-size).append(" Z ").toString();
				break;
		}
		
		// An unknown corner type returns "".
		return css;
	}
	
	/**
	 * Returns a rounded block beginning at the given start coords and expanding wide and downward from there.
	 * @param startX
	 * @param startY
	 * @param width
	 * @param height
	 * @param roundness
	 * @return
	 */
	public static String getBlock(int startX, int startY, int width, int height, int roundness) {
		String css = "";
		// Zero roundness draws a plain rectangle with no curve commands.
		if (roundness == 0) {
			css =	new StringBuilder("M ").append(startX).append(" ").append(startY).append(" ")
							.append("L ").append(startX).append(" ").append(startY + height).append(" ")
							.append("L ").append(startX + width).append(" ").append(startY + height).append(" ")
							.append("L ").append(startX + width).append(" ").append(startY).append(" ")
							.append("    Z").toString();
		
		} else {
			// Goes up the left edge, then along the top, down the right and back along the bottom.
			// Each corner is a quadratic curve whose control point is the sharp corner. A
			// roundness above half the width or height makes the straight segments run backwards.
			// Example: getBlock(0, 0, 10, 10, 2) begins M 0 8 L 0 2 Q 0 0 2 0.
			css =	new StringBuilder("M ").append(startX).append(" ").append(startY + height - roundness).append(" ")
					.append("L ").append(startX).append(" ").append(startY + roundness).append(" ")
					.append("Q ").append(startX).append(" ").append(startY).append(" ").append(startX + roundness).append(" ").append(startY).append(" ")
					.append("L ").append(startX + width - roundness).append(" ").append(startY).append(" ")
					.append("Q ").append(startX + width).append(" ").append(startY).append(" ").append(startX + width).append(" ").append(startY + roundness).append(" ")
					.append("L ").append(startX + width).append(" ").append(startY + height - roundness).append(" ")
					.append("Q ").append(startX + width).append(" ").append(startY + height).append(" ").append(startX + width - roundness).append(" ").append(startY + height).append(" ")
					.append("L  ").append(startX + roundness).append("  ").append(startY + height).append(" ")
					.append("Q ").append(startX).append(" ").append(startY + height)
					.append(" ").append(startX).append(" ").append(startY + height - roundness).append(" Z ").toString();
		}
				
		return css;
	}
	
	/**
	 * Creates a shape from a series of points
	 * Points MUST be in order around the shape. This shape will be closed.
	 * @param points
	 * @return shape
	 */
	public static String getShape(Point2D... points) {
		String css = "";

		// Fewer than three points cannot enclose an area, so null or short input yields "".
		if (points == null || points.length <= 2) {
			return css;
		}
		
		// Coordinates are doubles, so they print with a decimal point. Points (0,0), (4,0), (0,3)
		// give "M 0.0 0.0 L 4.0 0.0 L 0.0 3.0 Z ".
		css =	new StringBuilder(css).append("M ").append(points[0].getX()).append(" ").append(points[0].getY()).append(" ").toString();
		for (int i = 1; i < points.length; i++) {
			css =	new StringBuilder(css).append("L ").append(points[i].getX()).append(" ").append(points[i].getY()).append(" ").toString();
		}
		css =	new StringBuilder(css).append("Z ").toString();
		return css;
	}
	
	/**
	 * Returns an SVG disc (circle).
	 * @param x center
	 * @param y center
	 * @param radius of disc
	 * @return shape
	 */
	public static String getDisc(final int x, final int y, final int radius) {
		String css = "";
		
		// Arc radii of 1 are smaller than half the 2*radius span, and SVG scales such radii up
		// until the arc fits. Each arc therefore becomes a half circle of the given radius. There
		// is no Z because the second arc already ends at the start point.
		css =	new StringBuilder(css).append("M ").append(x-radius).append(" ").append(y).append(" ")
				.append("A 1 1 0 0 0 ").append(x+radius).append(" ").append(y).append(" ")
				.append("A 1 1 0 0 0 ").append(x-radius).append(" ").append(y).append(" ").toString();
		
		return css;
	}
	
	
	/**
	 * Adds a line to a given path.
	 * @param lines
	 * @param startX
	 * @param startY
	 * @param endX
	 * @param endY
	 */
	public static void addPathLine(final Path lines, final int startX, final int startY, final int endX, final int endY) {
		// The MoveTo starts a new subpath, so this line is not joined to earlier path content.
		lines.getElements().add(new MoveTo(startX, startY));
		lines.getElements().add(new LineTo(endX, endY));
	}
	
	/**
	 * Creates a shape from a series of points and adds it to the given path.
	 * Points MUST be in order around the shape. This shape will be closed.
	 * @param path
	 * @param points
	 */
	public static void addClosedShape(final Path path, Point2D... points) {		
		// Null or fewer than three points leaves the path unchanged.
		if (points == null || points.length <= 2) {
			return;
		}
		
		path.getElements().add(new MoveTo(points[0].getX(), points[0].getY()));
		for (int i = 1; i < points.length; i++) {
			path.getElements().add(new LineTo(points[i].getX(), points[i].getY()));		
		}		
		path.getElements().add(new ClosePath());
	}
	
	/**
	 * Adds a closed rounded corner shape for the given corner type to the given path.
	 * @param path
	 * @param cornerType
	 * @param size
	 * @param length
	 * @param roundness
	 * @param x
	 * @param y
	 */
	public static void addRoundedCornerShape(final Path path, int cornerType, int size, int length, int roundness, int x, int y) {		
		// Same geometry as getRoundCorner, so keep the two in step. An unknown corner type adds
		// nothing.
		switch (cornerType) {
			case CORNER_TOP_LEFT:
				path.getElements().add(new MoveTo(length, 0));
				path.getElements().add(new LineTo(roundness, 0));
				path.getElements().add(new QuadCurveTo(0, 0, 0, roundness));
				
				path.getElements().add(new LineTo(0, length));
				path.getElements().add(new LineTo(size, length));
				path.getElements().add(new LineTo(size, roundness));
				path.getElements().add(new QuadCurveTo(size, size, roundness, size));
				path.getElements().add(new LineTo(length, size));
				path.getElements().add(new ClosePath());
				break;
				
			case CORNER_TOP_RIGHT:
				path.getElements().add(new MoveTo(x - length, 0));
				path.getElements().add(new LineTo(x-roundness, 0));
				path.getElements().add(new QuadCurveTo(x, 0, x, roundness));
				
				path.getElements().add(new LineTo(x, length));
				path.getElements().add(new LineTo(x-size, length));
				path.getElements().add(new LineTo(x-size, roundness));
				path.getElements().add(new QuadCurveTo(x-size, size, x-roundness, size));
				path.getElements().add(new LineTo(x-length, size));
				path.getElements().add(new ClosePath());
				break;
				
			case CORNER_BOTTOM_RIGHT:
				path.getElements().add(new MoveTo(x-length, y));
				path.getElements().add(new LineTo(x-roundness, y));
				path.getElements().add(new QuadCurveTo(x, y, x, y-roundness));
				
				path.getElements().add(new LineTo(x, y-length));
				path.getElements().add(new LineTo(x-size, y-length));
				path.getElements().add(new LineTo(x-size, y-roundness));
				path.getElements().add(new QuadCurveTo(x-size, y-size, x-roundness, y-size));
				path.getElements().add(new LineTo(x-length, y-size));
				path.getElements().add(new ClosePath());
				break;

			case CORNER_BOTTOM_LEFT:
				path.getElements().add(new MoveTo(length, y));
				path.getElements().add(new LineTo(roundness, y));
				path.getElements().add(new QuadCurveTo(0, y, 0, y-roundness));
				
				path.getElements().add(new LineTo(0, y-length));
				path.getElements().add(new LineTo(size, y-length));
				path.getElements().add(new LineTo(size, y-roundness));
				path.getElements().add(new QuadCurveTo(size, y-size, roundness, y-size));
				path.getElements().add(new LineTo(length, y-size));
				path.getElements().add(new ClosePath());
				break;
		}
	}
	
	/**
	 * Adds a rounded block beginning at the given start coords and expanding wide and downward from there to the given path.
	 * @param path
	 * @param startX
	 * @param startY
	 * @param width
	 * @param height
	 * @param roundness
	 */
	public static void addPathBlock(Path path, int startX, int startY, int width, int height, int roundness) {
		// Same outline as getBlock, including the plain rectangle for zero roundness.
		if (roundness == 0) {	
			path.getElements().add(new MoveTo(startX, startY));
			path.getElements().add(new LineTo(startX, startY + height));
			path.getElements().add(new LineTo(startX + width, startY + height));
			path.getElements().add(new LineTo(startX + width, startY));
			path.getElements().add(new ClosePath());

		} else {
			path.getElements().add(new MoveTo(startX, startY + height - roundness));
			path.getElements().add(new LineTo(startX, startY + roundness));
			path.getElements().add(new QuadCurveTo(startX, startY, startX + roundness, startY));

			path.getElements().add(new LineTo(startX + width - roundness, startY));
			path.getElements().add(new QuadCurveTo(startX + width, startY, startX + width, startY + roundness));
			path.getElements().add(new LineTo(startX + width, startY + height - roundness));
			path.getElements().add(new QuadCurveTo(startX + width, startY + height, startX + width - roundness, startY + height));
			path.getElements().add(new LineTo(startX + roundness, startY + height));
			path.getElements().add(new QuadCurveTo(startX, startY + height, startX, startY + height - roundness));
			path.getElements().add(new ClosePath());
		}
	}
	
	/**
	 * This method adds 2 small hack dots to the content of the path,
	 * one at the top left corner and one at the bottom right corner.
	 * @param path
	 * @param buttonWidth
	 * @param buttonHeight
	 */
	
	public static void addHackDots(Path path, int buttonWidth, int buttonHeight) {
		// Each dot is a 0.01-long segment. Together they make the path's bounds always reach (0,0)
		// and (buttonWidth, buttonHeight), even when the other content is smaller.
		path.getElements().add(new MoveTo(0, 0));
		path.getElements().add(new LineTo(0.01, 0.01));
		path.getElements().add(new MoveTo(buttonWidth - 0.01, buttonHeight - 0.01));
		path.getElements().add(new LineTo(buttonWidth, buttonHeight));
	}
	
	/**
	 * Adds a disc (solid circle) to the given path.
	 * @param path
	 * @param x	center x for drawn circle
	 * @param y	center y for drawn circle
	 * @param radius	radius of drawn circle
	 */
	public static void addDisc(Path path, final int x, final int y, final int radius) {
		// Two arcs together form the full circle.
		path.getElements().add(new MoveTo(x-radius, y));
		// As in getDisc, the radii of 1 are scaled up to the needed half circle. Unlike getDisc,
		// this shape is closed with ClosePath.
		path.getElements().add(new ArcTo(1, 1, 0, x + radius, y, false, true)); //1st arc goes "up", 2nd arc goes "down".
		path.getElements().add(new ArcTo(1, 1, 0, x - radius, y, false, true));

		path.getElements().add(new ClosePath());
	}
}
