// Stand-in of the host's API: told when a user is merged into another or deleted.
package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

public interface UserMergeHandler {
  void userMerged(Entity from, Entity into);

  void userDeleted(Entity deleted, Entity successor);

  Integer priority();
}
