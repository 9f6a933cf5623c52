// Stand-in for the web hosts the program reaches by fixed https:// and wss:// URLs, all on ONE TLS port of 127.0.0.1
// (443 by default): Twitch (api.twitch.tv, id.twitch.tv, tmi.twitch.tv, irc-ws.chat.twitch.tv,
// pubsub-edge.twitch.tv and the sign-in's callback.example; see WebStandInTwitch), the update server
// (www.updates.example/win_update*v3.ver of app.core.update.AppUpdateCheckThread, the update zips on
// www.touch-portal.com/downloads/ of UpdateProgressStage), the asset gallery (www.assets-vendor.example/assetsdb/ of
// app.mainscreen.views.assetmarket: the icon pack and page lists, their files and images) and the help pages the
// program shows or links (FAQ, guides, plug-in API pages on the *.example help hosts).
// The JVM of the program keeps its URLs and is pointed here with -Djdk.net.hosts.file=stubs/web/generated/hosts and
// -Djavax.net.ssl.trustStore=stubs/web/generated/truststore.p12 (made by stubs/web/setup.sh).
//
// How: a TLS listener (the key of setup.sh) reads the head of each request; a WebSocket upgrade goes on to a
// Java-WebSocket server (chat or PubSub by the Host header), everything else to a com.sun.net.httpserver server, both
// on loopback ports of their own; the Host header picks the site. Requests under /_standin/ (any host) drive it:
//   GET  /_standin/state                                   all it keeps, as JSON
//   POST /_standin/twitch/chat?user=U&text=T[&badges=subscriber/6,vip/1][&mod=1]   a viewer's chat message
//   POST /_standin/twitch/follow?user=U | sub?user=U[&context=sub|resub|subgift|resubgift|anonsubgift|anonresubgift]
//        [&plan=1000|2000|3000|Prime][&recipient=R][&months=N] | bits?user=U&bits=N[&text=T]
//        | redeem?user=U&title=T[&input=I][&cost=N] | whisper?user=U&text=T | raid?user=U[&viewers=N]
//        | host?user=U[&viewers=N] | stream?live=true|false[&viewers=N]
//
// Run (as root for port 443): stubs/web/setup.sh, then
//   java -cp "stubs/target/classes:stubs/target/lib/*" stubs.WebStandIn [--port 443]
//     [--keystore stubs/web/generated/server.p12] [--storepass standin] [--login standin_streamer]
//     [--user-id 100000001] [--display-name StandIn_Streamer] [--token T]... [--release 3.0.1.0.0]
//     [--beta-release 3.0.1.1.1] [--alpha-release 3.0.1.2.1] [--notes TEXT] [--assets-dir DIR]
// --token: an access/chat token the Twitch stand-in accepts with every scope (besides those its sign-in page
// issues); default "standin-twitch-token". --assets-dir: .tpi/.tpz files listed in the gallery beside the generated
// icon pack.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

public class WebStandIn {

	static final String TWITCH_CHAT_HOST = "irc-ws.chat.twitch.tv";
	static final String TWITCH_PUBSUB_HOST = "pubsub-edge.twitch.tv";
	static final String UPDATES_HOST = "www.updates.example";
	static final String DOWNLOADS_HOST = "www.touch-portal.com";
	static final String ASSETS_HOST = "www.assets-vendor.example";
	/** The hosts of the help and info pages the program shows or links. */
	static final Set<String> HELP_HOSTS = Set.of("www.app-vendor.example", "www.app-site.example", "www.product-site.example",
			"www.panelstudio.example", "community.panelstudio.example", "www.remote-deck.example", "www.vendor.example",
			"www.upgrades.example", "www.app-updates.example", "plugin-docs.example");

	// ------------------------------------------------------------------ small HTTP model

	static class Request {
		final String method;
		final String host;
		final String path;
		final Map<String, String> params = new LinkedHashMap<>();
		final byte[] body;
		final HttpExchange exchange;

		Request(HttpExchange exchange, byte[] body) {
			this.exchange = exchange;
			this.method = exchange.getRequestMethod();
			String hostHeader = exchange.getRequestHeaders().getFirst("Host");
			this.host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			this.path = exchange.getRequestURI().getPath();
			this.body = body;
			parseForm(exchange.getRequestURI().getRawQuery());
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				parseForm(new String(body, StandardCharsets.UTF_8));
			}
		}

