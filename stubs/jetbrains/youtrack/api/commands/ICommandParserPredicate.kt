// Stand-in of the host's API: which values may create a command executor where the parser stands.
package jetbrains.youtrack.api.commands

fun interface ICommandParserPredicate {
    fun accepts(factory: ICommandExecutorFactory): Boolean
}
