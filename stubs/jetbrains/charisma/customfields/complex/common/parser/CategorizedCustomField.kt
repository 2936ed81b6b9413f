// Stand-in of the host's API: a custom field as a query field (matches issues by the field's value).
package jetbrains.charisma.customfields.complex.common.parser

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.keyword.OpenRangeFieldValue
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.toXd

/**
 * A value holding null (a keyword of the empty value) selects the issues where the field is empty;
 * other values select the issues whose value equals them; ranges compare comparable values.
 */
abstract class CategorizedCustomField(private val prototype: XdCustomFieldPrototype) : IField {

    val customFieldPrototype: Entity get() = prototype.entity

    protected abstract val customFieldType: CustomFieldType<*, *>

    /** The query value of a field value. */
    abstract fun findKeyWord(value: Any?, grouping: DateGrouping?): IFieldValue<*>

    protected fun getIssueValue(issue: Entity): Any? = prototype.getValue(issue.toXd<XdIssue>())

    private fun isEmptyValue(value: IFieldValue<*>?) = value != null && value !is OpenRangeFieldValue && value.fieldValue == null

    override fun acceptsFieldValue(context: IContext, activity: IContext.Activity, projects: Collection<Entity>?, value: IFieldValue<*>): Boolean =
        isEmptyValue(value)

    override fun filter(filterField: IFieldValue<*>, context: IContext, me: Entity): Iterable<Entity>? =
        XdIssue.all().entityIterable.filter { matchesIssue(it, filterField, context, me) == true }

    override fun matchesIssue(issue: Entity, filterField: IFieldValue<*>, context: IContext, me: Entity): Boolean? {
        val value = getIssueValue(issue)
        return if (isEmptyValue(filterField)) value == null else value != null && value == filterField.fieldValue
    }

    override fun getIssueRange(leftBound: IFieldValue<*>, rightBound: IFieldValue<*>, context: IContext, me: Entity): Iterable<Entity> =
        XdIssue.all().entityIterable.filter { matchesIssueRange(it, leftBound, rightBound, context, me) == true }

    /** An open or missing bound leaves that side open; an issue without a value is out of every range. */
    override fun matchesIssueRange(issue: Entity, leftBound: IFieldValue<*>, rightBound: IFieldValue<*>, context: IContext, me: Entity): Boolean? {
        @Suppress("UNCHECKED_CAST")
        val value = getIssueValue(issue) as? Comparable<Any> ?: return false
        val left = leftBound.fieldValue
        val right = rightBound.fieldValue
        return (left == null || value >= left) && (right == null || value <= right)
    }

    /** Ascending by value (issues without a value last) unless [ascDirection] is false. */
    override fun sort(issues: Iterable<Entity>, ascDirection: Boolean?): Iterable<Entity> {
        @Suppress("UNCHECKED_CAST")
        val byValue = compareBy<Entity, Comparable<Any>?>(nullsLast()) { getIssueValue(it) as? Comparable<Any> }
        return issues.sortedWith(if (ascDirection == false) byValue.reversed() else byValue)
    }
}
