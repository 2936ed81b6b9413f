// Stand-in of the host's API: a 400 answer whose message is a localized bundle key.
package jetbrains.youtrack.gaprest.exception

import jetbrains.mps.internationalization.runtime.Localizer
import jetbrains.springframework.configuration.runtime.ServiceLocator

class LocalizedBadRequestException(val key: String, vararg val args: Any?) :
    javax.ws.rs.BadRequestException((ServiceLocator.getBean("localizer") as Localizer).localizedMsg(key, *args))
