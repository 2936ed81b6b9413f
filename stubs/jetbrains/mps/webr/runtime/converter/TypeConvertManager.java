// Stand-in of the host's API: converts values to and from their request/HTML string form.
package jetbrains.mps.webr.runtime.converter;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class TypeConvertManager {
  /** An entity gives its id string ("type-local"), null gives "". */
  public String toString(Object value) {
    if (value == null) {
      return "";
    }
    return value instanceof Entity ? ((Entity) value).toIdString() : String.valueOf(value);
  }

  /** The value of the type for its string form; null or "" gives null (false for boolean). */
  @SuppressWarnings("unchecked")
  public static <T> T fromString(String text, Class<T> type) {
    if (type == Boolean.TYPE || type == Boolean.class) {
      return (T) (Boolean) (text != null && ("true".equalsIgnoreCase(text) || "on".equalsIgnoreCase(text)));
    }
    if (text == null || text.isEmpty()) {
      return null;
    }
    if (type == String.class || type == Object.class) {
      return (T) text;
    }
    if (type == Long.class || type == Long.TYPE) {
      return (T) Long.valueOf(text.trim());
    }
    if (type == Integer.class || type == Integer.TYPE) {
      return (T) Integer.valueOf(text.trim());
    }
    if (Entity.class.isAssignableFrom(type)) {
      String[] parts = text.trim().split("-");
      return (T) DnqUtils.getCurrentTransientSession().getEntity(new PersistentEntityId(Integer.parseInt(parts[0]), Long.parseLong(parts[1])));
    }
    throw new IllegalArgumentException("Can't convert to " + type.getName() + ": " + text);
  }
}
