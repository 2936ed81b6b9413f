// Stand-in of the host's API: the host's start. It creates the store and the Spring context with the plug-in's beans
// and the stand-in's host beans, registers the persistent classes and entity types, calls the plug-in's lifecycle
// listeners and after-init hooks, and applies the plug-in's migrations once.
package host

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType
import jetbrains.charisma.refactoring.RefactoringList
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller
import jetbrains.youtrack.refactoring.RefactoringRunner
import kotlinx.dnq.BeforeFlushTriggers
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.store.StaticStoreContainer
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition
import org.springframework.core.type.filter.AssignableTypeFilter

object Host {
    const val PLUGIN_DESCRIPTOR = "classpath:META-INF/timetracking-plugin.xml"
    private val packages = arrayOf("jetbrains", "webr", "com.jetbrains")

    lateinit var context: AnnotationConfigApplicationContext
    lateinit var store: TransientEntityStoreImpl

    private fun classesOf(type: Class<*>): List<Class<*>> {
        val scanner = object : ClassPathScanningCandidateComponentProvider(false) {
            override fun isCandidateComponent(beanDefinition: AnnotatedBeanDefinition) = true
        }
        scanner.addIncludeFilter(AssignableTypeFilter(type))
        return packages.flatMap { scanner.findCandidateComponents(it) }.map { Class.forName(it.beanClassName) }
    }

    fun start() {
        store = TransientEntityStoreImpl()
        StaticStoreContainer.store = store
        store.flushListeners += BeforeFlushTriggers

        context = AnnotationConfigApplicationContext()
        ServiceLocator.context = context
        context.beanFactory.registerSingleton("transientEntityStore", store)
        context.beanFactory.registerSingleton("modelMetaData", store.modelMetaData)
        XmlBeanDefinitionReader(context).loadBeanDefinitions(PLUGIN_DESCRIPTOR)
        context.scan("jetbrains.youtrack.timetracking", "host")
        context.register(*HostBeans.configurations.toTypedArray())
        context.refresh()

        val beans = context.getBeansOfType(BasePersistentClassImpl::class.java).values.associateBy { it.javaClass }
        for (cls in classesOf(BasePersistentClassImpl::class.java)) {
            if (java.lang.reflect.Modifier.isAbstract(cls.modifiers)) continue
            (beans[cls] ?: cls.getDeclaredConstructor().newInstance() as BasePersistentClassImpl).run()
        }
        XdModel.registerClasses(classesOf(XdEntity::class.java))

        context.getBeansOfType(AppLifecycleListener::class.java).values.forEach { it.start() }
        context.getBeansOfType(ServiceLocatorAdapter::class.java).values.forEach { it.onAfterInit() }
        context.getBeansOfType(SimpleCustomFieldType::class.java).values.forEach { it.install() }
        // A prototype created later gets its type's keywords at the flush that stores it.
        XdCustomFieldPrototype.addListener(store, object : XdEntityListener<XdCustomFieldPrototype> {
            override fun addedSync(added: XdCustomFieldPrototype) {
                (added.type as? SimpleCustomFieldType<*, *>)?.createInstaller()?.install(added)
            }
        })
        context.getBeansOfType(IPrefixTreeInstaller::class.java).values.sortedBy { it.ordinal }.forEach { it.install() }
        store.threadSession.flush()
        context.getBeansOfType(RefactoringList::class.java).values.forEach { RefactoringRunner.applyAll(it) }
    }
}
