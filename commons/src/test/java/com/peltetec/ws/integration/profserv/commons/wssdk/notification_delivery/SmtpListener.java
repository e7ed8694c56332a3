package com.peltetec.ws.integration.profserv.commons.wssdk.notification_delivery;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test helper: an SMTP listener on this machine that answers every command and keeps each session's lines.
 * The component dials port 25 of the host's SMTP server. Where port 25 cannot be bound (no root, or taken),
 * the JVM's proxy selector sends connections to port 25 through this listener, which then first answers
 * as a SOCKS5 proxy on a free port.
 */
class SmtpListener implements AutoCloseable {
    final List<StringBuffer> sessions = Collections.synchronizedList(new ArrayList<>());
    /** In this many first sessions, MAIL FROM gets "550 rejected". */
    volatile int rejectSessions;
    private final ProxySelector before = ProxySelector.getDefault();
    private final ServerSocket server;
    private final boolean socks;

    SmtpListener() throws IOException {
        ServerSocket port25 = null;
        try {
            port25 = new ServerSocket(25, 5, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            // not allowed or taken: go through the proxy selector instead
        }
        socks = port25 == null;
        server = socks ? new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")) : port25;
        if (socks) ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return List.of(uri.getPort() == 25 ? new Proxy(Proxy.Type.SOCKS, server.getLocalSocketAddress()) : Proxy.NO_PROXY);
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) { }
        });
        Thread t = new Thread(this::serve, "smtp-listener");
        t.setDaemon(true);
        t.start();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                if (socks) {
                    in.read();
                    in.readNBytes(in.read());                      // offered methods: take "no authentication"
                    out.write(new byte[]{5, 0});
                    byte[] request = in.readNBytes(4);             // CONNECT, address type
                    in.readNBytes((request[3] == 1 ? 4 : request[3] == 4 ? 16 : in.read()) + 2);
                    out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
                StringBuffer lines = new StringBuffer();
                sessions.add(lines);
                boolean reject = sessions.size() <= rejectSessions;
                writer.write("220 ready\r\n");
                writer.flush();
                boolean data = false;
                for (String line; (line = reader.readLine()) != null; ) {
                    lines.append(line).append('\n');
                    if (data && !line.equals(".")) continue;
                    data = line.equals("DATA");
                    writer.write(data ? "354 go ahead\r\n" : reject && line.startsWith("MAIL FROM") ? "550 rejected\r\n" : "250 ok\r\n");
                    writer.flush();
                }
            } catch (IOException e) {
                // listener closed
            }
        }
    }

    public void close() throws IOException {
        server.close();
        if (socks) ProxySelector.setDefault(before);
    }
}
