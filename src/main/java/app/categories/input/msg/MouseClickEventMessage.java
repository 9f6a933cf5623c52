/*
 * Carries the data for one mouse click: target x and y, a button number, and a flag for using the
 * current pointer position, each with a getter and setter.
 */
package app.categories.input.msg;

public class MouseClickEventMessage
{
	private int newX;
	private int newY;
	private int mousebutton;
	/**
	 * Set from the constructor's useMouseLocation argument.
	 */
	private boolean useCurrentMouseLocation;

	public MouseClickEventMessage(int x, int y, int mousebutton, boolean useMouseLocation)
	{
		this.newX = x;
		this.newY = y;
		this.mousebutton = mousebutton;
		this.useCurrentMouseLocation = useMouseLocation;
	}

	public int getNewX()
	{
		return newX;
	}

	public void setNewX(int newX)
	{
		this.newX = newX;
	}

	public int getNewY()
	{
		return newY;
	}

	public void setNewY(int newY)
	{
		this.newY = newY;
	}

	public int getMousebutton()
	{
		return mousebutton;
	}

	public void setMousebutton(int mousebutton)
	{
		this.mousebutton = mousebutton;
	}

	public boolean isUseCurrentMouseLocation()
	{
		return useCurrentMouseLocation;
	}

	public void setUseCurrentMouseLocation(boolean useCurrentMouseLocation)
	{
		this.useCurrentMouseLocation = useCurrentMouseLocation;
	}

}
