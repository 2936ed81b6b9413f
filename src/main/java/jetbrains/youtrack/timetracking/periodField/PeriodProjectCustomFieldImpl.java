/*
 * Persistent-class behaviour for project-level period custom fields. New fields get "?" as their
 * null-value text. While a project's time tracking is enabled, the field linked there as spent
 * time is refused for editing, both by canBeEdited and by assertCanBeEdited, which throws a
 * localized error. Clearing values first unlinks the field from the time-tracking settings. run
 * must register the instance under the entity type before the static constructor can look it up.
 */
package jetbrains.youtrack.timetracking.periodField;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.simple.common.SimpleProjectCustomFieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@SuppressWarnings("SpellCheckingInspection")

public class PeriodProjectCustomFieldImpl extends SimpleProjectCustomFieldImpl {

    private static String __ENTITY_TYPE__ = "PeriodProjectCustomField";

    public void run() {
        DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    }

    @Override
    protected Entity _constructor(Entity project, Entity prototype, String _entityType_) {
        final Entity result = super._constructor(project, prototype, _entityType_);
        // Placeholder shown for an empty value, which PeriodFieldValueRenderer.getValue also reads
        // back as null.
        PrimitiveAssociationSemantics.set(result, "nullValueText", "?", String.class);
        return result;
    }

    // the spent time field is auto-calculated while time tracking is enabled
    private boolean isWriteAccessibleAccordingToTimeTracking(Entity projectCustomField) {
        Entity settings = AssociationSemantics.getToOne(AssociationSemantics.getToOne(projectCustomField, "project"), "timeTrackingSettings");
        // With no settings or with tracking disabled, every period field stays writable.
        if (EntityOperations.equals(settings, null) || !PrimitiveAssociationSemantics.get(settings, "enabled", Boolean.class, null)) {
            return true;
        }
        // With tracking on, only the field linked as spent time is blocked; the estimate field
        // stays editable.
        return !EntityOperations.equals(AssociationSemantics.getToOne(settings, "timeSpent"), projectCustomField);
    }

    @Override
    protected boolean canBeEdited(Entity projectCustomField) {
        // Editing needs both the inherited check and the time-tracking rule, which is called on
        // the instance registered for this entity.
        return super.canBeEdited(projectCustomField) && ((PeriodProjectCustomFieldImpl) (DnqUtils.getPersistentClassInstance(projectCustomField, "PeriodProjectCustomField"))).
                isWriteAccessibleAccordingToTimeTracking(projectCustomField);
    }

    @Override
    public void assertCanBeEdited(Entity projectCustomField) {
        super.assertCanBeEdited(projectCustomField);
        // Checked only after the inherited assertion has passed; it fails for the spent-time field
        // of a project with tracking enabled.
        if (!((PeriodProjectCustomFieldImpl) (DnqUtils.getPersistentClassInstance(projectCustomField, "PeriodProjectCustomField"))).
                isWriteAccessibleAccordingToTimeTracking(projectCustomField)) {
            throw new LocalizedLogicException(new LocalizationObject("PeriodProjectCustomField.You_can_t_edit_value_for_this_field_as_it_is_auto_calculated_due_to_time_tracking_settings", new Object[0]));
        }
    }

    @Override
    public void clearValuesSafe(Entity projectCustomField) {
        Entity settings = AssociationSemantics.getToOne(AssociationSemantics.getToOne(projectCustomField, "project"), "timeTrackingSettings");
        if (!EntityOperations.equals(settings, null)) {
            // At most one link is cleared, with estimate checked first, so the settings no longer
            // point at a field whose values are being removed.
            if (EntityOperations.equals(AssociationSemantics.getToOne(settings, "estimate"), projectCustomField)) {
                DirectedAssociationSemantics.setToOne(settings, "estimate", null);
            } else if (EntityOperations.equals(AssociationSemantics.getToOne(settings, "timeSpent"), projectCustomField)) {
                DirectedAssociationSemantics.setToOne(settings, "timeSpent", null);
            }
        }
        // Flushes the unlinking to the session before the inherited clearing runs.
        DnqUtils.getCurrentTransientSession().flush();
        super.clearValuesSafe(projectCustomField);
    }

    public static Entity constructor(Entity project, Entity prototype) {
        // Depends on run having registered the instance for this entity type.
        return ((PeriodProjectCustomFieldImpl) (DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__)))
                ._constructor(project, prototype, __ENTITY_TYPE__);
    }


}
