// Stand-in for Twitter's REST API 1.1, as twitter4j 4.0.7 reaches it for app.integrations.twitter (TwitterApi,
// TwitterTweetAction, TwitterSetProfileNameAction): an HTTP server on 127.0.0.1 that twitter4j is pointed at with
// -Dtwitter4j.restBaseURL=http://127.0.0.1:<port>/1.1/ . It serves
//   POST statuses/update.json             a tweet (form field "status");
//   POST statuses/update_with_media.json  a tweet with an image (multipart: "status" and "media[]"), which is what
//                                         twitter4j 4.0.7 uses for StatusUpdate.setMedia(File);
//   POST account/update_profile.json      the profile (name, url, location, description; only the given fields);
//   GET  account/verify_credentials.json and statuses/user_timeline.json, to read the account and the tweets back.
// It keeps the tweets (with the media's name, type and size) and the profile, checks what Twitter checks (an OAuth
// 1.0a Authorization header with a token, a status present, 280 characters at most, no duplicate of an earlier
// tweet, a name of 50 characters at most) and answers Twitter's JSON (tweets, users, {"errors":[{code,message}]}).
// twitter4j 4.0.7 has no property for its upload URL (upload.twitter.com/1.1/media/upload.json); the program does
// not use it, since setMedia(File) goes through update_with_media.json on the REST base URL.
//
// Run: java -cp "stubs/target/classes:stubs/target/lib/*" stubs.TwitterStandIn [port (8091)] [--token T]...
//      [--screen-name NAME]   (with --token, only those access tokens are accepted; otherwise any token is)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwitterStandIn {

	private static final int MAX_TWEET_LENGTH = 280;
	private static final int MAX_NAME_LENGTH = 50;
	private static final Pattern OAUTH_TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");

	static class Tweet {
		long id;
		String text;
		Date createdAt;
		String mediaName;
		String mediaType;
		int mediaSize;
	}

	/** An error answer: HTTP status, Twitter's error code and message. */
	static class ApiError extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;
		final int code;

		ApiError(int status, int code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	private final Set<String> acceptedTokens;
	private final long userId = 1_000_000_001L;
	private final String screenName;
	private final Date userCreatedAt = new Date();
	private String name;
	private String url = "";
	private String location = "";
	private String description = "";
	private final List<Tweet> tweets = new ArrayList<>();
	private long nextId = 1_500_000_000_000_000_001L;

	TwitterStandIn(Set<String> acceptedTokens, String screenName) {
		this.acceptedTokens = acceptedTokens;
		this.screenName = screenName;
		this.name = screenName;
	}

	public static void main(String[] args) throws IOException {
		int port = 8091;
		Set<String> tokens = new HashSet<>();
		String screenName = "standin_user";
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--token") && i + 1 < args.length) {
				tokens.add(args[++i]);
			} else if (args[i].equals("--screen-name") && i + 1 < args.length) {
				screenName = args[++i];
			} else {
				port = Integer.parseInt(args[i]);
			}
		}
		TwitterStandIn twitter = new TwitterStandIn(tokens, screenName);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/1.1/", twitter::handle);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		System.out.println("Twitter stand-in on http://127.0.0.1:" + port + "/1.1/ for @" + screenName
				+ (tokens.isEmpty() ? ", any access token" : ", access tokens " + tokens));
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath().substring("/1.1/".length());
		byte[] body;
		try (InputStream in = exchange.getRequestBody()) {
			body = in.readAllBytes();
		}
		System.out.println("<- " + method + " /1.1/" + path + " (" + body.length + " bytes)");

		int status = 200;
		String answer;
		try {
			String token = checkAuthorization(exchange.getRequestHeaders().getFirst("Authorization"));
			Map<String, String> params = new HashMap<>();
			parseForm(exchange.getRequestURI().getRawQuery(), params);
			Map<String, byte[]> files = new HashMap<>();
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			if (contentType != null && contentType.startsWith("multipart/form-data")) {
				parseMultipart(body, contentType, params, files);
			} else {
				parseForm(new String(body, StandardCharsets.UTF_8), params);
			}
			synchronized (this) {
				answer = route(method, path, params, files).toString();
			}
			System.out.println("   token " + token + " -> " + answer);
		} catch (ApiError e) {
			status = e.status;
			answer = new JSONObject().put("errors",
					new JSONArray().put(new JSONObject().put("code", e.code).put("message", e.getMessage()))).toString();
			System.out.println("-> " + status + " " + answer);
		}

		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Only the presence of a non-empty oauth_token in the header is checked here. Twitter also
	 * verifies the OAuth 1.0a signature, timestamp and nonce, so a request Twitter would refuse
	 * for a bad signature is accepted by this stub.
	 */
	private String checkAuthorization(String header) throws ApiError {
		if (header == null || !header.startsWith("OAuth ")) {
			throw new ApiError(400, 215, "Bad Authentication data.");
		}
		Matcher m = OAUTH_TOKEN.matcher(header);
		if (!m.find() || m.group(1).isEmpty()) {
			throw new ApiError(401, 89, "Invalid or expired token.");
		}
		String token = URLDecoder.decode(m.group(1), StandardCharsets.UTF_8);
		if (!acceptedTokens.isEmpty() && !acceptedTokens.contains(token)) {
			throw new ApiError(401, 89, "Invalid or expired token.");
		}
		return token;
	}

	private Object route(String method, String path, Map<String, String> params, Map<String, byte[]> files) throws ApiError {
		switch (method + " " + path) {
		case "POST statuses/update.json":
			return tweet(params.get("status"), null, null, null);
		case "POST statuses/update_with_media.json":
			byte[] media = files.get("media[]");
			if (media == null) {
				throw new ApiError(403, 189, "Error creating status.");
			}
			return tweet(params.get("status"), params.get("media[].filename"), params.get("media[].type"), media);
		case "POST account/update_profile.json":
			return updateProfile(params);
		case "GET account/verify_credentials.json":
			return userJson();
		case "GET statuses/user_timeline.json":
			JSONArray timeline = new JSONArray();
			// Every stored tweet is returned, newest first, and parameters such as count, since_id
			// and max_id are ignored. Twitter returns 20 tweets by default and pages through the
			// rest with those parameters.
			for (int i = tweets.size() - 1; i >= 0; i--) {
				timeline.put(tweetJson(tweets.get(i)));
			}
			return timeline;
		default:
			throw new ApiError(404, 34, "Sorry, that page does not exist.");
		}
	}

	private JSONObject tweet(String text, String mediaName, String mediaType, byte[] media) throws ApiError {
		if (text == null) {
			throw new ApiError(400, 170, "Missing required parameter: status.");
		}
		if (text.trim().isEmpty() && media == null) {
			throw new ApiError(403, 170, "Missing required parameter: status.");
		}
		// Length is counted in code points. Twitter weighs the text instead, counting each link as
		// 23 characters and many CJK characters as two. So some texts pass here that Twitter
		// rejects, and the reverse.
		if (text.codePointCount(0, text.length()) > MAX_TWEET_LENGTH) {
			throw new ApiError(403, 186, "Tweet needs to be a bit shorter.");
		}
		for (Tweet earlier : tweets) {
			if (earlier.text.equals(text) && media == null && earlier.mediaName == null) {
				throw new ApiError(403, 187, "Status is a duplicate.");
			}
		}
		Tweet tweet = new Tweet();
		tweet.id = nextId++;
		tweet.text = text;
		tweet.createdAt = new Date();
		if (media != null) {
			tweet.mediaName = mediaName == null ? "media" : mediaName;
			tweet.mediaType = mediaType == null ? "application/octet-stream" : mediaType;
			tweet.mediaSize = media.length;
		}
		tweets.add(tweet);
		System.out.println("tweet " + tweet.id + ": " + text
				+ (media == null ? "" : " [media " + tweet.mediaName + ", " + tweet.mediaType + ", " + tweet.mediaSize + " bytes]"));
		return tweetJson(tweet);
	}

	private JSONObject updateProfile(Map<String, String> params) throws ApiError {
		String newName = params.get("name");
		if (newName != null) {
			if (newName.codePointCount(0, newName.length()) > MAX_NAME_LENGTH) {
				throw new ApiError(403, 120, "Account update failed: name is too long (maximum is 50 characters).");
			}
			name = newName;
		}
		if (params.containsKey("url")) {
			url = params.get("url");
		}
		if (params.containsKey("location")) {
			location = params.get("location");
		}
		if (params.containsKey("description")) {
			description = params.get("description");
		}
		System.out.println("profile: name '" + name + "', url '" + url + "', location '" + location
				+ "', description '" + description + "'");
		return userJson();
	}

	// ------------------------------------------------------------------ JSON

	private static String twitterDate(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	private JSONObject userJson() {
		JSONObject user = new JSONObject();
		user.put("id", userId);
		user.put("id_str", String.valueOf(userId));
		user.put("name", name);
		user.put("screen_name", screenName);
		user.put("location", location);
		user.put("description", description);
		user.put("url", url.isEmpty() ? JSONObject.NULL : url);
		user.put("protected", false);
		// Follower, friend, listed and favourite counts are fixed at 0 here. Twitter's user
		// objects report the account's real numbers.
		user.put("followers_count", 0);
		user.put("friends_count", 0);
		user.put("listed_count", 0);
		user.put("favourites_count", 0);
		user.put("statuses_count", tweets.size());
		user.put("created_at", twitterDate(userCreatedAt));
		user.put("verified", false);
		user.put("geo_enabled", false);
		user.put("lang", JSONObject.NULL);
		user.put("profile_image_url_https", "https://127.0.0.1/profile.png");
		user.put("default_profile", true);
		return user;
	}

	private JSONObject tweetJson(Tweet tweet) {
		JSONObject json = new JSONObject();
		json.put("created_at", twitterDate(tweet.createdAt));
		json.put("id", tweet.id);
		json.put("id_str", String.valueOf(tweet.id));
		json.put("text", tweet.text);
		json.put("truncated", false);
		json.put("source", "<a href=\"http://127.0.0.1\" rel=\"nofollow\">stand-in</a>");
		json.put("in_reply_to_status_id", JSONObject.NULL);
		json.put("in_reply_to_user_id", JSONObject.NULL);
		json.put("in_reply_to_screen_name", JSONObject.NULL);
		json.put("user", userJson());
		json.put("retweet_count", 0);
		json.put("favorite_count", 0);
		json.put("favorited", false);
		json.put("retweeted", false);
		json.put("lang", "und");
		JSONObject entities = new JSONObject().put("hashtags", new JSONArray()).put("symbols", new JSONArray())
				.put("user_mentions", new JSONArray()).put("urls", new JSONArray());
		// Twitter appends a t.co link for the media to a tweet's text and sets the indices to that
		// link's place. Here the text stays as sent and the indices are always 0,0.
		if (tweet.mediaName != null) {
			long mediaId = tweet.id + 1;
			String mediaUrl = "https://127.0.0.1/media/" + mediaId;
			entities.put("media", new JSONArray().put(new JSONObject().put("id", mediaId).put("id_str", String.valueOf(mediaId))
					.put("media_url", mediaUrl).put("media_url_https", mediaUrl).put("url", mediaUrl).put("display_url", mediaUrl)
					.put("expanded_url", mediaUrl).put("type", "photo").put("indices", new JSONArray().put(0).put(0))
					.put("sizes", new JSONObject())));
		}
		json.put("entities", entities);
		return json;
	}

	// ------------------------------------------------------------------ request bodies

	private static void parseForm(String form, Map<String, String> params) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			params.put(key, value);
		}
	}

	/**
	 * Splits a multipart/form-data body: text fields go to params, file parts to files (with "<name>.filename" and
	 * "<name>.type" in params).
	 */
	private static void parseMultipart(byte[] body, String contentType, Map<String, String> params, Map<String, byte[]> files) {
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
		if (!b.find()) {
			return;
		}
		// ISO-8859-1 keeps one char per byte, so the offsets are byte offsets
		String raw = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + b.group(1);
		int start = raw.indexOf(delimiter);
		while (start >= 0) {
			int partStart = start + delimiter.length();
			if (raw.startsWith("--", partStart)) {
				break;
			}
			partStart += 2; // CRLF
			int next = raw.indexOf("\r\n" + delimiter, partStart);
			if (next < 0) {
				break;
			}
			int headerEnd = raw.indexOf("\r\n\r\n", partStart);
			if (headerEnd < 0 || headerEnd > next) {
				break;
			}
			String headers = raw.substring(partStart, headerEnd);
			Matcher name = Pattern.compile("(?<!file)name=\"([^\"]*)\"").matcher(headers);
			Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			Matcher type = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(headers);
			byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next);
			if (name.find()) {
				if (fileName.find()) {
					files.put(name.group(1), content);
					params.put(name.group(1) + ".filename", fileName.group(1));
					if (type.find()) {
						params.put(name.group(1) + ".type", type.group(1).trim());
					}
				} else {
					params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
				}
			}
			start = next + 2;
		}
	}
}
