/*
 * Checks and carries out converting a period custom field prototype into a number type.
 * assertCanConvert refuses the conversion when any enabled time tracking settings use the
 * prototype as their estimate or spent time field. unsafeConvert does not repeat that check: it
 * clears every settings entry, enabled or not, that points at the prototype, flushes, and then
 * hands off to the base conversion.
 */
package jetbrains.youtrack.timetracking.periodField

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.SimpleTypeConverter
import jetbrains.mps.internationalization.runtime.LocalizationObject
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.timetracking.persistence.XdTimeTrackingSettings

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.iterator
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.query.union

abstract class PeriodToNumberTypeConverter : SimpleTypeConverter() {
    override fun assertCanConvert(prototype: XdCustomFieldPrototype) {
        super.assertCanConvert(prototype)
        val enabledSettings =
                XdTimeTrackingSettings.query(XdTimeTrackingSettings::enabled eq true)

        // Gathers the estimate and spent time fields of enabled settings, unions them and maps
        // each to its prototype, so a prototype counts once even if both roles use it.
        val prototypesUsedForTimeTracking = enabledSettings.mapDistinct {
            it.estimate
        }.union(enabledSettings.mapDistinct {
            it.spentTime
        }).mapDistinct {
            it.prototype
        }
        // Only enabled settings block the conversion; disabled ones that use the prototype are
        // detached later by unsafeConvert.
        if (prototypesUsedForTimeTracking.contains(prototype)) {
            throw LocalizedLogicException(LocalizationObject("PeriodToNumberTypeConverter.Can_t_change_type_for_prototype_as_it_is_used_in_time_tracking"))
        }
    }

    override fun unsafeConvert(prototype: XdCustomFieldPrototype): XdCustomFieldPrototype {
        // time tracking settings that refer to the converted prototype are reset to null
        for (tts in XdTimeTrackingSettings.all().asSequence().filter { it.estimate?.prototype == prototype }.toList()) {
            tts.estimate = null
        }
        for (tts in XdTimeTrackingSettings.all().asSequence().filter { it.spentTime?.prototype == prototype }.toList()) {
            tts.spentTime = null
        }
        // The cleared references are written out before the base conversion runs on the prototype.
        flush()
        return super.unsafeConvert(prototype)
    }
}
