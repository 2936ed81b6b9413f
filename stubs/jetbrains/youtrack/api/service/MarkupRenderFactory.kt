// Stand-in of the host's API: renders markup text to HTML (plain: escaped text, line breaks kept).
package jetbrains.youtrack.api.service

import jetbrains.exodus.entitystore.Entity

open class MarkupRenderFactory {
    open fun createBuilder(): Builder = Builder()

    class Builder {
        private var markdown = false
        private var issue: Entity? = null

        fun markdown(enabled: Boolean?): Builder = apply { markdown = enabled == true }

        fun contextIssue(issue: Entity?): Builder = apply { this.issue = issue }

        fun render(text: String?): String {
            val escaped = (text ?: "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
            return escaped.replace("\n", "<br/>")
        }
    }
}
