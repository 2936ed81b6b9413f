/*
 * Formats work item durations as short text. getItemDurationRepresentation reads an item's stored
 * period and passes it to the two-argument-free formatter. Both formatters read only the period's
 * hours and minutes fields and leave out a part whose value is zero or less, so a zero period
 * gives an empty string. One formatter uses localized message templates. The other joins numbers
 * to localized h and m suffixes.
 */
package jetbrains.youtrack.timetracking.ui;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.IssueWorkItemImpl;

import org.joda.time.Period;

public class Misc {
  public static String getItemDurationRepresentation(Entity item) {
    Period period = ((IssueWorkItemImpl) DnqUtils.getPersistentClassInstance(item, "IssueWorkItem")).getTimePeriod(item);
    return getItemPeriodRepresentation(period);
  }

  public static String getItemPeriodRepresentation(Period period) {
    // The period's fields are read as they are, without normalizing. A period held as 90 minutes
    // gives minutes 90 and hours 0, so only the minutes text appears.
    int minutes = period.getMinutes();
    int hours = period.getHours();
    // The two message texts are joined with nothing between them, so any spacing must come from
    // the message templates.
    String hStr = hours > 0 ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Misc.{0}_hours", new Object[] {hours}) : "";
    String mStr = minutes > 0 ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Misc._{0}_min", new Object[] {minutes}) : "";
    return hStr + mStr;
  }

  public static String getItemPeriodRepresentation(Period period, boolean noHours) {
    int minutes = period.getMinutes();
    int hours = period.getHours();
    String mStr = minutes > 0 ? minutes + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TimeTracking.m", new Object[0]) : "";
    // A space follows the hours only when minutes are also shown. For example, 2 hours 5 minutes
    // gives "2", the h suffix, a space, "5" and the m suffix, while 2 hours alone gives "2" and
    // the h suffix.
    String hStr = hours > 0 ? hours + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TimeTracking.h", new Object[0]) + (minutes > 0 ? " " : "") : "";
    return hStr + mStr;
  }
}
