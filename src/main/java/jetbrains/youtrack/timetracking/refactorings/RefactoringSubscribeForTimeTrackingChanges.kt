/*
 * One-off migration that, if at least one project has time tracking enabled, turns on the
 * time-tracking notification flag in every watch rule that already notifies on issue updates. It
 * then logs how many rules it changed and marks itself applied.
 */
package jetbrains.youtrack.timetracking.refactorings

import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdWatchRule
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.toList
import mu.KLogging

class RefactoringSubscribeForTimeTrackingChanges : XdRefactoring() {
    override fun apply(meta: XdApplicationMetaData) {
        // True as soon as any project's time-tracking settings are enabled. When false, no watch
        // rule is touched.
        val isTimeTrackingEnabled = XdProject.filter { it.timeTrackingSettings.enabled eq true }.isNotEmpty
        if (isTimeTrackingEnabled) {
            var counter = 0
            // Rules with a zero mask are skipped because they cannot have the issue-update flag
            // set. The query is turned into a list before it is processed in batches.
            XdWatchRule.filter { it.mask ne 0 }.toList().processInBatches("Processed %d non-empty watch rules") {
                if (it[RuleType.NOTIFY_ON_ISSUE_UPDATE]) {
                    it[RuleType.NOTIFY_ON_TIME_TRACKING] = true
                    // Counts only rules that were changed, so rules without the issue-update flag
                    // add nothing to the logged total.
                    counter += 1
                }
            }
            logger.info { "Enabled time tracking subscription in $counter watch rules" }
        } else {
            logger.info { "Enabled time tracking subscription in 0 watch rules, since time tracking is disabled in all projects" }
        }

        // Reached from both branches, so the else path also ends here.
        markApplied()
    }

    companion object : KLogging()
}
