// Stand-in of the host's API: the base of the legacy persistent classes (one instance per entity type).
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class BasePersistentClassImpl implements Runnable {
  /** Registers this instance for its entity type, read from the class's __ENTITY_TYPE__ (else its name less "Impl"). */
  public void run() {
    DnqUtils.setPersistentClassInstance(getEntityType(), this);
  }

  public String getEntityType() {
    for (Class<?> c = getClass(); c != BasePersistentClassImpl.class; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField("__ENTITY_TYPE__");
        f.setAccessible(true);
        return (String) f.get(null);
      } catch (NoSuchFieldException | IllegalAccessException ignored) {
      }
    }
    return getClass().getSimpleName().replaceFirst("Impl$", "");
  }

  protected Entity _constructor(String entityType) {
    return DnqUtils.getCurrentTransientSession().newEntity(entityType);
  }

  public void executeBeforeFlushTrigger(Entity entity) {
  }

  public void destructor(Entity entity) {
  }

  public static Set<String> buildSet(String[] values) {
    return values == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(Arrays.asList(values));
  }
}
