/*
 * JAXB views of a stored work item for the old REST API. Each field is copied once when the view
 * is built. A null item, as in the no-argument form, leaves every field null.
 */
package jetbrains.youtrack.timetracking.oldrest.pojo

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem

/**
 * Field access marshals the properties directly as child elements of the root element.
 */
@XmlRootElement(name = "workItem")
@XmlType(name = "WorkItem")
@XmlAccessorType(XmlAccessType.FIELD)
class WorkItem(workItem: XdIssueWorkItem? = null) {
    /**
     * The entity's id string, or null when there is no item.
     */
    @XmlElement(name = "id")
    var id: String? = workItem?.entity?.toIdString()

    /**
     * Milliseconds at the start of the item's day in UTC.
     */
    @XmlElement(name = "date")
    var date: Long? = workItem?.date

    /**
     * Minutes.
     */
    @XmlElement(name = "duration")
    var duration: Int? = workItem?.duration

    @XmlElement(name = "description")
    var description: String? = workItem?.description

    /**
     * The type and author become nested elements, and are left null when the item has none.
     */
    @XmlElement(name = "worktype")
    var worktype: WorkItemType? = workItem?.type?.let { WorkItemType(it) }

    @XmlElement(name = "author")
    var author: WorkItemAuthor? = workItem?.author?.let { WorkItemAuthor(it) }
}

@XmlType(name = "WorkItemAuthor")
@XmlAccessorType(XmlAccessType.FIELD)
class WorkItemAuthor(user: XdUser? = null) {
    /**
     * A missing user gives an empty login, never null.
     */
    @XmlAttribute(name = "login")
    var login: String = user?.login ?: ""
}
