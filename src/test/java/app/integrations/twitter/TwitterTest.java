/*
 * Drives the Twitter actions end to end against a local TwitterStandIn server. setUp starts the
 * program, picks a free port, points twitter4j's REST base URL at that server and signs in, so
 * later requests from the actions go there. Each test builds TwitterTweetAction and
 * TwitterSetProfileNameAction objects and runs them through a button press or run. It then reads
 * the server's timeline and profile back over plain HTTP to check what arrived.
 */
package app.integrations.twitter;

import static app.integrations.hue.FlowKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.core.utilities.Pref;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.TwitterStandIn;

/** A pressed button tweets (with a picture) and renames the profile on the Twitter stand-in. */
class TwitterTest {

	/**
	 * Base address of the server's 1.1 REST API, set once in setUp and used by every get call.
	 */
	static String api;

	@BeforeAll
	static void setUp() throws Exception {
		start();
		int port = freePort();
		TwitterStandIn.main(new String[] { "" + port, "--token", "token-1" });
		api = "http://127.0.0.1:" + port + "/1.1/";
		// Set before signIn, the step that authenticates, so that twitter4j, which takes its
		// configuration from system properties such as this one, is aimed at the local server.
		System.setProperty("twitter4j.restBaseURL", api);
		signIn("token-1");
	}

	/** The account the settings keep, read as the splash does. */
	static void signIn(String token) {
		Pref.get().setTwitterAccessToken(token);
		// An empty token also clears the secret, which is how the second test signs the account
		// out; any other token gets the fixed secret.
		Pref.get().setTwitterSecret(token.isEmpty() ? "" : "secret-1");
		Pref.get().setTwitterScreenName("standin_user");
		TwitterApi.Authenticate();
	}

	static Object get(String path) {
		try {
			String json = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(api + path))
					.header("Authorization", "OAuth oauth_token=\"token-1\"").build(), HttpResponse.BodyHandlers.ofString()).body();
			// The timeline answers with a JSON array and the account call with an object, so the
			// first character picks the parser.
			return json.startsWith("[") ? new JSONArray(json) : new JSONObject(json);
		} catch (Exception e) {
			// Rethrown unchecked so the helper can be called inside the await lambda.
			throw new IllegalStateException(e);
		}
	}

	static JSONArray tweets() {
		return (JSONArray) get("statuses/user_timeline.json");
	}

	static String profileName() {
		return ((JSONObject) get("account/verify_credentials.json")).getString("name");
	}

	static TwitterTweetAction tweet(String text, String file) {
		TwitterTweetAction tweet = new TwitterTweetAction();
		tweet.setText(text);
		tweet.setFileToTweet(file);
		return tweet;
	}

	static TwitterSetProfileNameAction name(String name) {
		TwitterSetProfileNameAction action = new TwitterSetProfileNameAction();
		action.setProfileName(name);
		return action;
	}

	@Test
	void aPressTweetsAPictureAndRenamesTheProfile() throws Exception {
		File picture = new File(Files.createTempDirectory("tweet").toFile(), "scene.png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
		// The button at 0,0 gets both the tweet and the rename as its flow; the later press runs
		// that flow on the program's side.
		button(0, 0, tweet("Going live now!", picture.getPath()), name("StandIn (live)"));

		press(0, 0);

		// The rename is awaited because the press does not wait for the actions to finish; the
		// tweet is then read as the first entry of the timeline.
		await("the profile name", () -> "StandIn (live)".equals(profileName()));
		JSONObject tweet = tweets().getJSONObject(0);
		assertEquals("Going live now!", tweet.getString("text"));
		JSONObject media = tweet.getJSONObject("entities").getJSONArray("media").getJSONObject(0);
		assertEquals("photo", media.getString("type"));
	}

	@Test
	void aMissingFileTweetsTheTextAndABlankNameOrASignedOutAccountSendNothing() throws Exception {
		// A path to no file still sends the text, only without a media entity.
		run(tweet("Text only", "/no/such/picture.png"));
		JSONObject tweet = tweets().getJSONObject(0);
		assertEquals("Text only", tweet.getString("text"));
		assertEquals(false, tweet.getJSONObject("entities").has("media"));

		// Tweet count and profile name are taken here so the next three runs can be checked as
		// sending nothing.
		int count = tweets().length();
		String profile = profileName();
		run(name("  ")); // a blank name is not sent
		// An empty token signs the account out, so both actions of the next run must send nothing;
		// signing back in restores the account for the checks that follow.
		signIn("");
		run(tweet("Signed out", null), name("Signed out"));
		signIn("token-1");
		assertEquals(count, tweets().length());
		assertEquals(profile, profileName());
	}
}
