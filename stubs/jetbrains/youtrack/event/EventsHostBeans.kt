// Stand-in of the host's API: the host beans of events, workflow resolvers and the event provider.
package jetbrains.youtrack.event

import jetbrains.charisma.eventSource.EventProvider
import jetbrains.youtrack.api.workflow.ValueResolverBuilderFactory
import jetbrains.youtrack.event.persistent.EventProducerImpl
import kotlinx.dnq.store.StaticStoreContainer
import org.springframework.context.ApplicationContext
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration(proxyBeanMethods = false)
open class EventsHostBeans {
    /** Records the changes of each flush as events (it joins the store's flush listeners). */
    @Bean
    open fun eventProducer(context: ApplicationContext): EventProducerImpl =
        EventProducerImpl(context, StaticStoreContainer.store).also { StaticStoreContainer.store.flushListeners.add(it) }

    @Bean
    open fun eventProvider(context: ApplicationContext): EventProvider = EventProvider(context, StaticStoreContainer.store)

    @Bean
    open fun valueResolverBuilderFactory(): ValueResolverBuilderFactory = ValueResolverBuilderFactory()
}
