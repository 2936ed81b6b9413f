// Stand-in of the host's API: a value that creates the executor of the command it is read in.
package jetbrains.youtrack.api.commands

import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField

interface ICommandExecutorFactory {
    fun canCreateExecutor(predicate: ICommandParserPredicate): Boolean = predicate.accepts(this)

    /** The executor of the command this value is read in; none by default. */
    fun create(commandList: ICommandList, commandType: PredefinedCommandType?, field: IField?, ctx: IContext): ICommandExecutor? = null
}
