package app.integrations.xsplit.msg;

/**
 * Asks XSplit to toggle the source with this id.
 */
public class RequestXSplitSourceToggleEvent {

	private final String sourceId;

	public RequestXSplitSourceToggleEvent(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getSourceId() {
		return sourceId;
	}

}
