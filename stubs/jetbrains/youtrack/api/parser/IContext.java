// Stand-in of the host's API: the context a query or command is read in.
package jetbrains.youtrack.api.parser;

public interface IContext {
  enum Activity {
    SEARCH,
    COMMAND
  }
}
