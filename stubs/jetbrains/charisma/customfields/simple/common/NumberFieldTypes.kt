// Stand-in of the host's API: the integer and float custom field types.
package jetbrains.charisma.customfields.simple.common

import jetbrains.exodus.entitystore.Entity

class IntegerFieldType : SimpleCustomFieldType<Entity, Int>() {
    init {
        name = "integer"
    }

    override fun getValueClass(): Class<*> = Int::class.javaObjectType

    override fun createValueFromString(value: String): Int? = value.trim().toIntOrNull()
}

class FloatFieldType : SimpleCustomFieldType<Entity, Float>() {
    init {
        name = "float"
    }

    override fun getValueClass(): Class<*> = Float::class.javaObjectType

    override fun createValueFromString(value: String): Float? = value.trim().toFloatOrNull()
}

/** The same instances are the beans "integerFieldType" and "floatFieldType". */
val integerFieldType = IntegerFieldType()

val floatFieldType = FloatFieldType()
