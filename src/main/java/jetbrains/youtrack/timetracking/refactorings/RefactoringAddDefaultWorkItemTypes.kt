/*
 * Migration that restores the default auto-attached work item types and ensures each default type
 * name exists. Every time-tracking settings record is added to each such type's usages, and
 * changes are flushed after each type.
 */
package jetbrains.youtrack.timetracking.refactorings

import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.timetracking.persistence.XdTimeTrackingSettings
import jetbrains.youtrack.timetracking.persistence.XdWorkItemType

import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter

class RefactoringAddDefaultWorkItemTypes : XdRefactoring() {
    override val name: String = "jetbrains.youtrack.timetracking.refactoring.RefactoringAddDefaultWorkItemTypes"

    /**
     * `restoreDefaultAutoAttached` runs before the per-name loop.
     */
    override fun apply(meta: XdApplicationMetaData) {
        XdWorkItemType.restoreDefaultAutoAttached()

        // This query is iterated again for each default type name rather than read once.
        val tts = XdTimeTrackingSettings.all()
        XdWorkItemType.defaultTypeNames.forEach { name ->
            val type = XdWorkItemType.findOrNew(XdWorkItemType.filter { it.name eq name }) { this.name = name }
            tts.asSequence().forEach {
                type.usages.add(it)
            }
            flush()
        }

        markApplied()
    }
}
