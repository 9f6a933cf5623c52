/*
 * Runs the device-facing TCP server. At startup it applies a saved USB choice, starts the
 * integration singletons and helper threads, and binds a server socket to the current network
 * interface. It then loops on accept and hands each connection to its own request thread after
 * recording the client IP. Because it is registered on PubSub, its subscriber methods play and
 * stop audio, rebind to another IP, manage file watchers and video updater threads, and restart
 * chat and pub-sub listeners. reconnectWithNewIp and cancel close the shared serverSocket to break
 * a blocked accept.
 */
package app.core.connection;

import app.categories.fileio.filewatcher.FileWatcher;
import app.categories.fileio.msg.AddFileWatcherMsg;
import app.categories.fileio.msg.RemoveAllFileWatchersMsg;
import app.categories.media.localevents.RequestPlayAudioEvent;
import app.categories.media.localevents.RequestStopAudioEvent;
import app.core.connection.localevents.UseNewServerIpEvent;
import app.core.localevents.AppIsClosingMessage;
import app.core.logging.Logger;
import app.core.objects.NetworkObject;
import app.core.utilities.Pref;
import app.integrations.obs.ObsVideoUpdaterThread;
import app.integrations.obs.msg.AddNewObsVideoListener;
import app.integrations.obs.msg.ClearObsVideoThreads;
import app.integrations.obs.msg.RequestStartObsEvent;
import app.integrations.obs.v2.Obs;
import app.integrations.photoshop.Photoshop;
import app.integrations.slobs.v2.StreamlabsOBS;
import app.integrations.streamelements.StreamElements;
import app.integrations.twitch.TwitchApi;
import app.integrations.twitch.TwitchWebSocketKeepAlive;
import app.integrations.twitch.msg.TwitchChatDisconnectedMessage;
import app.integrations.twitch.msg.TwitchPubSubDisconnectedMessage;
import app.integrations.xsplit.XSplitServerThreadManager;
import app.integrations.youtube.live.YouTubeLive;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.SettingsUtil;
import app.utils.StateStore;
import app.utils.Tools;

import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;

public class ServerThread extends Thread {
    /**
     * This field is volatile because reconnectWithNewIp and cancel replace or close it from other
     * threads while run is blocked in accept. run reads the new value on its next pass.
     */
    private volatile ServerSocket serverSocket;
    /**
     * These are the players started by playAudio. Each one removes itself when its media ends, and
     * onRequestStopAudioEvent stops and clears the rest.
     */
    ArrayList<MediaPlayer> mediaplayers;
    private StateStore store = StateStore.getInstance();

    /**
     * These watchers come from temporary AddFileWatcherMsg requests. They are the only watchers
     * that onRemoveAllFileWatchers stops.
     */
    private ArrayList<FileWatcher> fileWatchers = new ArrayList<>();
    /**
     * These watchers come from non-temporary requests, and nothing in this class removes them.
     */
    private ArrayList<FileWatcher> globalEventFileWatchers = new ArrayList<>();
    /**
     * Updater threads started by onAddNewObsVideoListener live here until onClearObsVideoThreads
     * kills them.
     */
    private ArrayList<ObsVideoUpdaterThread> obsVideoToIconThreads = new ArrayList<>();


    /**
     * This is a starting value only; run replaces it with the IP of the current network interface
     * before binding.
     */
    private String serverIp = Tools.getLocalIp();
    /**
     * This is a default only; the constructor replaces it with the first preferences port.
     */
    private int serverPort = 12134;

    private TwitchWebSocketKeepAlive chatlistener = null;

    /**
     * Retry delay in milliseconds for chat reconnects. It doubles after each failed attempt, is
     * capped at 60,000, and resets to 2,000 after a success.
     */
    private long twitchDelay = 2000;
    private XSplitServerThreadManager xsplitThread;
    private volatile boolean cancelled = false;

    public ServerThread() throws IOException {
        mediaplayers = new ArrayList<MediaPlayer>();
        this.serverPort = Pref.get().getPortOne();
        // Registering in the constructor lets the subscriber methods receive events as soon as the
        // object exists, before run starts.
        PubSub.get().register(this);
    }

