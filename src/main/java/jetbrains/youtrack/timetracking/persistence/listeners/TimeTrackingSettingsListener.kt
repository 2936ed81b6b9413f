/*
 * Enforces rules on a project's time tracking settings and starts spent-time recounts. Before
 * constraints are checked, conditional estimate or spent-time fields are rejected while tracking
 * is enabled, and are otherwise cleared. After settings are added, or their spent-time field
 * changes, a job is queued to recalculate the project's issues on behalf of the logged-in user.
 */
package jetbrains.youtrack.timetracking.persistence.listeners

import jetbrains.charisma.persistence.customfields.userActionJobContainer
import jetbrains.charisma.persistent.loggedInUserOrNull
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.timetracking.periodField.RecalculateIssuesSpentTime
import jetbrains.youtrack.timetracking.persistence.XdTimeTrackingSettings

import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.util.hasChanges

class TimeTrackingSettingsListener : XdEntityListener<XdTimeTrackingSettings> {
    override fun updatedSyncBeforeConstraints(old: XdTimeTrackingSettings, current: XdTimeTrackingSettings) {
        // Returns early unless at least one set field has a condition, e.g. spentTime with no
        // condition and estimate null.
        if ((current.spentTime == null || current.spentTime!!.condition == null) && (current.estimate == null || current.estimate!!.condition == null)) {
            return
        }

        if (current.enabled) {
            throw ConstraintsValidationException(
                    UserConstraintValidationException(localizer.localizedMsg("TimeTrackingSettingsListener.cant_use_conditional")))
        }

        // Tracking is disabled here, so both fields are cleared, even one without a condition.
        current.spentTime = null
        current.estimate = null
    }

    override fun updatedSync(old: XdTimeTrackingSettings, current: XdTimeTrackingSettings) {
        // Only a spent-time change triggers a recount.
        if (current.hasChanges(XdTimeTrackingSettings::spentTime)) {
            recalculateAll(current)
        }
    }

    override fun addedSync(added: XdTimeTrackingSettings) {
        recalculateAll(added)
    }

    private fun recalculateAll(settings: XdTimeTrackingSettings) {
        val timeSpent = settings.spentTime
        if (!settings.enabled || timeSpent == null) {
            return
        }

        // A logged-in user is required, so the update fails without one.
        val author = loggedInUserOrNull ?: throw RuntimeException("Could not start spent time refactoring due to undefined refactoring author")
        userActionJobContainer.addOrReplaceTransactionSafeSilentTransactionalJobOnBehalfOf(
                author,
                RecalculateIssuesSpentTime(timeSpent),
                "Recount spent time for issues in project ${settings.project.name}",
                settings.entity
        )
    }
}
