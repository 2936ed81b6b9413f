// Stand-in of the host's API: reads input values.
package jetbrains.mps.webr.runtime.templateComponent;

public final class InputUtil {
  private InputUtil() {
  }

  public static boolean toBoolean(Object value) {
    return value instanceof Boolean ? (Boolean) value : value != null && ("true".equalsIgnoreCase(value.toString()) || "on".equalsIgnoreCase(value.toString()));
  }
}
