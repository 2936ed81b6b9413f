package jetbrains.youtrack.timetracking.parser

import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode
import jetbrains.youtrack.api.parser.FieldAlias

/**
 * A word of a work item field's alias in the field-name tree; the installer tells its own nodes
 * apart by this class when it removes them.
 */
internal class WorkItemNode(val workItemField: BaseWorkItemField, alias: FieldAlias, matchingStart: Int) :
    BaseFieldNode(workItemField, alias, matchingStart)
