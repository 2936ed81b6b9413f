/*
 * Supplies the workTimeSettings bean, LocalScoped, as the first stored XdWorkTimeSettings entity,
 * and creates a new one only when none exists.
 */
package jetbrains.youtrack.timetracking.persistence

import jetbrains.charisma.main.LocalScoped
import kotlinx.dnq.query.firstOrNull
import org.springframework.context.annotation.Bean
import org.springframework.stereotype.Component

@Component
class WorkTimeSettingsFactory {
    @Bean(name = ["workTimeSettings"])
    @LocalScoped
    fun getOrCreateWorkTimeSettings(): XdWorkTimeSettings {
        return XdWorkTimeSettings.all().firstOrNull() ?: XdWorkTimeSettings.new()
    }
}
