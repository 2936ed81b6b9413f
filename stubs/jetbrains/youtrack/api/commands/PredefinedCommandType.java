// Stand-in of the host's API: the host's own commands (those not setting a field value).
package jetbrains.youtrack.api.commands;

public enum PredefinedCommandType {
  /** "work [type] [date] period [description]": adds a work item. */
  WORK
}
