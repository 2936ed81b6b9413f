// Stand-in of the host's API: a value that creates the executor of the command it is read in.
package jetbrains.youtrack.api.commands

import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.timetracking.periodField.parser.AddWorkItemCommandExecutor
import jetbrains.youtrack.timetracking.persistence.XdWorkItemType
import jetbrains.youtrack.timetracking.workTimeSettings
import org.joda.time.Period

interface ICommandExecutorFactory {
    fun canCreateExecutor(predicate: ICommandParserPredicate): Boolean = predicate.accepts(this)

    /**
     * The host's "work" command: a period value adds a work item of that duration, with the type and
     * date read in the same command (today when none) and the command's comment as description.
     */
    fun create(commandList: ICommandList, commandType: PredefinedCommandType?, field: IField?, ctx: IContext): ICommandExecutor? {
        if (commandType != PredefinedCommandType.WORK) return null
        val period = (this as? IFieldValue<*>)?.fieldValue as? Period ?: return null
        val type = commandList.values.firstNotNullOfOrNull { it.fieldValue as? XdWorkItemType }
        val date = commandList.values.firstNotNullOfOrNull { (it.fieldValue as? DatePeriod)?.from } ?: System.currentTimeMillis()
        return AddWorkItemCommandExecutor(type, date, workTimeSettings.getMinutes(period), commandList.comment)
    }
}
