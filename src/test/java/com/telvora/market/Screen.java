/*
 * Static helpers shared by the market tests. server() starts one catalog server on a free port the
 * first time it is called and reuses it for every later call in the JVM. start and waitFor hand
 * off to StartMarket, which stores the base URL in the app's settings and pumps the main looper
 * until a condition holds. Lookups by title build row views through the grid's adapter, so clicks
 * on them run the listeners the adapter bound.
 */
package com.telvora.market;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.telvora.stubs.MarketServer;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/** Test helper: the server stand-in, the activity started against it, and waiting on the UI thread. */
final class Screen {
    private static MarketServer server;
    private static String base;

    private Screen() {
    }

    /**
     * Synchronized so concurrent callers start a single server. Port 0 lets the system pick a free
     * port, and the returned base URL carries it.
     */
    static synchronized String server() throws Exception {
        if (server == null) {
            server = new MarketServer(new File("stubs/data"));
            base = server.start(0);
        }
        return base;
    }

    static MarketActivity start(String baseUrl) {
        return StartMarket.launch(baseUrl);
    }

    static void waitFor(BooleanSupplier done) {
        StartMarket.idleUntil(done);
    }

    /** Installs a user app on the device as the system would have (no signer recorded). */
    static void preinstall(String pkg, int versionCode) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.versionName = "v" + versionCode;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // The source path and versionName follow the same pattern the install path in
        // DeviceInstaller writes.
        info.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Waits for a dialog whose title is the given text, and returns it. */
    static Dialog dialog(String title) {
        // The title check matters because getLatestDialog may still return an earlier dialog until
        // the expected one is showing.
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.dialog_title) != null
                    && ((TextView) d.findViewById(R.id.dialog_title)).getText().toString().equals(title);
        });
        return ShadowDialog.getLatestDialog();
    }

    static String message(Dialog d) {
        return ((TextView) d.findViewById(R.id.dialog_message)).getText().toString();
    }

    static void tapAction(MarketActivity a, String title) {
        row(a, title).findViewById(R.id.btn_market_action).performClick();
    }

    static String action(MarketActivity a, String title) {
        return ((TextView) row(a, title).findViewById(R.id.btn_market_action)).getText().toString();
    }

    static String text(MarketActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The row views of the market grid, laid out. */
    static View row(MarketActivity a, String title) {
        GridView grid = a.findViewById(R.id.market_list);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a new row on each call. The returned
            // view is therefore never the one attached to the grid.
            View row = grid.getAdapter().getView(i, null, grid);
            if (((TextView) row.findViewById(R.id.market_name)).getText().toString().equals(title)) return row;
        }
        // With no matching title the result is null, so action and tapAction then throw
        // NullPointerException.
        return null;
    }
}
