/*
 * Holds the look of a button: background colours and shape, text placement and font, grid span, a
 * graphics-upgrade id with its data, and slider-specific settings. It is a plain mutable holder:
 * every setter stores its argument unchanged and every getter returns it, with no validation,
 * range checks or derived values. Unset fields keep Java defaults (0, false, null), except the
 * font family, which starts as "Default". Callers must agree among themselves on what the int
 * position, direction and type codes mean, since nothing here interprets them.
 */
package app.core.objects;

import java.awt.Color;

public class ButtonStyle {
	/**
	 * Start and end background colours are stored independently; nothing keeps them in step with
	 * each other or with backgroundDirection. java.awt.Color is immutable, so sharing one instance
	 * between styles is harmless.
	 */
	private Color backgroundColorStart;
	private Color backgroundColorEnd;
	private boolean backgroundRoundedCorners;
	private boolean backgroundIsTransparent;
	private int backgroundDirection;
	/**
	 * Exposed through setIsIconStretched and isIconStretched rather than a setter matching the
	 * field name.
	 */
	private boolean isIconStretched;
	
	/**
	 * The position, alignment and offset ints are opaque codes or pixel amounts; any int is
	 * accepted, and an unset style reports 0 for each.
	 */
	private int textPosition;
	private int textAlignment;
	private Color textColor;
	private int textSize;
	private int textOffset;
	private int textHorizontalOffset;
	private int textExtraLineSpace;
	/**
	 * Read through useTextShadow(), not an "is" or "get" method, so code that discovers accessors
	 * by name will not pair it with setUseTextShadow.
	 */
	private boolean useTextShadow;
	
	/**
	 * Spans default to 0 rather than 1, so a style that never had them set reports 0 cells; any
	 * reader has to treat 0 itself.
	 */
	private int columnSpan;
	private int rowSpan;

    /**
     * Id and data are set separately and nothing ties one to the other; data stays null until
     * assigned.
     */
    private int graphicsUpgradeId;
    private String graphicsUpgradeData;
    
    /**
     * The only field with a non-default starting value; passing null to setFontFamily replaces it
     * with null.
     */
    private String fontFamily = "Default";
	
	private int sliderTitlePosition;
	private int sliderValuePosition;
	private int sliderDirection;
	private Color sliderValueAreaColor; //Area that get highlighted as the Slider value progresses
	private Color sliderContainerAreaColor; //Area where the full range is visualized

	private int sliderControlMargin; //Margin of Sliders Control (In pixels)
	
	private int sliderControlTopMargin;
	/**
	 * Despite its name, this field holds the slider control's colour and backs
	 * getSliderControlColor and setSliderControlColor.
	 */
	private Color setSliderControlColor;
	/**
	 * Accessed through setSliderControlHasRoundedCorners and hasSliderControlRoundedCorners, whose
	 * names differ from the field's.
	 */
	private boolean hasSliderControlRoundedCorners;
	private boolean hasSliderControlShadow;

	private int sliderControlType;

	/**
	 * Backs isSliderInlayValueArea and setSliderInlayValueArea; unset, it reads false.
	 */
	private boolean isInlayValueArea;//In or Outside the cursor margin.  Defaults to false

    private int sliderIconPosition;
    public Color getBackgroundColorStart() {
		return backgroundColorStart;
	}
	public void setBackgroundColorStart(Color backgroundColorStart) {
		this.backgroundColorStart = backgroundColorStart;
	}
	public Color getBackgroundColorEnd() {
		return backgroundColorEnd;
	}
	public void setBackgroundColorEnd(Color backgroundColorEnd) {
		this.backgroundColorEnd = backgroundColorEnd;
	}
	public boolean isBackgroundRoundedCorners() {
		return backgroundRoundedCorners;
	}
	public void setBackgroundRoundedCorners(boolean backgroundRoundedCorners) {
		this.backgroundRoundedCorners = backgroundRoundedCorners;
	}
	public boolean isBackgroundIsTransparent() {
		return backgroundIsTransparent;
	}
	public void setBackgroundIsTransparent(boolean backgroundIsTransparent) {
		this.backgroundIsTransparent = backgroundIsTransparent;
	}
	
	/**
	 * Unlike the slider settings, text position, alignment, size and offsets have no comments
	 * stating units or codes, so check the reader of each before changing a value.
	 */
	public int getTextPosition() {
		return textPosition;
	}
	public void setTextPosition(int textPosition) {
		this.textPosition = textPosition;
	}
	
