/*
 * Reads and triggers ART compilation of installed packages through shell commands. Status queries
 * write a small sh script (plus a package list for bulk queries) into filesDir/dexopt, run it
 * through shell and parse its "package=status" lines. compile runs cmd package compile directly.
 * init must be called first, since the scripts need filesDir; without it, status and statuses
 * return nulls. Every package name passes SAFE_PKG before it reaches a shell command.
 */
package com.telvora.market;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ART dexopt для установленных пакетов — support-функция market.
 *
 * Статусы читаются через {@code cmd package dump} скриптом в filesDir,
 * компиляция — через {@code cmd package compile}.
 */
final class DexOptTool {

    private static final String TAG = "CpMarket";

    /** Предел собираемого вывода shell, символов. */
    private static final int MAX_OUT_CHARS = 512 * 1024;

    /**
     * compile treats any filter other than FILTER_VERIFY as FILTER_SPEED.
     */
    static final String FILTER_VERIFY = "verify";
    static final String FILTER_SPEED = "speed";

    private static final Pattern SAFE_PKG =
            Pattern.compile("^[a-zA-Z0-9_]+(\\.[a-zA-Z0-9_]+)+$");

    // Строка dexopt вида «  arm64: [status=speed-profile] [reason=install-dm] ...»
    private static final Pattern ARM64_STATUS =
            Pattern.compile("arm64:\\s*\\[status=([a-z0-9-]+)\\]");
    /**
     * Fallback when no arm64-prefixed status exists: takes the first status of any kind in the
     * output.
     */
    private static final Pattern ANY_STATUS =
            Pattern.compile("\\[status=([a-z0-9-]+)\\]");

    /** Статус полной компиляции speed. */
    static final String STATUS_SPEED = "speed";

    /** Контекст нужен, чтобы раскладывать скрипты в filesDir. */
    private static Context sAppContext;

    private DexOptTool() {}

    /**
     * Keeps the application context rather than the caller's. A null argument is ignored, and a
     * later call replaces the stored context.
     */
    static void init(Context ctx) {
        if (ctx != null) {
            sAppContext = ctx.getApplicationContext();
        }
    }

