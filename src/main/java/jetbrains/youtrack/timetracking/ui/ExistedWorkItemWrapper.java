/*
 * Adapts a work item that already exists to the wrapper interface. Date and duration changes are
 * written straight onto the stored entity, so report and createWorkItem have nothing to do. The
 * period is read from the entity once, when the wrapper is built, and getWorkPeriod formats that
 * cached value. setWorkPeriod writes only the entity's minute count and does not update the cached
 * period.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.timeTracking.TimeTrackingProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.BaseWorkItemImpl;
import jetbrains.youtrack.timetracking.persistence.IssueWorkItemImpl;
import jetbrains.youtrack.timetracking.plugin.WorkScheduleSettings;

import org.joda.time.Period;

public class ExistedWorkItemWrapper extends WorkItemWrapper {
  private Entity workItem;
  private Period workPeriod;

  public ExistedWorkItemWrapper(Entity existedItem) {
    this.workItem = existedItem;
    // The period is cached here, and later duration writes do not refresh it.
    workPeriod = ((IssueWorkItemImpl) DnqUtils.getPersistentClassInstance(workItem, "IssueWorkItem")).getTimePeriod(workItem);
  }

  public Entity getIssue() {
    // The issue is looked up from the entity on each call, not stored.
    return ((BaseWorkItemImpl) DnqUtils.getPersistentClassInstance(workItem, "BaseWorkItem")).getIssue(workItem);
  }

  protected void report() {
    // nothing
  }

  public Entity getWorkItem() {
    return workItem;
  }

  protected Long doGetDay() {
    return PrimitiveAssociationSemantics.get(workItem, "date", null);
  }

  protected void doSetDay(Long date) {
    // The date is aligned to the start of the UTC day before it is stored, as DraftWorkItemWrapper
    // does, so both kinds of item keep day-level dates.
    PrimitiveAssociationSemantics.set(workItem, "date", IssueWorkItemImpl.alignDateToDayStartInUTC(date));
  }

  protected String getWorkPeriod() {
    return ((TimeTrackingProvider) ServiceLocator.getBean("timeTrackingProvider")).getPeriodFormatter().print(workPeriod);
  }

  protected void setWorkPeriod(String durationRepr) {
    // A null or empty string leaves the stored duration untouched, with no clearing.
    if (durationRepr != null && durationRepr.length() > 0) {
      Period duration = ((WorkScheduleSettings) ServiceLocator.getBean("workTimeSettings")).parse(durationRepr);
      PrimitiveAssociationSemantics.set(workItem, "duration", ((WorkScheduleSettings) ServiceLocator.getBean("workTimeSettings")).getMinutes(duration), Integer.class);
    }
  }

  protected void createWorkItem() {
    // nothing
  }
}
