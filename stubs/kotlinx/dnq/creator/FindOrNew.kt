// Stand-in of the host's API: finds the first entity of a query or creates one.
package kotlinx.dnq.creator

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.firstOrNull

fun <T : XdEntity> XdEntityType<T>.findOrNew(query: XdQuery<T>, init: T.() -> Unit): T = query.firstOrNull() ?: new(init)
