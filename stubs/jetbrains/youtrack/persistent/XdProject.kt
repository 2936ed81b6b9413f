// Stand-in of the host's API: the project entity.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdStringProp

class XdProject(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProject>()

    var name by xdStringProp()
    var shortName by xdStringProp()
    var archived by xdBooleanProp()

    /** The issues whose "project" link points here. */
    val issues: XdQuery<XdIssue> get() = XdIssue.filter { it.project eq this@XdProject }
}
