package stubs;

// Stands in for the map tile server (the public OSM raster tiles the app's TileCache fetches from
// the "tileUrl" setting): GET /{z}/{x}/{y}.png answers a 256 px PNG made from z/x/y — a colour
// taken from the coordinates, the tile's edges, and "z/x/y" written in its corner.

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class TileServer {
    static final Pattern PATH = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.png");
    // 3x5 glyphs, one bit per pixel, rows top to bottom: digits 0-9, then '/'.
    static final int[] GLYPHS = {
        0b111101101101111, 0b010110010010111, 0b111001111100111, 0b111001111001111, 0b101101111001001,
        0b111100111001111, 0b111100111101111, 0b111001001001001, 0b111101111101111, 0b111101111001111,
        0b001001010100100};

    final HttpServer server;

    /** Serves on the loopback address at [port] (0 picks a free one). */
    public TileServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            Matcher m = PATH.matcher(ex.getRequestURI().getPath());
            byte[] body = null;
            if (m.matches()) {
                int z = Integer.parseInt(m.group(1)), x = Integer.parseInt(m.group(2)), y = Integer.parseInt(m.group(3));
                // Like the real servers: no tile outside the world at that zoom.
                if (z <= 22 && x < (1 << z) && y < (1 << z)) body = png(z, x, y);
            }
            if (body == null) { ex.sendResponseHeaders(404, -1); ex.close(); return; }
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    /** The address template for the app's "tileUrl" setting. */
    public String template() { return "http://127.0.0.1:" + port() + "/{z}/{x}/{y}.png"; }

    public void stop() { server.stop(0); }

    /** The tile z/x/y as RGB pixels, PNG-encoded. */
    static byte[] png(int z, int x, int y) throws IOException {
        int h = (x * 73856093) ^ (y * 19349663) ^ (z * 83492791);
        int r = 160 + (h & 63), g = 170 + ((h >> 6) & 63), b = 150 + ((h >> 12) & 63);
        byte[] raw = new byte[256 * (1 + 256 * 3)];
        String label = z + "/" + x + "/" + y;
        for (int py = 0; py < 256; py++) {
            int row = py * (1 + 256 * 3);
            raw[row] = 0; // filter: none
            for (int px = 0; px < 256; px++) {
                int cr = r, cg = g, cb = b;
                if (px == 0 || py == 0) { cr = cg = cb = 90; } // the tile's top and left edges
                else if (inLabel(label, px - 8, py - 8)) { cr = cg = cb = 30; }
                int o = row + 1 + px * 3;
                raw[o] = (byte) cr; raw[o + 1] = (byte) cg; raw[o + 2] = (byte) cb;
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        ihdr.write(new byte[] {0, 0, 1, 0, 0, 0, 1, 0, 8, 2, 0, 0, 0}); // 256x256, 8-bit RGB
        chunk(png, "IHDR", ihdr.toByteArray());
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(idat)) { d.write(raw); }
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    /** Whether (lx, ly) falls on the label drawn 4x from the origin. */
    static boolean inLabel(String label, int lx, int ly) {
        if (lx < 0 || ly < 0 || ly >= 20) return false;
        int ch = lx / 16, col = (lx % 16) / 4, rowBit = ly / 4;
        if (ch >= label.length() || col >= 3) return false;
        char c = label.charAt(ch);
        int glyph = GLYPHS[c == '/' ? 10 : c - '0'];
        return ((glyph >> (14 - (rowBit * 3 + col))) & 1) != 0;
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes("US-ASCII");
        out.write(new byte[] {(byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length});
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[] {(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }

    /** Runs the stand-in: java stubs.TileServer [port]; prints the template for "tileUrl". */
    public static void main(String[] args) throws IOException {
        TileServer s = new TileServer(args.length > 0 ? Integer.parseInt(args[0]) : 8766);
        System.out.println(s.template());
    }
}
