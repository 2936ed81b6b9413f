// Stand-in of the host's API: the parsed command line an executor is created for.
package jetbrains.youtrack.api.commands

import jetbrains.youtrack.api.parser.IFieldValue

interface ICommandList {
    /** The other values read in the command (for "work": a work item type, a date). */
    val values: List<IFieldValue<*>>

    /** The free text that ends the command (for "work": the description). */
    val comment: String?
}
