// Stand-in of the host's API: a tab on the issue page.
package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

public abstract class IssueTab {
  private String name = "";

  public abstract boolean showTab(Entity issue);

  /** The tab's title (the name it was given). */
  public String getName(Entity issue) {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
