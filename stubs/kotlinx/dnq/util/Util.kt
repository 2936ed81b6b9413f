// Stand-in of the host's API: change inspection of typed entities.
package kotlinx.dnq.util

import com.jetbrains.teamsys.dnq.database.OldEntityView
import com.jetbrains.teamsys.dnq.database.TransientEntityImpl
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.EntityIterable
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import kotlin.reflect.KProperty1

private val XdEntity.current: TransientEntityImpl get() = ((entity as? OldEntityView)?.current ?: entity) as TransientEntityImpl

/** Whether the property reads differently now than before the session's changes. */
@Suppress("UNCHECKED_CAST")
fun <R : XdEntity> R.hasChanges(property: KProperty1<R, *>): Boolean {
    val now = current
    if (!now.hasChanges()) return false
    fun value(x: R) = property.get(x).let { if (it is XdQuery<*>) it.toList() else it }
    val before = OldEntityView(now).toXd<R>()
    return value(before) != value(now.toXd())
}

fun XdEntity.getAddedLinks(name: String): EntityIterable = (current as TransientEntity).getAddedLinks(name)
fun XdEntity.getRemovedLinks(name: String): EntityIterable = (current as TransientEntity).getRemovedLinks(name)
