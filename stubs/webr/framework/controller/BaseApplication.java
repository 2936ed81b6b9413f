// Stand-in of the host's API: the web application, holding the current request of the thread.
package webr.framework.controller;

import java.util.HashMap;
import java.util.Map;

public final class BaseApplication {
  private static final ThreadLocal<Request> REQUEST = ThreadLocal.withInitial(Request::new);

  private BaseApplication() {
  }

  public static Request getRequest() {
    return REQUEST.get();
  }

  public static void setRequest(Request request) {
    REQUEST.set(request == null ? new Request() : request);
  }

  /** The request: its parameters by name (posted input values and event parameters). */
  public static class Request {
    private final Map<String, String> parameters = new HashMap<String, String>();

    public String getParameter(String name) {
      return parameters.get(name);
    }

    public void setParameter(String name, String value) {
      parameters.put(name, value);
    }
  }
}
