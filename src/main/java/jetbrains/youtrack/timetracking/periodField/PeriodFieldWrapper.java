/*
 * Wraps a Period-valued custom field of an issue and reads and writes it through the inherited
 * field-value accessors. When the field is the estimate field in its project's time-tracking
 * settings, it supplies an EstimationFieldValueRenderer tied to the issue instead of the inherited
 * renderer.
 */
package jetbrains.youtrack.timetracking.periodField;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.simple.common.StringBasedFieldWrapper;
import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.customfields.FieldValueRenderer;

import org.joda.time.Period;

public class PeriodFieldWrapper extends StringBasedFieldWrapper<Period> {

    public PeriodFieldWrapper(IssueContainer issue, Entity field, CustomFieldType prototype) {
        super(issue, field, prototype);
    }

    public void setValueString(String valueString) {
        // Parses through the inherited valueRenderer field, which must be a
        // PeriodFieldValueRenderer or the cast fails.
        setValue(((PeriodFieldValueRenderer)valueRenderer).getValue(valueString));
    }

     @Override
    public FieldValueRenderer<Period> getValueRenderer() {
        if (isEstimationField()) {
            // A new renderer is built on each call, using the null text stored on the field
            // entity.
            return new EstimationFieldValueRenderer(getIssue(), PrimitiveAssociationSemantics.get(field, "nullValueText", String.class, null));
        }
        return super.getValueRenderer();
    }

    private boolean isEstimationField() {
        // True only when this field entity is the one linked as estimate in its project's
        // time-tracking settings.
        return EntityOperations.equals(AssociationSemantics.getToOne(AssociationSemantics.getToOne(AssociationSemantics.getToOne(field, "project"), "timeTrackingSettings"), "estimate"), field);
    }

    @Override
    public Period getValue() {
        return ((Period) getFieldValue());
    }

    @Override
    public void setValue(Period value) {
        setFieldValue(value);
    }
}
