/*
 * Migration that fills in missing created timestamps, and where there is history an updated
 * timestamp, for work items and for work item drafts.
 */
package jetbrains.youtrack.timetracking.refactorings

import jetbrains.charisma.eventSource.eventProvider
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatchesReducingSequence
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import jetbrains.youtrack.timetracking.persistence.XdWorkItemDraft
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter

class RefactoringWorkItemSetCreatedUpdated : XdRefactoring() {
    override fun apply(meta: XdApplicationMetaData) {
        XdIssueWorkItem
            .filter { it.created eq null }
            .processInBatchesReducingSequence("Processed %d work items") { workItem ->
                val events = eventProvider.getEventsDirect(workItem.entity).toList()
                // Created comes from the first event's timestamp. If the item has no events, it
                // falls back to _date.
                workItem.created = events.firstOrNull()?.timestamp ?: workItem._date
                // Updated is set only when there are at least two events. For events at t1, t2 and
                // t3, created is t1 and updated is t3. A single event leaves updated unset.
                if (events.size > 1) {
                    workItem.updated = events.lastOrNull()?.timestamp
                }

            }

        // Drafts have no event lookup here, so each draft missing created gets the current time.
        XdWorkItemDraft
            .filter { it.created eq null }
            .processInBatchesReducingSequence("Processed %d work items drafts") { workItem ->
                workItem.created = System.currentTimeMillis()
            }

        markApplied()
    }
}
