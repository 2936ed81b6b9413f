/*
 * Contract for work schedule settings: conversions between minute counts, Joda periods and text,
 * the hour, day and week sizes, and which week days are working days.
 */
package jetbrains.youtrack.timetracking.plugin;

import java.util.List;

import org.joda.time.Period;

public interface WorkScheduleSettings {
  public int getMinutes(Period p);
  public Period getPeriod(int minutes);
  public String format(int minutes);
  public Period parse(String relativeTime);
  public int getHoursInDay();
  public int getDaysInWeek();
  public int getMinutesInHour();
  public List<WeekDays> getAllWeekDays();
  public void setWorkWeekDays(List<WeekDays> workWeekDays);
  public Iterable<WeekDays> getWorkWeekDays();
}
