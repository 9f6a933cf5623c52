package app.mainscreen.views.assetmarket;

import org.json.JSONObject;

/**
 * One asset of the asset gallery (a page or an icon pack), as the gallery's list gives it.
 */
public class AssetModel {

	private String name = "";
	private String author = "";
	private String description = "";
	private String imageUrl = null;
	private String fileUrl = "";
	private long fileSize = 0;
	private int downloads = 0;

	/**
	 * Reads one item of the gallery's "data" list:
	 * {"name", "author", "description", "image" (may be missing or empty), "file", "filesize" (bytes), "downloads"}.
	 */
	public static AssetModel createFromJson(JSONObject json) {
		AssetModel asset = new AssetModel();
		asset.name = json.optString("name", "");
		asset.author = json.optString("author", "");
		asset.description = json.optString("description", "");
		String image = json.optString("image", "").trim();
		asset.imageUrl = image.isEmpty() ? null : image;
		asset.fileUrl = json.optString("file", "").trim();
		asset.fileSize = json.optLong("filesize", 0);
		asset.downloads = json.optInt("downloads", 0);
		return asset;
	}

	public String getName() {
		return name;
	}

	public String getAuthor() {
		return author;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * @return the address of the promotional image, or null when the asset has none
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	/**
	 * @return the size of the file in bytes (the download's progress measure)
	 */
	public long getFileSize() {
		return fileSize;
	}

	public int getDownloads() {
		return downloads;
	}
}
