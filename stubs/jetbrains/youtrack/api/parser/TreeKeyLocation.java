// Stand-in of the host's API: where a prefix tree's keywords may stand in a query.
package jetbrains.youtrack.api.parser;

public enum TreeKeyLocation {
  NORMAL,
  NONE
}
