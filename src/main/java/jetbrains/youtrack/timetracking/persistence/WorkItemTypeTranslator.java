/*
 * Renames the default work item types when the application locale changes: for each default id it
 * finds the type named in the old locale and gives it the name from the new locale. A type is
 * renamed only if no type already has the new name, so names stay unique; types with no match in
 * the old locale are left alone.
 */
package jetbrains.youtrack.timetracking.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Locale;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.l10n.BaseTranslator;
import jetbrains.youtrack.api.l10n.ITranslator;

public class WorkItemTypeTranslator extends BaseTranslator implements ITranslator {
  public void toLocale(Locale fromLocale, Locale tolocale) {
    Iterable<String> ids = WorkItemTypeImpl.getDefaultTypeNameIds();
    for (String id : Sequence.fromIterable(ids)) {
      String oldName = getInLocale(id, fromLocale);
      // Only the first type with the old name is considered.
      Entity type = QueryOperations.getFirst(QueryOperations.query(null, "WorkItemType", new PropertyEqual("name", oldName)));
      if (!(EntityOperations.equals(type, null))) {
        String newName = getInLocale(id, tolocale);
        // Skips the rename when the new name is taken, avoiding two types with the same name.
        if (QueryOperations.isEmpty(QueryOperations.query(null, "WorkItemType", new PropertyEqual("name", newName)))) {
          PrimitiveAssociationSemantics.set(type, "name", newName, String.class);
        }
      }
    }
  }

  public int getOrdinal() {
    return 50;
  }
}
