/*
 * Lets the template framework build ViewWorkItem components through ITemplateFactory. The
 * no-argument create returns a parentless root named "ViewWorkItem"; the other create attaches a
 * new component to the given parent, name and parameters.
 */
package jetbrains.youtrack.timetracking.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ViewWorkItem_HtmlTemplateFactory implements ITemplateFactory {
  // Override of create method
  @Override
  public TemplateComponent create() {
    return new ViewWorkItem_HtmlTemplateComponent();
  }

  // Main part of create method
  @Override
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ViewWorkItem_HtmlTemplateComponent(parent, name, params);
  }
}
