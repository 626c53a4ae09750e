/*
 * Picks the UI locale from the device's preferred locale list. It takes the first entry whose
 * language is one of eight supported ones and maps it to a fixed region, else falls back to US
 * English. wrap applies that choice as the process default and returns a context whose
 * configuration holds only that locale and its layout direction.
 */
package com.telvora.market;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.Locale;

/** Язык приложения: ru, en, fr, de, it, vi, zh, ar; иначе English. */
public final class AppLocale {
  private static final Locale RU = new Locale("ru", "RU");
  private static final Locale EN = Locale.US;
  private static final Locale FR = Locale.FRANCE;
  private static final Locale DE = Locale.GERMANY;
  private static final Locale IT = Locale.ITALY;
  private static final Locale VI = new Locale("vi", "VN");
  private static final Locale ZH = Locale.SIMPLIFIED_CHINESE;
  private static final Locale AR = new Locale("ar", "SA");

  private AppLocale() {}

  public static Locale resolve(Context base) {
    LocaleList list = base.getResources().getConfiguration().getLocales();
    if (list != null) {
      for (int i = 0; i < list.size(); i++) {
        // List order decides: with es-ES, de-AT, fr-FR, es is skipped and de-AT yields
        // Locale.GERMANY, so the region is ignored.
        Locale loc = matchSupported(list.get(i));
        if (loc != null) return loc;
      }
    }
    return EN;
  }

  private static Locale matchSupported(Locale loc) {
    if (loc == null) return null;
    String lang = loc.getLanguage();
    if ("ru".equals(lang)) return RU;
    if ("en".equals(lang)) return EN;
    if ("fr".equals(lang)) return FR;
    if ("de".equals(lang)) return DE;
    if ("it".equals(lang)) return IT;
    if ("vi".equals(lang)) return VI;
    if ("zh".equals(lang)) return ZH;
    if ("ar".equals(lang)) return AR;
    return null;
  }

  /**
   * This is the JVM default, which equals the resolved locale only after wrap has run.
   */
  public static Locale ui() {
    return Locale.getDefault();
  }

  public static String languageTag(Context base) {
    return resolve(base).getLanguage();
  }

  /** Принудительно задаёт язык UI для всего процесса. */
  public static Context wrap(Context base) {
    Locale loc = resolve(base);
    Locale.setDefault(loc);
    Configuration config = new Configuration(base.getResources().getConfiguration());
    config.setLocales(new LocaleList(loc));
    // Layout direction follows the locale, so ar switches the context to right-to-left.
    config.setLayoutDirection(loc);
    return base.createConfigurationContext(config);
  }
}
