package jetbrains.youtrack.timetracking.periodField.parser

import jetbrains.charisma.customfields.simple.common.persistence.SimpleIssueFieldValue
import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.timetracking.periodField.periodFieldType
import org.joda.time.Period

/**
 * The presentation string is built from the period by the period field type, and the description
 * is the localized "time period" label.
 */
open class PeriodFieldValue(value: Period) : SimpleIssueFieldValue<Period >(value, periodFieldType.createStringFromValue(value), localizer.localizedMsgInServerLocale("PeriodFieldValue.time_period"), 0), ICommandExecutorFactory {

    val aloneField: IField?
        get() = periodFieldType.aloneCustomField
}
