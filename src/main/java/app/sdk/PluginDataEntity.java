package app.sdk;

import javafx.scene.Node;

/**
 * Ties the control that edits one data item of a plugin action to the id and type of that data item.
 */
public class PluginDataEntity {

	private String id;
	private String type;
	private Node control;
	
	private PluginDataEntity(String id, String type, Node control) {
		this.id = id;
		this.type = type;
		this.control = control;
	}
	
	public static PluginDataEntity create(String id, String type, Node control) {
		return new PluginDataEntity(id, type, control);
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public Node getControl() {
		return control;
	}
}
