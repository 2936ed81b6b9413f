/*
 * Persistent-class logic for the "WorkItemType" entity. The before-flush trigger validates names
 * of new or renamed types: it trims them, rejects empty results and checks them against the
 * characters in "</>". A default set of types comes from three localization ids;
 * restoreDefaultAutoAttached finds or creates each by its localized name and flags it
 * autoAttached, which is the flag TimeTrackingSettingsImpl uses to pick types for projects.
 * findOrCreate relies on getEntityCreator, which narrows the parent creator's query by name.
 */
package jetbrains.youtrack.timetracking.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.Constraints;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public class WorkItemTypeImpl extends BasePersistentClassImpl {
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  private static String __ENTITY_TYPE__ = "WorkItemType";

  @Override
  protected Entity _constructor(String _entityType_) {
    return super._constructor(_entityType_);
  }

  protected Entity _constructor(String name, String _entityType_) {
    final Entity self = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(self, "name", name, String.class);
    return self;
  }

  @Override
  public void executeBeforeFlushTrigger(final Entity self) {
    super.executeBeforeFlushTrigger(self);
    // Validation runs only for new entities or when the name changed, so saving other properties
    // skips it.
    if (EntityOperations.isNew(self) || EntityOperations.hasChanges((TransientEntity) self, "name")) {

      // A missing name reads as the localized empty-type label rather than null, so it is trimmed
      // to that label and not treated as empty.
      PrimitiveAssociationSemantics.set(self, "name", trim(PrimitiveAssociationSemantics.get(self, "name", String.class, getEmptyValue())), String.class);
      // Catches names that were blank or only whitespace, e.g. "  " trims to "" and is rejected.
      if (isEmpty(PrimitiveAssociationSemantics.get(self, "name", String.class, getEmptyValue()))) {
        throw EntityOperations.isRemoved(self) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkItemType.Name_can_t_be_empty", new Object[]{}))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkItemType.Name_can_t_be_empty", new Object[]{}), (TransientEntity) self));
      }

      // The localized field label is passed so the bad-character error can name the field.
      String name = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkItemType.Name", new Object[]{});
      Constraints.assertNoBadChars(self, "name", name, "</>");
    }
  }

  public static Entity constructor() {
    return ((WorkItemTypeImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Entity constructor(String name) {
    return ((WorkItemTypeImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }

  /**
   * Each default name is matched on "name" only, then flagged and flushed on its own, so the
   * before-flush validation runs for each type as it is saved.
   */
  public static void restoreDefaultAutoAttached() {
    for (String name : ListSequence.fromList(getDefaultTypeNames())) {
      Entity type = findOrCreate(name, new String[]{"name"});
      PrimitiveAssociationSemantics.set(type, "autoAttached", true, Boolean.class);
      DnqUtils.getCurrentTransientSession().flush();
    }
  }

  /**
   * Resolves the default ids in the application locale, keeping their order.
   */
  public static List<String> getDefaultTypeNames() {
    return ListSequence.fromList(getDefaultTypeNameIds()).select(new ISelector<String, String>() {
      public String select(String it) {
        return ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale(it, ApplicationMetaDataImpl.getLocale(), new Object[]{});
      }
    }).toListSequence();
  }

  /**
   * Builds a new list on each call, so callers may change it without affecting later calls.
   */
  public static List<String> getDefaultTypeNameIds() {
    return ListSequence.fromListAndArray(new ArrayList<String>(), "youtrack.timetracking.development", "youtrack.timetracking.testing", "youtrack.timetracking.documentation");
  }

  /**
   * Uses the localizer's current message lookup, while the overload below takes an explicit
   * locale.
   */
  public static String getEmptyValue() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkItemType.No_type", new Object[]{});
  }

  public static String getEmptyValue(Locale locale) {
    return ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("WorkItemType.No_type", locale, new Object[]{});
  }

  /**
   * Wraps the parent creator: the query is narrowed by name only when "name" is among the queried
   * parameters, and a newly created entity gets the name after the parent's own handling.
   */
  protected static DnqUtils.QueryingEntityCreator getEntityCreator(final String entityType, final String name, Set<String> queriedParams) {
    final DnqUtils.QueryingEntityCreator parent = DnqUtils.getEntityCreator(entityType, queriedParams);
    return new DnqUtils.QueryingEntityCreator(entityType) {
      @Override
      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        if (queriedParams.contains("name")) {
          result = QueryOperations.query(result, "WorkItemType", new PropertyEqual("name", name));
        }
        return result;
      }

      @Override
      public void created(@NotNull final Entity entity) {
        parent.created(entity);
        PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
      }
    };
  }

  public static Entity findOrCreate(final String name, String[] queriedParams) {
    // The queried parameter names become a set for getEntityCreator, and the creator runs against
    // the "transientEntityStore" bean.
    return getEntityCreator(__ENTITY_TYPE__, name, BasePersistentClassImpl.buildSet(queriedParams)).create(((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")));
  }

  public static String trim(final String str) {
    return (str == null ? null : str.trim());
  }

  public static boolean isEmpty(final String str) {
    return (str == null || str.length() == 0);
  }
}
