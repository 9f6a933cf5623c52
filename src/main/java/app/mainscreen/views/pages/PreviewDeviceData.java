package app.mainscreen.views.pages;

/**
 * The geometry of the phone mock-up in the button grid area: a device of the connected device's
 * aspect ratio and orientation, as large as the area allows, centred in it.
 * The device is a bezel (border) with a ridge line around the screen (the button field).
 */
public class PreviewDeviceData {

	private static final int DEFAULT_WIDTH = 1920;
	private static final int DEFAULT_HEIGHT = 1080;
	private static final int OFFSET = 20;
	private static final int RIDGE = 2;

	private final double areaWidth;
	private final double areaHeight;
	private final int fieldMargin;

	private int deviceWidth;
	private int deviceHeight;
	private int deviceRadius;
	private int deviceBorder;
	private int offsetHorizontal;
	private int offsetVertical;
	private int fieldWidth;
	private int fieldHeight;

	/**
	 * @param fieldMargin	the page's field margin, in percent of the screen's shorter side
	 */
	public PreviewDeviceData(double areaWidth, double areaHeight, int fieldMargin) {
		this.areaWidth = Math.max(areaWidth, 2 * OFFSET + 100);
		this.areaHeight = Math.max(areaHeight, 2 * OFFSET + 100);
		this.fieldMargin = fieldMargin;
		updateAspectRatioByDeviceResolution(DEFAULT_WIDTH, DEFAULT_HEIGHT, 1);
	}

	/**
	 * @param orientation	1 landscape, 2 portrait; an unknown resolution (0 or less) is taken as 16:9
	 */
	public void updateAspectRatioByDeviceResolution(int width, int height, int orientation) {
		if (width <= 0 || height <= 0) {
			width = DEFAULT_WIDTH;
			height = DEFAULT_HEIGHT;
		}
		int longSide = Math.max(width, height);
		int shortSide = Math.min(width, height);
		double ratio = orientation == 2 ? (double) shortSide / longSide : (double) longSide / shortSide;

		double availableWidth = areaWidth - 2 * OFFSET;
		double availableHeight = areaHeight - 2 * OFFSET;
		deviceBorder = Math.max(4, (int) (Math.min(availableWidth, availableHeight) * 0.04));
		int frame = 2 * (deviceBorder + RIDGE);

		double screenWidth = availableWidth - frame;
		double screenHeight = screenWidth / ratio;
		if (screenHeight > availableHeight - frame) {
			screenHeight = availableHeight - frame;
			screenWidth = screenHeight * ratio;
		}
		fieldWidth = Math.max(1, (int) screenWidth);
		fieldHeight = Math.max(1, (int) screenHeight);

		deviceWidth = fieldWidth + frame;
		deviceHeight = fieldHeight + frame;
		deviceRadius = deviceBorder * 2;
		offsetHorizontal = (int) ((availableWidth - deviceWidth) / 2);
		offsetVertical = (int) ((availableHeight - deviceHeight) / 2);
	}

	public double getAreaWidth() {
		return areaWidth;
	}

	public double getAreaHeight() {
		return areaHeight;
	}

	public int getDeviceWidth() {
		return deviceWidth;
	}

	public int getDeviceHeight() {
		return deviceHeight;
	}

	public int getDeviceRadius() {
		return deviceRadius;
	}

	public int getDeviceRidge() {
		return RIDGE;
	}

	public int getDeviceBorder() {
		return deviceBorder;
	}

	/** The margin around the device in the area. */
	public int getOffset() {
		return OFFSET;
	}

	public int getOffsetHorizontal() {
		return offsetHorizontal;
	}

	public int getOffsetVertical() {
		return offsetVertical;
	}

	public int getFieldWidth() {
		return fieldWidth;
	}

	public int getFieldHeight() {
		return fieldHeight;
	}

	/** The page's field margin in pixels. */
	public int getFieldMarginCalculated() {
		return (int) (fieldMargin * getOnePercent());
	}

	/** One percent of the screen's shorter side, in pixels. */
	public double getOnePercent() {
		return 0.01 * Math.min(fieldWidth, fieldHeight);
	}
}
