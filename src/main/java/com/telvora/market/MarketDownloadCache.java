/*
 * Maps marketplace slugs, package names and version codes to paths under files/market_downloads,
 * and scans that tree to list what is already downloaded. The path builders create missing
 * directories as a side effect, so calling them is enough to prepare a download target, and each
 * passes names through sanitize so the same input always maps to the same directory. listApps and
 * listBundles keep only the highest valid version per directory, while totalBytes, clearAll and
 * deleteRecursive walk the tree recursively. formatSize turns byte counts into short labels for
 * progress text.
 */
package com.telvora.market;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Local structure for marketplace installs:
 * - market_downloads/bundles/{slug}/v{version}/bundle.zip (+ extracted content/)
 * - market_downloads/apps/{packageName}/v{versionCode}.apk
 */
final class MarketDownloadCache {
    private static final String ROOT = "market_downloads";

    private MarketDownloadCache() {
    }

    /**
     * Creates the root on first use; the mkdirs result is not checked, so callers receive the File
     * either way.
     */
    static File root(Context ctx) {
        File r = new File(ctx.getFilesDir(), ROOT);
        if (!r.exists()) {
            //noinspection ResultOfMethodCallIgnored
            r.mkdirs();
        }
        return r;
    }

    static File bundleDir(Context ctx, String slug, int versionCode) {
        String safeSlug = sanitize(slug);
        // Example: slug "my pack" with version 0 maps to bundles/my_pack/v1, since the space is
        // replaced and the version clamped to 1.
        File d = new File(root(ctx), "bundles/" + safeSlug + "/v" + Math.max(1, versionCode));
        if (!d.exists()) {
            //noinspection ResultOfMethodCallIgnored
            d.mkdirs();
        }
        return d;
    }

    static File bundleZip(Context ctx, String slug, int versionCode) {
        return new File(bundleDir(ctx, slug, versionCode), "bundle.zip");
    }

    static File bundleContent(Context ctx, String slug, int versionCode) {
        return new File(bundleDir(ctx, slug, versionCode), "content");
    }

    /**
     * A zero-length zip counts as absent, so an empty leftover gets downloaded again.
     */
    static boolean hasBundleZip(Context ctx, String slug, int versionCode) {
        File z = bundleZip(ctx, slug, versionCode);
        return z.isFile() && z.length() > 0;
    }

    static File appApk(Context ctx, String packageName, int versionCode) {
        String safePkg = sanitize(packageName);
        File d = new File(root(ctx), "apps/" + safePkg);
        if (!d.exists()) {
            //noinspection ResultOfMethodCallIgnored
            d.mkdirs();
        }
        // Example: package "org.sample.app" with version 3 maps to apps/org.sample.app/v3.apk;
        // dots pass through sanitize unchanged.
        return new File(d, "v" + Math.max(1, versionCode) + ".apk");
    }

    static boolean hasAppApk(Context ctx, String packageName, int versionCode) {
        File apk = appApk(ctx, packageName, versionCode);
        return apk.isFile() && apk.length() > 0;
    }

    /**
     * Compares after sanitizing both sides, so a label with spaces matches the directory built
     * from it, and "a b" and "a_b" count as the same key.
     */
    static boolean sameKey(String labelOrPackage, String dirName) {
        return sanitize(labelOrPackage).equals(sanitize(dirName));
    }

    /**
     * Newest usable APK found in one package directory; dirName is the directory name as it
     * appears on disk.
     */
    static final class CachedApp {
        final String dirName;
        final int versionCode;
        final File apk;
        final long sizeBytes;

        CachedApp(String dirName, int versionCode, File apk, long sizeBytes) {
            this.dirName = dirName;
            this.versionCode = versionCode;
            this.apk = apk;
            this.sizeBytes = sizeBytes;
        }
    }

    /**
     * Newest version directory of one slug that holds a non-empty bundle.zip.
     */
    static final class CachedBundle {
        final String slug;
        final int versionCode;
        final File zip;
        final long sizeBytes;

        CachedBundle(String slug, int versionCode, File zip, long sizeBytes) {
            this.slug = slug;
            this.versionCode = versionCode;
            this.zip = zip;
            this.sizeBytes = sizeBytes;
        }
    }

