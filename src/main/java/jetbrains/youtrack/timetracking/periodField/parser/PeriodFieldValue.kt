/*
 * Wraps a parsed Period as a search value whose text comes from periodFieldType and whose label is
 * a localized "time period" message. The same object also builds the executor for the work
 * command. When a WORK command contains such a value, create collects the type and date parsed
 * alongside it. It then builds an AddWorkItemCommandExecutor with the period converted to minutes.
 */
package jetbrains.youtrack.timetracking.periodField.parser

import jetbrains.charisma.customfields.simple.common.persistence.SimpleIssueFieldValue
import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.timetracking.periodField.periodFieldType
import jetbrains.youtrack.timetracking.persistence.XdWorkItemType
import jetbrains.youtrack.timetracking.workTimeSettings
import org.joda.time.Period

open class PeriodFieldValue(value: Period) : SimpleIssueFieldValue<Period >(value, periodFieldType.createStringFromValue(value), localizer.localizedMsgInServerLocale("PeriodFieldValue.time_period"), 0), ICommandExecutorFactory {

    val aloneField: IField?
        get() = periodFieldType.aloneCustomField

    /**
     * The "work" command: adds a work item of this duration, with the type and date read in the same
     * command (today when none) and the command's comment as its description.
     */
    override fun create(commandList: ICommandList, commandType: PredefinedCommandType?, field: IField?, ctx: IContext): ICommandExecutor? {
        if (commandType != PredefinedCommandType.WORK) return null
        val type = commandList.values.firstNotNullOfOrNull { it.fieldValue as? XdWorkItemType }
        // Only the start of a parsed date value is used, and AddWorkItemCommandExecutor later
        // aligns it to its UTC day start.
        val date = commandList.values.firstNotNullOfOrNull { (it.fieldValue as? DatePeriod)?.from } ?: System.currentTimeMillis()
        return AddWorkItemCommandExecutor(type, date, workTimeSettings.getMinutes(fieldValue), commandList.comment)
    }
}
