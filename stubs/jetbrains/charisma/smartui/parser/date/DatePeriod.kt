// Stand-in of the host's API: a period of time read from a date keyword (bounds in ms, inclusive, null = open).
package jetbrains.charisma.smartui.parser.date

open class DatePeriod(val from: Long?, val to: Long?) {
    fun matches(date: Long?): Boolean =
        date != null && (from == null || date >= from) && (to == null || date <= to)

    override fun toString() = "$from..$to"
}
