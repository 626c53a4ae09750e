/*
 * Loads market app icons into ImageViews through two cache levels before any download. The first
 * level is a shared in-memory map keyed by app id, and the second is one file per app under the
 * cache directory. Downloads run on a four-thread pool. bind runs on the main thread, stamps the
 * view with a sequence token, and answers at once from memory or disk. A fetch writes the file,
 * fills the map and posts the bitmap to the main looper, where it is applied only if the view's
 * token is unchanged. Bundles, ids below 1, missing or SVG URLs and failed fetches fall back to
 * the installed app's icon or a generic drawable.
 */
package com.telvora.market;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

final class MarketIconLoader {
    private static final String TAG = "CpMarket";

    /**
     * Shared by every bind, so at most four downloads run at once and further tasks queue behind
     * them.
     */
    private static final ExecutorService EXEC = Executors.newFixedThreadPool(4);
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Entries are never removed, so every decoded icon stays referenced for the life of the
     * process; keys come from memKey.
     */
    private static final ConcurrentHashMap<String, Bitmap> MEM = new ConcurrentHashMap<>();
    /**
     * Starts at 1 and grows by one per bind, so two binds of the same view get different tokens
     * unless the int wraps around.
     */
    private static final AtomicInteger SEQ = new AtomicInteger(1);

    private MarketIconLoader() {}

    /**
     * Always permits a network fetch.
     */
    static void bind(final Context ctx, final MarketCatalogItem item, final ImageView img) {
        bind(ctx, item, img, true);
    }

