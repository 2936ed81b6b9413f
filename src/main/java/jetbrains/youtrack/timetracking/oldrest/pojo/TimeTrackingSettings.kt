/*
 * Copies a persisted time tracking settings entity into an XML `settings` element for REST output.
 * With no entity, or a null source property, the matching field stays null.
 */
package jetbrains.youtrack.timetracking.oldrest.pojo

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.smartadmin.rest.ProjectCustomFieldRef
import jetbrains.youtrack.timetracking.persistence.XdTimeTrackingSettings

@XmlRootElement(name = "settings")
@XmlType(name = "TimeTrackingSettings")
@XmlAccessorType(XmlAccessType.FIELD)
class TimeTrackingSettings(settings: XdTimeTrackingSettings? = null) {
    /**
     * Serialized as an attribute of `settings`, not as a child element.
     */
    @XmlAttribute(name = "enabled")
    var enabled: Boolean? = settings?.enabled

    @XmlElement(name = "estimation")
    var estimation: ProjectCustomFieldRef? = settings?.estimate?.let { ProjectCustomFieldRef(it.entity) }

    @XmlElement(name = "spentTime")
    var spentTime: ProjectCustomFieldRef? = settings?.spentTime?.let { ProjectCustomFieldRef(it.entity) }

}
