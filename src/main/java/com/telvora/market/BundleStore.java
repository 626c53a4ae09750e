/*
 * Records installed bundles as one JSON object in SharedPreferences, keyed by slug, and keeps a
 * folder per bundle under filesDir that holds copies of its uninstall script and manifest.
 * markInstalled copies those files out of the extracted bundle and then rewrites the whole map.
 * markRemoved drops the key and deletes the folder, while get, isInstalled and all read entries
 * back through parse. Every change goes through load and save, which parse and serialize the full
 * map each time. tryRecoverUninstallScript refills a missing uninstall script from the download
 * cache.
 */
package com.telvora.market;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Учёт установленных бандлов приложения market.
 *
 * Один бандл может включать несколько пакетов, их список хранится в записи бандла.
 * Хранится JSON'ом в SharedPreferences.
 */
final class BundleStore {

    private static final String TAG = "CpMarket";
    /**
     * The whole map is one string value under KEY in this preferences file.
     */
    private static final String PREFS = "market_bundles";
    private static final String KEY = "installed";

    private BundleStore() {}

    /** Запись об установленном бандле. */
    static final class Entry {
        final int bundleId;
        final String slug;
        final String title;
        final int versionCode;
        final String versionName;
        final List<String> packages;

        Entry(int bundleId, String slug, String title, int versionCode, String versionName,
              List<String> packages) {
            this.bundleId = bundleId;
            this.slug = slug;
            this.title = title;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.packages = packages;
        }
    }

    /** Постоянная папка бандла в filesDir; создаётся при необходимости. */
    static File bundleDir(Context ctx, String slug) {
        // Each call creates the folder if it is absent, so a plain path lookup through
        // uninstallScript also leaves an empty folder. The mkdirs result is not checked, so a
        // failure shows up only later, when a file is written into it.
        File root = new File(ctx.getFilesDir(), "bundles/" + sanitizeSlug(slug));
        if (!root.exists()) {
            //noinspection ResultOfMethodCallIgnored
            root.mkdirs();
        }
        return root;
    }

    /** Путь к сохранённому uninstall-скрипту бандла. */
    static File uninstallScript(Context ctx, String slug) {
        return new File(bundleDir(ctx, slug), "uninstall.gcpcmd");
    }

    /** Запоминает установку: сохраняет скрипт удаления и манифест в папку бандла. */
    static void markInstalled(Context ctx, Entry entry, File extractedDir) throws Exception {
        // Both files are optional. A missing source is skipped, and a copy left by an earlier
        // install of the same slug then stays in place.
        File srcUninstall = new File(extractedDir, "scripts/uninstall.gcpcmd");
        if (srcUninstall.isFile()) {
            copy(srcUninstall, uninstallScript(ctx, entry.slug));
        }
        File srcManifest = new File(extractedDir, "manifest.json");
        if (srcManifest.isFile()) {
            copy(srcManifest, new File(bundleDir(ctx, entry.slug), "manifest.json"));
        }

        // Read-modify-write of the whole map. put replaces any earlier entry under the same slug,
        // so a reinstall or upgrade overwrites the old record instead of adding a second one.
        JSONObject root = load(ctx);
        JSONObject obj = new JSONObject();
        obj.put("bundleId", entry.bundleId);
        obj.put("slug", entry.slug);
        obj.put("title", entry.title);
        obj.put("versionCode", entry.versionCode);
        obj.put("versionName", entry.versionName);
        JSONArray pkgs = new JSONArray();
        for (String p : entry.packages) {
            pkgs.put(p);
        }
        obj.put("packages", pkgs);
        root.put(entry.slug, obj);
        save(ctx, root);
    }

    /** Удаляет запись и папку бандла. */
    static void markRemoved(Context ctx, String slug) {
        // Any failure is only logged. The record is saved before the folder is deleted, so if save
        // throws, the folder stays on disk.
        try {
            JSONObject root = load(ctx);
            root.remove(slug);
            save(ctx, root);
            deleteRecursive(bundleDir(ctx, slug));
        } catch (Exception e) {
            Log.w(TAG, "markRemoved", e);
        }
    }

