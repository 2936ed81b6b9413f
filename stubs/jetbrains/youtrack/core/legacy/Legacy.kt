// Stand-in of the host's API: typed entity types backed by a legacy persistent class, and the session flush.
package jetbrains.youtrack.core.legacy

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.store.StaticStoreContainer
import kotlinx.dnq.store.StoreContainer
import java.lang.reflect.ParameterizedType

object LegacyStoreContainer : StoreContainer {
    override val transientEntityStore: TransientEntityStore get() = StaticStoreContainer.store
}

abstract class XdLegacyEntityType<out M : BasePersistentClassImpl, out T : XdEntity> : XdEntityType<T>(null, LegacyStoreContainer) {
    /** The persistent class named by the first type argument that is one, up the companion's class chain. */
    private val mpsClass: Class<*> by lazy {
        generateSequence<Class<*>>(javaClass) { it.superclass }.mapNotNull { it.genericSuperclass as? ParameterizedType }
            .flatMap { it.actualTypeArguments.asSequence() }
            .filterIsInstance<Class<*>>().first { BasePersistentClassImpl::class.java.isAssignableFrom(it) }
    }

    override val entityType: String by lazy { (mpsClass.getDeclaredConstructor().newInstance() as BasePersistentClassImpl).entityType }

    @Suppress("UNCHECKED_CAST")
    val mpsType: M get() = DnqUtils.getPersistentClassInstance<BasePersistentClassImpl>(null, entityType) as M
}

fun flush() = StaticStoreContainer.store.threadSession.flush()
