/*
 * Creates EditOrCreateWorkItem template components, either standalone or as a named child of a
 * parent with new parameters.
 */
package jetbrains.youtrack.timetracking.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EditOrCreateWorkItem_HtmlTemplateFactory implements ITemplateFactory {
  public EditOrCreateWorkItem_HtmlTemplateFactory() {
    
  }
  
  public TemplateComponent create() {
    return new EditOrCreateWorkItem_HtmlTemplateComponent();
  }
  
  /**
   * refName is passed on as the child's template name.
   */
  public TemplateComponent create(TemplateComponent parent, String refName, Map<String, Object> newParams) {
    return new EditOrCreateWorkItem_HtmlTemplateComponent(parent, refName, newParams);
  }
}
