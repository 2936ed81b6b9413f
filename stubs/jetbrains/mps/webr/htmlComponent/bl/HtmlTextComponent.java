// Stand-in of the host's API: a text input component.
package jetbrains.mps.webr.htmlComponent.bl;

import jetbrains.mps.webr.runtime.requestProcessor.CommandResponse;

public final class HtmlTextComponent {
  private HtmlTextComponent() {
  }

  /** Marks the input with the message. */
  public static CommandResponse highlight(String widgetId, String message) {
    return new CommandResponse("highlight", widgetId, message);
  }
}
