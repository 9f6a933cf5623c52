/*
 * Runs the Twitch integration against WebStandIn, using the code's fixed twitch.tv addresses. The
 * static initializer points host lookups at a hosts file. setUp builds a keystore the JVM trusts,
 * starts WebStandIn and a CONNECT tunnel that carries all twitch.tv traffic, then signs in and
 * waits for chat and PubSub. The tests set up button flows and play viewer actions through
 * WebStandIn's /_standin controls. They then read back the broadcaster's chat lines and the
 * channel state with said and twitch.
 */
package app.integrations.twitch;

import static app.integrations.hue.FlowKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.api.actions.BaseAction;
import app.core.notifications.NotificationManager;
import app.core.states.HandleStateChangesService;
import app.core.states.StateAwarenessManager;
import app.core.states.States;
import app.core.utilities.Pref;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.WebStandIn;

/**
 * The Twitch integration against the Twitch part of the web stand-in. The code keeps its fixed https/wss addresses (port 443): the
 * JVM reaches them through a tunnel (an HTTP CONNECT proxy of the test) to the stand-in on a free port, and trusts
 * the stand-in's key made here by keytool; the host names resolve to 127.0.0.1 only.
 */
class TwitchTest {

	static final String[] HOSTS = { "api.twitch.tv", "id.twitch.tv", "tmi.twitch.tv", "irc-ws.chat.twitch.tv", "pubsub-edge.twitch.tv" };
	static final String TOKEN = "standin-twitch-token";

