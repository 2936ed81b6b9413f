// Stand-in of the host's API: a value read in a query or command (a keyword and what it stands for).
package jetbrains.youtrack.api.parser;

public interface IFieldValue<T> {
  T getFieldValue();

  String getPresentation();

  String getDescription();

  /** Offset of the keyword's word within the whole keyword. */
  int getMatchingStart();
}
