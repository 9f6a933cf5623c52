/*
 * Types a stored text into whatever currently has focus. It puts the text on the system clipboard
 * and then sends the platform paste shortcut through an AWT Robot. The one textToWrite field is
 * pasted by doAction, saved and restored as JSON, edited in the editor row and checked by the
 * validation methods. getActionLayout creates the nodes that resizeHeight sizes, so resizeHeight
 * depends on that method having run first.
 */
package app.categories.input.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.core.views.TextAreaWithTag;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;
import app.utils.StateStore;
import app.utils.Tools;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class WriteTextAction extends BaseAction
{

	private static final long serialVersionUID = -1379845248021850287L;

	public static final String TYPE = "KEY_TEXT_WRITE";
	private static final String PRETTY_TYPE = "Write text";
	private static final String KEY_TEXT_TO_WRITE = "KEY_TEXT_TO_WRITE";

	public static final int THEME_COLOR_INDEX = 4;
	private static final int HEIGHT_MARGIN = 6;

	private String textToWrite = "";

	private int rowHeight = 36;

	private TextAreaWithTag dataTextfield;
	private Label ifPrefix;
	private StackPane valueContainer;

	@Override
	public void doAction()
	{
		// Placeholders are replaced when the action runs, not when the text is stored, and the
		// result overwrites whatever the system clipboard held.
		StringSelection stringSelection = new StringSelection(StateStore.formatWithStateReplacement(this.textToWrite));
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		clipboard.setContents(stringSelection, stringSelection);

		try
		{
			Robot robot = new Robot();
			// macOS pastes with Command (VK_META) and other systems with Control; both keys are
			// held for 100 ms and then released in reverse order.
			if (!OSUtils.isMacOs())
			{
				robot.keyPress(KeyEvent.VK_CONTROL);
				robot.keyPress(KeyEvent.VK_V);
				Tools.waitBlockingFor(100);
				robot.keyRelease(KeyEvent.VK_V);
				robot.keyRelease(KeyEvent.VK_CONTROL);
			}
			else
			{
				robot.keyPress(KeyEvent.VK_META);
				robot.keyPress(KeyEvent.VK_V);
				Tools.waitBlockingFor(100);
				robot.keyRelease(KeyEvent.VK_V);
				robot.keyRelease(KeyEvent.VK_META);
			}
		}
		catch (AWTException e)
		{
			// If no Robot can be created, for example in a headless environment, only the stack
			// trace is printed and the text stays on the clipboard unpasted.
			e.printStackTrace();
		}
	}

	public void setText(String text)
	{
		this.textToWrite = text;
	}

	public String getText()
	{
		return textToWrite;
	}

	@Override
	public String toJsonString()
	{
		return toJson().toString();
	}

	@Override
	public JSONObject toJson()
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_TEXT_TO_WRITE, textToWrite);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String json)
	{
		JSONObject jsonObject = new JSONObject(json);
		// A JSON without the text key leaves the current textToWrite unchanged.
		if (jsonObject.has(KEY_TEXT_TO_WRITE))
		{
			this.textToWrite = jsonObject.getString(KEY_TEXT_TO_WRITE);
		}
	}

	@Override
	public String toDetailedString()
	{
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	@Override
	public String getTypeString()
	{
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString()
	{
		return textToWrite;
	}

	@Override
	public Color getColorPrimary()
	{
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public Color getColorPrimaryDark()
	{
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);

	}

	@Override
	public boolean isEditable()
	{
		return false;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom)
	{
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		HBox line = new HBox(0.0);

		this.ifPrefix = new Label(getTypeString());
		// The left corners use the caller's override radii while the value container always rounds
		// its right corners by 10, so the two nodes form one rounded row.
		this.ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";" + " -fx-pref-height: 36px;" + "-fx-padding: 0 0 0 20;" + "-fx-text-fill: #ffffff;");

		line.getChildren().add(ifPrefix);

		this.valueContainer = new StackPane();
		this.valueContainer.setStyle("-fx-background-color: " + color + ";" + "\t-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 10 10 0;" + "-fx-text-fill: #ffffff;");

		dataTextfield = new TextAreaWithTag();
		dataTextfield.setColor(colorSecond, color);
		// Every edit is written back to textToWrite, then the row is resized and the inherited
		// error label refreshed; the equality check skips events where the text did not change.
		dataTextfield.getTextAreaPart().textProperty().addListener((observable, oldValue, newValue) ->
		{
			if (!oldValue.equals(newValue))
			{
				setText(newValue);
				resizeHeight();
				reEvaluateErrorLabel(errorLabel);
			}
		});

		dataTextfield.setText(getText());

		// Called directly as well because an empty text fires no change event, yet the row still
		// needs its first height.
		resizeHeight();

		valueContainer.getChildren().add(dataTextfield);
		StackPane.setMargin(dataTextfield, new Insets(HEIGHT_MARGIN, 0, HEIGHT_MARGIN, 0));
		line.getChildren().add(valueContainer);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}
	
	/**
	 * Resize the row to the calculated height of the text area plus the
	 * vertical margins.
	 */
	private void resizeHeight()
	{
		dataTextfield.fit();
		// Adds 2 * HEIGHT_MARGIN + 1 to the text area height: a 23 px text area gives 23 + 12 + 1
		// = 36, the default rowHeight and the 36px used in the styles.
		rowHeight = dataTextfield.getCalculatedHeight() + ((2 * HEIGHT_MARGIN) + 1);

		JavaFXUtils.setNodeExactHeight(ifPrefix, rowHeight);
		JavaFXUtils.setNodeExactHeight(valueContainer, rowHeight);
	}

	@Override
	public boolean isValid()
	{
		// Null, empty or whitespace-only text such as "   " fails before the inherited checks run.
		if ((textToWrite == null) || textToWrite.trim().isEmpty())
		{
			return false;
		}

		return super.isValid();
	}

	@Override
	public String getInvalidMessage()
	{
		if ((textToWrite == null) || textToWrite.trim().isEmpty())
		{
			return Messages.getString("BadAction.not_specified_text_to_write");
		}

		return super.getInvalidMessage();
	}

	public int getSizeOfActionLayout()
	{
		// Before getActionLayout has built the text area the height is estimated from the text
		// alone; after that the text area's own height is used, with the same 13 px added as in
		// resizeHeight.
		if (dataTextfield == null)
		{
			return TextAreaWithTag.getApproximationOfHeight(getText()) + ((2 * HEIGHT_MARGIN) + 1);
		}

		return dataTextfield.getCalculatedHeight() + ((2 * HEIGHT_MARGIN) + 1);
	}

}
