/*
 * Builds the market list for offline use from local data only: cached app APKs and bundle zips
 * from MarketDownloadCache, plus the last stored catalog JSON. build first walks the catalog
 * entries and keeps each one that has a matching cached download, rewritten as offline-installable
 * with the cached version and size. It then synthesises items for cached downloads that no catalog
 * entry claimed, reading metadata from the APK or from the bundle's manifest.json. Installed and
 * update state comes from the package manager for apps and from BundleStore for bundles.
 * Categories are trimmed to those at least one resulting item uses.
 */
package com.telvora.market;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

final class MarketOfflineCatalog {
    private static final String TAG = "CpMarket";

    private MarketOfflineCatalog() {
    }

    /**
     * Neither list is ever null because null inputs become empty lists, so callers can iterate
     * without checks.
     */
    static final class Result {
        final List<MarketCatalogItem> items;
        final List<MarketApi.CategoryInfo> categories;

        Result(List<MarketCatalogItem> items, List<MarketApi.CategoryInfo> categories) {
            this.items = items != null ? items : new ArrayList<MarketCatalogItem>();
            this.categories = categories != null ? categories : new ArrayList<MarketApi.CategoryInfo>();
        }

        /**
         * Only items count; a result with categories but no items is still empty.
         */
        boolean isEmpty() {
            return items.isEmpty();
        }
    }

    static Result build(Context ctx) {
        List<MarketDownloadCache.CachedApp> diskApps = MarketDownloadCache.listApps(ctx);
        List<MarketDownloadCache.CachedBundle> diskBundles = MarketDownloadCache.listBundles(ctx);
        JSONObject catalog = MarketCatalogStore.load(ctx);
        // Without a stored catalog, both lists are empty and every cached download is synthesised
        // from its own files.
        List<MarketCatalogItem> catalogItems = catalog != null
                ? MarketApi.parseItems(catalog, ctx)
                : new ArrayList<MarketCatalogItem>();
        List<MarketApi.CategoryInfo> catalogCats = catalog != null
                ? MarketApi.parseCategories(catalog)
                : new ArrayList<MarketApi.CategoryInfo>();

        List<MarketCatalogItem> out = new ArrayList<>();
        // Keys join the cache name and version code, e.g. dirName foo at version 12 becomes
        // foo/12, so the second pass can skip downloads the first pass already used.
        Set<String> seenApp = new HashSet<>();
        Set<String> seenBundle = new HashSet<>();

        // Catalog entries that have a cached download keep their catalog metadata.
        for (MarketCatalogItem ci : catalogItems) {
            if (ci == null) continue;
            if (ci.isBundle()) {
                // Catalog entries with no cached download are dropped, since nothing could be
                // installed from them offline.
                MarketDownloadCache.CachedBundle hit = findBundle(diskBundles, ci.slug);
                if (hit == null) continue;
                out.add(asCachedBundle(ctx, ci, hit));
                seenBundle.add(hit.slug + "/" + hit.versionCode);
            } else {
                // Only the first cached entry whose key matches is linked; any other cached entry
                // with a different dirName and version pair is left for the synthesis pass.
                MarketDownloadCache.CachedApp hit = findApp(diskApps, ci.packageName);
                if (hit == null) continue;
                out.add(asCachedApp(ctx, ci, hit));
                seenApp.add(hit.dirName + "/" + hit.versionCode);
            }
        }

        // Cached downloads missing from the catalog get items built from the files themselves.
        for (MarketDownloadCache.CachedApp hit : diskApps) {
            // Each cached app not already emitted becomes its own item; a null synthesis result is
            // skipped.
            if (seenApp.contains(hit.dirName + "/" + hit.versionCode)) continue;
            MarketCatalogItem synth = synthesizeApp(ctx, hit);
            if (synth != null) out.add(synth);
        }
        for (MarketDownloadCache.CachedBundle hit : diskBundles) {
            if (seenBundle.contains(hit.slug + "/" + hit.versionCode)) continue;
            MarketCatalogItem synth = synthesizeBundle(ctx, hit);
            if (synth != null) out.add(synth);
        }

        List<MarketApi.CategoryInfo> cats = filterCategories(catalogCats, out);
        return new Result(out, cats);
    }

