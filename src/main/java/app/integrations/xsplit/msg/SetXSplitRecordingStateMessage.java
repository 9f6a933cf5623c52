package app.integrations.xsplit.msg;

/**
 * Asks XSplit to start (1), stop (2), toggle (3), pause (4) or resume (5) recording.
 */
public class SetXSplitRecordingStateMessage {

	private final int type;

	public SetXSplitRecordingStateMessage(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

}
