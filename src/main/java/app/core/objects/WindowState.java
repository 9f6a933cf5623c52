/*
 * Keeps a window's size, position and maximized flag in a JSONObject under the keys w, h, isMax, l
 * and t, so it can be saved and reloaded as JSON text. Each getter has its own fallback, used when
 * the key is absent or unusable.
 */
package app.core.objects;

import org.json.JSONObject;

@SuppressWarnings("PMD.DataClass")
public class WindowState extends JSONObject{

	public WindowState() 
	{
		reset();
	}

	/**
	 * A null or blank string gives the given default size, position 0,0 and not maximized. Any
	 * other text is parsed as is, and the JSONObject constructor throws JSONException if it is
	 * malformed.
	 */
	public WindowState(String jsonString, double defWidth, double defHeight) 
	{
		super((jsonString == null) || jsonString.trim().isEmpty() ? "{}" : jsonString);
		
		if ((jsonString == null) || jsonString.trim().isEmpty())
		{
			reset();
			put("w", defWidth);
			put("h", defHeight);
		}

		makeScreenSave();
	}

	private void makeScreenSave() 
	{
	}

	private void reset() 
	{
		// reset writes all five keys, so the getters' fallbacks (1200x700 at 100,100) only apply
		// to keys missing from parsed JSON text.
		put("w", 1.0d);
		put("h", 1.0d);
		put("isMax", false);
		put("l", 0);
		put("t", 0);
	}


	public double getWidth() {
		return optDouble("w", 1200);
	}

	public void setWidth(double width) {
		put("w", width);
	}

	public double getHeight() {
		return optDouble("h", 700);

	}

	public void setHeight(double height) {
		put("h", height);
	}

	public boolean isMaximized() {
		return optBoolean("isMax", false);
	}

	public void setMaximized(boolean isMaximized) {
		put("isMax", isMaximized);
	}

	public int getLeft() {
		return optInt("l", 100);
	}

	public void setLeft(int left) {
		put("l", left);
	}

	public int getTop() {
		return optInt("t", 100);
	}

	public void setTop(int top) {
		put("t", top);
	}

}
