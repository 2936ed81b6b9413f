/*
 * Adapts a work item entity for display, exposing its author entity, description and type name. It
 * also gives its duration, formatted by the time-tracking provider's period formatter, and its
 * date, printed in the "humanDate" format for the localizer's locale.
 */
package jetbrains.youtrack.timetracking.event

import jetbrains.charisma.timeTracking.timeTrackingProvider
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations
import jetbrains.mps.internationalization.runtime.Localizer
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.dates.DateFormats
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import jetbrains.youtrack.timetracking.persistence.XdWorkItemType
import kotlinx.dnq.toXd
import org.joda.time.DateTimeZone

class WorkItemAdapter(item: Entity) {
    private val xdWorkItem : XdIssueWorkItem = item.toXd()

    fun getAuthor(): Entity {
        return xdWorkItem.author.entity
    }

    fun getDescription(): String? {
        return xdWorkItem.description
    }

    fun getDuration(): String {
        return timeTrackingProvider.getPeriodFormatter().print(xdWorkItem.timePeriod)
    }

    fun getDate(): String {
        // The stored date is converted with the UTC zone before printing.
        val date = DateTimeOperations.convert(xdWorkItem.date, DateTimeZone.UTC)
        // The locale comes from the localizer bean, so the printed text follows that locale.
        return DateTimeOperations.print(date, DateFormats.getFormatter("humanDate"), getLocalizer().locale)
    }

    fun getType(): String {
        // A work item without a type shows XdWorkItemType.emptyValue.
        return xdWorkItem.type?.name ?: XdWorkItemType.emptyValue
    }

    internal fun getEntity(): Entity {
        return xdWorkItem.entity
    }

    private fun getLocalizer(): Localizer {
        // Looked up from the service locator on every call, not cached.
        return ServiceLocator.getBean("localizer") as Localizer
    }
}
