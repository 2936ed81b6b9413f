/*
 * A parse error that hands a caller-supplied localized message and tip straight to
 * ValueParseException and adds no behavior of its own.
 */
package jetbrains.youtrack.timetracking.plugin;

import jetbrains.charisma.customfields.simple.common.ValueParseException;
import jetbrains.mps.internationalization.runtime.LocalizationObject;

public class LimitArgumentException extends ValueParseException {
  public LimitArgumentException(LocalizationObject id, String tip) {
    super(id, tip);
  }
}
