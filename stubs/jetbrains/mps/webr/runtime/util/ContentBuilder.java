// Stand-in of the host's API: runs a builder function and gives the text it appended.
package jetbrains.mps.webr.runtime.util;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import webr.framework.textBuilder.TBuilderContext;

public final class ContentBuilder {
  private ContentBuilder() {
  }

  public static String toString(_FunctionTypes._void_P1_E0<TBuilderContext> builder, boolean unused) {
    return toString(builder, unused, null);
  }

  /** The builder sees the component as the current one. */
  public static String toString(_FunctionTypes._void_P1_E0<TBuilderContext> builder, boolean unused, TemplateComponent component) {
    TBuilderContext builderContext = new TBuilderContext(component);
    builder.invoke(builderContext);
    return builderContext.toString();
  }
}
