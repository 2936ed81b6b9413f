/*
 * Turns an event into an XML change record that lists the work items removed and added. The
 * event-taking constructor first hands the event to the base `Change`, then fills `removed` and
 * `added`. Each of `removedOf` and `addedOf` checks the event type against one event kind. On a
 * match it wraps the event target as a one-item `XdIssueWorkItem` query, and otherwise it uses an
 * empty query. It then maps the result to `WorkItem` objects.
 */
package jetbrains.youtrack.timetracking.oldrest

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventTypeImpl
import jetbrains.youtrack.event.rest.Change
import jetbrains.youtrack.timetracking.oldrest.pojo.WorkItem
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem

import kotlinx.dnq.toXd
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.queryOf

@XmlRootElement(name = "linkChange")
@XmlType(name = "WorkItemsChange")
@XmlAccessorType(XmlAccessType.FIELD)
class WorkItemsChange : Change {

    @XmlElement(name = "removed")
    var removed: List<WorkItem>? = null
    @XmlElement(name = "added")
    var added: List<WorkItem>? = null

    /**
     * JAXB unmarshalling needs a no-arg constructor; this one leaves both lists null.
     */
    constructor()

    constructor(e: Event) : super(e) {
        removed = removedOf(e)
        added = addedOf(e)
    }

    private fun removedOf(e: Event): List<WorkItem> {
        // For an ADD event this gives an empty list here and a one-element list in `addedOf`.
        val query = e.takeIf { it.type == EventTypeImpl.REMOVE.get() }?.run {
            queryOf(XdIssueWorkItem, e.target.toXd<XdIssueWorkItem>())
        } ?: emptyQuery(XdIssueWorkItem)
        return query.asSequence().map { WorkItem(it) }.toList()
    }

    private fun addedOf(e: Event): List<WorkItem> {
        val query = e.takeIf { it.type == EventTypeImpl.ADD.get() }?.run {
            queryOf(XdIssueWorkItem, e.target.toXd<XdIssueWorkItem>())
        } ?: emptyQuery(XdIssueWorkItem)
        return query.asSequence().map { WorkItem(it) }.toList()
    }

}
