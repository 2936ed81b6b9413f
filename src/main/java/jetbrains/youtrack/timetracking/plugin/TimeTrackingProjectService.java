/*
 * Static helpers that decide whether time tracking applies to a project and fetch work items for
 * an issue. Whether it is enabled comes from the project's time tracking settings entity. Read and
 * write access are permission checks on the user returned by the currentUser bean. Work-item
 * lookups start from getIssueWorkItems, then narrow by per-item read access and may reorder by
 * date.
 */
package jetbrains.youtrack.timetracking.plugin;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.timetracking.persistence.BaseWorkItemImpl;
import jetbrains.youtrack.timetracking.persistence.IssueWorkItemImpl;

public class TimeTrackingProjectService {
  public static boolean isTimeTrackingEnabled(Entity project) {
    Entity projectTimeTrackingSettings = AssociationSemantics.getToOne(project, "timeTrackingSettings");
    // A project with no settings entity counts as disabled; otherwise the stored enabled flag
    // decides.
    return !(EntityOperations.equals(projectTimeTrackingSettings, null)) && PrimitiveAssociationSemantics.get(projectTimeTrackingSettings, "enabled", Boolean.class, null);
  }

  public static boolean isTimeTrackingReadAccessible(Entity project) {
    // The current user is fetched for its persistent class and again as the user argument, and
    // READ_WORK_ITEM is checked within this project.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.READ_WORK_ITEM, project, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
  }

  public static boolean isTimeTrackingWriteAccessible(Entity project) {
    // Same shape as the read check, but for UPDATE_WORK_ITEM.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.UPDATE_WORK_ITEM, project, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
  }

  public static Entity getDraftWorkItem(Entity issue, Entity owner) {
    Entity project = AssociationSemantics.getToOne(issue, "project");
    // When time tracking is disabled, null is returned without any query. Otherwise the result is
    // the first DraftWorkItem authored by the owner that filterWorkItemsByIssue matches to this
    // issue.
    if (isTimeTrackingEnabled(project)) {
      Entity draft = QueryOperations.getFirst(BaseWorkItemImpl.filterWorkItemsByIssue(QueryOperations.query(null, "DraftWorkItem", new LinkEqual("author", owner)), issue));
      return DnqUtils.<Entity>cast(draft, "DraftWorkItem");
    }
    return null;
  }

  public static Iterable<Entity> getIssueWorkItems(Entity issue) {
    // Starts from all IssueWorkItem entities and keeps those matched to this issue, with no
    // permission filtering at this stage.
    return BaseWorkItemImpl.filterWorkItemsByIssue(QueryOperations.queryGetAll("IssueWorkItem"), issue);
  }

  public static Iterable<Entity> getAccessibleIssueWorkItemsNoSort(Entity issue) {
    Iterable<Entity> allWorkItems = getIssueWorkItems(issue);
    // Each item is asked whether it is readable, and only readable items are kept. The issue tab
    // counts this filtered sequence for its title.
    return Sequence.fromIterable(allWorkItems).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((IssueWorkItemImpl) DnqUtils.getPersistentClassInstance(it, "IssueWorkItem")).isReadAccessible(it);
      }
    });
  }

  public static Iterable<Entity> getAccessibleIssueWorkItemsReversed(Entity issue) {
    // The readable items are reversed and then sorted by their date property with ascending set to
    // false.
    return QueryOperations.<Entity>query(QueryOperations.<Entity>reverse(getAccessibleIssueWorkItemsNoSort(issue)), "IssueWorkItem", new SortByProperty(null, "date", false));
  }
}