    @Override
    public void run() {
        // The USB handler replaces the store's connection handler only when the saved type equals
        // USB, ignoring case.
        if (Pref.get().getLastUsedConnectionType().equalsIgnoreCase("USB")) {
            store.setConnectionHandler(new UsbConnectionHandler());
            Logger.get().log("Connection", "USING USB FROM SETTINGS");
        }

        // The integrations start before the socket is bound, so they are already running even if a
        // failed bind later ends this thread.
        TwitchApi.startTwitchListening();
        initObsThread();
        initXsplitThread();

        StreamlabsOBS.get();
        if (OSUtils.isWindowsOs()) {
            StreamElements.get();
        }

        Photoshop.get();

        Logger.get().startLogGrooming();

        try {
            serverIp = Tools.getCurrentNetworkInterface().getIp();
            // The backlog is 50 pending connections, and binding to the interface IP means devices
            // connect through that address only. setSoTimeout(0) makes accept wait without a
            // limit.
            serverSocket = new ServerSocket(serverPort, 50, InetAddress.getByName(serverIp));
            serverSocket.setSoTimeout(0);
        } catch (UnknownHostException e) {
            Logger.get().logError("Server - creating socket error (Unknown host): " +  serverPort + " | "+serverIp +" | " + e.getLocalizedMessage());
            Tools.sendMessageRestore("restore");
            return;
        } catch (IOException e) {
            Logger.get().logError("Touch Portal Already running, restoring current running Touch Portal instance... ");
    
            Tools.sendMessageRestore("restore");
            return;
        } catch (Exception e) {
            // Any other setup failure is only logged and the loop still starts. If serverSocket
            // stayed null, the loop logs and sleeps one second on each pass.
            Logger.get().logError("Server setup error: " + serverPort + " | "+serverIp +" | "+e.getMessage());
        }

        Logger.get().log("Server setup After connecting");

        StateStore.getInstance().getSession().initialLoadPageOnMobile();
        while (true) {
            try {

                // The IP and bound port are written to the session on every pass. After
                // reconnectWithNewIp swaps the socket, the session therefore shows the new values.
                store.getSession().setServerIp(serverIp);
                if (serverSocket != null) {
                    store.getSession().setPortFromClient(serverSocket.getLocalPort());
                    // accept blocks until a device connects. Handing the socket off at once lets
                    // the loop return to accepting.
                    Socket server = serverSocket.accept();
                    handleIncomingRequestAsync(server);
                } else {
                    try {
                        Logger.get().log("Server is null... " + serverPort + " | "+serverIp +" |");
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (SocketException s) {
                // Closing the socket from cancel or reconnectWithNewIp lands here. If cancelled is
                // set, the loop ends. Otherwise a closed socket waits one second so that a
                // replacement can be bound, and the next pass uses whatever serverSocket then
                // holds.
                Logger.get().logError("Server - Socket exits: " + s.getMessage() +" | " + s.getLocalizedMessage());
                if (cancelled) {
                    break;
                }
                if (serverSocket.isClosed()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            } catch (SocketTimeoutException s) {
                Logger.get().logError("Socket timed out!");
                break;
            } catch (IOException e) {
                // Any other IOException or error ends the loop, and with it the server thread.
                Logger.get().logError("Error: " + e.getMessage()+" | " + e.getLocalizedMessage());
                break;
            } catch (Exception e) {
                Logger.get().logError("Server running error: " + serverPort + " | "+serverIp +" | "+e.getMessage());
                break;
            }
        }
    }

    private void initYouTubeLive() {
        YouTubeLive.get().doAuth();
    }

    /**
     * Rebinds the server to the IP from a device description string. The old socket is closed
     * first, which breaks run out of accept. The chosen interface is saved to settings only after
     * the new bind succeeds.
     */
    private void reconnectWithNewIp(String deviceString) {
        String previousIp = serverIp;
        try {
            serverSocket.close();
            try {
                NetworkObject device = NetworkObject.parse(deviceString);
                if (device != null) {
                    serverIp = device.getIp();
                    serverSocket = new ServerSocket(serverPort, 50, InetAddress.getByName(serverIp));
                    serverSocket.setSoTimeout(0);
                    SettingsUtil.getInstance().setSetting("usedNetworkInterface", device.toString());
                }
            } catch (UnknownHostException e) {
                Logger.get().logError("Server - reconnect error (Unknown host): " + serverPort + " | " + serverIp + " | " + e.getMessage());
            } catch (IOException e) {
                Logger.get().logError("Server - reconnect error: " + serverPort + " | " + serverIp + " | " + e.getMessage());
            }
            // If parsing gave null or the new bind failed, serverSocket is still the closed old
            // socket. The server then rebinds to the previous IP so it keeps listening.
            if (serverSocket.isClosed()) {
                serverIp = previousIp;
                serverSocket = new ServerSocket(serverPort, 50, InetAddress.getByName(serverIp));
                serverSocket.setSoTimeout(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


	private void handleIncomingRequestAsync(Socket socket) {

		// A non-blank overridePublicIp setting replaces the socket's remote address as the client
		// IP. SendWifiMessageToDeviceThread later sends to whichever value is stored here.
		String overrideIp = SettingsUtil.getInstance().getSetting("overridePublicIp", "").trim();
		if (!overrideIp.isEmpty()) {
			store.getSession().setClientIp(overrideIp);
		}
		else {
			store.getSession().setClientIp(socket.getInetAddress().getHostAddress());
		}

		// use the fixed port for outgoing messages to the client
		store.getSession().setPortToClient(8890);

		// and handle the pressed button
		handleIncomingRequestThread thread = new handleIncomingRequestThread(socket);
		thread.start();
	}

    public void cancel() {
        try {
            // cancelled is set before the socket is closed, so the SocketException that close
            // causes in run finds it and stops the loop. Unregistering stops further events from
            // arriving.
            cancelled = true;
            PubSub.get().unregister(this);
            serverSocket.close();
        } catch (IOException e) {
        }
    }


    @SuppressWarnings("unused")
    private void playAudio(String audioFile, int volume) {
        String uri = "";
        if (!audioFile.contains("http://") && !audioFile.contains("https://")) {
            File audio = new File(audioFile);
            uri = audio.toURI().toASCIIString();
            if (!audio.exists()) {
                Logger.get().logError("Media Playback", "Cannot play file which does not exists: " + audioFile);
                return;
            }
        } else {
            try {
                URL url = new URL(audioFile);
                Path mp3 = Files.createTempFile("now-playing", ".mp3");
                HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
                httpcon.addRequestProperty("User-Agent", "TouchPortal");
                try (InputStream stream = httpcon.getInputStream()) {
                    Files.copy(stream, mp3, StandardCopyOption.REPLACE_EXISTING);
                }
                uri = mp3.toFile().toURI().toString();
            } catch (IOException e) {
                Logger.get().logError("Media Playback", "Playing url mp3: " + e.getMessage());
            }
        }

        Media hit = new Media(uri);
        MediaPlayer mediaPlayer = new MediaPlayer(hit);
        // The volume is a percentage, so 75 becomes 0.75.
        mediaPlayer.setVolume((double) volume * .01);

        // A finished player removes itself from the list and frees its resources.
        mediaPlayer.setOnEndOfMedia(new Runnable() {
            public void run() {
                mediaplayers.remove(mediaPlayer);
                mediaPlayer.dispose();
            }
        });

        mediaPlayer.setOnError(new Runnable() {
            public void run() {
                Logger.get().logError("Media Playback", "Error: (" + mediaPlayer.getError().getType() + ") "
                        + mediaPlayer.getError().getMessage());
            }
        });

        mediaPlayer.play();
        // The player is added after play starts, so the stop handler can reach every player still
        // in progress.
        mediaplayers.add(mediaPlayer);
    }

    @SuppressWarnings("unused")
    private void stopAudio(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            if (mediaPlayer.getStatus() == MediaPlayer.Status.PLAYING) {
                mediaPlayer.stop();
            }
            mediaPlayer = null;
        }
    }

    private void initObsThread() {
        Obs.get();
    }

    @Subscribe
    public void onRequestStartObsEvent(RequestStartObsEvent event) {
        Obs.get().restart();
    }

    /**
     * A failure here is printed to the console and cancels any half-started manager, but server
     * startup continues.
     */
    private void initXsplitThread() {
        try {
            xsplitThread = new XSplitServerThreadManager();
            xsplitThread.start();
        } catch (Exception e) {
            if (xsplitThread != null) {
                xsplitThread.cancel();
            }
            System.out.println("ERROR - Could not run the xsplit thread: " + e.getMessage());
        }
    }

    @Subscribe
    public void onRequestPlayAudioEvent(RequestPlayAudioEvent event) {
        playAudio(event.getAudioFile(), event.getVolumePercentage());
    }

    @Subscribe
    public void onRequestStopAudioEvent(RequestStopAudioEvent event) {
        // Every tracked player is stopped, and then the list is emptied.
        for (MediaPlayer mediaplayer : mediaplayers) {
            stopAudio(mediaplayer);
        }
        mediaplayers.clear();
    }

    @Subscribe
    public void onUseNewServerIpEvent(UseNewServerIpEvent event) {
        reconnectWithNewIp(event.getIp());
    }

    @Subscribe
    public void onAddFileWatcher(AddFileWatcherMsg msg) {
        // skip files that are already being watched
        if (msg.isTemporary()) {
            // A temporary request is first checked against the temporary list, and every request
            // is then checked against the global list. A match is the watcher's absolute path
            // equal to msg.getFile() ignoring case, so only an absolute path in the message can
            // match. A non-temporary request for a file that is only watched temporarily still
            // gets a global watcher.
            for (FileWatcher watcher : fileWatchers) {
                if (watcher.getFile().getAbsolutePath().equalsIgnoreCase(msg.getFile())) {
                    Logger.get().log("File Input/Output", "Already watching file: " + msg.getFile());
                    return;
                }
            }
        }

        for (FileWatcher watcher : globalEventFileWatchers) {
            if (watcher.getFile().getAbsolutePath().equalsIgnoreCase(msg.getFile())) {
                Logger.get().log("File Input/Output", "Already watching file for Global Events: " + msg.getFile());
                return;
            }
        }

        FileWatcher newWatcher = new FileWatcher(new File(msg.getFile()));
        // Daemon watchers don't keep the JVM running at exit.
        newWatcher.setDaemon(true);
        newWatcher.start();
        if (msg.isTemporary()) {
            fileWatchers.add(newWatcher);
        } else {
            globalEventFileWatchers.add(newWatcher);
        }

        Logger.get().log("File Input/Output", "Added file watch: (" + msg.isTemporary() + ")" + msg.getFile());
    }

    @Subscribe
    public void onRemoveAllFileWatchers(RemoveAllFileWatchersMsg msg) {
        // Only temporary watchers are stopped; global event watchers keep running.
        for (FileWatcher watcher : fileWatchers) {
            watcher.stopThread();
        }
        fileWatchers.clear();
    }

    @Subscribe
    public void onClearObsVideoThreads(ClearObsVideoThreads event) {
        for (ObsVideoUpdaterThread thread : obsVideoToIconThreads) {
            thread.kill();
        }
        obsVideoToIconThreads.clear();
    }

    @Subscribe
    public void onAddNewObsVideoListener(AddNewObsVideoListener event) {

        // The updater is tied to the page shown when the event arrives, not to any later page.
        String pageId = StateStore.getInstance().getSession().getCurrentPagePath();

        ObsVideoUpdaterThread thread = new ObsVideoUpdaterThread(event.getInterval(), event.getSourceName(), event.getX(), event.getY(), pageId, event.getQuality());
        obsVideoToIconThreads.add(thread);
        thread.start();
    }

    @Subscribe
    public void onTwitchChatDisconnectedMessage(TwitchChatDisconnectedMessage message) {

        // Reconnecting runs on a new thread so the sleep below doesn't block whoever posted the
        // event. Any existing listener is soft-killed before a new one is started.
        Thread notOnUiThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (chatlistener != null) {
                    chatlistener.softKill();
                    chatlistener = null;
                }

                if (TwitchApi.getChatToken() != null && !TwitchApi.getChatToken().trim().isEmpty()) {
                    chatlistener = TwitchApi.startTwitchChatListener();
                    // A failed start sleeps for twitchDelay, doubles it up to 60,000 ms, and posts
                    // the disconnect message again, which re-enters this handler. The delays run
                    // 2,000, 4,000, 8,000, 16,000, 32,000, then 60,000.
                    if (chatlistener == null) {
                        Logger.get().log("Twitch", "Twitch chat re-initialization failed... Trying again later. " + twitchDelay);
                        try {
                            Thread.sleep(twitchDelay);
                        } catch (InterruptedException e) {
                        }
                        twitchDelay = Math.min((60 * 1000), twitchDelay * 2);
                        PubSub.get().post(new TwitchChatDisconnectedMessage());
                    } else {
                        twitchDelay = 2000;
                    }
                } else {
                    Logger.get().log("Twitch", "Twitch chat re-initialization failed... No credentials present.");
                }
            }
        });
        notOnUiThread.start();
    }

    @Subscribe
    public void onTwitchPubSubDisconnectedMessage(TwitchPubSubDisconnectedMessage message) {
        Thread notOnUiThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A pub-sub restart runs once per message, with no retry or delay here.
                TwitchApi.startTwitchPubSubListener();
            }
        });
        notOnUiThread.start();
    }

    /** true once this copy's device server listens (a second copy's can't: it restores the first one and ends) */
    public boolean isListening() {
        return serverSocket != null && serverSocket.isBound();
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    @Subscribe
    public void onAppIsClosingMessage(AppIsClosingMessage message) {

        // At shutdown the chat listener gets kill, while the reconnect path uses softKill.
        if (chatlistener != null) {
            chatlistener.kill();
        }
    }
}
