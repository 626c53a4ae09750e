/*
 * Client of the market server. The server's address is a setting (preferences "market_server",
 * key "base_url"); nothing else names it. The catalog holds items and categories; an item carries
 * no download address, so the addresses of its APK, bundle zip and screenshot are built from the
 * item. Parsing joins each item with the device's state: installed version, bundle record and
 * the PRO licence.
 */
package com.telvora.market;

import android.content.Context;
import android.content.pm.PackageManager;

import com.telvora.license.GcpDeviceLicense;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class MarketApi {
    static final String PREFS = "market_server";
    static final String PREF_BASE_URL = "base_url";

    private MarketApi() {
    }

    /**
     * One catalog category as parsed from the catalog JSON; parseItems uses the list of these to
     * look up each item's category title by id.
     */
    static final class CategoryInfo {
        final Integer id;
        final String title;

        CategoryInfo(Integer id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    /**
     * Reads the stored base address, or "" when none is stored, and removes a single trailing
     * slash so that paths starting with "/" can be appended. For example, "x/" becomes "x", but
     * "x//" only becomes "x/".
     */
    static String baseUrl(Context ctx) {
        String url = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREF_BASE_URL, "");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Fails through get when no base address is set, when the status is not 2xx, or when the body
     * is not a JSON object.
     */
    static JSONObject fetchCatalog(Context ctx) throws Exception {
        return new JSONObject(get(ctx, "/api/catalog"));
    }

    /** The server's word on whether this device has PRO. */
    static boolean fetchServerPro(Context ctx) throws Exception {
        // The device id is URL-encoded so that characters such as '&' or spaces cannot break the
        // query string. A reply without a "pro" field counts as false.
        String device = URLEncoder.encode(GcpDeviceLicense.resolveDeviceId(ctx), "UTF-8");
        return new JSONObject(get(ctx, "/api/pro?device=" + device)).optBoolean("pro", false);
    }

    /**
     * Builds the address from the package name and version code. For example, package "p" with
     * version 7 gives base + "/apk/p/7".
     */
    static String apkUrl(Context ctx, MarketCatalogItem item) {
        return baseUrl(ctx) + "/apk/" + item.packageName + "/" + item.versionCode;
    }

    /**
     * Bundles are addressed by slug rather than package name, so an item with an empty slug yields
     * a path containing "//".
     */
    static String bundleUrl(Context ctx, MarketCatalogItem item) {
        return baseUrl(ctx) + "/bundle/" + item.slug + "/" + item.versionCode;
    }

    static String screenshotUrl(Context ctx, MarketCatalogItem item) {
        return baseUrl(ctx) + "/screenshot/" + item.id;
    }

    /**
     * Entries that are not objects or that lack "id" are dropped. An "id" that is not numeric
     * becomes 0 through optInt.
     */
    static List<CategoryInfo> parseCategories(JSONObject catalog) {
        List<CategoryInfo> out = new ArrayList<>();
        JSONArray arr = catalog.optJSONArray("categories");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject c = arr.optJSONObject(i);
            if (c == null || !c.has("id")) continue;
            out.add(new CategoryInfo(c.optInt("id"), c.optString("title", "")));
        }
        return out;
    }

    /**
     * Each item gets the PRO licence, read once per call, and its install state from this device.
     * Category titles come from parseCategories on the same catalog.
     */
    static List<MarketCatalogItem> parseItems(JSONObject catalog, Context ctx) {
        List<CategoryInfo> cats = parseCategories(catalog);
        boolean licensed = GcpDeviceLicense.isLicensed(ctx);
        String base = baseUrl(ctx);
        List<MarketCatalogItem> out = new ArrayList<>();
        JSONArray arr = catalog.optJSONArray("items");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            String type = o.optString("type", "app");
            String slug = o.optString("slug", "");
            String pkg = o.optString("packageName", "");
            String tier = o.optString("tier", "free");
            int versionCode = o.optInt("versionCode", 0);
            int localVc;
            // A bundle's installed version comes from BundleStore by slug; every other type is
            // looked up as an installed package. Either way, -1 means absent.
            if ("bundle".equalsIgnoreCase(type)) {
                BundleStore.Entry e = slug.length() > 0 ? BundleStore.get(ctx, slug) : null;
                localVc = e != null ? e.versionCode : -1;
            } else {
                localVc = localVersionCode(ctx, pkg);
            }
            // An item counts as installed when its local version is 0 or above. The update flag
            // further down also requires installed, so an absent item with local version -1 and
            // catalog version 5 is not reported as an update. An installed 3 against a catalog 5
            // is.
            boolean installed = localVc >= 0;
            List<String> packages = new ArrayList<>();
            JSONArray pa = o.optJSONArray("packages");
            for (int j = 0; pa != null && j < pa.length(); j++) packages.add(pa.optString(j));
            // Null when "categoryId" is missing or JSON null. In that case c.id.equals(null) below
            // is always false, so the title stays "".
            Integer categoryId = o.has("categoryId") && !o.isNull("categoryId") ? o.optInt("categoryId") : null;
            String categoryTitle = "";
            // The loop does not stop at the first match, so with duplicate category ids the last
            // matching title wins.
            for (CategoryInfo c : cats) {
                if (c.id.equals(categoryId)) categoryTitle = c.title;
            }
            String icon = o.optString("icon", "");
            // Only server-relative icon paths get the base prefix; other values are kept as given.
            if (icon.startsWith("/")) icon = base + icon;
            // The flag passed after versionName is true for any tier other than "pro", and for
            // "pro" only when the device is licensed. The title falls back to the package name.
            out.add(new MarketCatalogItem(o.optInt("id"), o.optString("title", pkg), o.optString("summary", ""),
                    o.optString("description", ""), pkg, tier, o.optString("versionName", ""),
                    !"pro".equalsIgnoreCase(tier) || licensed, type, slug, packages, versionCode, installed,
                    installed && versionCode > localVc, localVc, icon, o.optBoolean("screenshot", false),
                    o.optBoolean("test", false), categoryId, categoryTitle, o.optLong("size", 0L)));
        }
        return out;
    }

    /** The installed version code of a package, or -1 when it is not installed. */
    static int localVersionCode(Context ctx, String packageName) {
        if (packageName == null || packageName.isEmpty()) return -1;
        try {
            // Any package-manager failure other than NameNotFoundException is not caught here and
            // propagates to the caller.
            return ctx.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    private static String get(Context ctx, String path) throws Exception {
        String base = baseUrl(ctx);
        // With no base address set, this fails before any connection is opened, using the message
        // from a string resource.
        if (base.isEmpty()) throw new IllegalStateException(ctx.getString(R.string.market_stub_body));
        HttpURLConnection conn = MarketSsl.open(base + path);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(20000);
        try {
            int code = conn.getResponseCode();
            // A non-2xx status throws before the body is read, for example "HTTP 404".
            if (code < 200 || code >= 300) throw new IllegalStateException("HTTP " + code);
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
                // The body is always decoded as UTF-8, whatever charset the response declares.
                return new String(bos.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } finally {
            // The finally block disconnects even when the status check or the read throws.
            conn.disconnect();
        }
    }
}
