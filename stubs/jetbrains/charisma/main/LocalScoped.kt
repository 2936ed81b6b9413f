// Stand-in of the host's API: marks a bean local to this application (no effect here).
package jetbrains.charisma.main

@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class LocalScoped
