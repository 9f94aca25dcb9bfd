/*
 * Small working replacement for the station directory server (http://radio-api.example) that the
 * app's Stations and Search fragments call. It serves, on 127.0.0.1 port 80, the stations of the
 * data file stubs/stubservers/stations.tsv (read relative to the project directory):
 *   /api/get_station_list.php     filtered by the one parameter given (query = name contains,
 *                                 genre, country, lang, selectarg, recommended), start/count honoured
 *   /api/get_station_details.php  the station of ?pid=
 *   /streams/<pid>.mp3|.aac       audio frames for a while, with an icy-name header
 *   /playlists/<pid>.pls|.m3u     a playlist whose first entry is the station's stream
 * The JVM finds it as radio-api.example through the hosts file stubs/hosts (-Djdk.net.hosts.file).
 */
package stubservers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An in-memory station directory built from a tab-separated file, with one context per path
 * family, served on a pool of daemon threads. start and stop pass the bound server through a
 * system property, so a copy of this class in another class loader stops that one before binding
 * the port again. The list handler applies only the first parameter found in FILTERS order, then
 * cuts the matches by start and count. If the window is empty, the answer has success 0. The
 * stream handler writes one block of repeated frames per second for STREAM_SECONDS seconds, or
 * until the write fails or the thread is interrupted.
 */
public final class StationDirectoryServer {

    private static final String[] FILTERS = {"query", "genre", "country", "lang", "selectarg", "recommended"};
    private static final int STREAM_SECONDS = 30;
    private static final String SERVER_PROPERTY = "stubservers.directory";

    private static HttpServer sServer;
    private static ExecutorService sExecutor;
    private static List<Map<String, String>> sStations;

    private StationDirectoryServer() {
    }

