// Stand-in of the host's API: the built-in issue link types.
package jetbrains.charisma.persistent

class IssueLinkTypeAux {
    /** The parent-subtask link type. */
    val subtask: String = "Subtask"
}

val issueLinkTypeAux: IssueLinkTypeAux = IssueLinkTypeAux()
