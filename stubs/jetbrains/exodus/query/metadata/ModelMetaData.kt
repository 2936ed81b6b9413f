// Stand-in of the host's API: the model's association metadata.
package jetbrains.exodus.query.metadata

enum class AssociationType { Directed, Undirected, Aggregation }

enum class AssociationEndCardinality { _0_1, _1, _0_n, _1_n }

class AssociationEndMetaData(
    val name: String,
    val oppositeEntityType: String,
    val cardinality: AssociationEndCardinality,
    val associationType: AssociationType,
    val oppositeEndName: String?
)

class EntityMetaData(val type: String) {
    val associationEnds = LinkedHashMap<String, AssociationEndMetaData>()
    fun getAssociationEndMetaData(name: String): AssociationEndMetaData? = associationEnds[name]
}

class ModelMetaData {
    private val entities = LinkedHashMap<String, EntityMetaData>()

    fun getEntityMetaData(type: String): EntityMetaData = entities.getOrPut(type) { EntityMetaData(type) }

    /** Registers both ends of an association between two entity types. */
    @Suppress("UNUSED_PARAMETER")
    fun addAssociation(
        sourceEntityName: String, targetEntityName: String, type: AssociationType,
        sourceName: String, sourceCardinality: AssociationEndCardinality,
        sourceCascadeDelete: Boolean, sourceClearOnDelete: Boolean, sourceTargetCascadeDelete: Boolean, sourceTargetClearOnDelete: Boolean,
        targetName: String?, targetCardinality: AssociationEndCardinality?,
        targetCascadeDelete: Boolean, targetClearOnDelete: Boolean, targetTargetCascadeDelete: Boolean, targetTargetClearOnDelete: Boolean
    ) {
        // In this stub the cascade-delete and clear-on-delete flags are dropped, unlike Xodus,
        // whose association end metadata keeps them.
        getEntityMetaData(sourceEntityName).associationEnds[sourceName] =
            AssociationEndMetaData(sourceName, targetEntityName, sourceCardinality, type, targetName)
        if (targetName != null && targetCardinality != null) {
            getEntityMetaData(targetEntityName).associationEnds[targetName] =
                AssociationEndMetaData(targetName, sourceEntityName, targetCardinality, type, sourceName)
        }
    }
}
