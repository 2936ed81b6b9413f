// Stand-in of the host's API: a value that creates no command executor.
package jetbrains.charisma.parser

import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.ICommandParserPredicate
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField

/**
 * Declines every command predicate and, if still asked, creates no executor (null).
 */
interface DoNothingCommandExecutorFactory : ICommandExecutorFactory {
    override fun canCreateExecutor(predicate: ICommandParserPredicate): Boolean = false

    override fun create(commandList: ICommandList, commandType: PredefinedCommandType?, field: IField?, ctx: IContext): ICommandExecutor? = null
}
