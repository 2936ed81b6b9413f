// Stand-in of the host's API: marks an old REST resource whose methods run in a transaction.
package jetbrains.mps.webr.rpc.rest.filter.runtime

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Transactional
