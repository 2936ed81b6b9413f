// Stand-in of the host's API: a message key with its arguments, localized on demand.
package jetbrains.mps.internationalization.runtime;

import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class LocalizationObject {
  private final String key;
  private final Object[] args;

  public LocalizationObject(String key, Object... args) {
    this.key = key;
    this.args = args;
  }

  public String getKey() {
    return key;
  }

  public Object[] getArgs() {
    return args;
  }

  public String localize() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(key, args);
  }

  @Override
  public String toString() {
    return localize();
  }
}
