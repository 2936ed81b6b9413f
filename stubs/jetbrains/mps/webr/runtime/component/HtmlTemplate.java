// Stand-in of the host's API: refreshes a rendered template component.
package jetbrains.mps.webr.runtime.component;

import jetbrains.mps.webr.runtime.requestProcessor.CommandResponse;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import webr.framework.textBuilder.TBuilderContext;

public final class HtmlTemplate {
  private HtmlTemplate() {
  }

  /** Renders the component again now; the response holds its new HTML for its element. */
  public static CommandResponse refresh(TemplateComponent component) {
    TBuilderContext builderContext = new TBuilderContext();
    TemplateComponent.buildTemplateComponent(component, builderContext);
    return new CommandResponse("refresh", component.getRefreshElementId(), builderContext.toString());
  }
}
