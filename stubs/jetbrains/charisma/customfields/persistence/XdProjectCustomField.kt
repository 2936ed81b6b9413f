// Stand-in of the host's API: a custom field prototype attached to a project.
package jetbrains.charisma.customfields.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

open class XdProjectCustomField(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProjectCustomField>()

    var project: XdProject by xdLink1(XdProject)
    var prototype: XdCustomFieldPrototype by xdLink1(XdCustomFieldPrototype)
    var canBeEmpty by xdBooleanProp()
    /** The condition under which the field applies; null when it always does. */
    var condition by xdStringProp()

    /** Links a new field to its prototype and to the project (project side: "fields"). */
    fun init(prototype: XdCustomFieldPrototype, project: XdProject) {
        this.prototype = prototype
        this.project = project
        project.entity.addLink("fields", entity)
    }
}
