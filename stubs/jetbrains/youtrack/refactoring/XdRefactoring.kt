// Stand-in of the host's API: a migration step, applied once and then marked applied in the store.
package jetbrains.youtrack.refactoring

import jetbrains.youtrack.persistent.XdApplicationMetaData
import kotlinx.dnq.store.StaticStoreContainer

abstract class XdRefactoring {
    /** The name it is marked applied under. */
    open val name: String get() = javaClass.name

    abstract fun apply(meta: XdApplicationMetaData)

    val isApplied: Boolean
        get() = StaticStoreContainer.store.threadSession.getAll(APPLIED).any { it.getProperty("name") == name }

    fun markApplied() {
        if (!isApplied) StaticStoreContainer.store.threadSession.newEntity(APPLIED).setProperty("name", name)
    }

    companion object {
        /** The entity type of the applied-marks (property "name"). */
        const val APPLIED = "AppliedRefactoring"
    }
}
