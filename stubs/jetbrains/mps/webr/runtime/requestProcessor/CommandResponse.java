// Stand-in of the host's API: a response queued for the client by an event handler.
package jetbrains.mps.webr.runtime.requestProcessor;

public class CommandResponse {
  private final String kind;
  private final String target;
  private final String content;

  public CommandResponse(String kind, String target, String content) {
    this.kind = kind;
    this.target = target;
    this.content = content;
  }

  /** "eval" (script), "refresh" (new HTML of an element) or "highlight" (a message at an input). */
  public String getKind() {
    return kind;
  }

  public String getTarget() {
    return target;
  }

  public String getContent() {
    return content;
  }

  public String toString() {
    return kind + "[" + target + "]: " + content;
  }
}
