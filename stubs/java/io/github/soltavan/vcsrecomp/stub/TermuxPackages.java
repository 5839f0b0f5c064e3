// Stands for Termux's package server, where the phone build downloads the compiler's packages:
// it makes the stand-in packages (.deb files as Termux's: an ar archive with data.tar.xz, files
// under Termux's prefix) from the folders in stubs/phone-build/termux/, and serves a folder of
// them over HTTP on 127.0.0.1. The packages come out byte for byte the same each time, so the
// SHA-256 sums in the app's package list match them.
package io.github.soltavan.vcsrecomp.stub;

import com.sun.net.httpserver.HttpServer;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Stream;

public final class TermuxPackages {
    /** The server's address, ending in a slash; the list's paths follow it. */
    public final String url;
    /** The paths asked for, in order. */
    public final List<String> served = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    private TermuxPackages(File root, int seconds) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            served.add(path);
            File file = new File(root, path);
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Bounded: it stops by itself after that time.
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override public void run() {
                stop();
            }
        }, seconds * 1000L);
    }

    /** Serves the files under root for at most that many seconds. */
    public static TermuxPackages serve(File root, int seconds) throws IOException {
        return new TermuxPackages(root, seconds);
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Makes the packages that the list names (rows: name, version, path, ...; # starts a
     * comment) under root at their paths, each from the folder sources/name.
     */
    public static void make(File list, File sources, File root) throws IOException {
        for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] row = line.split("\\s+");
            File deb = new File(root, row[2]);
            deb.getParentFile().mkdirs();
            try (OutputStream out = Files.newOutputStream(deb.toPath())) {
                out.write("!<arch>\n".getBytes(StandardCharsets.US_ASCII));
                member(out, "debian-binary", "2.0\n".getBytes(StandardCharsets.US_ASCII));
                String control = "Package: " + row[0] + "\nVersion: " + row[1]
                        + "\nArchitecture: aarch64\n";
                ByteArrayOutputStream tar = new ByteArrayOutputStream();
                entry(tar, "./control", '0', 0644, control.getBytes(StandardCharsets.UTF_8), "");
                member(out, "control.tar.xz", xz(tar));
                member(out, "data.tar.xz", xz(data(new File(sources, row[0]).toPath())));
            }
        }
    }

    /** The folder's files and links as a tar under Termux's prefix, in name order. */
    private static ByteArrayOutputStream data(Path dir) throws IOException {
        List<Path> paths = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(dir)) {
            walk.filter(p -> Files.isSymbolicLink(p) || Files.isRegularFile(p)).forEach(paths::add);
        }
        Collections.sort(paths);
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        for (Path p : paths) {
            String name = "./data/data/com.termux/files/" + dir.relativize(p);
            if (Files.isSymbolicLink(p)) {
                entry(tar, name, '2', 0777, new byte[0], Files.readSymbolicLink(p).toString());
            } else {
                // Modes come from the place, not this checkout's bits, so the sums stay the same.
                entry(tar, name, '0', name.contains("/bin/") ? 0755 : 0644,
                        Files.readAllBytes(p), "");
            }
        }
        return tar;
    }

    private static void entry(ByteArrayOutputStream tar, String name, char type, int mode,
                              byte[] data, String link) throws IOException {
        byte[] h = new byte[512];
        put(h, 0, name);
        put(h, 100, String.format("%07o", mode));
        put(h, 108, "0000000");
        put(h, 116, "0000000");
        put(h, 124, String.format("%011o", data.length));
        put(h, 136, "00000000000");
        h[156] = (byte) type;
        put(h, 157, link);
        put(h, 257, "ustar");
        put(h, 263, "00");
        put(h, 148, "        ");
        int sum = 0;
        for (byte b : h) sum += b & 0xFF;
        put(h, 148, String.format("%06o\0 ", sum));
        tar.write(h);
        tar.write(data);
        tar.write(new byte[(512 - data.length % 512) % 512]);
    }

    private static void put(byte[] b, int at, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, b, at, bytes.length);
    }

    private static byte[] xz(ByteArrayOutputStream tar) throws IOException {
        tar.write(new byte[1024]);                          // the end-of-archive blocks
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XZOutputStream xz = new XZOutputStream(out, new LZMA2Options())) {
            tar.writeTo(xz);
        }
        return out.toByteArray();
    }

    /** An ar member: a 60-byte header, the data, padded to an even size. */
    private static void member(OutputStream out, String name, byte[] data) throws IOException {
        out.write(String.format("%-16s%-12s%-6s%-6s%-8s%-10s`\n", name, "0", "0", "0", "100644",
                data.length).getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        if (data.length % 2 != 0) out.write('\n');
    }
}
