// Stand-in of the host's API: the typed property and link delegates. Each stores under its db name, else its property
// name, in the same entity that the legacy string-keyed API reads.
package kotlinx.dnq

import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.FilteringContext
import kotlinx.dnq.query.XdMutableQuery
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1
import kotlin.reflect.full.companionObjectInstance

class XdPropertyDelegate<R : XdEntity, T>(
    val dbName: String?,
    private val read: (Comparable<*>?) -> T,
    val unique: Boolean = false,
    private val default: (R, KProperty<*>) -> T
) : ReadWriteProperty<R, T> {
    override fun getValue(thisRef: R, property: KProperty<*>): T {
        val value = thisRef.entity.getProperty(dbName ?: property.name)
        return if (value == null) default(thisRef, property) else read(value)
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        if (value == null) thisRef.entity.deleteProperty(dbName ?: property.name)
        else thisRef.entity.setProperty(dbName ?: property.name, value as Comparable<*>)
    }
}

private fun required(thisRef: XdEntity, property: KProperty<*>): Nothing =
    throw IllegalStateException("Required property ${property.name} of $thisRef is undefined")

@Suppress("UNCHECKED_CAST")
private fun <T> cast(v: Comparable<*>?) = v as T

fun <R : XdEntity> xdStringProp(dbName: String? = null) = XdPropertyDelegate<R, String?>(dbName, ::cast) { _, _ -> null }
/**
 * The unique flag is kept but never checked here, and an empty value is reported only on read,
 * whereas Xodus-DNQ refuses to flush a value that another entity of the type already holds or a
 * required property left empty.
 */
fun <R : XdEntity> xdRequiredStringProp(dbName: String? = null, unique: Boolean = false, default: ((R, KProperty<*>) -> String)? = null) =
    XdPropertyDelegate<R, String>(dbName, ::cast, unique, default ?: ::required)
fun <R : XdEntity> xdIntProp(dbName: String? = null) = XdPropertyDelegate<R, Int>(dbName, { (it as Number).toInt() }) { _, _ -> 0 }
fun <R : XdEntity> xdLongProp(dbName: String? = null) = XdPropertyDelegate<R, Long>(dbName, { (it as Number).toLong() }) { _, _ -> 0L }
fun <R : XdEntity> xdNullableLongProp(dbName: String? = null) = XdPropertyDelegate<R, Long?>(dbName, { (it as Number).toLong() }) { _, _ -> null }
fun <R : XdEntity> xdRequiredLongProp(dbName: String? = null) = XdPropertyDelegate<R, Long>(dbName, { (it as Number).toLong() }) { r, p ->
    FilteringContext.current.get()?.let { it.undefinedRead = true; 0L } ?: required(r, p)
}
fun <R : XdEntity> xdBooleanProp(dbName: String? = null) = XdPropertyDelegate<R, Boolean>(dbName, ::cast) { _, _ -> false }

fun <R : XdEntity> xdBlobStringProp(dbName: String? = null) = object : ReadWriteProperty<R, String?> {
    override fun getValue(thisRef: R, property: KProperty<*>) = thisRef.entity.getBlobString(dbName ?: property.name)
    override fun setValue(thisRef: R, property: KProperty<*>, value: String?) {
        if (value == null) thisRef.entity.deleteBlob(dbName ?: property.name) else thisRef.entity.setBlobString(dbName ?: property.name, value)
    }
}

/** The far end of a link: none, one entity, or many. */
class XdLinkEnd(val name: String, val many: Boolean)

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> companionType(cls: kotlin.reflect.KClass<T>): XdEntityType<T> = cls.companionObjectInstance as XdEntityType<T>

/** Sets or adds target to source's link and keeps the opposite end, when there is one, in step. */
internal fun linkTo(source: XdEntity, name: String, target: XdEntity?, many: Boolean, opposite: XdLinkEnd?) {
    val e = source.entity
    if (!many) {
        val old = e.getLink(name)
        if (old != null && opposite != null) {
            if (opposite.many) old.deleteLink(opposite.name, e) else old.setLink(opposite.name, null)
        }
        e.setLink(name, target?.entity)
    } else if (target != null) {
        e.addLink(name, target.entity)
    }
    if (target != null && opposite != null) {
        val t = target.entity
        if (opposite.many) t.addLink(opposite.name, e)
        else {
            t.getLink(opposite.name)?.let { prev -> if (prev != e && !many) prev.setLink(name, null) else if (prev != e) prev.deleteLink(name, t) }
            t.setLink(opposite.name, e)
        }
    }
}

internal fun unlink(source: XdEntity, name: String, target: XdEntity, opposite: XdLinkEnd?) {
    source.entity.deleteLink(name, target.entity)
    if (opposite != null) {
        if (opposite.many) target.entity.deleteLink(opposite.name, source.entity) else target.entity.setLink(opposite.name, null)
    }
}

