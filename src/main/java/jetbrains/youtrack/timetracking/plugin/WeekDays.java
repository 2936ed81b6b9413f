/*
 * Days of the week starting with Sunday, each able to look up its localized name.
 */
package jetbrains.youtrack.timetracking.plugin;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public enum WeekDays {
  SUNDAY,
  MONDAY,
  TUESDAY,
  WEDNESDAY,
  THURSDAY,
  FRIDAY,
  SATURDAY;

  public String getLocalizedName() {
    String shortNames = ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("youtrack.calendar.dayNames", new Object[0]);
    // The localized day-name string is split on single spaces and indexed by ordinal, so MONDAY
    // (ordinal 1) takes the second word.
    return shortNames.split(" ")[ordinal()];
  }
}
