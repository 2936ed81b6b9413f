// Stand-in of the host's API: names of element ids, children and request parameters.
package jetbrains.mps.webr.runtime.util;

import jetbrains.exodus.entitystore.Entity;

public final class ParameterUtil {
  private ParameterUtil() {
  }

  /**
   * The key alone without parameters; for the key "id" the parameters themselves (an element id is
   * its labeled name); else the key and the parameters, joined by "_". An entity gives its id string.
   */
  public static String getParameterString(String key, Object... params) {
    if (params == null || params.length == 0) {
      return key;
    }
    StringBuilder sb = new StringBuilder("id".equals(key) ? "" : key);
    for (Object param : params) {
      if (sb.length() > 0) {
        sb.append('_');
      }
      sb.append(param instanceof Entity ? ((Entity) param).toIdString() : String.valueOf(param));
    }
    return sb.toString();
  }

  /** The request parameter of an input is its labeled name. */
  public static String getParameterStringWithPost(String name, boolean post) {
    return name;
  }

  public static String getParameterStringWithPostDirect(String name) {
    return name;
  }

  public static String getHtmlComponentId(String name) {
    return getParameterString("id", name);
  }
}