    private static MarketDownloadCache.CachedApp findApp(List<MarketDownloadCache.CachedApp> apps, String packageName) {
        // A null or empty package name never matches, so such catalog items are left out.
        if (packageName == null || packageName.length() == 0) return null;
        for (MarketDownloadCache.CachedApp a : apps) {
            // Matching goes through MarketDownloadCache.sameKey rather than plain string equality.
            if (MarketDownloadCache.sameKey(packageName, a.dirName)) return a;
        }
        return null;
    }

    private static MarketDownloadCache.CachedBundle findBundle(
            List<MarketDownloadCache.CachedBundle> bundles, String slug) {
        if (slug == null || slug.length() == 0) return null;
        for (MarketDownloadCache.CachedBundle b : bundles) {
            if (MarketDownloadCache.sameKey(slug, b.slug)) return b;
        }
        return null;
    }

    private static MarketCatalogItem asCachedApp(Context ctx, MarketCatalogItem base,
            MarketDownloadCache.CachedApp hit) {
        // A negative local version code means not installed. Updatable needs the cached build to
        // be strictly newer: cached 12 over installed 10 is updatable, 12 over 12 is not.
        int localVc = MarketApi.localVersionCode(ctx, base.packageName);
        boolean installed = localVc >= 0;
        boolean updatable = installed && hit.versionCode > localVc;
        return base.asOfflineInstallable(hit.versionCode, hit.sizeBytes, installed, updatable, localVc);
    }

    private static MarketCatalogItem asCachedBundle(Context ctx, MarketCatalogItem base,
            MarketDownloadCache.CachedBundle hit) {
        // An empty slug skips the BundleStore lookup, and the bundle counts as not installed with
        // local version -1.
        BundleStore.Entry installed = base.slug.length() > 0 ? BundleStore.get(ctx, base.slug) : null;
        boolean isInstalled = installed != null;
        int localVc = isInstalled ? installed.versionCode : -1;
        boolean updatable = isInstalled && hit.versionCode > localVc;
        return base.asOfflineInstallable(hit.versionCode, hit.sizeBytes, isInstalled, updatable, localVc);
    }

    private static MarketCatalogItem synthesizeApp(Context ctx, MarketDownloadCache.CachedApp hit) {
        // The cache folder name and version are the defaults, e.g. version 7 shows as v7, until
        // the APK's own metadata overrides them.
        String pkg = hit.dirName;
        String title = hit.dirName;
        String versionName = "v" + hit.versionCode;
        try {
            PackageManager pm = ctx.getPackageManager();
            // Reads the archive without installing it; a null result leaves every default in
            // place.
            PackageInfo pi = pm.getPackageArchiveInfo(hit.apk.getAbsolutePath(), 0);
            if (pi != null) {
                if (pi.packageName != null && pi.packageName.length() > 0) pkg = pi.packageName;
                if (pi.versionName != null && pi.versionName.length() > 0) versionName = pi.versionName;
                ApplicationInfo ai = pi.applicationInfo;
                if (ai != null) {
                    // Point resources at the archive so the label can be loaded from an uninstalled APK.
                    ai.sourceDir = hit.apk.getAbsolutePath();
                    ai.publicSourceDir = hit.apk.getAbsolutePath();
                    CharSequence label = ai.loadLabel(pm);
                    if (label != null && label.length() > 0) title = label.toString();
                }
            }
        } catch (Exception e) {
            // Any failure reading the archive is logged and the defaults are kept, so a damaged
            // APK still produces an item.
            Log.w(TAG, "apk meta " + hit.apk, e);
        }
        // Installed state is looked up by the package name taken from the APK when available,
        // which may differ from the folder name.
        int localVc = MarketApi.localVersionCode(ctx, pkg);
        boolean installed = localVc >= 0;
        boolean updatable = installed && hit.versionCode > localVc;
        return new MarketCatalogItem(0, title, "", "", pkg, "free", versionName, true, "app",
                "", new ArrayList<String>(), hit.versionCode, installed, updatable, localVc, "",
                false, false, null, "", hit.sizeBytes);
    }

