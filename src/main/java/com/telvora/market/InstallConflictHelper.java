/*
 * Decides whether an install failure is a signing mismatch and works out which package it
 * concerns, using a declared name, the installer's status message or the APK's own manifest.
 * resolvePackage combines the other lookups in priority order, and isInstalled delegates to
 * AppUninstaller. The APK and URI lookups catch exceptions and return null instead of throwing.
 */
package com.telvora.market;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Определение целевого пакета и помощь при конфликтах подписи APK. */
final class InstallConflictHelper {

    private static final String TAG = "CpMarket";

    /**
     * Case-insensitive, so "package com.foo.bar ..." also matches, capturing com.foo.bar.
     */
    private static final Pattern PACKAGE_IN_MSG = Pattern.compile(
            "Package\\s+([a-zA-Z0-9_.]+)", Pattern.CASE_INSENSITIVE);

    private InstallConflictHelper() {
    }

    /**
     * Checks the exception type first, then its message; a null throwable gives false.
     */
    static boolean isSignatureConflict(Throwable t) {
        if (t instanceof SignatureConflictException) {
            return true;
        }
        String msg = t != null ? t.getMessage() : null;
        return isSignatureConflict(msg);
    }

    /**
     * Matches several known mismatch phrases as substrings, case-insensitively.
     */
    static boolean isSignatureConflict(String message) {
        if (message == null || message.isEmpty()) {
            return false;
        }
        String u = message.toUpperCase(Locale.US);
        return u.contains("UPDATE_INCOMPATIBLE")
                || u.contains("SIGNATURES DO NOT MATCH")
                || u.contains("INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES")
                || u.contains("INCONSISTENT CERTIFICATES");
    }

    /** Пакет из сообщения установщика вида "Package com.foo.bar ...". */
    static String packageFromMessage(String message) {
        if (message == null) {
            return null;
        }
        Matcher m = PACKAGE_IN_MSG.matcher(message);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    /**
     * Reads the package name from the archive file without installing it; a missing file, a parse
     * failure or an empty name gives null.
     */
    static String packageFromApk(Context ctx, File apk) {
        if (ctx == null || apk == null || !apk.isFile()) {
            return null;
        }
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
            if (info != null && info.packageName != null && !info.packageName.isEmpty()) {
                return info.packageName;
            }
        } catch (Exception e) {
            Log.w(TAG, "packageFromApk", e);
        }
        return null;
    }

    /**
     * file URIs are read directly; other schemes are tried only when the path ends in .apk and
     * exists as a local file, otherwise null.
     */
    static String packageFromUri(Context ctx, Uri uri) {
        if (ctx == null || uri == null) {
            return null;
        }
        try {
            if ("file".equalsIgnoreCase(uri.getScheme()) && uri.getPath() != null) {
                return packageFromApk(ctx, new File(uri.getPath()));
            }
            String path = uri.getPath();
            if (path != null && path.toLowerCase(Locale.US).endsWith(".apk")) {
                File f = new File(path);
                if (f.isFile()) {
                    return packageFromApk(ctx, f);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "packageFromUri", e);
        }
        return null;
    }

    /** Выбрать пакет: объявленный (если установлен) → из сообщения → из APK → объявленный. */
    static String resolvePackage(Context ctx, String declaredPackage, String message, File apk) {
        // "app" counts as no declaration. Example: declared com.x not installed and message
        // "Package com.y signatures do not match" resolve to com.y.
        if (declaredPackage != null && !declaredPackage.isEmpty()
                && !"app".equals(declaredPackage)
                && AppUninstaller.isInstalled(ctx, declaredPackage)) {
            return declaredPackage;
        }
        String fromMsg = packageFromMessage(message);
        if (fromMsg != null && !fromMsg.isEmpty()) {
            return fromMsg;
        }
        String fromApk = packageFromApk(ctx, apk);
        if (fromApk != null && !fromApk.isEmpty()) {
            return fromApk;
        }
        if (declaredPackage != null && !declaredPackage.isEmpty() && !"app".equals(declaredPackage)) {
            return declaredPackage;
        }
        // Reached only when no lookup succeeded, so fromMsg is null or empty here.
        return fromMsg;
    }

    static boolean isInstalled(Context ctx, String packageName) {
        return AppUninstaller.isInstalled(ctx, packageName);
    }
}
