package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.dates.DateMath;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Contains data and operations common to work item wrappers.
 */
public abstract class WorkItemWrapper {

  /**
   * Returns the wrapped work item (or <code>null</code> if not exists yet).
   *
   * @return the wrapped work item (or <code>null</code> if not exists yet)
   */
  public abstract Entity getWorkItem();

  /**
   * Returns the existing work item or creates a new one if it doesn't exist.
   *
   * @return the existing work item or the newly created one
   */
  public Entity getOrCreateWorkItem() {
    // Creates the item lazily, so the setters below touch storage only when a value actually
    // changes. The getter is read again after creation, so createWorkItem must make it return the
    // new item.
    if (EntityOperations.equals(getWorkItem(), null)) {
      createWorkItem();
    }
    return getWorkItem();
  }

  /**
   * Creates the work item.
   */
  protected abstract void createWorkItem();

  /**
   * Returns the issue that this wrapper belongs to.
   *
   * @return an issue
   */
  public abstract Entity getIssue();

  /**
   * Retrieves the date from the data store without normalizing it.
   *
   * @return a raw (as it is persistence store) date
   */
  protected abstract Long doGetDay();

  /**
   * Stores the provided value to the data store without normalizing it.
   *
   * @param value   the new date
   */
  protected abstract void doSetDay(Long value);

  /**
   * Returns the work period printed in a human-readable form.
   *
   * @return the work period printed in a human-readable form
   */
  protected abstract String getWorkPeriod();

  /**
   * Parses the human-readable work period from the user input.
   *
   * @param value   the human-readable work period
   */
  protected abstract void setWorkPeriod(String value);

  /**
   * Reports the work item.
   */
  protected abstract void report();

  /**
   * Resets the wrapper; does nothing by default.
   */
  public void reset() {}

  

  /**
   * Null-tolerant equality: two nulls are equal, and null never equals a non-null value.
   */
  private static boolean equalsDescription(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  private static boolean equalsUsesMarkdown(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  /**
   * Keeps the UTC calendar date of the timestamp and replaces the time with 12:00:00.000. Noon is
   * twelve hours from either day boundary, so zones up to twelve hours from UTC still see the same
   * date.
   */
  private Long getUtcNoonTimestampOfDay(Long value) {
    return DateTimeOperations.convert(new DateTime(value, DateTimeZone.UTC).withTime(12, 0, 0, 0));
  }

  /**
   * Returns the description of the wrapped work item (or <code>null</code>
   * if it doesn't exist).
   *
   * @return the description of the wrapped work item (or <code>null</code>
   * if it doesn't exist)
   */
  public String getDescription() {
    final Entity item = getWorkItem();
    return (EntityOperations.equals(item, null) ? null : PrimitiveAssociationSemantics.getBlobAsString(item, "description"));
  }

  /**
   * Stores the new description in the wrapped work item.
   *
   * @param value   the new description
   */
  public void setDescription(String value) {
    // Skips the write when unchanged so that reading or resubmitting the same text never creates a
    // work item as a side effect.
    if (equalsDescription(value, getDescription())) {
      return;
    }
    final Entity item = getOrCreateWorkItem();
    PrimitiveAssociationSemantics.setBlob(item, "description", value);
  }

  /**
   * Returns the "usesMarkdown" flag of the wrapped work item
   * (if it doesn't exist, then the value is taken from the user settings).
   *
   * @return the "usesMarkdown" flag of the wrapped work item
   */
  public boolean getUsesMarkdown() {
    final Entity item = getWorkItem();
    // With no work item yet, the flag comes from the current user's setting rather than a stored
    // value. Once the item exists, the stored flag is unboxed, so that value must be present.
    return EntityOperations.equals(item, null) ? ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).shouldUseMarkdown(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()) : PrimitiveAssociationSemantics.get(item, "usesMarkdown", Boolean.class, null);
  }

  /**
   * Stores the new "usesMarkdown" flag in the wrapped work item.
   *
   * @param value   the new value of the flag
   */
  public void setUsesMarkdown(boolean value) {
    // Returns without creating a work item when the value already matches, including the user
    // default, so toggling to the default never creates an empty item.
    if (equalsUsesMarkdown(value, getUsesMarkdown())) {
      return;
    }
    final Entity item = getOrCreateWorkItem();
    PrimitiveAssociationSemantics.set(item, "usesMarkdown", value, Boolean.class);
  }

  /**
   * Returns the normalized date of the wrapped work item (normalized means
   * 12:00 PM, i.e. noon, in UTC).
   *
   * @return the normalized date of the wrapped work item
   */
  public Long getDay() {
    return getUtcNoonTimestampOfDay(doGetDay());
  }
  
  /**
   * Stores the provided value in the wrapped work item, normalizing it before
   * (normalized means storing 12:00 AM in UTC).
   *
   * @param value   the new date
   */
  public void setDay(final Long value) {
    // Writes the start of the date in UTC, so the stored value is midnight rather than the noon
    // that getDay returns. Reading back shifts it to noon of the same UTC day, e.g. a stored value
    // for midnight of a day reads as twelve hours later on that day.
    final Long newDate = DateMath.getSameDateStartInUTC(value, DateTimeZone.UTC);
    doSetDay(newDate);
  }
  /**
   * Returns the type of the wrapped work item.
   *
   * @return the type of the wrapped work item
   */
  public Entity getType() {
    final Entity item = getWorkItem();
    return (EntityOperations.equals(item, null) ? null : AssociationSemantics.getToOne(item, "type"));
  }
  /**
   * Stores the new type in the wrapped work item.
   *
   * @param value   the new type
   */
  public void setType(Entity value) {
    // Compares entities through EntityOperations so that a null type and an absent work item both
    // count as equal to null, and no item is created.
    if (EntityOperations.equals(value, getType())) {
      return;
    }
    final Entity item = getOrCreateWorkItem();
    DirectedAssociationSemantics.setToOne(item, "type", value);
  }
}
