// Stand-in of the host's API: the default order of custom field values in queries.
package jetbrains.charisma.customfields.parser

import jetbrains.youtrack.api.parser.IFieldValue

/** By value when both values are comparable to each other, else by presentation. */
val baseCustomFieldValueComparator: Comparator<IFieldValue<*>> = Comparator { left, right ->
    val l = left.fieldValue
    val r = right.fieldValue
    if (l is Comparable<*> && r != null && l.javaClass.isInstance(r)) {
        @Suppress("UNCHECKED_CAST")
        (l as Comparable<Any>).compareTo(r)
    } else {
        compareValues(left.presentation, right.presentation)
    }
}
