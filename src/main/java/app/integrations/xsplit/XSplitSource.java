package app.integrations.xsplit;

/**
 * A source (scene item) of an XSplit scene.
 */
public class XSplitSource {

	private String id = "";
	private String name = "";

	public XSplitSource(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

}
