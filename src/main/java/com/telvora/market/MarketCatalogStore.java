/*
 * Writes the catalog JSON to one file in the app's files directory and reads it back. save
 * serialises to UTF-8, writes a ".tmp" sibling, then replaces the target by rename or, failing
 * that, by copy; any error is logged and swallowed. load returns null instead of throwing when the
 * file is absent, too short, unreadable or not a JSON object, so callers can treat null as no
 * saved catalog.
 */
package com.telvora.market;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Persists the marketplace catalog on device.
 */
final class MarketCatalogStore {
    private static final String TAG = "CpMarket";
    private static final String NAME = "market_catalog.json";

    private MarketCatalogStore() {
    }

    /**
     * Null arguments are ignored without logging.
     */
    static void save(Context ctx, JSONObject catalog) {
        if (ctx == null || catalog == null) {
            return;
        }
        File dst = file(ctx);
        // Writing the temp file first leaves the old catalog untouched until a complete new copy
        // is on disk.
        File tmp = new File(dst.getAbsolutePath() + ".tmp");
        try {
            File dir = dst.getParentFile();
            if (dir != null && !dir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
            }
            byte[] data = catalog.toString().getBytes(StandardCharsets.UTF_8);
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(data);
                out.flush();
            } finally {
                out.close();
            }
            // A failed delete is only logged; the rename or copy below still tries to replace the
            // file.
            if (dst.exists()) {
                if (!dst.delete()) {
                    Log.w(TAG, "catalog cache replace failed");
                }
            }
            // Fallback copy; if it throws, the catch below removes the temp file.
            if (!tmp.renameTo(dst)) {
                copy(tmp, dst);
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
            }
        } catch (Exception e) {
            Log.w(TAG, "catalog cache save", e);
            if (tmp.exists()) {
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
            }
        }
    }

    static JSONObject load(Context ctx) {
        if (ctx == null) {
            return null;
        }
        File src = file(ctx);
        // Files under 2 bytes cannot hold "{}", the shortest JSON object, so they are skipped.
        if (!src.isFile() || src.length() < 2) {
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(src);
            // At most the first 8,000,000 bytes are read into the buffer.
            int cap = (int) Math.min(src.length(), 8_000_000L);
            byte[] buf = new byte[cap];
            int off = 0;
            int n;
            // Loops because one read may return fewer bytes than asked; it stops when the buffer
            // is full or read returns no more data.
            while (off < cap && (n = in.read(buf, off, cap - off)) > 0) {
                off += n;
            }
            if (off < 2) {
                return null;
            }
            String text = new String(buf, 0, off, StandardCharsets.UTF_8);
            return new JSONObject(text);
        } catch (Exception e) {
            Log.w(TAG, "catalog cache load", e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static File file(Context ctx) {
        return new File(ctx.getFilesDir(), NAME);
    }

    /**
     * Same chunked copy as the installer's, closing both streams even on failure.
     */
    private static void copy(File src, File dst) throws Exception {
        FileInputStream in = new FileInputStream(src);
        try {
            FileOutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
