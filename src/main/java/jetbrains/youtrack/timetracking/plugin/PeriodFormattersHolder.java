/*
 * Caches one Joda-Time period formatter per locale, built from localized unit suffixes so that
 * durations print and parse in the user's language. The no-argument lookup reads the application
 * locale inside a transaction and delegates to the locale lookup. That lookup returns a cached
 * formatter or builds a new one and publishes it into the cache.
 */
package jetbrains.youtrack.timetracking.plugin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class PeriodFormattersHolder {
  /**
   * After a miss the map is replaced as a whole rather than mutated, so a reader holding the old
   * reference still sees a complete map.
   */
  private Map<Locale, PeriodFormatter> formatters = new ConcurrentHashMap<>();
 
  public PeriodFormatter getFormatter() {
    // A holder lets the transactional closure hand the locale back, because the anonymous class
    // can only capture final variables.
    final Wrappers._T<Locale> locale = new Wrappers._T<Locale>();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        locale.value = ApplicationMetaDataImpl.getLocale();
      }
    });
    return this.getFormatter(locale.value);
  }

  public PeriodFormatter getFormatter(Locale locale) {
    // The field is read once, so the lookup works against a single snapshot of the map.
    Map<Locale, PeriodFormatter> _formatters = this.formatters;
    PeriodFormatter formatter = MapSequence.fromMap(_formatters).get(locale);
    if (formatter != null) {
      return formatter;
    }
    String week = ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("TimeTracking.w", locale, new Object[0]);
    String day = ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("TimeTracking.d", locale, new Object[0]);
    String hour = ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("TimeTracking.h", locale, new Object[0]);
    String minute = ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("TimeTracking.m", locale, new Object[0]);

    // Negative amounts are rejected. Each field is followed by its suffix, so with suffixes w, d,
    // h and m a period of 2 weeks, 1 day, 4 hours and 45 minutes formats as 2w1d4h45m.
    formatter = new PeriodFormatterBuilder().rejectSignedValues(true).appendWeeks().appendSuffix(week).appendDays().appendSuffix(day).appendHours().appendSuffix(hour).appendMinutes().appendSuffix(minute).toFormatter();

    // The current entries are copied into a new map, this locale is added, and then the field is
    // swapped, so existing readers never see a half-updated map.
    _formatters = MapSequence.<Locale, PeriodFormatter>fromMap(new HashMap<Locale, PeriodFormatter>());
    MapSequence.fromMap(_formatters).putAll(this.formatters);
    MapSequence.fromMap(_formatters).put(locale, formatter);
    this.formatters = _formatters;
    return formatter;
  }
}
