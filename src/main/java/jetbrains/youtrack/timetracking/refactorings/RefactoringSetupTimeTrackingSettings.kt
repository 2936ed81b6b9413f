/*
 * Migration that gives each project lacking time-tracking settings a new settings record, and
 * leaves the others untouched.
 */
package jetbrains.youtrack.timetracking.refactorings

import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.timetracking.persistence.XdTimeTrackingSettings
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings

import kotlinx.dnq.query.asSequence

class RefactoringSetupTimeTrackingSettings : XdRefactoring() {
    override val name: String = "setup time tracking settings for new projects"

    override fun apply(meta: XdApplicationMetaData) {
        XdProject.all().asSequence().forEach {
            try {
                // Reading the settings throws for a project that has none. Any exception here,
                // whatever its cause, leads to creating new settings for that project.
                it.timeTrackingSettings
            } catch (e: Exception) {
                it.timeTrackingSettings = XdTimeTrackingSettings.new(it)
            }
        }
        markApplied()
    }
}
