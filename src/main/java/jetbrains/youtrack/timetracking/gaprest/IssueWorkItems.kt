/*
 * Builds the REST sub-resource for an issue's work items and turns failed parent checks into HTTP
 * errors: not found when the tracker can't be read, forbidden when it can't be updated. Creating
 * an item normally uses the default creation. When the request carries a draftId parameter, the
 * issue's current draft is reported as a work item instead, and the posted fields are copied onto
 * it.
 */
package jetbrains.youtrack.timetracking.gaprest

import javax.ws.rs.ForbiddenException
import javax.ws.rs.NotFoundException
import jetbrains.charisma.main.findById
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.resource.ChildEntitySequenceResourceFactory
import jetbrains.youtrack.gaprest.db.resource.XodusChildEntitySequenceResource
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.gaprest.filters.gapRequest
import kotlin.reflect.KMutableProperty1

object IssueWorkItems : ChildEntitySequenceResourceFactory<IssueTimeTracker, IssueWorkItem>(IssueWorkItem::class.java) {
    override fun getSubResourceForEntity(parent: IssueTimeTracker,
                                         property: KMutableProperty1<IssueTimeTracker, Collection<IssueWorkItem>>,
                                         meta: MetaData<IssueTimeTracker, Collection<IssueWorkItem>>): Any {

        return object : XodusChildEntitySequenceResource<IssueTimeTracker, IssueWorkItem>(parent, property, meta, targetType) {
            // With a draftId the stored draft is reported and filled from the request instead of creating a new item
            override fun doCreate(entity: IssueWorkItem): IssueWorkItem {
                val draftId = gapRequest?.getParameter("draftId")
                if (draftId != null) {
                    val issueDraft = parent.draftWorkItem
                    // The draft found by id must be the same entity as this issue's current draft.
                    // An unknown id, a missing draft, or a draft from another issue ends in a bad
                    // request naming the id.
                    return findById(DraftWorkItem::class, draftId)?.takeIf {
                        issueDraft != null && it.entity == issueDraft.entity
                    }?.let {
                        val reported = it.xdEntity.report()
                        val workItem = XodusDatabase.wrap(IssueWorkItem::class.java, reported.entity)
                        // Copies the request body's values onto the newly reported item.
                        workItem.updateFrom(entity)
                        workItem
                    } ?: throw LocalizedBadRequestException("Issue.no_draft_with_id", draftId)
                }

                return super.doCreate(entity)
            }

            override fun assertAccess() {
                if (!parent.canAccess())
                    // Answers with not found rather than forbidden when the parent issue can't be
                    // read.
                    throw NotFoundException()
            }

            override fun assertUpdateAccess() {
                if (!parent.canUpdate())
                    throw ForbiddenException()
            }
        }
    }
}
