/*
 * Factory through which the template runtime creates WorkItemUserInfo components, either bare
 * under the default template name or as a named child of a parent with the given parameters.
 */
package jetbrains.youtrack.timetracking.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class WorkItemUserInfo_HtmlTemplateFactory implements ITemplateFactory {
  public WorkItemUserInfo_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new WorkItemUserInfo_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new WorkItemUserInfo_HtmlTemplateComponent(parent, name, params);
  }
}