    private static MarketCatalogItem synthesizeBundle(Context ctx, MarketDownloadCache.CachedBundle hit) {
        String title = hit.slug;
        String summary = "";
        String description = "";
        String versionName = "v" + hit.versionCode;
        String bundleSlug = hit.slug;
        List<String> pkgs = new ArrayList<>();

        // A missing, unreadable or invalid manifest leaves the slug-based defaults.
        JSONObject m = readBundleManifest(hit.zip);
        if (m != null) {
            // Localised fields come in pairs resolved by pick; the summary then stands in for an
            // empty description.
            String t = pick(ctx, m.optString("title", ""), m.optString("titleEn", ""));
            if (t.length() > 0) title = t;
            String vn = m.optString("versionName", "");
            if (vn.length() > 0) versionName = vn;
            String sl = m.optString("slug", "");
            // The manifest's slug overrides the cache slug, and BundleStore is queried with
            // whichever value won.
            if (sl.length() > 0) bundleSlug = sl;
            summary = pick(ctx, m.optString("summary", ""), m.optString("summaryEn", ""));
            description = pick(ctx, m.optString("description", ""), m.optString("descriptionEn", ""));
            if (description.length() == 0) description = summary;
            JSONArray apps = m.optJSONArray("apps");
            if (apps != null) {
                // Only entries that are objects with a non-empty packageName are listed; the rest
                // are skipped silently.
                for (int i = 0; i < apps.length(); i++) {
                    JSONObject a = apps.optJSONObject(i);
                    if (a == null) continue;
                    String pn = a.optString("packageName", "");
                    if (pn.length() > 0) pkgs.add(pn);
                }
            }
        }

        BundleStore.Entry installed = bundleSlug.length() > 0 ? BundleStore.get(ctx, bundleSlug) : null;
        boolean isInstalled = installed != null;
        int localVc = isInstalled ? installed.versionCode : -1;
        boolean updatable = isInstalled && hit.versionCode > localVc;

        return new MarketCatalogItem(0, title, summary, description, "", "free", versionName, true,
                "bundle", bundleSlug, pkgs, hit.versionCode, isInstalled, updatable, localVc, "",
                false, false, null, "", hit.sizeBytes);
    }

    // Russian text for the "ru" locale, English otherwise when available.
    private static String pick(Context ctx, String ru, String en) {
        if (ru == null) ru = "";
        if (en == null) en = "";
        // An empty English value always falls back to the Russian one; otherwise a locale such as
        // de, with both values filled, gets the English text.
        if (en.length() == 0) return ru;
        if ("ru".equals(AppLocale.languageTag(ctx))) return ru;
        return en;
    }

    private static JSONObject readBundleManifest(File zip) {
        if (zip == null || !zip.isFile()) return null;
        ZipFile zf = null;
        try {
            zf = new ZipFile(zip);
            // Only the top-level manifest.json entry is read; a zip without it yields null.
            ZipEntry e = zf.getEntry("manifest.json");
            if (e == null) return null;
            InputStream in = zf.getInputStream(e);
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
                // The whole entry is buffered and decoded as UTF-8; malformed JSON throws, is
                // logged below and yields null.
                return new JSONObject(new String(bos.toByteArray(), StandardCharsets.UTF_8));
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "bundle manifest " + zip, e);
            return null;
        } finally {
            if (zf != null) {
                try {
                    zf.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static List<MarketApi.CategoryInfo> filterCategories(
            List<MarketApi.CategoryInfo> cats, List<MarketCatalogItem> items) {
        // Without catalog categories the offline view has none at all, even if items carry
        // category ids.
        if (cats == null || cats.isEmpty()) return new ArrayList<>();
        // Ids are compared with equals, so a category matches only when its id and an item's
        // categoryId are equal values of the same boxed type.
        Set<Object> ids = new HashSet<>();
        for (MarketCatalogItem it : items) {
            if (it.categoryId != null) ids.add(it.categoryId);
        }
        List<MarketApi.CategoryInfo> out = new ArrayList<>();
        for (MarketApi.CategoryInfo c : cats) {
            if (ids.contains(c.id)) out.add(c);
        }
        return out;
    }
}
