// Stands for GitHub's releases API (the list of a repository's releases, as JSON) and its asset
// downloads, served over HTTP on 127.0.0.1; the system property vcsrecomp.releases points
// UpdateMenu at `url`. It lists the releases of a folder, computed from its files at each ask:
//
//   folder/android-v0.3.2-1/     one subfolder a release, named by its tag
//       notes.md                 the notes (optional)
//       release.properties       optional: name=..., draft=true, prerelease=true, game-abi=N
//       *.apk, any other file    the assets: name, size, download address
//
// A release's notes (body) are notes.md, then "sha256: <hex>" of its first .apk and
// "game-abi: N" when release.properties gives one, the lines UpdateVersion reads. The name is
// the tag unless release.properties gives one. A folder that doesn't exist answers 404, as for a
// repository without a release page.
package io.github.soltavan.vcsrecomp.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public final class ReleaseServer {
    /** The address of the release list, as UpdateMenu asks it. */
    public final String url;
    private final String base;
    private final File folder;
    private final HttpServer server;

    private ReleaseServer(File folder, int seconds) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange);
            } catch (IOException | JSONException | RuntimeException e) {
                send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        url = base + "/releases?per_page=50";
        // Bounded: it stops by itself after that time.
        new Timer(true).schedule(new TimerTask() {
            @Override public void run() {
                stop();
            }
        }, seconds * 1000L);
    }

    /** Serves the releases of the folder for at most that many seconds. */
    public static ReleaseServer serve(File folder, int seconds) throws IOException {
        return new ReleaseServer(folder, seconds);
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/releases") && folder.isDirectory()) {
            send(exchange, 200, list().toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        // /download/<tag>/<file>: one asset.
        String[] parts = path.split("/");
        File file = parts.length == 4 && parts[1].equals("download")
                ? new File(new File(folder, parts[2]), parts[3]) : null;
        if (file == null || !file.isFile()) {
            send(exchange, 404, "{\"message\":\"Not Found\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
        exchange.close();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }

    /** The releases, newest tag first as GitHub lists them. */
    private JSONArray list() throws IOException, JSONException {
        File[] dirs = folder.listFiles(File::isDirectory);
        Arrays.sort(dirs, Collections.reverseOrder());
        JSONArray releases = new JSONArray();
        for (File dir : dirs) {
            Properties props = new Properties();
            File propsFile = new File(dir, "release.properties");
            if (propsFile.isFile()) {
                try (InputStream in = new FileInputStream(propsFile)) {
                    props.load(in);
                }
            }
            File notesFile = new File(dir, "notes.md");
            StringBuilder body = new StringBuilder(notesFile.isFile()
                    ? new String(Files.readAllBytes(notesFile.toPath()), StandardCharsets.UTF_8) : "");
            String[] names = dir.list();
            Arrays.sort(names);
            JSONArray assets = new JSONArray();
            boolean summed = false;
            for (String name : names) {
                File f = new File(dir, name);
                if (!f.isFile() || name.equals("notes.md") || name.equals("release.properties")) continue;
                assets.put(new JSONObject().put("name", name).put("size", f.length())
                        .put("browser_download_url", base + "/download/" + dir.getName() + "/" + name));
                if (!summed && name.toLowerCase(Locale.ROOT).endsWith(".apk")) {
                    body.append("\n\nsha256: `").append(sha256(f)).append('`');
                    summed = true;
                }
            }
            if (props.getProperty("game-abi") != null) {
                body.append("\ngame-abi: ").append(props.getProperty("game-abi").trim());
            }
            releases.put(new JSONObject()
                    .put("tag_name", dir.getName())
                    .put("name", props.getProperty("name", dir.getName()))
                    .put("body", body.toString())
                    .put("draft", Boolean.parseBoolean(props.getProperty("draft")))
                    .put("prerelease", Boolean.parseBoolean(props.getProperty("prerelease")))
                    .put("assets", assets));
        }
        return releases;
    }

    private static String sha256(File file) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format(Locale.ROOT, "%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
