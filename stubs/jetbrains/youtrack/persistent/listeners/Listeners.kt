// Stand-in of the host's API: entity listeners the host attaches by bean (global) or by call.
package jetbrains.youtrack.persistent.listeners

import java.lang.reflect.ParameterizedType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.store.StaticStoreContainer
import org.springframework.beans.factory.InitializingBean
import kotlin.reflect.full.companionObjectInstance

/** A listener bean that attaches itself, once created, to the entity type it is declared for. */
abstract class GlobalXdListener<T : XdEntity> : XdEntityListener<T>, InitializingBean {
    @Suppress("UNCHECKED_CAST")
    override fun afterPropertiesSet() {
        var c: Class<*> = javaClass
        while (c.superclass != GlobalXdListener::class.java) c = c.superclass
        val xdClass = (c.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<*>
        val type = xdClass.kotlin.companionObjectInstance as XdEntityType<T>
        type.addListener(StaticStoreContainer.store, this)
    }
}

/** Listens to markup text changes (plain: nothing to re-render here). */
class MarkdownPropertyChangeListener : XdEntityListener<XdEntity>
