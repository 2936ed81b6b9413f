// Stand-in of the host's API: a sub-resource a plug-in adds under a host entity's REST path.
package jetbrains.charisma.plugin

interface PluginResource<T> {
    val path: String
    operator fun invoke(item: T): Any
}