	static {
		try {
			// This runs at class initialisation, so the hosts file is in place before setUp or any
			// test resolves a name.
			File hosts = File.createTempFile("hosts", ".txt");
			Files.writeString(hosts.toPath(), "127.0.0.1 localhost " + String.join(" ", HOSTS) + "\n");
			System.setProperty("jdk.net.hosts.file", hosts.getPath());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@BeforeAll
	static void setUp() throws Exception {
		start();
		File keys = new File(Files.createTempDirectory("web").toFile(), "server.p12");
		String san = "SAN=ip:127.0.0.1,dns:" + String.join(",dns:", HOSTS);
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-noprompt",
				"-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=Stand-in",
				"-ext", san, "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "standin", "-keypass", "standin")
				.inheritIO().start();
		// The keystore file must exist before it becomes the trust store and is passed to
		// WebStandIn.
		assertEquals(0, keytool.waitFor());
		System.setProperty("javax.net.ssl.trustStore", keys.getPath()); // its own certificate is the one trusted
		System.setProperty("javax.net.ssl.trustStorePassword", "standin");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

		int web = freePort();
		daemon(() -> {
			try {
				WebStandIn.main(new String[] { "--port", "" + web, "--keystore", keys.getPath(), "--token", TOKEN });
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// tunnel(web) starts the proxy and returns its port. Every twitch.tv connection then ends
		// at web, whatever host it asked for.
		Proxy tunnel = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", tunnel(web)));
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Hosts outside twitch.tv connect directly, and a URI without a host never uses
				// the tunnel.
				return List.of(uri.getHost() != null && uri.getHost().endsWith("twitch.tv") ? tunnel : Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		// standIn returns null on any I/O failure, so this polls until an HTTPS request gets
		// through the hosts file, the tunnel and the trust store.
		await("the stand-in", () -> standIn("GET", "state") != null);

		// the account of the settings' sign-in, then the program's start (ServerThread) starts Twitch
		Pref.get().setTwitchAccessToken(TOKEN);
		Pref.get().setTwitchChatToken("oauth:" + TOKEN);
		Pref.get().setTwitchUserId("100000001");
		Pref.get().setTwitchLoginName("standin_streamer");
		Pref.get().setTwitchDisplayName("StandIn_Streamer");
		StateAwarenessManager.getInstance().registerStates();
		new HandleStateChangesService().start();
		TwitchApi.startTwitchListening();
		// The broadcaster in chat plus one PubSub listen means both connections are up before any
		// viewer acts.
		await("chat and PubSub", () -> twitch().getJSONObject("chat").getBoolean("broadcaster_in_chat")
				&& twitch().getJSONArray("pubsub_listens").length() == 1);
		// the chat tags are asked right after joining: a subscriber's line shows when they are on
		for (long end = System.currentTimeMillis() + 30000; state(States.TWITCH_LAST_SUB_NAME.id) == null && System.currentTimeMillis() < end;) {
			viewer("chat?user=warmup&badges=subscriber/1&text=hi");
			Thread.sleep(500);
		}
		await("chat tags", () -> state(States.TWITCH_LAST_SUB_NAME.id));
		// A live stream with 12 viewers, which the program's periodic read turns into the viewer
		// count state checked later.
		viewer("stream?live=true&viewers=12");
	}

	/**
	 * Daemon threads never keep the JVM alive after the tests end.
	 */
	static void daemon(Runnable task) {
		Thread t = new Thread(task);
		t.setDaemon(true);
		t.start();
	}

	/** An HTTP CONNECT proxy on 127.0.0.1 that carries every connection to the port. */
	static int tunnel(int port) throws IOException {
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (true) {
				try {
					// Each accepted client gets its own thread, so one open tunnel does not hold
					// up the next accept.
					Socket client = server.accept();
					daemon(() -> {
						// The host and port in the CONNECT request are ignored, and every client
						// is joined to the given port. Both sockets close when this block ends.
						try (client; Socket target = new Socket(InetAddress.getLoopbackAddress(), port)) {
							InputStream in = client.getInputStream();
							// Skips the request headers byte by byte, with matched counting how
							// much of "\r\n\r\n" has been seen. A matching byte advances it, a
							// '\r' out of place restarts it at 1, and anything else resets it to
							// 0. For \r\n\r\r\n\r\n it goes 1, 2, 3, 1, 2, 3, 4.
							for (int matched = 0, b; matched < 4; matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0) {
								// A client that closes before its headers end is dropped.
								if ((b = in.read()) < 0) {
									return;
								}
							}
							client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
							// Replies flow from target to client on another thread while this
							// thread copies client to target. When the client side ends, the try
							// closes both sockets.
							daemon(() -> pump(target, client));
							in.transferTo(target.getOutputStream());
						} catch (IOException e) {
							// one side ended
						}
					});
				} catch (IOException e) {
					return;
				}
			}
		});
		return server.getLocalPort();
	}

	static void pump(Socket from, Socket to) {
		// Closing the socket's output stream closes to as well, which ends the copy in the other
		// direction.
		try (OutputStream out = to.getOutputStream()) {
			from.getInputStream().transferTo(out);
		} catch (IOException e) {
			// one side ended
		}
	}

	/** A request to the stand-in's own controls (/_standin/...); null when it cannot be reached. */
	static String standIn(String method, String what) {
		try {
			// Goes to api.twitch.tv just as the code does, so the request passes through the hosts
			// file, the tunnel and the trust store.
			HttpURLConnection c = (HttpURLConnection) new URL("https://api.twitch.tv/_standin/" + what).openConnection();
			c.setRequestMethod(method);
			// getInputStream throws for an error status, so such a reply also gives null.
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			return null;
		}
	}

	static JSONObject twitch() {
		return new JSONObject(standIn("GET", "state")).getJSONObject("twitch");
	}

	/** What a viewer does (chat, sub, bits...); how many connections of the program got it. */
	static int viewer(String what) {
		// Spaces become %20 so the text fits in the URL: text=!hello there is sent as
		// text=!hello%20there. A reply without delivered gives 0.
		return new JSONObject(standIn("POST", "twitch/" + what.replace(" ", "%20"))).optInt("delivered", 0);
	}

	static List<Object> said() {
		return twitch().getJSONObject("chat").getJSONArray("broadcaster_messages").toList();
	}

	static BaseAction say(String text) {
		return load("KEY_TWITCH_CHAT", "KEY_CHAT_TEXT", text);
	}

	/**
	 * InterruptedException is wrapped so this can run inside forEach's lambda.
	 */
	static void awaitSaid(String text) {
		try {
			await("the broadcaster to say '" + text + "'", () -> said().contains(text));
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void aPressModeratesTheChatSetsAMarkerRunsAnAdClipsRenamesAndAChatEventReplies() throws Exception {
		// The chat event flow answers !hello with the sender and the whole message filled in.
		button(0, 0, List.of(), List.of(load("ON_TWITCH_CHAT_MESSAGE_EVENT", "TwChat", "!hello", "TwComp", 2, "kiALL", true),
				say("Hi ${twitch-sender0}, you said ${twitch-chat0}")));
		button(1, 0, load("KEY_TWITCH_CHAT_SLOW_ON", "kV", true), load("KEY_TWITCH_CHAT_SUBSCRIBERS_ON", "kV", true),
				load("KEY_TWITCH_CHAT_EMOTE_ON", "kV", true), load("KEY_TWITCH_CHAT_FOLLOWERS_ON", "kV", true),
				load("KEY_TWITCH_SET_MARKER", "KEY_DEFAULT_DESCRIPTION", "Boss fight"),
				load("KEY_TWITCH_START_ADVERTISEMENT", "KEY_AD_TIME", 60), load("KEY_TWITCH_CREATE_CLIP"),
				load("KEY_TWITCH_SET_GAME_NAME", "kCgn", " Chess "), load("KEY_TWITCH_SET_STATUS", "kCStatus", "Endgame practice"));

		press(1, 0);
		viewer("chat?user=alice&text=!hello there");

		awaitSaid("Hi alice, you said !hello there");
		// The title is the press's last action, so once it shows, the earlier actions have been
		// applied.
		await("the end of the flow", () -> twitch().getString("title").equals("Endgame practice"));
		JSONObject channel = twitch();
		JSONObject chat = channel.getJSONObject("chat");
		assertEquals(30, chat.getInt("slow"));
		assertTrue(chat.getBoolean("subs_only"));
		assertTrue(chat.getBoolean("emote_only"));
		assertEquals(0, chat.getInt("followers_only"));
		assertEquals("Boss fight", channel.getJSONArray("markers").getJSONObject(0).getString("description"));
		assertEquals(60, channel.getJSONArray("commercials").getJSONObject(0).getInt("length"));
		assertEquals("https://clips.twitch.tv/" + channel.getJSONArray("clips").getJSONObject(0).getString("id"),
				state(States.TWITCH_LAST_CLIP_URL.id));
		assertEquals("Chess", channel.getString("game"));
		assertEquals("Endgame practice", channel.getString("title"));

		button(2, 0, load("KEY_TWITCH_CHAT_SLOW_OFF"), load("KEY_TWITCH_CHAT_SUBSCRIBERS_OFF"), load("KEY_TWITCH_CHAT_EMOTE_OFF", "kV", false),
				load("KEY_TWITCH_CHAT_FOLLOWERS_OFF", "kV", false), load("KEY_TWITCH_CLEAR_CHAT"));
		press(2, 0);
		// Clearing the chat is the last action of this press and empties the broadcaster's message
		// list.
		await("a cleared chat", () -> said().isEmpty());
		chat = twitch().getJSONObject("chat");
		assertEquals(0, chat.getInt("slow"));
		assertEquals(false, chat.getBoolean("subs_only"));
		assertEquals(false, chat.getBoolean("emote_only"));
		assertEquals(-1, chat.getInt("followers_only"));
	}

	@Test
	void viewerEventsSetStatesAndRunTheEventFlowsThatMatch() throws Exception {
		button(0, 1, List.of(), List.of(load("ON_TWITCH_NEW_SUB_EVENT", "kSTN", false, "kSTR", false, "kSTG", true, "kSTAG", true, "kT1", false),
				say("gift: $twitch_last_sub from $twitch_last_recipient_sub"),
				load("ON_TWITCH_BITS_EVENT", "kAmount", 100, "kAmountEnd", 500), say("bits: $twitch_last_bits_person $twitch_last_bits_amount"),
				load("ON_TWITCH_CHANNEL_POINT_REDEEM_EVENT", "TwId", "hydrate"),
				say("points: $twitch_last_channel_point_redeemer $twitch_last_channel_point_message")));
		button(1, 1, List.of(), List.of(load("TWITCH_ON_WHISPER_EVENT", "kName", "carol"), say("whisper: $twitch_last_whisper_sender"),
				load("TWITCH_ON_FOLLOWING_EVENT"), say("follow: $twitch_last_follower"),
				load("ON_TWITCH_NEW_RAID_EVENT"), say("raid: $twitch_raid_name $twitch_raid_amount"),
				load("ON_TWITCH_NEW_HOST_EVENT"), say("host: $twitch_host_name")));

		// Of the three subs, only frank's anonymous gift to gina should speak. bob's is not a
		// gift, and dave's gift is tier 1.
		viewer("sub?user=bob&context=sub&plan=2000"); // not a gift
		viewer("sub?user=dave&context=subgift&plan=1000&recipient=erin"); // tier 1
		viewer("sub?user=frank&context=anonsubgift&plan=3000&recipient=gina");
		// Only 250 lies in the 100 to 500 range, while 50 is below it.
		viewer("bits?user=hank&bits=50"); // below the range
		viewer("bits?user=ivy&bits=250&text=cheer");
		viewer("redeem?user=jo&title=Hydrate&input=water please");
		viewer("whisper?user=kim&text=psst"); // not carol
		viewer("whisper?user=carol&text=hello");
		viewer("follow?user=lee");
		viewer("raid?user=max&viewers=42");
		viewer("host?user=ned&viewers=7");

		List<String> expected = List.of("bits: ivy 250", "follow: Lee", "gift: Gina from Anonymous", "host: Ned", "points: Jo water please",
				"raid: Max 42", "whisper: Carol");
		expected.forEach(line -> awaitSaid(line));
		Thread.sleep(500); // flows of events that do not match would have spoken by now
		// Only lines with these prefixes are kept, and they are sorted because the flows may speak
		// in any order. A line from an event that should not match would make the lists differ.
		assertEquals(expected, said().stream().map(Object::toString).filter(s -> s.matches("(gift|bits|points|whisper|follow|raid|host): .*"))
				.sorted().toList());
		assertEquals("Gina", state(States.TWITCH_LAST_NEW_SUB.id));
		assertEquals("hello", state(States.TWITCH_LAST_WHISPER_MESSAGE.id));

		// chat badges: the last message of each kind of sender, and the viewer counts the program reads every 5 s
		viewer("chat?user=olga&badges=vip/1&text=vip here");
		viewer("chat?user=pat&mod=1&badges=moderator/1&text=mod here");
		// Waits on pat's later line, then checks olga's VIP states directly.
		await("the mod's message", () -> "mod here".equals(state(States.TWITCH_LAST_MOD_MESSAGE.id)));
		assertEquals("olga", state(States.TWITCH_LAST_VIP_NAME.id));
		assertEquals("vip here", state(States.TWITCH_LAST_VIP_MESSAGE.id));
		assertEquals("warmup", state(States.TWITCH_LAST_SUB_NAME.id));
		await("the viewer count", () -> "12".equals(state(States.TWITCH_VIEWER_COUNT.id)));
		await("the follower count", () -> "1".equals(state(States.TWITCH_FOLLOWER_COUNT.id)));
	}

	@Test
	void aChatLineWithAnExclamationMarkInItsTagsIsRead() {
		// The reply-parent tag holds a '!' before the line's prefix. The sender must still come
		// from bob!bob@..., and the text is what follows "PRIVMSG #standin_streamer :".
		TwitchIncomingChatMessage reply = TwitchIncomingChatMessage.fromTwitch("@badges=vip/1;display-name=Bob;reply-parent-msg-body=!hello\\sthere;"
				+ "user-type= :bob!bob@bob.tmi.twitch.tv PRIVMSG #standin_streamer :welcome");
		assertEquals("bob", reply.getSender());
		assertEquals("welcome", reply.getMessage());
	}

	@Test
	void aRefusedTokenGivesTheNotConnectedNotification() throws Exception {
		Pref.get().setTwitchAccessToken("revoked");
		// Only the PubSub listener restarts, and it now presents the revoked token.
		TwitchApi.startTwitchPubSubListener();
		await("the notification", () -> NotificationManager.get().getNotifications().stream().anyMatch(n -> n.getId().startsWith("TWITCH_AUTH_FAILED_")));
		// The token is put back so that tests running later still sign in.
		Pref.get().setTwitchAccessToken(TOKEN);
	}
}
