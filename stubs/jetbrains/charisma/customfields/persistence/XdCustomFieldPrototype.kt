// Stand-in of the host's API: custom field prototypes (a named field of a type, shared by projects).
package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.toXd
import kotlinx.dnq.xdRequiredStringProp

open class XdAbstractCustomFieldPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAbstractCustomFieldPrototype>()

    /** The name of the issue property that holds this field's value. */
    val id: String get() = AbstractCustomFieldPrototypeImpl.idOf(entity)

    var name: String by xdRequiredStringProp()

    /** Kept as the type's name in "fieldType". */
    var type: CustomFieldType<*, *>
        get() = AbstractCustomFieldPrototypeImpl.typeOf(entity)
        set(value) {
            entity.setProperty("fieldType", value.name)
        }
}

class XdCustomFieldPrototype(entity: Entity) : XdAbstractCustomFieldPrototype(entity) {
    companion object : XdNaturalEntityType<XdCustomFieldPrototype>()

    /** The project's field of this prototype, null when the project doesn't have it. */
    fun getProjectCustomField(project: XdProject): XdProjectCustomField? =
            project.entity.getLinks("fields").firstOrNull { it.getLink("prototype") == entity }?.toXd()

    fun getValue(issue: XdIssue): Any? = (type as SimpleCustomFieldType<*, *>).getValue(issue.entity, entity)

    @Suppress("UNCHECKED_CAST")
    fun setValue(issue: XdIssue, value: Any?) = (type as SimpleCustomFieldType<*, Any>).setValue(issue.entity, entity, value)
}

fun XdProject.getProjectCustomField(prototype: XdCustomFieldPrototype): XdProjectCustomField? =
        prototype.getProjectCustomField(this)

/** The project's field whose prototype has this name. */
fun XdProject.getProjectCustomField(name: String): XdProjectCustomField? =
        entity.getLinks("fields").firstOrNull { it.getLink("prototype")?.getProperty("name") == name }?.toXd()
