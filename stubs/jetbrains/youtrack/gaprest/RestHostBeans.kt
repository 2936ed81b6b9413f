// Stand-in of the host's API: the beans of the host's REST layer (the old REST's path parameter transformers).
package jetbrains.youtrack.gaprest

import javax.ws.rs.NotFoundException
import jetbrains.mps.webr.rpc.rest.runtime.ParameterTransformer
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.find
import kotlinx.dnq.query.asSequence
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class RestHostBeans {
    /** An issue by its id or its readable id (`PRJ-12`). */
    @Bean("issueById")
    open fun issueById() = ParameterTransformer { id ->
        (runCatching { XdIssue.find(id) }.getOrNull() ?: XdIssue.all().asSequence().firstOrNull { it.idReadable == id })?.entity
            ?: throw NotFoundException("Issue $id not found")
    }

    /** A project by its id or its short name. */
    @Bean("projectById")
    open fun projectById() = ParameterTransformer { id ->
        (runCatching { XdProject.find(id) }.getOrNull() ?: XdProject.all().asSequence().firstOrNull { it.shortName == id })?.entity
            ?: throw NotFoundException("Project $id not found")
    }
}
