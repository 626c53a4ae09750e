/*
 * Maps a zoom level from 0 to 2 to a font scale, a navigation panel width and a grid column count,
 * and keeps the level in private shared preferences. Every method clamps its input first, so a
 * value out of range, whether stored or passed in, falls to the nearest bound. wrap() applies the
 * font scale by building a derived context, while navWidthDp and gridColumns only return numbers
 * for the caller to use.
 */
package com.telvora.market;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

/**
 * Масштаб UI маркета (0 обычный · 1 крупный · 2 большой).
 * Шрифт масштабируется через `Configuration.fontScale`, ширина навигационной
 * панели и число столбцов сетки зависят от уровня.
 * Сохраняется в `market_ui/zoom`.
 */
final class UiScale {
    static final int MIN_LEVEL = 0;
    static final int MAX_LEVEL = 2;

    private static final String PREFS = "market_ui";
    private static final String PREF_ZOOM = "zoom";

    // Ширина навигационной панели (dp).
    private static final int NAV_WIDTH_DP = 240;
    private static final int NAV_WIDTH_MEDIUM_DP = 320;
    private static final int NAV_WIDTH_LARGE_DP = 480;

    // Столбцы сетки для увеличенных уровней.
    private static final int MEDIUM_COLUMNS = 5;
    private static final int LARGE_COLUMNS = 3;

    private UiScale() {}

    /**
     * Pins any int into MIN_LEVEL..MAX_LEVEL; for example -3 gives 0 and 7 gives 2.
     */
    static int clamp(int level) {
        if (level < MIN_LEVEL) return MIN_LEVEL;
        if (level > MAX_LEVEL) return MAX_LEVEL;
        return level;
    }

    /** Текущий уровень масштаба из настроек. */
    static int level(Context ctx) {
        // A null context yields the normal level instead of throwing.
        if (ctx == null) return MIN_LEVEL;
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A missing key reads as 0; a stored value out of range, say 5, is read back as 2.
        return clamp(sp.getInt(PREF_ZOOM, MIN_LEVEL));
    }

    /** Сохраняет уровень масштаба в настройках. */
    static void setLevel(Context ctx, int level) {
        if (ctx == null) return;
        // The level is clamped before storing and written with apply(), which updates the
        // in-memory preferences at once and saves to disk in the background.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putInt(PREF_ZOOM, clamp(level)).apply();
    }

    /** Масштаб шрифтов для данного уровня. */
    static float fontScale(int level) {
        switch (clamp(level)) {
            case 1:
                return 1.25f;
            case 2:
                return 1.5f;
            default:
                return 1.0f;
        }
    }

    /** true для максимального уровня масштаба. */
    static boolean isLarge(int level) {
        // Because clamp caps at MAX_LEVEL, only level 2 and anything above it count as large.
        return clamp(level) >= MAX_LEVEL;
    }

    /** Ширина навигационной панели в dp для данного уровня. */
    static int navWidthDp(int level) {
        switch (clamp(level)) {
            case 1:
                return NAV_WIDTH_MEDIUM_DP;
            case 2:
                return NAV_WIDTH_LARGE_DP;
            default:
                return NAV_WIDTH_DP;
        }
    }

    /**
     * Количество столбцов сетки для данного уровня.
     * Значение «-1» — число столбцов не задано.
     */
    static int gridColumns(int level) {
        switch (clamp(level)) {
            case 1:
                return MEDIUM_COLUMNS;
            case 2:
                return LARGE_COLUMNS;
            default:
                // Level 0 returns -1, which means no column count is imposed.
                return -1;
        }
    }

    /**
     * Контекст с {@code fontScale} для данного уровня; {@code null} при {@code null} базе.
     */
    static Context wrap(Context base, int level) {
        if (base == null) return null;
        // Copies the base configuration so that only fontScale differs, leaving the base resources
        // untouched.
        Configuration cfg = new Configuration(base.getResources().getConfiguration());
        cfg.fontScale = fontScale(level);
        return base.createConfigurationContext(cfg);
    }
}
