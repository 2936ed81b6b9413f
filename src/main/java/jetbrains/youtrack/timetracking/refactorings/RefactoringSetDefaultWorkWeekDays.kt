/*
 * Migration that derives the list of working days from the configured days-per-week count.
 */
package jetbrains.youtrack.timetracking.refactorings

import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.timetracking.workTimeSettings

class RefactoringSetDefaultWorkWeekDays : XdRefactoring() {
    override val name: String = "jetbrains.charisma.refactoring.RefactoringSetDefaultWorkWeekDays"

    override fun apply(meta: XdApplicationMetaData) {
        val daysAWeek = workTimeSettings.daysAWeek
        if (daysAWeek == 7) {
            workTimeSettings.worksDaysOfWeek = workTimeSettings.allWeekDays
        } else {
            // Keeps the days at ordinals 1 through `daysAWeek` and skips ordinal 0. For example, 5
            // keeps ordinals 1–5, and 7 keeps the full list through the branch above.
            workTimeSettings.worksDaysOfWeek = workTimeSettings.allWeekDays.filter { it.ordinal != 0 && it.ordinal <= daysAWeek }
        }
        markApplied()
    }
}
