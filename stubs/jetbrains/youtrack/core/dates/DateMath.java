// Stand-in of the host's API: date arithmetic on UTC day starts.
package jetbrains.youtrack.core.dates;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class DateMath {
  private static final long DAY = 24L * 60 * 60 * 1000;

  public static boolean isDateStartInUTC(Long millis) {
    return millis != null && Math.floorMod(millis, DAY) == 0;
  }

  public static boolean isDateMiddleInUTC(Long millis) {
    return millis != null && Math.floorMod(millis, DAY) == DAY / 2;
  }

  /** The calendar day of [millis] in [zone], as the start of that day in UTC. */
  public static Long getSameDateStartInUTC(Long millis, DateTimeZone zone) {
    return new LocalDate(millis.longValue(), zone).toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis();
  }
}
