/*
 * Migration that passes every issue work item in batches to workItemCreatorUpdater, then marks
 * itself applied.
 */
package jetbrains.youtrack.timetracking.refactorings

import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem

class RefactoringUpdateWorkItemCreator : XdRefactoring() {
    /**
     * The name is a fixed string, not one built from the class. Its package part reads refactoring
     * rather than refactorings.
     */
    override val name: String
        get() = "jetbrains.youtrack.timetracking.refactoring.RefactoringUpdateWorkItemCreator"

    override fun apply(meta: XdApplicationMetaData) {
        XdIssueWorkItem.all().processInBatches("RefactoringUpdateWorkItemCreator: %d work items processed", workItemCreatorUpdater)

        markApplied()
    }
}
