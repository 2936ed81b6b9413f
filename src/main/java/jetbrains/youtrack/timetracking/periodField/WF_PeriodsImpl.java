/*
 * Static helpers that read, read the previous value of, and write a period custom field of an
 * issue by field name, all in minutes. Each resolves the field through the issue's project and
 * takes its prototype. It then uses either the periodFieldType bean or the transient entity's old
 * property value. A name the project lacks raises IllegalArgumentException naming the project's
 * short name. Missing values read as 0, so an unset field and a zero value look the same. run
 * registers the instance used by the private constructor.
 */
package jetbrains.youtrack.timetracking.periodField;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.timeTracking.PeriodFieldTypeExt;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.ProjectImpl;

@SuppressWarnings("SpellCheckingInspection")

public class WF_PeriodsImpl extends BasePersistentClassImpl {

    private static String __ENTITY_TYPE__ = "WF_Periods";

    public void run() {
        DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    }

    @Override
    protected Entity _constructor(String _entityType_) {
        return super._constructor(_entityType_);
    }

    private static Entity constructor() {
        return ((WF_PeriodsImpl) (DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__)))
                ._constructor(__ENTITY_TYPE__);
    }


    public static int getPeriodFieldValueInMinutes(String fieldName, Entity issue) {
        // Looks up the project-level field by name on the issue's project; null means the project
        // has no such field.
        Entity projectCustomField = ((ProjectImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(issue, "project"), "Project"))
                .getProjectCustomField(fieldName, AssociationSemantics.getToOne(issue, "project"));
        if (!EntityOperations.equals(projectCustomField, null)) {
            Entity prototype = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectCustomField, "ProjectCustomField")).getPrototype(projectCustomField);
            final PeriodFieldTypeExt fieldType = (PeriodFieldTypeExt) ServiceLocator.getBean("periodFieldType");
            // The field type reads the issue's value for this prototype in minutes and returns
            // null when it is unset.
            Integer valueInMinutes = fieldType.getValueInMinutes(issue, prototype);
            return valueInMinutes == null ? 0 : valueInMinutes;
        }
        // Reached only when the lookup failed; the message names the field and the project's short
        // name.
        throw new IllegalArgumentException("Field " + fieldName + " is not found in project " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "shortName", String.class, null));
    }

    public static int getPeriodFieldOldValueInMinutes(String fieldName, Entity issue) {
        Entity projectCustomField = ((ProjectImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(issue, "project"), "Project"))
                .getProjectCustomField(fieldName, AssociationSemantics.getToOne(issue, "project"));
        if (!EntityOperations.equals(projectCustomField, null)) {
            Entity prototype = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectCustomField, "ProjectCustomField")).getPrototype(projectCustomField);
            // Reads the earlier value of the property named by the prototype's id. The issue must
            // be a TransientEntity and the stored value an Integer, or the casts fail.
            Integer oldValueInMinutes = (Integer) PrimitiveAssociationSemantics.getOldValue((TransientEntity) issue, ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype), null);
            // An unset old value counts as 0, as in getPeriodFieldValueInMinutes.
            return oldValueInMinutes == null ? 0 : oldValueInMinutes;
        }
        throw new IllegalArgumentException("Field " + fieldName + " is not found in project " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "shortName", String.class, null));
    }

    public static void setPeriodFieldValueInMinutes(String fieldName, int value, Entity issue) {
        Entity projectCustomField = ((ProjectImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(issue, "project"), "Project"))
                .getProjectCustomField(fieldName, AssociationSemantics.getToOne(issue, "project"));
        if (!EntityOperations.equals(projectCustomField, null)) {
            Entity prototype = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectCustomField, "ProjectCustomField")).getPrototype(projectCustomField);
            final PeriodFieldTypeExt fieldType = (PeriodFieldTypeExt) ServiceLocator.getBean("periodFieldType");
            // Hands the minute value to the field type, which writes it for this prototype.
            fieldType.setValueInMinutes(issue, prototype, value);
        } else {
            // For an unknown field name nothing is written, and the same error as the readers is
            // raised.
            throw new IllegalArgumentException("Field " + fieldName + " is not found in project " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "shortName", String.class, null));
        }


    }

}
