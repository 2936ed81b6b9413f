// Stand-in of the host's API: one parsed command, ready to apply to an issue.
package jetbrains.youtrack.api.commands;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.parser.IField;

public interface ICommandExecutor {
  String getDebugDescription();

  String getPresentation();

  IField getField();

  void execute(Entity issue);

  /** A tail command takes the rest of the command line. */
  boolean isTailCommand();
}
