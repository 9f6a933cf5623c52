package app.integrations.xsplit.msg;

/**
 * Asks XSplit to make the scene with this id active.
 */
public class RequestXSplitSceneChangeEvent {

	private final String sceneId;

	public RequestXSplitSceneChangeEvent(String sceneId) {
		this.sceneId = sceneId;
	}

	public String getSceneId() {
		return sceneId;
	}

}
