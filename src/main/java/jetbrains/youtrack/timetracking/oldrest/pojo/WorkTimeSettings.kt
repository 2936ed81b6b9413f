/*
 * Copies persisted work time settings into an XML `timesettings` element. Each field is null when
 * no entity is given.
 */
package jetbrains.youtrack.timetracking.oldrest.pojo

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlElementWrapper
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.timetracking.persistence.XdWorkTimeSettings

@XmlRootElement(name = "timesettings")
@XmlType(name = "WorkTimeSettings")
@XmlAccessorType(XmlAccessType.FIELD)
class WorkTimeSettings(settings: XdWorkTimeSettings? = null) {
    @XmlElement(name = "hoursADay")
    var hoursADay: Int? = settings?.hoursADay
    @XmlElement(name = "daysAWeek")
    var daysAWeek: Int? = settings?.daysAWeek
    @XmlElementWrapper(name = "workWeek")
    @XmlElement(name = "workDay")
    var workDay: List<Int>? = settings?.worksDaysOfWeek?.map { it.ordinal }
}
