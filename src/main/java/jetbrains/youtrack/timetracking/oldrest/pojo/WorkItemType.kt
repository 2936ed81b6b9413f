package jetbrains.youtrack.timetracking.oldrest.pojo

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.timetracking.persistence.XdWorkItemType

/**
 * A request may name a type by id or by name; the id wins when both are given.
 */
@XmlRootElement(name = "worktype")
@XmlType(name = "WorkItemType")
@XmlAccessorType(XmlAccessType.FIELD)
class WorkItemType(type: XdWorkItemType? = null) {
    @XmlElement(name = "id")
    var id: String? = type?.entity?.toIdString()

    @XmlElement(name = "name")
    var name: String? = type?.name
}
