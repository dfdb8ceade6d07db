/*
 * Stands in for the web photo listing the slideshow reads through WebPhotos (pref link:photosUrl,
 * default a public gallery address). GET <base> (default "/gallery/") answers the listing: sets of
 * photos and a salt that changes whenever the listing changes:
 *   {"sets":[["http://<host>/gallery/img/0/0.jpg",…],…],"salt":<int>}
 * GET <base>img/<set>/<n>.jpg[?w=<width>] draws that photo as a JPEG (width default 1280, 3:2).
 * Run: java stubs.PhotoListStandIn [--port 8767] [--bind 127.0.0.1] [--base /gallery/] [--sets 2] [--per-set 4]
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
import java.util.concurrent.Executors;

public final class PhotoListStandIn {
    final int port; final String bind, base;
    private HttpServer server;
    private int sets = 2, perSet = 4, salt = 1;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public PhotoListStandIn(int port, String bind, String base) {
        this.port = port; this.bind = bind; this.base = base.endsWith("/") ? base : base + "/";
    }

    public PhotoListStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(bind, port), 16);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "photolist-standin"); t.setDaemon(true); return t; }));
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() { if (server != null) server.stop(0); }
    public int port() { return server == null ? port : server.getAddress().getPort(); }
    public List<String> requests() { synchronized (requests) { return new ArrayList<>(requests); } }

    /** Changes the listing; the salt moves on so the slideshow reshuffles. */
    public synchronized void sets(int count, int photosPerSet) { sets = Math.max(0, count); perSet = Math.max(1, photosPerSet); salt++; }

    public synchronized Map<String, Object> listing(String origin) {
        List<List<String>> out = new ArrayList<>();
        for (int s = 0; s < sets; s++) {
            List<String> set = new ArrayList<>();
            for (int n = 0; n < perSet; n++)
                set.add(origin + base + "img/" + s + "/" + n + ".jpg");
            out.add(set);
        }
        return Json.obj("sets", out, "salt", salt);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), line = ex.getRequestMethod() + " " + ex.getRequestURI();
            requests.add(line);
            System.out.println(line);
            if (path.equals(base) || path.equals(base + "index.json")) { Json.reply(ex, 200, listing(Json.origin(ex))); return; }
            if (path.startsWith(base + "img/") && path.endsWith(".jpg")) {
                String[] sn = path.substring(base.length() + 4, path.length() - 4).split("/");
                int s = -1, n = -1, salt;
                try { s = Integer.parseInt(sn[0]); n = Integer.parseInt(sn[1]); } catch (RuntimeException ignored) { }
                boolean known;
                synchronized (this) { known = sn.length == 2 && s >= 0 && s < sets && n >= 0 && n < perSet; salt = this.salt; }
                if (known) {
                    int w = Json.queryInt(ex, "w", 1280, 16, 4096);
                    Json.send(ex, 200, "image/jpeg", PhoneStandIn.jpeg(PhoneStandIn.picture(w, w * 2 / 3, 1000 + s * 17 + n * 5 + salt,
                        "Set " + (s + 1) + " photo " + (n + 1))));
                    return;
                }
            }
            Json.reply(ex, 404, Json.obj("error", "unknown path " + path));
        } catch (Exception e) {
            ex.close();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 8767, sets = 2, per = 4; String bind = "127.0.0.1", base = "/gallery/";
        for (int i = 0; i < args.length; i++) switch (args[i]) {
            case "--port" -> port = Integer.parseInt(args[++i]);
            case "--bind" -> bind = args[++i];
            case "--base" -> base = args[++i];
            case "--sets" -> sets = Integer.parseInt(args[++i]);
            case "--per-set" -> per = Integer.parseInt(args[++i]);
            default -> throw new IllegalArgumentException("unknown argument " + args[i]);
        }
        PhotoListStandIn p = new PhotoListStandIn(port, bind, base);
        p.sets(sets, per);
        p.start();
        System.out.println("photo listing stand-in on " + bind + ":" + p.port() + " (GET " + p.base + ")");
        Thread.currentThread().join();
    }
}
