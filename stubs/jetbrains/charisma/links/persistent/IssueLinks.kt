// Stand-in of the host's API: issue links as a type and a direction, and their changes in a transaction.
package jetbrains.charisma.links.persistent

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity

enum class LinkDirection { OUTWARD, INWARD }

class DirectedLink(val type: String, val direction: LinkDirection) {
    /** The entity link holding it: a parent's "subtasks", a subtask's "parent". */
    val linkName: String
        get() = if (type == "Subtask") {
            if (direction == LinkDirection.OUTWARD) "subtasks" else "parent"
        } else "$type.$direction"
}

object IssueLinkPrototypeUtil {
    @JvmStatic
    fun getAddedLinkedIssues(issue: Entity, link: DirectedLink): List<Entity> =
            (issue as TransientEntity).getAddedLinks(link.linkName).toList()

    @JvmStatic
    fun getRemoveLinkedIssues(issue: Entity, link: DirectedLink): List<Entity> =
            (issue as TransientEntity).getRemovedLinks(link.linkName).toList()
}
