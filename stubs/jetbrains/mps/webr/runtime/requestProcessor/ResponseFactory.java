// Stand-in of the host's API: makes responses for the client.
package jetbrains.mps.webr.runtime.requestProcessor;

public final class ResponseFactory {
  private static final JsResponseFactory JS = new JsResponseFactory();

  private ResponseFactory() {
  }

  public static JsResponseFactory getJsResponseFactory() {
    return JS;
  }

  public static class JsResponseFactory {
    public CommandResponse getEvalResponse(String script) {
      return new CommandResponse("eval", null, script);
    }
  }
}
