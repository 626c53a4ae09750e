/*
 * Robolectric tests for the catalog side of the market. They cover parsing the server's JSON
 * catalog into MarketCatalogItem rows joined with device state, deriving each row's action from
 * access, install state and versions, building an offline list from the saved catalog and cached
 * bundle zips, and the zoom and locale helpers. Every test uses the application context in ctx, so
 * preferences, preinstalled packages and cache files written in one step are what later calls in
 * the same test read.
 */
package com.telvora.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class CatalogRulesTest {
    /**
     * Shared application context; preference and cache-directory writes made through it are what
     * the MarketApi, BundleStore and cache helpers under test read back.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Builds a fresh catalog with two categories and three items: an app at versionCode 5 in
     * category 1 with a relative icon path, an app with tier "pro" and no version, and a bundle
     * with slug "pack" at versionCode 2 listing one package. It is rebuilt on each call, so tests
     * can parse or save it without sharing state.
     */
    private static JSONObject catalog() throws Exception {
        return new JSONObject()
                .put("categories", new JSONArray().put(new JSONObject().put("id", 1).put("title", "Tools"))
                        .put(new JSONObject().put("id", 2).put("title", "Media")))
                .put("items", new JSONArray()
                        .put(new JSONObject().put("id", 1).put("packageName", "com.example.maps").put("versionCode", 5)
                                .put("categoryId", 1).put("icon", "/icons/1.png"))
                        .put(new JSONObject().put("id", 2).put("packageName", "com.example.cam").put("tier", "pro"))
                        .put(new JSONObject().put("id", 3).put("type", "bundle").put("slug", "pack")
                                .put("versionCode", 2).put("packages", new JSONArray().put("com.example.a"))));
    }

    /**
     * Only type, accessibility, the installed and update flags, the catalog versionCode and the
     * local version vary; the other constructor arguments are fixed placeholders, and local -1
     * marks an app that is not installed.
     */
    private static MarketCatalogItem item(String type, boolean accessible, boolean installed, boolean update,
            int versionCode, int local) {
        return new MarketCatalogItem(1, "t", "", "", "com.example.x", "free", "1", accessible, type, "s",
                null, versionCode, installed, update, local, "", false, false, null, "", 0);
    }

    @Test
    public void parsingJoinsItemsWithDeviceStateAndLicence() throws Exception {
        // Every expected icon, apk and bundle URL below starts with this base address, so it must
        // be stored before parsing.
        ctx.getSharedPreferences(MarketApi.PREFS, Context.MODE_PRIVATE).edit()
                .putString(MarketApi.PREF_BASE_URL, "http://127.0.0.1:1/").commit();
        // The device holds maps at 3 while the catalog offers 5, so the row is expected to show
        // UPDATE with localVersionCode 3.
        Screen.preinstall("com.example.maps", 3);
        // Records bundle "pack" as installed at versionCode 2, equal to the catalog's 2, so that
        // row is expected to offer REMOVE_BUNDLE rather than an update.
        BundleStore.markInstalled(ctx, new BundleStore.Entry(3, "pack", "Pack", 2, "2",
                Arrays.asList("com.example.a")), new File(ctx.getCacheDir(), "none"));
        List<MarketCatalogItem> items = MarketApi.parseItems(catalog(), ctx);
        MarketCatalogItem maps = items.get(0);
        assertEquals(MarketCatalogItem.Action.UPDATE, maps.action);
        assertEquals(3, maps.localVersionCode);
        assertEquals("Tools", maps.categoryTitle);
        assertEquals("http://127.0.0.1:1/icons/1.png", maps.iconUrl);
        // The second item carries tier "pro", and with no licence set up it is expected to be
        // PRO_LOCKED.
        assertEquals(MarketCatalogItem.Action.PRO_LOCKED, items.get(1).action);
        assertEquals(MarketCatalogItem.Action.REMOVE_BUNDLE, items.get(2).action);
        assertEquals("http://127.0.0.1:1/apk/com.example.maps/5", MarketApi.apkUrl(ctx, maps));
        assertEquals("http://127.0.0.1:1/bundle/pack/2", MarketApi.bundleUrl(ctx, items.get(2)));
        assertEquals(2, MarketApi.parseCategories(catalog()).size());
        // A package that was never installed reads -1, the same sentinel the item helper uses.
        assertEquals(-1, MarketApi.localVersionCode(ctx, "com.example.none"));
    }

    @Test
    public void actionsFollowAccessInstallAndVersions() {
        // The rows in order show precedence. An inaccessible item is locked even when installed
        // with an update. Otherwise: not installed gives INSTALL, the update flag gives UPDATE,
        // local 5 above catalog 2 gives DOWNGRADE, and equal versions give INSTALLED.
        assertEquals(MarketCatalogItem.Action.PRO_LOCKED, item("app", false, true, true, 2, 1).action);
        assertEquals(MarketCatalogItem.Action.INSTALL, item("app", true, false, false, 2, -1).action);
        assertEquals(MarketCatalogItem.Action.UPDATE, item("app", true, true, true, 2, 1).action);
        assertEquals(MarketCatalogItem.Action.DOWNGRADE, item("app", true, true, false, 2, 5).action);
        assertEquals(MarketCatalogItem.Action.INSTALLED, item("app", true, true, false, 2, 2).action);
        // Bundles follow the same order, except that an installed, current bundle gives
        // REMOVE_BUNDLE instead of INSTALLED.
        assertEquals(MarketCatalogItem.Action.INSTALL, item("bundle", true, false, false, 2, -1).action);
        assertEquals(MarketCatalogItem.Action.UPDATE, item("bundle", true, true, true, 2, 1).action);
        assertEquals(MarketCatalogItem.Action.REMOVE_BUNDLE, item("bundle", true, true, false, 2, 2).action);
        // asOfflineInstallable turns a locked, uninstalled item into an INSTALL row and takes its
        // first argument, 3, as the new versionCode in place of the 2 it was built with.
        MarketCatalogItem offline = item("app", false, false, false, 2, -1).asOfflineInstallable(3, 0, false, false, -1);
        assertEquals(MarketCatalogItem.Action.INSTALL, offline.action);
        assertEquals(3, offline.versionCode);
    }

    /**
     * Writes a zip that holds only manifest.json, at the path MarketDownloadCache gives for this
     * slug and version, so the offline builder sees it as a cached bundle.
     */
    private File cachedBundle(String slug, int version, JSONObject manifest) throws Exception {
        File zip = MarketDownloadCache.bundleZip(ctx, slug, version);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("manifest.json"));
            out.write(manifest.toString().getBytes("UTF-8"));
            out.closeEntry();
        }
        return zip;
    }

    @Test
    @Config(qualifiers = "ru")
    public void offlineListKeepsCachedCatalogEntriesAndSynthesisesTheRest() throws Exception {
        // Runs under a Russian locale; the asserts below expect the Russian title and summary, not
        // titleEn.
        AppLocale.wrap(ctx);
        // The saved catalog lists "pack" at version 2, matching the zip cached next. "extra" at 7
        // has no catalog entry, so its row must come from its manifest alone.
        MarketCatalogStore.save(ctx, catalog());
        cachedBundle("pack", 2, new JSONObject().put("slug", "pack"));
        cachedBundle("extra", 7, new JSONObject().put("title", "Набор").put("titleEn", "Set")
                .put("summary", "Кратко").put("apps", new JSONArray().put(new JSONObject().put("packageName", "com.example.b"))
                        .put("bad")));
        MarketOfflineCatalog.Result r = MarketOfflineCatalog.build(ctx);
        // Only the two cached bundles appear; the catalog's two apps have no cached files here and
        // are left out.
        assertEquals(2, r.items.size());
        assertEquals("pack", r.items.get(0).slug);
        // The entry kept from the catalog is marked accessible in the offline list.
        assertTrue(r.items.get(0).accessible);
        MarketCatalogItem extra = r.items.get(1);
        assertEquals("Набор", extra.title);
        assertEquals("Кратко", extra.description);
        // The manifest's apps array holds one object and the string "bad"; only the object's
        // packageName is expected to survive.
        assertEquals(Arrays.asList("com.example.b"), extra.packages);
        assertEquals(7, extra.versionCode);
        // The offline result has no categories, even though the saved catalog lists two.
        assertTrue(r.categories.isEmpty());
    }

    @Test
    public void offlineWithNothingCachedIsEmpty() {
        // With no saved catalog and no cached zips, the result reports isEmpty.
        assertTrue(MarketOfflineCatalog.build(ctx).isEmpty());
    }

    @Test
    public void zoomLevelsAreClampedAndMapToSizes() {
        // Stores 5 straight into the preference, out of range, so level reads back clamped to 2;
        // setLevel(-3) is then clamped to 0.
        ctx.getSharedPreferences("market_ui", Context.MODE_PRIVATE).edit().putInt("zoom", 5).commit();
        assertEquals(2, UiScale.level(ctx));
        UiScale.setLevel(ctx, -3);
        assertEquals(0, UiScale.level(ctx));
        // Level 0 gives -1 columns. Level 1 gives five columns, a 320 dp navigation width and font
        // scale 1.25 and is not large. Wrapping a null context returns null.
        assertEquals(-1, UiScale.gridColumns(0));
        assertEquals(5, UiScale.gridColumns(1));
        assertEquals(320, UiScale.navWidthDp(1));
        assertEquals(1.25f, UiScale.wrap(ctx, 1).getResources().getConfiguration().fontScale, 0.001f);
        assertFalse(UiScale.isLarge(1));
        assertNull(UiScale.wrap(null, 1));
    }

    @Test
    @Config(qualifiers = "es-rES")
    public void unsupportedLanguagesFallBackToEnglish() {
        // Spanish is not supported, so it falls back to Locale.US.
        assertEquals(Locale.US, AppLocale.resolve(ctx));
    }

    @Test
    @Config(qualifiers = "de-rAT")
    public void aSupportedLanguageTakesItsFixedRegion() {
        // Austrian German resolves to Locale.GERMANY, and languageTag drops the region to give
        // "de".
        assertEquals(Locale.GERMANY, AppLocale.resolve(ctx));
        assertEquals("de", AppLocale.languageTag(ctx));
    }
}
