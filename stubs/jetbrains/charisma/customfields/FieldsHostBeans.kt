// Stand-in of the host's API: the custom-field host beans, and the registration of the custom-field entity classes.
package jetbrains.charisma.customfields

import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.simple.common.FloatFieldType
import jetbrains.charisma.customfields.simple.common.IntegerFieldType
import jetbrains.charisma.customfields.simple.common.SimpleProjectCustomFieldImpl
import jetbrains.charisma.customfields.simple.common.floatFieldType
import jetbrains.charisma.customfields.simple.common.integerFieldType
import jetbrains.charisma.customfields.simple.common.persistence.XdSimpleProjectCustomField
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl
import jetbrains.charisma.timeTracking.TimeTrackingProvider
import kotlinx.dnq.XdModel
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration(proxyBeanMethods = false)
class FieldsHostBeans {
    init {
        AbstractCustomFieldPrototypeImpl().run()
        CustomFieldPrototypeImpl().run()
        ProjectCustomFieldImpl().run()
        SimpleProjectCustomFieldImpl().run()
        XdModel.registerClasses(listOf(XdAbstractCustomFieldPrototype::class.java, XdCustomFieldPrototype::class.java,
                XdProjectCustomField::class.java, XdSimpleProjectCustomField::class.java))
    }

    @Bean
    fun integerFieldType(): IntegerFieldType = integerFieldType

    @Bean
    fun floatFieldType(): FloatFieldType = floatFieldType

    @Bean
    fun timeTrackingProvider(): TimeTrackingProvider = TimeTrackingProvider()
}
