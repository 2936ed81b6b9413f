// Stand-in of the host's API: the migrations' runner, which applies a list once, in order, marking each applied.
package jetbrains.youtrack.refactoring

import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.charisma.refactoring.RefactoringList
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.event.persistent.EventProducerImpl
import mu.KotlinLogging

object RefactoringRunner {
    private val logger = KotlinLogging.logger {}

    /** Applies each refactoring of the list not yet applied, in order, each flushed on its own; returns the names applied. */
    @JvmStatic
    fun applyAll(list: RefactoringList): List<String> = EventProducerImpl.withoutEvents {
        val meta = xdApplicationMetaData
        flush()
        list.refactorings.filter { !it.isApplied }.map {
            logger.info { "Applying refactoring ${it.name}" }
            it.apply(meta)
            it.markApplied()
            flush()
            it.name
        }
    }
}
