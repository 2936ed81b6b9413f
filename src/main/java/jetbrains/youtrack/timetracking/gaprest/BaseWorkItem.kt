/*
 * Exposes a persisted work item as a REST resource whose properties are read and written through
 * delegates onto the database entity. Text is stored in the description field and rendered into a
 * preview on read. Writes are gated by canUpdateProperty, and updateFrom copies type, text, author
 * and the markdown flag from a submitted entity.
 */
package jetbrains.youtrack.timetracking.gaprest

import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.charisma.service.markupRenderFactory
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.text
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.helpers.BidirFromManyWrapper
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.resource.ChildLinkResourceFactory
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.timetracking.persistence.XdBaseWorkItem
import kotlin.reflect.KProperty1
import jetbrains.gap.resource.Entity as GapEntity

abstract class BaseWorkItem : XdDatabaseEntity(), Secured {
    // Reverse side of the tracker's workItems link
    var issueTimeTracker: IssueTimeTracker? by nullableDelegate {
        // The same association id names both the wrapper's link and the stored field, so both
        // sides refer to one relation.
        BidirFromManyWrapper<BaseWorkItem, IssueTimeTracker>(IssueTimeTracker::class.java, XdBaseWorkItem.ASSOCIATION_ID,
                LinkMetaData(null, ChildLinkResourceFactory()))
    }.by(XdBaseWorkItem.ASSOCIATION_ID)
    var author: User? by directed(User::class)
    var creator: User? by directed(User::class)
    var type: WorkItemType? by directed(WorkItemType::class)
    var text: String? by text().by("description")
    var usesMarkdown: Boolean by boolean()
    open val textPreview: String by readOnlyDelegate {
        // Markdown mode follows usesMarkdown; when there is no tracker or issue, rendering runs
        // with a null context issue.
        markupRenderFactory.createBuilder().markdown(usesMarkdown).contextIssue(issueTimeTracker?.issue?.entity).render(text)
    }

    /**
     * A veto from the superclass always wins; changing the author needs permission to create
     * others' work items, and the tracker and creator links can never be changed here.
     */
    override fun canUpdateProperty(property: KProperty1<*, *>): Boolean =
            if (!super.canUpdateProperty(property)) {
                false
            } else when (property) {
                BaseWorkItem::author -> {
                    loggedInUser.hasPermission(Permission.CREATE_NOT_OWN_WORK_ITEM)
                }
                BaseWorkItem::issueTimeTracker, BaseWorkItem::creator -> false
                else -> true
            }

    override fun updateFrom(that: GapEntity) {
        that as BaseWorkItem
        applyLink(that, BaseWorkItem::type)
        apply(that, BaseWorkItem::text)
        // The submitted author is resolved to a stored user through User.find rather than used as
        // sent.
        apply(that, BaseWorkItem::author) { User.find(that.author!!) }
        apply(that, BaseWorkItem::usesMarkdown)
    }
}