    /**
     * Touches the view directly, so it belongs on the main thread; with allowNetwork false, only
     * memory, disk and local fallbacks are tried.
     */
    static void bind(final Context ctx, final MarketCatalogItem item, final ImageView img,
            boolean allowNetwork) {
        if (img == null || item == null) return;
        // Each bind gets a fresh token so late results for a recycled view are dropped.
        final int token = SEQ.getAndIncrement();
        img.setTag(R.id.tag_icon_bind, token);
        img.setBackgroundColor(0x203FE0CB);

        if (item.isBundle()) {
            img.setImageResource(R.drawable.ic_bundle);
            return;
        }

        final String url = item.iconUrl;
        final int appId = item.id;
        final String memKey = memKey(appId);

        // Ids of 0 or less have no cache slot, so they skip both cache levels and, by the check
        // below, never reach the network.
        if (appId > 0) {
            Bitmap hit = MEM.get(memKey);
            if (hit != null && !hit.isRecycled()) {
                img.setImageBitmap(hit);
                return;
            }
            // A disk hit is copied into memory so the next bind of the same id avoids file I/O.
            Bitmap disk = loadFromDisk(ctx, appId);
            if (disk != null) {
                MEM.put(memKey, disk);
                img.setImageBitmap(disk);
                return;
            }
        }

        // For example, a URL ending in .svg?v=2 is rejected here because looksLikeSvgUrl strips
        // the query before testing the extension.
        final boolean netOk = allowNetwork && url != null && !url.isEmpty()
                && !looksLikeSvgUrl(url);
        if (!netOk || appId < 1) {
            showFallback(ctx, item.packageName, img);
            return;
        }

        // Placeholder shown while the download runs; it is replaced only if the token still
        // matches when the result arrives.
        img.setImageResource(R.drawable.ic_market);
        final String packageName = item.packageName;

        EXEC.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bm = null;
                try {
                    // Exceptions are logged and treated like a null result, so the fallback branch
                    // still runs.
                    bm = fetchAndCache(ctx, appId, url);
                } catch (Exception e) {
                    Log.w(TAG, "icon load appId=" + appId + " " + url, e);
                }
                if (bm != null) {
                    // The memory cache is filled even if the view has since been rebound, so later
                    // binds of this id still benefit.
                    MEM.put(memKey, bm);
                    final Bitmap ready = bm;
                    UI.post(new Runnable() {
                        @Override
                        public void run() {
                            // A newer bind on this view has changed the tag, and this stale result
                            // must not overwrite that bind's image.
                            if (!tokenMatches(img, token)) return;
                            img.setImageBitmap(ready);
                        }
                    });
                } else {
                    UI.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!tokenMatches(img, token)) return;
                            showFallback(ctx, packageName, img);
                        }
                    });
                }
            }
        });
    }

    /**
     * Prefers the icon of the installed package with this name; any lookup failure falls through
     * to the generic drawable.
     */
    private static void showFallback(Context ctx, String packageName, ImageView img) {
        Drawable local = localAppIcon(ctx, packageName);
        if (local != null) img.setImageDrawable(local);
        else img.setImageResource(R.drawable.ic_market);
    }

    private static String memKey(int appId) {
        return "app:" + appId;
    }

    private static File iconCacheFile(Context ctx, int appId) {
        // One file per id inside a market_icons folder of the cache dir, e.g. id 42 maps to
        // market_icons/app_42.png.
        return new File(ctx.getCacheDir(), "market_icons/app_" + appId + ".png");
    }

    private static Bitmap loadFromDisk(Context ctx, int appId) {
        File f = iconCacheFile(ctx, appId);
        // Files shorter than 8 bytes cannot hold a recognised signature; they are ignored but not
        // deleted.
        if (!f.isFile() || f.length() < 8) return null;
        byte[] head = readHead(f, 16);
        // An unreadable or unrecognised header deletes the file, so a stored error body is not
        // re-read on every bind.
        if (head == null || !bytesLookLikeImage(head)) {
            f.delete();
            return null;
        }
        Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath());
        // A file that passes the signature test but still fails to decode is deleted too, forcing
        // a fresh download next time.
        if (bm == null) f.delete();
        return bm;
    }

    private static Bitmap fetchAndCache(Context ctx, int appId, String url) throws Exception {
        File f = iconCacheFile(ctx, appId);
        // Re-checking disk on the worker covers another worker having written the same file since
        // bind looked.
        Bitmap cached = loadFromDisk(ctx, appId);
        if (cached != null) return cached;

        HttpURLConnection conn = MarketSsl.open(url);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(20000);
        conn.setInstanceFollowRedirects(true);
        // Non-2xx statuses return null before any body is read.
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            Log.w(TAG, "icon HTTP " + code + " appId=" + appId);
            conn.disconnect();
            return null;
        }
        String ct = conn.getContentType();
        // BitmapFactory cannot decode SVG, so such responses stop here; a missing content type
        // passes and is left to the signature check.
        if (ct != null && ct.toLowerCase().contains("svg")) {
            conn.disconnect();
            Log.i(TAG, "skip svg icon appId=" + appId);
            return null;
        }

        InputStream in = conn.getInputStream();
        byte[] data;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(64 * 1024);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
                // Reading stops once more than 2,000,000 bytes are buffered; whatever was read by
                // then is what gets checked and stored.
                if (bos.size() > 2_000_000) break;
            }
            data = bos.toByteArray();
        } finally {
            in.close();
            conn.disconnect();
        }

        // The signature check runs before anything is written, so JSON or HTML error pages never
        // reach the cache file.
        if (data.length < 8 || !bytesLookLikeImage(data)) {
            Log.w(TAG, "icon bad payload appId=" + appId + " bytes=" + data.length);
            return null;
        }

        File parent = f.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        // The bytes are stored exactly as downloaded under the .png name, whichever accepted
        // format they are; they are written to a file of their own and renamed into place, so a
        // bind reading the cache never sees a partly written file.
        File tmp = File.createTempFile("app_", ".part", parent);
        FileOutputStream fos = new FileOutputStream(tmp);
        try {
            fos.write(data);
        } finally {
            fos.close();
        }
        if (!tmp.renameTo(f)) tmp.delete();
        Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
        // If a payload passes the signature test but cannot be decoded, the file just written is
        // removed.
        if (bm == null) f.delete();
        return bm;
    }

    private static boolean looksLikeSvgUrl(String url) {
        String u = url.toLowerCase();
        // The query string is dropped first so parameters after the path cannot hide the
        // extension.
        int q = u.indexOf('?');
        if (q >= 0) u = u.substring(0, q);
        return u.endsWith(".svg");
    }

    private static boolean tokenMatches(ImageView img, int token) {
        Object tag = img.getTag(R.id.tag_icon_bind);
        // A missing tag, or a tag that is not an Integer, counts as a mismatch.
        return tag instanceof Integer && (Integer) tag == token;
    }

    private static Drawable localAppIcon(Context ctx, String packageName) {
        if (packageName == null || packageName.isEmpty()) return null;
        try {
            PackageManager pm = ctx.getPackageManager();
            Drawable d = pm.getApplicationInfo(packageName, 0).loadIcon(pm);
            // mutate gives this view its own drawable state instead of sharing it with other users
            // of the same icon.
            return d != null ? d.mutate() : null;
        } catch (Exception e) {
            // Reached when the package is not installed, among other lookup failures.
            return null;
        }
    }

    private static byte[] readHead(File f, int max) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            byte[] buf = new byte[max];
            int n = fis.read(buf);
            // An empty file yields null; a short read is trimmed to the bytes actually read, e.g.
            // a 10-byte file gives a 10-byte array.
            if (n <= 0) return null;
            if (n == max) return buf;
            byte[] out = new byte[n];
            System.arraycopy(buf, 0, out, 0, n);
            return out;
        } catch (Exception e) {
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    // Rejects JSON/HTML error bodies; accepts PNG, JPEG and WebP signatures.
    private static boolean bytesLookLikeImage(byte[] data) {
        if (data == null || data.length < 8) return false;
        // A leading brace or angle bracket marks a text body, which is rejected before the
        // signature tests.
        if (data[0] == '{' || data[0] == '<') return false;
        if (data[0] == (byte) 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') return true;
        if (data[0] == (byte) 0xFF && data[1] == (byte) 0xD8 && data[2] == (byte) 0xFF) return true;
        if (data.length >= 12 && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F'
                && data[8] == 'W' && data[9] == 'E' && data[10] == 'B' && data[11] == 'P') return true;
        return false;
    }
}
