// Stand-in of the host's API: the query parameters of the REST request the current thread serves.
package jetbrains.youtrack.gaprest.filters

class GapRequest(private val parameters: Map<String, String>) {
    fun getParameter(name: String): String? = parameters[name]

    companion object {
        @JvmField
        val current = ThreadLocal<GapRequest?>()
    }
}

val gapRequest: GapRequest? get() = GapRequest.current.get()
