/*
 * Lets the query parser search and sort issues by a period custom field. Parsed Period keywords
 * become PeriodFieldValue objects. For those values, exact filters, range filters, per-issue
 * matching and sorting are passed to periodFieldType with this field's prototype. Any other value
 * kind falls back to CategorizedCustomField. Periods are compared by the minute counts that
 * workTimeSettings gives them, both when matching an issue and in the shared comparator.
 */
package jetbrains.youtrack.timetracking.periodField.parser

import java.util.Comparator
import jetbrains.charisma.customfields.complex.common.parser.CategorizedCustomField
import jetbrains.charisma.customfields.parser.baseCustomFieldValueComparator
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.keyword.OpenRangeFieldValue
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.timetracking.periodField.periodFieldType
import jetbrains.youtrack.timetracking.workTimeSettings
import org.joda.time.Period

class ParserPeriodField(field: XdCustomFieldPrototype) : CategorizedCustomField(field) {

    val treeKeys: Iterable<String>
        get() {
            return periodFieldType.treeKeys
        }

    protected override val customFieldType: CustomFieldType<*, *>
        get() {
            return periodFieldType
        }


    override fun findKeyWord(value: Any?, grouping: DateGrouping?): IFieldValue<*> {
        // The parser must hand over a Period here; any other value fails the cast with
        // ClassCastException.
        return PeriodFieldValue(value as Period)
    }

    override fun acceptsFieldValue(context: IContext, activity: IContext.Activity, projects: Collection<Entity>?, value: IFieldValue<*>): Boolean {
        return value is PeriodFieldValue ||
                super.acceptsFieldValue(context, activity, projects, value)
    }

    override fun filter(filterField: IFieldValue<*>, context: IContext, me: Entity): Iterable<Entity>? {
        return if (filterField is PeriodFieldValue)
            // The search starts from every issue in the store and periodFieldType narrows it to
            // those holding this field's value.
            periodFieldType.filterIssues(XdIssue.all().entityIterable, customFieldPrototype, filterField.fieldValue)
        else
            super.filter(filterField, context, me)
    }

    override fun matchesIssue(issue: Entity, filterField: IFieldValue<*>, context: IContext, me: Entity): Boolean? {
        if (filterField is PeriodFieldValue) {
            val value = filterField.fieldValue
            val issueFieldValue = periodFieldType.getValue(issue, customFieldPrototype)
            // A null query value matches only issues with no value, and a non-null one never
            // matches an empty field. Otherwise the two match when both convert to the same minute
            // count, so periods written in different units but of equal length still match.
            if (value == null) {
                return issueFieldValue == null
            } else if (issueFieldValue == null) {
                return false
            } else {
                return workTimeSettings.getMinutes(value) == workTimeSettings.getMinutes(issueFieldValue)
            }
        }
        return super.matchesIssue(issue, filterField, context, me)
    }

    val fieldValuesComparator: Comparator<IFieldValue<out Any?>?>
        get() {
            // The unchecked cast only widens the generic type; the same COMPARATOR instance is
            // returned each time.
            return COMPARATOR as Comparator<IFieldValue<out Any?>?>
        }

    override fun getIssueRange(leftBound: IFieldValue<*>, rightBound: IFieldValue<*>, context: IContext, me: Entity): Iterable<Entity> {
        // Both bounds must be period values or open ends; if either bound is any other kind, the
        // superclass handles the range.
        if (isAcceptableRangeType(leftBound) && isAcceptableRangeType(rightBound)) {
            val left = extractPeriod(leftBound, true)
            val right = extractPeriod(rightBound, false)
            return periodFieldType.filterIssuesRange(XdIssue.all().entityIterable, left, right, customFieldPrototype)
        }
        return super.getIssueRange(leftBound, rightBound, context, me)
    }

    override fun matchesIssueRange(issue: Entity, leftBound: IFieldValue<*>, rightBound: IFieldValue<*>, context: IContext, me: Entity): Boolean? {
        if (isAcceptableRangeType(leftBound) && isAcceptableRangeType(rightBound)) {
            val left = extractPeriod(leftBound, true)
            val right = extractPeriod(rightBound, false)
            return periodFieldType.matchesRange(issue, left, right, customFieldPrototype)
        }
        return super.matchesIssueRange(issue, leftBound, rightBound, context, me)
    }

    private fun isAcceptableRangeType(bound: IFieldValue<*>?): Boolean {
        return bound is PeriodFieldValue || bound is OpenRangeFieldValue
    }

    private fun extractPeriod(bound: IFieldValue<*>, leftBound: Boolean): Period {
        val period = if (bound is PeriodFieldValue) bound.fieldValue else null
        // Open ends become Period.ZERO on the left and Integer.MAX_VALUE minutes on the right. So
        // a range open on the left with a right bound of 2 hours covers everything from zero up to
        // 2 hours.
        return period ?: if (leftBound) Period.ZERO else Period.minutes(Integer.MAX_VALUE)
    }

    public override fun sort(issues: Iterable<Entity>, ascDirection: Boolean?): Iterable<Entity> {
        return periodFieldType.sort(issues, ascDirection, customFieldPrototype)
    }

    fun acceptsOpenRange(): Boolean {
        return true
    }


    companion object {

        /**
         * Orders two period values by minute count: periods of 45 and 90 minutes give
         * Integer.compare(45, 90), which is negative. Any pair where either side is another kind
         * is left to baseCustomFieldValueComparator.
         */
        private val COMPARATOR = object : Comparator<IFieldValue<*>> {
            override fun compare(o1: IFieldValue<*>, o2: IFieldValue<*>): Int {
                return if (o1 is PeriodFieldValue && o2 is PeriodFieldValue) {
                    val minutes1 = workTimeSettings.getMinutes(o1.fieldValue)
                    val minutes2 = workTimeSettings.getMinutes(o2.fieldValue)
                    Integer.compare(minutes1, minutes2)
                } else {
                    baseCustomFieldValueComparator.compare(o1, o2)
                }
            }
        }
    }

}
