// Stand-in for the mail server the host's SMTP setting names: accepts every message on 127.0.0.1:25 and logs it (see README: stubs/).
package host;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class SmtpSink {
    /** Listens on 127.0.0.1:25 in the background; false when the port cannot be bound (taken, or no right to it). */
    public static boolean start() {
        final ServerSocket server;
        try {
            server = new ServerSocket(25, 5, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            Store.get().log("No mail server on 127.0.0.1:25 (" + e.getMessage() + "): notification delivery will fail");
            return false;
        }
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = server.accept()) {
                    serve(s);
                } catch (IOException e) {
                    Store.get().log("Mail server: " + e.getMessage());
                }
            }
        }, "smtp-sink");
        t.setDaemon(true);
        t.start();
        return true;
    }

    private static void serve(Socket s) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
        out.write("220 stand-in mail server\r\n");
        out.flush();
        StringBuilder envelope = new StringBuilder();
        int lines = 0;
        boolean data = false;
        for (String line; (line = in.readLine()) != null; ) {
            // Body lines are only counted, then dropped; a real SMTP server stores or relays them.
            if (data && !line.equals(".")) {
                lines++;
                continue;
            }
            if (!data && (line.startsWith("MAIL") || line.startsWith("RCPT"))) envelope.append(' ').append(line.trim());
            data = line.equals("DATA");
            // Every other command, even an unknown one, gets 250; a real server rejects unknown
            // commands.
            out.write(data ? "354 go ahead\r\n" : line.equals("QUIT") ? "221 bye\r\n" : "250 ok\r\n");
            out.flush();
            if (line.equals("QUIT")) break;
        }
        Store.get().log("Mail server received:" + envelope + " (" + lines + " lines)");
    }
}
