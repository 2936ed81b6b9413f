// Stand-in of the host's API: the open end of a range ("from X on", "up to Y"); it holds no value.
package jetbrains.charisma.keyword;

import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;

public class OpenRangeFieldValue extends BaseFieldValue<Object> {
  public OpenRangeFieldValue(int matchingStart) {
    super(null, "*", "open range", matchingStart);
  }

  public OpenRangeFieldValue() {
    this(0);
  }
}
