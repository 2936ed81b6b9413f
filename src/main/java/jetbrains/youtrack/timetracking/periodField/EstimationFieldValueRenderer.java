/*
 * Renders an estimation period field. At full detail for a known issue, it also shows the time
 * already spent, taken from the project's time-tracking spent-time field. renderValue decides
 * whether that combined view applies and checks read access to the spent-time field; when it does
 * not apply, rendering falls back to the plain period text of PeriodFieldValueRenderer.
 * renderEstimationWithSpentTime works in work-schedule minutes and builds an HTML span whose
 * tooltip states the time left or overdue, followed by the formatted estimate.
 */
package jetbrains.youtrack.timetracking.periodField;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.timeTracking.PeriodFieldTypeExt;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.customfields.DetalizationLevel;
import jetbrains.youtrack.timetracking.plugin.WorkScheduleSettings;

import org.joda.time.Period;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class EstimationFieldValueRenderer extends PeriodFieldValueRenderer {
        /**
         * Issue whose spent time is shown beside the estimate; when null, the combined view is
         * never used.
         */
        private final Entity issue;

        public EstimationFieldValueRenderer(Entity issue, String nullValueText) {
            super(nullValueText);
            this.issue = issue;
        }

        /**
         * Without an issue, renderValue never takes the spent-time path, because that path needs a
         * non-null issue.
         */
        public EstimationFieldValueRenderer(String nullValueText) {
            super(nullValueText);
            issue = null;
        }


        @Override
        public String renderValue(Period value, DetalizationLevel level) {
            if (value == null) {
                return nullValueText;
            }
            final WorkScheduleSettings wts = (WorkScheduleSettings) ServiceLocator.getBean("workTimeSettings");
            // Only FULL detail with a known issue can show spent time; any other level, or a
            // missing issue, falls through to the plain rendering at the end.
            if (level == DetalizationLevel.FULL && !EntityOperations.equals(issue, null)) {
                Entity ts = AssociationSemantics.getToOne(AssociationSemantics.getToOne(AssociationSemantics.getToOne(issue, "project"), "timeTrackingSettings"), "timeSpent");
                // without a current user the spent time is shown unconditionally
                boolean checkAccess = !EntityOperations.equals(ts, null)
                        && (EntityOperations.equals(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), null)
                        || ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(ts, "ProjectCustomField")).isReadAccessible(ts));
                if (checkAccess) {
                final PeriodFieldTypeExt fieldType = (PeriodFieldTypeExt) ServiceLocator.getBean("periodFieldType");
                    // Both arguments are work-schedule minutes: the estimate is converted from the
                    // Period, and the spent value is read from the issue through the spent-time
                    // field's prototype.
                    return renderEstimationWithSpentTime(wts.getMinutes(value), fieldType.getValueInMinutes(issue, AssociationSemantics.getToOne(ts, "prototype")));
                }
            }
            return super.renderValue(value, level);
        }

        /**
         * A null estimate yields the null text and a null spent value counts as zero. Both
         * arguments are minutes, and the result is an HTML fragment.
         */
        public String renderEstimationWithSpentTime(Integer estimatedMinutes, Integer spentMinutes) {
            if (estimatedMinutes == null) {
                return nullValueText;
            }
            spentMinutes = spentMinutes == null ? 0 : spentMinutes;
            final WorkScheduleSettings wts = (WorkScheduleSettings) ServiceLocator.getBean("workTimeSettings");

            // Spent time within the estimate shows progress with the time left; anything above the
            // estimate takes the overdue branch.
            if (estimatedMinutes >= spentMinutes) {
                final int timeLeft = estimatedMinutes - spentMinutes;
                // For spent time between zero and the estimate, the offset is one of 17 background
                // positions from 0 to -256 px in 16 px steps. Example: estimate 120 and spent 30
                // give round(0.25 × 16) = 4, so the offset is -64. A zero estimate maps straight
                // to -256 and avoids dividing by zero.
                final int offset = estimatedMinutes == 0 ? -16 * 16 : -(Math.round((float) spentMinutes / estimatedMinutes * 16) * 16);
                final String timeStr = wts.format(estimatedMinutes);
                final String title = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EstimationFieldValueRenderer.{time}_left_out_of_{1}", new Object[]{wts.format(timeLeft), timeStr});
                return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

                    @Override
                    public void invoke(TBuilderContext builderContext) {
                        builderContext.appendIndent();
                        builderContext.append("<span title=\"");
                        // The tooltip and the visible text are HTML-escaped before they go into
                        // the markup.
                        builderContext.append(HtmlStringUtil.html(title));
                        builderContext.append("\" class=\"ttrack-progress-ico\" style=\"background-position: 0 ");
                        // The written position is one pixel below the offset, so -64 becomes
                        // -63px.
                        builderContext.append((offset + 1) + "px");
                        builderContext.append("\"></span>");
                        builderContext.append(HtmlStringUtil.html(timeStr));
                        builderContext.appendNewLine();
                    }
                }, false);
            } else {
                // The overdue case uses the overdue class with no background offset, and the
                // tooltip gives the excess: estimate 60 and spent 90 give 30 overdue out of 60.
                final String timeStr = wts.format(estimatedMinutes);
                final String title = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EstimationFieldValueRenderer.{time}_overdue_out_of_{1}", new Object[]{wts.format(spentMinutes - estimatedMinutes), timeStr});
                return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

                    @Override
                    public void invoke(TBuilderContext builderContext) {
                        builderContext.appendIndent();
                        builderContext.append("<span title=\"");
                        builderContext.append(HtmlStringUtil.html(title));
                        builderContext.append("\" class=\"ttrack-progress-ico ttrack-progress-ico-overdue\"></span>");
                        builderContext.append(HtmlStringUtil.html(timeStr));
                        builderContext.appendNewLine();
                    }
                }, false);

            }

        }
    }
