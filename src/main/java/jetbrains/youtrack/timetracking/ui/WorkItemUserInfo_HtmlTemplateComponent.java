/*
 * Renders two table cells for a work item's author: one with an avatar image and one wrapping a
 * nested UserInfo component. The "author" template parameter is read as a user entity, giving the
 * avatar URL and visible name. It is also passed to the child as "user", together with
 * hideOnlineStatus set to true. renderTemplate and doBuildComponentTree both take the existing
 * "UserInfo" child from the builder context and replace its parameters, or create one if none
 * exists. Both then attach the child to the current component, so the built tree and the rendered
 * HTML hold the same child.
 */
package jetbrains.youtrack.timetracking.ui;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.user.UserInfo_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

@SuppressWarnings("unchecked")
public class WorkItemUserInfo_HtmlTemplateComponent extends TemplateComponent {
  private Entity author;

  public WorkItemUserInfo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public WorkItemUserInfo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public WorkItemUserInfo_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public WorkItemUserInfo_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public WorkItemUserInfo_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WorkItemUserInfo", templateParameters);
  }

  public WorkItemUserInfo_HtmlTemplateComponent() {
    super(null, null, "WorkItemUserInfo");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<td class=\"ttrack-avatar\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"comment-avatar\"><img src=\"");
    // The avatar URL and the alt text come from UserImpl lookups on the same author entity and are
    // HTML-escaped. The image is always drawn at 22 by 22 pixels.
    builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.<UserImpl>getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("author"), "User")).getAvatarUrl((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("author"))));
    builderContext.append("\" width=\"22\" height=\"22\" class=\"avatar\" alt=\"");
    builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.<UserImpl>getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("author"), "User")).getVisibleName((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("author"))));
    builderContext.append("\"/></div>");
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
    builderContext.append("<div");
    builderContext.append(" class=\"ttrack-author\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The child sees the author under the key "user", and online status is hidden for it.
    Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
    childTemplateParameters.put("user", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("author"));
    childTemplateParameters.put("hideOnlineStatus", true);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "UserInfo";
      // Reuses the child left from an earlier build under the name "UserInfo", replacing only its
      // parameters, and constructs a new child only when none exists.
      childTemplateComponent = (TemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component there is no parent to attach to, so the child is created with
      // null controller, parent and name.
      childTemplateComponent = new UserInfo_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // Only this render path sets the ref name; doBuildComponentTree leaves it as is.
    childTemplateComponent.setRefName("UserInfo");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // Registers the child under its own template name, so a later build can find it again
      // through getOldChildTemplateComponent.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Writes the child's markup in place, inside the ttrack-author div.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
    childTemplateParameters.put("user", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("author"));
    childTemplateParameters.put("hideOnlineStatus", true);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "UserInfo";
      childTemplateComponent = (TemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new UserInfo_HtmlTemplateComponent(childTemplateParameters);
    }
    // Continues building the tree into the child component.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }
}
