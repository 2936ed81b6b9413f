/*
 * Lets a query filter issues by the dates their work was logged on, either for one date period or
 * for a range built from a left and a right bound. Matching a single issue scans that issue's work
 * items in memory against the period. The query paths instead build a store-level range over work
 * item dates. That range has its bounds snapped to the start of the UTC day and open ends filled
 * with the extremes of Long. For ranges, the matching work items are then mapped to their issues
 * through getIssuesForWorkItems.
 */
package jetbrains.youtrack.timetracking.parser

import jetbrains.charisma.parser.dateFieldService
import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.PropertyRange
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.timetracking.persistence.IssueWorkItemImpl
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import jetbrains.youtrack.timetracking.persistence.workItems
import kotlinx.dnq.toXd
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.query

internal open class WorkItemDateField : BaseWorkItemField() {

    override val l10nKey = "TimeTracking.work_date"

    override val treeKeys: Iterable<String> get() = ALLOWED_TREES

    override val ordinal: Int get() = WORK_DATE_FIELD_ORDINAL

    /**
     * Unlike the author field, any date-period value is accepted, whether or not the projects have
     * time tracking enabled.
     */
    override fun acceptsFieldValue(context: IContext?, activity: IContext.Activity?, projects: Collection<Entity>?, value: IFieldValue<*>) = matchesValueType(value)

    override fun matchesIssue(issue: Entity, value: IFieldValue<*>, context: IContext?, me: Entity?) = when {
        !matchesValueType(value) -> false
        else -> run {
            // The cast is reached only after matchesValueType passed. any stops at the first work
            // item whose date lies in the period, and an issue with no work items does not match.
            val period = value.fieldValue as DatePeriod
            issue.toXd<XdIssue>()
                .workItems
                .asIterable()
                .any { period.matches(it.date) }
        }
    }

    override fun matchesValueType(value: IFieldValue<*>) = dateFieldService.isDatePeriodFieldValue(value)

    override fun getFieldValuesComparator(): Comparator<IFieldValue<Any>> {
        return dateFieldService.dateRangeComparator
    }

    override fun getIssueRange(leftBound: IFieldValue<*>, rightBound: IFieldValue<*>, context: IContext?, me: Entity): Iterable<Entity>? {
        // When createRangeDatePeriod gives null for the two bounds, no range exists and the method
        // returns null.
        with(dateFieldService.createRangeDatePeriod(leftBound, rightBound)) {
            if (this != null) {
                // Both bounds are aligned to the start of their UTC day before the store query.
                // The resulting work items go to getIssuesForWorkItems with me, and a null result
                // stays null through the safe call.
                return getWorkItems(
                    IssueWorkItemImpl.alignDateToDayStartInUTC(from),
                    IssueWorkItemImpl.alignDateToDayStartInUTC(to)
                )
                    .let { getIssuesForWorkItems(it, me) }
                    ?.entityIterable
            }
            return null
        }
    }

    /**
     * Unlike getIssueRange, the bounds here are not day-aligned: each work item date is tested
     * directly with range.matches.
     */
    override fun matchesIssueRange(issue: Entity, leftBound: IFieldValue<*>?, rightBound: IFieldValue<*>?, context: IContext?, me: Entity?): Boolean {
        val range = dateFieldService.createRangeDatePeriod(leftBound, rightBound)

        return when {
            range == null -> false
            else -> issue.toXd<XdIssue>()
                .workItems
                .asIterable()
                .any { range.matches(it.date) }
        }
    }

    override fun getWorkItems(value: IFieldValue<*>): XdQuery<XdIssueWorkItem> {
        // This cast is unchecked here, unlike in matchesIssue, which tests the value type first.
        val period = value.fieldValue as DatePeriod

        return getWorkItems(
            IssueWorkItemImpl.alignDateToDayStartInUTC(period.from),
            IssueWorkItemImpl.alignDateToDayStartInUTC(period.to))
    }

    private fun getWorkItems(from: Long?, to: Long?): XdQuery<XdIssueWorkItem> {
        // A missing bound becomes unbounded. For example, a period with only from set yields the
        // range from that day's UTC start up to Long.MAX_VALUE.
        val min = from ?: Long.MIN_VALUE
        val max = to ?: Long.MAX_VALUE

        return XdIssueWorkItem.query(PropertyRange(XdIssueWorkItem::date.name, min, max))
    }

    companion object {
        private val ALLOWED_TREES = listOf("DATE_TIME", "DATE_PERIOD")
        private val WORK_DATE_FIELD_ORDINAL = 3200
    }
}
