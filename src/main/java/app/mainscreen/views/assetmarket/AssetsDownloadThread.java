/*
 * Fetches a JSON asset list over HTTP on its own thread and reports back through
 * AssetsDownloadListener. A statusCode of 0 means success, and any other value is passed on as the
 * error.
 */
package app.mainscreen.views.assetmarket;

import app.core.logging.Logger;
import app.utils.HttpUtils;

import org.json.JSONObject;

public class AssetsDownloadThread extends Thread {
	
	private String url;
	private AssetsDownloadListener listener;

	public AssetsDownloadThread(String url, AssetsDownloadListener listener) {
		this.url = url;
		this.listener = listener;
	}
	
	@Override
	public void run() {
		String result = HttpUtils.doGetRequest(url);
		try {
			JSONObject json = new JSONObject(result);
			if (json.has("statusCode")) {
				int code = json.getInt("statusCode");
				if (code==0) {
					listener.onAssetsReady(json);
				} else {
					listener.onAssetsFailed(code);
				}
			} else if (listener!=null) {
				listener.onAssetsFailed(99);
			}
		} catch (Exception e) {
			if (listener!=null) {
				Logger.get().log("Asset Gallery", "Failed to parse the assets value: "+e.getMessage());
				listener.onAssetsFailed(98);
			}
		}
	}

	public interface AssetsDownloadListener {
		void onAssetsReady(JSONObject result);
		void onAssetsFailed(int errorCode);
	}
	
}
