/*
 * Moves time tracking data off a user who is merged into another user or deleted. Both callbacks
 * go through reassignWorkItems. It removes drafts the old user authored or created, then repoints
 * issue work items in batches. On deletion, items go to the deletedUser bean rather than to the
 * given successor.
 */
package jetbrains.youtrack.timetracking.plugin;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.charisma.refactoring.RefactoringUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.Or;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class TimeTrackingUserMergeHandler implements UserMergeHandler {
  public void userMerged(Entity from, Entity into) {
    reassignWorkItems(from, into);
  }

  public void userDeleted(Entity deleted, Entity successor) {
    reassignWorkItems(deleted, ((Entity) ServiceLocator.getBean("deletedUser")));
  }

  private void reassignWorkItems(final Entity from, final Entity into) {
    // Drafts are deleted rather than moved, so none of the old user's drafts end up under the
    // target user.
    Iterable<Entity> itemsToRemove = QueryOperations.<Entity>query(null, "DraftWorkItem", new Or(new LinkEqual("author", from), new LinkEqual("creator", from)));
    Sequence.fromIterable(itemsToRemove).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity itemToRemove) {
        EntityOperations.remove(itemToRemove);
      }
    });

    // doUnit calls the closure with a batch size, and the closure returns how many items it
    // handled. Each call takes up to that many items still linked to the old user and copies them
    // into a list before changing any links. Author and creator are checked separately, so an item
    // where only one of them matches has only that link changed. Once repointed, an item no longer
    // matches the query, so a later call picks up the ones that remain.
    RefactoringUtil.doUnit("%d items processed", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(final Integer count) {
        Iterable<Entity> toProcess = Sequence.fromIterable(QueryOperations.take(QueryOperations.query(null, "IssueWorkItem", new Or(new LinkEqual("author", from), new LinkEqual("creator", from))), count)).toListSequence();
        for (Entity item : Sequence.fromIterable(toProcess)) {
          if (EntityOperations.equals(AssociationSemantics.getToOne(item, "author"), from)) {
            DirectedAssociationSemantics.setToOne(item, "author", into);
          }
          if (EntityOperations.equals(AssociationSemantics.getToOne(item, "creator"), from)) {
            DirectedAssociationSemantics.setToOne(item, "creator", into);
          }
        }
        return QueryOperations.getSize(toProcess);
      }
    }, "Merge users");
  }

  public Integer priority() {
    return 10000;
  }
}