	/**
	 * @return the textColor
	 */
	public Color getTextColor() {
		return textColor;
	}
	/**
	 * @param textColor the textColor to set
	 */
	public void setTextColor(Color textColor) {
		this.textColor = textColor;
	}
	public void setIsIconStretched(boolean isIconStretched)
	{
		this.isIconStretched = isIconStretched;
	}
	public boolean isIconStretched()
	{
		return isIconStretched;
	}
	public int getColumnSpan()
	{
		
		return this.columnSpan;
	}
	public void setColumnSpan(int v)
	{
		this.columnSpan = v;
	}
	public int getRowSpan()
	{
		
		return this.rowSpan;
	}
	public void setRowSpan(int v)
	{
		this.rowSpan = v;
	}
	public int getTextAlignment() {
		return textAlignment;
	}
	public void setTextAlignment(int textAlignment) {
		this.textAlignment = textAlignment;
	}
	public int getTextSize() {
		return textSize;
	}
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}
	public int getTextOffset() {
		return textOffset;
	}
	public void setTextOffset(int textOffset) {
		this.textOffset = textOffset;
	}
	public void setUseTextShadow(boolean b)
	{
		this.useTextShadow = b;
	}
	public boolean useTextShadow()
	{
		return this.useTextShadow;
	}
	
	public int getBackgroundDirection() {
		return backgroundDirection;
	}
	public void setBackgroundDirection(int backgroundDirection) {
		this.backgroundDirection = backgroundDirection;
	}

	/**
	 * Stores the id only; the matching data is kept by setGraphicsUpgradeData and is not cleared
	 * or checked here.
	 */
	public void setGraphicsUpgradeId(int upgradeId) {
		this.graphicsUpgradeId = upgradeId;
	}

	public String getGraphicsUpgradeData() {
		return graphicsUpgradeData;
	}

	public void setGraphicsUpgradeData(String graphicsUpgradeData) {
		this.graphicsUpgradeData = graphicsUpgradeData;
	}

	public int getGraphicsUpgradeId() {
		return graphicsUpgradeId;
	}

	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}

	public String getFontFamily() {
		return this.fontFamily;
	}

	/**
	 * The setter and getter for the slider title position sit apart in this class; both touch only
	 * sliderTitlePosition.
	 */
	public void setSliderTitlePosition(int position)
	{
		sliderTitlePosition = position;
	}

	public int getSliderValuePosition()
	{
		return sliderValuePosition;
	}

	public void setSliderValuePosition(int position)
	{
		sliderValuePosition = position;
	}

	public int getSliderDirection()
	{
		return sliderDirection;
	}

	public void setSliderDirection(int sliderDirection)
	{
		this.sliderDirection = sliderDirection;
	}

	public Color getSliderValueAreaColor()
	{
		return sliderValueAreaColor;
	}

	public void setSliderValueAreaColor(Color valueAreaColor)
	{
		this.sliderValueAreaColor = valueAreaColor;
	}

	public Color getSliderContainerAreaColor()
	{
		return sliderContainerAreaColor;
	}

	public void setSliderContainerAreaColor(Color containerAreaColor)
	{
		this.sliderContainerAreaColor = containerAreaColor;
	}

	public int getSliderControlMargin()
    {
        return sliderControlMargin;
    }

    public void setSliderControlMargin(int sliderControlMargin)
    {
        this.sliderControlMargin = sliderControlMargin;
    }

	public int getSliderTitlePosition() {
		return sliderTitlePosition;
	}

	public void setSliderControlTopMargin(int margin) {
		sliderControlTopMargin = margin;
	}

	public int getSliderControlTopMargin() {
		return sliderControlTopMargin;
	}

	public void setSliderControlHasRoundedCorners(boolean enabled) {
		hasSliderControlRoundedCorners = enabled;
	}

	public boolean hasSliderControlRoundedCorners() { return hasSliderControlRoundedCorners; }

	public void setSliderControlHasShadow(boolean hasShadow)
	{
		this.hasSliderControlShadow = hasShadow;
	}

	public boolean hasSliderControlShadow()
	{
		return this.hasSliderControlShadow;
	}

	/**
	 * Writes the field named setSliderControlColor, which getSliderControlColor returns unchanged.
	 */
	public void setSliderControlColor(Color color)
	{
		this.setSliderControlColor = color;
	}

	public Color getSliderControlColor()
	{
		return this.setSliderControlColor;
	}

	public void setSliderControlType(int type)
	{
		this.sliderControlType = type;
	}
	public int getSliderControlType()
	{
		return this.sliderControlType;
	}

	/**
	 * Reads the field isInlayValueArea, so the accessor and field names do not match.
	 */
	public boolean isSliderInlayValueArea()
	{
		return isInlayValueArea;
	}

	public void setSliderInlayValueArea(boolean isOn)
	{
		isInlayValueArea = isOn;
	}

    public void setSliderIconPosition(int iconPosition)
    {
        this.sliderIconPosition = iconPosition;
    }

    public int getSliderIconPosition()
    {
        return this.sliderIconPosition;
    }

	/**
	 * Sets the number of pixels to add onto the text lines (for multi-line support)
	 */
	public void setTextExtraLineSpace(int lineSpace)
	{
		this.textExtraLineSpace = lineSpace;
	}

	public int getTextExtraLineSpace()
	{
		return this.textExtraLineSpace;
	}

	/**
	 * Sets the number of pixels to offset the text horizontally relative to the button icon.
	 */
	public void setTextHorizontalOffset(int horizontalOffset)
	{
		this.textHorizontalOffset = horizontalOffset;
	}

	public int getTextHorizontalOffset()
	{
		return this.textHorizontalOffset;
	}

}
