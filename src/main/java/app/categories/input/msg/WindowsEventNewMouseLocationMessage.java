package app.categories.input.msg;

/**
 * The mouse location the Windows services reported.
 */
public class WindowsEventNewMouseLocationMessage
{
	private int x;
	private int y;

	public WindowsEventNewMouseLocationMessage(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

}
