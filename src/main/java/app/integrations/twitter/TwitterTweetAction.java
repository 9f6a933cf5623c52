/*
 * Posts a tweet whose text and optional image path are kept in two string fields, saved to and
 * restored from JSON, and drawn as a colored JavaFX summary block. doAction reads the shared
 * factory from TwitterApi, runs the text through StateStore.formatWithStateReplacement and sends
 * it, logging success or failure instead of throwing. getSizeOfActionLayout predicts the pixel
 * height that getActionLayout builds, so the two must change together: a 36px header, 18px per
 * text line, a 72px image row and a 16px footer.
 */
package app.integrations.twitter;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.StateStore;

import java.awt.Color;
import java.io.File;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Action that posts a tweet, optionally with an attached image.
 */
public class TwitterTweetAction extends BaseAction {

	private static final long serialVersionUID = -1379845248021841287L;

	/**
	 * Written under KEY_TYPE by toJson; the two private keys below name the fields in the same
	 * JSON object.
	 */
	public static final String TYPE = "KEY_TWITTER_TWEET"; //$NON-NLS-1$

	private static final String PRETTY_TYPE = "Twitter Tweet"; //$NON-NLS-1$
	private static final String KEY_TEXT_TO_TWEET = "KEY_TEXT_TO_TWEET"; //$NON-NLS-1$
	private static final String KEY_FILE_TO_TWEET = "KEY_FILE_TO_TWEET"; //$NON-NLS-1$

	/**
	 * Color index of the theme colors.
	 */
	public static final int THEME_COLOR_INDEX = 8;


	/**
	 * The text to tweet
	 */
	private String textToTweet;

	/**
	 * File to tweet
	 */
	private String fileToTweet;

