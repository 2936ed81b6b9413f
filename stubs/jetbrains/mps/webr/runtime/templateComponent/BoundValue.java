// Stand-in of the host's API: an input value bound to a populator that writes the posted value back.
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;

public class BoundValue<T> extends InputValue<T> {
  private final ValuePopulator populator;
  private String parameter;

  private BoundValue(T value, ValuePopulator populator) {
    super(value);
    this.populator = populator;
  }

  public static <T> BoundValue<T> create(T value, ValuePopulator populator) {
    return new BoundValue<T>(value, populator);
  }

  /** The posted parameter converted to the type. */
  public <V> V getParameterValue(Class<V> type) {
    return TypeConvertManager.fromString(parameter, type);
  }

  void populate(String parameter, ITemplateComponentProvider provider) {
    this.parameter = parameter;
    if (populator != null) {
      populator.populate(this, provider);
    }
  }
}
