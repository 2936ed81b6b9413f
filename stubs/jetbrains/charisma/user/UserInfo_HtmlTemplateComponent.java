// Stand-in of the host's API: the template that shows a user (plain: the user's visible name).
package jetbrains.charisma.user;

import java.util.Map;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class UserInfo_HtmlTemplateComponent extends TemplateComponent {
  public UserInfo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UserInfo_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public UserInfo_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UserInfo", templateParameters);
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Entity user = (Entity) getTemplateParameters().get("user");
    builderContext.append("<span class=\"user\">");
    if (user != null) {
      builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(user, "User")).getVisibleName(user)));
    }
    builderContext.append("</span>");
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
  }
}
