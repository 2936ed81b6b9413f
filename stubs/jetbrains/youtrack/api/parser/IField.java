// Stand-in of the host's API: a search/command field (what the query language names before ':').
package jetbrains.youtrack.api.parser;

import java.util.Collection;
import java.util.Collections;
import jetbrains.exodus.entitystore.Entity;

/** Each default says the field does not take part in that kind of query. */
public interface IField {
  default boolean acceptsFieldValue(IContext context, IContext.Activity activity, Collection<Entity> projects, IFieldValue<?> value) {
    return false;
  }

  /** The issues the value selects; null when this field does not filter by it. */
  default Iterable<Entity> filter(IFieldValue<?> value, IContext context, Entity me) {
    return null;
  }

  default Boolean matchesIssue(Entity issue, IFieldValue<?> value, IContext context, Entity me) {
    return false;
  }

  /** The issues within the range; null when this field has no ranges. */
  default Iterable<Entity> getIssueRange(IFieldValue<?> leftBound, IFieldValue<?> rightBound, IContext context, Entity me) {
    return null;
  }

  default Boolean matchesIssueRange(Entity issue, IFieldValue<?> leftBound, IFieldValue<?> rightBound, IContext context, Entity me) {
    return false;
  }

  /** "has: field". */
  default boolean matchesHasField(Entity issue, IContext context, Entity me) {
    return false;
  }

  default Iterable<Entity> filterHasField(IContext context, Entity me) {
    return Collections.emptyList();
  }

  default Iterable<Entity> sort(Iterable<Entity> issues, Boolean ascDirection) {
    return issues;
  }
}
