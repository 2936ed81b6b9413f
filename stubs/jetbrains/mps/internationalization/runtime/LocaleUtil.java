// Stand-in of the host's API: locale constants.
package jetbrains.mps.internationalization.runtime;

import java.util.Locale;

public class LocaleUtil {
  public static final Locale DEFAULT_LOCALE = Locale.ENGLISH;
}
