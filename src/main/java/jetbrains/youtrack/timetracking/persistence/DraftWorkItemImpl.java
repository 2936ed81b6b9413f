/*
 * Handles per-user draft work items, which are built like any work item and then store whether the
 * author prefers markdown. The no-argument constructor takes the current user as author and leaves
 * the draft without an issue. forIssue finds the current user's draft for an issue by matching the
 * creator, not the author. createIssueWorkItem turns a draft into a logged item by building an
 * IssueWorkItem from the draft's issue and author, copying its description, markdown flag and
 * type, and then deleting the draft.
 */
package jetbrains.youtrack.timetracking.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class DraftWorkItemImpl extends BaseWorkItemImpl
 {
  private static String __ENTITY_TYPE__ = "DraftWorkItem";

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity issue, Entity author, final String _entityType_) {
    final Entity _this = super._constructor(issue, author, _entityType_);

    // With no author there is no markdown preference to read, so usesMarkdown stays unset and
    // later copies carry its null default.
    if (!(EntityOperations.equals(author, null))) {
      PrimitiveAssociationSemantics.set(_this, "usesMarkdown", ((UserImpl)DnqUtils.getPersistentClassInstance(author, "User")).shouldUseMarkdown(author), Boolean.class);
    }

    return _this;
  }

  protected Entity _constructor(final String _entityType_) {
    // The issue is null here, so the draft starts with no TIME_TRACKING link.
    return _constructor(null, ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), _entityType_);
  }

  // Converts the draft into a real work item and removes the draft
  public Entity createIssueWorkItem(final Entity draftWorkItem) {
    // The new item gets the current time aligned to a UTC day start as its date, and the current
    // user as creator, whatever the draft's creator was.
    Entity result = IssueWorkItemImpl.constructor(((BaseWorkItemImpl)DnqUtils.getPersistentClassInstance(draftWorkItem, "BaseWorkItem")).getIssue(draftWorkItem), AssociationSemantics.<Entity>getToOne(draftWorkItem, "author"));

    PrimitiveAssociationSemantics.setBlob(result, "description", PrimitiveAssociationSemantics.getBlobAsString(draftWorkItem, "description"));
    // Reading with a null default means an unset flag on the draft is copied as null rather than
    // as false.
    PrimitiveAssociationSemantics.<Boolean>set(result, "usesMarkdown", PrimitiveAssociationSemantics.<Boolean>get(draftWorkItem, "usesMarkdown", Boolean.class, null), Boolean.class);

    DirectedAssociationSemantics.setToOne(result, "type", AssociationSemantics.<Entity>getToOne(draftWorkItem, "type"));

    PrimitiveAssociationSemantics.set(result, "created", System.currentTimeMillis());
    // Removal comes last because every field above is still read from the draft.
    EntityOperations.remove(draftWorkItem);
    return result;
  }

  public static Entity constructor(Entity issue, Entity author) {
    return ((DraftWorkItemImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(issue, author, __ENTITY_TYPE__);
  }

  public static Entity constructor() {
    return ((DraftWorkItemImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Entity forIssue(Entity issue) {
    // Two filters are chained: first by issue, then by creator equal to the current user.
    final Iterable<Entity> allDrafts = QueryOperations.<Entity>query(QueryOperations.<Entity>query("DraftWorkItem", new LinkEqual(BaseWorkItemImpl.ASSOCIATION_ID, issue)), "DraftWorkItem", new LinkEqual("creator", ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get()));
    // Takes one of the matches, so if several drafts exist for the same issue and creator, only
    // one is returned.
    return QueryOperations.<Entity>getFirst(allDrafts);
  }
}