class XdToOneLink<R : XdEntity, T : XdEntity?>(
    private val dbName: String?,
    private val opposite: ((KProperty<*>) -> XdLinkEnd)?,
    private val required: Boolean
) : ReadWriteProperty<R, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): T {
        val target = thisRef.entity.getLink(dbName ?: property.name)
        if (target == null && required) required(thisRef, property)
        return target?.toXd<XdEntity>() as T
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) =
        linkTo(thisRef, dbName ?: property.name, value, false, opposite?.invoke(property))
}

class XdToManyLink<R : XdEntity, T : XdEntity>(
    private val type: () -> XdEntityType<T>,
    private val dbName: String?,
    private val opposite: ((KProperty<*>) -> XdLinkEnd)?
) : ReadOnlyProperty<R, XdMutableQuery<T>> {
    override fun getValue(thisRef: R, property: KProperty<*>): XdMutableQuery<T> {
        val name = dbName ?: property.name
        val end = opposite?.invoke(property)
        return XdMutableQuery(thisRef, name, type(), { s, t -> linkTo(s, name, t, true, end) }, { s, t -> unlink(s, name, t, end) })
    }
}

/**
 * This stub ignores entityType, onDelete and onTargetDelete, whereas in Xodus-DNQ the delete
 * policies decide what happens to the linked entities when either end is deleted (FAIL refuses the
 * delete, CASCADE deletes along, CLEAR unlinks).
 */
fun <R : XdEntity, T : XdEntity> xdLink0_1(entityType: XdEntityType<T>, dbPropertyName: String? = null,
    onDelete: OnDeletePolicy = OnDeletePolicy.FAIL, onTargetDelete: OnDeletePolicy = OnDeletePolicy.FAIL) =
    XdToOneLink<R, T?>(dbPropertyName, null, false)

/**
 * This stub checks the required link only when it is read and applies no delete policy, whereas
 * Xodus-DNQ also refuses to flush an entity that leaves the link empty and applies onDelete and
 * onTargetDelete.
 */
fun <R : XdEntity, T : XdEntity> xdLink1(entityType: XdEntityType<T>, dbPropertyName: String? = null,
    onDelete: OnDeletePolicy = OnDeletePolicy.FAIL, onTargetDelete: OnDeletePolicy = OnDeletePolicy.FAIL) =
    XdToOneLink<R, T>(dbPropertyName, null, true)

/** A required link whose opposite end is one entity. */
inline fun <R : XdEntity, reified T : XdEntity> xdLink1(oppositeLink: KProperty1<T, R?>, dbPropertyName: String? = null,
    dbOppositePropertyName: String? = null, onDelete: OnDeletePolicy = OnDeletePolicy.FAIL, onTargetDelete: OnDeletePolicy = OnDeletePolicy.FAIL) =
    XdToOneLink<R, T>(dbPropertyName, { XdLinkEnd(dbOppositePropertyName ?: oppositeLink.name, false) }, true)

/** A required link whose opposite end is many entities. */
@JvmName("xdLink1ToMany")
inline fun <R : XdEntity, reified T : XdEntity> xdLink1(oppositeLink: KProperty1<T, XdMutableQuery<R>>, dbPropertyName: String? = null,
    dbOppositePropertyName: String? = null, onDelete: OnDeletePolicy = OnDeletePolicy.FAIL, onTargetDelete: OnDeletePolicy = OnDeletePolicy.FAIL) =
    XdToOneLink<R, T>(dbPropertyName, { XdLinkEnd(dbOppositePropertyName ?: oppositeLink.name, true) }, true)

/**
 * This stub ignores the delete policies that Xodus-DNQ applies to each linked entity when either
 * end is deleted.
 */
fun <R : XdEntity, T : XdEntity> xdLink0_N(entityType: XdEntityType<T>, dbPropertyName: String? = null,
    onDelete: OnDeletePolicy = OnDeletePolicy.FAIL, onTargetDelete: OnDeletePolicy = OnDeletePolicy.FAIL) =
    XdToManyLink<R, T>({ entityType }, dbPropertyName, null)

/** Many entities whose opposite end is one entity. */
inline fun <R : XdEntity, reified T : XdEntity> xdLink0_N(oppositeLink: KProperty1<T, R?>, dbPropertyName: String? = null,
    dbOppositePropertyName: String? = null, onDelete: OnDeletePolicy = OnDeletePolicy.FAIL, onTargetDelete: OnDeletePolicy = OnDeletePolicy.FAIL) =
    XdToManyLink<R, T>({ companionType(T::class) }, dbPropertyName, { XdLinkEnd(dbOppositePropertyName ?: oppositeLink.name, false) })

/** Many entities whose opposite end is many entities. */
@JvmName("xdLink0_NToMany")
inline fun <R : XdEntity, reified T : XdEntity> xdLink0_N(oppositeLink: KProperty1<T, XdMutableQuery<R>>, dbPropertyName: String? = null,
    dbOppositePropertyName: String? = null, onDelete: OnDeletePolicy = OnDeletePolicy.FAIL, onTargetDelete: OnDeletePolicy = OnDeletePolicy.FAIL) =
    XdToManyLink<R, T>({ companionType(T::class) }, dbPropertyName, { XdLinkEnd(dbOppositePropertyName ?: oppositeLink.name, true) })
