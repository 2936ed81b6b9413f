// Stand-in of the host's API: the legacy project class (its custom field by name).
package jetbrains.youtrack.core.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ProjectImpl extends BasePersistentClassImpl {
  /** The project's custom field ("ProjectCustomField" linking "project") whose prototype has the name, else null. */
  public Entity getProjectCustomField(String name, Entity project) {
    for (Entity field : DnqUtils.getCurrentTransientSession().getAll("ProjectCustomField")) {
      Entity prototype = field.getLink("prototype");
      if (project.equals(field.getLink("project")) && prototype != null && name.equals(prototype.getProperty("name"))) {
        return field;
      }
    }
    return null;
  }
}
