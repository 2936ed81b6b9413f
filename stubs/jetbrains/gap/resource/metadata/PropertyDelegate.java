// Stand-in of the host's API: a property delegate of a gap REST entity, reading and writing what the entity wraps.
package jetbrains.gap.resource.metadata;

import kotlin.reflect.KProperty;

public abstract class PropertyDelegate<R, V> {
  private final MetaData<R, V> metaData;
  private String dbName;

  public PropertyDelegate() {
    this(null);
  }

  public PropertyDelegate(MetaData<R, V> metaData) {
    this.metaData = metaData;
  }

  public MetaData<R, V> getMetaData() {
    return metaData;
  }

  /** The name the value is stored under: the one given by `by`, else the property's name. */
  public String getDbName(KProperty<?> property) {
    return dbName != null ? dbName : property.getName();
  }

  public void setDbName(String dbName) {
    this.dbName = dbName;
  }

  public abstract V getValue(R thisRef, KProperty<?> property);

  public abstract void setValue(R thisRef, KProperty<?> property, V value);
}
