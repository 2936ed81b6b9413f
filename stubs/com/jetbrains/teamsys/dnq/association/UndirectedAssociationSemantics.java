// Stand-in of the host's API: the legacy two-way links, kept on both ends.
package com.jetbrains.teamsys.dnq.association;

import jetbrains.exodus.entitystore.Entity;

public class UndirectedAssociationSemantics {
  /** Links many (the "one" side's collection oneToManyName) to one (the "many" side's link manyToOneName). */
  public static void setManyToOne(Entity one, String oneToManyName, String manyToOneName, Entity many) {
    Entity oldOne = many.getLink(manyToOneName);
    if (oldOne != null) {
      oldOne.deleteLink(oneToManyName, many);
    }
    many.setLink(manyToOneName, one);
    if (one != null) {
      one.addLink(oneToManyName, many);
    }
  }

  public static void setOneToOne(Entity e1, String e1Toe2LinkName, String e2Toe1LinkName, Entity e2) {
    Entity oldE2 = e1.getLink(e1Toe2LinkName);
    if (oldE2 != null) {
      oldE2.setLink(e2Toe1LinkName, null);
    }
    e1.setLink(e1Toe2LinkName, e2);
    if (e2 != null) {
      e2.setLink(e2Toe1LinkName, e1);
    }
  }

  public static void createManyToMany(Entity e1, String e1Toe2LinkName, String e2Toe1LinkName, Entity e2) {
    e1.addLink(e1Toe2LinkName, e2);
    e2.addLink(e2Toe1LinkName, e1);
  }

  public static void clearManyToMany(Entity e1, String e1Toe2LinkName, String e2Toe1LinkName) {
    for (Entity e2 : e1.getLinks(e1Toe2LinkName)) {
      e2.deleteLink(e2Toe1LinkName, e1);
    }
    e1.deleteLinks(e1Toe2LinkName);
  }
}
