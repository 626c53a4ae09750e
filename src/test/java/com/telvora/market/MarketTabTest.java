/*
 * Robolectric tests of the market screen in MarketActivity. Each test starts the activity through
 * Screen, either against the shared local catalog server or against NO_SERVER, and waits until the
 * status leaves its loading text. The tests then check the status line, row buttons, category
 * filtering, the details dialog, the zoom level kept in settings, and the device language. The
 * offline test writes a cached APK and a saved catalog into app storage before it starts the
 * activity a second time, so that second start reads them instead of the network.
 */
package com.telvora.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvora.stubs.MarketServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MarketTabTest {
    /**
     * A loopback address on a port where connections are expected to fail, so the activity takes
     * its load-failure or offline-cache path.
     */
    private static final String NO_SERVER = "http://127.0.0.1:9";

    @Test
    public void browsesTheCatalogWithCategoriesThatFilter() throws Exception {
        MarketActivity a = Screen.start(Screen.server());
        // The status count is the number of items in the catalog served from stubs/data, which is
        // five here.
        assertEquals(a.getString(R.string.market_count, 5), Screen.text(a, R.id.market_status));
        assertEquals(a.getString(R.string.btn_install), Screen.action(a, "Road Notes"));
        // The server's /api/pro always answers {"pro":false}, so a PRO item shows the locked label
        // instead of Install.
        assertEquals(a.getString(R.string.btn_pro_locked), Screen.action(a, "Dashcam Pro"));
        TextView badge = Screen.row(a, "Dashcam Pro").findViewById(R.id.market_badge);
        assertEquals("PRO", badge.getText().toString());
        android.view.ViewGroup cats = a.findViewById(R.id.nav_categories);
        assertEquals(3, cats.getChildCount());
        // The third navigation entry is the media category, and its badge shows that it holds
        // three items.
        View media = cats.getChildAt(2);
        assertEquals("3", ((TextView) media.findViewById(R.id.nav_cat_badge)).getText().toString());
        // Clicking a category replaces the grid's adapter contents with only that category's
        // items, so the count drops from five to three.
        media.performClick();
        assertEquals(3, ((GridView) a.findViewById(R.id.market_list)).getAdapter().getCount());
        // A successful load also stores the catalog in this file, which the offline path later
        // reads.
        assertTrue(new File(a.getFilesDir(), "market_catalog.json").isFile());
        // Icons arrive after the status has changed, so the test pumps the main looper until
        // Radio's icon holds a bitmap.
        Screen.waitFor(() -> ((ImageView) Screen.row(a, "Radio").findViewById(R.id.market_icon)).getDrawable()
                instanceof android.graphics.drawable.BitmapDrawable);
    }

    @Test
    public void withoutTheServerListsDownloadsOrSaysLoadingFailed() throws Exception {
        MarketActivity empty = Screen.start(NO_SERVER);
        // The failure message carries variable error text. Only the first ten characters of the
        // template, formatted with an empty detail, are compared.
        assertTrue(Screen.text(empty, R.id.market_status).startsWith(
                empty.getString(R.string.market_load_fail, "").substring(0, 10)));

        Context ctx = RuntimeEnvironment.getApplication();
        File built = Files.createTempDirectory("apk").toFile();
        // The APK is built from the notes manifest and placed in the download cache under package
        // and version 3, matching the catalog entry saved below.
        File apk = MarketServer.buildApk(new File("stubs/data/apps/notes"), built);
        Files.copy(apk.toPath(), MarketDownloadCache.appApk(ctx, "com.telvora.sample.notes", 3).toPath());
        // The saved catalog keeps the served one's other fields but only one item. The offline
        // status therefore counts 1, and navigation shows two entries.
        MarketCatalogStore.save(ctx, new JSONObject(new String(Files.readAllBytes(
                new File("stubs/data/catalog.json").toPath()))).put("items", new org.json.JSONArray()
                .put(new JSONObject().put("id", 1).put("packageName", "com.telvora.sample.notes")
                        .put("title", "Road Notes").put("versionCode", 3).put("categoryId", 1))));
        MarketActivity a = Screen.start(NO_SERVER);
        assertEquals(a.getString(R.string.market_offline_cache, 1), Screen.text(a, R.id.market_status));
        // The APK is cached but not installed, so the row still offers Install.
        assertEquals(a.getString(R.string.btn_install), Screen.action(a, "Road Notes"));
        assertEquals(2, ((android.view.ViewGroup) a.findViewById(R.id.nav_categories)).getChildCount());
    }

    @Test
    public void detailsShowFactsDescriptionAndScreenshot() throws Exception {
        MarketActivity a = Screen.start(Screen.server());
        GridView grid = a.findViewById(R.id.market_list);
        // Clicking an item opens its details dialog, which the shadow then returns as the latest
        // dialog.
        grid.performItemClick(Screen.row(a, "Road Notes"), 0, 0);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Road Notes", ((TextView) d.findViewById(R.id.details_title)).getText().toString());
        String facts = ((TextView) d.findViewById(R.id.details_facts)).getText().toString();
        assertTrue(facts, facts.contains("com.telvora.sample.notes") && facts.contains("Tools"));
        assertEquals("Write and read short notes while parked.",
                ((TextView) d.findViewById(R.id.details_body)).getText().toString());
        // The screenshot view becomes visible only after the image has downloaded, hence the wait.
        Screen.waitFor(() -> d.findViewById(R.id.details_screenshot).getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.btn_install), ((TextView) d.findViewById(R.id.details_action)).getText());
    }

    @Test
    public void zoomButtonsSetTheScaleKeptAcrossStarts() throws Exception {
        MarketActivity a = Screen.start(NO_SERVER);
        // The third zoom button stores level 2. The second activity, built fresh, must read that
        // level back from storage.
        a.findViewById(R.id.zoom_a3).performClick();
        assertEquals(2, UiScale.level(a));
        MarketActivity b = Robolectric.buildActivity(MarketActivity.class).setup().get();
        assertEquals(1.5f, b.getResources().getConfiguration().fontScale, 0.001f);
        float density = b.getResources().getDisplayMetrics().density;
        // The panel width is 480 dp converted to pixels and rounded; at density 1.0 that is 480
        // px.
        assertEquals(Math.round(480 * density), b.findViewById(R.id.nav_panel).getLayoutParams().width);
        assertEquals(3, ((GridView) b.findViewById(R.id.market_list)).getNumColumns());
    }

    @Test
    @Config(qualifiers = "ar")
    public void languageFollowsTheDeviceWithItsDirection() throws Exception {
        MarketActivity a = Screen.start(NO_SERVER);
        assertEquals(new Locale("ar", "SA"), Locale.getDefault());
        assertEquals(View.LAYOUT_DIRECTION_RTL, a.getWindow().getDecorView().getLayoutDirection());
        assertNotNull(a.getString(R.string.tab_market));
    }
}
