// Stand-in of the host's API: the tree of the keywords that stand for an empty custom field value.
package jetbrains.charisma.customfields.parser

object EmptyCustomFieldPrefixTreeCreator {
    const val EMPTY_CUSTOM_FIELD = "EMPTY_CUSTOM_FIELD"
}
