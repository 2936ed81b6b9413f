/*
 * Wraps a work item type as a filter value, shown by its name with the category text "work item
 * type". It implements the command-executor factory but never produces an executor, so this value
 * only filters and drives no command. Its description is localized in the server locale, not the
 * user's.
 */
package jetbrains.youtrack.timetracking.parser

import jetbrains.charisma.parser.DoNothingCommandExecutorFactory
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.ICommandParserPredicate
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.timetracking.persistence.XdWorkItemType

class WorkTypeFieldValue(value: XdWorkItemType) : BaseFieldValue<XdWorkItemType>(value, value.name, "work item type", 0), DoNothingCommandExecutorFactory {
    /**
     * Always false, so callers that check first never reach create.
     */
    override fun canCreateExecutor(predicate: ICommandParserPredicate) = false

    /**
     * Returns null for every command type and field.
     */
    override fun create(commandList: ICommandList, commandType: PredefinedCommandType?, field: IField?, ctx: IContext): ICommandExecutor? = null

    override fun getDescription(): String {
        return localizer.localizedMsgInServerLocale("WorkTypeFieldValue.work_item_type")
    }
}
