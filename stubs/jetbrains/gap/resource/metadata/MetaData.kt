// Stand-in of the host's API: what a gap REST property declares (name, sub-resource factory, security filter).
package jetbrains.gap.resource.metadata

open class MetaData<R, V>(val name: String?, val resourceFactory: Any?, val filter: ((R, Any?) -> Boolean)? = null)

open class PropertyMetaData<R, V>(name: String?, resourceFactory: Any?, filter: ((R, Any?) -> Boolean)? = null) :
    MetaData<R, V>(name, resourceFactory, filter)

open class LinkMetaData<R, V>(name: String?, resourceFactory: Any?) : MetaData<R, V>(name, resourceFactory, null)
