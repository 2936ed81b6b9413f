/*
 * Renders an issue's time-tracking tab as HTML plus a JavaScript block, taking the issue from the
 * "issue" template parameter. A before-render handler loads the issue's accessible work items in
 * reversed order, counts them and asks the "timeTrackingIssueTab" bean whether the issue has spent
 * time. renderTemplate and doBuildComponentTree read those three fields and create the same
 * children: an "ewi" add form when the project allows time-tracking writes, and one work-item
 * child per item. Each child gets a list refresher that re-renders this component and replaces the
 * page's timeSpent element.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.plugin.TimeTrackingIssueTab;
import jetbrains.youtrack.timetracking.plugin.TimeTrackingProjectService;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class TimeTrackingIssueTab_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Per-render state filled by the before-render handler; until it runs, workItems is null,
   * workItemsCount is zero and hasSpentTime is false.
   */
  private Iterable<Entity> workItems;
  /**
   * Cached size of workItems, so the empty check does not iterate the query again.
   */
  private int workItemsCount;
  /**
   * Chooses between the "no work items" message and the subtasks note.
   */
  private boolean hasSpentTime;
  public TimeTrackingIssueTab_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TimeTrackingIssueTab_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public TimeTrackingIssueTab_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TimeTrackingIssueTab_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a name argument use the template name "TimeTrackingIssueTab"; the others
   * take the caller's name and may have no controller or no parent.
   */
  public TimeTrackingIssueTab_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TimeTrackingIssueTab", templateParameters);
  }

  public TimeTrackingIssueTab_HtmlTemplateComponent() {
    super(null, null, "TimeTrackingIssueTab");
  }

  /**
   * The handler recomputes all three fields on every render, so a refresh picks up work items
   * added or deleted since the last one.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      public void invoke(TBuilderContext builderContext) {
        // The "issue" parameter is cast to Entity; only work items the current user may access are
        // included, in reversed order.
        TimeTrackingIssueTab_HtmlTemplateComponent.this.workItems = TimeTrackingProjectService.getAccessibleIssueWorkItemsReversed((Entity) TimeTrackingIssueTab_HtmlTemplateComponent.this.getTemplateParameters().get("issue"));
        TimeTrackingIssueTab_HtmlTemplateComponent.this.workItemsCount = QueryOperations.getSize(TimeTrackingIssueTab_HtmlTemplateComponent.this.workItems);
        // Spent time may be non-zero even when workItems is empty, for example when time comes
        // from subtasks, so it is asked separately.
        TimeTrackingIssueTab_HtmlTemplateComponent.this.hasSpentTime = ((TimeTrackingIssueTab) ServiceLocator.getBean("timeTrackingIssueTab")).hasSpentTime((Entity) TimeTrackingIssueTab_HtmlTemplateComponent.this.getTemplateParameters().get("issue"));
      }
    };

  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the "id" parameter lookup, given this component's full labeled
    // input name for "ttit". It is registered as the refresh target, so a later refresh replaces
    // this outer div.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ttit")});
    setRefreshElementId(id);
    // When tryRenderHidden reports true, nothing else is written for this component.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ttit"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id goes through checkId and is then HTML-escaped before it is placed in the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ttit")})));
    builderContext.append("\"");
    builderContext.append(" class=\"ttrack\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The add form appears only if the issue's project grants time-tracking write access.
    // doBuildComponentTree checks the same condition, so the component tree and the HTML keep the
    // same children.
    if (TimeTrackingProjectService.isTimeTrackingWriteAccessible(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "project"))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"ttrack-item-content-create\">");
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      // The form's onSubmit callback refreshes this tab after a new item is saved.
      childTemplateParameters.put("onSubmit", ((TimeTrackingIssueTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getListRefresher());
      TemplateComponent _parent_0 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (_parent_0 != null) {
        String childTemplateName = "ewi";
        // A child left over from the previous render under the same name is reused and only gets
        // the new parameters, so its state survives a refresh.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new EditOrCreateWorkItem_HtmlTemplateComponent(_parent_0, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current parent the form is created detached, with no controller, parent or
        // name.
        childTemplateComponent = new EditOrCreateWorkItem_HtmlTemplateComponent(null, (TemplateComponent) null, (String) null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("ewi");
      TemplateComponent _parent_1 = builderContext.getCurrentTemplateComponent();
      if (_parent_1 != null) {
        _parent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The child writes its own markup inside the create div, and the div is closed after it.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("list"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("list")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // For example, with 3 items three item children are rendered. With 0 items and no spent time,
    // the "no work items" message is shown instead. With 0 items but spent time, the list stays
    // empty.
    if (workItemsCount > 0) {
      // Iterates the field on the current template component rather than re-running the query, so
      // the same items are counted and shown.
      for (Entity workItem : ((TimeTrackingIssueTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).workItems) {
        builderContext.appendIndent();
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("workItem", workItem);
        childTemplateParameters.put("onDelete", ((TimeTrackingIssueTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getListRefresher());
        TemplateComponent _parent_0 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (_parent_0 != null) {
          // The child name is derived from the work item, so each item keeps its own reusable
          // child across refreshes.
          String childTemplateName = ParameterUtil.getParameterString("wic", new Object[]{workItem});
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new IssueWorkItem_HtmlTemplateComponent(_parent_0, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new IssueWorkItem_HtmlTemplateComponent(null, (TemplateComponent) null, (String) null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("wic");
        // The work item is also set as the child's call parameter, in addition to the "workItem"
        // template parameter.
        childTemplateComponent.setCallParam(workItem);
        TemplateComponent _parent_1 = builderContext.getCurrentTemplateComponent();
        if (_parent_1 != null) {
          _parent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.appendNewLine();
      }
    } else {
      if (!(((TimeTrackingIssueTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasSpentTime)) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"ttrack-no-item\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TimeTrackingIssueTab.Issue_has_no_work_items", builderContext);
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }
    // The subtask note depends only on spent time and on the issue having at least one subtask,
    // not on the work item count. It can therefore appear under a populated list as well as an
    // empty one.
    if (((TimeTrackingIssueTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasSpentTime && !(QueryOperations.isEmpty(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getSubtasks((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"ttrack-no-item\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TimeTrackingIssueTab.Spent_time_is_calculated_as_the_total_time_spent_working_on_all_the_issue_subtasks", builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Closes the indent opened for the list div; the decrease near the end matches the outer div's
    // indent.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // The script goes into the shared JavaScript content block rather than inline in the markup.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("var itemDiv = cr.findGlobal(\"");
    // Widget ids are resolved from the "ttit" and "list" widgets and escaped as JavaScript string
    // literals.
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "ttit"))));
    builderContext.append("\", []);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("var itemListDiv = cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "list"))));
    builderContext.append("\", []);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("var addItemDescArea = cr.findGlobal(\"");
    // The description field is looked up inside the "ewi" child's "itemDescription" widget.
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "ewi"), "itemDescription"))));
    builderContext.append("\", []);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // ItemList receives the outer panel, the list container and the description area. Hover and
    // selection use the same CSS class, and scrolling is turned off.
    builderContext.append("var itemList = new ItemList({itemPanelDiv: itemDiv, itemListDiv: itemListDiv, addItemDescArea: addItemDescArea, mouseOverItemClass: \"ttrack-item-selected\", selectedItemClass: \"ttrack-item-selected\", scrollable: false});");
    builderContext.appendNewLine();
    // Focus is moved to the description field so the user can start typing a new item right away;
    // without the add form there is no field to focus.
    if (TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "ewi") != null) {
      builderContext.appendIndent();
      builderContext.append("addItemDescArea.focus();");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    // Hands the new list to commonController once the items are on the page.
    builderContext.append("commonController.workItemsLoaded(itemList);");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    // Matches the indent increase made after the outer div was opened.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the component tree without writing markup, using the same conditions, child names and
   * parameters as renderTemplate so both see the same children.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (TimeTrackingProjectService.isTimeTrackingWriteAccessible(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "project"))) {
      TemplateComponent childTemplateComponent;
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("onSubmit", ((TimeTrackingIssueTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getListRefresher());
      TemplateComponent _parent_0 = builderContext.getCurrentTemplateComponent();
      if (_parent_0 != null) {
        String childTemplateName = "ewi";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new EditOrCreateWorkItem_HtmlTemplateComponent(_parent_0, childTemplateName, childTemplateParameters);
        }
        // Registers the child under its template name, replacing whatever child was kept from the
        // previous pass.
        _parent_0.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // A detached form is created from its parameters alone.
        childTemplateComponent = new EditOrCreateWorkItem_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    // Children are only built when items exist; an empty list adds no item components.
    if (workItemsCount > 0) {
      for (Entity workItem : ((TimeTrackingIssueTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).workItems) {
        TemplateComponent childTemplateComponent;
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("workItem", workItem);
        childTemplateParameters.put("onDelete", ((TimeTrackingIssueTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getListRefresher());
        TemplateComponent _parent_0 = builderContext.getCurrentTemplateComponent();
        if (_parent_0 != null) {
          // Uses the same per-item name as renderTemplate, so a child built here is found again
          // during rendering.
          String childTemplateName = ParameterUtil.getParameterString("wic", new Object[]{workItem});
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new IssueWorkItem_HtmlTemplateComponent(_parent_0, childTemplateName, childTemplateParameters);
          }
          _parent_0.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new IssueWorkItem_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

  /**
   * Returns a new callback on each call; calling it after a submit or delete queues two responses
   * for this component.
   */
  public _FunctionTypes._void_P0_E0 getListRefresher() {
    return new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        // The first response re-renders this whole component, which runs the before-render handler
        // again and reloads the items.
        Widget.addCommandResponseSafe(TimeTrackingIssueTab_HtmlTemplateComponent.this, HtmlTemplate.refresh(TimeTrackingIssueTab_HtmlTemplateComponent.this));
        // The second is JavaScript to be evaluated, built with a separate ContentBuilder.
        TimeTrackingIssueTab_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            // The generated jQuery call replaces the element with id "timeSpent" with the tab's
            // current name for the issue, so the displayed spent time follows the change.
            builderContext.append("$(\"#\" + \"");
            builderContext.append("timeSpent");
            builderContext.append("\").replaceWith(\"");
            // The name is escaped as a JavaScript string literal before it is embedded.
            builderContext.append(JsStringUtil.stringLiteral(((TimeTrackingIssueTab) ServiceLocator.getBean("timeTrackingIssueTab")).getName((Entity) TimeTrackingIssueTab_HtmlTemplateComponent.this.getTemplateParameters().get("issue"))));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, TimeTrackingIssueTab_HtmlTemplateComponent.this)));
      }
    };
  }
}
