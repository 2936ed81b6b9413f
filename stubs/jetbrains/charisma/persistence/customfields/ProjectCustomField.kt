// Stand-in of the host's API: the REST entities of a project custom field and of its prototype.
package jetbrains.charisma.persistence.customfields

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import kotlinx.dnq.toXd

open class ProjectCustomField : XdDatabaseEntity() {
    override val xdEntity: XdProjectCustomField
        get() = entity.toXd()

    /** The field's prototype. */
    open val field: CustomField?
        get() = entity.getLink("prototype")?.let { XodusDatabase.wrap(CustomField::class.java, it) }
}

open class CustomField : XdDatabaseEntity() {
    override val xdEntity: XdCustomFieldPrototype
        get() = entity.toXd()
}
