/*
 * Immutable catalog row that replaces null text fields with defaults and derives, once in the
 * constructor, the Action offered for the entry. resolveAction reads the accessibility flag, the
 * bundle type and the install, update and version fields, so all of them must be assigned before
 * it runs. asOfflineInstallable builds a new row through the same constructor, which recomputes
 * the action from the replaced values.
 */
package com.telvora.market;

import java.util.ArrayList;
import java.util.List;

final class MarketCatalogItem {
    /**
     * PRO_LOCKED takes precedence over every other state; REMOVE_BUNDLE is produced only for an
     * installed bundle with no update.
     */
    enum Action {
        INSTALL,
        UPDATE,
        DOWNGRADE,
        INSTALLED,
        REMOVE_BUNDLE,
        PRO_LOCKED
    }

    final int id;
    final String slug;
    final String type;
    final String title;
    final String summary;
    final String description;
    final String packageName;
    final String tier;
    final boolean accessible;
    final String versionName;
    final int versionCode;
    final String iconUrl;
    final boolean hasScreenshot;
    final boolean test;
    /**
     * Boxed so a missing category stays null; unlike the String fields it gets no default.
     */
    final Integer categoryId;
    final String categoryTitle;
    final long sizeBytes;

    final boolean installed;
    final boolean updateAvailable;
    /**
     * Version code on the device, compared with versionCode to detect a downgrade.
     */
    final int localVersionCode;
    /**
     * Holds the caller's list itself when one is given, or a new empty list for null.
     */
    final List<String> packages;

    final Action action;

    MarketCatalogItem(
            int id,
            String title,
            String summary,
            String description,
            String packageName,
            String tier,
            String versionName,
            boolean accessible,
            String type,
            String slug,
            List<String> packages,
            int versionCode,
            boolean installed,
            boolean updateAvailable,
            int localVersionCode,
            String iconUrl,
            boolean hasScreenshot,
            boolean test,
            Integer categoryId,
            String categoryTitle,
            long sizeBytes
    ) {
        this.id = id;
        this.title = title;
        // Null strings become defaults: empty text, tier "free" and type "app", so isPro and
        // isBundle never see null. The title is stored as given.
        this.summary = summary != null ? summary : "";
        this.description = description != null ? description : "";
        this.packageName = packageName != null ? packageName : "";
        this.tier = tier != null ? tier : "free";
        this.versionName = versionName != null ? versionName : "";
        this.accessible = accessible;
        this.type = type != null ? type : "app";
        this.slug = slug != null ? slug : "";
        this.packages = packages != null ? packages : new ArrayList<>();
        this.versionCode = versionCode;
        this.installed = installed;
        this.updateAvailable = updateAvailable;
        this.localVersionCode = localVersionCode;
        this.iconUrl = iconUrl != null ? iconUrl : "";
        this.hasScreenshot = hasScreenshot;
        this.test = test;
        this.categoryId = categoryId;
        this.categoryTitle = categoryTitle != null ? categoryTitle : "";
        this.sizeBytes = sizeBytes;
        // Must stay last: resolveAction reads accessible, type, installed, updateAvailable,
        // versionCode and localVersionCode, which would still hold their default values if it ran
        // earlier.
        this.action = resolveAction();
    }

    /**
     * The order of checks decides the result. Example: an accessible app with installed true, no
     * update, versionCode 5 and localVersionCode 7 gives DOWNGRADE; with updateAvailable true it
     * gives UPDATE whatever the versions. A versionCode of 0 or less turns the downgrade check
     * off.
     */
    private Action resolveAction() {
        if (!accessible) {
            return Action.PRO_LOCKED;
        }
        // Bundles never get INSTALLED or DOWNGRADE; an installed bundle without an update offers
        // removal instead.
        if (isBundle()) {
            if (!installed) {
                return Action.INSTALL;
            }
            if (updateAvailable) {
                return Action.UPDATE;
            }
            return Action.REMOVE_BUNDLE;
        }
        if (updateAvailable) {
            return Action.UPDATE;
        }
        if (installed) {
            if (versionCode > 0 && localVersionCode > versionCode) {
                return Action.DOWNGRADE;
            }
            return Action.INSTALLED;
        }
        return Action.INSTALL;
    }

    /**
     * Returns the text without surrounding whitespace; the constructor has already turned null
     * into an empty string.
     */
    String displaySummary() {
        return summary != null ? summary.trim() : "";
    }

    String displayDescription() {
        return description != null ? description.trim() : "";
    }

    /**
     * Case-insensitive, so "PRO" also counts; any other tier is not pro.
     */
    boolean isPro() {
        return "pro".equalsIgnoreCase(tier);
    }

    boolean isBundle() {
        return "bundle".equalsIgnoreCase(type);
    }

    /** Copy of this row marked accessible, with the given version, size and local install state. */
    MarketCatalogItem asOfflineInstallable(
            int effectiveVersionCode,
            long effectiveSizeBytes,
            boolean effectiveInstalled,
            boolean effectiveUpdate,
            int effectiveLocalVersionCode
    ) {
        // Forces accessible to true, so the copy can never resolve to PRO_LOCKED, and keeps the
        // old size unless a positive size is given.
        return new MarketCatalogItem(
                id,
                title,
                summary,
                description,
                packageName,
                tier,
                versionName,
                true,
                type,
                slug,
                packages,
                effectiveVersionCode,
                effectiveInstalled,
                effectiveUpdate,
                effectiveLocalVersionCode,
                iconUrl,
                hasScreenshot,
                test,
                categoryId,
                categoryTitle,
                effectiveSizeBytes > 0 ? effectiveSizeBytes : sizeBytes
        );
    }
}
