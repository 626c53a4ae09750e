/*
 * Builds a list of the apps a user installed on the device, leaving out the calling package and
 * every system app, including updated system apps. scan queries PackageManager once and reads each
 * app's label, icon and version, falling back to defaults when a lookup fails. It then sorts the
 * result for display, and formatMeta turns one item into a short text line. No state is shared
 * between calls.
 */
package com.telvora.market;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class UserAppsScanner {
    private UserAppsScanner() {
    }

    static List<AppItem> scan(PackageManager packageManager, String selfPackage) {
        List<AppItem> items = new ArrayList<AppItem>();
        List<ApplicationInfo> apps;
        // If the installed-apps query throws, an empty list is returned instead of passing the
        // error on.
        try {
            apps = packageManager.getInstalledApplications(0);
        } catch (Exception ignored) {
            return items;
        }
        for (ApplicationInfo app : apps) {
            if (app == null || app.packageName == null || app.packageName.equals(selfPackage)) {
                continue;
            }
            // Testing both flags also drops preinstalled apps that received updates, so only apps
            // without either flag remain.
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || (app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                continue;
            }
            // The package name stays as the label when loadLabel throws or returns an empty label;
            // icon stays null if loading throws.
            String label = app.packageName;
            Drawable icon = null;
            try {
                CharSequence loaded = app.loadLabel(packageManager);
                if (loaded != null && loaded.length() > 0) {
                    label = loaded.toString();
                }
                icon = app.loadIcon(packageManager);
            } catch (Exception ignored) {
            }

            // When the package lookup fails, "?" and 0 are kept; a null versionName alone also
            // keeps "?".
            String version = "?";
            int versionCode = 0;
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(app.packageName, 0);
                if (packageInfo != null) {
                    versionCode = packageInfo.versionCode;
                    if (packageInfo.versionName != null) {
                        version = packageInfo.versionName;
                    }
                }
            } catch (Exception ignored) {
            }

            items.add(new AppItem(app.packageName, label, version, versionCode, icon));
        }

        // Labels such as "maps" and "Maps" compare equal, so the package name breaks the tie and
        // the order is consistent.
        Collections.sort(items, new Comparator<AppItem>() {
            @Override
            public int compare(AppItem left, AppItem right) {
                int result = left.label.compareToIgnoreCase(right.label);
                if (result != 0) {
                    return result;
                }
                return left.packageName.compareToIgnoreCase(right.packageName);
            }
        });
        return items;
    }

    /**
     * For package "com.example.app" with version "1.2" this gives "com.example.app · v1.2", and
     * "v?" when the version was unknown.
     */
    static String formatMeta(AppItem item) {
        return String.format(Locale.US, "%s · v%s", item.packageName, item.versionName);
    }

    static final class AppItem {
        final String packageName;
        final String label;
        final String versionName;
        final int versionCode;
        final Drawable icon;

        AppItem(String packageName, String label, String versionName, int versionCode, Drawable icon) {
            this.packageName = packageName;
            this.label = label;
            this.versionName = versionName;
            this.versionCode = versionCode;
            this.icon = icon;
        }
    }
}
