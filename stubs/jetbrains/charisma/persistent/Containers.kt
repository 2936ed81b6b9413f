// Stand-in of the host's API: small interfaces the host's plug-in points use.
package jetbrains.charisma.persistent

import jetbrains.exodus.entitystore.Entity

interface IEntityContainer<T> {
    fun getWrappedEntity(): T
    fun getEntityLocalId(): Long
}

/** Something that holds an issue (an issue field wrapper's owner). */
interface IssueContainer {
    fun getIssue(): Entity?
}

/** Called when an issue is copied. */
interface IssueCopyHandler {
    fun handle(from: Entity, to: Entity)
}

/** Gives the text of an issue's work items for the full-text index. */
interface WorkItemsTextProvider {
    fun getWorkItemsText(issue: Entity): String
}
