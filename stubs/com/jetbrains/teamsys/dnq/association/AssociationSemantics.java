// Stand-in of the host's API: the legacy string-keyed link access.
package com.jetbrains.teamsys.dnq.association;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterableImpl;

import java.util.Collections;

public class AssociationSemantics {
  @SuppressWarnings("unchecked")
  public static <T extends Entity> T getToOne(Entity source, String linkName) {
    return source == null ? null : (T) source.getLink(linkName);
  }

  public static Iterable<Entity> getToMany(Entity source, String linkName) {
    return source == null ? new EntityIterableImpl(Collections.emptyList()) : source.getLinks(linkName);
  }
}
