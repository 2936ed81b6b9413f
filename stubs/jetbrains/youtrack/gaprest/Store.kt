// Stand-in of the host's API: the REST layer's access to the entity store bean.
package jetbrains.youtrack.gaprest

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.springframework.configuration.runtime.ServiceLocator

val transientEntityStore: TransientEntityStore
    get() = ServiceLocator.getBean("transientEntityStore") as TransientEntityStore
