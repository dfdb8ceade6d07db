/*
 * Stands in for an ELM327 OBD-II adapter plugged into a running car. It answers what the app's
 * ObdLink.Elm sends (ATZ, ATE0/1, ATL0/1, ATS0/1, ATH0/1, ATSP0, ATRV and mode-01 PIDs) over a
 * stream pair, such as the streams behind Robolectric's ShadowBluetoothSocket
 * (getOutputStreamSink() carries what the app writes, getInputStreamFeeder() what it reads).
 * Every value comes from a simulated engine whose speed, rpm, temperatures and fuel flow follow the
 * time since the adapter was powered; with the ignition off the car answers nothing.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class Elm327 {
    /** The car's ignition; off, every PID answers "NO DATA" (the adapter still answers AT commands). */
    public volatile boolean ignition = true;

    private final long poweredAt = System.nanoTime();
    private boolean echo = true, linefeeds = true, spaces = true, headers = false, searching = true;
    // PIDs the simulated car has, by mode-01 number
    private static final int[] PIDS = {0x04, 0x05, 0x0B, 0x0C, 0x0D, 0x0F, 0x10, 0x11, 0x1F, 0x20, 0x2F, 0x40, 0x42, 0x46, 0x5C, 0x5E};

    /** Serves on a thread of its own until either stream ends. */
    public Thread start(InputStream fromApp, OutputStream toApp) {
        Thread t = new Thread(() -> serve(fromApp, toApp), "elm327-stand-in");
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Reads commands up to each carriage return and writes the reply with the '>' prompt. */
    public void serve(InputStream fromApp, OutputStream toApp) {
        StringBuilder line = new StringBuilder();
        try {
            int c;
            while ((c = fromApp.read()) >= 0) {
                if (c == '\n') continue;
                if (c != '\r') { line.append((char) c); continue; }
                String cmd = line.toString().trim().toUpperCase(Locale.ROOT).replace(" ", "");
                line.setLength(0);
                String eol = linefeeds ? "\r\n" : "\r";
                StringBuilder out = new StringBuilder();
                if (echo) out.append(cmd).append(eol);
                String reply = answer(cmd);
                if (reply != null) out.append(reply.replace("\r", eol)).append(eol).append(eol);
                out.append('>');
                toApp.write(out.toString().getBytes(StandardCharsets.US_ASCII));
                toApp.flush();
            }
        } catch (IOException e) {
            // the app closed the link
        }
    }

    /** The reply to one command, without the prompt; null for an empty line. */
    String answer(String cmd) {
        if (cmd.isEmpty()) return null;
        if (cmd.equals("ATZ")) {
            echo = true; linefeeds = true; spaces = true; headers = false; searching = true;
            return "\rELM327 v1.5";
        }
        if (cmd.startsWith("AT")) {
            String set = cmd.substring(2);
            switch (set) {
                case "E0": echo = false; return "OK";
                case "E1": echo = true; return "OK";
                case "L0": linefeeds = false; return "OK";
                case "L1": linefeeds = true; return "OK";
                case "S0": spaces = false; return "OK";
                case "S1": spaces = true; return "OK";
                case "H0": headers = false; return "OK";
                case "H1": headers = true; return "OK";
                case "SP0": searching = true; return "OK";
                case "RV": return String.format(Locale.US, "%.1fV", ignition ? 14.2 - 0.1 * Math.sin(seconds() / 7) : 12.4);
                default: return "?";
            }
        }
        if (!cmd.startsWith("01") || cmd.length() < 4 || !cmd.matches("[0-9A-F]+")) return "?";
        if (!ignition) return searching ? "SEARCHING...\rUNABLE TO CONNECT" : "NO DATA";
        String prefix = searching ? "SEARCHING...\r" : "";
        searching = false;
        int pid = Integer.parseInt(cmd.substring(2, 4), 16);
        int[] data = data(pid);
        if (data == null) return prefix + "NO DATA";
        StringBuilder sb = new StringBuilder(prefix);
        if (headers) sb.append("7E8").append(spaces ? " " : "").append(hex(data.length + 2)).append(spaces ? " " : "");
        sb.append("41").append(spaces ? " " : "").append(hex(pid));
        for (int b : data) sb.append(spaces ? " " : "").append(hex(b));
        return sb.toString();
    }

    private static String hex(int b) { return String.format("%02X", b & 0xFF); }

    private double seconds() { return (System.nanoTime() - poweredAt) / 1e9; }

    // The engine: a 60 s drive cycle (idle, pull away, cruise, brake) on a car that warms up.
    double speed() {
        double t = seconds() % 60;
        if (t < 8) return 0;
        if (t < 20) return (t - 8) / 12 * 95;
        if (t < 45) return 95 + 12 * Math.sin((t - 20) / 4);
        if (t < 55) return (95 + 12 * Math.sin(25 / 4.0)) * (55 - t) / 10;
        return 0;
    }

    double rpm() {
        double v = speed();
        if (v < 1) return 780 + 30 * Math.sin(seconds() * 3);
        double gear = v < 20 ? 9.5 : v < 40 ? 5.8 : v < 60 ? 4.1 : v < 80 ? 3.2 : 2.6; // rpm per km/h
        return Math.max(1100, v * gear * 10);
    }

    double coolant() { return Math.min(90, 20 + seconds() * 0.7); }

    double load() { return Math.min(95, 18 + rpm() / 80 + (speed() > 1 && seconds() % 60 < 20 ? 30 : 0)); }

    /** Air flow in g/s, from rpm and load on a 1.5 L engine. */
    double airFlow() { return rpm() / 120 * 1.5 * 1.18 * load() / 100 * 2.2; }

    /** Fuel rate in L/h at 14.7:1 and 745 g/L. */
    double fuelRate() { return airFlow() / 14.7 * 3600 / 745; }

    private int[] data(int pid) {
        switch (pid) {
            case 0x00: case 0x20: case 0x40: return supported(pid);
            case 0x04: return new int[]{(int) Math.round(load() * 255 / 100)};
            case 0x05: return new int[]{(int) Math.round(coolant()) + 40};
            case 0x0B: return new int[]{(int) Math.round(30 + load() * 0.7)};
            case 0x0C: { int v = (int) Math.round(rpm() * 4); return new int[]{v >> 8, v & 0xFF}; }
            case 0x0D: return new int[]{(int) Math.round(speed())};
            case 0x0F: return new int[]{(int) Math.round(25 + coolant() / 10) + 40};
            case 0x10: { int v = (int) Math.round(airFlow() * 100); return new int[]{v >> 8, v & 0xFF}; }
            case 0x11: return new int[]{(int) Math.round((12 + load() / 2) * 255 / 100)};
            case 0x1F: { int v = (int) seconds(); return new int[]{v >> 8 & 0xFF, v & 0xFF}; }
            case 0x2F: return new int[]{(int) Math.round((62 - seconds() / 600) * 255 / 100)};
            case 0x42: { int v = (int) Math.round(14200 - 100 * Math.sin(seconds() / 7)); return new int[]{v >> 8, v & 0xFF}; }
            case 0x46: return new int[]{22 + 40};
            case 0x5C: return new int[]{(int) Math.round(Math.max(20, coolant() - 5)) + 40};
            case 0x5E: { int v = (int) Math.round(fuelRate() * 20); return new int[]{v >> 8, v & 0xFF}; }
            default: return null;
        }
    }

    // The supported-PID bitmap for the 32 PIDs after base.
    private int[] supported(int base) {
        int[] out = new int[4];
        for (int pid : PIDS) {
            if (pid <= base || pid > base + 0x20) continue;
            int i = pid - base - 1;
            out[i / 8] |= 0x80 >> (i % 8);
        }
        return out;
    }
}
