/*
 * Lets the template framework build WorkItemContent components through ITemplateFactory. The
 * no-argument create returns a parentless root named "WorkItemContent"; the other create attaches
 * a new component to the given parent, name and parameters.
 */
package jetbrains.youtrack.timetracking.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class WorkItemContent_HtmlTemplateFactory implements ITemplateFactory {
  // Override of create method
  @Override
  public TemplateComponent create() {
    return new WorkItemContent_HtmlTemplateComponent();
  }

  // Main part of create method
  @Override
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new WorkItemContent_HtmlTemplateComponent(parent, name, params);
  }
}
