/*
 * Builds one market entry card for an AssetModel: a preview image, the name, the author and a
 * wrapped description, plus a column with an install button and the download count. Installing
 * asks for confirmation and then opens a DownloadAssetStage for the asset's file URL, name and
 * size. cleanup releases the image and the children when the card leaves the list.
 */
package app.mainscreen.views.assetmarket;

import app.core.alert.MessageUtil;
import app.frames.Messages;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class AssetItemView extends StackPane {
	
	/**
	 * These column widths feed the total card width computed at the end of the constructor.
	 */
	private final int SIZE_W_IMAGE = 200;
	private final int SIZE_W_DESC = 300;
	private final int SIZE_W_TOOLS = 150;
	
	private final int SIZE_PADDING = 10;
	private final int SIZE_MARGIN = 10;
	
	private ImageView promoImage = null;

	public AssetItemView(AssetModel asset) {
		HBox container = new HBox();
		// Sets the margin this card gets when it is added to a VBox, such as the market list.
		VBox.setMargin(this, new Insets(10,10,10,10));
		container.setStyle("-fx-background-color: #444444;-fx-padding: 10px 10px 10px 10px;");
		
		promoImage = new ImageView();
		promoImage.setFitHeight(102);
		promoImage.setFitWidth(200);
		promoImage.setCache(false);
		if (asset.getImageUrl()!=null) {
			// Requests width 200 and height 0 with the ratio preserved, so the height follows the
			// source aspect. Smooth scaling is on, and background loading lets the constructor
			// return before the picture arrives. Without a URL the view stays empty.
			Image image = new Image(asset.getImageUrl(), 200, 0, true, true, true);
			promoImage.setImage(image);
		}
		container.getChildren().add(promoImage);
				
		VBox dataContainer = new VBox();
		Label title = new Label(asset.getName());
		title.setStyle("-fx-text-fill: white;-fx-font-size: 18px;");
		VBox.setMargin(title, new Insets(0,0,0,10));
		
		// Turns the HTML ampersand entity back into a plain ampersand before display.
		Label author = new Label("by "+asset.getAuthor().replace("&amp;", "&"));
		author.setStyle("-fx-text-fill: white;-fx-font-size: 10px;");
		VBox.setMargin(author, new Insets(0,0,0,10));
		
		Label description = new Label(asset.getDescription());
		description.setStyle("-fx-text-fill: white;");
		description.setWrapText(true);
		VBox.setMargin(description, new Insets(10,10,10,10));
		JavaFXUtils.setNodeExactWidth(description, SIZE_W_DESC);
		
		dataContainer.getChildren().addAll(title, author, description);
		container.getChildren().add(dataContainer);
		
		VBox detailsContainer = new VBox();
		Button downloadButton = new Button(Messages.getString("AssetItemView.label_install"));
		downloadButton.setStyle("-fx-pref-height: 36px;-fx-background-color: #4682b4;-fx-background-radius: 10;-fx-text-fill: #ffffff;");
		downloadButton.setOnAction(new EventHandler<ActionEvent>() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void handle(ActionEvent event) {
				// Nothing happens unless the user confirms the yes/no prompt.
				if (MessageUtil.showYesNoMessage(Messages.getString("AssetItemView.sure_to_download_this_asset"))) {
					downloadAndInstallAsset(asset.getFileUrl(), asset.getName(), asset.getFileSize());
				}
			}
		});
		JavaFXUtils.setNodeExactWidth(downloadButton, SIZE_W_TOOLS);
		detailsContainer.getChildren().add(downloadButton);
		
		Label downloads = new Label("Downloads: "+asset.getDownloads());
		downloads.setStyle("-fx-text-fill: white;-fx-font-size: 16px;");
		VBox.setMargin(downloads, new Insets(10,0,0,10));
		detailsContainer.getChildren().add(downloads);
		container.getChildren().add(detailsContainer);
		
		// The total width is 10*2 + 10*2 + 200 + 300 + 150 = 690 pixels.
		JavaFXUtils.setNodeExactWidth(container, SIZE_MARGIN*2 + SIZE_PADDING*2 + SIZE_W_IMAGE + SIZE_W_DESC + SIZE_W_TOOLS);
		getChildren().add(container);
	}

	protected void downloadAndInstallAsset(String fileUrl, String name, long size) {
		DownloadAssetStage stage = new DownloadAssetStage(fileUrl, name, size);
		stage.show();
	}

	public void cleanup() {
		// Swapping in the pool's low-memory image and then null detaches the loaded picture before
		// the children are cleared.
		promoImage.setImage(ImagePool.get().getLowMemoryImage());
		promoImage.setImage(null);
		getChildren().clear();
	}

}
