// Stand-in of the host's API: a bean that makes the REST entities of the field types it supports.
package jetbrains.charisma.persistence.customfields

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.gaprest.db.XodusDatabase

interface CustomFieldTypeAware {
    fun getSupportedCustomFieldTypes(): Collection<CustomFieldType<*, *>>
    fun wrapProjectCustomField(value: Entity): ProjectCustomField
    fun wrapIssueCustomField(issue: Issue, pcf: ProjectCustomField): IssueCustomField
}

/**
 * The REST entity of a project field (owned by [owner]), made by the bean that supports the field's
 * type, else a plain ProjectCustomField.
 */
fun wrapProjectCustomField(owner: jetbrains.gap.resource.Entity, value: Entity): ProjectCustomField {
    val type = value.getLink("prototype")?.let { AbstractCustomFieldPrototypeImpl.typeOf(it) }
    val aware = ServiceLocator.context.getBeansOfType(CustomFieldTypeAware::class.java).values
            .firstOrNull { type in it.getSupportedCustomFieldTypes() }
    return aware?.wrapProjectCustomField(value) ?: XodusDatabase.wrap(ProjectCustomField::class.java, value)
}
