// Stand-in of the host's API: the legacy user class (names, markdown preference, permission checks).
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.charisma.persistent.security.Permissions;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.persistent.XdUser;

public class UserImpl extends BasePersistentClassImpl {
  public boolean shouldUseMarkdown(Entity user) {
    return user != null && new XdUser(user).getUseMarkdown();
  }

  public String getAvatarUrl(Entity user) {
    return "/avatar/" + new XdUser(user).getLogin();
  }

  public String getVisibleName(Entity user) {
    return new XdUser(user).getVisibleName();
  }

  public boolean hasPermission(Permission permission, Entity project, Entity user) {
    return Permissions.has(user, permission, project, project != null);
  }

  /** The permission the operation on the entity type needs, checked in the project. */
  public boolean hasPermission(String entityType, Operation operation, Entity project, Entity user) {
    Permission permission = Permissions.permissionFor(entityType, operation);
    return permission != null && Permissions.has(user, permission, project, project != null);
  }
}
