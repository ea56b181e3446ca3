package com.ralneto.laguqosidahmodernoffline;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the remote servers the app's tracks point at, run on this machine (localhost) for
 * the tests and the start command. Not part of the app. It serves:
 * <ul>
 * <li>{@code /7.html}: a stream server's status page (listeners, status, peak, max, unique,
 *     bitrate, song title); with the system property {@code stub.status=fail} it answers 500,
 *     with {@code stub.status=bad} a page that is no status page;</li>
 * <li>{@code /stream}: a live stream (a tone, as audio/wav);</li>
 * <li>{@code /feed.xml}: a podcast feed whose items are the files below; with the system property
 *     {@code stub.feed=fail} it answers 500, with {@code stub.feed=slow} it sends the feed over
 *     about two seconds;</li>
 * <li>{@code /files/NAME.wav}: a short tone of its own per name, {@code ?slow} sends it over
 *     about two seconds;</li>
 * <li>{@code /page.html}: an HTML page, as a server answers that moved a file.</li>
 * </ul>
 */
public final class StubServer {
    public static final int PORT = Integer.getInteger("stub.port", 8089);

    private StubServer() {
    }

    /** Starts the server once per JVM; a second start finds the port taken and leaves it running. */
    public static void start() throws IOException {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 16);
        } catch (BindException alreadyRunning) {
            return;
        }
        server.createContext("/", StubServer::handle);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop(0)));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String base = "http://localhost:" + PORT;
        try {
            if (path.equals("/7.html")) {
                if ("fail".equals(System.getProperty("stub.status"))) {
                    send(exchange, 500, "text/html", "<html><body>Server error</body></html>".getBytes(StandardCharsets.UTF_8), false);
                } else if ("bad".equals(System.getProperty("stub.status"))) {
                    send(exchange, 200, "text/html", "<html><body>Moved</body></html>".getBytes(StandardCharsets.UTF_8), false);
                } else {
                    send(exchange, 200, "text/html", "<html><body>3,1,5,100,2,128,Qosidah Live - Stub Tone</body></html>".getBytes(StandardCharsets.UTF_8), false);
                }
            } else if (path.equals("/stream")) {
                send(exchange, 200, "audio/wav", tone(330, 2000), false);
            } else if (path.equals("/feed.xml")) {
                if ("fail".equals(System.getProperty("stub.feed"))) {
                    send(exchange, 500, "text/html", "<html><body>Server error</body></html>".getBytes(StandardCharsets.UTF_8), false);
                } else {
                    send(exchange, 200, "application/rss+xml", feed(base).getBytes(StandardCharsets.UTF_8), "slow".equals(System.getProperty("stub.feed")));
                }
            } else if (path.startsWith("/files/") && path.endsWith(".wav")) {
                send(exchange, 200, "audio/wav", tone(220 + 110 * (path.hashCode() & 3), 1000), query != null && query.contains("slow"));
            } else if (path.equals("/page.html")) {
                send(exchange, 200, "text/html", "<html><body>Moved</body></html>".getBytes(StandardCharsets.UTF_8), false);
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8), false);
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body, boolean slow) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        int chunk = slow ? Math.max(1, body.length / 40) : body.length;
        for (int at = 0; at < body.length; at += chunk) {
            out.write(body, at, Math.min(chunk, body.length - at));
            out.flush();
            if (slow) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private static String feed(String base) {
        StringBuilder items = new StringBuilder();
        for (int i = 1; i <= 2; i++) {
            items.append("<item><title>Episode ").append(i).append("</title>")
                .append("<description>Stub episode ").append(i).append("</description>")
                .append("<enclosure url=\"").append(base).append("/files/episode").append(i)
                .append(".wav\" length=\"16044\" type=\"audio/wav\"/></item>");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Stub Podcast</title><link>" + base + "/</link>"
            + "<description>Episodes served by the stub server</description><language>id</language>"
            + "<itunes:author>Stub Author</itunes:author><category>Music</category>"
            + "<image><url>" + base + "/files/cover.png</url><title>Stub Podcast</title><link>" + base + "/</link></image>"
            + items + "</channel></rss>";
    }

    /** A mono 8 kHz 16-bit PCM WAV sine tone. */
    static byte[] tone(int hertz, int millis) {
        int rate = 8000;
        int samples = rate * millis / 1000;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples * 2);
        int dataLength = samples * 2;
        writeAscii(out, "RIFF");
        writeInt(out, 36 + dataLength, 4);
        writeAscii(out, "WAVEfmt ");
        writeInt(out, 16, 4);
        writeInt(out, 1, 2);
        writeInt(out, 1, 2);
        writeInt(out, rate, 4);
        writeInt(out, rate * 2, 4);
        writeInt(out, 2, 2);
        writeInt(out, 16, 2);
        writeAscii(out, "data");
        writeInt(out, dataLength, 4);
        for (int i = 0; i < samples; i++) {
            writeInt(out, (int) (8000 * Math.sin(2 * Math.PI * hertz * i / rate)), 2);
        }
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String text) {
        out.write(text.getBytes(StandardCharsets.US_ASCII), 0, text.length());
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }
}
