// Stand-in of the host's API: the legacy class of custom field prototypes (id and type).
package jetbrains.charisma.persistence.customfields

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator

open class AbstractCustomFieldPrototypeImpl : BasePersistentClassImpl() {
    /** The name of the issue property that holds this field's value. */
    fun getId(prototype: Entity): String = idOf(prototype)

    fun getType(prototype: Entity): CustomFieldType<*, *> = typeOf(prototype)

    companion object {
        @JvmStatic
        fun idOf(prototype: Entity): String = "customField" + prototype.id.localId

        /** The installed field type (a bean) whose name the prototype's "fieldType" holds. */
        @JvmStatic
        fun typeOf(prototype: Entity): CustomFieldType<*, *> {
            val name = prototype.getProperty("fieldType")
            return ServiceLocator.context.getBeansOfType(CustomFieldType::class.java).values.firstOrNull { it.name == name }
                    ?: throw IllegalStateException("No custom field type $name")
        }
    }
}
