// Stand-in of the host's API: a labeled element of a template component (its id and event names).
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.mps.webr.runtime.requestProcessor.CommandResponse;

public class Widget {
  private final TemplateComponent component;
  private final String componentPath;
  private final String label;

  Widget(TemplateComponent component, String componentPath, String label) {
    this.component = component;
    this.componentPath = componentPath;
    this.label = label;
  }

  /** Same as the component's full labeled input name for the label. */
  public String getWidgetId() {
    return componentPath + "." + label;
  }

  public static String getWidgetId(Widget widget) {
    return widget == null ? null : widget.getWidgetId();
  }

  public String getEventName(String event) {
    return getWidgetId() + ":" + event;
  }

  public static void addCommandResponseSafe(TemplateComponent component, CommandResponse response) {
    if (component != null && response != null) {
      component.addCommandResponse(response);
    }
  }

  public static void addCommandResponseSafe(Widget widget, CommandResponse response) {
    if (widget != null) {
      addCommandResponseSafe(widget.component, response);
    }
  }
}
