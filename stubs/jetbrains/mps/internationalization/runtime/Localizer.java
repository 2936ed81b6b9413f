// Stand-in of the host's API: looks keys up in the plug-in's message bundle and formats arguments.
package jetbrains.mps.internationalization.runtime;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import webr.framework.textBuilder.TBuilderContext;

public class Localizer {
  public static final String BUNDLE = "messages";
  private volatile Locale locale = LocaleUtil.DEFAULT_LOCALE;

  public Locale getLocale() {
    return locale;
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  public Locale getServerLocale() {
    return locale;
  }

  public String localizedMsg(String key, Object... args) {
    return getMsgInLocale(key, getLocale(), args);
  }

  public String localizedMsgInServerLocale(String key, Object... args) {
    return getMsgInLocale(key, getServerLocale(), args);
  }

  public String getDefaultMsg(String key, Object... args) {
    return getMsgInLocale(key, LocaleUtil.DEFAULT_LOCALE, args);
  }

  /** The bundle's text for the key formatted with MessageFormat; the key itself when missing. */
  public String getMsgInLocale(String key, Locale locale, Object... args) {
    String pattern;
    try {
      pattern = ResourceBundle.getBundle(BUNDLE, locale, Localizer.class.getClassLoader()).getString(key);
    } catch (MissingResourceException e) {
      return key;
    }
    return new MessageFormat(pattern, locale).format(args == null ? new Object[0] : args);
  }

  public void localizedMsgForTemplateContent(String key, TBuilderContext builderContext, Object... args) {
    builderContext.append(localizedMsg(key, args));
  }
}
