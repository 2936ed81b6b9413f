// Stand-in of the host's API: the logged-in user, function forms.
package jetbrains.charisma.persistent

import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.exodus.entitystore.Entity

fun getLoggedInUser(): Entity = CurrentUserProvider.current() ?: throw IllegalStateException("No logged-in user")

fun getLoggedInUserOrNull(): Entity? = CurrentUserProvider.current()
