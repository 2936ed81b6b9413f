// Stand-in of the host's API: user profile lookups (bean "userProfileService").
package jetbrains.charisma.service

import jetbrains.charisma.persistence.user.GeneralUserProfile
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.service.MarkupRenderFactory

open class UserProfileService {
    open fun getGeneralUserProfile(user: Entity?): GeneralUserProfile = GeneralUserProfile(user)
}

val userProfileService: UserProfileService get() = ServiceLocator.getBean("userProfileService") as UserProfileService

val markupRenderFactory: MarkupRenderFactory get() = ServiceLocator.getBean("markupRenderFactory") as MarkupRenderFactory
