// Stand-in of the host's API: a custom field type (its name, its prototypes and project fields).
package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Prototypes are "CustomFieldPrototype" entities with properties "name" and "fieldType" (this
 * type's name); project fields are "ProjectCustomField" entities (or subtypes) with links
 * "project" and "prototype".
 */
public abstract class CustomFieldType<T, V> {
  private String name;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /** The prototype with this name, created with this type when there is none. */
  public Entity getPrototype(String name) {
    for (Entity prototype : DnqUtils.getCurrentTransientSession().getAll("CustomFieldPrototype")) {
      if (name.equals(prototype.getProperty("name"))) {
        return prototype;
      }
    }
    Entity prototype = DnqUtils.getCurrentTransientSession().newEntity("CustomFieldPrototype");
    prototype.setProperty("name", name);
    prototype.setProperty("fieldType", getName());
    return prototype;
  }

  /** The project's field of the prototype, created through createProjectCustomField when missing. */
  public Entity getProjectCustomField(Entity project, Entity prototype) {
    for (Entity field : DnqUtils.getCurrentTransientSession().getAll("ProjectCustomField")) {
      if (project.equals(field.getLink("project")) && prototype.equals(field.getLink("prototype"))) {
        return field;
      }
    }
    return createProjectCustomField(project, prototype);
  }

  public abstract Entity createProjectCustomField(Entity project, Entity prototype);
}
