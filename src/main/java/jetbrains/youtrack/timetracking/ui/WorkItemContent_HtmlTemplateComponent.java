/*
 * Emits the table cells for one work item: its date, its description rendered as markup when
 * present, its duration, its type name, and edit and delete links when the item is
 * write-accessible. It writes td elements with no surrounding row, so a parent such as
 * ViewWorkItem places them inside its own tr. The component reads "item" and "onDelete" from its
 * template parameters each time they are needed. A handler registered under "methodCall_delete"
 * runs delete, which removes the item, flushes the current transient session and then calls
 * onDelete if one was supplied.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.service.MarkupRenderFactory;
import jetbrains.youtrack.timetracking.persistence.BaseWorkItemImpl;
import jetbrains.youtrack.timetracking.persistence.IssueWorkItemImpl;
import jetbrains.youtrack.timetracking.persistence.WorkItemTypeImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class WorkItemContent_HtmlTemplateComponent extends TemplateComponent {
  // Main Constructor
  public WorkItemContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  // Empty Parameters Constructor
  public WorkItemContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  // Main Constructor With TemplateActionController As Parameter
  public WorkItemContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  // Main Constructor With TemplateActionController As Parameter
  public WorkItemContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  // Empty Root Constructor
  public WorkItemContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    // Root constructor; the template name is fixed to "WorkItemContent", which differs from the
    // ref name "wic" that ViewWorkItem uses for this child.
    super(null, null, "WorkItemContent", templateParameters);
  }

  // Empty Root Constructor With No Parameters
  public WorkItemContent_HtmlTemplateComponent() {
    super(null, null, "WorkItemContent");
  }

  // Override of Init Event Handlers Method
  @Override
  protected void initEventHandlers() {
    TemplateComponent currComponent = this;
    // The event path is built from this component's own path plus "methodCall_delete", so each
    // instance registers its own handler, and the anonymous handler calls that instance's delete.
    this.addEventHandler(new TemplateEventHandler(currComponent.getEventPath("methodCall_delete")) {

      @Override
      public void handle() {
        WorkItemContent_HtmlTemplateComponent.this.delete();
      }
    });
  }

  // Override of Render Template Method
  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {

    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"ttrack-date\">");
    // The "date" property is read from the item, cast to Long, and formatted by
    // IssueWorkItemImpl.getFormattedDateHuman.
    builderContext.append(IssueWorkItemImpl.getFormattedDateHuman((Long)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("item"), "date", null)));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"ttrack-td-wrp ttrack-td_description\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The comment table is written only when the description blob is non-null and non-empty. For
    // null or "", the description cell stays empty, but its td is still written.
    if (isNotEmpty_aesgmf_a0a0a0k0b0b(PrimitiveAssociationSemantics.getBlobAsString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("item"), "description"))) {
      builderContext.appendIndent();
      builderContext.append("<table class=\"ttrack-comment\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td>");
      // The renderer comes from the "markupRenderFactory" bean and is given three things: the
      // item's issue, obtained through the BaseWorkItem persistent class; the "usesMarkdown" flag,
      // read as a Boolean; and the description text, read from the blob a second time.
      builderContext.append(((MarkupRenderFactory)ServiceLocator.getBean("markupRenderFactory")).createBuilder().contextIssue(

      // issue
      ((BaseWorkItemImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("item"), "BaseWorkItem")).getIssue((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("item"))
      ).markdown(

      // enabled
      PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("item"), "usesMarkdown", Boolean.class, null)
      ).render(PrimitiveAssociationSemantics.getBlobAsString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("item"), "description")));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"ttrack-duration-wrp\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"ttrack-duration\">");
    // The current component is cast to this class to reach getDurationPresentation, which hands
    // the item to Misc.
    builderContext.append(((WorkItemContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getDurationPresentation());
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"ttrack-duration-wrp\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"ttrack-type\">");
    // The type name comes through the to-one "type" association, with
    // WorkItemTypeImpl.getEmptyValue() as the last argument to the lookup, and the result is
    // HTML-escaped.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("item"), "type"), "name", String.class, WorkItemTypeImpl.getEmptyValue())));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"ttrack-actions\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Write access is checked through the IssueWorkItem persistent class. When it is refused, the
    // ttrack-actions div is written empty, with no edit or delete link.
    if (((IssueWorkItemImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("item"), "IssueWorkItem")).isWriteAccessible((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("item"))) {
      builderContext.appendIndent();
      builderContext.append("<a");
      // cn holds the ref path for "editWorkItem", and p0 holds the item converted to text by the
      // "typeConvertManager" bean and HTML-escaped.
      builderContext.append(" cn=\"");
      {
        String _converted_id = builderContext.getCurrentTemplateComponent().getRefPath("editWorkItem");
        builderContext.append(_converted_id);
      }
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      {
        String _converted_id = HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("item")));
        builderContext.append(_converted_id);
      }
      builderContext.append("\"");
      // Further attributes taken from the builder context are appended between p0 and id.
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      {
        // The id is checked from the full labeled input name of "editWorkItem" together with the
        // item, then HTML-escaped.
        String _converted_id = HtmlStringUtil.html(builderContext.checkId("id", new Object[]{
          builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editWorkItem"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("item")
        }));
        builderContext.append(_converted_id);
      }
      builderContext.append("\"");
      builderContext.append(" class=\"ttrack-edit\"");
      // The javascript:void(0) href keeps the link from navigating when clicked.
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"small-edit-ico font-icon icon-pen2\"></span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The delete link repeats the edit link's attribute scheme, with "deleteWorkItem" in place
      // of "editWorkItem" and the class ttrack-delete.
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      {
        String _converted_id = builderContext.getCurrentTemplateComponent().getRefPath("deleteWorkItem");
        builderContext.append(_converted_id);
      }
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      {
        String _converted_id = HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("item")));
        builderContext.append(_converted_id);
      }
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      {
        String _converted_id = HtmlStringUtil.html(builderContext.checkId("id", new Object[]{
          builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteWorkItem"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("item")
        }));
        builderContext.append(_converted_id);
      }
      builderContext.append("\"");
      builderContext.append(" class=\"ttrack-delete\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"small-delete-ico font-icon icon-delete\"></span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
    // Closes the actions div and its cell, undoing the two indent levels opened before the
    // write-access check.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
  }

  /**
   * The order matters: the item is removed and the transient session flushed before onDelete runs,
   * so the callback runs after the deletion has been flushed.
   */
  private void delete() {
    EntityOperations.remove((Entity)this.getTemplateParameters().get("item"));
    DnqUtils.getCurrentTransientSession().flush();
    // onDelete is optional; a null value is skipped, and otherwise it is invoked with no
    // arguments.
    if ((_FunctionTypes._void_P0_E0)this.getTemplateParameters().get("onDelete") != null) {
      ((_FunctionTypes._void_P0_E0)this.getTemplateParameters().get("onDelete")).invoke();
    }
  }

  /**
   * Delegates to Misc.getItemDurationRepresentation with the item; renderTemplate reaches this
   * method by casting the current component.
   */
  public String getDurationPresentation() {
    return Misc.getItemDurationRepresentation((Entity)this.getTemplateParameters().get("item"));
  }

  /**
   * Returns true for any non-null string of length one or more, so "" and null give false while "
   * " gives true.
   */
  public static boolean isNotEmpty_aesgmf_a0a0a0k0b0b(String s) {
    return (s != null && s.length() > 0);
  }
}
