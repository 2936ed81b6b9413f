/*
 * Persistent-class logic for the "TimeTrackingSettings" entity, which is tied one-to-one to a
 * project. The static constructor finds the registered instance and calls _constructor, which
 * links the project and attaches every WorkItemType whose autoAttached flag is true;
 * resetWorkItemTypes rebuilds that same set later. initDefaults points the "estimate" and
 * "timeSpent" links at period-typed project custom fields, resolved through getPeriodCustomField
 * and findPeriodFieldPrototype. The before-flush trigger rejects a save where both links name the
 * same field. shouldEditEstimateForIssue compares an issue's estimate with the sum of its
 * subtasks' estimates inside a fresh transaction.
 */
package jetbrains.youtrack.timetracking.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.timeTracking.PeriodFieldTypeExt;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ILeftCombinator;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.l10n.LocalizationService;

public class TimeTrackingSettingsImpl extends BasePersistentClassImpl {
  /**
   * Registers this object as the handler for the entity type; constructor and every self-lookup
   * through DnqUtils.getPersistentClassInstance below depend on this having run first.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  private static String __ENTITY_TYPE__ = "TimeTrackingSettings";

  protected Entity _constructor(Entity project, String _entityType_) {
    final Entity self = super._constructor(_entityType_);

    // link to Project
    UndirectedAssociationSemantics.setOneToOne(self, "project", "timeTrackingSettings", project);

    // set default WorkItem Types
    Sequence.fromIterable(QueryOperations.query(null, "WorkItemType", new PropertyEqual("autoAttached", Boolean.TRUE))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity u) {
        UndirectedAssociationSemantics.createManyToMany(self, "workItemTypes", "usages", u);
      }
    });

    return self;
  }

  @Override
  public void executeBeforeFlushTrigger(final Entity self) {
    super.executeBeforeFlushTrigger(self);
    // Two empty links pass, because the first test requires an estimate; only a set estimate equal
    // to timeSpent fails.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(self, "estimate"), null)) && EntityOperations.equals(AssociationSemantics.getToOne(self, "estimate"), AssociationSemantics.getToOne(self, "timeSpent"))) {
      // A removed entity gets an error without the entity attached; otherwise the entity is passed
      // so the validation error can point at it.
      throw EntityOperations.isRemoved(self) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TimeTrackingSettings.Time_spent_and_estimate_can_t_be_same_field", new Object[]{}))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TimeTrackingSettings.Time_spent_and_estimate_can_t_be_same_field", new Object[]{}), (TransientEntity) self));
    }
  }

  public void resetWorkItemTypes(final Entity self) {
    // Clearing first drops types that are no longer auto-attached, so afterwards the linked types
    // are exactly those with autoAttached true at this moment.
    UndirectedAssociationSemantics.clearManyToMany(self, "workItemTypes", "usages");
    Sequence.fromIterable(QueryOperations.query(null, "WorkItemType", new PropertyEqual("autoAttached", Boolean.TRUE))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity u) {
        UndirectedAssociationSemantics.createManyToMany(self, "workItemTypes", "usages", u);
      }
    });
  }

  public void initDefaults(final Entity self) {
    // Each field is found by a localization key; the resulting custom field must be of the period
    // type, as enforced by the cast in getPeriodCustomField.
    DirectedAssociationSemantics.setToOne(self, "estimate", ((TimeTrackingSettingsImpl) DnqUtils.getPersistentClassInstance(self, "TimeTrackingSettings")).getPeriodCustomField("youtrack.timetracking.estimation", self));
    DirectedAssociationSemantics.setToOne(self, "timeSpent", ((TimeTrackingSettingsImpl) DnqUtils.getPersistentClassInstance(self, "TimeTrackingSettings")).getPeriodCustomField("youtrack.timetracking.spent_time", self));
  }

  private Entity getPeriodCustomField(String localizationId, final Entity self) {
    CustomFieldType periodFieldType = getPeriodFieldType();
    // The prototype is looked up by the default-locale message, so the lookup name does not depend
    // on which locale the application currently uses.
    Entity prototype = ((TimeTrackingSettingsImpl) DnqUtils.getPersistentClassInstance(self, "TimeTrackingSettings")).findPeriodFieldPrototype(((Localizer) ServiceLocator.getBean("localizer")).getDefaultMsg(localizationId, new Object[]{}), self);
    Entity customField = periodFieldType.getProjectCustomField(AssociationSemantics.getToOne(self, "project"), prototype);
    // Outside the default locale the shared prototype's localizedName is overwritten with the
    // message in the application locale, so the field shows a translated name.
    if (!(((LocalizationService) ServiceLocator.getBean("localizationController")).isDefaultLocale())) {
      PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(customField, "prototype"), "localizedName", ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale(localizationId, ApplicationMetaDataImpl.getLocale(), new Object[]{}), String.class);
    }
    return DnqUtils.cast(customField, "PeriodProjectCustomField");
  }

  private Entity findPeriodFieldPrototype(final String name, final Entity self) {
    CustomFieldType periodFieldType = getPeriodFieldType();
    Entity prototype = periodFieldType.getPrototype(name);
    // If a prototype with this name exists but is of another type, the search retries with "_"
    // appended, e.g. "X" then "X_" then "X__", until the found prototype has the period type.
    if (notEquals(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype).getName(), periodFieldType.getName())) {
      return ((TimeTrackingSettingsImpl) DnqUtils.getPersistentClassInstance(self, "TimeTrackingSettings")).findPeriodFieldPrototype(name + "_", self);
    }
    return prototype;
  }

  public static Entity constructor(Entity project) {
    return ((TimeTrackingSettingsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(project, __ENTITY_TYPE__);
  }

  /**
   * Returns 0 when the issue's project has no settings, when settings have no estimate field, or
   * when the issue has no value, so callers can sum results without null checks.
   */
  private static int getEstimateInMinutes(Entity singleIssue) {
    Entity timeTrackingSettings = AssociationSemantics.getToOne(AssociationSemantics.getToOne(singleIssue, "project"), "timeTrackingSettings");
    if (EntityOperations.equals(timeTrackingSettings, null) || EntityOperations.equals(AssociationSemantics.getToOne(timeTrackingSettings, "estimate"), null)) {
      return 0;
    }
    Integer estimateInMinutes = ((PeriodFieldTypeExt) ServiceLocator.getBean("periodFieldType")).getValueInMinutes(singleIssue, AssociationSemantics.getToOne(AssociationSemantics.getToOne(timeTrackingSettings, "estimate"), "prototype"));
    return ((estimateInMinutes == null) ? 0 : estimateInMinutes);
  }

