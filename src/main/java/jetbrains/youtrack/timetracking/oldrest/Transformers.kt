package jetbrains.youtrack.timetracking.oldrest

import javax.ws.rs.NotFoundException

import jetbrains.mps.webr.rpc.rest.runtime.ParameterTransformer
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import jetbrains.youtrack.timetracking.persistence.XdWorkItemType

import org.springframework.stereotype.Component

/**
 * Path parameter {workItem} -> the stored work item of that id; an unknown id answers 404.
 */
@Component("workItemById")
class WorkItemById : ParameterTransformer {
    /**
     * A lookup that finds nothing becomes NotFoundException, which JAX-RS answers with 404; the
     * message carries the given id.
     */
    override fun transform(value: String): XdIssueWorkItem =
            safeFind(XdIssueWorkItem, value) ?: throw NotFoundException("Work item $value not found")
}

/**
 * Path parameter {type} -> the stored work item type of that id; an unknown id answers 404.
 */
@Component("workTypeById")
class WorkTypeById : ParameterTransformer {
    /**
     * Same rule as for work items.
     */
    override fun transform(value: String): XdWorkItemType =
            safeFind(XdWorkItemType, value) ?: throw NotFoundException("Work item type $value not found")
}
