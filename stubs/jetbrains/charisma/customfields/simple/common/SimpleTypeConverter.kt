// Stand-in of the host's API: converts a prototype's field type and every issue's value with it.
package jetbrains.charisma.customfields.simple.common

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

abstract class SimpleTypeConverter {
    lateinit var localizedNameGetter: () -> String
    lateinit var name: String
    lateinit var from: SimpleCustomFieldType<*, *>
    lateinit var to: SimpleCustomFieldType<*, *>

    /** The issue's value in the new type; null clears it. */
    abstract fun getNewValue(value: Any): Any?

    open fun assertCanConvert(prototype: XdCustomFieldPrototype) {
        if (prototype.type != from) {
            throw IllegalArgumentException("Field ${prototype.name} is not of type ${from.name}")
        }
    }

    /** Gives the prototype the new type and each issue that has a value the converted value. */
    @Suppress("UNCHECKED_CAST")
    open fun unsafeConvert(prototype: XdCustomFieldPrototype): XdCustomFieldPrototype {
        val values = ArrayList<Pair<Entity, Any?>>()
        for (issue in DnqUtils.getCurrentTransientSession().getAll("Issue")) {
            val old = from.getValue(issue, prototype.entity) ?: continue
            values.add(issue to getNewValue(old))
        }
        prototype.type = to
        for ((issue, value) in values) {
            issue.deleteProperty(prototype.id)
            (to as SimpleCustomFieldType<*, Any>).setValue(issue, prototype.entity, value)
        }
        return prototype
    }
}
