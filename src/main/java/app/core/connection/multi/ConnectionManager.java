package app.core.connection.multi;

import app.core.objects.TemplatePage;
import app.utils.StateStore;

import org.json.JSONObject;

/**
 * Live update of the device while a page or button is edited: only the page the device shows is pushed.
 */
public class ConnectionManager {

	private static final ConnectionManager instance = new ConnectionManager();

	private ConnectionManager() {
	}

	public static ConnectionManager get() {
		return instance;
	}

	/** Refreshes the whole page on the device when the device shows it. */
	public void updatePageOnDevice(TemplatePage page) {
		if (isShownOnDevice(page)) {
			JSONObject result = new JSONObject();
			result.put("COMMUNICATION_RESULT_PAGE", page.toJsonForMobile().toString());
			StateStore.getInstance().getConnectionHandler().refreshPageOnDevice(result.toString(), page, false);
		}
	}

	/** Sends every property of one button when the device shows its page. */
	public void updateButton(TemplatePage page, int x, int y) {
		if (isShownOnDevice(page) && page.getTouchObject(x, y) != null) {
			page.getTouchObject(x, y).handleDifference(x, y, null, page.getTitle());
		}
	}

	private boolean isShownOnDevice(TemplatePage page) {
		String devicePage = StateStore.getInstance().getSession().getCurrentPagePath();
		return page != null && page.getPath() != null && page.getPath().equalsIgnoreCase(devicePage);
	}
}
