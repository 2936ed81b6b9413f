// Stand-in of the host's API: an event handler of a template component, kept under its event name.
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public class TemplateEventHandler {
  private final String eventName;
  private final _FunctionTypes._void_P0_E0 action;

  public TemplateEventHandler(String eventName, _FunctionTypes._void_P0_E0 action) {
    this.eventName = eventName;
    this.action = action;
  }

  public TemplateEventHandler(String eventName) {
    this(eventName, null);
  }

  public String getEventName() {
    return eventName;
  }

  public void handle() {
    if (action != null) {
      action.invoke();
    }
  }
}
