package jetbrains.youtrack.timetracking.refactorings

import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem

/**
 * Gives a work item without a creator (stored before creators were kept) its author as the creator; an item that
 * has one keeps it.
 */
val workItemCreatorUpdater: (XdIssueWorkItem) -> Unit = { workItem ->
    if (workItem.entity.getLink("creator") == null) {
        // Run per item; once creator is set, later runs change nothing.
        workItem.creator = workItem.author
    }
}
