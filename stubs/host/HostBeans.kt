// Stand-in of the host's API: the host beans' configuration classes of the stand-in.
package host

object HostBeans {
    val configurations: List<Class<*>> = listOf(
        "jetbrains.charisma.main.DomainHostBeans",
        "jetbrains.charisma.customfields.FieldsHostBeans",
        "webr.framework.controller.WebHostBeans",
        "jetbrains.youtrack.gaprest.RestHostBeans",
        "jetbrains.charisma.parser.ParserHostBeans",
        "jetbrains.youtrack.event.EventsHostBeans"
    ).mapNotNull { runCatching { Class.forName(it) }.getOrNull() }
}
