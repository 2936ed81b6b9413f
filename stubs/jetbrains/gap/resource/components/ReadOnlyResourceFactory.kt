// Stand-in of the host's API: makes the sub-resource of a read-only property.
package jetbrains.gap.resource.components

import kotlin.reflect.KProperty1

interface ReadOnlyResourceFactory<P, V> {
    fun getSubResourceForEntity(parent: P, property: KProperty1<P, V>, filter: ((P, Any) -> Boolean)?): Any?
}