  public static boolean shouldEditEstimateForIssue(Entity issue) {
    // Only the id is captured, so the issue can be reloaded from the session of the new
    // transaction opened below.
    final EntityId id = issue.getId();
    return _Txn.evalNew(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        Entity i = DnqUtils.cast(DnqUtils.getCurrentTransientSession().getEntity(id), "Issue");
        Integer parentValue = getEstimateInMinutes(i);
        // Sums the subtasks' estimates in minutes, each resolved through its own project's
        // settings; with no subtasks the sum is 0.
        int estimateForSubtasks = Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getSubtasks(i)).select(new ISelector<Entity, Integer>() {
          public Integer select(Entity it) {
            return getEstimateInMinutes(it);
          }
        }).foldLeft(0, new ILeftCombinator<Integer, Integer>() {
          public Integer combine(Integer s, Integer it) {
            return s + it;
          }
        });
        if (parentValue == null) {
          if (estimateForSubtasks == 0) {
            return true;
          }
          return false;
        }
        // True when the parent equals the subtask total, e.g. parent 120 with subtasks 60 and 60,
        // or parent 0 with no subtasks; parent 90 against 120 gives false.
        if (parentValue == estimateForSubtasks) {
          return true;
        }
        return false;
      }
    });
  }

  public static CustomFieldType getPeriodFieldType() {
    return (CustomFieldType) ServiceLocator.getBean("periodFieldType");
  }

  /**
   * Null-aware inequality: two nulls count as equal, a null and a non-null as unequal.
   */
  private static boolean notEquals(final Object value1, final Object value2) {
    return ((value1 != null) ? (!value1.equals(value2)) : (value1 != value2));
  }
}
