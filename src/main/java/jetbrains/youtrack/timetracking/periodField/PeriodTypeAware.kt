/*
 * Registers the period custom field type with the custom field machinery as a Spring service. It
 * reports periodFieldType as its only supported type. It wraps a raw Xodus entity as a
 * PeriodProjectCustomField, and pairs an issue with a project field to build a
 * PeriodIssueCustomField.
 */
package jetbrains.youtrack.timetracking.periodField

import jetbrains.charisma.persistence.customfields.CustomFieldTypeAware
import jetbrains.charisma.persistence.customfields.IssueCustomField
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.XodusDatabase

import org.springframework.stereotype.Service

@Service
public class PeriodTypeAware : CustomFieldTypeAware {

    override fun getSupportedCustomFieldTypes(): Collection<CustomFieldType<*, *>> {
        return listOf(periodFieldType)
    }

    override fun wrapProjectCustomField(value: Entity): ProjectCustomField {
        return XodusDatabase.wrap(PeriodProjectCustomField::class.java, value)
    }

    /**
     * A new wrapper is built on every call from the given issue and project field.
     */
    override fun wrapIssueCustomField(issue: Issue, pcf: ProjectCustomField): IssueCustomField {
        return PeriodIssueCustomField(issue, pcf)
    }
}
