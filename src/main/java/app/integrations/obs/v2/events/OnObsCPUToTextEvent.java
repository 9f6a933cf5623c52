/*
 * An event entry that holds one text value, writes it to JSON under a type tag and reads it back,
 * and shows it as "[type] text". doAction does nothing, and the entry reports itself as a
 * non-editable event.
 */
package app.integrations.obs.v2.events;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;

import java.awt.Color;

import org.json.JSONObject;

public class OnObsCPUToTextEvent extends BaseAction {
	private static final long serialVersionUID = -3815236215307417046L;

	 public static final String TYPE            = "ON_OBS_CPU_TO_TEXT";
	 public static final String PRETTY_TYPE     = Messages.getString("OBSActions.when_obs_statistics_change");
	 public static final int    THEME_COLOR_INDEX = 0;
	
	 private static final String KEY_TEXT = "KEY_TEXT";
	 
	 /**
	  * Shown until fromJsonString finds KEY_TEXT or setText is called.
	  */
	 private String text = "error";

	 @Override
	 public void doAction() {
		 
	 }
	
	 @Override
	 public String toJsonString() { return this.toJson().toString(); }
	 
	 @Override
	 public JSONObject toJson() {
		 JSONObject jsonObject = new JSONObject();
		 // The type tag is written next to the text, while fromJsonString reads only the text
		 // back.
		 jsonObject.put("KEY_TYPE", TYPE);
		 jsonObject.put(KEY_TEXT, this.text);
	    
		 return jsonObject;
	 }
	 
	 @Override
	 public void fromJsonString(String jsonString) {
		 JSONObject jsonObject = new JSONObject(jsonString);
		 // A missing key leaves the current text as it is, so a bare object such as {} keeps
		 // "error".
		 if(jsonObject.has(KEY_TEXT))
			 this.text = jsonObject.getString(KEY_TEXT);
	 }
	 
	 @Override
	 public String toDetailedString() {
		 // With the default text this gives "[" plus PRETTY_TYPE plus "] error".
		 return new StringBuilder("[").append(getTypeString())
									  .append("] ")
									  .append(this.getUserDataString())
									  .toString();
	 }
	 
	 @Override public String getTypeString() { return PRETTY_TYPE; }
	 @Override public String getUserDataString() { return this.text; }

	 @Override public Color getColorPrimary()     { return  ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX); }
	 @Override public Color getColorPrimaryDark() { return  ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX); }
	 
	 @Override public boolean isEditable() { return false; }
	 @Override public boolean isEvent() { return true; }

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
	 

}
