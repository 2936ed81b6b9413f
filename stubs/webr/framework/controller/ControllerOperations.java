// Stand-in of the host's API: reads input values and event parameters of the current request.
package webr.framework.controller;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;

public final class ControllerOperations {
  private ControllerOperations() {
  }

  /** The value posted for the input with this id (a widget id is the input's name). */
  public static <T> T getLabeledInputValue(String inputId, Class<T> type) {
    return TypeConvertManager.fromString(BaseApplication.getRequest().getParameter(inputId), type);
  }

  public static <T> T getEventParameter(String name, Class<T> type) {
    return TypeConvertManager.fromString(BaseApplication.getRequest().getParameter(name), type);
  }
}
