/*
 * The market's one screen: a navigation panel (tabs, categories, zoom, PRO pill) and four panels.
 * Market lists the server's catalog, or the offline list built from downloads, and runs the
 * item's action (install, update, downgrade, bundle install or removal) as a job with its
 * progress in the row and the jobs bar. Installed lists and uninstalls user apps, USB installs
 * APK files from removable storage or the document picker, Boost compiles apps to ART speed.
 * Work runs on background threads; results come back on the UI thread.
 */
package com.telvora.market;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvora.license.GcpDeviceLicense;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MarketActivity extends Activity implements BoostQueue.Listener {
    /**
     * Request code that onActivityResult checks to recognise the document picker's answer; results
     * carrying any other request code are ignored there.
     */
    private static final int REQ_PICK_APK = 7;
    /** Boost warns when /data has less free space than this. */
    private static final long MIN_FREE_BYTES = 500L * 1024 * 1024;

    /**
     * The live screen, set first in onCreate and cleared in onDestroy. The static callbacks
     * onInstallFinished, onUninstallFinished and handleUsbInserted reach the screen only through
     * this field, and they do nothing while it is null.
     */
    private static MarketActivity sInstance;
    /**
     * Main-thread handler. Every worker thread in this class posts its results here, so the lists,
     * adapters, views and jobs map are only changed on the UI thread.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    private View panelMarket;
    private View panelInstalled;
    private View panelUsb;
    private View panelBoost;
    private TextView marketStatus;
    private TextView cacheInfo;
    private View jobsBar;
    private View jobsBarFill;
    private TextView jobsBarLabel;
    private LinearLayout navCategories;
    private TextView proPill;

    /**
     * The whole catalog as last shown, from the server or the offline list. renderCategories
     * counts over it, and applyFilter copies from it into shownItems.
     */
    private final List<MarketCatalogItem> allItems = new ArrayList<>();
    /**
     * The category-filtered subset that ItemAdapter reads directly. A grid position indexes this
     * list, not allItems.
     */
    private final List<MarketCatalogItem> shownItems = new ArrayList<>();
    private List<MarketApi.CategoryInfo> categories = new ArrayList<>();
    /**
     * Null means the All row is selected. showCatalog resets it to null when a newly loaded
     * category list no longer contains the selected id.
     */
    private Integer categoryFilter;
    /**
     * True when the last catalog came from MarketOfflineCatalog. Screenshots are then skipped,
     * MarketIconLoader.bind gets false as its last argument, and refreshStates rebuilds from
     * downloads instead of the stored catalog.
     */
    private boolean offline;
    /**
     * Set once the self-update dialog has been shown. Later catalog loads in the same activity
     * instance never show it again, whether or not the user accepted.
     */
    private boolean selfUpdateOffered;
    /**
     * Running jobs keyed by key(item). LinkedHashMap keeps start order, so renderJobs's first
     * entry is the oldest job still running. onItemAction and startItemJob both look the key up
     * before anything new starts.
     */
    private final Map<String, Job> jobs = new LinkedHashMap<>();
    private final ItemAdapter itemAdapter = new ItemAdapter();

    private final List<UserAppsScanner.AppItem> userApps = new ArrayList<>();
    private final UserAppsAdapter userAppsAdapter = new UserAppsAdapter();
    private TextView installedStatus;

    private final List<UsbApkScanner.ApkItem> apks = new ArrayList<>();
    private final ApkAdapter apkAdapter = new ApkAdapter();
    private TextView usbInfo;
    private TextView usbStatus;
    private ListView apkList;
    /** The last APK sent to the installer from the USB tab, retried after a conflict purge. */
    private Uri lastUsbUri;

    /**
     * Every app from the last Boost scan, sorted with BOOST_FIRST. showBoost derives boostShown
     * from it, and the nav badge counts over it.
     */
    private final List<BoostScanner.AppItem> boostAll = new ArrayList<>();
    /**
     * What the Boost list shows: every scanned app while the show-all box is checked, otherwise
     * only those whose needsBoost() is true. A checked list position indexes this list.
     */
    private final List<BoostScanner.AppItem> boostShown = new ArrayList<>();
    private final BoostAdapter boostAdapter = new BoostAdapter();
    private TextView boostStatus;
    private TextView boostNotes;
    private CheckBox boostShowAll;
    private ListView boostList;

    /** One running item action: its progress and the signal that cancels its download. */
    private static final class Job {
        final MarketCatalogItem item;
        final CancelSignal cancel = new CancelSignal();
        /**
         * Minus one means no download percentage has been reported yet. The row then shows the
         * status text, and renderJobs counts the job as 0 in the average.
         */
        int percent = -1;
        String status = "";

        Job(MarketCatalogItem item) {
            this.item = item;
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The context is localized first and then scaled, with the zoom level read from the
        // localized context. recreate() after a zoom change runs through here again, which is how
        // a new level takes effect.
        Context localized = AppLocale.wrap(base);
        super.attachBaseContext(UiScale.wrap(localized, UiScale.level(localized)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any view work, so the static callbacks, which always run later through
        // the UI handler, find this instance.
        sInstance = this;
        setContentView(R.layout.activity_market);
        panelMarket = findViewById(R.id.panel_market);
        panelInstalled = findViewById(R.id.panel_installed);
        panelUsb = findViewById(R.id.panel_usb);
        panelBoost = findViewById(R.id.panel_boost);
        marketStatus = findViewById(R.id.market_status);
        cacheInfo = findViewById(R.id.market_cache_info);
        jobsBar = findViewById(R.id.jobs_bar);
        jobsBarFill = findViewById(R.id.jobs_bar_fill);
        jobsBarLabel = findViewById(R.id.jobs_bar_label);
        navCategories = findViewById(R.id.nav_categories);
        proPill = findViewById(R.id.pro_pill);
        installedStatus = findViewById(R.id.installed_status);
        usbInfo = findViewById(R.id.usb_info);
        usbStatus = findViewById(R.id.status);
        apkList = findViewById(R.id.apk_list);
        boostStatus = findViewById(R.id.boost_status);
        boostNotes = findViewById(R.id.boost_notes);
        boostShowAll = findViewById(R.id.boost_show_all);
        boostList = findViewById(R.id.boost_list);

        int zoom = UiScale.level(this);
        View nav = findViewById(R.id.nav_panel);
        // The nav width comes in dp and is turned into pixels with the screen density; for example
        // 200 dp at density 1.5 gives 300 px.
        nav.getLayoutParams().width = Math.round(UiScale.navWidthDp(zoom) * getResources().getDisplayMetrics().density);
        GridView grid = findViewById(R.id.market_list);
        grid.setNumColumns(UiScale.gridColumns(zoom));
        grid.setAdapter(itemAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes shownItems because the grid adapter is built over that
                // list.
                showDetails(shownItems.get(position));
            }
        });
        // The three zoom buttons map to levels 0, 1 and 2; bindZoom ignores a tap on the level
        // already in use.
        bindZoom(R.id.zoom_a1, 0);
        bindZoom(R.id.zoom_a2, 1);
        bindZoom(R.id.zoom_a3, 2);

        // Each nav button shows its own panel through showPanel, which also hides the other three.
        bindTab(R.id.nav_market, panelMarket);
        bindTab(R.id.nav_installed, panelInstalled);
        bindTab(R.id.nav_usb, panelUsb);
        bindTab(R.id.nav_boost, panelBoost);
        findViewById(R.id.btn_market_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMarket();
            }
        });
        findViewById(R.id.btn_clear_cache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearCache();
            }
        });

        ((ListView) findViewById(R.id.installed_list)).setAdapter(userAppsAdapter);
        findViewById(R.id.btn_installed_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadInstalled();
            }
        });

        // APK selection relies on the list's own checked position, which the install button reads
        // back.
        apkList.setAdapter(apkAdapter);
        apkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click only redraws the rows, so ApkAdapter can repaint each background from
                // the list's current checked position.
                apkAdapter.notifyDataSetChanged();
            }
        });
        findViewById(R.id.btn_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanUsb();
            }
        });
        findViewById(R.id.btn_apk_install).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bounds check also covers a position that no longer fits the list after a
                // rescan has shrunk it.
                int pos = apkList.getCheckedItemPosition();
                if (pos < 0 || pos >= apks.size()) {
                    usbStatus.setText(R.string.status_need_select);
                    return;
                }
                // The item's uri() is installed and its displayName is used in the status text.
                installUri(apks.get(pos).uri(), apks.get(pos).displayName);
            }
        });
        findViewById(R.id.btn_pick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                pick.addCategory(Intent.CATEGORY_OPENABLE);
                // The MIME type of Android package files, so the picker offers APK documents.
                pick.setType("application/vnd.android.package-archive");
                try {
                    // The chosen document comes back in onActivityResult under REQ_PICK_APK; a
                    // device without a picker gets a status message instead.
                    startActivityForResult(pick, REQ_PICK_APK);
                } catch (ActivityNotFoundException e) {
                    usbStatus.setText(R.string.status_no_picker);
                }
            }
        });

        // DexOptTool is initialised before scanBoost, the last step of onCreate, queries its
        // statuses.
        DexOptTool.init(this);
        // BoostQueue is a shared instance obtained through get(), so its callbacks go to whichever
        // activity registered last; onDestroy removes this one only if it is still current.
        BoostQueue.get().setListener(this);
        boostList.setAdapter(boostAdapter);
        // Toggling show-all only re-filters the last scan; it does not rescan.
        boostShowAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean checked) {
                showBoost();
            }
        });
        findViewById(R.id.btn_boost_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanBoost();
            }
        });
        findViewById(R.id.btn_boost_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boostAll();
            }
        });
        findViewById(R.id.btn_boost_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rollbackSelected();
            }
        });

        // The PRO pill and cache label come from local state at once; the catalog and the Boost
        // list then load on worker threads. The Installed and USB lists load only when their tab
        // is shown.
        updateProPill();
        updateCacheInfo();
        loadMarket();
        scanBoost();
    }

    @Override
    protected void onDestroy() {
        // Only the instance that sInstance still points to clears it and the queue listener, so a
        // newer instance that registered meanwhile keeps both.
        if (sInstance == this) {
            sInstance = null;
            BoostQueue.get().setListener(null);
        }
        super.onDestroy();
    }

    private void bindZoom(int id, final int level) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the current level does nothing. Otherwise the new level is stored and
                // recreate() rebuilds the screen, so attachBaseContext and onCreate apply it.
                if (UiScale.level(MarketActivity.this) == level) return;
                UiScale.setLevel(MarketActivity.this, level);
                recreate();
            }
        });
    }

    private void bindTab(int navId, final View panel) {
        findViewById(navId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPanel(panel);
            }
        });
    }

    private void showPanel(View panel) {
        // panels and navs are parallel arrays: index i pairs each panel with its nav button, and
        // the loop shows exactly the requested one.
        View[] panels = {panelMarket, panelInstalled, panelUsb, panelBoost};
        int[] navs = {R.id.nav_market, R.id.nav_installed, R.id.nav_usb, R.id.nav_boost};
        for (int i = 0; i < panels.length; i++) {
            boolean on = panels[i] == panel;
            panels[i].setVisibility(on ? View.VISIBLE : View.GONE);
            // Resource 0 removes the highlight background from every nav button except the active
            // one.
            findViewById(navs[i]).setBackgroundResource(on ? R.drawable.bg_nav_active : 0);
        }
        // Installed and USB reload every time their tab is shown, while Market and Boost keep
        // their last results until refreshed.
        if (panel == panelInstalled) loadInstalled();
        if (panel == panelUsb) scanUsb();
        // The category label, divider and scroll list belong to Market only and are hidden on the
        // other tabs.
        int market = panel == panelMarket ? View.VISIBLE : View.GONE;
        findViewById(R.id.nav_category_label).setVisibility(market);
        findViewById(R.id.nav_category_divider).setVisibility(market);
        findViewById(R.id.nav_category_scroll).setVisibility(market);
    }

    // ─── Market ─────────────────────────────────────────────────────────────

    private void loadMarket() {
        // Set on the UI thread before the worker starts; showCatalog later replaces it with the
        // item count.
        marketStatus.setText(R.string.market_loading);
        final Context ctx = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The fetched catalog is stored before parsing, so refreshStates can re-read
                    // it later without the network. Fetch, save and both parses all run on the
                    // worker thread.
                    JSONObject catalog = MarketApi.fetchCatalog(ctx);
                    MarketCatalogStore.save(ctx, catalog);
                    final List<MarketCatalogItem> items = MarketApi.parseItems(catalog, ctx);
                    final List<MarketApi.CategoryInfo> cats = MarketApi.parseCategories(catalog);
                    UI.post(new Runnable() {
                        @Override
                        public void run() {
                            showCatalog(items, cats, false);
                        }
                    });
                    // PRO sync runs after the catalog post and still on the worker thread; syncPro
                    // catches its own failures, so they never reach the offline fallback below.
                    syncPro(ctx);
                } catch (final Exception e) {
                    // Any exception from fetching, storing or parsing leads to the offline list
                    // built from downloads; the exception is kept final so the posted runnable can
                    // read its message.
                    final MarketOfflineCatalog.Result r = MarketOfflineCatalog.build(ctx);
                    UI.post(new Runnable() {
                        @Override
                        public void run() {
                            showCatalog(r.items, r.categories, true);
                            // The load error is shown only when the offline list is empty as well;
                            // otherwise the offline status set by showCatalog stays.
                            if (r.isEmpty()) {
                                marketStatus.setText(getString(R.string.market_load_fail, String.valueOf(e.getMessage())));
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /** The server's PRO answer goes to the local licence; a failed write is reported. */
    private void syncPro(Context ctx) {
        GcpDeviceLicense.SyncResult result;
        try {
            // Both the server fetch and the licence sync sit inside the try; any exception ends
            // the method silently and leaves the pill untouched.
            result = GcpDeviceLicense.syncWithServerPro(ctx, MarketApi.fetchServerPro(ctx));
        } catch (Exception e) {
            return;
        }
        final GcpDeviceLicense.SyncResult shown = result;
        UI.post(new Runnable() {
            @Override
            public void run() {
                updateProPill();
                // Every result refreshes the pill; only FAILED also opens a dialog.
                if (shown == GcpDeviceLicense.SyncResult.FAILED) {
                    showMessage(getString(R.string.license_sync_fail_title), getString(R.string.license_sync_fail_message));
                }
            }
        });
    }

    private void showCatalog(List<MarketCatalogItem> items, List<MarketApi.CategoryInfo> cats, boolean fromCache) {
        // Switches the screen's mode and contents in one step; refreshStates later passes the same
        // flag back, so the mode persists across refreshes.
        offline = fromCache;
        allItems.clear();
        allItems.addAll(items);
        categories = cats;
        boolean known = false;
        // The loop scans every category; a null filter never equals a category id, so it stays
        // null.
        for (MarketApi.CategoryInfo c : cats) known |= c.id.equals(categoryFilter);
        if (!known) categoryFilter = null;
        renderCategories();
        applyFilter();
        // Example: 12 items from the server give market_count with 12; the same 12 from downloads
        // give market_offline_cache.
        marketStatus.setText(fromCache
                ? getString(R.string.market_offline_cache, items.size())
                : getString(R.string.market_count, items.size()));
        // The update badge counts over all items, not just the filtered ones, so it does not
        // change with the category.
        int updates = 0;
        for (MarketCatalogItem it : items) {
            if (it.updateAvailable) updates++;
        }
        TextView badge = findViewById(R.id.nav_market_badge);
        badge.setText(String.valueOf(updates));
        badge.setVisibility(updates > 0 ? View.VISIBLE : View.GONE);
        updateCacheInfo();
        // Self-update is only offered from a live server catalog, never from the offline list.
        if (!fromCache) offerSelfUpdate();
    }

    private void renderCategories() {
        navCategories.removeAllViews();
        // The All row passes a null id and the total item count.
        addCategoryRow(null, getString(R.string.nav_category_all), allItems.size());
        for (MarketApi.CategoryInfo c : categories) {
            // Each category count scans all items; an item whose categoryId matches no listed
            // category appears only in the All count.
            int count = 0;
            for (MarketCatalogItem it : allItems) {
                if (c.id.equals(it.categoryId)) count++;
            }
            // An empty title falls back to a string built from the category's id.
            String title = c.title.isEmpty() ? getString(R.string.category_fallback, String.valueOf(c.id)) : c.title;
            addCategoryRow(c.id, title, count);
        }
    }

    private void addCategoryRow(final Integer id, String title, int count) {
        View row = LayoutInflater.from(this).inflate(R.layout.item_nav_category, navCategories, false);
        ((TextView) row.findViewById(R.id.nav_cat_title)).setText(title);
        ((TextView) row.findViewById(R.id.nav_cat_badge)).setText(String.valueOf(count));
        // The All row is active when the filter is null; any other row when its id equals the
        // filter.
        boolean active = id == null ? categoryFilter == null : id.equals(categoryFilter);
        row.setBackgroundResource(active ? R.drawable.bg_nav_active : 0);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilding every row moves the highlight to the clicked one before the grid is
                // filtered again.
                categoryFilter = id;
                renderCategories();
                applyFilter();
            }
        });
        navCategories.addView(row);
    }

    private void applyFilter() {
        shownItems.clear();
        for (MarketCatalogItem it : allItems) {
            // With a null filter every item passes; otherwise categoryFilter.equals matches ids by
            // value.
            if (categoryFilter == null || categoryFilter.equals(it.categoryId)) shownItems.add(it);
        }
        itemAdapter.notifyDataSetChanged();
    }

    /** After a job, the rows' states are read again from the stored catalog or the downloads. */
    private void refreshStates() {
        final Context ctx = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // offline keeps the mode of the last showCatalog. An offline screen rebuilds from
                // downloads, and so does an online one when the stored catalog loads as null.
                JSONObject catalog = offline ? null : MarketCatalogStore.load(ctx);
                final List<MarketCatalogItem> items;
                final List<MarketApi.CategoryInfo> cats;
                if (catalog != null) {
                    items = MarketApi.parseItems(catalog, ctx);
                    cats = MarketApi.parseCategories(catalog);
                } else {
                    MarketOfflineCatalog.Result r = MarketOfflineCatalog.build(ctx);
                    items = r.items;
                    cats = r.categories;
                }
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        // The current offline flag is passed back, so a refresh never switches
                        // between server and offline mode.
                        showCatalog(items, cats, offline);
                    }
                });
            }
        }).start();
    }

    private void offerSelfUpdate() {
        if (selfUpdateOffered) return;
        // Compares the installed version code of this app with catalog entries carrying the same
        // package name.
        int own = MarketApi.localVersionCode(this, getPackageName());
        for (final MarketCatalogItem it : allItems) {
            // An entry is skipped unless its versionCode is above the installed one and it is
            // accessible; with 41 installed, a catalog entry of 42 is offered and one of 41 is
            // not.
            if (!getPackageName().equals(it.packageName) || it.versionCode <= own || !it.accessible) continue;
            // Marked before the dialog opens, so cancelling it still counts as offered.
            selfUpdateOffered = true;
            confirm(getString(R.string.market_self_update_title),
                    getString(R.string.market_self_update_message, it.versionName),
                    getString(R.string.btn_update), new Runnable() {
                        @Override
                        public void run() {
                            startItemJob(it);
                        }
                    });
            // Only the first matching entry is offered.
            return;
        }
    }

    private static String key(MarketCatalogItem item) {
        // The prefixes keep a bundle slug and an app package name from sharing a jobs key; slug
        // tools gives bundle:tools, package com.example gives app:com.example.
        return item.isBundle() ? "bundle:" + item.slug : "app:" + item.packageName;
    }

    private void onItemAction(final MarketCatalogItem item) {
        // A tap on an item with a running job cancels it instead of starting one: the signal is
        // raised and the row shows the cancelling text. The job still leaves the map only when its
        // Done callback runs.
        Job running = jobs.get(key(item));
        if (running != null) {
            running.cancel.cancel();
            running.status = getString(R.string.market_download_cancelling);
            itemAdapter.notifyDataSetChanged();
            return;
        }
        switch (item.action) {
            case PRO_LOCKED:
                Toast.makeText(this, getString(R.string.market_locked_toast, item.title), Toast.LENGTH_SHORT).show();
                // The hint chosen depends on whether a device id resolves to a non-empty string.
                boolean deviceKnown = !GcpDeviceLicense.resolveDeviceId(this).isEmpty();
                showMessage(item.title, getString(deviceKnown ? R.string.pro_locked_hint : R.string.pro_locked_device_unknown));
                return;
            // Installed items only open their details dialog.
            case INSTALLED:
                showDetails(item);
                return;
            // Bundle removal asks for consent, then calls startJob directly with removeBundle
            // true, bypassing the checks in startItemJob.
            case REMOVE_BUNDLE:
                confirm(getString(R.string.market_bundle_uninstall_title),
                        getString(R.string.market_bundle_uninstall_msg, item.title),
                        getString(R.string.btn_remove_bundle), new Runnable() {
                            @Override
                            public void run() {
                                startJob(item, false, true);
                            }
                        });
                return;
            // Install, update, downgrade and every other action go through startItemJob.
            default:
                startItemJob(item);
        }
    }

    private void startItemJob(MarketCatalogItem item) {
        // Guards the self-update dialog and the details button as well as row taps against a
        // second job for the same key.
        if (jobs.containsKey(key(item))) return;
        // A bundle with an empty slug is refused with a message and never started.
        if (item.isBundle() && item.slug.isEmpty()) {
            showMessage(getString(R.string.install_fail_title), getString(R.string.market_bundle_need_upload, item.title));
            return;
        }
        // When other jobs are running the user gets a toast, yet the new job still starts at once.
        if (!jobs.isEmpty()) {
            Toast.makeText(this, getString(R.string.market_app_install_later, item.title), Toast.LENGTH_SHORT).show();
        }
        startJob(item, false, false);
    }

    /**
     * Runs an install, update, downgrade or bundle removal off the UI thread. afterPurge marks
     * the retry that follows removing a conflicting package.
     */
    private void startJob(final MarketCatalogItem item, final boolean afterPurge, final boolean removeBundle) {
        final Job job = new Job(item);
        // Bundle installs get the bundle text; bundle removals and app jobs get the app text.
        job.status = getString(item.isBundle() && !removeBundle
                ? R.string.market_bundle_working : R.string.market_app_working, item.title);
        // The job is registered and drawn before its worker starts, so the row shows its progress
        // state at once.
        jobs.put(key(item), job);
        renderJobs();
        final Context ctx = getApplicationContext();
        // JobProgress posts every report to the UI thread, so the worker may call it from any
        // thread.
        final JobProgress progress = new JobProgress(job);
        inBackground(new Task() {
            @Override
            public void run() throws Exception {
                // Removal passes no cancel signal; both install paths pass job.cancel so a second
                // tap can stop the download.
                if (removeBundle) {
                    BundleInstaller.uninstall(ctx, item.slug, item.packages, progress);
                } else if (item.isBundle()) {
                    BundleInstaller.installFromUrl(ctx, item.id, item.slug, item.title, item.versionCode,
                            item.versionName, item.packages, MarketApi.bundleUrl(ctx, item), progress, job.cancel);
                } else {
                    MarketAppInstaller.installFromUrl(ctx, item.packageName, item.versionCode,
                            MarketApi.apkUrl(ctx, item), item.sizeBytes, progress, job.cancel);
                }
            }
        }, new Done() {
            @Override
            public void onDone(Exception failure) {
                // Runs on the UI thread. The job leaves the map before finishJob, so a retry
                // started from the conflict dialog can register the same key again.
                jobs.remove(key(item));
                renderJobs();
                finishJob(item, failure, afterPurge, removeBundle);
            }
        });
    }

    /** Work for a background thread. */
    private interface Task {
        void run() throws Exception;
    }

    /** A task's end on the UI thread: its exception, or null when it went through. */
    private interface Done {
        void onDone(Exception failure);
    }

    /**
     * Runs the task on a new thread and posts done to the UI thread with null on success or the
     * caught exception; only Exception subclasses are caught.
     */
    private static void inBackground(final Task task, final Done done) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Exception error = null;
                try {
                    task.run();
                } catch (Exception e) {
                    error = e;
                }
                // Copied into a final local so the posted runnable can read it.
                final Exception failure = error;
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        done.onDone(failure);
                    }
                });
            }
        }).start();
    }

    private void finishJob(final MarketCatalogItem item, Exception e, boolean afterPurge, boolean removeBundle) {
        // The cache label and row states are refreshed after every outcome: success, cancellation
        // and failure.
        updateCacheInfo();
        refreshStates();
        if (e == null) {
            int done = removeBundle ? R.string.market_bundle_removed
                    : item.isBundle() ? R.string.market_bundle_installed : R.string.market_app_installed;
            showMessage(getString(R.string.install_ok_title), getString(done, item.title));
            return;
        }
        // A cancelled download only gets a toast, with no error dialog.
        if (e instanceof DownloadCancelledException) {
            Toast.makeText(this, R.string.market_download_cancelled, Toast.LENGTH_SHORT).show();
            return;
        }
        // String.valueOf turns a missing message into the text null rather than failing.
        String msg = String.valueOf(e.getMessage());
        // Only single-app installs use the conflict path. On the retry after a purge a second
        // conflict is reported and not offered again, so purge and retry cannot loop.
        if (!item.isBundle() && InstallConflictHelper.isSignatureConflict(e)) {
            if (afterPurge) {
                showMessage(getString(R.string.install_fail_title), getString(R.string.conflict_still_failed, msg));
                return;
            }
            // The cached APK for this package and version is passed along, so the conflict helper
            // can read the package from the file.
            File apk = MarketDownloadCache.appApk(this, item.packageName, item.versionCode);
            offerConflict(e, item.packageName, apk, new Runnable() {
                @Override
                public void run() {
                    // The retry calls startJob directly with afterPurge true.
                    startJob(item, true, false);
                }
            });
            return;
        }
        // Every other failure names the item and the exception message.
        int fail = item.isBundle() ? R.string.market_bundle_fail : R.string.market_app_fail;
        showMessage(getString(R.string.install_fail_title), getString(fail, item.title, msg));
    }

    /** Reports a job's progress from its worker thread to its row and the jobs bar. */
    private final class JobProgress implements MarketAppInstaller.Progress, BundleInstaller.Progress {
        /**
         * One JobProgress per job; its writes land on that job's fields only.
         */
        private final Job job;

        JobProgress(Job job) {
            this.job = job;
        }

        @Override
        public void onStatus(final String text) {
            UI.post(new Runnable() {
                @Override
                public void run() {
                    // Job fields change only on the UI thread; the worker hands values over
                    // through the post.
                    job.status = text;
                    renderJobs();
                }
            });
        }

        @Override
        public void onDownloadPercent(final int percent) {
            UI.post(new Runnable() {
                @Override
                public void run() {
                    job.percent = percent;
                    renderJobs();
                }
            });
        }
    }

    private void renderJobs() {
        // Rows are redrawn first, so each item's own progress updates even when the bar is about
        // to hide.
        itemAdapter.notifyDataSetChanged();
        if (jobs.isEmpty()) {
            jobsBar.setVisibility(View.GONE);
            return;
        }
        // The bar shows the average of all jobs, with a missing percentage counted as 0; jobs at
        // 60 and -1 give (60 + 0) / 2 = 30.
        int sum = 0;
        for (Job j : jobs.values()) sum += Math.max(0, j.percent);
        int pct = sum / jobs.size();
        // The first entry is the oldest running job, because the map keeps insertion order.
        Job first = jobs.values().iterator().next();
        String label;
        // With several jobs the label gives the count and average; with one job it names the item
        // with its percentage, or only the item while no percentage has been reported.
        if (jobs.size() > 1) {
            label = getString(R.string.market_jobs_bar, jobs.size(), pct);
        } else if (first.percent >= 0) {
            label = getString(R.string.market_jobs_bar_one, first.item.title, pct);
        } else {
            label = getString(R.string.market_jobs_bar_install, first.item.title);
        }
        jobsBar.setVisibility(View.VISIBLE);
        jobsBarLabel.setText(label);
        setFill(jobsBarFill, pct);
    }

    private static void setFill(View fill, int percent) {
        // The fill spans the full width and is scaled from its left edge. The percent is clamped
        // to 0..100, so -1 draws nothing, 150 draws full, and 30 gives scaleX 0.3.
        fill.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        fill.setPivotX(0f);
        fill.setScaleX(Math.max(0, Math.min(100, percent)) / 100f);
    }

    /** The signature-conflict dialog: names the package, removes it on consent, then retries. */
    private void offerConflict(Exception e, String declared, File apk, final Runnable retry) {
        final String msg = String.valueOf(e.getMessage());
        // A SignatureConflictException supplies the package directly; otherwise the helper
        // resolves it from the declared name, the message and the APK file, and the file may be
        // null.
        String pkg = e instanceof SignatureConflictException ? ((SignatureConflictException) e).packageName : "";
        if (pkg.isEmpty()) pkg = InstallConflictHelper.resolvePackage(this, declared, msg, apk);
        // Without a package name only an explanation is shown, and no purge or retry is offered.
        if (pkg == null || pkg.isEmpty()) {
            showMessage(getString(R.string.conflict_title), getString(R.string.conflict_unknown_pkg, msg));
            return;
        }
        final String target = pkg;
        confirm(getString(R.string.conflict_title), getString(R.string.conflict_message, target),
                getString(R.string.btn_confirm_uninstall), new Runnable() {
                    @Override
                    public void run() {
                        // The blocking dialog cannot be cancelled and stays until the purge ends
                        // either way.
                        final Dialog wait = blocking(getString(R.string.conflict_working, target));
                        final Context ctx = getApplicationContext();
                        inBackground(new Task() {
                            @Override
                            public void run() throws Exception {
                                ConflictPurge.purge(ctx, target);
                            }
                        }, new Done() {
                            @Override
                            public void onDone(Exception failure) {
                                // The wait dialog closes first for both outcomes.
                                wait.dismiss();
                                if (failure != null) {
                                    showMessage(getString(R.string.conflict_title), getString(
                                            R.string.conflict_purge_fail, target, String.valueOf(failure.getMessage())));
                                    return;
                                }
                                Toast.makeText(MarketActivity.this,
                                        getString(R.string.conflict_removed_retry, target), Toast.LENGTH_SHORT).show();
                                // The retry runs only after a successful purge.
                                retry.run();
                            }
                        });
                    }
                });
    }

    private void showDetails(final MarketCatalogItem item) {
        final Dialog d = dialog(R.layout.dialog_app_details);
        ImageView icon = d.findViewById(R.id.details_icon);
        // The last argument is false while offline, the same value the grid rows pass.
        MarketIconLoader.bind(this, item, icon, !offline);
        ((TextView) d.findViewById(R.id.details_title)).setText(item.title);
        ((TextView) d.findViewById(R.id.details_summary)).setText(item.displaySummary());
        // The facts text is built line by line by fact(); the bundle contents line has no label.
        StringBuilder facts = new StringBuilder();
        if (item.isBundle()) {
            fact(facts, R.string.details_label_bundle, item.slug);
            // The bundle's package names are joined with a comma and a space.
            fact(facts, 0, getString(R.string.details_bundle, TextUtils.join(", ", item.packages)));
        } else {
            fact(facts, R.string.details_label_package, item.packageName);
        }
        fact(facts, R.string.details_label_version, item.versionName + " (" + item.versionCode + ")");
        // The local version code appears only for installed items.
        if (item.installed) fact(facts, R.string.details_label_local, String.valueOf(item.localVersionCode));
        // The size line appears only when the catalog gives a positive size.
        if (item.sizeBytes > 0) fact(facts, R.string.details_label_size, MarketDownloadCache.formatSize(item.sizeBytes));
        fact(facts, R.string.details_label_tier, item.isPro() ? "PRO" : item.tier);
        fact(facts, R.string.details_label_category,
                item.categoryTitle.isEmpty() ? getString(R.string.category_default) : item.categoryTitle);
        ((TextView) d.findViewById(R.id.details_facts)).setText(facts.toString().trim());
        String desc = item.displayDescription();
        ((TextView) d.findViewById(R.id.details_body)).setText(desc);
        d.findViewById(R.id.details_desc_label).setVisibility(desc.isEmpty() ? View.GONE : View.VISIBLE);
        ImageView shot = d.findViewById(R.id.details_screenshot);
        // The screenshot stays hidden until a load succeeds and is never fetched while offline.
        shot.setVisibility(View.GONE);
        if (item.hasScreenshot && !offline) loadScreenshot(item, shot);
        Button action = d.findViewById(R.id.details_action);
        styleAction(action, item);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before onItemAction, which may open a dialog of its own.
                d.dismiss();
                onItemAction(item);
            }
        });
        d.findViewById(R.id.details_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.show();
    }

    private void fact(StringBuilder sb, int label, String value) {
        // Label 0 means the value is written without a label prefix.
        if (label != 0) sb.append(getString(label)).append(": ");
        sb.append(value).append('\n');
    }

    private void loadScreenshot(MarketCatalogItem item, final ImageView shot) {
        final String url = MarketApi.screenshotUrl(this, item);
        // The token tags the view with this load; the posted result is applied only if the tag
        // still holds it, so an older load finishing late never replaces a newer one.
        final Object token = new Object();
        shot.setTag(R.id.tag_shot_bind, token);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The connection is disconnected in the finally block even when reading or
                    // decoding throws.
                    HttpURLConnection conn = MarketSsl.open(url);
                    final Bitmap bm;
                    try {
                        InputStream in = conn.getInputStream();
                        bm = BitmapFactory.decodeStream(in);
                        in.close();
                    } finally {
                        conn.disconnect();
                    }
                    // A stream that does not decode ends the load quietly and the view stays
                    // hidden.
                    if (bm == null) return;
                    UI.post(new Runnable() {
                        @Override
                        public void run() {
                            if (shot.getTag(R.id.tag_shot_bind) != token) return;
                            shot.setImageBitmap(bm);
                            shot.setVisibility(View.VISIBLE);
                        }
                    });
                } catch (Exception ignored) {
                    // no screenshot: the dialog shows without it
                }
            }
        }).start();
    }

    private void styleAction(Button b, MarketCatalogItem item) {
        int text;
        int bg;
        // The default case covers installing and any action not listed.
        switch (item.action) {
            case UPDATE:
                text = R.string.btn_update;
                bg = R.drawable.bg_btn_info;
                break;
            case DOWNGRADE:
                text = R.string.btn_downgrade;
                bg = R.drawable.bg_btn_warn;
                break;
            case INSTALLED:
                text = R.string.btn_installed;
                bg = R.drawable.bg_btn_muted;
                break;
            case REMOVE_BUNDLE:
                text = R.string.btn_remove_bundle;
                bg = R.drawable.bg_btn_danger;
                break;
            case PRO_LOCKED:
                text = R.string.btn_pro_locked;
                bg = R.drawable.bg_btn_ghost;
                break;
            default:
                text = R.string.btn_install;
                bg = R.drawable.bg_btn_primary;
        }
        b.setText(text);
        b.setBackgroundResource(bg);
    }

    private void updateProPill() {
        // The pill and both PRO badges follow the local licence state.
        boolean licensed = GcpDeviceLicense.isLicensed(this);
        proPill.setText(licensed ? R.string.pro_yes : R.string.pro_no);
        int badge = licensed ? View.VISIBLE : View.GONE;
        findViewById(R.id.nav_market_pro_badge).setVisibility(badge);
        findViewById(R.id.nav_boost_pro_badge).setVisibility(badge);
    }

    private void updateCacheInfo() {
        // Shows the total size of the download cache, formatted by MarketDownloadCache.
        cacheInfo.setText(getString(R.string.market_cache_info, MarketDownloadCache.formatSize(MarketDownloadCache.totalBytes(this))));
    }

    private void clearCache() {
        // Clearing is refused while any job is registered in the map.
        if (!jobs.isEmpty()) {
            Toast.makeText(this, R.string.market_jobs_running, Toast.LENGTH_SHORT).show();
            return;
        }
        long bytes = MarketDownloadCache.totalBytes(this);
        // An empty cache gets a toast instead of a confirmation.
        if (bytes <= 0) {
            Toast.makeText(this, R.string.market_cache_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        confirm(getString(R.string.market_cache_clear_title),
                getString(R.string.market_cache_clear_msg, MarketDownloadCache.formatSize(bytes)),
                getString(R.string.btn_clear_cache), new Runnable() {
                    @Override
                    public void run() {
                        // clearAll runs on the UI thread and its returned byte count is what the
                        // toast reports.
                        long freed = MarketDownloadCache.clearAll(MarketActivity.this);
                        Toast.makeText(MarketActivity.this,
                                getString(R.string.market_cache_cleared, MarketDownloadCache.formatSize(freed)),
                                Toast.LENGTH_SHORT).show();
                        updateCacheInfo();
                    }
                });
    }

    private final class ItemAdapter extends RowAdapter<MarketCatalogItem> {
        ItemAdapter() {
            // The adapter reads shownItems directly, so notifyDataSetChanged after applyFilter is
            // enough to redraw.
            super(shownItems, R.layout.item_market);
        }

        @Override
        void bind(View row, int position, final MarketCatalogItem item) {
            MarketIconLoader.bind(MarketActivity.this, item, row.findViewById(R.id.market_icon), !offline);
            ((TextView) row.findViewById(R.id.market_name)).setText(item.title);
            // Bundles show their package count and version; apps show the version with the size
            // when known, such as 1.2 · 3 MB.
            String size = item.sizeBytes > 0 ? MarketDownloadCache.formatSize(item.sizeBytes) : "";
            ((TextView) row.findViewById(R.id.market_meta)).setText(item.isBundle()
                    ? getString(R.string.meta_bundle, item.packages.size(), item.versionName)
                    : item.versionName + (size.isEmpty() ? "" : " · " + size));
            ((TextView) row.findViewById(R.id.market_desc)).setText(item.displaySummary());
            TextView badge = row.findViewById(R.id.market_badge);
            // Badge priority is PRO, then update, then test; with none the badge is hidden.
            String badgeText = item.isPro() ? "PRO" : item.updateAvailable ? getString(R.string.badge_update)
                    : item.test ? getString(R.string.badge_test) : "";
            badge.setText(badgeText);
            badge.setVisibility(badgeText.isEmpty() ? View.GONE : View.VISIBLE);
            Button action = row.findViewById(R.id.btn_market_action);
            View fill = row.findViewById(R.id.market_progress_fill);
            // Rows are recycled, so both branches set the button, background and fill. A job row
            // shows its percentage with the cancel hint when reported, otherwise its status text.
            Job job = jobs.get(key(item));
            if (job != null) {
                action.setBackgroundResource(0);
                action.setText(job.percent >= 0
                        ? getString(R.string.market_download_tap_cancel, job.percent)
                        : job.status);
                fill.setVisibility(View.VISIBLE);
                setFill(fill, job.percent);
            } else {
                styleAction(action, item);
                fill.setVisibility(View.GONE);
            }
            // The button always goes through onItemAction, which cancels when a job for the item
            // is running.
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemAction(item);
                }
            });
        }
    }

    // ─── Installed ──────────────────────────────────────────────────────────

    private void loadInstalled() {
        installedStatus.setText(R.string.installed_loading);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The scan runs on the worker thread and is given this app's own package name.
                final List<UserAppsScanner.AppItem> found = UserAppsScanner.scan(getPackageManager(), getPackageName());
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        // The list is replaced on the UI thread before the adapter redraws.
                        userApps.clear();
                        userApps.addAll(found);
                        userAppsAdapter.notifyDataSetChanged();
                        installedStatus.setText(found.isEmpty() ? getString(R.string.installed_empty)
                                : getString(R.string.installed_count, found.size()));
                    }
                });
            }
        }).start();
    }

    private void askUninstall(final UserAppsScanner.AppItem app) {
        // The confirmation opens with a null action; its OK listener is replaced below so it can
        // read the checkbox.
        Dialog d = confirm(getString(R.string.uninstall_title), getString(R.string.uninstall_message, app.label),
                getString(R.string.btn_confirm_uninstall), null);
        final CheckBox keep = new CheckBox(this);
        keep.setText(R.string.uninstall_keep_data);
        keep.setTextColor(getResources().getColor(R.color.text));
        ((LinearLayout) d.findViewById(R.id.dialog_message).getParent()).addView(keep, 2);
        // The new listener still dismisses first, then uninstalls with the checkbox state.
        d.findViewById(R.id.dialog_ok).setOnClickListener(new DismissThen(d, new Runnable() {
            @Override
            public void run() {
                runUninstall(app, keep.isChecked());
            }
        }));
    }

    private void runUninstall(final UserAppsScanner.AppItem app, final boolean keepData) {
        // The blocking dialog stays up until the uninstall returns.
        final Dialog wait = blocking(getString(R.string.uninstall_working, app.label));
        final Context ctx = getApplicationContext();
        inBackground(new Task() {
            @Override
            public void run() throws Exception {
                AppUninstaller.uninstall(ctx, app.packageName, keepData);
            }
        }, new Done() {
            @Override
            public void onDone(Exception failure) {
                wait.dismiss();
                // Both lists reload after any outcome, so rows match what is really installed.
                loadInstalled();
                refreshStates();
                if (failure == null) {
                    showMessage(getString(R.string.uninstall_ok_title), getString(R.string.uninstall_ok, app.label));
                    return;
                }
                String fail = getString(R.string.uninstall_fail, app.label, String.valueOf(failure.getMessage()));
                // A failure without keep-data is only reported.
                if (!keepData) {
                    showMessage(getString(R.string.uninstall_fail_title), fail);
                    return;
                }
                // When keeping the data failed, the user may retry without it after a second
                // confirmation; that retry passes false, so a further failure only reports.
                confirm(getString(R.string.uninstall_fail_title), fail,
                        getString(R.string.btn_remove_data_retry), new Runnable() {
                            @Override
                            public void run() {
                                confirm(getString(R.string.uninstall_title),
                                        getString(R.string.uninstall_message_simple, app.label),
                                        getString(R.string.btn_confirm_uninstall), new Runnable() {
                                            @Override
                                            public void run() {
                                                runUninstall(app, false);
                                            }
                                        });
                            }
                        });
            }
        });
    }

    private final class UserAppsAdapter extends RowAdapter<UserAppsScanner.AppItem> {
        UserAppsAdapter() {
            super(userApps, R.layout.item_installed);
        }

        @Override
        void bind(View row, int position, final UserAppsScanner.AppItem app) {
            ImageView icon = row.findViewById(R.id.app_icon);
            // Apps without an icon get the generic APK icon.
            if (app.icon != null) icon.setImageDrawable(app.icon);
            else icon.setImageResource(R.drawable.ic_apk);
            ((TextView) row.findViewById(R.id.app_name)).setText(app.label);
            ((TextView) row.findViewById(R.id.app_meta)).setText(UserAppsScanner.formatMeta(app));
            row.findViewById(R.id.btn_row_uninstall).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    askUninstall(app);
                }
            });
        }
    }

    // ─── USB ────────────────────────────────────────────────────────────────

    private void scanUsb() {
        usbStatus.setText(R.string.status_scanning);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The volume roots and the APK scan are gathered separately; the roots only fill
                // the info line.
                final List<File> roots = UsbApkScanner.findUsbRoots();
                final List<UsbApkScanner.ApkItem> found = UsbApkScanner.scan();
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        // With no roots the info says no USB; otherwise the roots are joined with
                        // commas.
                        if (roots.isEmpty()) {
                            usbInfo.setText(R.string.no_usb);
                        } else {
                            usbInfo.setText(getString(R.string.usb_roots, TextUtils.join(", ", roots)));
                        }
                        apks.clear();
                        apks.addAll(found);
                        // Choices are cleared so an old checked position never points into the new
                        // list.
                        apkList.clearChoices();
                        apkAdapter.notifyDataSetChanged();
                        usbStatus.setText(found.isEmpty() ? getString(R.string.status_empty)
                                : getString(R.string.status_found, found.size()));
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request, a cancelled pick or an empty result is ignored.
        if (requestCode != REQ_PICK_APK || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // The URI's last path segment serves as the name in the status text.
        installUri(uri, uri.getLastPathSegment());
    }

    /** Installs through ApkInstaller.install; the end arrives through InstallReceiver. */
    private void installUri(final Uri uri, String name) {
        usbStatus.setText(getString(R.string.status_installing, name));
        final Context ctx = getApplicationContext();
        // Stored before the worker starts, so onInstallFinished can retry the same URI after a
        // conflict purge.
        lastUsbUri = uri;
        inBackground(new Task() {
            @Override
            public void run() throws Exception {
                ApkInstaller.install(ctx, uri);
            }
        }, new Done() {
            @Override
            public void onDone(Exception failure) {
                // Success here only means the APK was handed over; any exception shows the
                // no-stream text, whatever its cause.
                usbStatus.setText(failure == null ? R.string.status_committed : R.string.status_no_stream);
            }
        });
    }

    /**
     * Posts to the UI thread and does nothing while no screen is registered.
     */
    static void onInstallFinished(final boolean ok, final String message) {
        UI.post(new Runnable() {
            @Override
            public void run() {
                MarketActivity a = sInstance;
                if (a == null) return;
                // Both lists refresh so a finished install shows in Installed and in the Market
                // rows.
                a.loadInstalled();
                a.refreshStates();
                if (ok) {
                    a.usbStatus.setText(R.string.status_success);
                    return;
                }
                a.usbStatus.setText(a.getString(R.string.status_failed, String.valueOf(message)));
                final Uri uri = a.lastUsbUri;
                // Only a signature-conflict message with a stored URI leads to the purge offer; a
                // file URI gives the conflict helper a File, other schemes give null.
                if (uri != null && InstallConflictHelper.isSignatureConflict(message)) {
                    File apk = "file".equals(uri.getScheme()) ? new File(uri.getPath()) : null;
                    // The message is wrapped in a plain exception, so offerConflict resolves the
                    // package through the helper, starting from the package read from the URI.
                    a.offerConflict(new IllegalStateException(message),
                            InstallConflictHelper.packageFromUri(a, uri), apk, new Runnable() {
                                @Override
                                public void run() {
                                    // The retry looks sInstance up again when the user agrees,
                                    // since the screen may have been recreated meanwhile.
                                    MarketActivity b = sInstance;
                                    if (b != null) b.installUri(uri, uri.getLastPathSegment());
                                }
                            });
                }
            }
        });
    }

    /**
     * Posts to the UI thread and does nothing while no screen is registered.
     */
    static void onUninstallFinished(final boolean ok, final String message) {
        UI.post(new Runnable() {
            @Override
            public void run() {
                MarketActivity a = sInstance;
                if (a == null) return;
                a.loadInstalled();
                a.refreshStates();
                // Only a failure shows a toast; success just reloads.
                if (!ok) Toast.makeText(a, String.valueOf(message), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** A removable volume was mounted, or a USB device attached whose volume mounts later. */
    static void handleUsbInserted(final boolean usbAttach) {
        UI.post(new Runnable() {
            @Override
            public void run() {
                MarketActivity a = sInstance;
                if (a == null) return;
                // A mounted volume is scanned at once.
                if (!usbAttach) {
                    a.scanUsb();
                    return;
                }
                // For a USB attach the scan runs 3000 ms later, through whichever screen is
                // current by then.
                a.usbStatus.setText(R.string.usb_install_wait);
                UI.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MarketActivity b = sInstance;
                        if (b != null) b.scanUsb();
                    }
                }, 3000L);
            }
        });
    }

    private final class ApkAdapter extends RowAdapter<UsbApkScanner.ApkItem> {
        ApkAdapter() {
            super(apks, R.layout.item_apk);
        }

        @Override
        void bind(View row, int position, final UsbApkScanner.ApkItem apk) {
            ((TextView) row.findViewById(R.id.apk_name)).setText(apk.displayName);
            ((TextView) row.findViewById(R.id.apk_meta)).setText(UsbApkScanner.formatSize(apk.sizeBytes));
            ((TextView) row.findViewById(R.id.apk_path)).setText(apk.file.getParent());
            // The background follows the list's checked position, redrawn by the list's click
            // listener.
            row.setBackgroundResource(apkList.isItemChecked(position) ? R.drawable.bg_nav_active : R.drawable.bg_tile);
        }
    }

    // ─── Boost ──────────────────────────────────────────────────────────────

    private void scanBoost() {
        boostStatus.setText(R.string.boost_scanning);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Scan, status lookup, sort, memory and free space all run on the worker thread
                // before one post.
                final List<BoostScanner.AppItem> found = BoostScanner.scan(getPackageManager(), getPackageName());
                List<String> pkgs = new ArrayList<>();
                for (BoostScanner.AppItem it : found) pkgs.add(it.packageName);
                // Statuses are fetched in one batch for all packages; a package missing from the
                // map gets a null status.
                Map<String, String> states = DexOptTool.statuses(pkgs);
                for (BoostScanner.AppItem it : found) it.status = states.get(it.packageName);
                Collections.sort(found, BoostScanner.BOOST_FIRST);
                final long memKb = DexOptTool.memAvailableKb();
                final long freeBytes = DexOptTool.freeBytesData();
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        boostAll.clear();
                        boostAll.addAll(found);
                        StringBuilder notes = new StringBuilder(getString(R.string.boost_notes))
                                .append('\n').append(getString(R.string.boost_hint_reboot));
                        // A non-positive reading adds no note. Below BoostQueue.MIN_MEM_KB the
                        // note gives megabytes: 409600 kB shows as 400.
                        if (memKb > 0 && memKb < BoostQueue.MIN_MEM_KB) {
                            notes.append('\n').append(getString(R.string.boost_mem_low, (int) (memKb / 1024)));
                        }
                        // A non-positive reading adds no note; below MIN_FREE_BYTES, 500 MiB, the
                        // note gives the free size.
                        if (freeBytes > 0 && freeBytes < MIN_FREE_BYTES) {
                            notes.append('\n').append(getString(R.string.boost_space_low, MarketDownloadCache.formatSize(freeBytes)));
                        }
                        boostNotes.setText(notes);
                        showBoost();
                    }
                });
            }
        }).start();
    }

    private void showBoost() {
        boostShown.clear();
        // need counts every app needing boost, whatever the checkbox says.
        int need = 0;
        for (BoostScanner.AppItem it : boostAll) {
            if (it.needsBoost()) need++;
            if (boostShowAll.isChecked() || it.needsBoost()) boostShown.add(it);
        }
        boostAdapter.notifyDataSetChanged();
        TextView badge = findViewById(R.id.nav_boost_badge);
        badge.setText(String.valueOf(need));
        badge.setVisibility(need > 0 ? View.VISIBLE : View.GONE);
        // A busy queue's status takes precedence over the counts.
        if (BoostQueue.get().isBusy()) {
            boostStatus.setText(R.string.boost_in_progress);
        } else if (boostAll.isEmpty()) {
            boostStatus.setText(R.string.boost_none);
        } else {
            String count = boostShowAll.isChecked() ? getString(R.string.boost_count_all, boostAll.size())
                    : getString(R.string.boost_count, need);
            // The summary gives apps at speed and apps in need: 10 apps with 3 in need give 7 and
            // 3.
            boostStatus.setText(count + " · " + getString(R.string.boost_summary, boostAll.size() - need, need));
        }
    }

    private void boostAll() {
        // Boost all is refused while the queue is busy.
        if (BoostQueue.get().isBusy()) {
            Toast.makeText(this, R.string.boost_busy, Toast.LENGTH_SHORT).show();
            return;
        }
        final List<String> pkgs = new ArrayList<>();
        for (BoostScanner.AppItem it : boostAll) {
            if (it.needsBoost()) pkgs.add(it.packageName);
        }
        if (pkgs.isEmpty()) {
            Toast.makeText(this, R.string.boost_none, Toast.LENGTH_SHORT).show();
            return;
        }
        confirm(getString(R.string.boost_confirm_all_title), getString(R.string.boost_confirm_all_msg, pkgs.size()),
                getString(R.string.btn_boost_all), new Runnable() {
                    @Override
                    public void run() {
                        // All apps needing boost are queued together, then the list redraws to
                        // show their queued state.
                        BoostQueue.get().enqueueAll(pkgs, null);
                        showBoost();
                    }
                });
    }

    private void rollbackSelected() {
        // The checked position indexes boostShown, the list the adapter shows.
        int pos = boostList.getCheckedItemPosition();
        if (pos < 0 || pos >= boostShown.size()) {
            Toast.makeText(this, R.string.status_need_select, Toast.LENGTH_SHORT).show();
            return;
        }
        final BoostScanner.AppItem app = boostShown.get(pos);
        confirm(getString(R.string.btn_boost_reset), getString(R.string.boost_confirm_rollback_msg, app.label),
                getString(R.string.btn_boost_reset), new Runnable() {
                    @Override
                    public void run() {
                        // Enqueued with the extra true flag, unlike the row's Boost button.
                        BoostQueue.get().enqueue(app.packageName, app.label, true);
                        showBoost();
                    }
                });
    }

    @Override
    public void onQueueProgress(final int done, final int total, String packageName, final String label) {
        UI.post(new Runnable() {
            @Override
            public void run() {
                // Shows done + 1 as the current job, so done 0 of total 5 reads as 1 of 5.
                boostStatus.setText(getString(R.string.boost_queue_progress, done + 1, total, label));
                boostAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onJobFinished(String packageName, final String label, final boolean ok, final boolean rollback,
            String status, long seconds, final String output) {
        UI.post(new Runnable() {
            @Override
            public void run() {
                String text;
                // A low-memory skip is recognised by output equal to SKIP_LOW_MEM and checked
                // before ok.
                if (BoostQueue.SKIP_LOW_MEM.equals(output)) {
                    text = getString(R.string.boost_job_skip_mem, label);
                } else if (!ok) {
                    text = getString(R.string.boost_job_fail, label, String.valueOf(output));
                } else {
                    text = getString(rollback ? R.string.boost_rollback_ok : R.string.boost_job_ok, label);
                }
                Toast.makeText(MarketActivity.this, text, Toast.LENGTH_SHORT).show();
                boostStatus.setText(text);
            }
        });
    }

    @Override
    public void onQueueFinished(int ok, int failed, int skipped) {
        UI.post(new Runnable() {
            @Override
            public void run() {
                scanBoost();
            }
        });
    }

    private final class BoostAdapter extends RowAdapter<BoostScanner.AppItem> {
        BoostAdapter() {
            super(boostShown, R.layout.item_boost);
        }

        @Override
        void bind(View row, final int position, final BoostScanner.AppItem app) {
            ImageView icon = row.findViewById(R.id.boost_icon);
            if (app.icon != null) icon.setImageDrawable(app.icon);
            else icon.setImageResource(R.drawable.ic_apk);
            ((TextView) row.findViewById(R.id.boost_name)).setText(app.label);
            ((TextView) row.findViewById(R.id.boost_meta)).setText(app.meta());
            BoostQueue q = BoostQueue.get();
            // State precedence: running, then queued, then at speed, then unknown, else needs
            // boost.
            int state = q.isWorking(app.packageName) ? R.string.boost_running
                    : q.isQueued(app.packageName) ? R.string.boost_queued
                    : app.isSpeed() ? R.string.boost_state_speed
                    : app.isUnknown() ? R.string.boost_state_unknown : R.string.boost_state_need;
            ((TextView) row.findViewById(R.id.boost_state)).setText(state);
            Button boost = row.findViewById(R.id.btn_boost);
            // The button is disabled for apps already at speed.
            boost.setEnabled(!app.isSpeed());
            boost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BoostQueue.get().enqueue(app.packageName, app.label);
                    showBoost();
                }
            });
            // The highlight follows the list's checked position, which rollbackSelected reads.
            row.setBackgroundResource(boostList.isItemChecked(position) ? R.drawable.bg_nav_active : 0);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row tap checks its position and redraws, so the highlight moves to it.
                    boostList.setItemChecked(position, true);
                    boostAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /** A list adapter over one of the screen's lists, inflating one row layout. */
    private abstract class RowAdapter<T> extends BaseAdapter {
        private final List<T> rows;
        private final int layout;

        RowAdapter(List<T> rows, int layout) {
            this.rows = rows;
            this.layout = layout;
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public T getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            // Recycled rows are reused, so bind must set every field of the row.
            if (row == null) row = LayoutInflater.from(MarketActivity.this).inflate(layout, parent, false);
            bind(row, position, getItem(position));
            return row;
        }

        abstract void bind(View row, int position, T item);
    }

    // ─── Dialogs ────────────────────────────────────────────────────────────

    private Dialog dialog(int layout) {
        // The dialog has no title bar and a transparent window, so the layout's own background
        // shows.
        Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(layout);
        if (d.getWindow() != null) d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return d;
    }

    /** The result dialog: a title, a message and OK. */
    private void showMessage(String title, String message) {
        Dialog d = dialog(R.layout.dialog_install_done);
        ((TextView) d.findViewById(R.id.dialog_title)).setText(title);
        ((TextView) d.findViewById(R.id.dialog_message)).setText(message);
        // A null action means OK only closes the dialog.
        d.findViewById(R.id.dialog_ok).setOnClickListener(new DismissThen(d, null));
        d.show();
    }

    /**
     * Returns the shown dialog so callers such as askUninstall can change it; onOk may be null.
     */
    private Dialog confirm(String title, String message, String ok, Runnable onOk) {
        Dialog d = dialog(R.layout.dialog_market);
        ((TextView) d.findViewById(R.id.dialog_title)).setText(title);
        ((TextView) d.findViewById(R.id.dialog_message)).setText(message);
        ((Button) d.findViewById(R.id.dialog_ok)).setText(ok);
        d.findViewById(R.id.dialog_ok).setOnClickListener(new DismissThen(d, onOk));
        d.findViewById(R.id.dialog_cancel).setOnClickListener(new DismissThen(d, null));
        d.show();
        return d;
    }

    private Dialog blocking(String message) {
        Dialog d = dialog(R.layout.dialog_blocking);
        ((TextView) d.findViewById(R.id.dialog_message)).setText(message);
        // Back and outside taps cannot close it; only a dismiss from code does.
        d.setCancelable(false);
        d.show();
        return d;
    }

    private static final class DismissThen implements View.OnClickListener {
        private final Dialog dialog;
        private final Runnable then;

        DismissThen(Dialog dialog, Runnable then) {
            this.dialog = dialog;
            this.then = then;
        }

        @Override
        public void onClick(View v) {
            // The dialog closes before the action runs, so any dialog the action opens is not
            // hidden.
            dialog.dismiss();
            if (then != null) then.run();
        }
    }
}
