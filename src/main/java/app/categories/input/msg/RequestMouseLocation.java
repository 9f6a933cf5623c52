package app.categories.input.msg;

/**
 * Asks the Windows services for the current mouse location;
 * the answer comes as a {@link WindowsEventNewMouseLocationMessage}.
 */
public class RequestMouseLocation
{
}
