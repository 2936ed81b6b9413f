// Stand-in of the host's API: the string form of a value for HTML.
package jetbrains.mps.webr.htmlComponent.runtime;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;

public final class TypeConverterUtil {
  private TypeConverterUtil() {
  }

  public static String toString(Object value) {
    return new TypeConvertManager().toString(value);
  }
}
