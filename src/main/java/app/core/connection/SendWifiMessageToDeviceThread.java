/*
 * Pushes one line of JSON text to the connected device over a new TCP socket for each message. It
 * sends to the client IP stored in the session, on the second preferences port. Each instance
 * sends once when run, and a random id tags its console log lines so that concurrent sends can be
 * told apart.
 */
package app.core.connection;

import app.core.api.Api;
import app.core.connection.multi.TPSession;
import app.core.utilities.Pref;
import app.utils.StateStore;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Random;

public class SendWifiMessageToDeviceThread extends Thread {
    public static final String PREFIX = "ufp=";
    private int id;
    private String pageJson;

    public SendWifiMessageToDeviceThread(String pageJson) {
        this.pageJson = pageJson;
        Random rand = new Random();
        // The id is in the range 0 to 999998 and is used only in log lines.
        id = rand.nextInt(999999);
    }

    @Override
    public void run() {
        try {
            int port = Pref.get().getPortTwo();

            TPSession session = StateStore.getInstance().getSession();
            // The client IP is stored by ServerThread when a device connects. Until then nothing
            // is sent and only a log line is written.
            if (session.getClientIp() != null && !session.getClientIp().isEmpty()) {
                Socket s = new Socket(session.getClientIp(), port);
                OutputStream out = s.getOutputStream();

                PrintWriter output = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
                output.println(this.pageJson);

                // PrintWriter swallows IOExceptions, so checkError, which also flushes, is how a
                // failed write is seen. A successful write marks the outgoing connection as up.
                if (output.checkError()) {
                    log("Message NOT Send");
                } else {
                    Api.deviceConnected.updateOutgoingConnection(true);
                }

                output.flush();
                output.close();
                out.close();
                s.close();

            } else {
                log("Could not send message, no data present");
            }

        } catch (IOException e) {
            // sending failures are ignored
        }
    }

    private void log(String msg) {
        System.out.println("(Wifi)  " + id + " - " + msg);
    }

}