    static List<CachedApp> listApps(Context ctx) {
        ArrayList<CachedApp> out = new ArrayList<>();
        File apps = new File(root(ctx), "apps");
        // listFiles returns null when the apps directory does not exist, which yields an empty
        // list.
        File[] dirs = apps.listFiles();
        if (dirs == null) {
            return out;
        }
        for (File pkgDir : dirs) {
            if (!pkgDir.isDirectory()) {
                continue;
            }
            File[] files = pkgDir.listFiles();
            if (files == null) {
                continue;
            }
            File best = null;
            int bestVc = -1;
            for (File f : files) {
                // Only finished files named like v12.apk with a version of at least 1 and
                // non-empty content compete. Example: v3.apk and v10.apk give v10, because
                // versions compare as numbers, not strings.
                if (!f.isFile() || f.getName().endsWith(".part")) {
                    continue;
                }
                int vc = versionFromName(f.getName(), ".apk");
                if (vc >= 1 && f.length() > 0 && vc > bestVc) {
                    bestVc = vc;
                    best = f;
                }
            }
            if (best != null) {
                out.add(new CachedApp(pkgDir.getName(), bestVc, best, best.length()));
            }
        }
        return out;
    }

    static List<CachedBundle> listBundles(Context ctx) {
        ArrayList<CachedBundle> out = new ArrayList<>();
        File bundles = new File(root(ctx), "bundles");
        File[] slugDirs = bundles.listFiles();
        if (slugDirs == null) {
            return out;
        }
        for (File slugDir : slugDirs) {
            if (!slugDir.isDirectory()) {
                continue;
            }
            File[] vDirs = slugDir.listFiles();
            if (vDirs == null) {
                continue;
            }
            File bestZip = null;
            int bestVc = -1;
            for (File vDir : vDirs) {
                if (!vDir.isDirectory()) {
                    continue;
                }
                // Version directories have no suffix, so "v4" parses to 4; the bundle.zip inside
                // must also exist and be non-empty.
                int vc = versionFromName(vDir.getName(), "");
                File zip = new File(vDir, "bundle.zip");
                if (vc >= 1 && zip.isFile() && zip.length() > 0 && vc > bestVc) {
                    bestVc = vc;
                    bestZip = zip;
                }
            }
            if (bestZip != null) {
                out.add(new CachedBundle(
                        slugDir.getName(), bestVc, bestZip, bestZip.length()));
            }
        }
        return out;
    }

    /**
     * Returns -1 for anything not shaped as v, a number, then the suffix. Example: ("v12.apk",
     * ".apk") gives 12 and ("v12.apk.part", ".apk") gives -1, while ("v-2", "") gives -2, which
     * callers reject with their vc >= 1 check.
     */
    static int versionFromName(String name, String suffix) {
        if (name == null || !name.startsWith("v")) {
            return -1;
        }
        String num = name.substring(1);
        if (suffix != null && suffix.length() > 0) {
            if (!num.endsWith(suffix)) {
                return -1;
            }
            num = num.substring(0, num.length() - suffix.length());
        }
        try {
            return Integer.parseInt(num);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    static long totalBytes(Context ctx) {
        return dirSize(root(ctx));
    }

    /** Recursively delete the whole cache root, returning bytes freed. */
    static long clearAll(Context ctx) {
        File r = root(ctx);
        // Measured before deleting, so the result is the size found on disk even if some deletes
        // fail.
        long freed = dirSize(r);
        deleteRecursive(r);
        //noinspection ResultOfMethodCallIgnored
        r.mkdirs();
        return freed;
    }

    /**
     * Uses 1024-based thresholds and formats with Locale.US, so the decimal separator is always a
     * dot. Example: 1023 prints as whole bytes, and 1536 falls in the second range and prints 1.5
     * with that range's unit.
     */
    static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " Б";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1f КБ", bytes / 1024.0);
        }
        return String.format(Locale.US, "%.1f МБ", bytes / (1024.0 * 1024.0));
    }

    /**
     * Null or empty input becomes "unknown"; any character other than letters, digits, dot,
     * underscore and hyphen becomes "_", which keeps "/" out of names so each maps to a single
     * path segment.
     */
    private static String sanitize(String s) {
        if (s == null || s.isEmpty()) {
            return "unknown";
        }
        return s.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    /**
     * Recursive sum of file lengths; directories themselves add nothing.
     */
    private static long dirSize(File f) {
        if (f == null || !f.exists()) {
            return 0;
        }
        if (f.isFile()) {
            return f.length();
        }
        long sum = 0;
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                sum += dirSize(k);
            }
        }
        return sum;
    }

    /**
     * Children are deleted before their directory because File.delete only removes empty
     * directories; failed deletes are ignored.
     */
    static void deleteRecursive(File f) {
        if (f == null || !f.exists()) {
            return;
        }
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) {
                for (File k : kids) {
                    deleteRecursive(k);
                }
            }
        }
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }

}
