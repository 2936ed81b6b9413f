// Stand-in of the host's API: a value shown in an input of a template.
package jetbrains.mps.webr.runtime.templateComponent;

public class InputValue<T> {
  private final T value;

  public InputValue(T value) {
    this.value = value;
  }

  public T getValue() {
    return value;
  }
}
