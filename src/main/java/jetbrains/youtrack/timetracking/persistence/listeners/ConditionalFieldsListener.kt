/*
 * Rejects attaching a condition to the project custom field that a project's time tracking
 * settings use as estimate or spent time, but only while time tracking is enabled. It runs as a
 * Spring service listener before constraints are checked on an updated project field. When
 * tracking is disabled, it clears both the estimate and spent time settings instead of failing.
 */
package jetbrains.youtrack.timetracking.persistence.listeners

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.persistent.listeners.GlobalXdListener
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings

import org.springframework.stereotype.Service

@Service
class ConditionalFieldsListener : GlobalXdListener<XdProjectCustomField>() {
    override fun updatedSyncBeforeConstraints(old: XdProjectCustomField, current: XdProjectCustomField) {
        // Fields without a condition pass through untouched.
        if (current.condition == null) return

        val settings = current.project.timeTrackingSettings
        // The message id is null when the field is neither the estimate nor the spent time field,
        // and the elvis return then ends the check.
        val messageId = when {
            current == settings.estimate -> "ConditionalFieldsListener.cant_add_condition_to_estimation"
            current == settings.spentTime -> "ConditionalFieldsListener.cant_add_condition_to_spent_time"
            else -> null
        } ?: return

        if (settings.enabled) {
            // The save fails with a localized constraint error bound to the field's entity.
            throw ConstraintsValidationException(
                    UserConstraintValidationException(localizer.localizedMsg(messageId), current.entity))
        }

        // With time tracking disabled, a conditional field just stops being used for estimation and spent time
        settings.estimate = null
        settings.spentTime = null
    }
}
