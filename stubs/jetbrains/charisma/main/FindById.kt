// Stand-in of the host's API: a REST entity by its id.
package jetbrains.charisma.main

import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlin.reflect.KClass

fun <T : Any> findById(type: KClass<T>, id: String): T? = XodusDatabase.findById(type, id)
