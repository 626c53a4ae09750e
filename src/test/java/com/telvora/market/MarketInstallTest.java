/*
 * End-to-end tests of MarketActivity against the stub market server. Catalog rows are found by
 * title through the Screen helpers and tapped, then the dialogs, toasts, row labels and installed
 * versions that follow are checked. Installs finish asynchronously, so each test waits on a dialog
 * or a polled condition before reading device state. The DeviceInstaller stub flags that a test
 * sets are reset in finally so later tests get default device behaviour.
 */
package com.telvora.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.telvora.stubs.DeviceInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketInstallTest {

    @Test
    public void installsAnAppWithProgressAndThenShowsItInstalled() throws Exception {
        // The jobs bar is visible while the install runs and gone once the row shows
        // btn_installed; notes ends at version 3.
        MarketActivity a = Screen.start(Screen.server());
        Screen.tapAction(a, "Road Notes");
        assertEquals(View.VISIBLE, a.findViewById(R.id.jobs_bar).getVisibility());
        Dialog done = Screen.dialog(a.getString(R.string.install_ok_title));
        assertEquals(a.getString(R.string.market_app_installed, "Road Notes"), Screen.message(done));
        assertEquals(3, MarketApi.localVersionCode(a, "com.telvora.sample.notes"));
        Screen.waitFor(() -> Screen.action(a, "Road Notes").equals(a.getString(R.string.btn_installed)));
        assertEquals(View.GONE, a.findViewById(R.id.jobs_bar).getVisibility());
    }

    @Test
    public void installsOnceTheUserConfirmsWhereTheDeviceAsks() throws Exception {
        MarketActivity a = Screen.start(Screen.server());
        // Makes the stub device ask for confirmation. The install then waits on a CONFIRM_INSTALL
        // activity with nothing installed until confirm() is called, after which radio reaches 2.
        DeviceInstaller.askToConfirm = true;
        try {
            Screen.tapAction(a, "Radio");
            Screen.waitFor(() -> {
                Intent started = shadowOf(a.getApplication()).peekNextStartedActivity();
                return started != null && "android.content.pm.action.CONFIRM_INSTALL".equals(started.getAction());
            });
            assertEquals(-1, MarketApi.localVersionCode(a, "com.telvora.sample.radio"));
            DeviceInstaller.confirm();
        } finally {
            DeviceInstaller.askToConfirm = false;
        }
        Screen.dialog(a.getString(R.string.install_ok_title));
        assertEquals(2, MarketApi.localVersionCode(a, "com.telvora.sample.radio"));
    }

    @Test
    public void tappingARunningDownloadCancelsIt() throws Exception {
        MarketActivity a = Screen.start(Screen.server());
        // Listens on a free loopback port with a backlog of 1 but never replies. The download
        // stays at 0% and the row shows the tap-to-cancel label, so a second tap cancels it. The
        // socket is closed at the end of the try block.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            a.getSharedPreferences(MarketApi.PREFS, android.content.Context.MODE_PRIVATE).edit()
                    .putString(MarketApi.PREF_BASE_URL, "http://127.0.0.1:" + silent.getLocalPort()).commit();
            Screen.tapAction(a, "Radio");
            Screen.waitFor(() -> Screen.action(a, "Radio").equals(a.getString(R.string.market_download_tap_cancel, 0)));
            Screen.tapAction(a, "Radio");
            Screen.waitFor(() -> a.getString(R.string.market_download_cancelled).equals(ShadowToast.getTextOfLatestToast()));
        }
        // After cancellation the jobs bar is hidden and radio is still not installed.
        assertEquals(View.GONE, a.findViewById(R.id.jobs_bar).getVisibility());
        assertEquals(-1, MarketApi.localVersionCode(a, "com.telvora.sample.radio"));
    }

    @Test
    public void updatesAndDowngradesFollowTheInstalledVersion() throws Exception {
        MarketActivity a0 = Screen.start(Screen.server());
        Screen.preinstall("com.telvora.sample.radio", 1);
        Screen.preinstall("com.telvora.sample.notes", 9);
        // Preinstalled versions are set before this activity starts. Radio at 1 is below the
        // catalog's 2, so it offers an update; notes at 9 is above 3, so it offers a downgrade,
        // and tapping it installs 3.
        MarketActivity a = Screen.start(Screen.server());
        assertEquals(a.getString(R.string.btn_update), Screen.action(a, "Radio"));
        assertEquals(a.getString(R.string.btn_downgrade), Screen.action(a, "Road Notes"));
        Screen.tapAction(a, "Road Notes");
        Screen.dialog(a.getString(R.string.install_ok_title));
        assertEquals(3, MarketApi.localVersionCode(a, "com.telvora.sample.notes"));
    }

    @Test
    public void signatureConflictRemovesTheOldPackageAndRetries() throws Exception {
        MarketActivity a0 = Screen.start(Screen.server());
        Screen.preinstall("com.telvora.sample.radio", 1);
        // A different signer for radio triggers the conflict dialog naming the package. Confirming
        // removes the old package and retries, ending at version 2.
        DeviceInstaller.setSigner("com.telvora.sample.radio", "another-key");
        MarketActivity a = Screen.start(Screen.server());
        Screen.tapAction(a, "Radio");
        Dialog conflict = Screen.dialog(a.getString(R.string.conflict_title));
        assertEquals(a.getString(R.string.conflict_message, "com.telvora.sample.radio"), Screen.message(conflict));
        conflict.findViewById(R.id.dialog_ok).performClick();
        Dialog done = Screen.dialog(a.getString(R.string.install_ok_title));
        assertEquals(a.getString(R.string.market_app_installed, "Radio"), Screen.message(done));
        assertEquals(2, MarketApi.localVersionCode(a, "com.telvora.sample.radio"));
    }

    @Test
    public void installsAndRemovesABundle() throws Exception {
        // The bundle installs at versionCode 4 and brings player at version 1. Its row then offers
        // removal, which asks first and then clears both the record and player.
        MarketActivity a = Screen.start(Screen.server());
        Screen.tapAction(a, "Media pack");
        Dialog done = Screen.dialog(a.getString(R.string.install_ok_title));
        assertEquals(a.getString(R.string.market_bundle_installed, "Media pack"), Screen.message(done));
        assertEquals(4, BundleStore.get(a, "media-pack").versionCode);
        assertEquals(1, MarketApi.localVersionCode(a, "com.telvora.sample.player"));
        done.findViewById(R.id.dialog_ok).performClick();

        Screen.waitFor(() -> Screen.action(a, "Media pack").equals(a.getString(R.string.btn_remove_bundle)));
        Screen.tapAction(a, "Media pack");
        Dialog ask = Screen.dialog(a.getString(R.string.market_bundle_uninstall_title));
        ask.findViewById(R.id.dialog_ok).performClick();
        Dialog removed = Screen.dialog(a.getString(R.string.install_ok_title));
        assertEquals(a.getString(R.string.market_bundle_removed, "Media pack"), Screen.message(removed));
        assertFalse(BundleStore.isInstalled(a, "media-pack"));
        assertEquals(-1, MarketApi.localVersionCode(a, "com.telvora.sample.player"));
    }

    @Test
    public void proItemsStayLockedAndSayWhy() throws Exception {
        // With no licence the pill shows pro_no. Tapping the locked item toasts and opens a dialog
        // titled with the item, whose message is one of the two locked hints, and nothing is
        // installed.
        MarketActivity a = Screen.start(Screen.server());
        assertEquals(a.getString(R.string.pro_no), Screen.text(a, R.id.pro_pill));
        Screen.tapAction(a, "Dashcam Pro");
        assertEquals(a.getString(R.string.market_locked_toast, "Dashcam Pro"), ShadowToast.getTextOfLatestToast());
        Dialog why = Screen.dialog("Dashcam Pro");
        assertTrue(Screen.message(why).equals(a.getString(R.string.pro_locked_hint))
                || Screen.message(why).equals(a.getString(R.string.pro_locked_device_unknown)));
        assertEquals(-1, MarketApi.localVersionCode(a, "com.telvora.sample.dashcam"));
    }

    @Test
    public void offersANewerBuildOfTheMarketItself() throws Exception {
        // The stub server offers market build 1.1. Accepting installs versionCode 2 of the
        // activity's own package.
        MarketActivity a = Screen.start(Screen.server());
        Dialog offer = Screen.dialog(a.getString(R.string.market_self_update_title));
        assertEquals(a.getString(R.string.market_self_update_message, "1.1"), Screen.message(offer));
        offer.findViewById(R.id.dialog_ok).performClick();
        Screen.dialog(a.getString(R.string.install_ok_title));
        assertEquals(2, MarketApi.localVersionCode(a, a.getPackageName()));
    }

    @Test
    public void downloadCacheShowsItsSizeAndClears() throws Exception {
        MarketActivity a = Screen.start(Screen.server());
        // Clearing an empty cache only toasts market_cache_empty and opens no dialog.
        a.findViewById(R.id.btn_clear_cache).performClick();
        assertEquals(a.getString(R.string.market_cache_empty), ShadowToast.getTextOfLatestToast());
        Screen.tapAction(a, "Road Notes");
        Screen.dialog(a.getString(R.string.install_ok_title));
        // After one install, the info line shows the formatted total. Clearing it after
        // confirmation brings the total to 0, and the toast reports the freed size.
        String size = MarketDownloadCache.formatSize(MarketDownloadCache.totalBytes(a));
        assertEquals(a.getString(R.string.market_cache_info, size), Screen.text(a, R.id.market_cache_info));
        a.findViewById(R.id.btn_clear_cache).performClick();
        Screen.dialog(a.getString(R.string.market_cache_clear_title)).findViewById(R.id.dialog_ok).performClick();
        assertEquals(0, MarketDownloadCache.totalBytes(a));
        assertEquals(a.getString(R.string.market_cache_cleared, size), ShadowToast.getTextOfLatestToast());
    }
}
