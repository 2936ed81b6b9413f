// Stand-in of the host's API: the application-wide settings entity (locale, default time zone).
package jetbrains.youtrack.persistent

import java.util.Locale
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdStringProp
import org.joda.time.DateTimeZone

class XdApplicationMetaData(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdApplicationMetaData>()

    var defaultTimeZoneId by xdStringProp()
    var localeId by xdStringProp()

    /** The default time zone, UTC when none (or an unknown one) is set. */
    val timezone: DateTimeZone
        get() = defaultTimeZoneId?.let { runCatching { DateTimeZone.forID(it) }.getOrNull() } ?: DateTimeZone.UTC

    val locale: Locale get() = localeId?.let { Locale.forLanguageTag(it) } ?: Locale.ENGLISH
}
