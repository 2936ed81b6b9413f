// Stand-in of the host's API: a field's keyword in the field-name tree (the field and the alias it is named by).
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.youtrack.api.parser.FieldAlias;
import jetbrains.youtrack.api.parser.IField;

public class BaseFieldNode {
  private final IField field;
  private final FieldAlias alias;
  private final int matchingStart;

  public BaseFieldNode(IField field, FieldAlias alias, int matchingStart) {
    this.field = field;
    this.alias = alias;
    this.matchingStart = matchingStart;
  }

  public IField getField() {
    return field;
  }

  public FieldAlias getAlias() {
    return alias;
  }

  public int getMatchingStart() {
    return matchingStart;
  }

  public String toString() {
    return alias.getAlias();
  }
}
