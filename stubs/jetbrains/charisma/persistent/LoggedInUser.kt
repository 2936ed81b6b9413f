// Stand-in of the host's API: the logged-in user and the application settings, Kotlin forms.
package jetbrains.charisma.persistent

import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdApplicationMetaData
import kotlinx.dnq.query.firstOrNull

val loggedInUser: Entity get() = CurrentUserProvider.current() ?: throw IllegalStateException("No logged-in user")

val loggedInUserOrNull: Entity? get() = CurrentUserProvider.current()

val currentUser: CurrentUserProvider get() = CurrentUserProvider()

/** The single application settings entity, created on first use. */
val xdApplicationMetaData: XdApplicationMetaData
    get() = XdApplicationMetaData.all().firstOrNull() ?: XdApplicationMetaData.new {}
