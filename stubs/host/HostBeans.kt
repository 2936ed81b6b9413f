// Stand-in of the host's API: the host beans' configuration classes of the stand-in.
package host

object HostBeans {
    val configurations: List<Class<*>> = listOf(
        jetbrains.charisma.main.DomainHostBeans::class.java,
        jetbrains.charisma.customfields.FieldsHostBeans::class.java,
        webr.framework.controller.WebHostBeans::class.java,
        jetbrains.youtrack.gaprest.RestHostBeans::class.java,
        jetbrains.charisma.parser.ParserHostBeans::class.java,
        jetbrains.youtrack.event.EventsHostBeans::class.java
    )
}
