// Stand-in of the host's API: a bean the host starts and stops with the application.
package jetbrains.youtrack.api.application

interface AppLifecycleListener {
    fun start()
    fun stop()
}
