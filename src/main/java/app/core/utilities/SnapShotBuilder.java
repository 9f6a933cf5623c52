/*
 * Lays out a report image as a stack of rows: titles, label/value descriptors, images, centered
 * previews and blank spacers. Each add method appends a row and adds its height to a running
 * total. Image rows can also widen the canvas beyond the 600-pixel default. getSnapShotImage then
 * paints the rows top to bottom on a canvas of that size and returns a snapshot of it.
 * renderPaneInMemory separately turns a JavaFX pane into an image without showing it on screen.
 */
package app.core.utilities;

import java.util.ArrayList;

import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.util.Pair;

public class SnapShotBuilder {
	
	private static final int DEFAULT_TITLE_HEIGHT = 50;
	private static final int DEFAULT_DESCRIPTOR_HEIGHT = 30;
	
	private ArrayList<Row> rows;
	/**
	 * Total height is the sum of row heights plus any offsetY, matching how the paint loop
	 * advances. Width starts at 600 and only grows.
	 */
	private int height;
	private int width = 600;
	
	public SnapShotBuilder() {
		rows = new ArrayList<SnapShotBuilder.Row>();
	}

	public SnapShotBuilder addHeader(Image header) {
		// A header row adds height but never widens the canvas.
		Row newRow = new Row(Row.TYPE_IMAGE, header, (int)header.getHeight(), false);
		rows.add(newRow);
		height+=header.getHeight();
		return this;
	}
	
	public SnapShotBuilder addImage(WritableImage image) {
		Row newRow = new Row(Row.TYPE_WRITABLE_IMAGE, image, (int)image.getHeight(), true);
		rows.add(newRow);
		height+=image.getHeight();
		// Leaves a 10-pixel margin: a 700-wide image raises the width to 710.
		width = (int)Math.max(width, (image.getWidth()+10));
		return this;
	}
	
	public SnapShotBuilder addImage(WritableImage image, int offsetX, int offsetY) {
		Row newRow = new Row(Row.TYPE_WRITABLE_IMAGE, image, (int)image.getHeight(), true);
		newRow.setOffset(offsetX, offsetY);
		rows.add(newRow);
		// offsetY is added here because the paint loop advances by row.height plus offsetY.
		height+=image.getHeight()+offsetY;
		width = (int)Math.max(width, (image.getWidth()+10+offsetX));
		return this;
	}
	
	public SnapShotBuilder addImage(Image image) {
		return addImage(image, true);
	}
	
	/**
	 * With false the width is left alone, so a wider image is cut off at the canvas's right edge.
	 */
	public SnapShotBuilder addImage(Image image, boolean shouldWidenImageIfNecessary) {
		Row newRow = new Row(Row.TYPE_IMAGE, image, (int)image.getHeight(), true);
		rows.add(newRow);
		height+=image.getHeight();
		if(shouldWidenImageIfNecessary) {
			width = (int)Math.max(width, (image.getWidth()+10));
		}
		return this;
	}
	
	public SnapShotBuilder addTitle(String text) {
		Row newRow = new Row(Row.TYPE_TITLE, text, DEFAULT_TITLE_HEIGHT, true);
		rows.add(newRow);
		height+=DEFAULT_TITLE_HEIGHT;
		return this;
	}
	
	public SnapShotBuilder addSubTitle(String text) {
		Row newRow = new Row(Row.TYPE_SUB_TITLE, text, DEFAULT_TITLE_HEIGHT, true);
		rows.add(newRow);
		height+=DEFAULT_TITLE_HEIGHT;
		return this;
	}
	
	public SnapShotBuilder addDescriptor(String label, String value) {
		Row newRow = new Row(Row.TYPE_DESCRIPTOR, new Pair(label, value), DEFAULT_DESCRIPTOR_HEIGHT, true);
		rows.add(newRow);
		height+=DEFAULT_DESCRIPTOR_HEIGHT;
		return this;
	}
	
	public SnapShotBuilder addSpace(int height) {
		Row newRow = new Row(Row.TYPE_SPACER, null, height, false);
		rows.add(newRow);
		this.height+=height;
		return this;
	}
	
	/**
	 * Row x and y store the image's width and height, which the paint loop uses to center it.
	 * Width grows to the image width with no margin.
	 */
	public SnapShotBuilder addButtonPreview(Image image, int x, int y) {
		int imgWidth = (int)image.getWidth();
		int imgHeight = (int)image.getHeight();
		
		Row newRow = new Row(Row.TYPE_CENTERED_IMAGE, image, imgHeight, true, imgWidth, imgHeight);
		rows.add(newRow);
		height+=imgHeight;
		width = (int)Math.max(width, (image.getWidth()));
		return this;
	}
	
