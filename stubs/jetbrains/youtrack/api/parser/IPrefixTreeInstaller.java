// Stand-in of the host's API: a bean that puts its keywords into the parser's prefix trees at start.
package jetbrains.youtrack.api.parser;

public interface IPrefixTreeInstaller {
  void install();

  /** Installers run in ascending ordinal. */
  int getOrdinal();
}
