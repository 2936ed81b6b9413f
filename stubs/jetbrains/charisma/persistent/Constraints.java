// Stand-in of the host's API: property value constraints.
package jetbrains.charisma.persistent;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;

public class Constraints {
  /** Refuses the entity's property value when it holds any of the bad characters; the label names the field. */
  public static void assertNoBadChars(Entity entity, String property, String label, String badChars) {
    Object value = entity.getProperty(property);
    if (!(value instanceof String)) {
      return;
    }
    for (char c : badChars.toCharArray()) {
      if (((String) value).indexOf(c) >= 0) {
        throw new ConstraintsValidationException(new UserConstraintValidationException(
            label + " should not contain characters " + badChars, entity instanceof TransientEntity ? (TransientEntity) entity : null));
      }
    }
  }
}
