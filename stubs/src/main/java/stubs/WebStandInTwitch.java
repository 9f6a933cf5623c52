// Part of WebStandIn (see there): the Twitch stand-in. It stands in for api.twitch.tv (Helix users, users/follows,
// streams, streams/markers, clips; Kraken v5 channels/<id> and channels/<id>/commercial), id.twitch.tv (the implicit
// OAuth sign-in page, /oauth2/validate), tmi.twitch.tv (group/user/<login>/chatters), irc-ws.chat.twitch.tv (chat:
// IRC lines over WebSocket) and pubsub-edge.twitch.tv (PubSub LISTEN/UNLISTEN/PING, RESPONSE/PONG/MESSAGE), as
// app.integrations.twitch (TwitchApi, TwitchWebSocketKeepAlive, TwitchPubSubWebSocket, TwitchViewersUpdaterThread,
// TwitchIncomingChatMessage) and the Twitch sign-in of app.frames.SettingsStage use them.
// It keeps one account (login, id, display name), the access tokens with their client id and scopes, the channel
// (title, game, live, viewers, followers, markers, clips, commercials), the chat room (modes, who is in it, the
// messages the broadcaster sent) and the PubSub listeners. Viewers' doings (chat, follows, subs, bits, channel-point
// redemptions, whispers, raids, hosts) are given to it through WebStandIn's /_standin/twitch/... requests.
package stubs;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WebStandInTwitch {

	/** Scopes a token made with --token has; tokens of the sign-in page have those asked for. */
	static final Set<String> ALL_SCOPES = Set.of("chat:edit", "chat:read", "channel:moderate", "channel_commercial",
			"clips:edit", "user:edit:broadcast", "channel_editor", "whispers:read", "channel:read:redemptions",
			"channel_subscriptions", "bits:read");
	private static final Set<String> PUBSUB_TOPICS = Set.of("chat_moderator_actions", "channel-subscribe-events-v1",
			"channel-points-channel-v1", "channel-bits-events-v2", "channel-bits-badge-unlocks", "following", "whispers",
			"predictions-channel-v1");
	private static final Set<Integer> COMMERCIAL_LENGTHS = Set.of(30, 60, 90, 120, 150, 180);
	private static final long COMMERCIAL_PAUSE_MILLIS = 8 * 60 * 1000;

	static class Token {
		final String clientId; // null: any client
		final Set<String> scopes;

		Token(String clientId, Set<String> scopes) {
			this.clientId = clientId;
			this.scopes = scopes;
		}
	}

	static class Viewer {
		final String login;
		final String id;
		boolean mod;
		String badges = "";

		Viewer(String login) {
			this.login = login.toLowerCase();
			this.id = String.valueOf(200000000L + Math.floorMod((long) this.login.hashCode(), 100000000L));
		}

		String displayName() {
			return Character.toUpperCase(login.charAt(0)) + login.substring(1);
		}
	}

	// the account
	final String login;
	final String userId;
	final String displayName;
	final Map<String, Token> tokens = new LinkedHashMap<>();

	// the channel
	String title = "Stand-in stream";
	String game = "Just Chatting";
	boolean live;
	int viewerCount;
	Instant startedAt;
	final List<JSONObject> followers = new ArrayList<>();
	final List<JSONObject> markers = new ArrayList<>();
	final List<JSONObject> clips = new ArrayList<>();
	final List<JSONObject> commercials = new ArrayList<>();
	long lastCommercial;

	// the chat room of the channel
	int slowSeconds;
	boolean subsOnly;
	boolean emoteOnly;
	int followersOnlyMinutes = -1;
	final Map<String, Viewer> viewers = new LinkedHashMap<>();
	final List<String> broadcasterMessages = new ArrayList<>();
	final List<IrcSession> ircSessions = new CopyOnWriteArrayList<>();
	final List<PubSubSession> pubSubSessions = new CopyOnWriteArrayList<>();

	private final SecureRandom random = new SecureRandom();

	WebStandInTwitch(String login, String userId, String displayName, List<String> presetTokens) {
		this.login = login.toLowerCase();
		this.userId = userId;
		this.displayName = displayName;
		for (String token : presetTokens) {
			// Preset tokens carry no client id, so authorize accepts them with any Client-ID
			// header. A real Twitch token belongs to the one client it was issued to.
			tokens.put(token, new Token(null, ALL_SCOPES));
		}
	}

	String channel() {
		return "#" + login;
	}

	synchronized String issueToken(String clientId, Set<String> scopes) {
		String alphabet = "abcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder token = new StringBuilder();
		for (int i = 0; i < 30; i++) {
			token.append(alphabet.charAt(random.nextInt(alphabet.length())));
		}
		tokens.put(token.toString(), new Token(clientId, scopes));
		System.out.println("twitch: issued token " + token + " to client " + clientId + " with " + scopes);
		return token.toString();
	}

	// ------------------------------------------------------------------ api.twitch.tv

	/**
	 * Checks the token and client id of an API request; the scope when one is needed. Throws the API's 401 answer.
	 */
	private Token authorize(WebStandIn.Request request, String scheme, String scope) throws WebStandIn.HttpError {
		String header = request.header("Authorization");
		String clientId = request.header("Client-ID");
		if (header == null || !header.startsWith(scheme + " ")) {
			throw apiError(401, "Unauthorized", "OAuth token is missing");
		}
		Token token = tokens.get(header.substring(scheme.length() + 1).trim());
		if (token == null) {
			throw apiError(401, "Unauthorized", "Invalid OAuth token");
		}
		if (clientId == null || clientId.isEmpty()) {
			throw apiError(401, "Unauthorized", "Client ID is missing");
		}
		if (token.clientId != null && !token.clientId.equals(clientId)) {
			throw apiError(401, "Unauthorized", "Client ID and OAuth token do not match");
		}
		if (scope != null && !token.scopes.contains(scope)) {
			throw apiError(401, "Unauthorized", "Missing scope: " + scope);
		}
		return token;
	}

	static WebStandIn.HttpError apiError(int status, String error, String message) {
		return new WebStandIn.HttpError(status, "application/json",
				new JSONObject().put("error", error).put("status", status).put("message", message).toString());
	}

	synchronized WebStandIn.Response api(WebStandIn.Request request) throws WebStandIn.HttpError {
		String path = request.path;
		if (path.startsWith("/helix/")) {
			return helix(request, path.substring("/helix/".length()));
		}
		if (path.startsWith("/kraken/")) {
			return kraken(request, path.substring("/kraken/".length()));
		}
		throw apiError(404, "Not Found", "No such API: " + path);
	}

	private WebStandIn.Response helix(WebStandIn.Request request, String endpoint) throws WebStandIn.HttpError {
		switch (request.method + " " + endpoint) {
		case "GET users": {
			authorize(request, "Bearer", null);
			String id = request.param("id");
			String byLogin = request.param("login");
			JSONArray data = new JSONArray();
			// With neither id nor login, the stub returns the account, as Helix returns the
			// token's user. An id or login of any other user gives empty data here, whereas Helix
			// would return that user.
			if ((id == null && byLogin == null) || userId.equals(id) || login.equalsIgnoreCase(byLogin)) {
				data.put(userJson());
			}
			return WebStandIn.json(200, new JSONObject().put("data", data));
		}
		case "GET users/follows": {
			authorize(request, "Bearer", null);
			String toId = request.param("to_id");
			if (toId == null && request.param("from_id") == null) {
				throw apiError(400, "Bad Request", "A from_id or to_id must be provided.");
			}
			JSONArray data = new JSONArray();
			int total = 0;
			if (userId.equals(toId)) {
				total = followers.size();
				// At most the 20 newest followers are returned, and first and after are ignored,
				// so pagination is always empty. Helix accepts first up to 100 and pages with a
				// cursor. A from_id query always gets total 0 and no data here, where Helix lists
				// the follows of that user.
				for (int i = followers.size() - 1; i >= 0 && data.length() < 20; i--) {
					data.put(followers.get(i));
				}
			}
			return WebStandIn.json(200, new JSONObject().put("total", total).put("data", data).put("pagination", new JSONObject()));
		}
		case "GET streams": {
			authorize(request, "Bearer", null);
			JSONArray data = new JSONArray();
			if (live && (userId.equals(request.param("user_id")) || login.equalsIgnoreCase(request.param("user_login")))) {
				// The thumbnail_url is empty and game_id comes from the hash of the game's name,
				// so it never matches Twitch's game ids. Only this one channel can be found live;
				// any other user_id or user_login gives empty data.
				data.put(new JSONObject().put("id", String.valueOf(startedAt.getEpochSecond())).put("user_id", userId)
						.put("user_login", login).put("user_name", displayName).put("game_id", String.valueOf(Math.abs(game.hashCode())))
						.put("game_name", game).put("type", "live").put("title", title).put("viewer_count", viewerCount)
						.put("started_at", startedAt.toString()).put("language", "en").put("thumbnail_url", "")
						.put("tag_ids", new JSONArray()).put("is_mature", false));
			}
			return WebStandIn.json(200, new JSONObject().put("data", data).put("pagination", new JSONObject()));
		}
		case "POST streams/markers": {
			authorize(request, "Bearer", "user:edit:broadcast");
			JSONObject body = jsonBody(request);
			if (!userId.equals(body.optString("user_id"))) {
				throw apiError(403, "Forbidden", "The user_id does not match the user of the token");
			}
			String description = body.optString("description", "");
			if (description.length() > 140) {
				throw apiError(400, "Bad Request", "The description may have at most 140 characters");
			}
			if (!live) {
				throw apiError(404, "Not Found", "No live stream found for the user");
			}
			JSONObject marker = new JSONObject().put("id", String.valueOf(100000 + markers.size())).put("created_at", Instant.now().toString())
					.put("description", description).put("position_seconds", Instant.now().getEpochSecond() - startedAt.getEpochSecond());
			markers.add(marker);
			System.out.println("twitch: marker " + marker);
			return WebStandIn.json(200, new JSONObject().put("data", new JSONArray().put(marker)));
		}
		case "POST clips": {
			authorize(request, "Bearer", "clips:edit");
			String broadcasterId = request.param("broadcaster_id");
			if (broadcasterId == null) {
				broadcasterId = jsonBody(request).optString("broadcaster_id", null);
				if (broadcasterId != null) {
					System.out.println("twitch: note: broadcaster_id came in the JSON body; Helix reads it from the query");
				}
			}
			if (broadcasterId == null) {
				throw apiError(400, "Bad Request", "Missing required parameter \"broadcaster_id\"");
			}
			if (!userId.equals(broadcasterId)) {
				throw apiError(404, "Not Found", "Unknown broadcaster " + broadcasterId);
			}
			if (!live) {
				throw apiError(404, "Not Found", "Clipping is not possible for an offline channel.");
			}
			String id = "StandInClip" + (clips.size() + 1) + Long.toString(System.currentTimeMillis(), 36);
			JSONObject clip = new JSONObject().put("id", id).put("edit_url", "https://clips.twitch.tv/" + id + "/edit");
			clips.add(clip);
			System.out.println("twitch: clip " + clip);
			return WebStandIn.json(202, new JSONObject().put("data", new JSONArray().put(clip)));
		}
		default:
			throw apiError(404, "Not Found", "No such endpoint: " + request.method + " /helix/" + endpoint);
		}
	}

	private WebStandIn.Response kraken(WebStandIn.Request request, String endpoint) throws WebStandIn.HttpError {
		String accept = request.header("Accept");
		if (accept == null || !accept.contains("application/vnd.twitchtv.v5+json")) {
			throw apiError(410, "Gone", "API v3 is gone; ask for v5 with the Accept header");
		}
		String[] parts = endpoint.split("/");
		if (parts.length >= 2 && parts[0].equals("channels")) {
			if (parts.length == 2 && request.method.equals("PUT")) {
				authorize(request, "OAuth", "channel_editor");
				checkChannel(parts[1]);
				JSONObject channel = jsonBody(request).optJSONObject("channel");
				if (channel == null) {
					throw apiError(400, "Bad Request", "Missing channel object");
				}
				if (channel.has("status")) {
					title = channel.optString("status", "");
				}
				if (channel.has("game")) {
					game = channel.optString("game", "");
				}
				System.out.println("twitch: channel title '" + title + "', game '" + game + "'");
				return WebStandIn.json(200, channelJson());
			}
			if (parts.length == 3 && parts[2].equals("commercial") && request.method.equals("POST")) {
				authorize(request, "OAuth", "channel_commercial");
				checkChannel(parts[1]);
				int length = jsonBody(request).optInt("length", 30);
				if (!COMMERCIAL_LENGTHS.contains(length)) {
					throw apiError(422, "Unprocessable Entity", "Length must be one of 30, 60, 90, 120, 150 or 180");
				}
				if (!live) {
					throw apiError(422, "Unprocessable Entity", "Commercials can only run on a live channel");
				}
				long now = System.currentTimeMillis();
				if (now - lastCommercial < COMMERCIAL_PAUSE_MILLIS) {
					throw apiError(422, "Unprocessable Entity", "Commercials must be 8 minutes apart");
				}
				lastCommercial = now;
				commercials.add(new JSONObject().put("length", length).put("at", Instant.now().toString()));
				System.out.println("twitch: commercial of " + length + " s");
				return WebStandIn.json(200, new JSONObject().put("Length", length).put("Message", "").put("RetryAfter", 480));
			}
		}
		throw apiError(404, "Not Found", "No such endpoint: " + request.method + " /kraken/" + endpoint);
	}

	private void checkChannel(String channelId) throws WebStandIn.HttpError {
		if (!userId.equals(channelId)) {
			throw apiError(401, "Unauthorized", "The token may not edit channel " + channelId);
		}
	}

	private static JSONObject jsonBody(WebStandIn.Request request) throws WebStandIn.HttpError {
		String body = new String(request.body, StandardCharsets.UTF_8).trim();
		if (body.isEmpty()) {
			return new JSONObject();
		}
		try {
			return new JSONObject(body);
		} catch (JSONException e) {
			throw apiError(400, "Bad Request", "The body is not valid JSON");
		}
	}

	JSONObject userJson() {
		return new JSONObject().put("id", userId).put("login", login).put("display_name", displayName).put("type", "")
				.put("broadcaster_type", "").put("description", "").put("profile_image_url", "")
				.put("offline_image_url", "").put("view_count", 0).put("created_at", "2020-01-01T00:00:00Z");
	}

	private JSONObject channelJson() {
		return new JSONObject().put("_id", userId).put("name", login).put("display_name", displayName).put("status", title)
				.put("game", game).put("broadcaster_language", "en").put("language", "en").put("mature", false)
				.put("partner", false).put("followers", followers.size()).put("views", 0)
				.put("url", "https://www.twitch.tv/" + login).put("updated_at", Instant.now().toString());
	}

	// ------------------------------------------------------------------ id.twitch.tv

	synchronized WebStandIn.Response id(WebStandIn.Request request) throws WebStandIn.HttpError {
		// No sign-in with a password comes before this consent form. The redirect_uri is not
		// compared with a URI registered for the client. Twitch does both.
		if (request.path.equals("/oauth2/authorize") && request.method.equals("GET")) {
			String clientId = request.param("client_id");
			String redirect = request.param("redirect_uri");
			if (clientId == null || clientId.isEmpty() || redirect == null || redirect.isEmpty()) {
				throw new WebStandIn.HttpError(400, "text/html", WebStandIn.page("Bad request", "<p>client_id and redirect_uri are required.</p>"));
			}
			// Only the implicit flow is served. Twitch also accepts response_type=code, which this
			// stub refuses with 400.
			if (!"token".equals(request.param("response_type"))) {
				throw new WebStandIn.HttpError(400, "text/html", WebStandIn.page("Bad request", "<p>Only response_type=token is supported.</p>"));
			}
			String scope = request.param("scope") == null ? "" : request.param("scope").trim();
			StringBuilder list = new StringBuilder("<ul>");
			for (String s : scope.split("\\s+")) {
				if (!s.isEmpty()) {
					list.append("<li>").append(WebStandIn.html(s)).append("</li>");
				}
			}
			list.append("</ul>");
			String form = "<p>" + WebStandIn.html(clientId) + " asks to use the Twitch account <b>" + WebStandIn.html(displayName)
					+ "</b>:</p>" + list + "<form method=\"post\" action=\"/oauth2/authorize\">"
					+ hidden("client_id", clientId) + hidden("redirect_uri", redirect) + hidden("scope", scope)
					+ hidden("state", request.param("state") == null ? "" : request.param("state"))
					+ "<button type=\"submit\" name=\"decision\" value=\"allow\" id=\"authorize\">Authorize</button> "
					+ "<button type=\"submit\" name=\"decision\" value=\"deny\" id=\"cancel\">Cancel</button></form>";
			return WebStandIn.html(200, WebStandIn.page("Authorize " + clientId, form));
		}
		if (request.path.equals("/oauth2/authorize") && request.method.equals("POST")) {
			String redirect = request.param("redirect_uri");
			if (redirect == null || redirect.isEmpty()) {
				throw new WebStandIn.HttpError(400, "text/html", WebStandIn.page("Bad request", "<p>redirect_uri is required.</p>"));
			}
			String state = request.param("state") == null ? "" : request.param("state");
			String fragment;
			if ("allow".equals(request.param("decision"))) {
				String scope = request.param("scope") == null ? "" : request.param("scope");
				Set<String> scopes = new LinkedHashSet<>(List.of(scope.trim().split("\\s+")));
				scopes.remove("");
				String token = issueToken(request.param("client_id"), scopes);
				fragment = "access_token=" + token + "&scope=" + WebStandIn.urlEncode(scope) + "&state="
						+ WebStandIn.urlEncode(state) + "&token_type=bearer";
			} else {
				fragment = "error=access_denied&error_description=" + WebStandIn.urlEncode("The user denied you access")
						+ "&state=" + WebStandIn.urlEncode(state);
			}
			WebStandIn.Response response = WebStandIn.html(302, WebStandIn.page("Redirecting", ""));
			response.headers.put("Location", redirect + "#" + fragment);
			return response;
		}
		if (request.path.equals("/oauth2/validate")) {
			String header = request.header("Authorization");
			Token token = header == null ? null : tokens.get(header.replaceFirst("^(OAuth|Bearer) ", "").trim());
			if (token == null) {
				throw apiError(401, "Unauthorized", "invalid access token");
			}
			// Tokens issued here never expire, and expires_in is always 5000000. Twitch reports
			// the seconds a token still has left, and its tokens do run out.
			return WebStandIn.json(200, new JSONObject().put("client_id", token.clientId == null ? "" : token.clientId)
					.put("login", login).put("user_id", userId).put("scopes", new JSONArray(token.scopes)).put("expires_in", 5000000));
		}
		throw new WebStandIn.HttpError(404, "text/html", WebStandIn.page("Not found", "<p>No such page.</p>"));
	}

	private static String hidden(String name, String value) {
		return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + WebStandIn.html(value) + "\">";
	}

	// ------------------------------------------------------------------ tmi.twitch.tv

	synchronized WebStandIn.Response tmi(WebStandIn.Request request) throws WebStandIn.HttpError {
		String[] parts = request.path.split("/");
		// "", group, user, <login>, chatters
		if (parts.length == 5 && parts[1].equals("group") && parts[2].equals("user") && parts[4].equals("chatters")) {
			JSONArray broadcaster = new JSONArray();
			JSONArray moderators = new JSONArray();
			JSONArray vips = new JSONArray();
			JSONArray others = new JSONArray();
			if (parts[3].equalsIgnoreCase(login)) {
				if (broadcasterInChat()) {
					broadcaster.put(login);
				}
				for (Viewer viewer : viewers.values()) {
					(viewer.mod ? moderators : viewer.badges.contains("vip") ? vips : others).put(viewer.login);
				}
			}
			int count = broadcaster.length() + moderators.length() + vips.length() + others.length();
			JSONObject chatters = new JSONObject().put("broadcaster", broadcaster).put("vips", vips).put("moderators", moderators)
					.put("staff", new JSONArray()).put("admins", new JSONArray()).put("global_mods", new JSONArray())
					.put("viewers", others);
			return WebStandIn.json(200, new JSONObject().put("_links", new JSONObject()).put("chatter_count", count).put("chatters", chatters));
		}
		throw new WebStandIn.HttpError(404, "application/json", "{}");
	}

	private boolean broadcasterInChat() {
		for (IrcSession session : ircSessions) {
			if (session.nick != null && session.nick.equals(login) && session.channels.contains(channel())) {
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------ chat (IRC over WebSocket)

	/** One chat connection. */
	class IrcSession {
		final WebSocket socket;
		String pass;
		String nick;
		boolean welcomed;
		boolean tags;
		boolean commands;
		final Set<String> channels = new LinkedHashSet<>();

		IrcSession(WebSocket socket) {
			this.socket = socket;
		}

		void send(String lines) {
			if (socket.isOpen()) {
				System.out.println("chat -> " + lines.replace("\r\n", " | "));
				socket.send(lines);
			}
		}

		String prefix() {
			return ":" + nick + "!" + nick + "@" + nick + ".tmi.twitch.tv";
		}
	}

	void ircOpened(WebSocket socket) {
		IrcSession session = new IrcSession(socket);
		socket.setAttachment(session);
		ircSessions.add(session);
	}

	void ircClosed(WebSocket socket) {
		ircSessions.remove((IrcSession) socket.getAttachment());
	}

	synchronized void ircMessage(WebSocket socket, String message) {
		IrcSession session = socket.getAttachment();
		for (String line : message.split("\r?\n")) {
			if (!line.isBlank()) {
				ircLine(session, line.trim());
			}
		}
	}

	private void ircLine(IrcSession session, String line) {
		System.out.println("chat <- " + (line.startsWith("PASS ") ? "PASS <token>" : line));
		String command = line.split(" ", 2)[0].toUpperCase();
		String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";

		switch (command) {
		case "PASS":
			session.pass = rest.startsWith("oauth:") ? rest.substring("oauth:".length()) : rest;
			return;
		case "NICK":
			String nick = rest.toLowerCase();
			Token token = session.pass == null ? null : tokens.get(session.pass);
			if (token == null || !nick.equals(login) || !token.scopes.contains("chat:read")) {
				session.send(":tmi.twitch.tv NOTICE * :Login authentication failed");
				session.socket.close();
				return;
			}
			session.nick = nick;
			session.welcomed = true;
			session.send(":tmi.twitch.tv 001 " + nick + " :Welcome, GLHF!\r\n:tmi.twitch.tv 002 " + nick
					+ " :Your host is tmi.twitch.tv\r\n:tmi.twitch.tv 003 " + nick + " :This server is rather new\r\n:tmi.twitch.tv 004 "
					+ nick + " :-\r\n:tmi.twitch.tv 375 " + nick + " :-\r\n:tmi.twitch.tv 372 " + nick
					+ " :You are in a great company!\r\n:tmi.twitch.tv 376 " + nick + " :>");
			return;
		case "CAP":
			if (rest.toUpperCase().startsWith("REQ")) {
				String wanted = rest.contains(":") ? rest.substring(rest.indexOf(':') + 1).trim() : "";
				List<String> ack = new ArrayList<>();
				List<String> nak = new ArrayList<>();
				for (String cap : wanted.split("\\s+")) {
					if (cap.equals("twitch.tv/tags")) {
						session.tags = true;
						ack.add(cap);
					} else if (cap.equals("twitch.tv/commands")) {
						session.commands = true;
						ack.add(cap);
					} else if (cap.equals("twitch.tv/membership")) {
						ack.add(cap);
					} else if (!cap.isEmpty()) {
						nak.add(cap);
					}
				}
				if (!ack.isEmpty()) {
					session.send(":tmi.twitch.tv CAP * ACK :" + String.join(" ", ack));
				}
				if (!nak.isEmpty()) {
					session.send(":tmi.twitch.tv CAP * NAK :" + String.join(" ", nak));
				}
			}
			return;
		case "PING":
			session.send(":tmi.twitch.tv PONG tmi.twitch.tv " + (rest.isEmpty() ? ":tmi.twitch.tv" : rest));
			return;
		case "PONG":
			return;
		default:
			break;
		}

		if (!session.welcomed) {
			return;
		}
		switch (command) {
		case "JOIN":
			for (String channel : rest.split(",")) {
				channel = channel.trim().toLowerCase();
				if (!channel.startsWith("#")) {
					continue;
				}
				session.channels.add(channel);
				StringBuilder answer = new StringBuilder(session.prefix() + " JOIN " + channel);
				answer.append("\r\n:").append(session.nick).append(".tmi.twitch.tv 353 ").append(session.nick).append(" = ")
						.append(channel).append(" :").append(session.nick);
				answer.append("\r\n:").append(session.nick).append(".tmi.twitch.tv 366 ").append(session.nick).append(" ")
						.append(channel).append(" :End of /NAMES list");
				session.send(answer.toString());
				if (session.commands) {
					session.send(userState(session, channel));
					session.send(roomState(session, channel));
				}
			}
			return;
		case "PART":
			String channel = rest.trim().toLowerCase();
			if (session.channels.remove(channel)) {
				session.send(session.prefix() + " PART " + channel);
			}
			return;
		case "PRIVMSG":
			int colon = rest.indexOf(" :");
			if (colon < 0) {
				return;
			}
			String target = rest.substring(0, colon).trim().toLowerCase();
			String text = rest.substring(colon + 2);
			if (text.startsWith("/") || text.startsWith(".")) {
				chatCommand(session, target, text.substring(1));
				return;
			}
			if (target.equals(channel())) {
				broadcasterMessages.add(text);
			}
			System.out.println("twitch: " + session.nick + " says in " + target + ": " + text);
			for (IrcSession other : ircSessions) {
				if (other != session && other.channels.contains(target)) {
					other.send(chatLine(other, session.nick, "broadcaster/1", true, target, text));
				}
			}
			if (session.commands) {
				session.send(userState(session, target));
			}
			return;
		default:
			session.send(":tmi.twitch.tv 421 " + session.nick + " " + command + " :Unknown command");
		}
	}

	/** The chat commands the broadcaster can give in the own channel. */
	private void chatCommand(IrcSession session, String target, String commandLine) {
		String[] words = commandLine.trim().split("\\s+");
		String command = words[0].toLowerCase();
		String argument = words.length > 1 ? words[1] : "";
		if (!target.equals(channel())) {
			notice(session, target, "no_permission", "You don't have permission to perform that action.");
			return;
		}
		System.out.println("twitch: chat command /" + commandLine);
		switch (command) {
		case "slow":
			int seconds = argument.matches("\\d+") ? Integer.parseInt(argument) : 30;
			slowSeconds = Math.max(1, Math.min(120, seconds));
			roomStateChanged(target, "slow=" + slowSeconds);
			notice(session, target, "slow_on", "This room is now in slow mode. You may send messages every " + slowSeconds + " seconds.");
			return;
		case "slowoff":
			if (slowSeconds == 0) {
				notice(session, target, "already_slow_off", "This room is not in slow mode.");
				return;
			}
			slowSeconds = 0;
			roomStateChanged(target, "slow=0");
			notice(session, target, "slow_off", "This room is no longer in slow mode.");
			return;
		case "subscribers":
			if (subsOnly) {
				notice(session, target, "already_subs_on", "This room is already in subscribers-only mode.");
				return;
			}
			subsOnly = true;
			roomStateChanged(target, "subs-only=1");
			notice(session, target, "subs_on", "This room is now in subscribers-only mode.");
			return;
		case "subscribersoff":
			if (!subsOnly) {
				notice(session, target, "already_subs_off", "This room is not in subscribers-only mode.");
				return;
			}
			subsOnly = false;
			roomStateChanged(target, "subs-only=0");
			notice(session, target, "subs_off", "This room is no longer in subscribers-only mode.");
			return;
		case "emoteonly":
			if (emoteOnly) {
				notice(session, target, "already_emote_only_on", "This room is already in emote-only mode.");
				return;
			}
			emoteOnly = true;
			roomStateChanged(target, "emote-only=1");
			notice(session, target, "emote_only_on", "This room is now in emote-only mode.");
			return;
		case "emoteonlyoff":
			if (!emoteOnly) {
				notice(session, target, "already_emote_only_off", "This room is not in emote-only mode.");
				return;
			}
			emoteOnly = false;
			roomStateChanged(target, "emote-only=0");
			notice(session, target, "emote_only_off", "This room is no longer in emote-only mode.");
			return;
		case "followers":
			Integer minutes = argument.isEmpty() ? Integer.valueOf(0) : parseDuration(argument);
			if (minutes == null) {
				notice(session, target, "usage_followers_on", "Usage: \"/followers [duration]\" - duration like 30m, 1h, 1d, 1w, 1mo.");
				return;
			}
			followersOnlyMinutes = minutes;
			roomStateChanged(target, "followers-only=" + minutes);
			notice(session, target, minutes == 0 ? "followers_on_zero" : "followers_on",
					"This room is now in " + (minutes == 0 ? "" : minutes + " minutes ") + "followers-only mode.");
			return;
		case "followersoff":
			followersOnlyMinutes = -1;
			roomStateChanged(target, "followers-only=-1");
			notice(session, target, "followers_off", "This room is no longer in followers-only mode.");
			return;
		case "clear":
			int cleared = broadcasterMessages.size();
			broadcasterMessages.clear();
			System.out.println("twitch: chat cleared (" + cleared + " messages of the broadcaster forgotten)");
			for (IrcSession other : ircSessions) {
				if (other.commands && other.channels.contains(target)) {
					other.send((other.tags ? "@room-id=" + userId + ";tmi-sent-ts=" + System.currentTimeMillis() + " " : "")
							+ ":tmi.twitch.tv CLEARCHAT " + target);
				}
			}
			return;
		default:
			notice(session, target, "unrecognized_cmd", "Unrecognized command: /" + command);
		}
	}

	/** Minutes of a followers-only duration such as 10, 30m, 1h, 2d, 1w, 1mo; null when not valid. */
	private static Integer parseDuration(String text) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)\\s*(mo|m|h|d|w)?").matcher(text.toLowerCase());
		if (!m.matches()) {
			return null;
		}
		int value = Integer.parseInt(m.group(1));
		String unit = m.group(2) == null ? "m" : m.group(2);
		int minutes = value * switch (unit) {
		case "h" -> 60;
		case "d" -> 60 * 24;
		case "w" -> 60 * 24 * 7;
		case "mo" -> 60 * 24 * 30;
		default -> 1;
		};
		return minutes > 60 * 24 * 90 ? null : minutes;
	}

	private void notice(IrcSession session, String channel, String msgId, String text) {
		session.send((session.tags ? "@msg-id=" + msgId + " " : "") + ":tmi.twitch.tv NOTICE " + channel + " :" + text);
	}

	private void roomStateChanged(String channel, String change) {
		for (IrcSession session : ircSessions) {
			if (session.commands && session.channels.contains(channel)) {
				session.send((session.tags ? "@room-id=" + userId + ";" + change + " " : "") + ":tmi.twitch.tv ROOMSTATE " + channel);
			}
		}
	}

	private String roomState(IrcSession session, String channel) {
		String tags = "@emote-only=" + (emoteOnly ? 1 : 0) + ";followers-only=" + followersOnlyMinutes + ";r9k=0;room-id="
				+ userId + ";slow=" + slowSeconds + ";subs-only=" + (subsOnly ? 1 : 0) + " ";
		return (session.tags ? tags : "") + ":tmi.twitch.tv ROOMSTATE " + channel;
	}

	private String userState(IrcSession session, String channel) {
		String tags = "@badge-info=;badges=" + (channel.equals("#" + session.nick) ? "broadcaster/1" : "") + ";color=;display-name="
				+ displayName + ";emote-sets=0;mod=0;subscriber=0;user-type= ";
		return (session.tags ? tags : "") + ":tmi.twitch.tv USERSTATE " + channel;
	}

	/** A PRIVMSG line as the given session receives it (with tags when it asked for them). */
	private String chatLine(IrcSession session, String from, String badges, boolean mod, String channel, String text) {
		Viewer viewer = viewers.getOrDefault(from, new Viewer(from));
		String id = from.equals(login) ? userId : viewer.id;
		String display = from.equals(login) ? displayName : viewer.displayName();
		String tags = "@badge-info=;badges=" + badges + ";color=;display-name=" + display + ";emotes=;first-msg=0;flags=;id="
				+ UUID.randomUUID() + ";mod=" + (mod ? 1 : 0) + ";room-id=" + userId + ";subscriber="
				+ (badges.contains("subscriber") ? 1 : 0) + ";tmi-sent-ts=" + System.currentTimeMillis() + ";turbo="
				+ (badges.contains("turbo") ? 1 : 0) + ";user-id=" + id + ";user-type=" + (mod ? "mod" : "") + " ";
		return (session.tags ? tags : "") + ":" + from + "!" + from + "@" + from + ".tmi.twitch.tv PRIVMSG " + channel + " :" + text;
	}

	// ------------------------------------------------------------------ viewers' doings (WebStandIn's control)

	synchronized int viewerChat(String user, String text, String badges, boolean mod) {
		Viewer viewer = viewers.computeIfAbsent(user.toLowerCase(), Viewer::new);
		viewer.mod = mod;
		viewer.badges = badges;
		int delivered = 0;
		for (IrcSession session : ircSessions) {
			if (session.channels.contains(channel())) {
				session.send(chatLine(session, viewer.login, badges, mod, channel(), text));
				delivered++;
			}
		}
		return delivered;
	}

	synchronized int raid(String user, int raiders) {
		Viewer raider = new Viewer(user);
		int delivered = 0;
		for (IrcSession session : ircSessions) {
			if (session.commands && session.channels.contains(channel())) {
				String tags = "@badge-info=;badges=;color=;display-name=" + raider.displayName() + ";emotes=;flags=;id="
						+ UUID.randomUUID() + ";login=" + raider.login + ";mod=0;msg-id=raid;msg-param-displayName="
						+ raider.displayName() + ";msg-param-login=" + raider.login + ";msg-param-viewerCount=" + raiders
						+ ";room-id=" + userId + ";subscriber=0;system-msg=" + raiders + "\\sraiders\\sfrom\\s" + raider.displayName()
						+ "\\shave\\sjoined!;tmi-sent-ts=" + System.currentTimeMillis() + ";user-id=" + raider.id + ";user-type= ";
				session.send((session.tags ? tags : "") + ":tmi.twitch.tv USERNOTICE " + channel());
				delivered++;
			}
		}
		return delivered;
	}

	synchronized int host(String user, int hostViewers) {
		int delivered = 0;
		for (IrcSession session : ircSessions) {
			if (session.welcomed && login.equals(session.nick)) {
				session.send(":jtv!jtv@jtv.tmi.twitch.tv PRIVMSG " + login + " :" + new Viewer(user).displayName()
						+ " is now hosting you for " + hostViewers + " viewers.");
				delivered++;
			}
		}
		return delivered;
	}

	synchronized int follow(String user) {
		Viewer viewer = new Viewer(user);
		followers.add(new JSONObject().put("from_id", viewer.id).put("from_login", viewer.login).put("from_name", viewer.displayName())
				.put("to_id", userId).put("to_login", login).put("to_name", displayName).put("followed_at", Instant.now().toString()));
		return pubSub("following." + userId, new JSONObject().put("display_name", viewer.displayName()).put("username", viewer.login)
				.put("user_id", viewer.id));
	}

	synchronized int subscribe(String user, String context, String plan, String recipient, int months) {
		Viewer viewer = new Viewer(user);
		JSONObject message = new JSONObject().put("user_name", viewer.login).put("display_name", viewer.displayName())
				.put("channel_name", login).put("user_id", viewer.id).put("channel_id", userId).put("time", Instant.now().toString())
				.put("sub_plan", plan).put("sub_plan_name", "Channel Subscription (" + login + ")").put("months", months)
				.put("cumulative_months", months).put("context", context).put("is_gift", context.contains("gift"))
				.put("multi_month_duration", 1).put("sub_message", new JSONObject().put("message", "").put("emotes", JSONObject.NULL));
		if (recipient != null && !recipient.isEmpty()) {
			Viewer to = new Viewer(recipient);
			message.put("recipient_id", to.id).put("recipient_user_name", to.login).put("recipient_display_name", to.displayName());
		}
		return pubSub("channel-subscribe-events-v1." + userId, message);
	}

	synchronized int bits(String user, int amount, String text) {
		Viewer viewer = new Viewer(user);
		JSONObject data = new JSONObject().put("user_name", viewer.login).put("channel_name", login).put("user_id", viewer.id)
				.put("channel_id", userId).put("time", Instant.now().toString()).put("chat_message", text).put("bits_used", amount)
				.put("total_bits_used", amount).put("context", "cheer").put("badge_entitlement", JSONObject.NULL);
		return pubSub("channel-bits-events-v2." + userId, new JSONObject().put("data", data).put("version", "1.0")
				.put("message_type", "bits_event").put("message_id", UUID.randomUUID().toString()).put("is_anonymous", false));
	}

	synchronized int redeem(String user, String rewardTitle, String input, int cost) {
		Viewer viewer = new Viewer(user);
		JSONObject reward = new JSONObject().put("id", UUID.nameUUIDFromBytes(rewardTitle.getBytes(StandardCharsets.UTF_8)).toString())
				.put("channel_id", userId).put("title", rewardTitle).put("prompt", "").put("cost", cost).put("is_user_input_required", input != null);
		JSONObject redemption = new JSONObject().put("id", UUID.randomUUID().toString())
				.put("user", new JSONObject().put("id", viewer.id).put("login", viewer.login).put("display_name", viewer.displayName()))
				.put("channel_id", userId).put("redeemed_at", Instant.now().toString()).put("reward", reward).put("status", "UNFULFILLED");
		if (input != null) {
			redemption.put("user_input", input);
		}
		return pubSub("channel-points-channel-v1." + userId, new JSONObject().put("type", "reward-redeemed")
				.put("data", new JSONObject().put("timestamp", Instant.now().toString()).put("redemption", redemption)));
	}

	synchronized int whisper(String user, String text) {
		Viewer viewer = new Viewer(user);
		JSONObject tags = new JSONObject().put("login", viewer.login).put("display_name", viewer.displayName()).put("color", "")
				.put("emotes", new JSONArray()).put("badges", new JSONArray());
		JSONObject data = new JSONObject().put("message_id", UUID.randomUUID().toString()).put("id", 1)
				.put("thread_id", userId + "_" + viewer.id).put("body", text).put("sent_ts", Instant.now().getEpochSecond())
				.put("from_id", Long.parseLong(viewer.id)).put("tags", tags)
				.put("recipient", new JSONObject().put("id", Long.parseLong(userId)).put("username", login).put("display_name", displayName));
		return pubSub("whispers." + userId, new JSONObject().put("type", "whisper_received").put("data", data.toString())
				.put("data_object", data));
	}

	synchronized void stream(boolean isLive, int viewersNow) {
		if (isLive && !live) {
			startedAt = Instant.now();
		}
		live = isLive;
		viewerCount = isLive ? viewersNow : 0;
		System.out.println("twitch: stream " + (live ? "live with " + viewerCount + " viewers" : "offline"));
	}

	// ------------------------------------------------------------------ PubSub

	/** One PubSub connection and the topics it listens to. */
	static class PubSubSession {
		final WebSocket socket;
		final Set<String> topics = new LinkedHashSet<>();

		PubSubSession(WebSocket socket) {
			this.socket = socket;
		}

		void send(String message) {
			if (socket.isOpen()) {
				System.out.println("pubsub -> " + message);
				socket.send(message);
			}
		}
	}

	void pubSubOpened(WebSocket socket) {
		PubSubSession session = new PubSubSession(socket);
		socket.setAttachment(session);
		pubSubSessions.add(session);
	}

	void pubSubClosed(WebSocket socket) {
		pubSubSessions.remove((PubSubSession) socket.getAttachment());
	}

	/**
	 * The stub never sends RECONNECT, never closes a connection that stops sending PING, and puts
	 * no limit on the number of topics. Twitch asks for a PING at least every five minutes, closes
	 * connections that don't send one, and allows at most 50 topics per connection.
	 */
	synchronized void pubSubMessage(WebSocket socket, String message) {
		PubSubSession session = socket.getAttachment();
		System.out.println("pubsub <- " + message.replaceAll("\"auth_token\":\"[^\"]*\"", "\"auth_token\":\"<token>\""));
		JSONObject json;
		try {
			json = new JSONObject(message);
		} catch (JSONException e) {
			session.send(new JSONObject().put("type", "RESPONSE").put("error", "ERR_BADMESSAGE").put("nonce", "").toString());
			return;
		}
		String type = json.optString("type", "");
		String nonce = json.optString("nonce", "");
		switch (type) {
		case "PING":
			session.send("{ \"type\": \"PONG\" }");
			return;
		case "LISTEN":
		case "UNLISTEN":
			JSONObject data = json.optJSONObject("data");
			JSONArray topics = data == null ? null : data.optJSONArray("topics");
			if (topics == null) {
				session.send(response(nonce, "ERR_BADMESSAGE"));
				return;
			}
			if (type.equals("LISTEN")) {
				Token token = tokens.get(data.optString("auth_token", ""));
				for (int i = 0; i < topics.length(); i++) {
					String topic = topics.optString(i, "");
					int dot = topic.indexOf('.');
					if (dot < 0 || !PUBSUB_TOPICS.contains(topic.substring(0, dot))) {
						session.send(response(nonce, "ERR_BADTOPIC"));
						return;
					}
					// Only the presence of a known token and the channel id in the topic are
					// checked. The token's scopes are not checked for the topic, unlike Twitch,
					// which refuses, for example, bits topics to a token without bits:read.
					if (token == null || !topic.substring(dot + 1).split("\\.")[0].equals(userId)) {
						session.send(response(nonce, "ERR_BADAUTH"));
						return;
					}
				}
				for (int i = 0; i < topics.length(); i++) {
					session.topics.add(topics.getString(i));
				}
			} else {
				for (int i = 0; i < topics.length(); i++) {
					session.topics.remove(topics.optString(i, ""));
				}
			}
			session.send(response(nonce, ""));
			return;
		default:
			session.send(response(nonce, "ERR_BADMESSAGE"));
		}
	}

	private static String response(String nonce, String error) {
		return new JSONObject().put("type", "RESPONSE").put("nonce", nonce).put("error", error).toString();
	}

	/** Sends a MESSAGE to the connections listening to the topic; returns how many got it. */
	private int pubSub(String topic, JSONObject message) {
		String frame = new JSONObject().put("type", "MESSAGE")
				.put("data", new JSONObject().put("topic", topic).put("message", message.toString())).toString();
		int delivered = 0;
		for (PubSubSession session : pubSubSessions) {
			if (session.topics.contains(topic)) {
				session.send(frame);
				delivered++;
			}
		}
		return delivered;
	}

	// ------------------------------------------------------------------ state

	synchronized JSONObject stateJson() {
		JSONObject room = new JSONObject().put("slow", slowSeconds).put("subs_only", subsOnly).put("emote_only", emoteOnly)
				.put("followers_only", followersOnlyMinutes).put("chatters", new JSONArray(viewers.keySet()))
				.put("broadcaster_in_chat", broadcasterInChat()).put("broadcaster_messages", new JSONArray(broadcasterMessages));
		JSONArray listens = new JSONArray();
		for (PubSubSession session : pubSubSessions) {
			listens.put(new JSONArray(session.topics));
		}
		return new JSONObject().put("user", userJson()).put("tokens", tokens.size()).put("title", title).put("game", game)
				.put("live", live).put("viewer_count", viewerCount).put("followers", new JSONArray(followers))
				.put("markers", new JSONArray(markers)).put("clips", new JSONArray(clips)).put("commercials", new JSONArray(commercials))
				.put("chat", room).put("chat_connections", ircSessions.size()).put("pubsub_listens", listens);
	}
}
