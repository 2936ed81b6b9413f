// Stand-in of the host's API: date conversion, printing and comparison helpers.
package jetbrains.mps.baseLanguage.dates.runtime;

import java.util.Locale;
import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;

public class DateTimeOperations {
  public static DateTime convert(Long millis, DateTimeZone zone) {
    return millis == null ? null : new DateTime(millis, zone);
  }

  public static Long convert(DateTime dateTime) {
    return dateTime == null ? null : dateTime.getMillis();
  }

  public static String print(DateTime dateTime, DateTimeFormatter formatter, Locale locale) {
    if (dateTime == null) {
      return "";
    }
    return (locale == null ? formatter : formatter.withLocale(locale)).print(dateTime);
  }

  /** Compares two instants, both rounded down to [precision]; a null equals only a null. */
  public static boolean compare(Long left, CompareType type, Long right, DateTimeFieldType precision) {
    if (left == null || right == null) {
      boolean same = left == right;
      return type == CompareType.EQ ? same : type == CompareType.NE && !same;
    }
    long l = new DateTime(left, DateTimeZone.UTC).property(precision).roundFloorCopy().getMillis();
    long r = new DateTime(right, DateTimeZone.UTC).property(precision).roundFloorCopy().getMillis();
    switch (type) {
      case EQ: return l == r;
      case NE: return l != r;
      case LT: return l < r;
      case LE: return l <= r;
      case GT: return l > r;
      default: return l >= r;
    }
  }
}
