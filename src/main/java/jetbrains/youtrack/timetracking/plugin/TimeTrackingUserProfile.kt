package jetbrains.youtrack.timetracking.plugin

import jetbrains.charisma.persistence.user.profile.UserProfile
import jetbrains.gap.resource.metadata.DelegateProvider

/**
 * Exposes a regular expression for period fields: either whole units in the order w, d, h, m, each
 * optional, or a bare number.
 */
class TimeTrackingUserProfile : DelegateProvider<TimeTrackingUserProfile>(), UserProfile {

    override val id: String get() = "timetrackingProfile"

    /**
     * For example, "1w 2d 3h" matches the unit form and "90" matches the bare form. Units out of
     * order fail the first alternative.
     */
    val periodFieldPattern: String get() = "((\\d+" + w + "\\s*)?(\\d+" + d + "\\s*)?(\\d+" + h + "\\s*)?(\\d+" + m + "\\s*)?|\\d+)"

}