	public WritableImage getSnapShotImage() {
		SnapshotParameters sp = new SnapshotParameters();
        sp.setFill(Color.web("#2a2a2a")); //set background to dark grey
		
		int currentHeight = 0;
		
		// The canvas is one title height (50) taller than the rows. A title plus a descriptor
		// gives a height of 80 and a canvas 130 high.
		Canvas canvas = new  Canvas(width, height+DEFAULT_TITLE_HEIGHT);
		GraphicsContext gc = canvas.getGraphicsContext2D();
		gc.setFill(Color.web("#2a2a2a"));
		gc.fillRect(0, 0, width, height+DEFAULT_TITLE_HEIGHT);
		gc.setFill(Color.web("#ffffff"));
		gc.setFont(new Font("Roboto", 32));
		
		for(Row row: rows) {
			switch(row.type) {
			case Row.TYPE_TITLE:
				gc.setFont(new Font("Roboto", 32));
				// fillText takes the baseline, so the text sits 40 pixels below the row's top.
				gc.fillText((String)row.item, 22, currentHeight+(DEFAULT_TITLE_HEIGHT-10));
				break;
			case Row.TYPE_SUB_TITLE:
				gc.setFont(new Font("Roboto", 22));
				gc.fillText((String)row.item, 22, currentHeight+(DEFAULT_TITLE_HEIGHT-10));
				break;
			case Row.TYPE_DESCRIPTOR:
				gc.setFill(Color.web("#4b4b4b"));
				gc.fillRect(0, currentHeight, width, DEFAULT_DESCRIPTOR_HEIGHT);
				Pair<String,String> item = (Pair<String,String>)row.item;
				gc.setFill(Color.web("#b4b4b4"));
				gc.setFont(new Font("Roboto", 16));
				// Label at x 24 and value at x 300, each with its baseline 5 pixels above the
				// row's bottom edge.
				gc.fillText(item.getKey(), 24, currentHeight+DEFAULT_DESCRIPTOR_HEIGHT-5);
				gc.setFill(Color.web("#ffffff"));
				gc.setFont(new Font("Roboto", 16));
				gc.fillText(item.getValue(), 300, currentHeight+DEFAULT_DESCRIPTOR_HEIGHT-5);
				break;
			case Row.TYPE_IMAGE:
				gc.drawImage((Image)row.item, 0, currentHeight);
				break;
			case Row.TYPE_WRITABLE_IMAGE:
				System.out.println("Writable Image widht: "+((WritableImage)row.item).getWidth());
				gc.drawImage((WritableImage)row.item,0+row.offsetX, currentHeight+row.offsetY);
				break;
			case Row.TYPE_CENTERED_IMAGE:
				gc.setFill(Color.web("#4b4b4b"));
				gc.fillRect(0, currentHeight, width, row.y);
				int w = row.x;
				// Centers horizontally: a 200-wide image on a 600-wide canvas gets an offset of
				// 200.
				int offset = (int)((width-w)*0.5f);
				gc.drawImage((Image)row.item, offset, currentHeight);
				break;
			}
			// Fill is reset to white after each row, since the descriptor and centered rows change
			// it to grey.
			gc.setFill(Color.web("#ffffff"));
			System.out.println("H: "+currentHeight);
			currentHeight+=(row.height+row.offsetY);
		}
		
		
		WritableImage endImage = canvas.snapshot(sp, null);
		return endImage;
	}
	
	/**
	 * One painted row. item depends on type: a String for titles, a Pair for descriptors, an image
	 * for image rows, and null for spacers. x and y are only set for centered images.
	 */
	class Row {
		public static final int TYPE_TITLE = 1;
		public static final int TYPE_IMAGE = 2;
		public static final int TYPE_WRITABLE_IMAGE = 3;
		public static final int TYPE_CENTERED_IMAGE = 4;
		public static final int TYPE_SUB_TITLE = 5;
		public static final int TYPE_SPACER = 6;
		public static final int TYPE_DESCRIPTOR = 7;
		public int type;
		public Object item;
		public boolean includeForWidthCalculation;
		public int height;
		public int x;
		public int y;
		public int offsetX = 0;
		public int offsetY = 0;
		
		public Row(int type, Object item, int height, boolean includeForWidthCalculation) {
			this.type = type;
			this.item = item;
			this.height = height;
			this.includeForWidthCalculation = includeForWidthCalculation;
		}
		
		public Row(int type, Object item, int height, boolean includeForWidthCalculation, int x, int y) {
			this.type = type;
			this.item = item;
			this.height = height;
			this.includeForWidthCalculation = includeForWidthCalculation;
			this.x = x;
			this.y = y;
		}
		
		public void setOffset(int offsetX, int offsetY) {
			this.offsetX = offsetX;
			this.offsetY = offsetY;
		}
	}
	
	
	/**
	 * Adding view to the HBox moves it out of any parent it already has.
	 */
	public static WritableImage renderPaneInMemory(Pane view) {
		SnapshotParameters sp = new SnapshotParameters();
        sp.setFill(Color.web("#2a2a2a")); //set background to dark grey
		
        HBox test = new HBox();
        test.getChildren().add(view);
        VBox actionBox = new VBox();
        actionBox.getChildren().add(test);
        
        // Attach to an off-screen scene so the pane gets laid out before the snapshot
        new Scene(actionBox, 2000, 500);
		WritableImage result = view.snapshot(sp, null);
		// Clearing detaches the HBox from the VBox and its scene. The pane itself stays inside the
		// HBox.
		actionBox.getChildren().clear();
		return result;
	} 

}
