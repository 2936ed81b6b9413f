// Stand-in of the host's API: the legacy one-way links.
package com.jetbrains.teamsys.dnq.association;

import jetbrains.exodus.entitystore.Entity;

public class DirectedAssociationSemantics {
  public static void setToOne(Entity source, String linkName, Entity target) {
    if (source != null) {
      source.setLink(linkName, target);
    }
  }
}