	@Override
	public void doAction() {

		// The factory is checked first so an unauthenticated user gets a logged error and nothing
		// is sent; the IllegalStateException catch below logs the same message if the condition
		// surfaces later.
		if (TwitterApi.getFactory()==null){
			Logger.get().logError("Twitter", "User is not authenticated to Twitter. Go to settings to add your Twitter account."); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}

		Twitter twitter = TwitterApi.getFactory().getInstance();
		try {
			StatusUpdate statusUpdate = new StatusUpdate(StateStore.formatWithStateReplacement(textToTweet));
			// The image is attached only when the trimmed path has at least two characters, so
			// null, blank and one-character paths tweet text only.
			if (fileToTweet != null && fileToTweet.trim().length() > 1){
				File imageToTweet = new File(fileToTweet);
				// If the file doesent exists tweet wpithout the file (dont kill the action)
				if (imageToTweet.exists()){
					statusUpdate.setMedia(imageToTweet);
				}
			}
			Status status;
			// The returned Status carries the text as posted, which is what gets logged rather
			// than the local field.
			status = twitter.updateStatus(statusUpdate);
			Logger.get().log("Twitter", "Successfully updated the status to [" + status.getText() + "]."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} catch (TwitterException e) {
			Logger.get().logError("Twitter", "Tweet failed: " + e.getLocalizedMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IllegalStateException illegalE){
			Logger.get().logError("Twitter", "User is not authenticated to Twitter. Go to settings to add your Twitter account."); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public void setText(String text) {
		this.textToTweet = text;
	}

	public String getTweetText() {
		return this.textToTweet;
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		// org.json drops a key whose value is null, so an unset text or file leaves its key out;
		// fromJsonString then keeps that field's current value.
		JSONObject jsonObject = new JSONObject();

		jsonObject.put("KEY_TYPE", TYPE); //$NON-NLS-1$
		jsonObject.put(KEY_TEXT_TO_TWEET, textToTweet);
		jsonObject.put(KEY_FILE_TO_TWEET, fileToTweet);

		return jsonObject;
	}

	@Override
	public void fromJsonString(String json) {
		// Keys absent from the input leave the matching field untouched, so calling this on a
		// filled action overwrites only what the JSON contains.
		JSONObject jsonObject = new JSONObject(json);

		if (jsonObject.has(KEY_TEXT_TO_TWEET)){
			this.textToTweet = jsonObject.getString(KEY_TEXT_TO_TWEET);
		}

		if (jsonObject.has(KEY_FILE_TO_TWEET)){
			this.fileToTweet = jsonObject.getString(KEY_FILE_TO_TWEET);
		}
	}

	@Override
	public String toDetailedString() {
		return "["+getTypeString()+"] " +getUserDataString(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		// Returns a preview of at most 35 characters: a 40-character text becomes its first 35
		// characters plus "...", a 10-character text is returned whole with no suffix, and null
		// yields an empty string.
		if (textToTweet==null){
			return ""; //$NON-NLS-1$
		}
		String post_fix = "..."; //$NON-NLS-1$
		int size = 35;
		if (textToTweet.length() <size){
			size = textToTweet.length();
			post_fix = ""; //$NON-NLS-1$
		}

		return textToTweet.substring(0, size) + post_fix;
	}

	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}

	public String getFileToTweet() {
		return fileToTweet;
	}

	public void setFileToTweet(String fileToTweet) {
		this.fileToTweet = fileToTweet;
	}


	@Override
	public boolean isEditable() {
		return true;
	}

	public int getSizeOfActionLayout() {
		// 52 is the 36px header plus the 16px footer of getActionLayout; each text line adds 18px
		// and a non-empty file path adds the 72px image row, so two lines with an image give 52 +
		// 36 + 72 = 160.
		int size = 52;

		String newTitle = getTweetText();
		// The regex tries \r\n before the single characters so a Windows line break counts once; a
		// null text counts as zero lines.
		int count = newTitle == null ? 0 : newTitle.split("\r\n|\r|\n").length; //$NON-NLS-1$
		size+=count*18;

		if (getFileToTweet() != null && !getFileToTweet().isEmpty()){
			size+=72;
		}

		return size;
	}


	@Override
	public HBox getActionLayout(
			int radius,
			int topMargin,
			int bottomMargin,
			int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		// Both theme colors become hex strings because every row is styled through inline CSS; the
		// primary color paints labels and borders, the dark one the data cells.
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		final int PREFIX_WIDTH = 200;
		final int BORDER_WIDTH = 20;
		final int DATA_WITH = 180;
		// 200 + 180 + 20 = 400px, the full row width, so the header and footer span the prefix,
		// data and border columns.
		final int CLOSER_WIDTH= PREFIX_WIDTH+DATA_WITH+BORDER_WIDTH;

		HBox line = new HBox(0);
		VBox changesContainer = new VBox();
		line.getChildren().add(changesContainer);

		// Prefix
		///////////////////////////////////////////////////
		Label ifPrefix= new Label(Messages.getString("TwitterTweetAction.changes_prefix")); //$NON-NLS-1$
		// CSS background-radius lists top-left, top-right, bottom-right, bottom-left, so the two
		// override values round only the header's top corners; the footer puts them on its bottom
		// corners.
		ifPrefix.setStyle(
				"-fx-background-color: " + color + ";" //$NON-NLS-1$ //$NON-NLS-2$
						+ "-fx-background-radius: "+overrideRadiusLeftTop+" "+overrideRadiusLeftBottom+" 0 0;" //$NON-NLS-1$ //$NON-NLS-2$
						+ "\t-fx-pref-height: 36px;" //$NON-NLS-1$
						+ "-fx-padding: 0 0 0 20;" //$NON-NLS-1$
						+ "-fx-pref-width: "+CLOSER_WIDTH+"px;" //$NON-NLS-1$ //$NON-NLS-2$
						+ "-fx-text-fill: #ffffff;" //$NON-NLS-1$
						+ "-fx-font-weight: bold;"  //$NON-NLS-1$
				);
		changesContainer.getChildren().add(ifPrefix);


		// Title
		///////////////////////////////////////////////////
		String newTitle = getTweetText();
		int count = newTitle == null ? 0 : newTitle.split("\r\n|\r|\n").length; //$NON-NLS-1$
		// Uses the same 18px-per-line rule as getSizeOfActionLayout so the row height matches the
		// predicted layout size.
		int height=count*18;

		if (getTweetText()!=null && !getTweetText().isEmpty()){
			HBox titleContainer = new HBox();

			Label titlePrefix = new Label(Messages.getString("TwitterTweetAction.title_will_be")); //$NON-NLS-1$
			titlePrefix.setStyle(
					"-fx-background-color: "+ color + ";" //$NON-NLS-1$ //$NON-NLS-2$
							+ "\t-fx-pref-height: "+height+"px;" //$NON-NLS-1$ //$NON-NLS-2$
							+ "-fx-padding: 0 20 0 20;" //$NON-NLS-1$
							+ "-fx-pref-width: "+PREFIX_WIDTH+"px;" //$NON-NLS-1$ //$NON-NLS-2$
							+ "-fx-text-fill: #ffffff;" //$NON-NLS-1$
					);
			titleContainer.getChildren().add(titlePrefix);

			Label title = new Label(newTitle);
			title.setStyle(
					"-fx-background-color: "+ colorSecond + ";" //$NON-NLS-1$ //$NON-NLS-2$
							+ "\t-fx-pref-height: "+height+"px;" //$NON-NLS-1$ //$NON-NLS-2$
							+ "-fx-padding: 0 20 0 20;" //$NON-NLS-1$
							+ "-fx-pref-width: "+DATA_WITH+"px;" //$NON-NLS-1$ //$NON-NLS-2$
							+ "-fx-text-fill: #ffffff;" //$NON-NLS-1$
					);
			titleContainer.getChildren().add(title);

			// An empty label that only paints the 20px right border column, keeping the row as
			// wide as the header.
			Label border = new Label(""); //$NON-NLS-1$
			border.setStyle(
					"-fx-background-color: "+color+";" //$NON-NLS-1$ //$NON-NLS-2$
							+ "\t-fx-pref-height: "+height+"px;" //$NON-NLS-1$ //$NON-NLS-2$
							+ "-fx-pref-width: "+BORDER_WIDTH+"px;"); //$NON-NLS-1$ //$NON-NLS-2$
			titleContainer.getChildren().add(border);

			changesContainer.getChildren().add(titleContainer);
		}

		// File to tweet
		///////////////////////////////////////////////////
		if (getFileToTweet() != null && !getFileToTweet().isEmpty()){

			HBox container = new HBox();

			Label prefix = new Label(Messages.getString("TwitterTweetAction.attached_image")); //$NON-NLS-1$
			prefix.setStyle(
					"-fx-background-color: " + color + ";" //$NON-NLS-1$ //$NON-NLS-2$
							+ "\t-fx-pref-height: 72px;" //$NON-NLS-1$
							+ "-fx-padding: 0 20 0 20;" //$NON-NLS-1$
							+ "-fx-pref-width: "+PREFIX_WIDTH+"px;" //$NON-NLS-1$ //$NON-NLS-2$
							+ "-fx-text-fill: #ffffff;" //$NON-NLS-1$
					);
			container.getChildren().add(prefix);


			// Color data container
			HBox dataContainer = new HBox();
			dataContainer.setStyle(
					"-fx-background-color: " + colorSecond + ";" //$NON-NLS-1$ //$NON-NLS-2$
							+ " -fx-pref-height: 72px;" //$NON-NLS-1$
							+ "-fx-padding: 0 20 0 20;" //$NON-NLS-1$
							+ "-fx-pref-width: "+DATA_WITH+"px;" //$NON-NLS-1$ //$NON-NLS-2$
							+ "-fx-text-fill: #ffffff;" //$NON-NLS-1$
					);
			container.getChildren().add(dataContainer);

			// Fetch image
			ImageView preview = new ImageView();
			File file = new File(getFileToTweet());
			// The image is decoded scaled to fit within 400 by 64 pixels with its aspect ratio
			// kept and smoothing on, so it stays inside the 72px row; the path becomes a file URI
			// because Image takes a URL string.
			Image image = new Image(file.toURI().toString(), 400, 64, true, true);
			preview.setImage(image);
			preview.setPreserveRatio(true);
			dataContainer.getChildren().add(preview);


			Label imageBorder = new Label(""); //$NON-NLS-1$
			imageBorder.setStyle(
					"-fx-background-color: "+color+";" //$NON-NLS-1$ //$NON-NLS-2$
							+ "\t-fx-pref-height: 72px;" //$NON-NLS-1$
							+ "-fx-pref-width: "+BORDER_WIDTH+"px;"); //$NON-NLS-1$ //$NON-NLS-2$
			container.getChildren().add(imageBorder);

			changesContainer.getChildren().add(container);
		}


		// Color bottom
		//////////////////////////////////////
		Label end= new Label(""); //$NON-NLS-1$
		end.setStyle("-fx-background-color: " + color + //$NON-NLS-1$
				";-fx-background-radius: 0 0 "+overrideRadiusLeftTop+" "+overrideRadiusLeftBottom+";" //$NON-NLS-1$ //$NON-NLS-2$
				+ "  -fx-pref-height: 16px;" //$NON-NLS-1$
				+ "-fx-padding: 0 0 0 20;" //$NON-NLS-1$
				+ "-fx-pref-width: "+CLOSER_WIDTH+"px;" //$NON-NLS-1$ //$NON-NLS-2$
				+ "-fx-text-fill: #ffffff;" //$NON-NLS-1$
				+ "-fx-font-weight: bold;" //$NON-NLS-1$
				);
		changesContainer.getChildren().add(end);

		HBox.setMargin(changesContainer, new Insets(topMargin, 0, 0, 0));

		return line;
	}


}
