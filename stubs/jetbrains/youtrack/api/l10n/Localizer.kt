// Stand-in of the host's API: the localizer bean and the locale-change translators.
package jetbrains.youtrack.api.l10n

import java.util.Locale
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.mps.internationalization.runtime.LocaleUtil
import jetbrains.mps.internationalization.runtime.Localizer
import jetbrains.springframework.configuration.runtime.ServiceLocator
import org.springframework.context.ApplicationContext
import org.springframework.context.ApplicationContextAware

val localizer: Localizer get() = ServiceLocator.getBean("localizer") as Localizer

/** Told by the host when the application locale changes. */
interface ITranslator {
    fun toLocale(fromLocale: Locale, toLocale: Locale)
    fun getOrdinal(): Int
}

abstract class BaseTranslator {
    protected fun getInLocale(id: String, locale: Locale): String = localizer.getMsgInLocale(id, locale)
}

/** Bean "localizationController": the current locale and the switch to another one. */
open class LocalizationService : ApplicationContextAware {
    private var context: ApplicationContext? = null

    override fun setApplicationContext(applicationContext: ApplicationContext) {
        context = applicationContext
    }

    open fun isDefaultLocale(): Boolean = localizer.locale == LocaleUtil.DEFAULT_LOCALE

    /** Sets the application's locale and calls every translator bean, in ordinal order. */
    open fun changeLocale(toLocale: Locale) {
        val fromLocale = localizer.locale
        localizer.locale = toLocale
        xdApplicationMetaData.localeId = toLocale.toLanguageTag()
        context?.getBeansOfType(ITranslator::class.java)?.values?.sortedBy { it.getOrdinal() }
                ?.forEach { it.toLocale(fromLocale, toLocale) }
    }
}
