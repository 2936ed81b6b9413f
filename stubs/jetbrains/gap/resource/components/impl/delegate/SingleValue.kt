// Stand-in of the host's API: a resource over one value with its properties' sub-resources.
package jetbrains.gap.resource.components.impl.delegate

import jetbrains.gap.resource.components.impl.SingleValueResource

fun <T : Any> singleValueWithSubResources(value: T): SingleValueResource<T> = SingleValueResource(value)
