// Stand-in of the host's API: the host beans for users, permissions, localization and settings.
package jetbrains.charisma.main

import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.charisma.service.UserProfileService
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.internationalization.runtime.Localizer
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.l10n.LocalizationService
import jetbrains.youtrack.api.service.MarkupRenderFactory
import jetbrains.youtrack.persistent.XdUser
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Scope

@Configuration
open class DomainHostBeans {
    @Bean open fun currentUser() = CurrentUserProvider()
    @Bean open fun localizer() = Localizer()
    @Bean open fun localizationController() = LocalizationService()
    @Bean open fun userProfileService() = UserProfileService()
    @Bean open fun markupRenderFactory() = MarkupRenderFactory()
    @Bean open fun principalManager() = PrincipalManager()

    /** The application settings entity, looked up in the caller's session. */
    @Bean @Scope("prototype") open fun applicationMetaData(): Entity = xdApplicationMetaData.entity

    /** The placeholder user that a deleted user's data goes to, looked up in the caller's session. */
    @Bean @Scope("prototype") open fun deletedUser(): Entity =
            (XdUser.findUser(DELETED_USER_LOGIN) ?: XdUser.new { login = DELETED_USER_LOGIN; fullName = "Deleted User" }).entity

    companion object {
        const val DELETED_USER_LOGIN = "deleted_user"
    }
}

val principalManager: PrincipalManager get() = ServiceLocator.getBean("principalManager") as PrincipalManager
