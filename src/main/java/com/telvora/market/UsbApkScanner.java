/*
 * Locates removable-storage roots and walks them for readable .apk files, returning the items
 * sorted by name without regard to case. findUsbRoots takes the children of /storage and
 * /mnt/media_rw, minus internal-storage entries, plus /mnt/usb, with duplicates removed by
 * absolute path. scan passes each root to collectApks, which recurses to a bounded depth and stops
 * once MAX_FILES items are collected. ApkItem records the name and size when it is created, and
 * copyFileToSession streams a file into an installer output stream.
 */
package com.telvora.market;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Ищет APK-файлы на съёмных носителях (/storage/<UUID>, /mnt/media_rw, /mnt/usb),
 * пропуская внутреннюю память (/storage/emulated и подобные ссылки).
 */
final class UsbApkScanner {
    private static final String TAG = "CpMarket";
    /**
     * Roots start at depth 0 and calls deeper than 4 return at once, so a root and four nested
     * directory levels below it are searched.
     */
    private static final int MAX_DEPTH = 4;
    /**
     * One cap shared by all roots; nothing more is added once the list holds this many items.
     */
    private static final int MAX_FILES = 200;

    private UsbApkScanner() {}

    /**
     * Все доступные для чтения корни съёмных носителей.
     */
    static List<File> findUsbRoots() {
        final List<File> found = new ArrayList<File>();
        // Основной: съёмные тома в /storage (без /storage/emulated и ссылок).
        addRemovableChildren(new File("/storage"), found);
        // Запасные: /mnt/media_rw и /mnt/usb.
        addRemovableChildren(new File("/mnt/media_rw"), found);
        File legacy = new File("/mnt/usb");
        // /mnt/usb is added only if it is readable and was not already reached through the other
        // parents.
        if (isReadableDir(legacy) && !containsPath(found, legacy)) {
            found.add(legacy);
        }
        return found;
    }

    /**
     * Добавляет в {@code out} каждый читаемый дочерний каталог {@code parent},
     * кроме внутренней памяти и служебных ссылок, без повторов.
     */
    private static void addRemovableChildren(File parent, List<File> out) {
        if (!isReadableDir(parent)) return;
        final File[] children = parent.listFiles();
        if (children == null) return;
        for (File child : children) {
            final String name = child.getName();
            // Пропускаем внутреннюю память и служебные ссылки
            if ("emulated".equalsIgnoreCase(name) || "self".equalsIgnoreCase(name)
                    || "sdcard0".equalsIgnoreCase(name)) continue;
            // Duplicates are found by comparing absolute paths without resolving links, so one
            // volume reachable under two different paths is listed twice.
            if (isReadableDir(child) && !containsPath(out, child)) out.add(child);
        }
    }

    /** APK-файл, найденный на флешке. */
    static final class ApkItem {
        final File file;
        final String displayName;
        final long sizeBytes;

        ApkItem(File f) {
            file = f;
            displayName = f.getName();
            // Size is read once here and later changes to the file are not reflected; File.length
            // gives 0 for a file that no longer exists.
            sizeBytes = f.length();
        }

        Uri uri() {
            return Uri.fromFile(file);
        }
    }

    /** Рекурсивно собирает APK со всех съёмных корней, сортируя по имени. */
    static List<ApkItem> scan() {
        List<ApkItem> out = new ArrayList<ApkItem>();
        for (File root : findUsbRoots()) {
            collectApks(root, 0, out);
            // Skips the remaining roots once the cap is reached; the checks inside collectApks
            // already prevent going over it.
            if (out.size() >= MAX_FILES) break;
        }
        // Sorting runs after the cap is applied, so which files are kept depends on directory
        // listing order, not on their names.
        Collections.sort(out, new Comparator<ApkItem>() {
            @Override
            public int compare(ApkItem a, ApkItem b) {
                return a.displayName.compareToIgnoreCase(b.displayName);
            }
        });
        return out;
    }

    private static void collectApks(File dir, int depth, List<ApkItem> out) {
        // Checked on entry, so a recursive call returns at once when the depth limit or the cap is
        // exceeded.
        if (depth > MAX_DEPTH || out.size() >= MAX_FILES) return;
        if (!isReadableDir(dir)) return;
        final File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            // Checked again for each child because a nested call may have filled the list.
            if (out.size() >= MAX_FILES) return;
            if (child.isDirectory()) {
                final String name = child.getName();
                // Пропускаем скрытые и системные каталоги.
                if (name.startsWith(".") || "Android".equalsIgnoreCase(name)
                        || "LOST.DIR".equalsIgnoreCase(name)) continue;
                collectApks(child, depth + 1, out);
            } else if (child.isFile() && child.getName().toLowerCase(Locale.US).endsWith(".apk")) {
                // Files that cannot be read are left out without any message.
                if (child.canRead()) out.add(new ApkItem(child));
            }
        }
    }

    /**
     * true, если это существующий каталог, доступный для чтения.
     */
    private static boolean isReadableDir(File f) {
        // A SecurityException from any of these checks is logged and treated as not readable.
        try {
            return f != null && f.exists() && f.isDirectory() && f.canRead();
        } catch (SecurityException e) {
            Log.w(TAG, "нет доступа: " + f, e);
            return false;
        }
    }

    private static boolean containsPath(List<File> files, File target) {
        final String targetPath = target.getAbsolutePath();
        for (File f : files) {
            if (f.getAbsolutePath().equals(targetPath)) return true;
        }
        return false;
    }

    /** Человекочитаемый размер для отображения. */
    static String formatSize(long bytes) {
        // Uses binary units: 1536 bytes shows as 1.5 KB and 1048576 as 1.0 MB, while anything
        // under 1024 shows as plain bytes.
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.US, "%.1f MB",
                bytes / (1024.0 * 1024.0));
    }

    /**
     * Копирует содержимое файла в поток сессии установки.
     */
    static void copyFileToSession(File src, OutputStream out) throws Exception {
        // Only the input stream is closed here; the output stream stays open for the caller.
        InputStream in = new FileInputStream(src);
        try {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
    }

}
