/*
 * Robolectric tests for device-facing helpers. They cover which media-mounted intents count as
 * removable storage, the depth-limited APK scan of USB roots, uninstall with and without kept
 * data, the receiver that turns install and uninstall results into screen updates, and the dexopt
 * status reader and boost queue. The dexopt tests write "package state" lines into the file named
 * by the command-state environment variable before calling DexOptTool.init, so the tool reads
 * those lines as device output; states it changes later are read back in the same test.
 */
package com.telvora.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;

import com.telvora.stubs.DeviceInstaller;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void onlyRemovableMountsAreForwarded() {
        // An intent with no data counts as removable. Of the paths, /storage/<volume-id> and
        // /mnt/media_rw mounts pass, while emulated internal storage and /data/media do not.
        assertTrue(UsbMountReceiver.isRemovableMount(new Intent(Intent.ACTION_MEDIA_MOUNTED)));
        assertTrue(UsbMountReceiver.isRemovableMount(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/ABCD-1234"))));
        assertTrue(UsbMountReceiver.isRemovableMount(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/media_rw/usb1"))));
        assertFalse(UsbMountReceiver.isRemovableMount(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/emulated/0"))));
        assertFalse(UsbMountReceiver.isRemovableMount(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///data/media"))));
    }

    @Test
    public void usbScanSearchesFourLevelsBelowARootAndSkipsHiddenFolders() throws Exception {
        // Uses the real path /mnt/usb so that findUsbRoots picks it up. made records whether the
        // test created it, so cleanup removes the root only in that case.
        File root = new File("/mnt/usb");
        boolean made = root.mkdirs();
        // deep sits four folders below root (t1 to t4) and should be scanned; tooDeep is a fifth
        // level down and should not be.
        File deep = new File(root, "t1/t2/t3/t4");
        File tooDeep = new File(deep, "t5");
        File hidden = new File(root, ".hidden");
        try {
            tooDeep.mkdirs();
            hidden.mkdirs();
            Files.write(new File(deep, "deep.apk").toPath(), new byte[] {1});
            Files.write(new File(tooDeep, "too-deep.apk").toPath(), new byte[] {1});
            Files.write(new File(hidden, "hidden.apk").toPath(), new byte[] {1});
            // A non-APK file at the root, which the scan is expected to ignore.
            Files.write(new File(root, "notes.txt").toPath(), new byte[] {1});
            assertTrue(UsbApkScanner.findUsbRoots().contains(root));
            List<UsbApkScanner.ApkItem> found = UsbApkScanner.scan();
            // Of the three APKs only deep.apk is expected: too-deep.apk is one level past the
            // limit and hidden.apk sits under a dot folder.
            assertEquals(1, found.size());
            assertEquals("deep.apk", found.get(0).displayName);
        } finally {
            new File(tooDeep, "too-deep.apk").delete();
            new File(deep, "deep.apk").delete();
            new File(hidden, "hidden.apk").delete();
            new File(root, "notes.txt").delete();
            // Walks up from t5 to t1 deleting each folder once it is empty, and stops at root so a
            // pre-existing /mnt/usb survives.
            for (File f = tooDeep; !f.equals(root); f = f.getParentFile()) f.delete();
            hidden.delete();
            if (made) root.delete();
        }
    }

    @Test
    public void uninstallChecksPresenceAndKeepsTheRecordWithData() throws Exception {
        // Uninstalling a package that is not present reports true at once.
        assertTrue(AppUninstaller.uninstallAndWait(ctx, "com.example.absent", false, 5));
        Screen.preinstall("com.example.kept", 1);
        // With the stub refusing delete flags, a keep-data uninstall is expected to throw
        // IllegalStateException and leave the app installed. The flag is reset in finally so later
        // tests get the normal stub.
        DeviceInstaller.deleteFlagsRefused = true;
        try {
            AppUninstaller.uninstall(ctx, "com.example.kept", true);
            fail();
        } catch (IllegalStateException expected) {
        } finally {
            DeviceInstaller.deleteFlagsRefused = false;
        }
        assertTrue(AppUninstaller.isInstalledAnyUser(ctx, "com.example.kept"));
        // The second attempt runs on its own thread while the test polls for it to end. Afterwards
        // the app is installed for no user, yet the package manager still knows it, because its
        // data was kept.
        Thread t = new Thread(() -> {
            try {
                AppUninstaller.uninstall(ctx, "com.example.kept", true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        t.start();
        Screen.waitFor(() -> !t.isAlive());
        assertFalse(AppUninstaller.isInstalledAnyUser(ctx, "com.example.kept"));
        assertTrue(AppUninstaller.isKnownToPm(ctx, "com.example.kept"));
    }

    @Test
    public void installReceiverReportsEachStatusToTheScreen() throws Exception {
        // Started against an address with no market server, so only the receiver's broadcasts
        // change the status line.
        MarketActivity a = Screen.start("http://127.0.0.1:9");
        InstallReceiver receiver = new InstallReceiver();
        receiver.onReceive(ctx, new Intent(ApkInstaller.ACTION_INSTALL_RESULT)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_INVALID_APK"));
        // A failed install puts the system message inside status_failed. Updates reach the view
        // asynchronously, hence the polling.
        Screen.waitFor(() -> Screen.text(a, R.id.status).equals(
                a.getString(R.string.status_failed, "INSTALL_FAILED_INVALID_APK")));
        receiver.onReceive(ctx, new Intent(ApkInstaller.ACTION_INSTALL_RESULT)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        Screen.waitFor(() -> Screen.text(a, R.id.status).equals(a.getString(R.string.status_success)));
        // An uninstall failure is shown as a toast carrying the raw message, and the status line
        // keeps the last install result.
        receiver.onReceive(ctx, new Intent(AppUninstaller.ACTION_UNINSTALL_RESULT)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "DELETE_FAILED"));
        Screen.waitFor(() -> "DELETE_FAILED".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(a.getString(R.string.status_success), Screen.text(a, R.id.status));
    }

    @Test
    public void dexoptStatesAreReadFromTheDeviceOutput() throws Exception {
        // Each line names a package and its current compiler state.
        File state = new File(System.getenv("TELVORA_CMD_STATE"));
        Files.write(state.toPath(), "com.example.p speed-profile\ncom.example.s speed\n".getBytes("UTF-8"));
        DexOptTool.init(ctx);
        Map<String, String> states = DexOptTool.statuses(java.util.Arrays.asList(
                "com.example.p", "com.example.s", "com.example.n", "bad name", null));
        assertEquals("speed-profile", states.get("com.example.p"));
        assertEquals("speed", states.get("com.example.s"));
        // A package missing from the file reads as "verify". An invalid name is kept as a key
        // mapped to null, and the null input adds no key, so five inputs give four entries.
        assertEquals("verify", states.get("com.example.n"));
        assertTrue(states.containsKey("bad name"));
        assertNull(states.get("bad name"));
        assertEquals(4, states.size());
        assertNull(DexOptTool.status("bad name"));
        // Compiling the invalid name "x" fails. Compiling with a null filter succeeds and leaves
        // com.example.n at "speed".
        assertFalse(DexOptTool.compile("x", "speed").ok);
        DexOptTool.CompileResult r = DexOptTool.compile("com.example.n", null);
        assertTrue(r.output, r.ok);
        assertEquals("speed", DexOptTool.status("com.example.n"));
    }

    @Test
    public void boostQueueCountsAlreadyCompiledAppsAsDoneWithoutCompiling() throws Exception {
        File state = new File(System.getenv("TELVORA_CMD_STATE"));
        // Only com.example.s starts already at speed.
        Files.write(state.toPath(), "com.example.s speed\n".getBytes("UTF-8"));
        DexOptTool.init(ctx);
        // finished holds the ok, failed and skipped counts plus a done flag set by
        // onQueueFinished. It and jobs are written by listener callbacks and read only after the
        // wait.
        final int[] finished = new int[4];
        final StringBuilder jobs = new StringBuilder();
        BoostQueue.get().setListener(new BoostQueue.Listener() {
            @Override
            public void onQueueProgress(int done, int total, String packageName, String label) {
                jobs.append("progress ").append(packageName).append(';');
            }

            @Override
            public void onJobFinished(String packageName, String label, boolean ok, boolean rollback,
                    String status, long seconds, String output) {
                jobs.append(packageName).append(' ').append(ok).append(' ').append(status).append(';');
            }

            @Override
            public void onQueueFinished(int ok, int failed, int skipped) {
                finished[0] = ok;
                finished[1] = failed;
                finished[2] = skipped;
                finished[3] = 1;
            }
        });
        // Three names are queued. s is already at speed, so it is reported done with no progress
        // event and no compile. v gets a progress event and is then compiled. "bad" appears in
        // neither callback. That gives 2 ok and 0 failed.
        BoostQueue.get().enqueueAll(java.util.Arrays.asList("com.example.s", "com.example.v", "bad"), null);
        Screen.waitFor(() -> finished[3] == 1);
        assertEquals(2, finished[0]);
        assertEquals(0, finished[1]);
        assertEquals("com.example.s true speed;progress com.example.v;com.example.v true speed;", jobs.toString());
        // Clears the listener on the shared queue instance so it does not outlive this test.
        BoostQueue.get().setListener(null);
    }
}
