// Stand-in of the host's API: puts the names of a type's custom fields into the field-name tree.
package jetbrains.charisma.customfields.complex.common.parser

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.parser.filter.PrefixTreeInstaller
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode
import jetbrains.youtrack.api.parser.AliasFlag
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller
import kotlinx.dnq.query.asSequence

abstract class CustomFieldKeyWordInstaller<F : CategorizedCustomField>(val fieldType: CustomFieldType<*, *>) :
    PrefixTreeInstaller<XdCustomFieldPrototype, BaseFieldNode>("CATEGORY"), IPrefixTreeInstaller {

    abstract fun toField(entity: XdCustomFieldPrototype): F

    override fun install() {
        XdCustomFieldPrototype.all().asSequence()
            .filter { it.entity.getProperty("fieldType") == fieldType.name }
            .forEach { install(it) }
    }

    /** Each word of the prototype's name leads to its query field, once: an earlier entry for the name is replaced. */
    fun install(prototype: XdCustomFieldPrototype) {
        val field = toField(prototype)
        val alias = FieldAlias(prototype.name, AliasFlag.PRESENTATION, AliasFlag.HAS)
        splitWords(prototype.name, 0).forEach { (word, start) ->
            remove(treeKey, word) { it.alias.alias == prototype.name }
            add(treeKey, word, BaseFieldNode(field, alias, start))
        }
    }

    override fun getOrdinal(): Int = 100
}
