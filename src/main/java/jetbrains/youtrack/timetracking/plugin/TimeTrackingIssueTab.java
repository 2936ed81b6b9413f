/*
 * Issue tab for time tracking, shown only when the issue's project has time tracking enabled and
 * the current user may read work items. Its title is an HTML div with id timeSpent wrapped around
 * the base tab name. When the project configures a spent-time field, the div gets a tooltip with
 * the spent time and a note on how it is calculated, but only if the time is non-zero. Otherwise
 * the name is followed by the count of work items the user can read. hasSpentTime reads the
 * spent-time value through the field's prototype.
 */
package jetbrains.youtrack.timetracking.plugin;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.plugins.IssueTab;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.Period;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class TimeTrackingIssueTab extends IssueTab {
  /**
   * Both checks must pass, so a project whose time tracking is missing or disabled hides the tab
   * whatever the user's permissions.
   */
  public boolean showTab(Entity issue) {
    Entity project = AssociationSemantics.getToOne(issue, "project");
    return TimeTrackingProjectService.isTimeTrackingEnabled(project) && TimeTrackingProjectService.isTimeTrackingReadAccessible(project);
  }

  public String getName(final Entity issue) {
    final Entity project = AssociationSemantics.getToOne(issue, "project");
    final Entity timeTrackingSettings = AssociationSemantics.getToOne(project, "timeTrackingSettings");
    // Whether the project's settings name a spent-time field decides which of the two title forms
    // is built.
    final Entity timeSpent = AssociationSemantics.getToOne(timeTrackingSettings, "timeSpent");
    if (!(EntityOperations.equals(timeSpent, null))) {
      // Computed once outside the builder so the closure captures a final value.
      final boolean hasSpentTime = this.hasSpentTime(issue);
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.append("<div");
          // Without spent time the div gets no title attribute at all, so an issue with a null or
          // zero total shows no tooltip.
          if (hasSpentTime) {
            builderContext.append(" title=\"");
            if (hasSpentTime) {
              ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TimeTrackingIssueTab.{time}_spent",
                builderContext, new Object[]{
                  ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(timeSpent, "ProjectCustomField")).getValueString(issue, timeSpent)});
              builderContext.appendIndent();
              builderContext.append("\r");
              builderContext.appendNewLine();
            }
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TimeTrackingIssueTab.Spent_time_is_calculated_as_the_total_time_spent_working_on_all_the_issue_subtasks_on_tab", builderContext, new Object[]{
            });
            builderContext.append("\"");
          }
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("timeSpent", new Object[]{
          })));
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          // The base IssueTab name is HTML-escaped before it is placed inside the div.
          builderContext.append(HtmlStringUtil.html(getOriginalTabName(issue)));
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
      }, false);
    }

    // Without a spent-time field, the title shows the tab name followed by the number of work
    // items the current user may read. For example, if 3 of the issue's items are readable, the
    // localized template receives 3.
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<div id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("timeSpent", new Object[]{})));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(getOriginalTabName(issue)));
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TimeTrackingIssueTab.{0}",
          builderContext, new Object[]{QueryOperations.getSize(TimeTrackingProjectService.getAccessibleIssueWorkItemsNoSort(issue))});
        builderContext.append("");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }, false);

  }

  /**
   * Gives the builder closures access to the superclass name, because calling super inside an
   * anonymous class would reach that class's own superclass instead.
   */
  private String getOriginalTabName(Entity issue) {
    return super.getName(issue);
  }

  public boolean hasSpentTime(Entity issue) {
    // Follows the links from the issue to its project, then to the time tracking settings, then to
    // the spent-time field.
    final Entity timeSpent = AssociationSemantics.getToOne(AssociationSemantics.getToOne(AssociationSemantics.getToOne(issue, "project"), "timeTrackingSettings"), "timeSpent");

    if (!(EntityOperations.equals(timeSpent, null))) {
      // The value is read through the field's prototype and cast to a Joda Period. A null value
      // and a value equal to Period.ZERO both count as no spent time.
      if (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(timeSpent, "prototype"), "CustomFieldPrototype")).getValue(issue, AssociationSemantics.getToOne(timeSpent, "prototype")) != null) {
        Period p = (Period) ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(timeSpent, "prototype"), "CustomFieldPrototype")).getValue(issue, AssociationSemantics.getToOne(timeSpent, "prototype"));
        return !(p.equals(Period.ZERO));
      }
      return false;
    }
    return false;
  }
}
