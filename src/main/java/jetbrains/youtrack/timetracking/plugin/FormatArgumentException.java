/*
 * Builds a parse error for a time value that cannot be read, pairing a localized message that
 * carries the rejected text with a localized hint about the expected format.
 */
package jetbrains.youtrack.timetracking.plugin;

import jetbrains.charisma.customfields.simple.common.ValueParseException;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class FormatArgumentException extends ValueParseException {
  public FormatArgumentException(String value) {
    super(new LocalizationObject("FormatArgumentException.Value_{0}_cannot_be_parsed", new Object[]{value})
      , FormatArgumentException.getFormatTip());
  }
  public static String getFormatTip() {
    // The four unit suffixes for weeks, days, hours and minutes are each looked up and fed into
    // the example, using the same message keys the period formatter uses, so the hint matches the
    // current language.
    return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("FormatArgumentException.Wrong_format_Ex_2{0}1{1}4{2}45{3}",
      new Object[]{((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TimeTracking.w", new Object[0]),
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TimeTracking.d", new Object[0]), 
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TimeTracking.h", new Object[0]),
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TimeTracking.m", new Object[0])});
  }
}
