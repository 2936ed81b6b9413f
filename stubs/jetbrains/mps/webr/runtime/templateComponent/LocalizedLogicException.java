// Stand-in of the host's API: an error shown to the user, with a localized message.
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.mps.internationalization.runtime.LocalizationObject;

public class LocalizedLogicException extends LogicException {
  private final LocalizationObject localizationObject;

  public LocalizedLogicException(LocalizationObject localizationObject) {
    super(localizationObject.getKey());
    this.localizationObject = localizationObject;
  }

  public LocalizationObject getLocalizationObject() {
    return localizationObject;
  }

  /** Localized when read, so the localizer of the running host is used. */
  @Override
  public String getMessage() {
    try {
      return localizationObject.localize();
    } catch (RuntimeException e) {
      return localizationObject.getKey();
    }
  }
}
