/*
 * UI tests for the device tabs of MarketActivity: installed apps, USB APKs and boost. Each test
 * clicks through the started activity with no market server reachable. Work finishes off the main
 * flow, so assertions wait on polled conditions or dialogs. The command-state file is deleted
 * before each test so dexopt states left by an earlier test are not read.
 */
package com.telvora.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telvora.stubs.MarketServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceTabsTest {
    /**
     * Loopback base URL the tests treat as having no market server; the tabs under test work from
     * device state.
     */
    private static final String NO_SERVER = "http://127.0.0.1:9";

    @Before
    public void freshCmdState() {
        // Runs before each test so DexOptTool starts from an absent state file.
        new File(System.getenv("TELVORA_CMD_STATE")).delete();
    }

    /**
     * Asks the adapter for a new row view at position with no recycled view, so a row can be
     * inspected and clicked directly.
     */
    private static View listRow(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void installedTabListsUserAppsAndUninstallsOne() throws Exception {
        Screen.preinstall("com.example.maps", 5);
        MarketActivity a = Screen.start(NO_SERVER);
        a.findViewById(R.id.nav_installed).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.panel_installed).getVisibility());
        ListView list = a.findViewById(R.id.installed_list);
        Screen.waitFor(() -> list.getAdapter().getCount() == 1);
        View row = listRow(list, 0);
        assertEquals("com.example.maps · vv5", ((TextView) row.findViewById(R.id.app_meta)).getText().toString());
        // Uninstall asks for confirmation and then shows a success dialog naming the package.
        // Afterwards the version reads -1 and the list switches to its empty message.
        row.findViewById(R.id.btn_row_uninstall).performClick();
        Screen.dialog(a.getString(R.string.uninstall_title)).findViewById(R.id.dialog_ok).performClick();
        Dialog done = Screen.dialog(a.getString(R.string.uninstall_ok_title));
        assertEquals(a.getString(R.string.uninstall_ok, "com.example.maps"), Screen.message(done));
        assertEquals(-1, MarketApi.localVersionCode(a, "com.example.maps"));
        Screen.waitFor(() -> Screen.text(a, R.id.installed_status).equals(a.getString(R.string.installed_empty)));
    }

    @Test
    public void usbTabInstallsAnApkFromRemovableStorageAndAPickedOne() throws Exception {
        File root = new File("/mnt/usb");
        // Same real /mnt/usb root the scanner looks at; made limits cleanup to a root this test
        // created.
        boolean made = root.mkdirs();
        File apk = new File(root, "apps/radio.apk");
        try {
            MarketActivity a = Screen.start(NO_SERVER);
            a.findViewById(R.id.nav_usb).performClick();
            // Before any APK exists the tab reports status_empty.
            Screen.waitFor(() -> Screen.text(a, R.id.status).equals(a.getString(R.string.status_empty)));
            apk.getParentFile().mkdirs();
            // Builds a real APK from stub sources and copies it to /mnt/usb/apps, one level below
            // the root, within the scan depth.
            Files.copy(MarketServer.buildApk(new File("stubs/data/apps/radio"),
                    Files.createTempDirectory("apk").toFile()).toPath(), apk.toPath());
            // The manifest must register exactly one receiver for this mounted intent. Calling
            // onReceive directly then triggers the rescan that finds the APK.
            Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(root));
            assertEquals(1, a.getPackageManager().queryBroadcastReceivers(mounted, 0).size());
            new UsbMountReceiver().onReceive(a, mounted);
            ListView list = a.findViewById(R.id.apk_list);
            Screen.waitFor(() -> Screen.text(a, R.id.status).equals(a.getString(R.string.status_found, 1)));
            assertTrue(Screen.text(a, R.id.usb_info).contains("/mnt/usb"));
            assertEquals("radio.apk", ((TextView) listRow(list, 0).findViewById(R.id.apk_name)).getText().toString());

            // Install with no row selected only sets status_need_select; after row 0 is selected,
            // it installs version 2.
            a.findViewById(R.id.btn_apk_install).performClick();
            assertEquals(a.getString(R.string.status_need_select), Screen.text(a, R.id.status));
            list.performItemClick(listRow(list, 0), 0, 0);
            a.findViewById(R.id.btn_apk_install).performClick();
            Screen.waitFor(() -> Screen.text(a, R.id.status).equals(a.getString(R.string.status_success)));
            assertEquals(2, MarketApi.localVersionCode(a, "com.telvora.sample.radio"));

            // Removes the package so the file-picker path can be seen installing it again.
            shadowOf(a.getPackageManager()).removePackage("com.telvora.sample.radio");
            a.findViewById(R.id.btn_pick).performClick();
            // The picker uses ACTION_OPEN_DOCUMENT. The result is fed back as a file URI to the
            // same APK, which installs version 2 again.
            Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
            shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(apk)));
            Screen.waitFor(() -> Screen.text(a, R.id.status).equals(a.getString(R.string.status_success)));
            assertEquals(2, MarketApi.localVersionCode(a, "com.telvora.sample.radio"));
        } finally {
            apk.delete();
            apk.getParentFile().delete();
            if (made) root.delete();
        }
    }

    @Test
    public void boostTabCompilesOneAllAndRollsBack() throws Exception {
        // Three fresh apps not yet compiled, so the badge reads 3 and the first row shows
        // boost_state_need.
        Screen.preinstall("com.example.alpha", 1);
        Screen.preinstall("com.example.beta", 1);
        Screen.preinstall("com.example.gamma", 1);
        MarketActivity a = Screen.start(NO_SERVER);
        a.findViewById(R.id.nav_boost).performClick();
        ListView list = a.findViewById(R.id.boost_list);
        Screen.waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("3", Screen.text(a, R.id.nav_boost_badge));
        View first = listRow(list, 0);
        assertEquals(a.getString(R.string.boost_state_need),
                ((TextView) first.findViewById(R.id.boost_state)).getText().toString());

        // Boosting one row toasts success for alpha, drops the badge to 2 and leaves alpha at
        // STATUS_SPEED.
        first.findViewById(R.id.btn_boost).performClick();
        Screen.waitFor(() -> a.getString(R.string.boost_job_ok, "com.example.alpha").equals(ShadowToast.getTextOfLatestToast()));
        Screen.waitFor(() -> "2".equals(Screen.text(a, R.id.nav_boost_badge)));
        assertEquals(DexOptTool.STATUS_SPEED, DexOptTool.status("com.example.alpha"));

        // Boost-all runs after confirmation; the badge is hidden once no app is left to compile.
        a.findViewById(R.id.btn_boost_all).performClick();
        Screen.dialog(a.getString(R.string.boost_confirm_all_title)).findViewById(R.id.dialog_ok).performClick();
        Screen.waitFor(() -> a.findViewById(R.id.nav_boost_badge).getVisibility() == View.GONE);
        assertEquals(DexOptTool.STATUS_SPEED, DexOptTool.status("com.example.gamma"));

        ((android.widget.CheckBox) a.findViewById(R.id.boost_show_all)).setChecked(true);
        // Show-all brings compiled apps back into the list, so all three rows return; the reset
        // below acts on beta, which is row 1.
        Screen.waitFor(() -> list.getAdapter().getCount() == 3);
        listRow(list, 1).performClick();
        // Reset is confirmed in a dialog and rolls beta back to "verify", the state an uncompiled
        // package reads.
        a.findViewById(R.id.btn_boost_reset).performClick();
        Screen.dialog(a.getString(R.string.btn_boost_reset)).findViewById(R.id.dialog_ok).performClick();
        Screen.waitFor(() -> a.getString(R.string.boost_rollback_ok, "com.example.beta").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("verify", DexOptTool.status("com.example.beta"));
    }
}
