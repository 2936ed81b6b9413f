/*
 * Rebuilds a period custom field's stored values for each issue of the field's project from that
 * issue's work items. run makes two batched passes over project.issues. The first pass clears the
 * field on every issue. The second pass writes the sum of work item durations through
 * periodFieldType, but only for issues that have work items. The clearing pass must run first, or
 * totals would be added on top of old values.
 */
package jetbrains.youtrack.timetracking.periodField

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.refactoring.processInBatches
import jetbrains.youtrack.timetracking.persistence.XdPeriodProjectCustomField
import jetbrains.youtrack.timetracking.persistence.workItems
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.isNotEmpty

class RecalculateIssuesSpentTime(val field: XdPeriodProjectCustomField) : Runnable {
    val project: XdProject = field.project
    val prototype: XdCustomFieldPrototype = field.prototype

    override fun run() {
        processInBatches(project.issues, "Resetted ${field.prototype.name} values for %d issues") {
            issue -> PrimitiveAssociationSemantics.set(issue.entity, prototype.id, null)
        }
        processInBatches(project.issues, "Resetted ${field.prototype.name} values for %d issues") {
            issue ->
            if (issue.workItems.isNotEmpty) {
                val currentValue = periodFieldType.getValueInMinutes(issue.entity, prototype.entity)
                // Work items of 30 and 90 minutes sum to 120, and with the value cleared by the
                // first pass, 120 + 0 is written.
                val itemsDuration = issue.workItems.asSequence().map { item -> item.duration }.sum()
                periodFieldType.setValueInMinutes(issue.entity, prototype.entity, itemsDuration + (currentValue ?: 0))
                flush()
            }
        }
    }
}
