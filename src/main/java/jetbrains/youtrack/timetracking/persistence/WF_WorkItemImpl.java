/*
 * Static helpers for work items on issues: listing, filtering and creation go through
 * IssueWorkItemImpl, while addWorkItem fills in defaults for author, date and duration before
 * setting type and description. intervalToWorkingMinutes turns a wall-clock interval into working
 * minutes by splitting it into weeks, days, hours and minutes and capping each part at the limits
 * of the "workTimeSettings" schedule. Markdown use is kept as a boolean property on the item.
 */
package jetbrains.youtrack.timetracking.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.plugin.WorkScheduleSettings;

import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeFieldType;
import org.joda.time.Period;

public class WF_WorkItemImpl extends BasePersistentClassImpl {
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  private static String __ENTITY_TYPE__ = "WF_WorkItem";

  @Override
  protected Entity _constructor(String _entityType_) {
    return super._constructor(_entityType_);
  }

  private static Entity constructor() {
    return ((WF_WorkItemImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Iterable<Entity> getWorkItems(Entity issue) {
    return IssueWorkItemImpl.forIssue(issue);
  }

  public static Entity addWorkItem(final String description, @Nullable final Long date, @Nullable Entity author, int duration, @Nullable Entity type, Entity issue) {
    // A null author becomes the current user and a null date becomes the current time in
    // milliseconds.
    Entity item = IssueWorkItemImpl.constructor(issue, ((EntityOperations.equals(author, null)) ? ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get() : author), ((DateTimeOperations.compare(date, CompareType.EQ, null, DateTimeFieldType.millisOfSecond())) ? System.currentTimeMillis() : date));
    // Durations of zero or less are stored as 1, e.g. 0 or -5 both become 1.
    PrimitiveAssociationSemantics.set(item, "duration", ((duration <= 0) ? 1 : duration), Integer.class);
    DirectedAssociationSemantics.setToOne(item, "type", type);
    PrimitiveAssociationSemantics.setBlob(item, "description", description);
    return item;
  }

  /**
   * Example with a schedule of 8 hours a day: an interval of 34 hours 30 minutes gives 1 day, 10
   * hours capped to 8 and 30 minutes, so time beyond the schedule in any unit is dropped before
   * getMinutes converts the period.
   */
  public static long intervalToWorkingMinutes(final long start, final long end, Entity project) {
    long duration = end - start;
    // Seconds are truncated and the result is narrowed to int before the split.
    int minutes = (int) (duration / 1000 / 60);
    int hours = minutes / 60;
    minutes = Math.min(minutes % 60, ((WorkScheduleSettings) ServiceLocator.getBean("workTimeSettings")).getMinutesInHour());
    int days = hours / 24;
    hours = Math.min(hours % 24, ((WorkScheduleSettings) ServiceLocator.getBean("workTimeSettings")).getHoursInDay());
    int weeks = days / 7;
    days = Math.min(days % 7, ((WorkScheduleSettings) ServiceLocator.getBean("workTimeSettings")).getDaysInWeek());
    return ((WorkScheduleSettings) ServiceLocator.getBean("workTimeSettings")).getMinutes(new Period().withWeeks(weeks).withDays(days).withHours(hours).withMinutes(minutes));
  }

  public static Iterable<Entity> findByProject(Entity project) {
    // Returns the work item types linked to the project's time tracking settings, the set
    // maintained by TimeTrackingSettingsImpl.
    return AssociationSemantics.getToMany(AssociationSemantics.getToOne(project, "timeTrackingSettings"), "workItemTypes");
  }

  public static Iterable<Entity> getEditedWorkItems(Entity issue) {
    return Sequence.fromIterable(IssueWorkItemImpl.forIssue(issue)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        // Keeps only items already persisted that carry changes, so newly added items are
        // excluded.
        return !(EntityOperations.isNew(it)) && EntityOperations.hasChangesExcepting((TransientEntity) it);
      }
    });
  }

  public static boolean isUsingMarkdown(Entity workitem) {
    // The result is unboxed, so a null value stored for usesMarkdown would throw here.
    return PrimitiveAssociationSemantics.get(workitem, "usesMarkdown", Boolean.class, null);
  }

  public static void setUsingMarkdown(boolean value, Entity workItem) {
    PrimitiveAssociationSemantics.set(workItem, "usesMarkdown", value, Boolean.class);
  }
}
