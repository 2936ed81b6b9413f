// Stand-in of the host's API: helpers of HTML components.
package jetbrains.mps.webr.htmlComponent.runtime;

import webr.framework.textBuilder.TBuilderContext;

public final class HtmlComponentUtil {
  private HtmlComponentUtil() {
  }

  /** The stand-in writes no extra template parameter attributes. */
  public static void addTemplateParamAttributes(TBuilderContext builderContext) {
  }
}
