/*
 * Reads an image file once, when constructed, and offers it to the clipboard only as the image
 * flavor. A failed read is logged rather than thrown, so an unreadable file does not stop
 * construction; the failure surfaces later as an IOException from getTransferData.
 */
package app.core.objects;

import app.core.logging.Logger;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Puts the image of a file on the clipboard.
 */
public class TransferableImage implements Transferable {

	private Image image;

	public TransferableImage(String path) {
		try {
			image = ImageIO.read(new File(path));
		} catch (IOException e) {
			Logger.get().logError("Clipboard", "Could not read the image " + path + ": " + e.getMessage());
		}
		// ImageIO.read returns null without throwing for a file no registered reader understands,
		// so this check also covers that case; after an IOException both errors are logged.
		if (image == null) {
			Logger.get().logError("Clipboard", "The file " + path + " is not a readable image");
		}
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { DataFlavor.imageFlavor };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return DataFlavor.imageFlavor.equals(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		if (image == null) {
			throw new IOException("No image to transfer");
		}
		return image;
	}
}
