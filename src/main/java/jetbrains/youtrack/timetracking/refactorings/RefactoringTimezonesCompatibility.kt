/*
 * Migration that replaces time zone ids that Joda-Time cannot parse. It checks the application's
 * default zone first and then each user profile in batches.
 */
package jetbrains.youtrack.timetracking.refactorings

import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdUserProfile
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches
import org.joda.time.DateTimeZone

class RefactoringTimezonesCompatibility : XdRefactoring() {
    override fun apply(meta: XdApplicationMetaData) {
        if (!isSuitableTimezone(meta.defaultTimeZoneId)) {
            meta.defaultTimeZoneId = getCorrectedTimezoneId(meta.defaultTimeZoneId)
            // The corrected default is flushed before the profile batches start.
            flush()
        }

        XdUserProfile.all().processInBatches("processed %d user profiles") {
            if (!isSuitableTimezone(it.timezoneId)) {
                it.timezoneId = getCorrectedTimezoneId(it.timezoneId)
            }
        }

        markApplied()
    }

    /**
     * A null id counts as suitable, so unset zones are left as they are. Any id for which
     * DateTimeZone.forID throws is unsuitable.
     */
    private fun isSuitableTimezone(timezoneId: String?): Boolean {
        if (timezoneId == null) return true

        return try {
            DateTimeZone.forID(timezoneId)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Only "Asia/Riyadh87" maps to "Asia/Riyadh". Any other unparseable id returns null, which
     * clears the stored zone.
     */
    private fun getCorrectedTimezoneId(timezoneId: String?): String? {
        if (timezoneId == "Asia/Riyadh87") return "Asia/Riyadh"
        return null
    }
}
