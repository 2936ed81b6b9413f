// Stand-in of the host's API: the legacy issue class (project, subtasks, access check).
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.security.Permissions;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.core.security.Operation;

public class IssueImpl extends BasePersistentClassImpl {
  public Entity getProject(Entity issue) {
    return issue.getLink("project");
  }

  public Iterable<Entity> getSubtasks(Entity issue) {
    return issue.getLinks("subtasks");
  }

  /** Whether the logged-in user may do the operation on the issue, by the permission it needs in its project. */
  public boolean isAccessible(Operation operation, Entity issue) {
    return Permissions.has(CurrentUserProvider.current(), Permissions.permissionFor("Issue", operation), getProject(issue), true);
  }
}
