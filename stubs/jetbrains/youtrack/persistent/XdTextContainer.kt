// Stand-in of the host's API: an entity holding markup text.
package jetbrains.youtrack.persistent

interface XdTextContainer {
    var usesMarkdown: Boolean
    val markupText: String?
}
