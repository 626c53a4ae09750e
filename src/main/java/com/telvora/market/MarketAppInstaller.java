/*
 * Installs a marketplace app from a cached APK, downloading it first when the cache holds no
 * non-empty file for that package and version. installFromUrl gets the cache path from
 * MarketDownloadCache and streams the download into a sibling ".part" file through
 * BundleInstaller.download. It then checks the file's length against the expected size and moves
 * it into place before passing it to ApkInstaller.installAndWait. Progress callbacks report status
 * text and a percentage, with -1 while progress cannot be measured. The cancel signal is checked
 * once more between the file step and the install step.
 */
package com.telvora.market;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * App install path for marketplace downloads:
 * cache structure → download APK if needed → install via system installer.
 */
final class MarketAppInstaller {
    private static final String TAG = "CpMarket";

    /**
     * Callers may pass null for the whole callback, and every call site below checks for that
     * first.
     */
    interface Progress {
        void onStatus(String text);

        /** 0–100, or -1 for indeterminate */
        void onDownloadPercent(int percent);
    }

    private MarketAppInstaller() {
    }

    /**
     * Convenience overload without a cancel signal; it delegates to the seven-argument form.
     */
    @SuppressWarnings("SameParameterValue")
    static void installFromUrl(
            Context ctx,
            String packageName,
            int versionCode,
            String downloadUrl,
            long expectedBytes,
            Progress progress
    ) throws Exception {
        installFromUrl(ctx, packageName, versionCode, downloadUrl, expectedBytes, progress, null);
    }

    static void installFromUrl(
            Context ctx,
            String packageName,
            int versionCode,
            String downloadUrl,
            long expectedBytes,
            Progress progress,
            CancelSignal cancel
    ) throws Exception {
        // The version is clamped to at least 1, the same clamp MarketDownloadCache applies when
        // naming files, and a null or empty package becomes "app". The cache lookup and the
        // download write therefore resolve to the same path.
        int vc = Math.max(1, versionCode);
        String pkg = packageName != null && !packageName.isEmpty()
                ? packageName : "app";
        File apk = MarketDownloadCache.appApk(ctx, pkg, vc);

        // A cache hit skips the network; hasAppApk only needs a non-empty file, so its size is not
        // compared to expectedBytes on this path.
        if (MarketDownloadCache.hasAppApk(ctx, pkg, vc)) {
            if (progress != null) {
                progress.onStatus(ctx.getString(R.string.progress_from_cache_apk));
                progress.onDownloadPercent(-1);
            }
            Log.i(TAG, "app cache hit " + pkg + " v" + vc);
        } else {
            // A download URL is only required on a cache miss.
            if (downloadUrl == null || downloadUrl.isEmpty()) {
                throw new IllegalStateException(ctx.getString(R.string.err_no_download_url));
            }
            if (progress != null) {
                progress.onStatus(ctx.getString(R.string.progress_downloading));
                progress.onDownloadPercent(0);
            }
            File parent = apk.getParentFile();
            if (parent != null && !parent.exists()) {
                //noinspection ResultOfMethodCallIgnored
                parent.mkdirs();
            }
            // Writing to "<apk>.part" means a half-written file never sits at the path hasAppApk
            // checks, and listApps skips names ending in .part.
            File part = new File(apk.getAbsolutePath() + ".part");
            BundleInstaller.download(downloadUrl, part, new BundleInstaller.DownloadProgress() {
                @Override
                public void onBytes(long downloaded, long contentLength) {
                    if (progress == null) {
                        return;
                    }
                    // Prefers the server's content length and falls back to expectedBytes. The
                    // percentage is capped at 99, so 100 is only reported once the file is in
                    // place. Example: 5 MB of a 20 MB total gives 25.
                    long total = contentLength > 0 ? contentLength : expectedBytes;
                    if (total > 0) {
                        int pct = (int) Math.min(99, (downloaded * 100L) / total);
                        progress.onDownloadPercent(pct);
                        progress.onStatus(ctx.getString(
                                R.string.progress_downloading_pct_size,
                                pct,
                                MarketDownloadCache.formatSize(downloaded),
                                MarketDownloadCache.formatSize(total)));
                    } else {
                        // With no known total the bar stays at 0 and only the downloaded byte
                        // count is shown.
                        progress.onDownloadPercent(0);
                        progress.onStatus(ctx.getString(
                                R.string.progress_downloading_size,
                                MarketDownloadCache.formatSize(downloaded)));
                    }
                }
            }, cancel);
            // Runs only when a size was expected and something was written. Example: expected
            // 1000, got 900 throws "incomplete apk: 900/1000" and leaves the .part file on disk;
            // got 1100 deletes it first.
            if (expectedBytes > 0 && part.length() > 0 && part.length() != expectedBytes) {
                if (part.length() < expectedBytes) {
                    throw new IOException(
                            "incomplete apk: " + part.length() + "/" + expectedBytes);
                }
                // The length is read before the delete, since a deleted file reports 0.
                long actual = part.length();
                //noinspection ResultOfMethodCallIgnored
                part.delete();
                throw new IOException(
                        "apk size mismatch: " + actual + " vs " + expectedBytes);
            }
            // The target is removed first because renameTo's behaviour with an existing
            // destination depends on the platform.
            if (apk.exists()) {
                //noinspection ResultOfMethodCallIgnored
                apk.delete();
            }
            // If the rename fails, the bytes are copied instead, and the .part file is deleted
            // whether or not the copy succeeded.
            if (!part.renameTo(apk)) {
                try {
                    copyFile(part, apk);
                } finally {
                    //noinspection ResultOfMethodCallIgnored
                    part.delete();
                }
            }
            if (progress != null) {
                progress.onDownloadPercent(100);
            }
        }

        // Checked after the APK is in place, so a cancel here stops the install but keeps the
        // cached file for a later run.
        if (cancel != null) {
            cancel.throwIfCancelled();
        }
        if (progress != null) {
            progress.onStatus(ctx.getString(R.string.progress_installing));
            progress.onDownloadPercent(-1);
        }
        // A false result becomes an exception, so a normal return from this method means the
        // install succeeded.
        boolean ok = ApkInstaller.installAndWait(ctx, apk, 180L);
        if (!ok) {
            throw new IllegalStateException(ctx.getString(R.string.err_install_failed));
        }
        if (progress != null) {
            progress.onStatus(ctx.getString(R.string.progress_install_done));
        }
    }

    /**
     * Copies src into dst in 64 KB chunks, creating or truncating dst, and closes both streams
     * even if a read or write throws.
     */
    private static void copyFile(File src, File dst) throws Exception {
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
