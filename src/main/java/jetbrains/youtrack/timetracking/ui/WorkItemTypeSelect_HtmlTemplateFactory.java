/*
 * Factory through which the template runtime creates WorkItemTypeSelect components, either bare
 * under the default template name or as a named child of a parent with parameters.
 */
package jetbrains.youtrack.timetracking.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class WorkItemTypeSelect_HtmlTemplateFactory implements ITemplateFactory {
  public WorkItemTypeSelect_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new WorkItemTypeSelect_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new WorkItemTypeSelect_HtmlTemplateComponent(parent, name, params);
  }
}
