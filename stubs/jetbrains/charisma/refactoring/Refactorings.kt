// Stand-in of the host's API: a plug-in's list of refactorings, and the batch helper for Java callers.
package jetbrains.charisma.refactoring

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.refactoring.BATCH_SIZE
import jetbrains.youtrack.refactoring.XdRefactoring
import mu.KotlinLogging

class RefactoringList {
    var refactorings: List<XdRefactoring> = emptyList()
}

object RefactoringUtil {
    private val logger = KotlinLogging.logger {}

    /**
     * The unit of work [title]: calls [unit] with the batch size until it processes fewer than that, flushing after
     * each call; logs [message] with the total.
     */
    @JvmStatic
    fun doUnit(message: String, unit: _FunctionTypes._return_P1_E0<Int, Int>, title: String) {
        var total = 0
        while (true) {
            val done = unit.invoke(BATCH_SIZE)
            flush()
            total += done
            logger.info { title + ": " + String.format(message, total) }
            if (done < BATCH_SIZE) break
        }
    }
}
