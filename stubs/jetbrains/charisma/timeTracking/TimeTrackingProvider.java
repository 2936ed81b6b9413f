// Stand-in of the host's API: the host's time-tracking helper (period text format, minutes, enabled check).
package jetbrains.charisma.timeTracking;

import java.util.Locale;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.timetracking.plugin.WorkScheduleSettings;

import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class TimeTrackingProvider {

    public PeriodFormatter getPeriodFormatter() {
        Localizer l = localizer();
        return build(l.localizedMsg("TimeTracking.w", new Object[0]), l.localizedMsg("TimeTracking.d", new Object[0]),
                l.localizedMsg("TimeTracking.h", new Object[0]), l.localizedMsg("TimeTracking.m", new Object[0]));
    }

    public PeriodFormatter getPeriodFormatter(Locale locale) {
        Localizer l = localizer();
        return build(l.getMsgInLocale("TimeTracking.w", locale, new Object[0]), l.getMsgInLocale("TimeTracking.d", locale, new Object[0]),
                l.getMsgInLocale("TimeTracking.h", locale, new Object[0]), l.getMsgInLocale("TimeTracking.m", locale, new Object[0]));
    }

    // "1w 2d 3h 45m"; zero units are left out, an empty period prints as "0m".
    private static PeriodFormatter build(String w, String d, String h, String m) {
        return new PeriodFormatterBuilder()
                .appendWeeks().appendSuffix(w).appendSeparator(" ")
                .appendDays().appendSuffix(d).appendSeparator(" ")
                .appendHours().appendSuffix(h).appendSeparator(" ")
                .appendMinutes().appendSuffix(m)
                .toFormatter();
    }

    // Parsed text is brought to the work schedule's units, so "90m" gives 1h 30m.
    public Period parse(String text) {
        WorkScheduleSettings wts = workSchedule();
        return wts.getPeriod(wts.getMinutes(getPeriodFormatter().parsePeriod(text.trim())));
    }

    public int getMinutes(Period period) {
        return workSchedule().getMinutes(period);
    }

    public boolean isTimeTrackingEnabled(Entity project) {
        Entity settings = project == null ? null : project.getLink("timeTrackingSettings");
        return settings != null && Boolean.TRUE.equals(settings.getProperty("enabled"));
    }

    private static Localizer localizer() {
        return (Localizer) ServiceLocator.getBean("localizer");
    }

    private static WorkScheduleSettings workSchedule() {
        return (WorkScheduleSettings) ServiceLocator.getBean("workTimeSettings");
    }
}
