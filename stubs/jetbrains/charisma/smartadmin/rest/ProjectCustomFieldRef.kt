// Stand-in of the host's API: the old REST's reference to a project custom field, by its name.
package jetbrains.charisma.smartadmin.rest

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlType
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.toXd

@XmlType(name = "ProjectCustomFieldRef")
@XmlAccessorType(XmlAccessType.FIELD)
class ProjectCustomFieldRef(field: Entity? = null) {
    @XmlAttribute(name = "name")
    private var name: String? = field?.toXd<XdProjectCustomField>()?.prototype?.name

    fun getName(): String = name ?: ""

    fun setName(name: String?) {
        this.name = name
    }
}
