/*
 * Creates the issue time-tracking tab component, either with its default template name and no
 * parent, or under a given parent with a given name and parameters.
 */
package jetbrains.youtrack.timetracking.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class TimeTrackingIssueTab_HtmlTemplateFactory implements ITemplateFactory {
  public TimeTrackingIssueTab_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new TimeTrackingIssueTab_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new TimeTrackingIssueTab_HtmlTemplateComponent(parent, name, params);
  }
}
