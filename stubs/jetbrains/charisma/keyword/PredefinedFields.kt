// Stand-in of the host's API: the host's predefined fields that the plug-in names.
package jetbrains.charisma.keyword

import jetbrains.youtrack.api.parser.IField

/** The field of the "work" command. */
val predefinedFieldWork: IField = object : IField {
    override fun toString() = "work"
}
