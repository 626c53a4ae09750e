/*
 * Tests for download, install and bundle rules below the UI. They cover resumable downloads from
 * the stub server, APK size checks, cancellation, gcpcmd script parsing, bundle records with their
 * uninstall scripts, the package-name gate of ConflictPurge, and licence sync with no device id.
 * Tests that need a server take its base from Screen.server(); other files go to temporary files
 * or the app cache dir.
 */
package com.telvora.market;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.telvora.license.GcpDeviceLicense;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallRulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Creates parent folders first so nested paths such as scripts/uninstall.gcpcmd can be written
     * in one call; returns the file for chaining.
     */
    private static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void downloadResumesAPartialFileAndFinishesAComplete() throws Exception {
        String url = Screen.server() + "/bundle/media-pack/4";
        // whole is a complete reference download; part is then cut to its first 100 bytes.
        File whole = File.createTempFile("whole", ".zip");
        BundleInstaller.download(url, whole);
        File part = File.createTempFile("part", ".zip");
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(Arrays.copyOf(Files.readAllBytes(whole.toPath()), 100));
        }
        List<Long> totals = new ArrayList<>();
        // Downloading into the partial file must finish it byte for byte. The last reported total
        // must equal the full length, so total counts the whole file, not just the resumed
        // remainder.
        BundleInstaller.download(url, part, (read, total) -> totals.add(total), null);
        assertArrayEquals(Files.readAllBytes(whole.toPath()), Files.readAllBytes(part.toPath()));
        assertEquals(Long.valueOf(whole.length()), totals.get(totals.size() - 1));
        // A third download onto a file that is already complete leaves its length unchanged.
        BundleInstaller.download(url, part);
        assertEquals(whole.length(), part.length());
    }

    @Test
    public void apkOfTheWrongSizeIsRejected() throws Exception {
        // Points the base URL at the stub server. installFromUrl is then given an expected size of
        // 10, which the real APK does not match.
        ctx.getSharedPreferences(MarketApi.PREFS, Context.MODE_PRIVATE).edit()
                .putString(MarketApi.PREF_BASE_URL, Screen.server()).commit();
        String url = Screen.server() + "/apk/com.telvora.sample.notes/3";
        try {
            MarketAppInstaller.installFromUrl(ctx, "com.telvora.sample.notes", 3, url, 10, null);
            fail();
        } catch (IOException e) {
            // The size check fails with "apk size mismatch", and neither the .part file nor a
            // cached APK is left behind.
            assertTrue(e.getMessage(), e.getMessage().startsWith("apk size mismatch"));
        }
        assertFalse(new File(MarketDownloadCache.appApk(ctx, "com.telvora.sample.notes", 3) + ".part").exists());
        assertFalse(MarketDownloadCache.hasAppApk(ctx, "com.telvora.sample.notes", 3));
        try {
            // An empty URL fails earlier with IllegalStateException carrying the
            // err_no_download_url text.
            MarketAppInstaller.installFromUrl(ctx, "com.example.none", 1, "", 0, null);
            fail();
        } catch (IllegalStateException e) {
            assertEquals(ctx.getString(R.string.err_no_download_url), e.getMessage());
        }
    }

    @Test
    public void aCancelledSignalStopsTheDownload() throws Exception {
        // Cancelled before the call, so the download throws DownloadCancelledException and the
        // signal stays cancelled.
        CancelSignal cancel = new CancelSignal();
        cancel.cancel();
        try {
            BundleInstaller.download(Screen.server() + "/bundle/media-pack/4", File.createTempFile("cancel", ".zip"), null, cancel);
            fail();
        } catch (DownloadCancelledException expected) {
            assertTrue(cancel.isCancelled());
        }
    }

    @Test
    public void gcpcmdScriptsReportLogsAndProgressAndRejectMissingFiles() throws Exception {
        File dir = new File(ctx.getCacheDir(), "pkg");
        // One JSON object per line. The comment line, the unknown type and the shell line raise no
        // callback; only log and progress lines are reported, in file order.
        File ok = write(new File(dir, "ok.gcpcmd"), "# comment\n"
                + "{\"type\":\"log\",\"level\":\"warn\",\"message\":\"hello\"}\n"
                + "{\"type\":\"progress\",\"percent\":40,\"message\":\"step\"}\n"
                + "{\"type\":\"log\",\"level\":\"info\",\"message\":\"line 1\\nline 2\\t\\u00bd\"}\n"
                + "{\"type\":\"unknown\"}\n"
                + "{\"type\":\"shell\",\"command\":\"rm -f /data/local/tmp/x\"}\n");
        List<String> seen = new ArrayList<>();
        GcpcmdRunner.Listener listener = new GcpcmdRunner.Listener() {
            @Override
            public void onProgress(int percent, String message) {
                seen.add(percent + " " + message);
            }

            @Override
            public void onLog(String level, String message) {
                seen.add(level + " " + message);
            }
        };
        GcpcmdRunner.run(ctx, dir, ok, listener);
        // JSON escapes in a message reach the listener decoded.
        assertEquals(Arrays.asList("warn hello", "40 step", "info line 1\nline 2\t\u00bd"), seen);
        // A push whose local file is not in dir throws IllegalStateException naming that file.
        File bad = write(new File(dir, "bad.gcpcmd"), "{\"type\":\"push\",\"local\":\"no.apk\",\"remote\":\"/data/local/tmp/no.apk\"}\n");
        try {
            GcpcmdRunner.run(ctx, dir, bad, listener);
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("no.apk"));
        }
    }

    @Test
    public void bundleRecordsKeepTheUninstallScriptUntilRemoved() throws Exception {
        File extracted = new File(ctx.getCacheDir(), "extracted");
        // Both records below share this extracted dir, and each keeps its own copy of
        // scripts/uninstall.gcpcmd under its slug.
        write(new File(extracted, "scripts/uninstall.gcpcmd"), "{\"type\":\"log\",\"message\":\"bye\"}\n");
        BundleStore.markInstalled(ctx, new BundleStore.Entry(9, "kit", "Kit", 3, "3.0", Arrays.asList("com.example.k")), extracted);
        BundleStore.markInstalled(ctx, new BundleStore.Entry(10, "kit/extra", "Kit extra", 1, "1.0", Arrays.asList("com.example.e")), extracted);
        BundleStore.Entry e = BundleStore.get(ctx, "kit");
        assertEquals(3, e.versionCode);
        assertEquals(Arrays.asList("com.example.k"), e.packages);
        assertTrue(BundleStore.uninstallScript(ctx, "kit").isFile());
        // Removing "kit" drops its record but leaves "kit/extra" and its script, so slugs are
        // matched exactly, not by prefix.
        BundleInstaller.uninstall(ctx, "kit", null);
        assertNull(BundleStore.get(ctx, "kit"));
        assertTrue(BundleStore.uninstallScript(ctx, "kit/extra").isFile());
    }

    @Test
    public void conflictPurgeTakesOnlySafePackageNamesAndRemovesThePackage() throws Exception {
        // A name with no dot, one with an empty segment and one with shell characters each throw
        // IllegalArgumentException.
        for (String bad : new String[] {"app", "com..x", "com.x; rm -rf /"}) {
            try {
                ConflictPurge.purge(ctx, bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                // rejected before any command runs
            }
        }
        Screen.preinstall("com.example.old", 1);
        // The purge runs on its own thread while the test polls for it to end. Unlike uninstall
        // with kept data, it leaves the package manager with no record of the package.
        Thread purge = new Thread(() -> {
            try {
                ConflictPurge.purge(ctx, "com.example.old");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        purge.start();
        Screen.waitFor(() -> !purge.isAlive());
        assertFalse(AppUninstaller.isKnownToPm(ctx, "com.example.old"));
    }

    @Test
    public void licenceSyncWritesNothingWithoutADeviceId() {
        // With no device id, sync with false reports NONE and sync with true reports FAILED;
        // neither makes the device licensed.
        assertEquals("", GcpDeviceLicense.resolveDeviceId(ctx));
        assertEquals(GcpDeviceLicense.SyncResult.NONE, GcpDeviceLicense.syncWithServerPro(ctx, false));
        assertEquals(GcpDeviceLicense.SyncResult.FAILED, GcpDeviceLicense.syncWithServerPro(ctx, true));
        assertFalse(GcpDeviceLicense.isLicensed(ctx));
    }
}
