/*
 * Checks that the GET, POST and PUT actions reach the local test server with the right method,
 * path, headers and body. The first test builds the three actions in code, puts them on one button
 * and presses it, then waits for one recorded request per action. The second test loads a POST and
 * a PUT from saved JSON that has no custom header keys and runs them without a button.
 */
package app.categories.http;

import static app.core.api.FlowHarness.*;

import app.categories.http.actions.*;
import app.core.states.customstates.CustomStateManager;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** HTTP GET, POST and PUT with their headers, body and state values, received by a local server. */
class HttpActionsTest {

	@BeforeAll
	static void setUp() throws Exception {
		start();
	}

	@Test
	void aPressSendsGetPostAndPutWithHeadersAndStateValues() throws Exception {
		String url = http();
		// With the state at 42, every ${value:score} below is replaced when sent, giving
		// /get?s=42, {"score":42} and level 42.
		CustomStateManager.getInstance().addAndSave("score", "Score", "42");
		HttpGetAction get = new HttpGetAction();
		get.setUrl(url + "/get?s=${value:score}");
		get.setHeaderAuth("Bearer abc");
		get.setHeaderContentType("");
		HttpPostAction post = new HttpPostAction();
		post.setUrl(url + "/post");
		post.setHeaderAuth("");
		post.setHeaderContentType("application/json");
		post.setData("{\"score\":${value:score}}");
		HttpPutAction put = new HttpPutAction();
		put.setUrl(url + "/put");
		put.setHeaderAuth("Basic x");
		put.setHeaderContentType("text/plain");
		put.setData("level ${value:score}");
		// the editor's six custom header fields, left empty
		for (Object a : new Object[] { post, put }) {
			// Each name is appended to setCustomHeader, so six setters are found by reflection and
			// one loop serves both classes; a missing setter throws NoSuchMethodException and
			// fails the test.
			for (String n : "Desc1 Value1 Desc2 Value2 Desc3 Value3".split(" ")) {
				a.getClass().getMethod("setCustomHeader" + n, String.class).invoke(a, "");
			}
		}
		button(0, 0, get, post, put);

		press(0, 0);

		// Each expected line reads method and path, content type, authorization, then body; the
		// empty content type of the GET and the empty authorization of the POST both arrive as
		// null.
		awaitRequest("GET /get?s=42|null|Bearer abc|");
		awaitRequest("POST /post|application/json|null|{\"score\":42}");
		awaitRequest("PUT /put|text/plain|Basic x|level 42");
	}

	@Test
	void aSavedPostAndPutWithoutCustomHeadersAreSent() throws Exception {
		String url = http();
		JSONObject saved = new JSONObject().put("HEADER_AUTH", "").put("HEADER_CONTENT_TYPE", "text/plain");
		// Arguments are evaluated left to right, so the first load sees saved-post and a before
		// the same JSONObject is overwritten with saved-put and b.
		run(load(HttpPostAction.TYPE, saved.put("POST_URL", url + "/saved-post").put("DATA", "a")),
				load(HttpPutAction.TYPE, saved.put("POST_URL", url + "/saved-put").put("DATA", "b")));
		awaitRequest("POST /saved-post|");
		awaitRequest("PUT /saved-put|");
	}
}
