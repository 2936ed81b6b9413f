// Stand-in of the host's API: the store's constraint exceptions.
package jetbrains.exodus.database.exceptions

import jetbrains.exodus.entitystore.Entity

open class DataIntegrityViolationException(message: String?, val entity: Entity? = null) : RuntimeException(message)

class UserConstraintValidationException @JvmOverloads constructor(message: String?, entity: Entity? = null) :
    DataIntegrityViolationException(message, entity)

class ConstraintsValidationException(vararg val causes: DataIntegrityViolationException) :
    RuntimeException(causes.joinToString("; ") { it.message ?: "" })
