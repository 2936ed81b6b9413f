// Stand-in of the host's API: named date formats.
package jetbrains.youtrack.core.dates

import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

object DateFormats {
    @JvmStatic
    fun getFormatter(name: String): DateTimeFormatter = when (name) {
        "humanDate" -> DateTimeFormat.forPattern("d MMM yyyy")
        "date-no-year" -> DateTimeFormat.forPattern("d MMM")
        else -> DateTimeFormat.forPattern("yyyy-MM-dd")
    }
}
