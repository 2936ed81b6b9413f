// Stand-in of the host's API: the legacy class of project custom fields (a prototype attached to a project).
package jetbrains.charisma.persistence.customfields

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType
import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.charisma.persistent.security.Permissions
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Permission

open class ProjectCustomFieldImpl : BasePersistentClassImpl() {
    /** Links the new field to its prototype and to the project (project side: "fields"). */
    protected open fun _constructor(project: Entity, prototype: Entity, _entityType_: String): Entity {
        val result = _constructor(_entityType_)
        result.setLink("project", project)
        result.setLink("prototype", prototype)
        project.addLink("fields", result)
        return result
    }

    fun getPrototype(projectCustomField: Entity): Entity? = projectCustomField.getLink("prototype")

    /** The issue's value as text, through the field type's renderer. */
    @Suppress("UNCHECKED_CAST")
    fun getValueString(issue: Entity, projectCustomField: Entity): String {
        val prototype = getPrototype(projectCustomField)!!
        val type = AbstractCustomFieldPrototypeImpl.typeOf(prototype) as SimpleCustomFieldType<*, Any>
        val nullValueText = projectCustomField.getProperty("nullValueText") as String? ?: ""
        return type.getValueRenderer(nullValueText).getPresentation(type.getValue(issue, prototype))
    }

    /** Readable by a user who may read issues of the field's project. */
    fun isReadAccessible(projectCustomField: Entity): Boolean =
            Permissions.has(CurrentUserProvider.current(), Permission.READ_ISSUE, projectCustomField.getLink("project"), true)
}
