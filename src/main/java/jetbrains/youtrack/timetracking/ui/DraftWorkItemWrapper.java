/*
 * Holds the values for a new time entry that one author is preparing on one issue: a day aligned
 * to the start of a UTC day, a work period, and that period's length in minutes. The constructor
 * defaults the day to today and the period to one day, then reset looks up the stored draft for
 * the issue and author and converts the period to minutes through the workTimeSettings bean.
 * report turns the draft into an issue work item, writes the duration and day onto that item, and
 * then drops its reference to the draft.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.timeTracking.TimeTrackingProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.DraftWorkItemImpl;
import jetbrains.youtrack.timetracking.persistence.IssueWorkItemImpl;
import jetbrains.youtrack.timetracking.plugin.TimeTrackingProjectService;
import jetbrains.youtrack.timetracking.plugin.WorkScheduleSettings;

import org.joda.time.Period;

public class DraftWorkItemWrapper extends WorkItemWrapper {
  /**
   * A period of one day; its minute count comes from WorkScheduleSettings.getMinutes, not from a
   * fixed 24-hour rule.
   */
  private static final Period DEFAULT_WORK_PERIOD = new Period().withDays(1);
  private Entity draftWorkItem;
  private Entity author;
  private Entity issue;
  private Long day;
  private Period workPeriod = DEFAULT_WORK_PERIOD;
  /**
   * The length in minutes, recomputed whenever workPeriod is set. When the period is cleared, this
   * keeps its last value.
   */
  private int duration;

  public DraftWorkItemWrapper(Entity issue, Entity author) {
    this.issue = issue;
    this.author = author;
    // Today is the default, aligned to the start of the UTC day in the same way as doSetDay.
    this.day = IssueWorkItemImpl.alignDateToDayStartInUTC(System.currentTimeMillis());
    // reset uses issue and author to look up the draft, so it must run after they are assigned.
    reset();
  }

  public void report() {
    getOrCreateWorkItem();
    DraftWorkItemImpl draft = (DraftWorkItemImpl) DnqUtils.getPersistentClassInstance(draftWorkItem, "DraftWorkItem");
    // The new issue work item takes the duration and day held here, not any values stored on the
    // draft.
    Entity issueWorkItem = draft.createIssueWorkItem(draftWorkItem);
    PrimitiveAssociationSemantics.set(issueWorkItem, "duration", duration, Integer.class);
    PrimitiveAssociationSemantics.set(issueWorkItem, "date", day);
    // Once reported, getWorkItem returns null until reset looks the draft up again or
    // createWorkItem makes a new one.
    this.draftWorkItem = null;
  }

  public void reset() {
    draftWorkItem = TimeTrackingProjectService.getDraftWorkItem(issue, author);
    // If setWorkPeriod cleared the period with an empty string, the previous duration is left as
    // it was.
    if (workPeriod != null) {
      duration = ((WorkScheduleSettings) ServiceLocator.getBean("workTimeSettings")).getMinutes(workPeriod);
    }
  }

  public Entity getWorkItem() {
    return draftWorkItem;
  }

  protected void createWorkItem() {
    draftWorkItem = DraftWorkItemImpl.constructor(issue, author);
  }

  public Entity getIssue() {
    return issue;
  }

  protected Long doGetDay() {
    return day;
  }

  protected void doSetDay(Long day) {
    this.day = IssueWorkItemImpl.alignDateToDayStartInUTC(day);
  }

  public void setWorkPeriod(String durationRepr) {
    // A null or empty string clears the period but leaves duration unchanged.
    workPeriod = null;
    if (durationRepr != null && durationRepr.length() > 0) {
      workPeriod = ((WorkScheduleSettings) ServiceLocator.getBean("workTimeSettings")).parse(durationRepr);
      duration = ((WorkScheduleSettings) ServiceLocator.getBean("workTimeSettings")).getMinutes(workPeriod);
    }
  }

  public String getWorkPeriod() {
    // A duration cleared by an empty string shows as empty text.
    return workPeriod == null ? "" : ((TimeTrackingProvider) ServiceLocator.getBean("timeTrackingProvider")).getPeriodFormatter().print(workPeriod);
  }
}
