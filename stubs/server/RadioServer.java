/*
 * Stand-in for the radio backend, which can't be had here: the live schedule from a fixed programme
 * repeating from EPOCH, presence, a WAV tone per track and a solid .png placeholder.
 * Start: java stubs/server/RadioServer.java [port] [terms-version] (8787, "1").
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class RadioServer {
    /** Slug, title, artist or null, cover or null, audio length and scheduled slot in ms. */
    private static final Object[][] PROGRAMME = {
        {"morning-drive", "Morning Drive", "Okv House Band", "/covers/morning-drive.png", 40000L, 40000L},
        {"tidal-lines", "Tidal Lines", null, "/covers/tidal-lines.png", 35000L, 35000L},
        {"slow-static", "Slow Static", "Mara Venn", null, 50000L, 45000L},
    };
    private static final long EPOCH = 1767225600000L;
    private static final int QUEUE_LENGTH = 4;
    private static final int SAMPLE_RATE = 8000;
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"([^\"]*)\"|(true|false))");

    /** Every request line, as "GET /path?query", in arrival order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Every presence report's fields, in arrival order. */
    public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    private final Map<String, Boolean> active = new ConcurrentHashMap<>();
    /** The HTTP server; a test may put a context of its own in front of a path. */
    public final HttpServer http;
    private final String termsVersion;

    private RadioServer(int port, String termsVersion) throws IOException {
        this.termsVersion = termsVersion;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
    }

    public static RadioServer start(int port, String termsVersion) throws IOException {
        RadioServer server = new RadioServer(port, termsVersion);
        server.http.start();
        return server;
    }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        start(port, args.length > 1 ? args[1] : "1");
        System.out.println("Radio backend stand-in on http://127.0.0.1:" + port);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        Object[] audio = path.startsWith("/audio/") && path.endsWith(".wav") ? track(path.substring(7, path.length() - 4)) : null;
        byte[] body;
        String type = "application/json";
        int code = 200;
        if (path.equals("/api/player-queue")) {
            body = queue(query != null && query.startsWith("at=") ? Long.parseLong(query.substring(3)) : System.currentTimeMillis());
        } else if (path.equals("/api/listeners") && exchange.getRequestMethod().equals("POST")) {
            body = presence(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } else if (audio != null) {
            body = wav((Long) audio[4], path.hashCode());
            type = "audio/wav";
        } else if (path.endsWith(".png")) {
            body = png(path.hashCode());
            type = "image/png";
        } else {
            body = "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
            code = 404;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The occurrence playing at `at` and the next ones, as the player-queue answer. */
    private byte[] queue(long at) {
        long cycle = 0;
        for (int i = 0; i < PROGRAMME.length; i++) cycle += slot(i);
        long round = Math.floorDiv(at - EPOCH, cycle);
        long start = EPOCH + round * cycle;
        long occurrence = round * PROGRAMME.length;
        while (start + slot(occurrence) <= at) start += slot(occurrence++);
        StringBuilder json = new StringBuilder("{\"terms\":{\"version\":\"" + termsVersion + "\"},\"queue\":[");
        for (int n = 0; n < QUEUE_LENGTH; n++, occurrence++) {
            Object[] track = PROGRAMME[(int) (occurrence % PROGRAMME.length)];
            long length = (Long) track[4];
            long slot = slot(occurrence);
            json.append(n == 0 ? "{" : ",{").append("\"occurrenceId\":\"occ-").append(occurrence)
                    .append("\",\"slug\":\"").append(track[0]).append("\",\"title\":\"").append(track[1]).append('"');
            if (track[2] != null) json.append(",\"artist\":\"").append(track[2]).append('"');
            if (track[3] != null) json.append(",\"cover\":\"").append(track[3]).append('"');
            json.append(",\"audio\":\"/audio/").append(track[0]).append(".wav\",\"startPositionMs\":")
                    .append(n == 0 ? at - start : 0).append(",\"endPositionMs\":").append(slot < length ? slot : null)
                    .append(",\"scheduleEndMs\":").append(start + slot).append('}');
            start += slot;
        }
        return json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Records one {listenerId, sessionId, active} report; answers how many sessions are active. */
    private byte[] presence(String json) {
        Map<String, String> fields = new HashMap<>();
        Matcher field = FIELD.matcher(json);
        while (field.find()) fields.put(field.group(1), field.group(2) != null ? field.group(2) : field.group(3));
        reports.add(fields);
        active.put(fields.getOrDefault("sessionId", ""), "true".equals(fields.get("active")));
        return ("{\"listeners\":" + active.values().stream().filter(Boolean::booleanValue).count() + "}")
                .getBytes(StandardCharsets.UTF_8);
    }

    /** The scheduled slot of an occurrence, counted through the repeating programme. */
    private static long slot(long occurrence) { return (Long) PROGRAMME[(int) (occurrence % PROGRAMME.length)][5]; }

    private static Object[] track(String slug) {
        for (Object[] track : PROGRAMME) if (track[0].equals(slug)) return track;
        return null;
    }

    /** A 16-bit mono PCM WAV of a quiet sine tone whose pitch follows the seed. */
    private static byte[] wav(long lengthMs, int seed) {
        int samples = (int) (lengthMs * SAMPLE_RATE / 1000);
        double hertz = 220 + Math.floorMod(seed, 6) * 55;
        ByteBuffer out = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) out.putShort((short) (6000 * Math.sin(2 * Math.PI * hertz * i / SAMPLE_RATE)));
        return out.array();
    }

    /** A 64 x 64 image of one solid colour picked by the seed. */
    private static byte[] png(int seed) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(Math.floorMod(seed, 360) / 360f, .6f, .8f);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
