// Stand-in of the host's API: the issue entity, with its parent/subtask links.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.toXd
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp

class XdIssue(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssue>()

    var project: XdProject by xdLink1(XdProject)
    var summary by xdStringProp()
    var numberInProject by xdLongProp()
    var isDraft by xdBooleanProp("draft")
    var deleted by xdBooleanProp()

    val idReadable: String get() = "${project.shortName}-$numberInProject"

    /** Whether the issue stops being a draft in this transaction. */
    val becomesReported: Boolean get() = !isDraft && hasChanges(XdIssue::isDraft)
}

/** The parent issue (link "parent"); setting it keeps the parent's "subtasks" link in step. */
var XdIssue.parent: XdIssue?
    get() = entity.getLink("parent")?.toXd()
    set(value) {
        entity.getLink("parent")?.deleteLink("subtasks", entity)
        if (value == null) {
            entity.deleteLinks("parent")
        } else {
            entity.setLink("parent", value.entity)
            value.entity.addLink("subtasks", entity)
        }
    }

/** The issue's direct subtasks (link "subtasks"). */
val XdIssue.subtasks: XdQuery<XdIssue> get() = entity.getLinks("subtasks").asQuery(XdIssue)

@JvmName("subtasksOf")
fun XdIssue.getSubtasks(): XdQuery<XdIssue> = subtasks
