/*
 * Runs a command script line by line: each non-blank line not starting with # is a flat JSON
 * object whose "type" picks an action. log and progress lines go to the Listener; push copies a
 * file from the package directory into its "_stage" folder and records where it went; shell
 * commands have those recorded paths rewritten, then become an APK install, a package uninstall, a
 * skipped temp-file removal or an sh call. The path map lives for one run call, so a push must
 * come before any shell line that names its remote path. An exception from any line stops the rest
 * of the script.
 */
package com.telvora.market;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Исполняет gcpcmd — строки JSON (progress/log), push в staging с переписыванием путей, shell. */
final class GcpcmdRunner {

    private static final String TAG = "CpMarket";

    /**
     * Callbacks are made on the thread that calls run; a null listener is allowed and simply
     * receives nothing.
     */
    interface Listener {
        void onProgress(int percent, String message);

        void onLog(String level, String message);
    }

    /** Фрагменты в тексте pm — напрямую на пакет, не через sh. */
    private static final Pattern PM_INSTALL = Pattern.compile(
            "pm\\s+install\\b[^\\n]*?(/\\S+\\.apk|\\S+\\.apk)", Pattern.CASE_INSENSITIVE);
    /**
     * Captures the package name after optional -k and --user N, e.g. "pm uninstall -k --user 0
     * com.a.b" yields com.a.b.
     */
    private static final Pattern PM_UNINSTALL = Pattern.compile(
            "pm\\s+uninstall\\b(?:\\s+-k)?(?:\\s+--user\\s+\\d+)?\\s+([a-zA-Z0-9_.]+)",
            Pattern.CASE_INSENSITIVE);

    private GcpcmdRunner() {
    }