    /** Starts the server once; later calls do nothing while it runs. */
    public static synchronized void start() {
        if (sServer != null && sServer == System.getProperties().get(SERVER_PROPERTY)) {
            return;
        }
        // A server bound by this class in another class loader (another Robolectric sandbox)
        // holds the port: stop it, so this one can bind.
        stop();
        try {
            sStations = load(Paths.get(System.getProperty("basedir", System.getProperty("user.dir")),
                    "stubs", "stubservers", "stations.tsv"));
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("radio-api.example"), 80), 0);
            server.createContext("/api/get_station_list.php", StationDirectoryServer::list);
            server.createContext("/api/get_station_details.php", StationDirectoryServer::details);
            server.createContext("/streams/", StationDirectoryServer::stream);
            server.createContext("/playlists/", StationDirectoryServer::playlist);
            sExecutor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "station-directory");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(sExecutor);
            server.start();
            System.getProperties().put(SERVER_PROPERTY, server);
            sServer = server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stops the server (the directory is then unreachable); start() brings it back. */
    public static synchronized void stop() {
        // the server that holds the port may be another sandbox's
        Object running = System.getProperties().remove(SERVER_PROPERTY);
        if (running instanceof HttpServer) {
            ((HttpServer) running).stop(0);
        }
        if (sServer != null) {
            sServer.stop(0);
            sExecutor.shutdownNow();
            sServer = null;
        }
    }

    private static List<Map<String, String>> load(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        String[] fields = lines.get(0).split("\t");
        List<Map<String, String>> stations = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] values = line.split("\t", -1);
            Map<String, String> station = new HashMap<>();
            for (int i = 0; i < fields.length; i++) {
                station.put(fields[i], i < values.length ? values[i] : "");
            }
            stations.add(station);
        }
        return stations;
    }

    private static void list(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        String key = null;
        for (String filter : FILTERS) {
            if (params.containsKey(filter)) {
                key = filter;
                break;
            }
        }
        String value = key == null ? "" : params.get(key).toLowerCase();
        List<Map<String, String>> matches = new ArrayList<>();
        for (Map<String, String> station : sStations) {
            boolean match = key == null
                    || ("query".equals(key) ? station.get("name").toLowerCase().contains(value)
                    : station.get(key).equalsIgnoreCase(value));
            if (match) {
                matches.add(station);
            }
        }
        int start = Math.min(number(params.get("start"), 0), matches.size());
        int end = Math.min(start + number(params.get("count"), matches.size()), matches.size());
        if (start >= end) {
            json(exchange, "{\"success\":0,\"message\":\"No stations found\"}");
            return;
        }
        StringBuilder json = new StringBuilder("{\"success\":1,\"stations\":[");
        for (int i = start; i < end; i++) {
            json.append(i > start ? "," : "").append('{');
            fields(json, matches.get(i), "pid", "name");
            json.append('}');
        }
        json(exchange, json.append("]}").toString());
    }

    private static void details(HttpExchange exchange) throws IOException {
        Map<String, String> station = station(params(exchange).get("pid"));
        if (station == null) {
            json(exchange, "{\"success\":0,\"message\":\"Station not found\"}");
            return;
        }
        StringBuilder json = new StringBuilder("{\"success\":1,\"station\":[{");
        fields(json, station, "pid", "name", "description", "weburl", "url", "codec");
        json(exchange, json.append("}]}").toString());
    }

    private static void stream(HttpExchange exchange) throws IOException {
        Map<String, String> station = station(fileName(exchange, "/streams/"));
        if (station == null) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        boolean mp3 = "mp3".equals(station.get("codec"));
        exchange.getResponseHeaders().set("Content-Type", mp3 ? "audio/mpeg" : "audio/aac");
        exchange.getResponseHeaders().set("icy-name", station.get("name"));
        exchange.getResponseHeaders().set("icy-genre", station.get("genre"));
        exchange.getResponseHeaders().set("icy-url", station.get("weburl"));
        exchange.getResponseHeaders().set("icy-br", "128");
        exchange.sendResponseHeaders(200, 0);
        byte[] second = mp3 ? frames(mp3Frame(), 38) : frames(adtsFrame(), 43);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < STREAM_SECONDS; i++) {
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // the player went away or the server stops
        }
    }

    private static void playlist(HttpExchange exchange) throws IOException {
        Map<String, String> station = station(fileName(exchange, "/playlists/"));
        if (station == null) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        String url = station.get("url");
        if (exchange.getRequestURI().getPath().endsWith(".pls")) {
            send(exchange, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=2\n"
                    + "File1=" + url + "\nTitle1=" + station.get("name") + "\nLength1=-1\n"
                    + "File2=" + url + "?mirror=2\nTitle2=" + station.get("name") + " (2)\nLength2=-1\n"
                    + "Version=2\n");
        } else {
            send(exchange, 200, "audio/x-mpegurl", "#EXTM3U\n"
                    + "#EXTINF:-1," + station.get("name") + "\n" + url + "\n"
                    + "#EXTINF:-1," + station.get("name") + " (2)\n" + url + "?mirror=2\n");
        }
    }

    // MPEG-1 Layer III frame header, 128 kbit/s, 44.1 kHz, joint stereo: 417 bytes a frame
    private static byte[] mp3Frame() {
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0x64;
        return frame;
    }

    // ADTS header, AAC LC, 44.1 kHz, stereo, no CRC: 371 bytes a frame
    private static byte[] adtsFrame() {
        int length = 371;
        byte[] frame = new byte[length];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xF1;
        frame[2] = (byte) 0x50;
        frame[3] = (byte) (0x80 | ((length >> 11) & 0x03));
        frame[4] = (byte) ((length >> 3) & 0xFF);
        frame[5] = (byte) (((length & 0x07) << 5) | 0x1F);
        frame[6] = (byte) 0xFC;
        return frame;
    }

    private static byte[] frames(byte[] frame, int count) {
        byte[] bytes = new byte[frame.length * count];
        for (int i = 0; i < count; i++) {
            System.arraycopy(frame, 0, bytes, i * frame.length, frame.length);
        }
        return bytes;
    }

    private static String fileName(HttpExchange exchange, String prefix) {
        String name = exchange.getRequestURI().getPath().substring(prefix.length());
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    private static Map<String, String> station(String pid) {
        for (Map<String, String> station : sStations) {
            if (station.get("pid").equals(pid)) {
                return station;
            }
        }
        return null;
    }

    private static Map<String, String> params(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static int number(String value, int fallback) {
        try {
            return Math.max(0, Integer.parseInt(value));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static void fields(StringBuilder json, Map<String, String> station, String... names) {
        for (int i = 0; i < names.length; i++) {
            json.append(i > 0 ? "," : "").append('"').append(names[i]).append("\":\"");
            for (char c : station.get(names[i]).toCharArray()) {
                if (c == '"' || c == '\\') {
                    json.append('\\').append(c);
                } else if (c < 0x20) {
                    json.append(String.format("\\u%04x", (int) c));
                } else {
                    json.append(c);
                }
            }
            json.append('"');
        }
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", body);
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        // No kept-alive connections: the server drops idle ones after a while, and a client
        // that reuses one just then would see the request fail.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
