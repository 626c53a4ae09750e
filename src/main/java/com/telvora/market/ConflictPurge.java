/*
 * Removes every trace of a package after a package-manager conflict. It first asks AppUninstaller
 * to uninstall the package for all target users and to drop its record. It then writes a script of
 * one JSON command per line into filesDir and runs it through GcpcmdRunner, which uninstalls per
 * user and deletes the package's data folders. After a short pause it retries record removal once
 * and throws if the record remains. Install state is logged before and after.
 */
package com.telvora.market;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Pattern;

/** Полное удаление остатков пакета при конфликте package manager (uninstall + rm на диске). */
final class ConflictPurge {

    private static final String TAG = "CpMarket";

    /**
     * The name needs at least two dot-separated segments of letters, digits or underscores:
     * "com.example.app" passes, while "app" and "com..x" fail. Because the name is spliced into
     * shell commands, this check keeps spaces, quotes and slashes out of them.
     */
    private static final Pattern SAFE_PKG =
            Pattern.compile("^[a-zA-Z0-9_]+(\\.[a-zA-Z0-9_]+)+$");

    private ConflictPurge() {}

    static void purge(Context ctx, String packageName) throws Exception {
        if (packageName == null || !SAFE_PKG.matcher(packageName).matches()) {
            throw new IllegalArgumentException("bad package: " + packageName);
        }
        Log.i(TAG, "conflict purge start: " + packageName
                + " installed=" + AppUninstaller.isInstalledAnyUser(
                ctx, packageName)
                + " knownToPm=" + AppUninstaller.isKnownToPm(
                ctx, packageName)
                + " users=" + Arrays.toString(
                AppUninstaller.targetUserIds()));

        AppUninstaller.uninstallBestEffortAllUsers(
                ctx, packageName, 90L);
        boolean recordRemoved = AppUninstaller.purgeRecord(
                ctx, packageName, 90L);

        // The folder is wiped and recreated on each run, so files from an earlier purge never
        // reach the runner. mkdirs returns false if deleteTree left the folder behind, which is
        // reported as an error here.
        File dir = new File(ctx.getFilesDir(), "conflict_purge");
        deleteTree(dir);
        if (!dir.mkdirs()) {
            throw new IllegalStateException("conflict_purge mkdirs failed");
        }
        File script = new File(dir, "purge.gcpcmd");
        writeUtf8(script, buildScript(packageName,
                AppUninstaller.targetUserIds()));

        GcpcmdRunner.run(ctx, dir, script, new GcpcmdRunner.Listener() {
            @Override
            public void onLog(String level, String message) {
                Log.i(TAG, "purge[" + level + "] " + message);
            }

            @Override
            public void onProgress(int percent, String stage) {
                Log.i(TAG, "purge " + percent + "% " + stage);
            }
        });

        // После скрипта даём PackageManager обновиться и проверяем ещё раз.
        try {
            // The interrupt flag is restored for callers, but the purge goes on regardless.
            Thread.sleep(800L);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        // The second attempt runs only if the first one failed, and it passes 60 instead of 90.
        if (!recordRemoved) {
            recordRemoved = AppUninstaller.purgeRecord(
                    ctx, packageName, 60L);
        }
        StringBuilder finalState = new StringBuilder();
        for (int uid : AppUninstaller.targetUserIds()) {
            finalState.append(" u").append(uid)
                    .append('=').append(AppUninstaller.isInstalledForUser(
                            ctx, packageName, uid));
        }
        Log.i(TAG, "conflict purge finished: " + packageName
                + finalState
                + " any=" + AppUninstaller.isInstalledAnyUser(
                ctx, packageName)
                + " knownToPm=" + AppUninstaller.isKnownToPm(
                ctx, packageName));
        // Failure depends only on the record. Data left on disk, or per-user installs still
        // present, are only logged.
        if (!recordRemoved) {
            throw new IllegalStateException(
                    ctx.getString(R.string.err_purge_record_left, packageName));
        }
    }

    private static String buildScript(String pkg, int[] userIds) {
        StringBuilder inner = new StringBuilder();
        // For package a.b and users {0, 10}, this builds one rm -rf over /data/data/a.b, five
        // paths per user and the shared ref profile. "2>/dev/null; true" hides errors for missing
        // paths and makes the step end with status 0.
        inner.append("rm -rf /data/data/").append(pkg);
        for (int uid : userIds) {
            inner.append(" /data/user/").append(uid).append('/').append(pkg);
            inner.append(" /data/user_de/").append(uid).append('/').append(pkg);
            inner.append(" /data/misc/profiles/cur/").append(uid).append('/').append(pkg);
            inner.append(" /data/media/").append(uid)
                    .append("/Android/data/").append(pkg);
            inner.append(" /data/media/").append(uid)
                    .append("/Android/obb/").append(pkg);
        }
        inner.append(" /data/misc/profiles/ref/").append(pkg);
        inner.append(" 2>/dev/null; true");
        String innerCmd = inner.toString();
        // Standard single-quote escaping: each ' becomes '\'' so that innerCmd can sit inside su 0
        // sh -c '...'.
        String quotedInner = innerCmd.replace("'", "'\\''");

        StringBuilder sb = new StringBuilder();
        sb.append("{\"type\":\"log\",\"level\":\"info\",\"message\":\"")
                .append("Conflict purge: ").append(pkg).append(" users 0+10")
                .append("\"}\n");
        for (int uid : userIds) {
            sb.append("{\"type\":\"shell\",\"command\":\"cmd package uninstall --user ")
                    .append(uid).append(' ').append(pkg).append(" 2>&1; true")
                    .append("\"}\n");
        }
        sb.append("{\"type\":\"shell\",\"command\":\"cmd package uninstall ")
                .append(pkg).append(" 2>&1; true\"}\n");
        // The same rm runs twice, first in the runner's shell as is and then under su 0. Both
        // steps end in true, so one failing does not stop the script.
        sb.append("{\"type\":\"shell\",\"command\":\"")
                .append(jsonEscape(innerCmd)).append("\"}\n");
        // quotedInner is written without jsonEscape. For a name that passes SAFE_PKG, the text
        // contains no backslash or double quote, so the JSON line stays valid.
        sb.append("{\"type\":\"shell\",\"command\":\"su 0 sh -c '").append(quotedInner)
                .append("' 2>&1; true\"}\n");
        sb.append("{\"type\":\"log\",\"level\":\"ok\",\"message\":\"")
                .append("Conflict purge script done").append("\"}\n");
        return sb.toString();
    }

    private static String jsonEscape(String s) {
        // Only backslashes and double quotes are escaped; the generated commands contain no
        // newlines or control characters.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void writeUtf8(File f, String text) throws Exception {
        FileOutputStream fos = new FileOutputStream(f);
        try {
            fos.write(text.getBytes(StandardCharsets.UTF_8));
            // fsync before close, so the script is fully on disk before the runner reads it.
            fos.getFD().sync();
        } finally {
            fos.close();
        }
    }

    private static void deleteTree(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                if (k.isDirectory()) deleteTree(k);
                else k.delete();
            }
        }
        f.delete();
    }
}
