/*
 * Manages logged time entries on an issue, built on the shared work-item construction. Each saved
 * item must have a positive duration in minutes and a date set to the start of a day in UTC.
 * Construction aligns the date using the user's time zone, or the application's when there is no
 * user, and the before-flush trigger rejects values that break either rule. Update checks become
 * UPDATE_NOT_OWN when the user is neither creator nor author, and the decision is then made by the
 * user's permissions in the issue's project. Static helpers format dates, split minute counts into
 * hours and minutes, and query items by issue.
 */
package jetbrains.youtrack.timetracking.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.dates.DateFormats;
import jetbrains.youtrack.core.dates.DateMath;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.timetracking.plugin.WorkScheduleSettings;

import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;

public class IssueWorkItemImpl extends BaseWorkItemImpl
 {
  private static String __ENTITY_TYPE__ = "IssueWorkItem";

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(final String _entityType_) {
    return _constructor(null, ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), _entityType_);
  }

  protected Entity _constructor(Entity issue, Entity author, final String _entityType_) {
    // Defaults the date to now; the overload below aligns it.
    return _constructor(issue, author, System.currentTimeMillis(), _entityType_);
  }

  protected Entity _constructor(Entity issue, Entity author, Long date, final String _entityType_) {
    final Entity _this = super._constructor(issue, author, _entityType_);
    // Stored as the UTC start of the calendar day the moment falls on in the current user's time
    // zone, which is what the flush check requires.
    PrimitiveAssociationSemantics.set(_this, "date", alignDateToDayStartInUTC(date));
    return _this;
  }

  // Rejects new or changed items without a positive duration and dates not aligned to a UTC day start
  public void executeBeforeFlushTrigger(Entity _this) {
    // The base checks run before this type's duration and date rules.
    super.executeBeforeFlushTrigger(_this);
    // Only new items or changes to duration are checked, so older items with a non-positive
    // duration can still be saved when other fields change. An unset duration counts as 0.
    if ((EntityOperations.isNew(_this) || EntityOperations.hasChanges(((TransientEntity)_this), "duration")) && PrimitiveAssociationSemantics.get(_this, "duration", Integer.class, 0) <= (0)) {
      // A removed entity gets the error without itself attached; otherwise the entity is passed so
      // the failure is tied to it.
      throw (EntityOperations.isRemoved(_this) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("IssueWorkItem.Work_duration_can_t_be_empty", new Object[]{}))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("IssueWorkItem.Work_duration_can_t_be_empty", new Object[]{}), ((TransientEntity)_this))));
    }
    if (!(DateMath.isDateStartInUTC(PrimitiveAssociationSemantics.<Long>get(_this, "date", null)))) {
      // The raw millisecond value is appended to the localized message so the bad date is visible.
      throw (EntityOperations.isRemoved(_this) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("IssueWorkItem.incorrect_date", new Object[]{}) + PrimitiveAssociationSemantics.<Long>get(_this, "date", null))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("IssueWorkItem.incorrect_date", new Object[]{}) + PrimitiveAssociationSemantics.<Long>get(_this, "date", null), ((TransientEntity)_this))));
    }
  }

  public Period getTimePeriod(Entity _this) {
    return intToTimePeriod(PrimitiveAssociationSemantics.get(_this, "duration", Integer.class, null));
  }

  public void setTimePeriod(Period time, Entity _this) {
    // The period is turned into a minute count by the work schedule settings bean, so duration
    // always holds minutes.
    PrimitiveAssociationSemantics.set(_this, "duration", ((WorkScheduleSettings)ServiceLocator.getBean("workTimeSettings")).getMinutes(time), Integer.class);
  }

  public boolean isAccessible(Entity user, Operation operation, Entity _this) {
    if (operation == Operation.UPDATE) {
      // Example: if user U is neither creator nor author, an UPDATE by U is checked as
      // UPDATE_NOT_OWN; other operations pass through unchanged.
      if ((!(EntityOperations.equals(user, AssociationSemantics.<Entity>getToOne(_this, "creator"))) && !(EntityOperations.equals(user, AssociationSemantics.<Entity>getToOne(_this, "author"))))) {
        operation = Operation.UPDATE_NOT_OWN;
      }
    }
    // Permissions are resolved against the project of the item's issue.
    return isAccessible(user, AssociationSemantics.<Entity>getToOne(getIssue(_this), "project"), operation);
  }

  private boolean isAccessible(Operation operation, Entity _this) {
    return isAccessible(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), operation, _this);
  }

  public boolean isReadAccessible(Entity _this) {
    // Goes through the instance registered for "IssueWorkItem" so the private overload resolves
    // the current user.
    return ((IssueWorkItemImpl)DnqUtils.getPersistentClassInstance(_this, "IssueWorkItem")).isAccessible(Operation.READ, _this);
  }

  public boolean isWriteAccessible(Entity _this) {
    return ((IssueWorkItemImpl)DnqUtils.getPersistentClassInstance(_this, "IssueWorkItem")).isAccessible(Operation.UPDATE, _this);
  }

  public static Entity constructor() {
    return ((IssueWorkItemImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Entity constructor(Entity issue, Entity author) {
    return ((IssueWorkItemImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(issue, author, __ENTITY_TYPE__);
  }

  public static Entity constructor(Entity issue, Entity author, Long onDate) {
    return ((IssueWorkItemImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(issue, author, onDate, __ENTITY_TYPE__);
  }

  public static Long alignDateToDayStartInUTC(Long dateMills) {
    return alignDateToDayStartInUTC(dateMills, ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get());
  }

  // Uses the user's time zone, or the application's one when there is no user
  public static Long alignDateToDayStartInUTC(Long dateMills, final Entity user) {
    // Values that compare equal to null, or already sit on a UTC day start, are returned as given.
    // Otherwise the calendar date in the chosen zone is kept: in a zone three hours ahead of UTC,
    // 01:00 local on day D is 22:00 UTC on day D-1 and becomes 00:00 UTC on day D.
    if ((!DateTimeOperations.compare(dateMills, CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) && !(DateMath.isDateStartInUTC(dateMills)))) {
      DateTimeZone tz = (EntityOperations.equals(user, null) ? ((ApplicationMetaDataImpl)DnqUtils.getPersistentClassInstance(((Entity)ServiceLocator.getBean("applicationMetaData")), "ApplicationMetaData")).getTimeZone(((Entity)ServiceLocator.getBean("applicationMetaData"))) : ((UserProfileService)ServiceLocator.getBean("userProfileService")).getGeneralUserProfile(user).getTimeZone());
      return DateMath.getSameDateStartInUTC(dateMills, tz);
    }
    return dateMills;
  }

  private static DateTimeZone getTimezoneForDateFormatting(Long dateMills) {
    boolean isDateStartInUTC = DateMath.isDateStartInUTC(dateMills);
    boolean isDateMiddleInUTC = DateMath.isDateMiddleInUTC(dateMills);
    // Timestamps at the start or middle of a UTC day are printed in UTC, because converting an
    // aligned date into a zone behind UTC would show the previous day; other timestamps use the
    // current user's zone.
    return (!isDateStartInUTC && !isDateMiddleInUTC ? ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone() : DateTimeZone.UTC);
  }

  public static String getFormattedDateHuman(Long dateMills) {
    return DateTimeOperations.print(DateTimeOperations.convert(dateMills, getTimezoneForDateFormatting(dateMills)), DateFormats.INSTANCE.getFormatter("humanDate"), ((Localizer)ServiceLocator.getBean("localizer")).getLocale());
  }

  public static String getFormattedDateNoYear(Long dateMills) {
    return DateTimeOperations.print(DateTimeOperations.convert(dateMills, getTimezoneForDateFormatting(dateMills)), DateFormats.INSTANCE.getFormatter("date-no-year"), ((Localizer)ServiceLocator.getBean("localizer")).getLocale());
  }

  public static Period intToTimePeriod(int spentTime) {
    // Integer division and remainder only, so minutes stay below MINUTES_IN_HOUR and no days or
    // weeks are formed; large totals stay as hours.
    int hours = spentTime / XdWorkTimeSettings.MINUTES_IN_HOUR;
    int minutes = spentTime % XdWorkTimeSettings.MINUTES_IN_HOUR;
    return new Period().withHours(hours).withMinutes(minutes);
  }

  public static Iterable<Entity> forIssue(final Entity issue) {
    // The literal equals ASSOCIATION_ID, so this returns the same items as the issue's
    // TIME_TRACKING link.
    return QueryOperations.query("IssueWorkItem", new LinkEqual("TIME_TRACKING", issue));
  }

  public static boolean isAccessible(Entity user, Entity project, Operation operation) {
    // Delegates to the user's permission check for entity type "IssueWorkItem" within the given
    // project.
    return ((UserImpl)DnqUtils.getPersistentClassInstance(user, "User")).hasPermission("IssueWorkItem", operation, project, user);
  }
}
