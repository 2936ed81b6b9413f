// Stand-in of the host's API: bean lookup in the Spring context that the host start built.
package jetbrains.springframework.configuration.runtime

import org.springframework.context.ApplicationContext

object ServiceLocator {
    lateinit var context: ApplicationContext

    @JvmStatic
    fun getBean(name: String): Any = context.getBean(name)

    @JvmStatic
    fun <T> getBean(cls: Class<T>): T = context.getBean(cls)

    @JvmStatic
    fun <T> getBean(name: String, cls: Class<T>): T = context.getBean(name, cls)

    @JvmName("getTypedBean")
    inline fun <reified T> getBean(name: String): T = context.getBean(name, T::class.java)
}

/** A bean that the host calls once all beans are created. */
abstract class ServiceLocatorAdapter {
    abstract fun onAfterInit()
    open fun getDependeeNames(): List<String> = emptyList()
}
