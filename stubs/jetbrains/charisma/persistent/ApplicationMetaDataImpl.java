// Stand-in of the host's API: the legacy application settings class (locale, time zone).
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import java.util.Locale;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.persistent.XdApplicationMetaData;
import org.joda.time.DateTimeZone;

/**
 * Static getLocale reads the shared settings entity; the other methods read the entity passed in.
 */
public class ApplicationMetaDataImpl extends BasePersistentClassImpl {
  public static Locale getLocale() {
    return LoggedInUserKt.getXdApplicationMetaData().getLocale();
  }

  public DateTimeZone getTimeZone(Entity applicationMetaData) {
    return new XdApplicationMetaData(applicationMetaData).getTimezone();
  }

  public Locale getLocaleData(Entity applicationMetaData) {
    return new XdApplicationMetaData(applicationMetaData).getLocale();
  }
}
