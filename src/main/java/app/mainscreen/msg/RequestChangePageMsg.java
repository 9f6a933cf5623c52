/*
 * Immutable message holding one page name, set in the constructor and read through its getter.
 */
package app.mainscreen.msg;

public class RequestChangePageMsg {

	private final String pagename;

	public RequestChangePageMsg(String pagename) {
		this.pagename = pagename;
	}

	public String getPagename() {
		return pagename;
	}
}
