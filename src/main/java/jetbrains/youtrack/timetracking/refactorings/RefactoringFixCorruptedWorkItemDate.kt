/*
 * Migration that normalizes any work item date that is not at UTC midnight. It keeps the first raw
 * value in `oldDate` and converts the date using the item's creator.
 */
package jetbrains.youtrack.timetracking.refactorings

import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import jetbrains.youtrack.timetracking.persistence.isMidnightInUTC
import jetbrains.youtrack.timetracking.persistence.toMidnightInUTC

class RefactoringFixCorruptedWorkItemDate : XdRefactoring() {
    override fun apply(meta: XdApplicationMetaData) {
        XdIssueWorkItem.all().processInBatches("RefactoringFixCorruptedWorkItemDate. Repair dates of %s work items.") {
            if (!it._date.isMidnightInUTC()) {
                // Only the first unrepaired value is kept, so an earlier saved original is not
                // overwritten.
                if (it.oldDate == null) {
                    it.oldDate = it._date
                }
                it._date = it._date.toMidnightInUTC(it.creator)
            }
        }
        markApplied()
    }

}