    /** Папка скриптов в filesDir; создаётся при необходимости. */
    private static File scriptDir() throws Exception {
        if (sAppContext == null) {
            throw new IllegalStateException("DexOptTool.init() не вызван");
        }
        File dir = new File(sAppContext.getFilesDir(), "dexopt");
        // exists is checked first because mkdirs returns false for a folder that is already there.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("mkdirs failed: " + dir);
        }
        return dir;
    }

    /**
     * Скрипт чтения статусов: с аргументом — один пакет, без аргумента — все пакеты
     * из файла списка. Печатает «пакет=статус»; если статус не найден, добавляет
     * начало дампа строками с «#».
     */
    private static File statusScript(File dir, File listFile) throws Exception {
        // Rewritten on every call. For a dump line "arm64: [status=speed-profile]
        // [reason=install-dm]" it prints "pkg=speed-profile". With no match it prints "pkg="
        // followed by the first two dump lines prefixed "# ". The list file path is baked into the
        // script text.
        File script = new File(dir, "status.sh");
        writeUtf8(script,
                "#!/system/bin/sh\n"
                        + "export PATH=/system/bin:/system/xbin\n"
                        + "run_one() {\n"
                        + "  s=$(cmd package dump \"$1\" 2>&1 "
                        + "| sed -n 's/.*arm64: \\[status=\\([a-z-]*\\)\\].*/\\1/p' | head -1)\n"
                        + "  echo \"$1=$s\"\n"
                        + "  if [ -z \"$s\" ]; then cmd package dump \"$1\" 2>&1 | head -2 | sed 's/^/# /'; fi\n"
                        + "}\n"
                        + "if [ $# -gt 0 ]; then run_one \"$1\"; exit 0; fi\n"
                        + "while read -r p; do [ -z \"$p\" ] && continue; run_one \"$p\"; done < \""
                        + listFile.getAbsolutePath() + "\"\n");
        return script;
    }

    private static void writeUtf8(File f, String text) throws Exception {
        FileOutputStream fos = new FileOutputStream(f);
        try {
            fos.write(text.getBytes(StandardCharsets.UTF_8));
            fos.getFD().sync();
        } finally {
            fos.close();
        }
    }

    static boolean isSafePackage(String pkg) {
        return pkg != null && SAFE_PKG.matcher(pkg).matches();
    }

    // ─── Статус ───────────────────────────────────────────────────────────────

    /** Текущий статус ART-компиляции пакета или {@code null} (не размечен / ошибка). */
    static String status(String pkg) {
        // An unsafe name gives null, the same result as an unknown status.
        if (!isSafePackage(pkg)) {
            return null;
        }
        if (sAppContext == null) {
            Log.w(TAG, "dexopt: DexOptTool.init() не вызван");
            return null;
        }
        try {
            File dir = scriptDir();
            // The package is passed as an argument, so the script takes its single-package branch
            // and never reads list.txt.
            File script = statusScript(dir, new File(dir, "list.txt"));
            ShellResult r = shell("sh " + script.getAbsolutePath() + " " + pkg);
            return parseSingle(pkg, r.output);
        } catch (Throwable e) {
            Log.w(TAG, "dexopt status failed: " + pkg, e);
            return null;
        }
    }

    /** Массовый опрос одним запуском скрипта по файлу списка пакетов. */
    static Map<String, String> statuses(List<String> packages) {
        // LinkedHashMap keeps input order. Every non-null input gets a key that starts at null,
        // and unsafe names stay null. Duplicate names collapse into one key.
        Map<String, String> out = new LinkedHashMap<>();
        List<String> safe = new ArrayList<>();
        for (String p : packages) {
            if (p == null) {
                continue;
            }
            out.put(p, null);
            if (isSafePackage(p)) {
                safe.add(p);
            }
        }
        if (safe.isEmpty()) {
            return out;
        }
        if (sAppContext == null) {
            Log.w(TAG, "dexopt: DexOptTool.init() не вызван");
            return out;
        }

        try {
            File dir = scriptDir();
            File listFile = new File(dir, "list.txt");
            StringBuilder sb = new StringBuilder();
            for (String p : safe) {
                sb.append(p).append('\n');
            }
            // One name per line; the script skips empty lines.
            writeUtf8(listFile, sb.toString());

            File script = statusScript(dir, listFile);
            ShellResult r = shell("sh " + script.getAbsolutePath());

            // Строки с «#» — диагностика: не в out, а в лог.
            StringBuilder diag = new StringBuilder();
            // The length is checked before appending, so the diagnostic text can run one line past
            // 400 characters.
            for (String line : r.output.split("\n")) {
                if (line.startsWith("#")) {
                    if (diag.length() < 400) {
                        diag.append(line.trim()).append(" | ");
                    }
                    continue;
                }
                int eq = line.indexOf('=');
                // Skips lines with no '=' and lines that start with it.
                if (eq <= 0) {
                    continue;
                }
                String p = line.substring(0, eq).trim();
                String v = line.substring(eq + 1).trim();
                // Only names from the input are accepted. An empty value, as in "a.b=", stays
                // null.
                if (out.containsKey(p)) {
                    out.put(p, v.isEmpty() ? null : v);
                }
            }
            if (diag.length() > 0) {
                Log.w(TAG, "dexopt diag: " + diag);
            }
            int unparsed = 0;
            for (Map.Entry<String, String> e : out.entrySet()) {
                if (e.getValue() == null) {
                    unparsed++;
                }
            }
            if (unparsed > 0) {
                Log.w(TAG, "dexopt: status not read for " + unparsed + " of " + out.size() + " packages");
            }
        } catch (Throwable e) {
            Log.w(TAG, "dexopt statuses failed", e);
        }
        return out;
    }

    /**
     * "a.b=speed" gives "speed", and "a.b=" gives null with no fallback. The regex search over raw
     * output runs only when no line names this package.
     */
    private static String parseSingle(String pkg, String output) {
        // Берём первую строку «пакет=статус» для этого пакета.
        for (String line : output.split("\n")) {
            int eq = line.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            if (!pkg.equals(line.substring(0, eq).trim())) {
                continue;
            }
            String v = line.substring(eq + 1).trim();
            return v.isEmpty() ? null : v;
        }
        // Строки «пакет=…» нет — ищем статус в сыром выводе.
        return parseStatus(pkg, output);
    }

    // ─── Компиляция: ручной путь ──────────────────────────────────────────────

    static final class CompileResult {
        final boolean ok;
        final String output;

        CompileResult(boolean ok, String output) {
            this.ok = ok;
            this.output = output == null ? "" : output;
        }
    }

    /** Компилирует ОДИН пакет. {@code filter} — {@link #FILTER_VERIFY}, иначе {@link #FILTER_SPEED}. */
    static CompileResult compile(String pkg, String filter) {
        if (!isSafePackage(pkg)) {
            return new CompileResult(false, "bad package name: " + pkg);
        }
        boolean verify = FILTER_VERIFY.equals(filter);
        // For example, a filter of null or "everything" compiles in speed mode.
        String mode = verify ? FILTER_VERIFY : FILTER_SPEED;
        // -f forces compilation even if the package is already compiled.
        ShellResult r = shell("cmd package compile -m " + mode + " -f " + pkg);
        String out = r.output.trim();
        // Both are required: exit code 0 and "success" anywhere in the output, ignoring case. A
        // failed launch leaves code at -1, so ok is false.
        boolean ok = r.code == 0
                && out.toLowerCase(Locale.US).contains("success");
        return new CompileResult(ok, out);
    }

    // ─── Условия: память, место ───────────────────────────────────────────────

    /** {@code MemAvailable} из /proc/meminfo, кБ; -1 если не вышло прочитать. */
    static long memAvailableKb() {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(
                    "/proc/meminfo"));
            String line;
            while ((line = br.readLine()) != null) {
                if (!line.startsWith("MemAvailable:")) {
                    continue;
                }
                // «MemAvailable:    9989304 kB»
                StringBuilder digits = new StringBuilder();
                // Collects the first run of digits and stops at the next non-digit, so the sample
                // above gives 9989304.
                for (int i = 0; i < line.length(); i++) {
                    char c = line.charAt(i);
                    if (Character.isDigit(c)) {
                        digits.append(c);
                    } else if (digits.length() > 0) {
                        break;
                    }
                }
                // Returns at the first MemAvailable line. If the file has none, the loop ends and
                // -1 is returned.
                return digits.length() > 0 ? Long.parseLong(digits.toString()) : -1L;
            }
        } catch (Throwable e) {
            Log.w(TAG, "meminfo failed", e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception ignored) {
                }
            }
        }
        return -1L;
    }

    /** Свободно на /data, байт; -1 если не вышло прочитать. */
    static long freeBytesData() {
        try {
            long free = new File("/data").getUsableSpace();
            // getUsableSpace returns 0 on error, and 0 is mapped to -1, so a completely full /data
            // also reads as -1.
            return free > 0 ? free : -1L;
        } catch (Throwable e) {
            return -1L;
        }
    }

    // ─── внутреннее ───────────────────────────────────────────────────────────

    private static String parseStatus(String pkg, String output) {
        Matcher m = ARM64_STATUS.matcher(output);
        if (m.find()) {
            return m.group(1);
        }
        // Статус без arm64-префикса
        Matcher any = ANY_STATUS.matcher(output);
        if (any.find()) {
            return any.group(1);
        }
        Log.w(TAG, "dexopt: no status for " + pkg + " in output: "
                + preview(output));
        return null;
    }

    private static String preview(String output) {
        if (output == null) {
            return "";
        }
        String one = output.trim();
        // Output longer than 300 characters after trimming is cut to 300 plus an ellipsis.
        return one.length() > 300 ? one.substring(0, 300) + "…" : one;
    }

    static ShellResult shell(String cmd) {
        StringBuilder sb = new StringBuilder();
        Process p = null;
        int code = -1;
        try {
            // Runs through sh -c, so cmd is parsed as one shell string. stderr is merged into
            // stdout.
            ProcessBuilder pb = new ProcessBuilder("sh", "-c", cmd);
            pb.redirectErrorStream(true);
            p = pb.start();
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    p.getInputStream(), StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    // Reading continues past the cap so the process cannot stall on a full pipe;
                    // extra lines are dropped. The check comes before the append, so the text can
                    // run one line over MAX_OUT_CHARS.
                    if (sb.length() < MAX_OUT_CHARS) {
                        sb.append(line).append('\n');
                    }
                }
            } finally {
                br.close();
            }
            // code stays -1 if start, read or waitFor throws; such failures are only logged.
            code = p.waitFor();
        } catch (Throwable e) {
            Log.w(TAG, "shell failed: " + cmd, e);
        } finally {
            if (p != null) {
                try {
                    // destroy runs in finally, so the process is ended even when reading fails.
                    p.destroy();
                } catch (Exception ignored) {
                }
            }
        }
        Log.i(TAG, "dexopt shell exit=" + code + " cmd=" + cmd);
        if (sb.length() > 0) {
            Log.i(TAG, "dexopt shell out: " + preview(sb.toString()));
        }
        return new ShellResult(code, sb.toString());
    }

    static final class ShellResult {
        /**
         * code is the process exit status, or -1 when the command could not run or be waited for.
         */
        final int code;
        final String output;

        ShellResult(int code, String output) {
            this.code = code;
            this.output = output == null ? "" : output;
        }

        /** Первая строка вывода без пробелов по краям. */
        String firstLine() {
            // Output with no newline is treated as a single line; empty output gives "".
            int nl = output.indexOf('\n');
            String first = nl >= 0 ? output.substring(0, nl) : output;
            return first.trim();
        }
    }
}
