/*
 * Converts period field values between Period objects, display text and minutes, using the
 * work-time settings bean. renderValue gives a plain minute count for the API and RAW levels and
 * locale-formatted text for the others. getValue parses text back into a Period, and renderPeriod
 * turns minutes into a Period and passes it to the inherited getPresentation.
 */
package jetbrains.youtrack.timetracking.periodField;

import java.util.Locale;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.timeTracking.TimeTrackingProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.customfields.DetalizationLevel;
import jetbrains.youtrack.api.customfields.FieldValueRenderer;
import jetbrains.youtrack.timetracking.plugin.WorkScheduleSettings;

import org.joda.time.Period;

public class PeriodFieldValueRenderer extends FieldValueRenderer<Period> {
    public PeriodFieldValueRenderer(String nullValueText) {
        super(nullValueText);
    }

    @Override
    public String renderValue(Period value, DetalizationLevel level) {
        if (value == null) {
            return nullValueText;
        }
        // Machine-facing levels get the minute count as computed by the work schedule, so a value
        // worth 90 minutes renders as "90".
        if (level == DetalizationLevel.API || level == DetalizationLevel.RAW) {
            return Integer.toString(((WorkScheduleSettings) ServiceLocator.getBean("workTimeSettings")).getMinutes(value));
        } else {
            // PRIMITIVE_NO_LOCALIZATION forces the default locale; other levels use the locale
            // data stored in the application metadata.
            Locale locale = level == DetalizationLevel.PRIMITIVE_NO_LOCALIZATION ?
                    LocaleUtil.DEFAULT_LOCALE :
                    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData")).getLocaleData((Entity) ServiceLocator.getBean("applicationMetaData"));
            return ((TimeTrackingProvider) ServiceLocator.getBean("timeTrackingProvider")).getPeriodFormatter(locale).print(value);
        }
    }

    public Period getValue(String value) {
        // Null, empty text and the null-value placeholder all parse to null, so a rendered null
        // value parses back to null.
        if (value == null || value.length() == 0 || value.equals(nullValueText)) {
            return null;
        }
        WorkScheduleSettings wts = (WorkScheduleSettings) ServiceLocator.getBean("workTimeSettings");
        return wts.parse(value);
    }


    public String renderPeriod(Integer periodInMinutes) {
        WorkScheduleSettings wts = (WorkScheduleSettings) ServiceLocator.getBean("workTimeSettings");
        // A null minute count stays null instead of becoming a zero-length period.
        Period value = periodInMinutes == null ? null : wts.getPeriod(periodInMinutes);
        return getPresentation(value);
    }

}