		private void parseForm(String form) {
			if (form == null || form.isEmpty()) {
				return;
			}
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}

		String param(String name) {
			return params.get(name);
		}

		String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}
	}

	static class Response {
		final int status;
		final String contentType;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<>();

		Response(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}
	}

	/** An error answer, thrown from deep in a handler. */
	static class HttpError extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;
		final String contentType;
		final String body;

		HttpError(int status, String contentType, String body) {
			super(body);
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}
	}

	static Response json(int status, Object json) {
		return new Response(status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	static Response html(int status, String html) {
		return new Response(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String urlEncode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
	}

	static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title>"
				+ "<style>body{font-family:sans-serif;background:#2a2a2a;color:#eee;margin:2em}a{color:#8cf}</style></head><body><h1>"
				+ html(title) + "</h1>" + body + "</body></html>";
	}

	// ------------------------------------------------------------------ the state

	/** One release of an update track. */
	static class Release {
		final String version;
		final int track;
		int downloads;

		Release(String version, int track) {
			String[] parts = version.split("\\.");
			if (parts.length != 5 || Integer.parseInt(parts[3]) != track) {
				throw new IllegalArgumentException("release " + version + " is not major.minor.bugfix." + track + ".trackVersion");
			}
			this.version = version;
			this.track = track;
		}
	}

	/** One file of the asset gallery. */
	static class Asset {
		final String name;
		final String author;
		final String description;
		final String fileName;
		final byte[] file;
		final byte[] image;
		int downloads;

		Asset(String name, String author, String description, String fileName, byte[] file, byte[] image) {
			this.name = name;
			this.author = author;
			this.description = description;
			this.fileName = fileName;
			this.file = file;
			this.image = image;
		}
	}

	private final WebStandInTwitch twitch;
	private final Release[] releases;
	private final String notes;
	private final List<Asset> iconPacks = new ArrayList<>();
	private final List<Asset> pages = new ArrayList<>();

	WebStandIn(WebStandInTwitch twitch, Release[] releases, String notes) {
		this.twitch = twitch;
		this.releases = releases;
		this.notes = notes;
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		int port = 443;
		String keystore = "stubs/web/generated/server.p12";
		String storepass = "standin";
		String login = "standin_streamer";
		String userId = "100000001";
		String displayName = "StandIn_Streamer";
		List<String> tokens = new ArrayList<>();
		String[] versions = { "3.0.1.0.0", "3.0.1.1.1", "3.0.1.2.1" };
		String notes = null;
		String assetsDir = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			String value = args[i + 1];
			switch (args[i]) {
			case "--port" -> port = Integer.parseInt(value);
			case "--keystore" -> keystore = value;
			case "--storepass" -> storepass = value;
			case "--login" -> login = value;
			case "--user-id" -> userId = value;
			case "--display-name" -> displayName = value;
			case "--token" -> tokens.add(value);
			case "--release" -> versions[0] = value;
			case "--beta-release" -> versions[1] = value;
			case "--alpha-release" -> versions[2] = value;
			case "--notes" -> notes = value;
			case "--assets-dir" -> assetsDir = value;
			default -> throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		if (tokens.isEmpty()) {
			tokens.add("standin-twitch-token");
		}

		Release[] releases = { new Release(versions[0], 0), new Release(versions[1], 1), new Release(versions[2], 2) };
		WebStandIn web = new WebStandIn(new WebStandInTwitch(login, userId, displayName, tokens), releases, notes);
		web.loadAssets(assetsDir);

		InetAddress loopback = InetAddress.getLoopbackAddress();
		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		http.createContext("/", web::handle);
		http.setExecutor(Executors.newFixedThreadPool(8));
		http.start();
		int wsPort = web.startWebSockets(loopback);

		SSLContext tls = SSLContext.getInstance("TLS");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(new File(keystore).toPath())) {
			keys.load(in, storepass.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, storepass.toCharArray());
		tls.init(keyManagers.getKeyManagers(), null, null);
		// The listener binds only to the loopback address. Every host name that the hosts file
		// points here therefore shares this one TLS port and this one keystore, and only the Host
		// header tells the sites apart. The real hosts are separate servers that the program
		// reaches over the internet.
		SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(port, 50, loopback);
		System.out.println("web stand-in on https://127.0.0.1:" + port + " (Twitch account " + login + ", id " + userId
				+ ", tokens " + tokens + "; releases " + versions[0] + ", " + versions[1] + ", " + versions[2] + ")");
		int httpPort = http.getAddress().getPort();
		while (true) {
			Socket client = server.accept();
			Thread thread = new Thread(() -> proxy(client, httpPort, wsPort), "tls " + client.getPort());
			thread.setDaemon(true);
			thread.start();
		}
	}

	// ------------------------------------------------------------------ TLS front and the WebSocket server

	/**
	 * Reads the request head from the TLS connection and carries the connection on to the WebSocket server (an
	 * upgrade) or to the HTTP server, both ways, until one side ends.
	 */
	private static void proxy(Socket client, int httpPort, int wsPort) {
		try (Socket tlsSocket = client) {
			tlsSocket.setSoTimeout(0);
			InputStream in = tlsSocket.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int matched = 0;
			while (matched < 4 && head.size() < 65536) {
				int b = in.read();
				if (b < 0) {
					return;
				}
				head.write(b);
				matched = (b == "\r\n\r\n".charAt(matched)) ? matched + 1 : (b == '\r' ? 1 : 0);
			}
			String headText = head.toString(StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT);
			boolean upgrade = headText.contains("\nupgrade: websocket") || headText.contains("\nupgrade:websocket");
			try (Socket inner = new Socket(InetAddress.getLoopbackAddress(), upgrade ? wsPort : httpPort)) {
				OutputStream innerOut = inner.getOutputStream();
				innerOut.write(head.toByteArray());
				innerOut.flush();
				Thread back = new Thread(() -> pump(inner, tlsSocket), "back " + client.getPort());
				back.setDaemon(true);
				back.start();
				pump(tlsSocket, inner);
				back.join();
			}
		} catch (IOException | InterruptedException e) {
			// the client went away (or the handshake failed); nothing to keep
		}
	}

	private static void pump(Socket from, Socket to) {
		byte[] buffer = new byte[16384];
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			int n;
			while ((n = in.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			// one side closed
		} finally {
			try {
				from.close();
				to.close();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private int startWebSockets(InetAddress loopback) throws Exception {
		int port;
		try (ServerSocket probe = new ServerSocket(0, 1, loopback)) {
			port = probe.getLocalPort();
		}
		CountDownLatch started = new CountDownLatch(1);
		WebSocketServer server = new WebSocketServer(new InetSocketAddress(loopback, port)) {
			@Override
			public void onOpen(WebSocket socket, ClientHandshake handshake) {
				String host = handshake.getFieldValue("Host").replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
				System.out.println("websocket opened for " + host);
				if (host.equals(TWITCH_CHAT_HOST)) {
					twitch.ircOpened(socket);
				} else if (host.equals(TWITCH_PUBSUB_HOST)) {
					twitch.pubSubOpened(socket);
				} else {
					socket.close(1008, "no WebSocket service on " + host);
				}
			}

			@Override
			public void onClose(WebSocket socket, int code, String reason, boolean remote) {
				Object session = socket.getAttachment();
				System.out.println("websocket closed (" + code + " " + reason + ")");
				if (session instanceof WebStandInTwitch.IrcSession) {
					twitch.ircClosed(socket);
				} else if (session instanceof WebStandInTwitch.PubSubSession) {
					twitch.pubSubClosed(socket);
				}
			}

			@Override
			public void onMessage(WebSocket socket, String message) {
				Object session = socket.getAttachment();
				if (session instanceof WebStandInTwitch.IrcSession) {
					twitch.ircMessage(socket, message);
				} else if (session instanceof WebStandInTwitch.PubSubSession) {
					twitch.pubSubMessage(socket, message);
				}
			}

			@Override
			public void onError(WebSocket socket, Exception e) {
				System.out.println("websocket error: " + e);
			}

			@Override
			public void onStart() {
				started.countDown();
			}
		};
		server.setReuseAddr(true);
		server.start();
		started.await();
		return port;
	}

	// ------------------------------------------------------------------ HTTP

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body;
		try (InputStream in = exchange.getRequestBody()) {
			body = in.readAllBytes();
		}
		Request request = new Request(exchange, body);
		Response response;
		try {
			response = route(request);
		} catch (HttpError e) {
			response = new Response(e.status, e.contentType, e.body.getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			response = html(500, page("Stand-in error", "<p>" + html(e.toString()) + "</p>"));
		}
		System.out.println(request.method + " https://" + request.host + exchange.getRequestURI() + " -> " + response.status
				+ " (" + response.body.length + " bytes)");
		exchange.getResponseHeaders().set("Content-Type", response.contentType);
		for (Map.Entry<String, String> header : response.headers.entrySet()) {
			exchange.getResponseHeaders().set(header.getKey(), header.getValue());
		}
		boolean noBody = request.method.equals("HEAD") || response.status == 204;
		exchange.sendResponseHeaders(response.status, noBody ? -1 : response.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (!noBody) {
				out.write(response.body);
			}
		}
	}

	private Response route(Request request) throws HttpError {
		// Any path under /_standin/ is answered by the control handler before the host is looked
		// at, so the same control requests work on every host name. The real sites have no such
		// paths.
		if (request.path.startsWith("/_standin/")) {
			return control(request);
		}
		switch (request.host) {
		case "api.twitch.tv":
			return twitch.api(request);
		case "id.twitch.tv":
			return twitch.id(request);
		case "tmi.twitch.tv":
			return twitch.tmi(request);
		case "callback.example":
			return html(200, page("Twitch sign-in", "<p>The Twitch sign-in is done; this window can be closed.</p>"));
		case UPDATES_HOST:
			return updates(request);
		case DOWNLOADS_HOST:
			return downloads(request);
		case ASSETS_HOST:
			return assets(request);
		default:
			if (HELP_HOSTS.contains(request.host)) {
				return help(request);
			}
			return html(404, page("Unknown site", "<p>The stand-in serves no site " + html(request.host) + ".</p>"));
		}
	}

	// ------------------------------------------------------------------ update server

	private Response updates(Request request) {
		String path = request.path;
		for (Release release : releases) {
			if (path.equals(verPath(release.track))) {
				String text = release.version + "\n" + "https://" + UPDATES_HOST + "/changelog.php?version=" + release.version
						+ "\n" + releaseNotes(release) + "\n";
				return new Response(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
			}
		}
		if (path.equals("/changelog.php")) {
			StringBuilder list = new StringBuilder("<ul>");
			for (Release release : releases) {
				list.append("<li><b>").append(html(release.version)).append("</b> (").append(trackName(release.track))
						.append("): ").append(html(releaseNotes(release))).append("</li>");
			}
			return html(200, page("Release notes", list + "</ul>"));
		}
		return html(404, page("Not found", "<p>No such file on the update server.</p>"));
	}

	private static String verPath(int track) {
		return switch (track) {
		case 1 -> "/win_update_betav3.ver";
		case 2 -> "/win_update_alphav3.ver";
		default -> "/win_updatev3.ver";
		};
	}

	private static String trackName(int track) {
		return track == 1 ? "beta" : track == 2 ? "alpha" : "production";
	}

	private String releaseNotes(Release release) {
		return notes != null ? notes : "Release " + release.version + " of the " + trackName(release.track) + " track (stand-in).";
	}

	/** The update zip of a track: one file that says which release it is. */
	private Response downloads(Request request) {
		int track = switch (request.path) {
		case "/downloads/update.zip" -> 0;
		case "/downloads/update_beta.zip" -> 1;
		case "/downloads/update_alpha.zip" -> 2;
		default -> -1;
		};
		if (track < 0) {
			return html(404, page("Not found", "<p>No such download.</p>"));
		}
		Release release = releases[track];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// The update zip built here holds only a folder with a RELEASE.txt that names the
			// release and its notes. Nothing else of the program is in it.
			zip.putNextEntry(new ZipEntry("update-standin/"));
			zip.closeEntry();
			zip.putNextEntry(new ZipEntry("update-standin/RELEASE.txt"));
			zip.write((release.version + "\n" + releaseNotes(release) + "\n").getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		synchronized (this) {
			release.downloads++;
		}
		return new Response(200, "application/zip", bytes.toByteArray());
	}

	// ------------------------------------------------------------------ asset gallery

	private void loadAssets(String dir) throws IOException {
		iconPacks.add(makeShapesIconPack());
		if (dir == null) {
			return;
		}
		File[] files = new File(dir).listFiles();
		if (files == null) {
			throw new IOException("no folder " + dir);
		}
		java.util.Arrays.sort(files);
		for (File file : files) {
			String name = file.getName();
			boolean pack = name.endsWith(".tpi");
			if (!pack && !name.endsWith(".tpz")) {
				continue;
			}
			String title = name.substring(0, name.length() - 4);
			Asset asset = new Asset(title, "Stand-in gallery", (pack ? "Icon pack" : "Page") + " from " + name, name,
					Files.readAllBytes(file.toPath()), png(tile(title, new Color(0x3a6ea5))));
			(pack ? iconPacks : pages).add(asset);
		}
		System.out.println("asset gallery: " + iconPacks.size() + " icon pack(s), " + pages.size() + " page(s)");
	}

	/** An icon pack as Tools.importIconPackByFile reads it: a zip of info.txt and PNG icons. */
	private static Asset makeShapesIconPack() throws IOException {
		String[] names = { "circle", "square", "triangle", "diamond", "hexagon", "ring" };
		Color[] colors = { new Color(0xe05555), new Color(0x55a0e0), new Color(0x5cc46a), new Color(0xe0b040),
				new Color(0xa070e0), new Color(0xe07ad0) };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		BufferedImage preview = new BufferedImage(400, 200, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = preview.createGraphics();
		g.setColor(new Color(0x202020));
		g.fillRect(0, 0, 400, 200);
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("info.txt"));
			zip.write(("name=StandIn Shapes\nauthor=Stand-in gallery\nlink=https://" + ASSETS_HOST
					+ "/assetsdb/index.php\nbgcolor=#202020\n").getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			for (int i = 0; i < names.length; i++) {
				BufferedImage icon = shape(i, colors[i]);
				zip.putNextEntry(new ZipEntry(names[i] + ".png"));
				zip.write(png(icon));
				zip.closeEntry();
				g.drawImage(icon, 10 + (i % 3) * 130, 10 + (i / 3) * 95, 85, 85, null);
			}
		}
		g.dispose();
		return new Asset("StandIn Shapes", "Stand-in gallery", "Six plain shapes in six colours.", "standin_shapes.tpi",
				bytes.toByteArray(), png(preview));
	}

	private static BufferedImage shape(int kind, Color color) {
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(color);
		Shape shape = switch (kind) {
		case 0 -> new Ellipse2D.Double(28, 28, 200, 200);
		case 1 -> new RoundRectangle2D.Double(28, 28, 200, 200, 24, 24);
		case 2 -> new Polygon(new int[] { 128, 232, 24 }, new int[] { 28, 220, 220 }, 3);
		case 3 -> new Polygon(new int[] { 128, 228, 128, 28 }, new int[] { 28, 128, 228, 128 }, 4);
		case 4 -> {
			Polygon hexagon = new Polygon();
			for (int i = 0; i < 6; i++) {
				hexagon.addPoint((int) (128 + 100 * Math.cos(Math.PI / 3 * i)), (int) (128 + 100 * Math.sin(Math.PI / 3 * i)));
			}
			yield hexagon;
		}
		default -> null;
		};
		if (shape != null) {
			g.fill(shape);
		} else {
			g.setStroke(new BasicStroke(36));
			g.drawOval(46, 46, 164, 164);
		}
		g.dispose();
		return image;
	}

	private static BufferedImage tile(String text, Color color) {
		BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 400, 200);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
		g.drawString(text, 20, 110);
		g.dispose();
		return image;
	}

	private static byte[] png(BufferedImage image) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	private synchronized Response assets(Request request) {
		String path = request.path;
		if (path.equals("/assetsdb/api/iconpacks.php") || path.equals("/assetsdb/api/pages.php")) {
			JSONArray data = new JSONArray();
			for (Asset asset : path.contains("iconpacks") ? iconPacks : pages) {
				data.put(new JSONObject().put("name", asset.name).put("author", asset.author).put("description", asset.description)
						.put("image", "https://" + ASSETS_HOST + "/assetsdb/images/" + asset.fileName + ".png")
						.put("file", "https://" + ASSETS_HOST + "/assetsdb/files/" + asset.fileName)
						.put("filesize", asset.file.length).put("downloads", asset.downloads));
			}
			return json(200, new JSONObject().put("statusCode", 0).put("data", data));
		}
		for (Asset asset : all()) {
			if (path.equals("/assetsdb/files/" + asset.fileName)) {
				asset.downloads++;
				System.out.println("asset gallery: download " + asset.fileName + " (" + asset.downloads + ")");
				return new Response(200, "application/octet-stream", asset.file);
			}
			if (path.equals("/assetsdb/images/" + asset.fileName + ".png")) {
				return new Response(200, "image/png", asset.image);
			}
		}
		if (path.equals("/assetsdb/index.php") || path.equals("/") || path.equals("/assetsdb/")) {
			StringBuilder list = new StringBuilder();
			for (Asset asset : all()) {
				list.append("<h2>").append(html(asset.name)).append("</h2><p>").append(html(asset.description))
						.append(" &mdash; by ").append(html(asset.author)).append(", ").append(asset.downloads)
						.append(" downloads. <a href=\"/assetsdb/files/").append(urlEncode(asset.fileName))
						.append("\">Download</a></p>");
			}
			return html(200, page("Asset gallery", list.toString()));
		}
		return html(404, page("Not found", "<p>No such asset.</p>"));
	}

	private List<Asset> all() {
		List<Asset> all = new ArrayList<>(iconPacks);
		all.addAll(pages);
		return all;
	}

	// ------------------------------------------------------------------ help pages

	private static final Map<String, String[]> FAQ = new LinkedHashMap<>();
	static {
		// The help pages, FAQ entries and guides are short fixed texts kept in these tables. Paths
		// or FAQ ids that are not in them get a 404 page, not the real sites' content.
		FAQ.put("cannot-connect", new String[] { "The device cannot connect",
				"Check that the phone or tablet is on the same network as the computer, that the ports in the settings "
						+ "are not used by another program, and that the firewall lets the program receive connections." });
		FAQ.put("what-are-upgrades", new String[] { "What are upgrades?",
				"Upgrades are extras bought in the app on the device. The desktop program learns about them from the device." });
		FAQ.put("what-is-the-pro-upgrade", new String[] { "What is the Pro upgrade?",
				"The Pro upgrade lifts the limits of the free version, such as the number of pages and buttons." });
	}

	private static final Map<String, String[]> GUIDES = new LinkedHashMap<>();
	static {
		String[] start = { "Getting started",
				"Install the app on the device, start the desktop program, and connect the device to it. Then make a page, "
						+ "add buttons and give each button the actions it should run." };
		GUIDES.put("/blog/post/tutorials/getting_started.php", start);
		GUIDES.put("/blog/post/tutorials/get_started.php", start);
		GUIDES.put("/blog/post/tutorials/using-values.php", new String[] { "Using values",
				"Values keep text or numbers. Actions can set them, and buttons can show them or react when they change." });
		GUIDES.put("/api/", new String[] { "Plug-in API",
				"A plug-in describes itself in entry.tp and talks to the program over a local TCP connection with JSON lines. "
						+ "See the sections on actions, connectors, states, events, settings and notifications." });
		GUIDES.put("/api/index.php", GUIDES.get("/api/"));
	}

	private Response help(Request request) {
		String site = request.host;
		String nav = "<p><a href=\"https://" + site + "/\">Home</a> | <a href=\"https://" + site + "/faq.php\">FAQ</a> | "
				+ "<a href=\"https://" + site + "/blog/post/tutorials/getting_started.php\">Getting started</a></p>";
		if (request.path.equals("/") || request.path.isEmpty()) {
			return html(200, page(site, nav + "<p>Help and information pages.</p>"));
		}
		if (request.path.equals("/faq.php")) {
			String id = request.param("faqId");
			StringBuilder body = new StringBuilder(nav);
			for (Map.Entry<String, String[]> entry : FAQ.entrySet()) {
				if (id == null || id.equals(entry.getKey())) {
					body.append("<h2 id=\"").append(entry.getKey()).append("\">").append(html(entry.getValue()[0]))
							.append("</h2><p>").append(html(entry.getValue()[1])).append("</p>");
				}
			}
			if (id != null && !FAQ.containsKey(id)) {
				return html(404, page("FAQ", nav + "<p>There is no question " + html(id) + ".</p>"));
			}
			return html(200, page("FAQ", body.toString()));
		}
		String[] guide = GUIDES.get(request.path);
		if (guide != null) {
			String section = request.param("section");
			return html(200, page(guide[0], nav + "<p>" + html(guide[1]) + "</p>"
					+ (section == null ? "" : "<h2>" + html(section) + "</h2><p>The " + html(section) + " part of the API.</p>")));
		}
		return html(404, page("Not found", nav + "<p>There is no page " + html(request.path) + ".</p>"));
	}

	// ------------------------------------------------------------------ control

	private Response control(Request request) throws HttpError {
		String what = request.path.substring("/_standin/".length());
		if (what.equals("state")) {
			JSONObject state = new JSONObject().put("twitch", twitch.stateJson());
			JSONArray updates = new JSONArray();
			JSONArray gallery = new JSONArray();
			synchronized (this) {
				for (Release release : releases) {
					updates.put(new JSONObject().put("track", trackName(release.track)).put("version", release.version)
							.put("downloads", release.downloads));
				}
				for (Asset asset : all()) {
					gallery.put(new JSONObject().put("name", asset.name).put("file", asset.fileName).put("downloads", asset.downloads));
				}
			}
			return json(200, state.put("updates", updates).put("assets", gallery));
		}
		if (!request.method.equals("POST")) {
			throw new HttpError(405, "application/json", "{\"error\":\"use POST\"}");
		}
		String user = request.param("user");
		int delivered;
		switch (what) {
		case "twitch/chat" -> delivered = twitch.viewerChat(required(user, "user"), required(request.param("text"), "text"),
				orDefault(request.param("badges"), ""), "1".equals(request.param("mod")) || "true".equals(request.param("mod")));
		case "twitch/follow" -> delivered = twitch.follow(required(user, "user"));
		case "twitch/sub" -> delivered = twitch.subscribe(required(user, "user"), orDefault(request.param("context"), "sub"),
				orDefault(request.param("plan"), "1000"), request.param("recipient"), number(request.param("months"), 1));
		case "twitch/bits" -> delivered = twitch.bits(required(user, "user"), number(request.param("bits"), 100),
				orDefault(request.param("text"), ""));
		case "twitch/redeem" -> delivered = twitch.redeem(required(user, "user"), required(request.param("title"), "title"),
				request.param("input"), number(request.param("cost"), 100));
		case "twitch/whisper" -> delivered = twitch.whisper(required(user, "user"), required(request.param("text"), "text"));
		case "twitch/raid" -> delivered = twitch.raid(required(user, "user"), number(request.param("viewers"), 10));
		case "twitch/host" -> delivered = twitch.host(required(user, "user"), number(request.param("viewers"), 10));
		case "twitch/stream" -> {
			twitch.stream("true".equals(request.param("live")), number(request.param("viewers"), 0));
			delivered = 0;
		}
		default -> throw new HttpError(404, "application/json", "{\"error\":\"no such control\"}");
		}
		return json(200, new JSONObject().put("ok", true).put("delivered", delivered));
	}

	private static String required(String value, String name) throws HttpError {
		if (value == null || value.isEmpty()) {
			throw new HttpError(400, "application/json", new JSONObject().put("error", name + " is required").toString());
		}
		return value;
	}

	private static String orDefault(String value, String fallback) {
		return value == null || value.isEmpty() ? fallback : value;
	}

	private static int number(String value, int fallback) throws HttpError {
		if (value == null || value.isEmpty()) {
			return fallback;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new HttpError(400, "application/json", new JSONObject().put("error", value + " is not a number").toString());
		}
	}
}
