/*
 * Fetches app bundles as zips, unpacks them, runs their install scripts, and removes them again.
 * installFromUrl reuses a cached zip when MarketDownloadCache has one; otherwise it downloads into
 * a ".part" file through the retrying download. Under InstallGate.LOCK it then re-extracts the
 * content directory, requires both scripts, runs the install script with GcpcmdRunner and records
 * the entry in BundleStore. uninstall runs the stored uninstall script if one can be found, then
 * removes the recorded and caller-given packages and clears the store entry. Progress gets status
 * text plus a percent, which is -1 during the phases that have no byte count.
 */
package com.telvora.market;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class BundleInstaller {
    private static final String TAG = "CpMarket";

    /**
     * Raw byte callback from download. totalBytes is zero or negative while the server has given
     * no length.
     */
    interface DownloadProgress {
        void onBytes(long readBytes, long totalBytes);
    }

    /**
     * UI-facing callback. installFromUrl turns byte counts into percentages and localized strings
     * before calling it.
     */
    interface Progress {
        void onStatus(String message);

        void onDownloadPercent(int percent);
    }

    private BundleInstaller() {
    }

    static void installFromUrl(
            Context ctx,
            int appId,
            String slug,
            String name,
            int version,
            String versionName,
            List<String> packages,
            String zipUrl,
            Progress progress
    ) throws Exception {
        // Overload without cancellation: it passes a null CancelSignal, so every cancel check
        // below is skipped.
        installFromUrl(ctx, appId, slug, name, version, versionName, packages, zipUrl, progress, null);
    }

    static void installFromUrl(
            Context ctx,
            int appId,
            String slug,
            String name,
            int version,
            String versionName,
            List<String> packages,
            String zipUrl,
            Progress progress,
            CancelSignal cancel
    ) throws Exception {
        // Versions below 1 are clamped to 1, so cache paths and the stored entry never use 0 or a
        // negative number. For example, version 0 reads and writes the v1 cache.
        int safeVersion = Math.max(1, version);
        File zipFile = MarketDownloadCache.bundleZip(ctx, slug, safeVersion);
        File extractDir = MarketDownloadCache.bundleContent(ctx, slug, safeVersion);
        if (MarketDownloadCache.hasBundleZip(ctx, slug, safeVersion)) {
            if (progress != null) {
                progress.onStatus(ctx.getString(R.string.progress_from_cache_bundle));
                progress.onDownloadPercent(-1);
            }
            Log.i(TAG, "bundle cache hit " + slug + " v" + safeVersion);
        } else {
            if (zipUrl == null || zipUrl.isEmpty()) {
                // Without a cached zip there is nothing to install unless a URL is given, so this
                // fails before any directory is created.
                throw new IllegalStateException(ctx.getString(R.string.err_no_cache_no_url));
            }
            if (progress != null) {
                progress.onStatus(ctx.getString(R.string.progress_downloading_bundle));
                progress.onDownloadPercent(0);
            }
            File parent = zipFile.getParentFile();
            if (parent != null && !parent.exists()) {
                //noinspection ResultOfMethodCallIgnored
                parent.mkdirs();
            }
            // Writing to a side file keeps partial data away from the final zip path. A .part left
            // by an earlier attempt is resumed by downloadOnce through a Range request.
            File partFile = new File(zipFile.getAbsolutePath() + ".part");
            download(zipUrl, partFile, new DownloadProgress() {
                @Override
                public void onBytes(long readBytes, long totalBytes) {
                    if (progress == null) {
                        return;
                    }
                    if (totalBytes > 0L) {
                        // Capped at 99 so that 100 is sent only after the file is in place. For
                        // example, 5,000,000 of 10,000,000 bytes gives 50.
                        int pct = (int) Math.min(99L, (readBytes * 100L) / totalBytes);
                        progress.onDownloadPercent(pct);
                        progress.onStatus(ctx.getString(R.string.progress_downloading_bundle_pct, pct));
                    } else {
                        progress.onDownloadPercent(0);
                        progress.onStatus(ctx.getString(
                                R.string.progress_downloading_bundle_size,
                                MarketDownloadCache.formatSize(readBytes)
                        ));
                    }
                }
            }, cancel);
            // Clears the target so the rename can replace it. If renameTo still fails, for example
            // across filesystems, the bytes are copied instead.
            if (zipFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                zipFile.delete();
            }
            if (!partFile.renameTo(zipFile)) {
                copyFile(partFile, zipFile);
                //noinspection ResultOfMethodCallIgnored
                partFile.delete();
            }
            if (progress != null) {
                progress.onDownloadPercent(100);
            }
        }

        // Checked again after the download or cache hit, so a cancel arriving now stops the
        // install before extraction or any script runs.
        if (cancel != null) {
            cancel.throwIfCancelled();
        }

        // Extraction, the script run and the store update all run while holding one shared lock.
        // Any other code that synchronizes on InstallGate.LOCK waits until this whole sequence
        // ends.
        synchronized (InstallGate.LOCK) {
            if (progress != null) {
                progress.onStatus(ctx.getString(R.string.progress_unpacking));
                progress.onDownloadPercent(-1);
            }
            // Wiped before unzipping so that files from an earlier extraction of the same slug and
            // version cannot survive.
            MarketDownloadCache.deleteRecursive(extractDir);
            unzip(zipFile, extractDir);

            File installScript = new File(extractDir, "scripts/install.gcpcmd");
            // Both scripts are checked before anything runs, so an install is only recorded when
            // its uninstall script is present as well.
            if (!installScript.isFile()) {
                throw new IllegalStateException(ctx.getString(R.string.err_no_install_script));
            }
            File uninstallScript = new File(extractDir, "scripts/uninstall.gcpcmd");
            if (!uninstallScript.isFile()) {
                throw new IllegalStateException(ctx.getString(R.string.err_no_uninstall_script));
            }

            if (progress != null) {
                progress.onStatus(ctx.getString(R.string.progress_installing));
                progress.onDownloadPercent(-1);
            }
            GcpcmdRunner.run(ctx, extractDir, installScript, new GcpcmdRunner.Listener() {
                @Override
                public void onLog(String level, String message) {
                    Log.i(TAG, "[" + level + "] " + message);
                    // Empty messages are not forwarded, so the shown status keeps the last line
                    // that had text.
                    if (progress != null && message != null && !message.isEmpty()) {
                        progress.onStatus(message);
                    }
                }

                @Override
                public void onProgress(int percent, String title) {
                    if (progress != null) {
                        String t = title != null ? title : ctx.getString(R.string.progress_installing);
                        progress.onStatus(ctx.getString(R.string.progress_installing_pct, t, percent));
                    }
                }
            });

            // A null package list is stored as an empty list, so entries written here never hold
            // null packages.
            List<String> pkgList = packages != null ? packages : new ArrayList<String>();
            BundleStore.Entry entry = new BundleStore.Entry(appId, slug, name, safeVersion, versionName, pkgList);
            // Reached only if GcpcmdRunner.run returned normally, so a script that throws leaves
            // the bundle unrecorded.
            BundleStore.markInstalled(ctx, entry, extractDir);
        }
    }

    static void uninstall(
            Context ctx,
            String slug,
            List<String> forcePackages,
            Progress progress
    ) throws Exception {
        BundleStore.Entry old = BundleStore.get(ctx, slug);
        // With no stored entry the version falls back to 1, the same floor install uses, when
        // trying to recover the script.
        int version = old != null ? old.versionCode : 1;
        File uninstallScript = BundleStore.uninstallScript(ctx, slug);
        // If the stored uninstall script is missing, BundleStore is asked to restore it for that
        // version before choosing a path.
        if (!uninstallScript.isFile()) {
            BundleStore.tryRecoverUninstallScript(ctx, slug, version);
            uninstallScript = BundleStore.uninstallScript(ctx, slug);
        }
        if (uninstallScript.isFile()) {
            File bundleDir = BundleStore.bundleDir(ctx, slug);
            if (progress != null) {
                progress.onStatus(ctx.getString(R.string.progress_removing_bundle));
            }
            GcpcmdRunner.run(ctx, bundleDir, uninstallScript, new GcpcmdRunner.Listener() {
                @Override
                public void onLog(String level, String message) {
                    Log.i(TAG, "[" + level + "] " + message);
                    // Unlike install, empty messages are passed on here; only null is filtered
                    // out.
                    if (progress != null && message != null) {
                        progress.onStatus(message);
                    }
                }

                @Override
                public void onProgress(int percent, String title) {
                    if (progress != null) {
                        String t = title != null ? title : ctx.getString(R.string.progress_removing);
                        progress.onStatus(ctx.getString(R.string.progress_installing_pct, t, percent));
                    }
                }
            });
        } else {
            // With no script, removal rests only on the package uninstall loop below.
            Log.w(TAG, "uninstall.gcpcmd missing for " + slug + " — PackageInstaller uninstall");
            if (progress != null) {
                progress.onStatus(ctx.getString(R.string.progress_removing_bundle_apps));
            }
        }

        // Recorded packages come first. Caller-given names are added only if they are non-empty
        // and not already listed, so an extra name is never uninstalled twice.
        List<String> toForceRemove = new ArrayList<String>();
        if (old != null && old.packages != null) {
            toForceRemove.addAll(old.packages);
        }
        if (forcePackages != null) {
            for (String p : forcePackages) {
                if (p != null && !p.isEmpty() && !toForceRemove.contains(p)) {
                    toForceRemove.add(p);
                }
            }
        }
        for (String pkg : toForceRemove) {
            if (pkg == null || pkg.isEmpty()) {
                continue;
            }
            try {
                // A failure for one package is logged and stops neither the remaining packages nor
                // markRemoved.
                AppUninstaller.uninstallAndWait(ctx, pkg, false, 120L);
                Log.i(TAG, "force uninstall " + pkg);
            } catch (Exception e) {
                Log.w(TAG, "force uninstall " + pkg, e);
            }
        }

        // The entry is cleared even if some package removals failed.
        BundleStore.markRemoved(ctx, slug);
    }

    static void uninstall(Context ctx, String slug, Progress progress) throws Exception {
        uninstall(ctx, slug, null, progress);
    }

    static void download(String urlStr, File dest) throws Exception {
        download(urlStr, dest, null, null);
    }

    static void download(String urlStr, File dest, DownloadProgress progress) throws Exception {
        download(urlStr, dest, progress, null);
    }

    static void download(String urlStr, File dest, final DownloadProgress progress, CancelSignal cancel) throws Exception {
        IOException lastIo = null;
        // Up to six attempts, and only IOExceptions are retried. A cancel, or any other exception
        // such as the HTTP-status error from downloadOnce, ends the loop at once.
        for (int attempt = 0; attempt < 6; attempt++) {
            if (cancel != null) {
                cancel.throwIfCancelled();
            }
            try {
                downloadOnce(urlStr, dest, progress, cancel);
                return;
            } catch (DownloadCancelledException e) {
                throw e;
            } catch (IOException e) {
                lastIo = e;
                if (cancel != null && cancel.isCancelled()) {
                    throw new DownloadCancelledException();
                }
                Log.w(TAG, "download attempt " + (attempt + 1) + " failed: " + e.getMessage());
                // exponential backoff: 800 ms doubling, capped at 16x
                long wait = Math.min(20000L, (1L << Math.min(attempt, 4)) * 800L);
                long slept = 0L;
                while (slept < wait) {
                    if (cancel != null) {
                        cancel.throwIfCancelled();
                    }
                    // Sleeping in slices of at most 200 ms lets a cancel be noticed within that
                    // time instead of after the whole wait.
                    long slice = Math.min(200L, wait - slept);
                    try {
                        Thread.sleep(slice);
                        slept += slice;
                    } catch (InterruptedException interrupted) {
                        // Restores the interrupt flag and gives up, rethrowing the last I/O error
                        // unless the signal reports cancelled.
                        Thread.currentThread().interrupt();
                        if (cancel != null && cancel.isCancelled()) {
                            throw new DownloadCancelledException();
                        }
                        throw lastIo;
                    }
                }
            }
        }
        if (lastIo != null) {
            throw lastIo;
        }
        throw new IllegalStateException("download failed");
    }

    private static void downloadOnce(
            String urlStr,
            File dest,
            final DownloadProgress progress,
            CancelSignal cancel
    ) throws Exception {
        if (cancel != null) {
            cancel.throwIfCancelled();
        }
        // An existing non-empty dest counts as bytes already fetched. For example, a
        // 3,000,000-byte part file sends "Range: bytes=3000000-".
        long done = (dest.isFile() && dest.length() > 0L) ? dest.length() : 0L;
        HttpURLConnection conn = MarketSsl.open(urlStr);
        conn.setConnectTimeout(15000);
        // With a 5 s read timeout, a stalled server raises an IOException, which download retries,
        // resuming from the bytes written so far.
        conn.setReadTimeout(5000);
        conn.setInstanceFollowRedirects(true);
        if (cancel != null) {
            // Attaching lets the cancel signal reach the live connection and thread; the finally
            // block detaches it on every exit path.
            cancel.attach(conn, Thread.currentThread());
        }
        try {
            if (done > 0L) {
                conn.setRequestProperty("Range", "bytes=" + done + "-");
            }
            if (cancel != null) {
                cancel.throwIfCancelled();
            }
            int code = conn.getResponseCode();
            if (cancel != null) {
                cancel.throwIfCancelled();
            }
            long total;
            boolean append;
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                append = true;
                // The total size comes after the '/' in Content-Range, so "bytes
                // 3000000-9999999/10000000" gives 10,000,000. Without that, done plus the
                // remaining Content-Length is used.
                total = parseContentRangeTotal(conn.getHeaderField("Content-Range"));
                if (total < 0L) {
                    long remain = conn.getContentLength();
                    if (remain > 0L) {
                        total = done + remain;
                    }
                }
            } else if (code >= 200 && code < 300) {
                // Any other 2xx reply carries the whole body, so the partial file is deleted and
                // counting restarts at zero.
                if (done > 0L) {
                    Log.i(TAG, "server ignored Range, restarting download");
                }
                append = false;
                total = conn.getContentLength();
                done = 0L;
                if (dest.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    dest.delete();
                }
            } else if (code == 416 && done > 0L) {
                if (progress != null) {
                    progress.onBytes(done, done);
                }
                return;
            } else {
                // This is not an IOException, so download does not retry it.
                throw new IllegalStateException("HTTP " + code);
            }

            InputStream in = new BufferedInputStream(conn.getInputStream());
            try {
                OutputStream out = new BufferedOutputStream(new FileOutputStream(dest, append));
                try {
                    byte[] buf = new byte[65536];
                    int n;
                    long lastReport = done;
                    while (true) {
                        if (cancel != null) {
                            cancel.throwIfCancelled();
                        }
                        try {
                            n = in.read(buf);
                        } catch (IOException readErr) {
                            if (cancel != null && cancel.isCancelled()) {
                                throw new DownloadCancelledException();
                            }
                            throw readErr;
                        }
                        if (n <= 0) {
                            break;
                        }
                        if (cancel != null) {
                            cancel.throwIfCancelled();
                        }
                        out.write(buf, 0, n);
                        done += n;
                        // Reports at most once per 64 KiB of new data, plus once when the known
                        // total is reached.
                        if (progress != null && (done - lastReport >= 65536L || (total > 0L && done >= total))) {
                            progress.onBytes(done, total);
                            lastReport = done;
                        }
                    }
                    out.flush();
                    if (cancel != null) {
                        cancel.throwIfCancelled();
                    }
                    if (progress != null) {
                        // When the total is unknown, the final report passes done as the total so
                        // listeners can show completion.
                        progress.onBytes(done, total > 0L ? total : done);
                    }
                    // A body that ends short of the announced size throws an IOException, so
                    // download retries and the next attempt resumes from the bytes already
                    // written.
                    if (total > 0L && done < total) {
                        throw new IOException("incomplete download: " + done + "/" + total);
                    }
                } finally {
                    out.close();
                }
            } finally {
                try {
                    in.close();
                } catch (Exception ignored) {
                    // best-effort close
                }
            }
        } finally {
            if (cancel != null) {
                cancel.detach(conn);
            }
            try {
                conn.disconnect();
            } catch (Exception ignored) {
                // best-effort disconnect
            }
        }
    }

    /**
     * Returns the number after the last '/'. It returns -1 when the header is missing, ends at the
     * slash, gives "*" for an unknown length, or does not parse.
     */
    private static long parseContentRangeTotal(String header) {
        if (header == null) {
            return -1L;
        }
        int slash = header.lastIndexOf('/');
        if (slash < 0 || slash + 1 >= header.length()) {
            return -1L;
        }
        String tail = header.substring(slash + 1).trim();
        if ("*".equals(tail)) {
            return -1L;
        }
        try {
            return Long.parseLong(tail);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    static void unzip(File zip, File dest) throws Exception {
        if (!dest.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dest.mkdirs();
        }
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
        try {
            byte[] buf = new byte[65536];
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                String name = e.getName();
                if (name == null || name.isEmpty()) {
                    continue;
                }
                // Backslashes become slashes and leading slashes are stripped, so
                // "/scripts/install.gcpcmd" lands at scripts/install.gcpcmd under dest.
                name = name.replace('\\', '/');
                while (name.startsWith("/")) {
                    name = name.substring(1);
                }
                // Any name containing "..", even a file name like "a..b", is skipped.
                if (name.isEmpty() || name.contains("..")) {
                    continue;
                }
                File out = new File(dest, name);
                String canonicalDest = dest.getCanonicalPath();
                String canonicalOut = out.getCanonicalPath();
                // Also skips entries whose canonical path falls outside dest, which includes paths
                // that leave it through symlinks already inside dest.
                if (!canonicalOut.startsWith(canonicalDest + File.separator)
                        && !canonicalOut.equals(canonicalDest)) {
                    Log.w(TAG, "skip zip-slip entry " + name);
                    continue;
                }
                // An entry counts as a directory either by its zip flag or by a trailing slash.
                if (e.isDirectory() || name.endsWith("/")) {
                    //noinspection ResultOfMethodCallIgnored
                    out.mkdirs();
                } else {
                    File parent = out.getParentFile();
                    if (parent != null) {
                        //noinspection ResultOfMethodCallIgnored
                        parent.mkdirs();
                    }
                    FileOutputStream fos = new FileOutputStream(out);
                    try {
                        int len;
                        while ((len = zin.read(buf)) > 0) {
                            fos.write(buf, 0, len);
                        }
                    } finally {
                        fos.close();
                    }
                    zin.closeEntry();
                }
            }
        } finally {
            zin.close();
        }
    }

    /**
     * Used when renameTo fails, and overwrites dest. If copying throws, the caller never reaches
     * the delete, so the part file stays.
     */
    private static void copyFile(File src, File dest) throws Exception {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dest);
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
