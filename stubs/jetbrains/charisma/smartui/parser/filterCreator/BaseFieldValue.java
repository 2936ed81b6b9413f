// Stand-in of the host's API: a plain field value (the value, its keyword and a description).
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.youtrack.api.parser.IFieldValue;

public class BaseFieldValue<T> implements IFieldValue<T> {
  private final T value;
  private final String presentation;
  private final String description;
  private final int matchingStart;

  public BaseFieldValue(T value, String presentation, String description, int matchingStart) {
    this.value = value;
    this.presentation = presentation;
    this.description = description;
    this.matchingStart = matchingStart;
  }

  public T getFieldValue() {
    return value;
  }

  public String getPresentation() {
    return presentation;
  }

  public String getDescription() {
    return description;
  }

  public int getMatchingStart() {
    return matchingStart;
  }

  public String toString() {
    return presentation;
  }
}
