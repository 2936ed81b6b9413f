/*
 * Registers the undirected link between issues and work items in the entity model metadata when
 * the application starts; stopping does nothing.
 */
package jetbrains.youtrack.timetracking.persistence

import jetbrains.charisma.main.LocalScoped
import jetbrains.exodus.query.metadata.AssociationEndCardinality
import jetbrains.exodus.query.metadata.AssociationType
import jetbrains.exodus.query.metadata.ModelMetaData
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.persistent.XdIssue
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
@LocalScoped
class TimeTrackingAppListener : AppLifecycleListener {

    @Autowired
    private lateinit var modelMetaData: ModelMetaData

    override fun stop() {
    }

    override fun start() {
        // Both ends use XdBaseWorkItem.ASSOCIATION_ID as the property name, the same names
        // XdBaseWorkItem.issue declares, so an issue holds zero or more work items and each work
        // item holds exactly one issue.
        modelMetaData.addAssociation(
            XdIssue.entityType, XdBaseWorkItem.entityType,
            AssociationType.Undirected, XdBaseWorkItem.ASSOCIATION_ID,
            AssociationEndCardinality._0_n,
            true, false, false, true,
            XdBaseWorkItem.ASSOCIATION_ID,
            AssociationEndCardinality._1,
            false, true, true, false
        )
    }
}
