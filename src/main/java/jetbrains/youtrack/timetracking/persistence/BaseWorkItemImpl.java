/*
 * Manages the entity type shared by draft and logged work items. Running the class registers it as
 * the handler for "BaseWorkItem", and the static constructor looks that handler up and builds an
 * entity. Each new entity gets the given author, the current user as creator and the current time,
 * and is then linked to its issue through the undirected "TIME_TRACKING" association. Subclasses
 * call this _constructor through super, so these common fields are set before their own. Static
 * helpers narrow a set of items to one issue and move every work item of one issue onto another.
 */
package jetbrains.youtrack.timetracking.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.plugin.TimeTrackingProjectService;

public class BaseWorkItemImpl extends BasePersistentClassImpl
 {
  /**
   * Name under which run() registers this instance and which constructor() uses to look it up
   * again, so run() must have been called before constructor().
   */
  private static String __ENTITY_TYPE__ = "BaseWorkItem";

  /**
   * The same name is used for both ends of the link, the issue's many side and the item's single
   * side, so queries filter on it directly.
   */
  public static final String ASSOCIATION_ID = "TIME_TRACKING";

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity issue, Entity author, final String _entityType_) {
    final Entity _this = super._constructor(_entityType_);

    DirectedAssociationSemantics.setToOne(_this, "author", author);
    // The creator is always the current user, while the author is whoever is passed in, so the two
    // can differ.
    DirectedAssociationSemantics.setToOne(_this, "creator", ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get());
    PrimitiveAssociationSemantics.set(_this, "created", System.currentTimeMillis());

    ((BaseWorkItemImpl)DnqUtils.getPersistentClassInstance(_this, "BaseWorkItem")).setIssue(issue, _this);
    return _this;
  }

  public Entity getIssue(Entity _this) {
    return DnqUtils.<Entity>cast(AssociationSemantics.<Entity>getToOne(_this, BaseWorkItemImpl.ASSOCIATION_ID), "Issue");
  }

  protected void setIssue(final Entity issue, Entity _this) {
    // Many-to-one: an item holds one issue, so setting a new issue replaces the old link instead
    // of adding a second one.
    UndirectedAssociationSemantics.setManyToOne(issue, BaseWorkItemImpl.ASSOCIATION_ID, BaseWorkItemImpl.ASSOCIATION_ID, _this);
  }

  public static Entity constructor(Entity issue, Entity author) {
    return ((BaseWorkItemImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(issue, author, __ENTITY_TYPE__);
  }

  public static Iterable<Entity> filterWorkItemsByIssue(Iterable<Entity> items, Entity issue) {
    // Keeps only those items whose TIME_TRACKING link points at the given issue.
    return QueryOperations.<Entity>query(items, "BaseWorkItem", new LinkEqual(BaseWorkItemImpl.ASSOCIATION_ID, issue));
  }

  public static void copyWorkItems(final Entity source, final Entity to) {
    // Each work item of source is relinked to the target issue; because the link is many-to-one,
    // this moves the items rather than copying them.
    Sequence.fromIterable(TimeTrackingProjectService.getIssueWorkItems(source)).visitAll(new IVisitor<Entity>() {
      public void visit(Entity wi) {
        ((BaseWorkItemImpl)DnqUtils.getPersistentClassInstance(wi, "BaseWorkItem")).setIssue(to, wi);
      }
    });
  }
}