    /**
     * Восстанавливает uninstall.gcpcmd из кэша загрузок, если его нет.
     * Возвращает true, если скрипт есть.
     */
    static boolean tryRecoverUninstallScript(Context ctx, String slug, int versionCode) {
        // A zero-length file counts as missing and gets overwritten below.
        File existing = uninstallScript(ctx, slug);
        if (existing.isFile() && existing.length() > 0) {
            return true;
        }
        // A versionCode of 0 or less is looked up as version 1. For example, 0 searches the cache
        // content for version 1.
        int vc = Math.max(1, versionCode);
        File cached = new File(MarketDownloadCache.bundleContent(ctx, slug, vc),
                "scripts/uninstall.gcpcmd");
        if (!cached.isFile()) {
            // Нет в кэше этой версии — ищем по кэш-папкам всех версий бандла.
            File bundleCacheRoot = new File(MarketDownloadCache.root(ctx), "bundles/" + sanitizeSlug(slug));
            File[] entries = bundleCacheRoot.isDirectory() ? bundleCacheRoot.listFiles() : null;
            if (entries != null) {
                for (File vcDir : entries) {
                    File candidate = new File(vcDir, "content/scripts/uninstall.gcpcmd");
                    if (candidate.isFile()) {
                        cached = candidate;
                        break;
                    }
                }
            }
        }
        if (!cached.isFile()) {
            return false;
        }
        try {
            copy(cached, existing);
            Log.i(TAG, "recovered uninstall.gcpcmd for " + slug);
            // The result is the file check after the copy, not the copy itself.
            return existing.isFile();
        } catch (Exception e) {
            Log.w(TAG, "recover uninstall " + slug, e);
            return false;
        }
    }

    /**
     * Every character other than a letter, digit, dot, underscore or hyphen becomes an underscore,
     * so "a/b c" becomes "a_b_c", and a name of dots alone, such as "..", becomes "_". Null or
     * empty gives "unknown".
     */
    private static String sanitizeSlug(String slug) {
        if (slug == null || slug.isEmpty()) {
            return "unknown";
        }
        return slug.replaceAll("[^a-zA-Z0-9._-]", "_").replaceAll("^\\.+$", "_");
    }

    /** null — бандл не установлен через market. */
    static Entry get(Context ctx, String slug) {
        try {
            // A broken preferences string or a bad entry also gives null, the same as "not
            // installed".
            JSONObject obj = load(ctx).optJSONObject(slug);
            return obj == null ? null : parse(obj);
        } catch (Exception e) {
            return null;
        }
    }

    static boolean isInstalled(Context ctx, String slug) {
        return get(ctx, slug) != null;
    }

    /** Все запомненные бандлы. */
    static List<Entry> all(Context ctx) {
        List<Entry> out = new ArrayList<>();
        try {
            JSONObject root = load(ctx);
            Iterator<String> it = root.keys();
            while (it.hasNext()) {
                // getJSONObject throws if any value is not an object. The catch then ends the loop
                // and returns the entries read so far.
                Entry e = parse(root.getJSONObject(it.next()));
                if (e != null) {
                    out.add(e);
                }
            }
        } catch (Exception ignored) {}
        return out;
    }

    // ───── внутреннее ─────

    private static Entry parse(JSONObject o) throws Exception {
        // A missing packages array gives an empty list. Missing scalar fields become 0 or ""
        // through optInt and optString.
        List<String> pkgs = new ArrayList<>();
        JSONArray arr = o.optJSONArray("packages");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                pkgs.add(arr.getString(i));
            }
        }
        return new Entry(
                o.optInt("bundleId"),
                o.optString("slug"),
                o.optString("title"),
                o.optInt("versionCode"),
                o.optString("versionName"),
                pkgs);
    }

    private static JSONObject load(Context ctx) throws Exception {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // An absent key starts from "{}", an empty map. An unparsable string makes the constructor
        // throw: get and all turn that into null or an empty list, while markInstalled passes it
        // on.
        String raw = prefs.getString(KEY, "{}");
        return new JSONObject(raw);
    }

    private static void save(Context ctx, JSONObject root) throws Exception {
        // commit(), а не apply(): запись синхронная.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, root.toString()).commit();
    }

    private static void copy(File src, File dst) throws Exception {
        // Creates missing parent folders and overwrites dst. The loop stops when read returns -1
        // at end of stream.
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    /**
     * Depth-first, so a folder's children are deleted before the folder itself, because
     * File.delete removes only empty directories. Failed deletes are ignored.
     */
    private static void deleteRecursive(File f) {
        if (f == null || !f.exists()) {
            return;
        }
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteRecursive(c);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }
}
