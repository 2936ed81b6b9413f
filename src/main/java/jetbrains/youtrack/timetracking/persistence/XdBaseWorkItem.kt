/*
 * Defines the stored work item: the issue it belongs to, its author and creator users, an optional
 * type, description text, a markdown flag, and created and updated times. Its companion supplies
 * the entity type, whose new sets the creation defaults.
 */
package jetbrains.youtrack.timetracking.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdTextContainer
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdRequiredLongProp

open class XdBaseWorkItem(entity: Entity) : XdEntity(entity), XdTextContainer {
    /**
     * Stored under ASSOCIATION_ID on both ends, which matches the association
     * TimeTrackingAppListener registers at start.
     */
    var issue: XdIssue by xdLink1(
        XdIssue::_workItems,
        dbPropertyName = ASSOCIATION_ID,
        dbOppositePropertyName = ASSOCIATION_ID
    )

    var author: XdUser by xdLink1(XdUser)

    var creator: XdUser by xdLink1(XdUser)

    var description: String? by xdBlobStringProp()

    override var usesMarkdown: Boolean by xdBooleanProp()

    /**
     * Markup rendering reads the description, so both always give the same text.
     */
    override val markupText: String?
        get() = description

    var type: XdWorkItemType? by xdLink0_1(XdWorkItemType)

    var created: Long by xdRequiredLongProp()

    var updated: Long? by xdNullableLongProp()

    companion object : XdWorkItemEntityType<BaseWorkItemImpl, XdBaseWorkItem>() {
        val ASSOCIATION_ID = "TIME_TRACKING"
    }
}