    /**
     * Throws IllegalArgumentException when the script file is null or not a regular file; the
     * reader is closed even when a line throws.
     */
    static void run(Context ctx, File packageDir, File gcpcmdFile, Listener listener) throws Exception {
        if (gcpcmdFile == null || !gcpcmdFile.isFile()) {
            throw new IllegalArgumentException("gcpcmd не найден");
        }
        // Maps each pushed remote path and its base name to the staged absolute path; later shell
        // lines in this run read it.
        Map<String, String> pathMap = new HashMap<>();
        BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(gcpcmdFile), StandardCharsets.UTF_8));
        String line;
        try {
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                executeLine(ctx, packageDir, line, listener, pathMap);
            }
        } finally {
            br.close();
        }
    }

    /**
     * Dispatches one script line on its "type" field; lines without a type are ignored silently.
     */
    private static void executeLine(
            Context ctx,
            File packageDir,
            String json,
            Listener listener,
            Map<String, String> pathMap) throws Exception {
        String type = jsonString(json, "type");
        if (type == null) {
            return;
        }
        if ("log".equals(type)) {
            String level = jsonString(json, "level");
            String msg = jsonString(json, "message");
            if (listener != null) {
                listener.onLog(level != null ? level : "info", msg != null ? msg : "");
            }
            return;
        }
        if ("progress".equals(type)) {
            // A missing or non-numeric percent becomes 0.
            int pct = jsonInt(json, "percent", 0);
            String msg = jsonString(json, "message");
            if (listener != null) {
                listener.onProgress(pct, msg != null ? msg : "");
            }
            return;
        }
        if ("push".equals(type)) {
            String local = jsonString(json, "local");
            String remote = jsonString(json, "remote");
            if (local == null || remote == null) {
                throw new IllegalArgumentException("push: нужны local и remote");
            }
            // local is relative to packageDir and uses forward slashes, converted to the platform
            // separator.
            File src = new File(packageDir, local.replace('/', File.separatorChar));
            if (!src.isFile()) {
                throw new IllegalStateException("push: нет файла " + local);
            }
            File staged = stageFile(packageDir, src, remote, ctx);
            // Both keys are stored: e.g. remote "/data/local/tmp/a.apk" staged as
            // packageDir/_stage/a.apk maps "/data/local/tmp/a.apk" and "a.apk". applyPathMap uses
            // only the absolute key, while tryInstallApk can resolve the bare name.
            pathMap.put(remote, staged.getAbsolutePath());
            pathMap.put(new File(remote).getName(), staged.getAbsolutePath());
            Log.i(TAG, "push " + local + " -> " + staged.getAbsolutePath() + " (was " + remote + ")");
            return;
        }
        if ("shell".equals(type)) {
            String cmd = jsonString(json, "command");
            if (cmd == null || cmd.isEmpty()) {
                return;
            }
            // Paths are rewritten first so the install regex below captures the staged file rather
            // than the original remote path.
            cmd = applyPathMap(cmd, pathMap);
            // Install is tried before uninstall; each returns true only when it has consumed the
            // command, otherwise the command falls through.
            if (tryInstallApk(ctx, cmd, packageDir, pathMap, listener)) {
                return;
            }
            if (tryUninstallPackage(ctx, cmd, listener)) {
                return;
            }
            // удаление временных файлов из /data/local/tmp пропускается
            if (cmd.contains("rm ") && cmd.contains("/data/local/tmp/")) {
                // The check is by substring, so any command containing both "rm " and the tmp
                // directory anywhere is skipped.
                Log.i(TAG, "shell skip tmp rm: " + cmd);
                return;
            }
            // Whatever is left runs through sh; its exit code is only logged, never thrown.
            execShell(cmd);
            return;
        }
        Log.w(TAG, "gcpcmd: пропуск type=" + type);
    }

    /**
     * The staged name is the remote base name, falling back to the source name when remote has no
     * name part (empty or "/"); pushes with the same base name overwrite one another.
     */
    private static File stageFile(File packageDir, File src, String remote, Context ctx) throws Exception {
        File staging = new File(packageDir, "_stage");
        if (!staging.exists() && !staging.mkdirs()) {
            throw new IllegalStateException(ctx.getString(R.string.err_stage_failed));
        }
        String base = new File(remote).getName();
        if (base.isEmpty()) {
            base = src.getName();
        }
        File staged = new File(staging, base);
        copyFile(src, staged);
        return staged;
    }

    /**
     * Returns false when the command is not a pm install or no APK can be found, so the caller
     * tries the next handler. Once an APK file is found, a missing file or a failed install
     * throws.
     */
    private static boolean tryInstallApk(
            Context ctx,
            String cmd,
            File packageDir,
            Map<String, String> pathMap,
            Listener listener) throws Exception {
        if (!cmd.toLowerCase(Locale.US).contains("pm install")) {
            return false;
        }
        String apkPath = null;
        Matcher m = PM_INSTALL.matcher(cmd);
        // The lazy prefix makes this capture the first token ending in .apk, e.g. "pm install -r
        // /x/a.apk" gives "/x/a.apk".
        if (m.find()) {
            apkPath = m.group(1);
        }
        if (apkPath == null) {
            // Fallback for commands with no .apk token: the first staged .apk in the map, in
            // HashMap iteration order, which is unspecified when several are staged.
            for (String value : pathMap.values()) {
                if (value.endsWith(".apk")) {
                    apkPath = value;
                    break;
                }
            }
        }
        if (apkPath == null) {
            return false;
        }
        // Turns a bare base name such as "a.apk" into its staged absolute path.
        if (pathMap.containsKey(apkPath)) {
            apkPath = pathMap.get(apkPath);
        }
        File apkFile = new File(apkPath);
        if (!apkFile.isFile()) {
            // A relative path that does not exist as given is retried relative to packageDir.
            File alt = new File(packageDir, apkPath);
            if (alt.isFile()) {
                apkFile = alt;
            }
        }
        if (!apkFile.isFile()) {
            throw new IllegalStateException(ctx.getString(R.string.err_apk_not_found, apkPath));
        }
        if (listener != null) {
            listener.onProgress(55, ctx.getString(R.string.progress_installing_apk));
        }
        if (!ApkInstaller.installAndWait(ctx, apkFile, 180L)) {
            throw new IllegalStateException(ctx.getString(R.string.err_apk_install_failed));
        }
        if (listener != null) {
            listener.onLog("ok", ctx.getString(R.string.progress_apk_installed, apkFile.getName()));
        }
        return true;
    }

    /**
     * Returns true for every pm uninstall command, even one with no package, so such commands
     * never reach sh.
     */
    private static boolean tryUninstallPackage(Context ctx, String cmd, Listener listener) throws Exception {
        String lower = cmd.toLowerCase(Locale.US);
        if (!lower.contains("pm uninstall")) {
            return false;
        }
        String packageName = null;
        Matcher m = PM_UNINSTALL.matcher(cmd);
        if (m.find()) {
            packageName = m.group(1);
        }
        if (packageName == null || packageName.isEmpty()) {
            Log.w(TAG, "pm uninstall without package: " + cmd);
            return true;
        }
        // Data is kept only when -k follows uninstall, matching either text form.
        boolean keepData = lower.contains("pm uninstall -k") || lower.contains("uninstall -k ");
        if (listener != null) {
            listener.onProgress(70, ctx.getString(R.string.progress_removing_pkg, packageName));
        }
        AppUninstaller.uninstallAndWait(ctx, packageName, keepData, 120L);
        if (listener != null) {
            listener.onLog("ok", ctx.getString(R.string.progress_removed_pkg, packageName));
        }
        return true;
    }

    /**
     * Only absolute keys are replaced, so a bare name like "a.apk" cannot be rewritten inside
     * unrelated paths.
     */
    private static String applyPathMap(String cmd, Map<String, String> pathMap) {
        for (Map.Entry<String, String> e : pathMap.entrySet()) {
            if (e.getKey().startsWith("/")) {
                cmd = cmd.replace(e.getKey(), e.getValue());
            }
        }
        return cmd;
    }

    /**
     * Copies src to dest, creating the parent directory, and forces the data to disk with sync
     * before the file is handed on.
     */
    private static void copyFile(File src, File dest) throws Exception {
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileInputStream in = new FileInputStream(src);
        try {
            FileOutputStream out = new FileOutputStream(dest);
            try {
                byte[] buf = new byte[65536];
                int n;
                // read returns -1 at end of file; 0 only happens for an empty buffer, so the loop
                // ends at end of file.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                out.getFD().sync();
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        // Makes the copy readable and writable by all users, not just its owner.
        dest.setReadable(true, false);
        dest.setWritable(true, false);
    }

    /**
     * Runs cmd with sh -c, merging stderr into stdout so a single reader drains all output.
     */
    private static void execShell(String cmd) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("sh", "-c", cmd);
        pb.redirectErrorStream(true);
        Process p = pb.start();
        StringBuilder out = new StringBuilder();
        BufferedReader r = new BufferedReader(
                new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        String line;
        try {
            // Output is drained fully before waitFor so the child cannot block on a full pipe;
            // lines are kept only while under 2000 characters, so the total may pass that by one
            // line.
            while ((line = r.readLine()) != null) {
                if (out.length() < 2000) {
                    out.append(line).append('\n');
                }
            }
        } finally {
            r.close();
        }
        int exit = p.waitFor();
        Log.i(TAG, "shell exit=" + exit + " cmd=" + cmd);
        if (out.length() > 0) {
            Log.i(TAG, "shell out: " + out.toString().trim());
        }
        // Commands ending in "; true" or sending output to /dev/null are not warned about; either
        // way nothing is thrown.
        if (exit != 0 && !cmd.contains("; true") && !cmd.contains(">/dev/null")) {
            Log.w(TAG, "shell non-zero: " + exit);
        }
    }

    /**
     * Finds the first occurrence of the quoted key anywhere in the line, then the next colon and
     * the next double quote, and reads until an unescaped quote or the end of the line. Returns
     * null if any of these is missing; e.g. {"type":"log"} gives "log".
     */
    private static String jsonString(String json, String key) {
        String pat = "\"" + key + "\"";
        int i = json.indexOf(pat);
        if (i < 0) {
            return null;
        }
        i = json.indexOf(':', i + pat.length());
        if (i < 0) {
            return null;
        }
        i++;
        i = json.indexOf('"', i);
        if (i < 0) {
            return null;
        }
        i++;
        StringBuilder sb = new StringBuilder();
        while (i < json.length()) {
            char c = json.charAt(i);
            if (c == '\\' && i + 1 < json.length()) {
                char e = json.charAt(i + 1);
                if (e == 'u' && i + 5 < json.length()) {
                    sb.append((char) Integer.parseInt(json.substring(i + 2, i + 6), 16));
                    i += 6;
                    continue;
                }
                int k = "nrtbf".indexOf(e);
                // \n, \r, \t, \b and \f become control characters; any other escaped character is
                // kept as is, so \" gives a quote and \/ a slash.
                sb.append(k >= 0 ? "\n\r\t\b\f".charAt(k) : e);
                i += 2;
                continue;
            }
            if (c == '"') {
                break;
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    /**
     * Skips whitespace after the colon, then takes a run of digits and minus signs: "percent":
     * 42.5 yields 42, while a quoted "50", an empty run or an overflowing value yields defVal.
     */
    private static int jsonInt(String json, String key, int defVal) {
        String pat = "\"" + key + "\"";
        int i = json.indexOf(pat);
        if (i < 0) {
            return defVal;
        }
        i = json.indexOf(':', i + pat.length());
        if (i < 0) {
            return defVal;
        }
        i++;
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) {
            i++;
        }
        int start = i;
        while (i < json.length() && (Character.isDigit(json.charAt(i)) || json.charAt(i) == '-')) {
            i++;
        }
        try {
            return Integer.parseInt(json.substring(start, i));
        } catch (Exception e) {
            return defVal;
        }
    }
}
