// Stand-in of the host's API: the legacy entity operations.
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;

public class EntityOperations {
  public static boolean equals(Object e1, Object e2) {
    if (e1 == null || e2 == null) {
      return e1 == e2;
    }
    return e1.equals(e2);
  }

  public static boolean isNew(Entity e) {
    return e != null && ((TransientEntity) e).isNew();
  }

  public static boolean isRemoved(Entity e) {
    return e != null && ((TransientEntity) e).isRemoved();
  }

  public static boolean hasChanges(TransientEntity e) {
    return e != null && e.hasChanges();
  }

  public static boolean hasChanges(TransientEntity e, String property) {
    return e != null && e.hasChanges(property);
  }

  public static boolean hasChangesExcepting(TransientEntity e, String... properties) {
    return e != null && e.hasChangesExcepting(properties);
  }

  public static void remove(Entity e) {
    if (e != null) {
      e.delete();
    }
  }
}
