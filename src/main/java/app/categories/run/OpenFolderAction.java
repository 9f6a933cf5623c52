/*
 * Action that opens a folder in the system file browser through java.awt.Desktop, with the folder
 * path stored as JSON, shown in summaries and marked editable. Validation requires the path to
 * exist on disk at the moment it is checked.
 */
package app.categories.run;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;

import java.awt.Color;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class OpenFolderAction extends BaseAction 
{
	private static final long serialVersionUID = -6419368557025535879L;
	
	public static final String TYPE = "OPEN_FOLDER_ACTION";
	public static final String PRETTY_TYPE = "Open Folder";
	public static final int THEME_COLOR_INDEX = 5;
	private static final String KEY_PATH = "KEY_PATH";
	/**
	 * Null until set or loaded; org.json drops a key whose value is null, so a null path is not
	 * written by toJson.
	 */
	private String folderPath;
	
	@Override 
	public void doAction() {
		// A null path is skipped silently; an IOException from Desktop.open is printed rather than
		// shown to the user.
		if (folderPath == null) {
			return;
		}
		try {
			Desktop.getDesktop().open(new File(folderPath));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public String getFolderPath() {
		return folderPath;
	}
	
	public void setFolderPath(String applicationPath) {
		this.folderPath = applicationPath;
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() 
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_PATH, folderPath);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String json) 
	{
		JSONObject jsonObject = new JSONObject(json);
		if(jsonObject.has(KEY_PATH)) {
			folderPath = jsonObject.getString(KEY_PATH);
		}
	}

	@Override
	public String toDetailedString() {
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		return folderPath;
	}

	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	@Override
	public boolean isValid()
	{
		// Null and blank both become an empty path, which File.exists reports as missing, so
		// either makes the action invalid.
		String path = folderPath == null ? "" : folderPath.trim();

		File dir = new File(path);
		if(!dir.exists()) {
			return false;
		}

		return super.isValid();
	}

	@Override
	public String getInvalidMessage()
	{
		// Repeats the isValid check, so the folder message is returned exactly when that check
		// fails.
		String path = folderPath == null ? "" : folderPath.trim();

		File dir = new File(path);
		if(!dir.exists()) {
			return Messages.getString("BadAction.folder_path_not_found");
		}
		
		return super.getInvalidMessage();
	}
}
