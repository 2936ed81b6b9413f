// Stand-in of the host's API: the old REST's resource marker and its path parameter transformers.
package jetbrains.mps.webr.rpc.rest.runtime

import jetbrains.springframework.configuration.runtime.ServiceLocator

/** A resource class of the old REST. */
interface Resource

/** Names the transformer bean that turns a path parameter into the entity the method takes. */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class Transformer(val value: String)

/** A path parameter transformer; the host finds it as the bean of the name a [Transformer] gives. */
fun interface ParameterTransformer {
    fun transform(value: String): Any

    companion object {
        @JvmStatic
        fun transform(name: String, value: String): Any = (ServiceLocator.getBean(name) as ParameterTransformer).transform(value)
    }
}
