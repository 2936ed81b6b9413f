// Stand-in of the host's API: creates template components of one template.
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.Map;

public interface ITemplateFactory {
  TemplateComponent create();

  TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params);
}
