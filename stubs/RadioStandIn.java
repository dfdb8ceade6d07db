/*
 * Stands in for the internet radio's "now playing" source that RadioStation.nowPlaying() reads (the
 * local radio of OBD-only mode). The station plays a fixed rotation of tracks on the wall clock
 * from the moment it starts; GET /nowplaying tells which track is on and how far into it, and
 * /tracks/<n>.wav serves that track's audio (generated 16-bit PCM WAV, seekable by Range).
 * Document (the LiveTrack fields plus positionMs):
 *   {"id":"<round>-<n>","title":…,"performedBy":…,"fileUrl":"http://<host>/tracks/<n>.wav",
 *    "thumbUrl":null,"durationSec":<int>,"positionMs":<long>}
 * Run: java stubs.RadioStandIn [--port 8766] [--bind 127.0.0.1]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class RadioStandIn {
    record Song(String title, String by, int seconds) {}
    static final List<Song> ROTATION = List.of(new Song("Morning Frequency", "Carrier Wave", 45),
        new Song("Static Bloom", "The Oscillators", 38), new Song("Long Wave Home", "Carrier Wave", 52),
        new Song("Traffic Report Blues", "Band Pass", 41));

    final int port; final String bind;
    private HttpServer server;
    private final long onAirSince = System.currentTimeMillis();
    private final Map<Integer, byte[]> wavs = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public RadioStandIn(int port, String bind) { this.port = port; this.bind = bind; }

    public RadioStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(bind, port), 16);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "radio-standin"); t.setDaemon(true); return t; }));
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() { if (server != null) server.stop(0); }
    public int port() { return server == null ? port : server.getAddress().getPort(); }
    public List<String> requests() { synchronized (requests) { return new ArrayList<>(requests); } }

    /** The now-playing document at wall-clock time now, with absolute URLs under origin. */
    public Map<String, Object> nowPlaying(long now, String origin) {
        long cycle = 0;
        for (Song s : ROTATION) cycle += s.seconds() * 1000L;
        long since = now - onAirSince, round = since / cycle, at = since % cycle;
        int n = 0;
        while (at >= ROTATION.get(n).seconds() * 1000L) { at -= ROTATION.get(n).seconds() * 1000L; n++; }
        Song s = ROTATION.get(n);
        return Json.obj("id", round + "-" + n, "title", s.title(), "performedBy", s.by(), "fileUrl", origin + "/tracks/" + n + ".wav",
            "thumbUrl", null, "durationSec", s.seconds(), "positionMs", at);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), line = ex.getRequestMethod() + " " + ex.getRequestURI();
            requests.add(line);
            System.out.println(line);
            if (path.equals("/nowplaying")) { Json.reply(ex, 200, nowPlaying(System.currentTimeMillis(), Json.origin(ex))); return; }
            if (path.startsWith("/tracks/") && path.endsWith(".wav")) {
                int n;
                try { n = Integer.parseInt(path.substring(8, path.length() - 4)); } catch (NumberFormatException e) { n = -1; }
                if (n >= 0 && n < ROTATION.size()) {
                    int k = n;
                    Json.sendRange(ex, "audio/wav", wavs.computeIfAbsent(n, i -> PhoneStandIn.wav(
                        PhoneStandIn.melody(100 + k, ROTATION.get(k).seconds() * 1000, 22050), 22050, 1)));
                    return;
                }
            }
            Json.reply(ex, 404, Json.obj("error", "unknown path " + path));
        } catch (Exception e) {
            ex.close();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 8766; String bind = "127.0.0.1";
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
            else if (args[i].equals("--bind")) bind = args[++i];
            else throw new IllegalArgumentException("unknown argument " + args[i]);
        }
        RadioStandIn r = new RadioStandIn(port, bind).start();
        System.out.println("radio stand-in on " + bind + ":" + r.port() + " (GET /nowplaying)");
        Thread.currentThread().join();
    }
}
