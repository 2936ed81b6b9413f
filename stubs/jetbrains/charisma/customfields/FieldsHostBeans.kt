// Stand-in of the host's API: the custom-field host beans (the integer and float field types, the time-tracking helper).
package jetbrains.charisma.customfields

import jetbrains.charisma.customfields.simple.common.FloatFieldType
import jetbrains.charisma.customfields.simple.common.IntegerFieldType
import jetbrains.charisma.customfields.simple.common.floatFieldType
import jetbrains.charisma.customfields.simple.common.integerFieldType
import jetbrains.charisma.timeTracking.TimeTrackingProvider
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration(proxyBeanMethods = false)
class FieldsHostBeans {
    @Bean
    fun integerFieldType(): IntegerFieldType = integerFieldType

    @Bean
    fun floatFieldType(): FloatFieldType = floatFieldType

    @Bean
    fun timeTrackingProvider(): TimeTrackingProvider = TimeTrackingProvider()
}
