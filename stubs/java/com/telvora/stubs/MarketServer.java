/*
 * STAND-IN for the market's backend, which can't be had: a small HTTP server on localhost that
 * serves the catalog, icons, screenshots, APKs and bundle zips from stubs/data. At start it builds
 * each APK with Debian's aapt from stubs/data/apps/NAME/AndroidManifest.xml and zips each bundle
 * folder (a sub-folder holding an AndroidManifest.xml becomes NAME.apk in the zip); versions and
 * sizes in the catalog are read from the files it serves. Its PRO answer always refuses.
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *      -Dexec.mainClass=com.telvora.stubs.MarketServer [-Dmarket.port=8080]
 */
package com.telvora.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MarketServer {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    private static final Pattern BADGING =
            Pattern.compile("package: name='([^']*)' versionCode='(\\d+)' versionName='([^']*)'");

    private final File data;
    private final File built;
    private final Map<String, File> apks = new HashMap<>();
    private final Map<String, File> bundles = new HashMap<>();
    private final Map<String, File> screenshots = new HashMap<>();
    private final JSONObject catalog;
    private HttpServer http;

    public MarketServer(File data) throws Exception {
        this.data = data;
        this.built = Files.createTempDirectory("market-server").toFile();
        this.catalog = new JSONObject(new String(Files.readAllBytes(new File(data, "catalog.json").toPath()),
                StandardCharsets.UTF_8));
        JSONArray items = catalog.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            File file;
            if (item.has("apk")) {
                file = buildApk(new File(data, "apps/" + item.getString("apk")), built);
                String[] badging = badging(file);
                item.put("packageName", badging[0]).put("versionCode", Integer.parseInt(badging[1]))
                        .put("versionName", badging[2]);
                apks.put(badging[0] + "/" + badging[1], file);
            } else {
                File dir = new File(data, "bundles/" + item.getString("bundle"));
                JSONObject manifest = new JSONObject(new String(
                        Files.readAllBytes(new File(dir, "manifest.json").toPath()), StandardCharsets.UTF_8));
                file = zipBundle(dir, new File(built, dir.getName() + ".zip"));
                JSONArray packages = new JSONArray();
                JSONArray apps = manifest.optJSONArray("apps");
                for (int j = 0; apps != null && j < apps.length(); j++) {
                    packages.put(apps.getJSONObject(j).getString("packageName"));
                }
                item.put("slug", manifest.getString("slug")).put("versionCode", manifest.getInt("versionCode"))
                        .put("versionName", manifest.getString("versionName")).put("packages", packages);
                bundles.put(manifest.getString("slug") + "/" + manifest.getInt("versionCode"), file);
            }
            item.put("size", file.length());
            if (item.has("screenshot")) {
                screenshots.put(String.valueOf(item.getInt("id")), new File(data, "screenshots/" + item.getString("screenshot")));
            }
            item.put("screenshot", item.has("screenshot"));
        }
    }

    /** Builds an APK from a folder's AndroidManifest.xml with aapt. */
    public static File buildApk(File dir, File outDir) throws Exception {
        File apk = new File(outDir, dir.getName() + ".apk");
        run("aapt", "package", "-f", "-M", new File(dir, "AndroidManifest.xml").getPath(),
                "-I", FRAMEWORK, "-F", apk.getPath());
        return apk;
    }

    /** name, versionCode and versionName of an APK, read with aapt. */
    public static String[] badging(File apk) throws Exception {
        Matcher m = BADGING.matcher(run("aapt", "dump", "badging", apk.getPath()));
        if (!m.find()) throw new IllegalStateException("no package in " + apk);
        return new String[] {m.group(1), m.group(2), m.group(3)};
    }

    private static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd) + ": " + out);
        return out;
    }

    private File zipBundle(File dir, File zip) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            addToZip(dir, "", out);
        }
        return zip;
    }

    private void addToZip(File dir, String prefix, ZipOutputStream out) throws Exception {
        File[] files = dir.listFiles();
        if (files == null) return;
        java.util.Arrays.sort(files);
        for (File f : files) {
            File content = f;
            String name = prefix + f.getName();
            if (f.isDirectory() && new File(f, "AndroidManifest.xml").isFile()) {
                content = buildApk(f, built);
                name += ".apk";
            } else if (f.isDirectory()) {
                addToZip(f, name + "/", out);
                continue;
            }
            out.putNextEntry(new ZipEntry(name));
            out.write(Files.readAllBytes(content.toPath()));
            out.closeEntry();
        }
    }

    /** Starts on 127.0.0.1 at the given port (0: any free one); returns the base address. */
    public String start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String[] parts = path.split("/");
            if (path.equals("/api/catalog")) {
                send(ex, 200, "application/json", catalog.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/pro")) {
                send(ex, 200, "application/json", "{\"pro\":false}".getBytes(StandardCharsets.UTF_8));
            } else if (parts.length == 3 && parts[1].equals("icons")) {
                sendFile(ex, new File(data, "icons/" + new File(parts[2]).getName()), "image/png");
            } else if (parts.length == 3 && parts[1].equals("screenshot")) {
                sendFile(ex, screenshots.get(parts[2]), "image/png");
            } else if (parts.length == 4 && parts[1].equals("apk")) {
                sendFile(ex, apks.get(parts[2] + "/" + parts[3]), "application/vnd.android.package-archive");
            } else if (parts.length == 4 && parts[1].equals("bundle")) {
                sendFile(ex, bundles.get(parts[2] + "/" + parts[3]), "application/zip");
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } finally {
            ex.close();
        }
    }

    /** Serves a file whole, or from the offset of a "Range: bytes=N-" header with 206. */
    private void sendFile(HttpExchange ex, File f, String type) throws IOException {
        if (f == null || !f.isFile()) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] all = Files.readAllBytes(f.toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= all.length) {
                ex.getResponseHeaders().add("Content-Range", "bytes */" + all.length);
                send(ex, 416, type, new byte[0]);
                return;
            }
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (all.length - 1) + "/" + all.length);
            send(ex, 206, type, java.util.Arrays.copyOfRange(all, from, all.length));
            return;
        }
        send(ex, 200, type, all);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("market.port", 8080);
        MarketServer server = new MarketServer(new File("stubs/data"));
        System.out.println("market server stand-in at " + server.start(port));
        Thread.currentThread().join();
    }
}
