/*
 * Lists user-installed apps from the package manager as AppItem records and offers two orderings
 * for them. scan skips the calling package, system apps that were never updated, and any package
 * whose code is not under /data/app/. For each remaining package it fills in a label, icon and
 * version, then returns the list sorted by label. Status starts null and is the only mutable field
 * of AppItem, so isSpeed, needsBoost and BOOST_FIRST depend on it being set after the scan.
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

final class BoostScanner {
    /**
     * Compares labels ignoring case and breaks ties on package name, so two apps with the same
     * label still have a fixed order.
     */
    static final Comparator<AppItem> BY_LABEL = new Comparator<AppItem>() {
        @Override
        public int compare(AppItem left, AppItem right) {
            int label = left.label.compareToIgnoreCase(right.label);
            if (label != 0) {
                return label;
            }
            return left.packageName.compareToIgnoreCase(right.packageName);
        }
    };

    static final Comparator<AppItem> BOOST_FIRST = new Comparator<AppItem>() {
        @Override
        public int compare(AppItem left, AppItem right) {
            // Each flag is 0 or 1, so the difference is -1, 0 or 1. An item not at speed (0)
            // compared with one at speed (1) gives -1, so items that still need a boost sort
            // first.
            int boost = (left.isSpeed() ? 1 : 0) - (right.isSpeed() ? 1 : 0);
            if (boost != 0) {
                return boost;
            }
            return BY_LABEL.compare(left, right);
        }
    };

    private BoostScanner() {
    }

    static List<AppItem> scan(PackageManager pm, String selfPackage) {
        List<AppItem> out = new ArrayList<AppItem>();
        List<ApplicationInfo> installed;
        try {
            // If the query fails, the caller gets an empty list instead of an exception.
            installed = pm.getInstalledApplications(0);
        } catch (Exception ignored) {
            return out;
        }
        for (ApplicationInfo app : installed) {
            if (app == null || app.packageName == null || app.packageName.equals(selfPackage)) {
                continue;
            }
            boolean systemApp = (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            boolean updatedSystem = (app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
            // An updated system app is kept, while a system app that was never updated is skipped.
            if (systemApp && !updatedSystem) {
                continue;
            }
            if (app.sourceDir == null || !app.sourceDir.startsWith("/data/app/")) {
                continue;
            }
            // Fallbacks: the package name stands in for a missing or empty label and the icon
            // stays null. The version stays "?" and 0 if lookup fails, so one broken package never
            // aborts the scan.
            String label = app.packageName;
            Drawable icon = null;
            try {
                CharSequence cs = app.loadLabel(pm);
                if (cs != null && cs.length() > 0) {
                    label = cs.toString();
                }
                icon = app.loadIcon(pm);
            } catch (Exception ignored) {
            }
            String versionName = "?";
            int versionCode = 0;
            try {
                PackageInfo info = pm.getPackageInfo(app.packageName, 0);
                if (info != null) {
                    versionCode = info.versionCode;
                    versionName = info.versionName == null ? "?" : info.versionName;
                }
            } catch (Exception ignored) {
            }
            // Status is passed as null, so every scanned item starts with isUnknown and needsBoost
            // both true.
            out.add(new AppItem(app.packageName, label, versionName, versionCode, icon, updatedSystem, null));
        }
        Collections.sort(out, BY_LABEL);
        return out;
    }

    static final class AppItem {
        final String packageName;
        final String label;
        final String versionName;
        final int versionCode;
        final Drawable icon;
        final boolean updatedSystemApp;
        String status;

        AppItem(
                String packageName,
                String label,
                String versionName,
                int versionCode,
                Drawable icon,
                boolean updatedSystemApp,
                String status
        ) {
            this.packageName = packageName;
            this.label = label;
            this.versionName = versionName;
            this.versionCode = versionCode;
            this.icon = icon;
            this.updatedSystemApp = updatedSystemApp;
            this.status = status;
        }

        boolean isSpeed() {
            return DexOptTool.STATUS_SPEED.equals(status);
        }

        boolean isUnknown() {
            return status == null || status.length() == 0;
        }

        /**
         * An unknown status also counts as needing a boost, because only an exact match to the
         * speed status returns false.
         */
        boolean needsBoost() {
            return !isSpeed();
        }

        /**
         * Example: package com.example.app at version 2.1 gives "com.example.app · v2.1", and an
         * app with no version info shows "v?".
         */
        String meta() {
            return packageName + " · v" + versionName;
        }
    }
}
