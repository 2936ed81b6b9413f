// Stand-in of the host's API: how a field's alias may be used in a query.
package jetbrains.youtrack.api.parser;

public enum AliasFlag {
  /** The alias may follow "has:". */
  HAS,
  /** The alias is shown as the field's name. */
  PRESENTATION
}
